/*
 * Drives the screen where the user types the SMS code that binds a phone number to a tourist
 * account, using a 13-key on-screen keypad run by YYKeyboardTool. Keypad views carry Integer tags
 * 1 to 13 that index three image arrays for normal, selected and pressed looks, and onYYKeyUp
 * turns a tag into a digit, a backspace, a resend or a submit. A background thread counts down 60
 * seconds through a Handler to lock the resend button. mAlive, cleared in onDestroy, stops that
 * thread and is reported to GSRequestTool through getActivityRunnable. A successful submit stores
 * the credentials, closes the binding screens and reports the login.
 */
package com.ixnonex.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.youjoyacountsystem.R;
import com.gs.GSPreferenceTool;
import com.gs.GSRequestInterface;
import com.gs.GSRequestTool;
import com.lorlano.account.ImgTool;
import com.lorlano.account.YYEdittextTools;
import com.lorlano.account.YYKeyCallback;
import com.lorlano.account.YYKeyboardTool;
import com.ixnonex.tvpay.IxnoNexCommon;
import com.ixnonex.tvpay.IxnonexAccount;
import com.ixnonex.utils.NetWorkUrlTool;
import com.ixnonex.youjoypay.GSYJActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BindTouristCodeActivity extends GSYJActivity implements
		YYKeyCallback, GSRequestInterface {

	private Button mLoginSure;
	private Button mGetCode;
	private MyEditText mAccountRigesterSMSEdit;
	/**
	 * Selected-state images indexed by tag minus one: tags 1-3 are digits 1-3, 4 is backspace, 5-7
	 * are digits 4-6, 8 is 0, 9-11 are digits 7-9, 12 is get-code and 13 is finish; the pressed
	 * and normal arrays below keep the same order.
	 */
	private int[] mBitmapTwo = { R.drawable.one_2, R.drawable.two_2,
			R.drawable.three_2, R.drawable.arrow_back_2, R.drawable.four_2,
			R.drawable.five_2, R.drawable.six_2, R.drawable.zero_2,
			R.drawable.seven_2, R.drawable.eight_2, R.drawable.nine_2,
			R.drawable.get_code_2, R.drawable.finishbinding1, };
	/**
	 * Read by the countdown thread and by the getActivityRunnable of the activity and of both
	 * request callbacks; once false the countdown loop exits.
	 */
	private boolean mAlive; // activity是否运行

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_rigester_sms_code);
		mAlive = true;
		IxnoNexCommon.getInstance().addActivity(this);
	}

	
	private TextView mPhoneTextView;
	/**
	 * Both come from the intent extras in onInit and go into the bind request; the phone number
	 * also goes into the resend request. Either is null if its extra is missing.
	 */
	private String mPhoneNumber;
	private String mPassword;
	
	@Override
	public void onInit() {
		super.onInit();
		ImageView title = (ImageView) findViewById(R.id.account_rigester_title);
		title.setImageBitmap(ImgTool.getBitmap(this, R.drawable.acountrigester2));
		View button = findViewById(R.id.account_rigester_sms_button);
		mLoginSure = (Button) button.findViewById(R.id.sure_enter_button);
		BitmapDrawable drawable = new BitmapDrawable(getResources(),
				ImgTool.getBitmap(this, R.drawable.finishbinding0));
		ImgTool.adaptLowAPI(mLoginSure, drawable);
		mGetCode = (Button) button.findViewById(R.id.button_next);
		YYEdittextTools.changeButtonSize(mGetCode, this);
		// The resend button starts disabled and the 60-second lock begins at once; no code request
		// is sent here, only the countdown.
		YYKeyboardTool.getInstance().setEnable(mGetCode, false);
		getYZM(mGetCode);
		View progress = findViewById(R.id.account_sms_progress);
		ImageView progressIm = (ImageView) progress
				.findViewById(R.id.show_progress);
		progressIm.setImageBitmap(ImgTool.getBitmap(this, R.drawable.jindu_0));
		TextView textl = (TextView) progress.findViewById(R.id.left_Text);
		TextView textr = (TextView) progress.findViewById(R.id.right_Text);
		textl.setText("修改信息");
		textr.setText("手机验证");
		mAccountRigesterSMSEdit = (MyEditText) findViewById(R.id.account_rigester_sms_edit);
		YYEdittextTools.changeMyEditTextHintSize(mAccountRigesterSMSEdit, this, "请输入验证码");
		YYKeyboardTool.getInstance().setCallback(button, this);
		// Hardware keys are forwarded to YYKeyboardTool, and every key except BACK is consumed, so
		// the field never takes raw key input and digits arrive only through addEditTextString;
		// BACK returns false so the activity still sees it.
		mAccountRigesterSMSEdit.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					YYKeyboardTool.getInstance().okKeyDown(keyCode);
				} else if (event.getAction() == KeyEvent.ACTION_UP) {
					YYKeyboardTool.getInstance().okKeyUp(keyCode);
				}
				// The cursor is hidden while DPAD_LEFT is held down and shown again when it is
				// released.
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
					mAccountRigesterSMSEdit.setCursorVisible(false);
				} else if (event.getAction() == KeyEvent.ACTION_UP
						&& keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
					mAccountRigesterSMSEdit.setCursorVisible(true);
				}
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return false;
				}
				return true;
			}
		});
		
		Intent intent = getIntent();
		mPhoneTextView = (TextView) findViewById(R.id.account_rigest_phone_num);
		// The label is set only when the extra exists, but the fields below take the raw value,
		// which may be null.
		if(intent.getStringExtra("phonenum") != null) {
			mPhoneTextView.setText(intent.getStringExtra("phonenum"));
		}
		mPhoneNumber = intent.getStringExtra("phonenum");
		mPassword = intent.getStringExtra("password");
	}

	@Override
    protected void onDestroy() {
	    super.onDestroy();
	    mAlive = false;
    }
	
	@Override
	public boolean getActivityRunnable() {
		return mAlive;
	}

	@Override
	public String onRequestStart() {
		// The activity's own request callbacks do nothing; both requests in this class use
		// anonymous callbacks instead.
		return null;
	}

	@Override
	public void onRequestFinish(Object obj) {
	
	}

	@Override
	public void onRequestFailed(String msg) {
	}

	@Override
	public void onYYKeyDown(View v) {
		// A view without an Integer tag would throw here; tags outside 1-13 are ignored.
		int id = (Integer) v.getTag();
		int mBitmapThree[] = { R.drawable.one_3, R.drawable.two_3,
				R.drawable.three_3, R.drawable.arrow_back_3,
				R.drawable.four_3, R.drawable.five_3, R.drawable.six_3,
				R.drawable.zero_3, R.drawable.seven_3, R.drawable.eight_3,
				R.drawable.nine_3, R.drawable.get_code_3,
				R.drawable.finishbinding2 };
		if (id > 0 && id <= 13) {
			ImgTool.adaptLowAPI(v, new BitmapDrawable(getResources(),
					ImgTool.getBitmap(this, mBitmapThree[id - 1])));
		}
	}

	@Override
	public void onViewSelect(View v) {
		int id = (Integer) v.getTag();
		if (id > 0 && id <= 13) {
			ImgTool.adaptLowAPI(v, new BitmapDrawable(getResources(),
					ImgTool.getBitmap(this, mBitmapTwo[id - 1])));
		}
	}

	@Override
	public void onViewUnSelect(View v) {
		int[] mBitmapOne = { R.drawable.one_1, R.drawable.two_1,
				R.drawable.three_1, R.drawable.arrow_back_1,
				R.drawable.four_1, R.drawable.five_1, R.drawable.six_1,
				R.drawable.zero_1, R.drawable.seven_1, R.drawable.eight_1,
				R.drawable.nine_1, R.drawable.get_code_1,
				R.drawable.finishbinding0 };
		int id = (Integer) v.getTag();
		if (id > 0 && id <= 13) {
			ImgTool.adaptLowAPI(v, new BitmapDrawable(getResources(),
					ImgTool.getBitmap(this, mBitmapOne[id - 1])));
		}
		// Tag 12 with text means the countdown is still running, so the red locked look replaces
		// the normal image set just above, matching what the countdown shows when the button has
		// no focus.
		if (id == 12) {
			Button button = (Button) v;
			if (button.getText().length() != 0) {
				BitmapDrawable drawable = new BitmapDrawable(getResources(),
						ImgTool.getBitmap(this, R.drawable.get_code_null));
				ImgTool.adaptLowAPI(v, drawable);
				button.setTextColor(Color.RED);
			}
		}
	}

	/**
	 * A negative number deletes the last character, otherwise the digit is appended. The finish
	 * button is first reset and disabled, then enabled again only if the field is non-empty
	 * afterwards. Text longer than 11 characters is dropped: with 11 digits entered, appending 5
	 * builds 12 characters and the field stays unchanged.
	 */
	public void addEditTextString(int number) {
		BitmapDrawable drawable = new BitmapDrawable(getResources(),
				ImgTool.getBitmap(this, R.drawable.finishbinding0));
		ImgTool.adaptLowAPI(mLoginSure, drawable);
		YYKeyboardTool.getInstance().setEnable(mLoginSure, false);
		MyEditText myEditText = mAccountRigesterSMSEdit;
		if (myEditText != null) {
			String text = myEditText.getText().toString();
			if (number < 0) {
				if (text.length() > 0) {
					// Backspace on an empty field leaves it empty.
					text = text.substring(0, text.length() - 1);
				}
			} else {
				text = myEditText.getText().toString() + number;
			}
			if (text.length() <= 11) {
				myEditText.setText(text);
				myEditText.setSelection(text.length());
			}
			if (mAccountRigesterSMSEdit.getText().length() > 0) {
				YYKeyboardTool.getInstance().setEnable(mLoginSure, true);
			}
		}
	}

	@Override
	public void onYYKeyUp(View v) {
		int id = (Integer) v.getTag();
		if (id > 0 && id <= 13) {
			int appendValue = -1;
			// Tag 5 gives 5 - 1 = 4, tag 9 gives 9 - 2 = 7 and tag 8 gives 0; tags 12 and 13 leave
			// appendValue at -1 but never reach addEditTextString because of the id < 12 check.
			switch (id) {
			case 1:
			case 2:
			case 3:
				appendValue = id;
				break;
			case 4:
				appendValue = -1;
				break;
			case 5:
			case 6:
			case 7:
				appendValue = id - 1;
				break;
			case 8:
				appendValue = 0;
				break;
			case 9:
			case 10:
			case 11:
				appendValue = id - 2;
				break;
			case 12:
			{
				// Asks the server for a new code and restarts the countdown on the same button,
				// whatever the request's outcome.
				getCodeMore();
				getYZM((Button) v);
				break;
			}
			case 13:
				// An empty field only shows a toast; any other text is submitted with no length
				// check.
				if(mAccountRigesterSMSEdit.getText().toString().equals("")) {
					Toast.makeText(this, "请输入正确的验证码", Toast.LENGTH_SHORT).show();
				}else {
					submitCode();
				}
				break;
			default:
				break;
			}
			// Restores the selected image after the press; for tag 12 the countdown handler
			// repaints the button when its first message arrives.
			BitmapDrawable drawable = new BitmapDrawable(getResources(),
					ImgTool.getBitmap(this, mBitmapTwo[id - 1]));
			ImgTool.adaptLowAPI(v, drawable);
			// Tag 4 passes -1, so it acts as backspace.
			if (id < 12) {
				addEditTextString(appendValue);
			}
		}
	}

	/**
	 * 获取验证码（获取是获取到一个60秒的倒计时）
	 */
	private void showWaitMinutes(final Handler handler) {

		// Sends 61 messages, 60 down to 0, about one second apart; if the activity is destroyed
		// first, the loop stops and the 0 message that re-enables the button is never sent.
		new Thread() {
			@Override
			public void run() {
				if(mAlive) {
					for (int i = 60; i >= 0 && mAlive; i--) {
						Message msg = new Message();
						msg.what = i;
						handler.sendMessage(msg);
						try {
							sleep(1000L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}.start();

	}

	/**
	 * The Handler is bound to the Looper of the thread calling getYZM, so button updates run
	 * there. Values 1-60 show the remaining seconds and keep the button disabled, styled blue with
	 * white text when focused and red otherwise; 0 clears the text, restores the normal focused or
	 * unfocused image and enables it.
	 */
	public void getYZM(final Button view) {
			final Activity activity = this;
			showWaitMinutes(new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					if (msg.what > 0 && msg.what <= 60) {
						if (YYKeyboardTool.getInstance().getNowView() == view) {
							BitmapDrawable drawable = new BitmapDrawable(
									getResources(), ImgTool.getBitmap(activity,
											R.drawable.get_code_blue_null_0));
							ImgTool.adaptLowAPI(view, drawable);
							view.setTextColor(Color.WHITE);
						} else {
							BitmapDrawable drawable = new BitmapDrawable(
									getResources(), ImgTool.getBitmap(activity,
											R.drawable.get_code_null));
							ImgTool.adaptLowAPI(view, drawable);
							view.setTextColor(Color.RED);
						}
						YYKeyboardTool.getInstance().setEnable(view, false);
						view.setText(msg.what + "");
					} else if (msg.what == 0) {
						// Clearing the text matters: onViewUnSelect reads empty text on tag 12 as
						// the countdown having ended.
						view.setText("");
						if (YYKeyboardTool.getInstance().getNowView() == view) {
							BitmapDrawable drawable = new BitmapDrawable(
									getResources(), ImgTool.getBitmap(activity,
											R.drawable.get_code_2));
							ImgTool.adaptLowAPI(view, drawable);
						} else {
							BitmapDrawable drawable = new BitmapDrawable(
									getResources(), ImgTool.getBitmap(activity,
											R.drawable.get_code_1));
							ImgTool.adaptLowAPI(view, drawable);
						}
						YYKeyboardTool.getInstance().setEnable(view, true);
					}
				}
			});
	}
	
	
	/**
	 * 提交验证码（发送手机号，密码以及收到的验证码）
	 */
	private void submitCode() {
		GSRequestTool.startRequest(this, new GSRequestInterface() {
			
			@Override
			public void onRequestFinish(Object obj) {
				// A result that is not a JSONObject is ignored without any feedback.
				if(obj instanceof JSONObject) {
					try {
						// Both ints are read before anything is stored, so a missing or
						// non-integer user_id or gold throws JSONException and leaves preferences
						// and the screen stack unchanged.
						String user_id = String.valueOf(((JSONObject)obj).getInt("user_id"));
						String gold = String.valueOf(((JSONObject)obj).getInt("gold"));
						
						// Stores the phone number and password under account and password, with
						// typelogin set to account.
						GSPreferenceTool.putString(BindTouristCodeActivity.this, "account", mPhoneNumber);
						GSPreferenceTool.putString(BindTouristCodeActivity.this, "password", mPassword);
						GSPreferenceTool.putString(BindTouristCodeActivity.this, "typelogin", "account");
						//关闭绑定页面以及手机登录页面
						if(IxnoNexCommon.getInstance().ismBindFlag()) {
							IxnoNexCommon.getInstance().setmBindFlag(false);
						}else {
							IxnoNexCommon.getInstance().deleteActivity(ChooseLoginTypeActivity.class.getName());
						}
						IxnoNexCommon.getInstance().setmPhoneNum("手机登录");
						// Both binding screens, this one included, are removed through
						// IxnoNexCommon before the login result is reported.
						IxnoNexCommon.getInstance().deleteActivity(BindTouristActivity.class.getName());
						IxnoNexCommon.getInstance().deleteActivity(BindTouristCodeActivity.class.getName());
						IxnonexAccount ixnonexAccount = new IxnonexAccount(user_id, gold, mPhoneNumber);
						IxnoNexCommon.getInstance().youleLoginSuccess(ixnonexAccount);
						Toast.makeText(BindTouristCodeActivity.this, "手机绑定成功", Toast.LENGTH_SHORT).show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			
			@Override
			public void onRequestFailed(String msg) {
				Toast.makeText(BindTouristCodeActivity.this, msg, Toast.LENGTH_SHORT).show();				
			}
			
			@Override
			public String onRequestStart() {
				// The code is read from the field when the request starts, not when submitCode is
				// called.
				Map<String, String> map = new HashMap<String, String>();
				map.put("phonenumber", mPhoneNumber);
				map.put("password", mPassword);
				map.put("code", mAccountRigesterSMSEdit.getText().toString());
				return NetWorkUrlTool.initUrl(BindTouristCodeActivity.this, "user/BindPhonenumber?", map);
			}
			
			@Override
			public boolean getActivityRunnable() {
				return mAlive;
			}
		});
	}
	
	
	/**
	 * 短信更多（再次请求发送短信验证码）
	 */
	private void getCodeMore() {
		// A successful response is ignored; only a failure is shown, as a toast.
		GSRequestTool.startRequest(this, new GSRequestInterface() {
			
			@Override
			public void onRequestFinish(Object obj) {
			}
			
			@Override
			public void onRequestFailed(String msg) {
				Toast.makeText(BindTouristCodeActivity.this, msg, Toast.LENGTH_SHORT).show();				
			}
			
			@Override
			public String onRequestStart() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("phonenumber", mPhoneNumber);
				return NetWorkUrlTool.initUrl(BindTouristCodeActivity.this, "Account/SendRegisterCode?", map);
			}
			
			@Override
			public boolean getActivityRunnable() {
				return mAlive;
			}
		});
	}
	
}
