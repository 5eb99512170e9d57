/*
 * Shows a phone-number-and-password login screen that is driven by remote-control keys and an
 * on-screen number keypad rather than by typed text. Key events from the two input fields are
 * passed to YYKeyboardTool, which calls back into onYYKeyDown, onYYKeyUp, onViewSelect and
 * onViewUnSelect with the keypad button involved. Each button's integer tag, from 1 to 13, chooses
 * its image and its action. onYYKeyUp turns digit keys into text through addEditTextString,
 * switches focus between the two fields, or starts accountLogin. accountLogin sends the request,
 * saves the credentials on success, and schedules up to three delayed retries on failure through
 * the handler; two underlined text links open the registration and password-recovery screens.
 */
package com.ixnonex.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.example.youjoyacountsystem.R;
import com.gs.GSErrorTool;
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

public class AccountLoginActivity extends GSYJActivity implements
		YYKeyCallback, GSRequestInterface {

	private MyEditText mAcountEdit;
	private MyEditText mPasswordEdit;
	private TextView mRigesterTV;
	private TextView mFindPasswordTV;

	private boolean mAlive;
	private boolean mSkipFlag = false;
	private boolean mTextFirstRequest = false;
	
	private int mLoginFailCount=0;// 账户登陆失败的次数

	private Button mLoginSure;
	private Button mNextLine;
	private Button mFirst;

	private View mEditNowView;

	/**
	 * Message 1000 re-runs accountLogin; onRequestFailed posts it with a one-second delay, so each
	 * retry runs on the main thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000:
				accountLogin();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_login);
		mAlive = true;
		Log.i("TAG", "AccountLoginActivityonCreate");
		
		// Registers this screen with IxnoNexCommon so that accountLogin and onKeyDown can later
		// remove it by class name through deleteActivity.
		IxnoNexCommon.getInstance().addActivity(this);
	}
	
	/**
	 * Selected-state keypad images, indexed by tag - 1 for tags 1 to 11, in key order 1, 2, 3,
	 * back, 4, 5, 6, 0, 7, 8, 9; for example, tag 8 gives index 7, which is zero_2.
	 */
	int[] mBitmapTwo = new int[] { R.drawable.one_2, R.drawable.two_2,
			R.drawable.three_2, R.drawable.arrow_back_2, R.drawable.four_2,
			R.drawable.five_2, R.drawable.six_2, R.drawable.zero_2,
			R.drawable.seven_2, R.drawable.eight_2, R.drawable.nine_2 };

	@Override
	public void onInit() {
		super.onInit();
		View keyView = findViewById(R.id.phone_call_button);
		View editView = findViewById(R.id.input_account_login);
		mLoginSure = (Button) keyView.findViewById(R.id.sure_enter_button);
		mNextLine = (Button) keyView.findViewById(R.id.button_next);
		mFirst = (Button) keyView.findViewById(R.id.button_one);
		ImgTool.adaptLowAPI(
				mLoginSure,
				new BitmapDrawable(getResources(), ImgTool.getBitmap(this,
						R.drawable.logining0_1)));

		mAcountEdit = (MyEditText) editView.findViewById(R.id.acount_edit);
		mPasswordEdit = (MyEditText) editView.findViewById(R.id.password_edit);

		ImgTool.adaptLowAPI(
				mAcountEdit,
				new BitmapDrawable(getResources(), ImgTool.getBitmap(this,
						R.drawable.edit_1)));
		ImgTool.adaptLowAPI(
				mPasswordEdit,
				new BitmapDrawable(getResources(), ImgTool.getBitmap(this,
						R.drawable.edit_2)));
		
		//设置输入框的长度
		mAcountEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
		// These filters match the limits in addEditTextString (11 for the account, 6 for the
		// password), which rejects any longer string before calling setText.
		mPasswordEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});

		mPasswordEdit.setHintTextColor(Color.rgb(0x89, 0xE6, 0xb1));
		YYEdittextTools.changeMyEditTextHintSize(mAcountEdit, this, "请输入手机号");

		YYEdittextTools.changeMyEditTextHintSize(mPasswordEdit, this,
				"请输入6位密码");
		YYEdittextTools.changeMyEditTextSize(mAcountEdit, this);
		YYKeyboardTool.getInstance().setCallback(keyView, this);

		// The login button starts disabled; addEditTextString enables it once both fields hold at
		// least one character.
		YYKeyboardTool.getInstance().setEnable(mLoginSure, false);
		controllEditText(mAcountEdit);
		controllEditText(mPasswordEdit);
		
		mRigesterTV = (TextView) findViewById(R.id.login_rigester_text);
		mFindPasswordTV = (TextView) findViewById(R.id.login_find_password_text);
		mRigesterTV.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		mFindPasswordTV.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

		// Only the account field starts focusable. The password field and both links are made
		// focusable only when navigation moves to them, so the D-pad cannot wander onto them.
		YYKeyboardTool.getInstance().changeFocus(mRigesterTV);
		textViewChangeFocus(mRigesterTV);
		textViewChangeFocus(mFindPasswordTV);
		mAcountEdit.requestFocus();
		mAcountEdit.setFocusableInTouchMode(true);
		mAcountEdit.setFocusable(true);
		mPasswordEdit.setFocusable(false);
		mPasswordEdit.setFocusableInTouchMode(false);
		mRigesterTV.setFocusable(false);
		mRigesterTV.setFocusableInTouchMode(false);
		mFindPasswordTV.setFocusable(false);
		mFindPasswordTV.setFocusableInTouchMode(false);
		mEditNowView = YYKeyboardTool.getInstance().getNowView();
		// Consumes every key. Centre or Enter on release leaves for the registration screen. Left,
		// Right or Up sends focus back to the keyboard's bound field, except for the first such
		// key after arriving from the find-password link, which is swallowed and clears
		// mTextFirstRequest. Down moves to the find-password link.
		mRigesterTV.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) && event
						.getAction() == KeyEvent.ACTION_UP)) {
					Intent intent = new Intent();
					if (v == mRigesterTV) {
						intent.setClass(AccountLoginActivity.this,
								RigesterAccountActivity.class);
					} 
					// mSkipFlag is set so onDestroy does not purge the keyboard tool a second
					// time, since it was already purged here before the next screen started.
					AccountLoginActivity.this.finish();
					YYKeyboardTool.purge();
					startActivity(intent);
					mSkipFlag = true;
				} else {
					if (mRigesterTV.hasFocus()) {
						if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
								|| keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
								|| keyCode == KeyEvent.KEYCODE_DPAD_UP) {
							if (!mTextFirstRequest) {
								YYKeyboardTool.getInstance().getmBindingView()
										.setFocusable(true);
								YYKeyboardTool.getInstance().getmBindingView()
										.setFocusableInTouchMode(true);
								YYKeyboardTool.getInstance().getmBindingView()
										.requestFocus();
								return true;
							} else {
								mTextFirstRequest = false;
							}
						}
						if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
							mFindPasswordTV.setFocusable(true);
							mFindPasswordTV.setFocusableInTouchMode(true);
							mFindPasswordTV.requestFocus();
						}
					}
				}
				return true;
			}
		});
		// Centre or Enter on release opens ChangePassWordActivity. Left, Right or Up moves focus
		// to the register link and sets mTextFirstRequest, so the register listener ignores the
		// same directional key if it arrives there as well.
		mFindPasswordTV.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) && event
						.getAction() == KeyEvent.ACTION_UP)) {
					Intent intent = new Intent();
					if (v == mFindPasswordTV) {
						intent.setClass(AccountLoginActivity.this,
								ChangePassWordActivity.class);
					} 
					AccountLoginActivity.this.finish();
					YYKeyboardTool.purge();
					startActivity(intent);
					mSkipFlag = true;
				} else {
					if (mFindPasswordTV.hasFocus()) {
						if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
								|| keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
								|| keyCode == KeyEvent.KEYCODE_DPAD_UP) {
							mRigesterTV.setFocusable(true);
							mRigesterTV.setFocusableInTouchMode(true);
							mRigesterTV.requestFocus();
							mTextFirstRequest = true;
							mEditNowView = YYKeyboardTool.getInstance()
									.getNowView();
						}
					}
				}
				return true;
			}
		});

	}

	/**
	 * On a focus change, a link shows HTML-underlined green text when focused and plain grey text
	 * with the paint underline flag when unfocused. Each change also restyles the keypad's current
	 * button through showBetterFace.
	 */
	private void textViewChangeFocus(final TextView view) {
		view.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				return false;
			}
		});
		view.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (view.hasFocus()) {
					if (view == mRigesterTV) {
						view.setText(Html.fromHtml("<u>注册账号<u>"));
					}
					if (view == mFindPasswordTV) {
						view.setText(Html.fromHtml("<u>找回密码<u>"));
					}
					view.setTextColor(Color.GREEN);
				} else {
					if (view == mRigesterTV) {
						view.setText("注册账号");
					}
					if (view == mFindPasswordTV) {
						view.setText("找回密码");
					}
					view.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
					view.setTextColor(Color.GRAY);
				}
				showBetterFace(view);
			}
		});
	}

	/**
	 * Sets the keypad's current button image from its tag. A focused link gives the unselected
	 * ("_1" or logining0) image, because focus has left the keypad; an unfocused link gives the
	 * selected ("_2" or logining1) image. Only tags 9 to 13 are mapped; any other tag leaves res
	 * at -1.
	 */
	private void showBetterFace(View view) {
		int num = (Integer) YYKeyboardTool.getInstance().getNowView().getTag();
		int res = -1;
		if (view.hasFocus()) {
			switch (num) {
			case 9:
				res = R.drawable.seven_1;
				break;
			case 10:
				res = R.drawable.eight_1;
				break;
			case 11:
				res = R.drawable.nine_1;
				break;
			case 12:
				res = R.drawable.next_line_1;
				break;
			case 13:
				res = R.drawable.logining0;
				break;
			}
		} else {
			switch (num) {
			case 9:
				res = R.drawable.seven_2;
				break;
			case 10:
				res = R.drawable.eight_2;
				break;
			case 11:
				res = R.drawable.nine_2;
				break;
			case 12:
				res = R.drawable.next_line_2;
				break;
			case 13:
				res = R.drawable.logining1;
				break;
			}
		}
		ImgTool.adaptLowAPI(YYKeyboardTool.getInstance().getNowView(),
				new BitmapDrawable(getResources(), ImgTool.getBitmap(this, res)));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing mAlive makes getActivityRunnable return false, so request callbacks can tell
		// the screen is gone.
		mAlive = false;
		if (!mSkipFlag) {
			YYKeyboardTool.purge();
		}

	}

	/**
	 * Focused input fields use edit_1 and unfocused ones use edit_2, which matches the initial
	 * background of the account and password fields.
	 */
	@Override
	public void onButtonFocus(View v) {
		super.onButtonFocus(v);
		if (v == mAcountEdit || v == mPasswordEdit) {
			ImgTool.adaptLowAPI(v,
					new BitmapDrawable(getResources(), ImgTool.getBitmap(this,
							R.drawable.edit_1)));
		}
	}

	@Override
	public void onButtonUnFocus(View v) {
		super.onButtonUnFocus(v);
		if (v == mAcountEdit || v == mPasswordEdit) {
			ImgTool.adaptLowAPI(v,
					new BitmapDrawable(getResources(), ImgTool.getBitmap(this,
							R.drawable.edit_2)));
		}
	}

	/**
	 * Every ACTION_DOWN and ACTION_UP is forwarded to the keyboard tool, and every key except BACK
	 * is consumed. The fields therefore never take typed characters, and their text changes only
	 * through addEditTextString.
	 */
	public void controllEditText(final MyEditText editText) {
		editText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean isFilter = false;
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					YYKeyboardTool.getInstance().okKeyDown(keyCode);
				} else if (event.getAction() == KeyEvent.ACTION_UP) {
					YYKeyboardTool.getInstance().okKeyUp(keyCode);
				}
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
					// The cursor is hidden while D-pad Left is held and shown again on release.
					editText.setCursorVisible(false);
				} else if (event.getAction() == KeyEvent.ACTION_UP
						&& keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
					editText.setCursorVisible(true);
				}
				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
						|| keyCode == KeyEvent.KEYCODE_DPAD_LEFT
						|| keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
						|| keyCode == KeyEvent.KEYCODE_DPAD_UP
						|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
					// On any D-pad key, the caret moves to the end of the focused field and that
					// field becomes the keyboard tool's binding view, which the register link
					// later returns focus to.
					if (mAcountEdit.hasFocus()) {
						mAcountEdit.setSelection(mAcountEdit.getText()
								.length());
						YYKeyboardTool.getInstance().setmBindingView(
								mAcountEdit);
					} else if (mPasswordEdit.hasFocus()) {
						mPasswordEdit.setSelection(mPasswordEdit.getText()
								.length());
						YYKeyboardTool.getInstance().setmBindingView(
								mPasswordEdit);
					}

				}
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					isFilter = false;
				} else {
					isFilter = true;
				}

				return isFilter;
			}
		});
	}

	@Override
	public boolean getActivityRunnable() {
		return mAlive;
	}

	/**
	 * Requests go through the anonymous GSRequestInterface in accountLogin; these activity-level
	 * implementations return null or do nothing.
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

	/**
	 * Pressed-state ("_3") images. Tag 12 is the field-switch key: it shows next_line while the
	 * account field is focused and shangyihang while the password field is focused. Tag 13 is the
	 * login key.
	 */
	@Override
	public void onYYKeyDown(View view) {
		int tag = (Integer) view.getTag();
		int[] mBitmapThree = new int[] { R.drawable.one_3, R.drawable.two_3,
				R.drawable.three_3, R.drawable.arrow_back_3, R.drawable.four_3,
				R.drawable.five_3, R.drawable.six_3, R.drawable.zero_3,
				R.drawable.seven_3, R.drawable.eight_3, R.drawable.nine_3 };
		if (tag > 0 && tag < 12) {
			ImgTool.adaptLowAPI(
					view,
					new BitmapDrawable(getResources(), ImgTool.getBitmap(this,
							mBitmapThree[tag - 1])));
		}
		if (tag == 12) {
			if (mAcountEdit.hasFocus()) {
				ImgTool.adaptLowAPI(
						view,
						new BitmapDrawable(getResources(), ImgTool.getBitmap(
								this, R.drawable.next_line_3)));
			} else if (mPasswordEdit.hasFocus()) {
				ImgTool.adaptLowAPI(
						view,
						new BitmapDrawable(getResources(), ImgTool.getBitmap(
								this, R.drawable.shangyihang_2)));
			}
		}
		if (tag == 13) {
			ImgTool.adaptLowAPI(
					view,
					new BitmapDrawable(getResources(), ImgTool.getBitmap(this,
							R.drawable.logining2)));
		}
	}

	/**
	 * Same tag layout as onYYKeyDown, using the selected ("_2") images from mBitmapTwo.
	 */
	@Override
	public void onViewSelect(View view) {
		int tag = (Integer) view.getTag();
		if (tag > 0 && tag < 12) {
			ImgTool.adaptLowAPI(
					view,
					new BitmapDrawable(getResources(), ImgTool.getBitmap(this,
							mBitmapTwo[tag - 1])));
		}
		if (tag == 12) {
			if (mAcountEdit.hasFocus()) {
				ImgTool.adaptLowAPI(
						view,
						new BitmapDrawable(getResources(), ImgTool.getBitmap(
								this, R.drawable.next_line_2)));
			} else if (mPasswordEdit.hasFocus()) {
				ImgTool.adaptLowAPI(
						view,
						new BitmapDrawable(getResources(), ImgTool.getBitmap(
								this, R.drawable.shangyihang_1)));
			}
		}
		if (tag == 13) {
			ImgTool.adaptLowAPI(
					view,
					new BitmapDrawable(getResources(), ImgTool.getBitmap(this,
							R.drawable.logining1)));
		}
	}

	/**
	 * Same tag layout, using the unselected ("_1") images.
	 */
	@Override
	public void onViewUnSelect(View view) {
		int[] mBitmapOne = new int[] { R.drawable.one_1, R.drawable.two_1,
				R.drawable.three_1, R.drawable.arrow_back_1, R.drawable.four_1,
				R.drawable.five_1, R.drawable.six_1, R.drawable.zero_1,
				R.drawable.seven_1, R.drawable.eight_1, R.drawable.nine_1 };
		int tag = (Integer) view.getTag();
		if (tag > 0 && tag < 12) {
			ImgTool.adaptLowAPI(
					view,
					new BitmapDrawable(getResources(), ImgTool.getBitmap(this,
							mBitmapOne[tag - 1])));
		}
		if (tag == 12) {
			if (mAcountEdit.hasFocus()) {
				ImgTool.adaptLowAPI(
						view,
						new BitmapDrawable(getResources(), ImgTool.getBitmap(
								this, R.drawable.next_line_1)));
			} else if (mPasswordEdit.hasFocus()) {
				ImgTool.adaptLowAPI(
						view,
						new BitmapDrawable(getResources(), ImgTool.getBitmap(
								this, R.drawable.shangyihang_0)));
			}
		}
		if (tag == 13) {
			ImgTool.adaptLowAPI(
					view,
					new BitmapDrawable(getResources(), ImgTool.getBitmap(this,
							R.drawable.logining0)));
		}

	}

	/**
	 * Maps tags to digits. Tags 1 to 3 give themselves, tag 4 gives -1 (delete), tags 5 to 7 give
	 * tag - 1, tag 8 gives 0, and tags 9 to 11 give tag - 2. For example, tag 6 appends 5 and tag
	 * 11 appends 9.
	 */
	@Override
	public void onYYKeyUp(View view) {
		int tag = (Integer) view.getTag();
		int append = -1;
		if (tag > 0 && tag <= 13) {
			switch (tag) {
			case 1:
			case 2:
			case 3:
				append = tag;
				break;
			case 4:
				append = -1;
				break;
			case 5:
			case 6:
			case 7:
				append = tag - 1;
				break;
			case 8:
				append = 0;
				break;
			case 9:
			case 10:
			case 11:
				append = tag - 2;
				break;
			case 12:
				// Only one field is focusable at a time, and this key swaps focus to the other
				// one. The keyboard's default view is then reset to the "1" key, mFirst, shown in
				// its selected image.
				if (mAcountEdit.hasFocus()) {
					mPasswordEdit.setFocusable(true);
					mPasswordEdit.setFocusableInTouchMode(true);
					mPasswordEdit.requestFocus();
					mAcountEdit.setFocusable(false);
					mAcountEdit.setFocusableInTouchMode(false);
					ImgTool.adaptLowAPI(
							view,
							new BitmapDrawable(getResources(), ImgTool
									.getBitmap(this, R.drawable.shangyihang_0)));
					YYKeyboardTool.getInstance().setmDefView(mFirst);
					ImgTool.adaptLowAPI(
							mFirst,
							new BitmapDrawable(getResources(), ImgTool
									.getBitmap(this, R.drawable.one_2)));
				} else if (mPasswordEdit.hasFocus()) {
					mAcountEdit.setFocusable(true);
					mAcountEdit.setFocusableInTouchMode(true);
					mAcountEdit.requestFocus();
					mPasswordEdit.setFocusable(false);
					mPasswordEdit.setFocusableInTouchMode(false);
					ImgTool.adaptLowAPI(
							view,
							new BitmapDrawable(getResources(), ImgTool
									.getBitmap(this, R.drawable.next_line_1)));
					YYKeyboardTool.getInstance().setmDefView(mFirst);
					ImgTool.adaptLowAPI(
							mFirst,
							new BitmapDrawable(getResources(), ImgTool
									.getBitmap(this, R.drawable.one_2)));
				}
				break;
			case 13:
				// Login needs exactly 11 account characters and a non-empty password; otherwise
				// only a toast is shown. The fail counter is reset so automatic retries start
				// again from zero.
				if (mAcountEdit.getText().toString().length() == 11
						&& mPasswordEdit.getText().toString().length() > 0){ 
						accountLogin();
						mLoginFailCount=0;
				}else{
					Toast.makeText(this, "请输入正确的登陆信息", Toast.LENGTH_SHORT).show();
				}
					break;
			}
			// Runs only for the digit and delete keys (tags 1 to 11), since index tag - 1 into the
			// 11-entry mBitmapTwo needs tag 11 or less.
			if (tag < 12) {
				ImgTool.adaptLowAPI(
						view,
						new BitmapDrawable(getResources(), ImgTool.getBitmap(
								this, mBitmapTwo[tag - 1])));
				addEditTextString(append);
				// When the 11th account digit is entered, the old current button's image is
				// restored and keypad selection jumps to the next-line key, so the user can move
				// straight to the password field.
				if (mAcountEdit.getText().toString().length() == 11
						&& mAcountEdit.hasFocus()) {
					View pastView = YYKeyboardTool.getInstance().getNowView();
					changeNowViewImg(pastView);
					YYKeyboardTool.getInstance().setmDefView(mNextLine);
					ImgTool.adaptLowAPI(
							mNextLine,
							new BitmapDrawable(getResources(), ImgTool
									.getBitmap(this, R.drawable.next_line_2)));
				}
			}
			if (tag == 13) {
				ImgTool.adaptLowAPI(
						view,
						new BitmapDrawable(getResources(), ImgTool.getBitmap(
								this, R.drawable.logining1)));
			}
		}
	}

	/**
	 * A 13-entry unselected table covering every tag; index = tag - 1, so tag 12 gives next_line_1
	 * and tag 13 gives logining0.
	 */
	private void changeNowViewImg(View pastview) {
		int[] mBitmapOne = new int[] { R.drawable.one_1, R.drawable.two_1,
				R.drawable.three_1, R.drawable.arrow_back_1, R.drawable.four_1,
				R.drawable.five_1, R.drawable.six_1, R.drawable.zero_1,
				R.drawable.seven_1, R.drawable.eight_1, R.drawable.nine_1,
				R.drawable.next_line_1, R.drawable.logining0 };
		int num = (Integer) pastview.getTag();
		num -= 1;
		ImgTool.adaptLowAPI(
				pastview,
				new BitmapDrawable(getResources(), ImgTool.getBitmap(this,
						mBitmapOne[num])));
	}

	/**
	 * Edits whichever field has focus; the password field is checked first. A negative append
	 * removes the last character, and does nothing on empty text. Otherwise the digit is appended.
	 */
	public void addEditTextString(int append) {
		MyEditText editText = null;
		if (mPasswordEdit.hasFocus()) {
			editText = mPasswordEdit;
		} else if (mAcountEdit.hasFocus()) {
			editText = mAcountEdit;
		}
		if (editText != null) {
			String str = editText.getText().toString();
			if (append < 0) {
				if (str.length() > 0) {
					str = str.substring(0, str.length() - 1);
				}
			} else {
				str = editText.getText().toString() + append;
			}
			// An over-long result is dropped before setText. For example, password "123456" plus 7
			// gives seven characters, so the method returns and the text stays at "123456".
			if (editText == mAcountEdit && str.length() > 11) {
				return;
			}
			if (editText == mPasswordEdit && str.length() > 6) {
				return;
			}
			editText.setText(str);
			editText.setSelection(str.length());
			// Enables the login button once both fields are non-empty. Deleting characters
			// afterwards does not disable it again in this method.
			if (mPasswordEdit.getText().length() > 0 && mAcountEdit.getText().length() > 0) {
				ImgTool.adaptLowAPI(mLoginSure, new BitmapDrawable(getResources(), ImgTool.getBitmap(this, R.drawable.logining0)));
				YYKeyboardTool.getInstance().setEnable(mLoginSure, true);
			}
		}
	}

	/**
	 * Builds the request URL from the current field values as phonenumber and password parameters
	 * through NetWorkUrlTool.initUrl, so the fields must not change while the request is being
	 * prepared.
	 */
	public void accountLogin() {
		GSRequestTool.startRequest(this, new GSRequestInterface() {
			@Override
			public String onRequestStart() {
				Map<String, String> param = new HashMap<String, String>();
				param.put("phonenumber", mAcountEdit.getText().toString());
				param.put("password", mPasswordEdit.getText().toString());
				return NetWorkUrlTool.initUrl(AccountLoginActivity.this,
						"account/login?", param);
			}

			@Override
			public void onRequestFinish(Object obj) {
				// Only a JSONObject reply is handled. getInt on user_id and gold runs before any
				// preference is written, so a reply missing either key throws JSONException and
				// nothing is saved.
				if (obj instanceof JSONObject) {
					try {
						String user_id = String
								.valueOf(((JSONObject) obj).getInt("user_id"));
						String gold = String.valueOf(((JSONObject) obj)
								.getInt("gold"));

						GSPreferenceTool.putString(AccountLoginActivity.this,
								"typelogin", "account");//保存最近登陆帐号类型

						// Saves the account and password under the keys "account" and "password",
						// next to the "typelogin" marker.
						GSPreferenceTool.putString(AccountLoginActivity.this,
								"account", mAcountEdit.getText().toString());
						GSPreferenceTool.putString(AccountLoginActivity.this,
								"password", mPasswordEdit.getText().toString());

						IxnoNexCommon.getInstance().setmPhoneNum("手机登录");
						IxnonexAccount account = new IxnonexAccount(user_id,
								gold, mAcountEdit.getText().toString());
						IxnoNexCommon.getInstance().setLockLogin(0);
						// Hands the account to IxnoNexCommon and then closes both the login-type
						// chooser and this screen by class name.
						IxnoNexCommon.getInstance().youleLoginSuccess(account);
						IxnoNexCommon.getInstance().deleteActivity(ChooseLoginTypeActivity.class.getName());
						IxnoNexCommon.getInstance().deleteActivity(AccountLoginActivity.class.getName());
								
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onRequestFailed(String msg) {
				// The first, second and third failures send codes 1004, 1005 and 1006, and each
				// schedules a retry after 1000 ms. From the fourth failure on, no retry is
				// scheduled and errors keeps its initial value.
				String errors="";
				IxnoNexCommon.getInstance().setLockLogin(0);
				if(mLoginFailCount<3){
					handler.sendEmptyMessageDelayed(1000, 1000);
					if(mLoginFailCount==0){
						errors="1004";
					}else if(mLoginFailCount==1){
						errors="1005";
					}else{
						errors="1006";
						// On the third failure, a different toast is shown when the IxnoNexCommon
						// session is empty than when it is set; otherwise the server message is
						// shown.
						if(IxnoNexCommon.getInstance().getSession().equals("")){
							Toast.makeText(AccountLoginActivity.this, "SDK初始化存在问题尝试重新登录",Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(AccountLoginActivity.this, msg, Toast.LENGTH_SHORT).show();
						}
					}
					mLoginFailCount++;
				}
				GSErrorTool.sendError(errors, AccountLoginActivity.this);
			}

			@Override
			public boolean getActivityRunnable() {
				return mAlive;
			}
		});

	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back reports a result whose user id is "cancel" through the same youleLoginSuccess path
		// as a real login and closes the chooser, then lets the default handling run.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			IxnoNexCommon.getInstance().setLockLogin(0);
			IxnonexAccount account = new IxnonexAccount("cancel", "", "");
			IxnoNexCommon.getInstance().youleLoginSuccess(account);
			IxnoNexCommon.getInstance().deleteActivity(ChooseLoginTypeActivity.class.getName());
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Resets the login lock again after the default back handling, matching the reset in
		// onKeyDown.
		IxnoNexCommon.getInstance().setLockLogin(0);
	}

}
