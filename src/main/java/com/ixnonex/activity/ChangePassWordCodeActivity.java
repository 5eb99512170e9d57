/*
 * Handles the second step of a password change. It shows the phone number passed in the intent,
 * lets the user type an SMS code on a remote-driven on-screen keypad, and submits phone, new
 * password and code to the server. onInit wires the keypad callbacks and starts the 60-second
 * resend countdown on the code button at once. onYYKeyUp turns keypad tags into digits, backspace,
 * resend or submit. Key images switch among three drawable sets (unselected, selected, pressed),
 * each indexed by the view tag minus one.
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

//修改密码验证码
public class ChangePassWordCodeActivity extends GSYJActivity implements
		GSRequestInterface, YYKeyCallback {
	/**
	 * Code entry field. Its key listener consumes every key except BACK, so its text changes only
	 * through addEditTextString.
	 */
	private MyEditText mAccountRigesterSMSEdit;
	private String mPhoneNumber;
	private String mPassword;
	private Button mLoginSure;
	/**
	 * True between onCreate and onDestroy. The countdown thread reads it to stop looping, and each
	 * getActivityRunnable in this class returns it.
	 */
	private boolean mAlive;
	private TextView mPhoneTextView;
	/**
	 * Code/resend button, carrying tag 12 on the keypad.
	 */
	private Button mGetCode;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_change_password_code);
		mAlive = true;
		// Registered so that a successful submitCode can remove this activity from IxnoNexCommon
		// by class name.
		IxnoNexCommon.getInstance().addActivity(this);
	}
	@Override
	public void onInit() {
		super.onInit();
		View view = findViewById(R.id.account_change_password_button);
		mLoginSure = (Button) view.findViewById(R.id.sure_enter_button);
		ImgTool.adaptLowAPI(mLoginSure, new BitmapDrawable(getResources(),
				ImgTool.getBitmap(this, R.drawable.finishchange0)));
		mGetCode = (Button) view.findViewById(R.id.button_next);
		YYEdittextTools.changeButtonSize(mGetCode, this);
		// The button is disabled before getYZM starts the countdown, so resend is unavailable
		// until the countdown re-enables it at zero.
		YYKeyboardTool.getInstance().setEnable(mGetCode, false);
		getYZM(mGetCode);
		View progressView = findViewById(R.id.account_change_password_progress);
		ImageView progressImage = (ImageView) progressView.findViewById(R.id.show_progress);
		progressImage.setImageBitmap(ImgTool.getBitmap(this, R.drawable.jindu_0));
		TextView leftText = (TextView) progressView.findViewById(R.id.left_Text);
		TextView rightText = (TextView) progressView.findViewById(R.id.right_Text);
		leftText.setText("修改信息");
		rightText.setText("手机验证");

		mAccountRigesterSMSEdit = (MyEditText) findViewById(R.id.account_change_password_edit);
		YYEdittextTools.changeMyEditTextHintSize(mAccountRigesterSMSEdit, this,
				"请输入验证码");
		// Routes focus and press events for the keypad views inside this container to this
		// activity's YYKeyCallback methods.
		YYKeyboardTool.getInstance().setCallback(view, this);
		// Forwards raw key events to the keyboard tool and hides the cursor while DPAD_LEFT is
		// held. Returning true for everything but BACK keeps typed keys out of the field, while
		// BACK still reaches the default handling.
		mAccountRigesterSMSEdit.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					YYKeyboardTool.getInstance().okKeyDown(keyCode);
				} else if (event.getAction() == KeyEvent.ACTION_UP) {
					YYKeyboardTool.getInstance().okKeyUp(keyCode);
				}
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
					mAccountRigesterSMSEdit.setCursorVisible(false);
				} else if ((event.getAction() == KeyEvent.ACTION_UP)
						&& keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
					mAccountRigesterSMSEdit.setCursorVisible(true);
				}
				if (keyCode != KeyEvent.KEYCODE_BACK) {
					return true;
				} else {
					return false;
				}
			}
		});

		// Phone number and new password come from the launching intent. If the extras are absent
		// the fields stay null and are put into the request maps as null.
		Intent intent = this.getIntent();
		mPhoneTextView = (TextView) findViewById(R.id.account_change_password_num);
		if (intent.getStringExtra("phonenum") != null) {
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

	/**
	 * Selected-state images, indexed by tag minus one: tag 1 is one_2, tag 4 the back arrow, tag 8
	 * zero, tag 12 the code button and tag 13 the finish button.
	 */
	private int[] mBitmapTwo = { R.drawable.one_2, R.drawable.two_2,
			R.drawable.three_2, R.drawable.arrow_back_2, R.drawable.four_2,
			R.drawable.five_2, R.drawable.six_2, R.drawable.zero_2,
			R.drawable.seven_2, R.drawable.eight_2, R.drawable.nine_2,
			R.drawable.get_code_2, R.drawable.finishchange1 };

	@Override
	public boolean getActivityRunnable() {
		return mAlive;
	}

	/**
	 * Requests on this screen use the anonymous GSRequestInterface objects in submitCode and
	 * getCodeMore, so these activity-level callbacks do nothing.
	 */
	@Override
	public String onRequestStart() {
		return null;
	}

	@Override
	public void onRequestFinish(Object obj) {

	}

	@Override
	public void onRequestFailed(String msg) {

	}

	/** 键盘回调方法 **/
	@Override
	public void onYYKeyDown(View v) {
		// Every keypad view must carry an Integer tag. Tags outside 1 to 13 are ignored, so the
		// 13-entry arrays are never indexed out of range.
		int tag = (Integer) v.getTag();
		int[] mBitmapThree = { R.drawable.one_3, R.drawable.two_3,
				R.drawable.three_3, R.drawable.arrow_back_3, R.drawable.four_3,
				R.drawable.five_3, R.drawable.six_3, R.drawable.zero_3,
				R.drawable.seven_3, R.drawable.eight_3, R.drawable.nine_3,
				R.drawable.get_code_3, R.drawable.finishrigester2 };
		if (tag > 0 && tag <= 13) {
			ImgTool.adaptLowAPI(v, new BitmapDrawable(getResources(),
					ImgTool.getBitmap(this, mBitmapThree[tag - 1])));
		}
	}

	@Override
	public void onViewSelect(View v) {
		int tag = (Integer) v.getTag();
		if (tag > 0 && tag <= 13) {
			ImgTool.adaptLowAPI(v, new BitmapDrawable(getResources(),
					ImgTool.getBitmap(this, mBitmapTwo[tag - 1])));
		}
	}

	@Override
	public void onViewUnSelect(View v) {
		// Unselected images. After the base image is restored, tag 12 may be overridden below
		// while the countdown is showing a number.
		int[] mBitmapOne = { R.drawable.one_1, R.drawable.two_1,
				R.drawable.three_1, R.drawable.arrow_back_1, R.drawable.four_1,
				R.drawable.five_1, R.drawable.six_1, R.drawable.zero_1,
				R.drawable.seven_1, R.drawable.eight_1, R.drawable.nine_1,
				R.drawable.get_code_1, R.drawable.finishchange0 };
		int tag = (Integer) v.getTag();
		if (tag > 0 && tag <= 13) {
			ImgTool.adaptLowAPI(v, new BitmapDrawable(getResources(),
					ImgTool.getBitmap(this, mBitmapOne[tag - 1])));
		}

		// While the countdown runs, the button text holds the remaining seconds. Non-empty text
		// therefore means the get_code_null image and red text replace the normal image.
		if (tag == 12) {
			Button button = (Button) v;
			if (button.getText().length() != 0) {
				ImgTool.adaptLowAPI(v, new BitmapDrawable(getResources(),
						ImgTool.getBitmap(this, R.drawable.get_code_null)));
				button.setTextColor(Color.RED);
			}
		}
	}

	/**
	 * Appends a digit, or drops the last character when number is negative. For example, "123"
	 * with -1 becomes "12", and with 4 becomes "1234". A result longer than 11 characters is
	 * discarded, so the field caps at 11. The finish button is disabled first and re-enabled only
	 * when the field is non-empty.
	 */
	public void addEditTextString(int number) {
		YYKeyboardTool.getInstance().setEnable(mLoginSure, false);
		MyEditText tempEdit = mAccountRigesterSMSEdit;
		if (tempEdit != null) {
			String numberString = tempEdit.getText().toString();
			if (number < 0) {
				if (numberString.length() > 0) {
					numberString = numberString.substring(0,
							numberString.length() - 1);
				}
			} else {
				numberString = tempEdit.getText().toString() + number;
			}
			if (numberString.length() <= 11) {
				tempEdit.setText(numberString);
				tempEdit.setSelection(numberString.length());
			}
			if (mAccountRigesterSMSEdit.getText().length() > 0) {
				YYKeyboardTool.getInstance().setEnable(mLoginSure, true);
			}
		}

	}

	@Override
	public void onYYKeyUp(View v) {
		int tag = (Integer) v.getTag();
		// -1 means backspace to addEditTextString. Tags 12 and 13 leave it unused because only
		// tags below 12 edit the text.
		int number = -1;
		if (tag > 0 && tag <= 13) {
			// The mapping follows the image order: tags 1-3 are digits 1-3, tag 4 is backspace,
			// tags 5-7 are digits 4-6, tag 8 is zero, and tags 9-11 are digits 7-9.
			switch (tag) {
			case 1:
				number = 1;
				break;
			case 2:
				number = 2;
				break;
			case 3:
				number = 3;
				break;
			case 4:
				number = -1;
				break;
			case 5:
				number = 4;
				break;
			case 6:
				number = 5;
				break;
			case 7:
				number = 6;
				break;
			case 8:
				number = 0;
				break;
			case 9:
				number = 7;
				break;
			case 10:
				number = 8;
				break;
			case 11:
				number = 9;
				break;
			case 12:
				// Asks the server for a new code and restarts the 60-second countdown on the same
				// button. The countdown keeps the button disabled through the keyboard tool until
				// it reaches zero.
				getCodeMore();
				getYZM((Button) v);
				break;
			case 13:
				// An empty code only shows a toast, and no request is sent.
				if (mAccountRigesterSMSEdit.getText().toString().equals("")) {
					Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
				} else {
					submitCode();
				}
				break;
			}
			// Puts back the selected image after the pressed image set in onYYKeyDown.
			ImgTool.adaptLowAPI(v, new BitmapDrawable(getResources(),
					ImgTool.getBitmap(this, mBitmapTwo[tag - 1])));
			if (tag < 12) {
				addEditTextString(number);
			}
		}
	}

	/** 60秒倒计时,每秒向handler发送一次剩余秒数 **/
	private void showWaitMinutes(final Handler handler) {
		// Posts 61 messages on a background thread, 60 down to 0, one second apart, so the UI work
		// runs on the handler's thread. The loop ends early once mAlive turns false, and in that
		// case 0 may never be posted.
		new Thread() {
			public void run() {
				if (mAlive == false) {
					return;
				}
				for (int i = 60; i >= 0 && mAlive; i--) {
					Message message = new Message();
					message.what = i;
					handler.sendMessage(message);
					try {
						// An interruption is only logged, and the loop goes on to the next second.
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};
		}.start();

	}

	/** 获取验证码 **/
	public void getYZM(final Button view) {
		final Activity act = this;
		showWaitMinutes(new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// For seconds 1 to 60, the number is shown on an empty background. The focused or
				// unfocused image is chosen by comparing the button with the keyboard tool's
				// current view, and the button stays disabled.
				if (msg.what > 0 && msg.what <= 60) {
					if (YYKeyboardTool.getInstance().getNowView() == view) {
						ImgTool.adaptLowAPI(view, new BitmapDrawable(
								getResources(), ImgTool.getBitmap(act,
										R.drawable.get_code_blue_null_0)));
						view.setTextColor(Color.WHITE);
					} else {
						ImgTool.adaptLowAPI(view, new BitmapDrawable(
								getResources(), ImgTool.getBitmap(act,
										R.drawable.get_code_null)));
						view.setTextColor(Color.RED);
					}
					YYKeyboardTool.getInstance().setEnable(view, false);
					view.setText(msg.what + "");
				} else if (msg.what == 0) {
					view.setText("");
					if (YYKeyboardTool.getInstance().getNowView() == view) {
						ImgTool.adaptLowAPI(view, new BitmapDrawable(
								getResources(), ImgTool.getBitmap(act,
										R.drawable.get_code_2)));
					} else {
						ImgTool.adaptLowAPI(view, new BitmapDrawable(
								getResources(), ImgTool.getBitmap(act,
										R.drawable.get_code_1)));
					}
					YYKeyboardTool.getInstance().setEnable(view, true);
				}
			}
		});
	}

	/** 提交验证码 **/
	private void submitCode() {
		// Sends phone number, new password and entered code to account/SetPassword. On a JSON
		// reply it saves account and password to preferences and reports the login to
		// IxnoNexCommon. It then resets the login lock and removes this flow's three activities,
		// this one included, by class name. Any other reply type is ignored.
		GSRequestTool.startRequest(this, new GSRequestInterface() {
			@Override
			public String onRequestStart() {
				Map<String, String> urlMap = new HashMap<String, String>();
				urlMap.put("phonenumber", mPhoneNumber);
				urlMap.put("password", mPassword);
				urlMap.put("code", mAccountRigesterSMSEdit.getText().toString());
				return NetWorkUrlTool.initUrl(ChangePassWordCodeActivity.this,
						"account/SetPassword?", urlMap);
			}

			@Override
			public void onRequestFinish(Object obj) {
				if (obj instanceof JSONObject) {
					try {
						// getInt throws if user_id or gold is missing or not numeric. Both are
						// read before anything is saved, so a bad reply only logs the exception.
						String userid = String.valueOf(((JSONObject) obj)
								.getInt("user_id"));
						String usergold = String
								.valueOf(((JSONObject) obj).getInt("gold"));

						GSPreferenceTool.putString(
								ChangePassWordCodeActivity.this, "account",
								mPhoneNumber);
						GSPreferenceTool.putString(
								ChangePassWordCodeActivity.this, "password",
								mPassword);
						IxnonexAccount account = new IxnonexAccount(userid,
								usergold, mPhoneNumber);
						IxnoNexCommon.getInstance()
								.youleLoginSuccess(account);
						IxnoNexCommon.getInstance().setLockLogin(0);
						IxnoNexCommon.getInstance().deleteActivity(
								ChooseLoginTypeActivity.class.getName());
						IxnoNexCommon.getInstance().deleteActivity(
								ChangePassWordActivity.class.getName());
						IxnoNexCommon.getInstance().deleteActivity(
								ChangePassWordCodeActivity.class.getName());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onRequestFailed(String msg) {
				// Resets the login lock to 0 before showing the server's message.
				IxnoNexCommon.getInstance().setLockLogin(0);
				Toast.makeText(ChangePassWordCodeActivity.this, msg,
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public boolean getActivityRunnable() {
				return mAlive;
			}

		});
	}

	/**********
	 * 再次发送短信验证码
	 **********/
	private void getCodeMore() {
		// Asks account/SendSetPasswordCode to send a new code to mPhoneNumber. A success needs no
		// handling because the caller starts the countdown itself; a failure only shows a toast.
		GSRequestTool.startRequest(this, new GSRequestInterface() {
			@Override
			public String onRequestStart() {
				Map<String, String> urlMap = new HashMap<String, String>();
				urlMap.put("phonenumber", mPhoneNumber);
				return NetWorkUrlTool.initUrl(ChangePassWordCodeActivity.this,
						"account/SendSetPasswordCode?", urlMap);
			}

			@Override
			public void onRequestFinish(Object obj) {
			}

			@Override
			public void onRequestFailed(String msg) {
				Toast.makeText(ChangePassWordCodeActivity.this, msg,
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public boolean getActivityRunnable() {
				return mAlive;
			}

		});
	}

	/**
	 * Resets the login lock after the normal back handling.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		IxnoNexCommon.getInstance().setLockLogin(0);
	}
}
