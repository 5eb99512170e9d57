/*
 * Lets a tourist account be bound to a phone number and a 6-digit password using an on-screen
 * keypad steered with a remote's D-pad, not a soft keyboard. onInit hands the keypad layout to the
 * shared YYKeyboardTool, which tags its buttons by position and calls back into onViewSelect,
 * onViewUnSelect, onYYKeyDown and onYYKeyUp. Those callbacks swap button images and, on key
 * release, edit whichever field has focus. controllEditText forwards key events on both fields to
 * the tool. Releasing the bind key with 11 account digits and 6 password digits starts a code
 * request and, on success, opens BindTouristCodeActivity with both values.
 */
package com.ixnonex.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.example.youjoyacountsystem.R;
import com.gs.GSRequestInterface;
import com.gs.GSRequestTool;
import com.lorlano.account.ImgTool;
import com.lorlano.account.YYEdittextTools;
import com.lorlano.account.YYKeyCallback;
import com.lorlano.account.YYKeyboardTool;
import com.ixnonex.tvpay.IxnoNexCommon;
import com.ixnonex.utils.NetWorkUrlTool;
import com.ixnonex.youjoypay.GSYJActivity;

import java.util.HashMap;
import java.util.Map;

public class BindTouristActivity extends GSYJActivity implements YYKeyCallback,
		GSRequestInterface {
	private MyEditText mAcountEdit;

	private MyEditText mPasswordEdit;

	private Button mLoginSure;

	/**
	 * True from onCreate until onDestroy; both getActivityRunnable implementations report it.
	 */
	private boolean mAlive;

	private Button mNextLine;
	private Button mFirst;
	/**
	 * Set to "onPause" by onPause and never reset, so every resume after the first pause rebuilds
	 * the keypad wiring.
	 */
	private String mGetBack;
	private View keyView;

	/**
	 * Highlighted images for keys tagged 1 to 11, indexed by tag - 1; the order follows the keypad
	 * grid row by row (1, 2, 3, back, 4, 5, 6, 0, 7, 8, 9), not digit value.
	 */
	int[] mBitmapTwo = { R.drawable.one_2, R.drawable.two_2, R.drawable.three_2,
			R.drawable.arrow_back_2, R.drawable.four_2, R.drawable.five_2,
			R.drawable.six_2, R.drawable.zero_2, R.drawable.seven_2,
			R.drawable.eight_2, R.drawable.nine_2 };// 第二张图片

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_rigester);
		mAlive = true;
		// Starts empty so the equals check in onResume has a non-null string on the first resume.
		mGetBack="";
		IxnoNexCommon.getInstance().addActivity(this);
	}

	@Override
	public void onInit() {
		super.onInit();
		keyView = findViewById(R.id.account_rigester_button);
		View editView = findViewById(R.id.account_rigester_input);

		mLoginSure = (Button) keyView.findViewById(R.id.sure_enter_button);
		mNextLine = (Button) keyView.findViewById(R.id.button_next);
		mFirst = (Button) keyView.findViewById(R.id.button_one);

		/**
		 * 设置注册按钮图片
		 */
		ImgTool.adaptLowAPI(
				mLoginSure,
				new BitmapDrawable(getResources(), ImgTool.getBitmap(this,
						R.drawable.binding0_1)));
		YYKeyboardTool.getInstance().setEnable(mLoginSure, false);

		mAcountEdit = (MyEditText) editView.findViewById(R.id.acount_edit);
		mPasswordEdit = (MyEditText) editView.findViewById(R.id.password_edit);

		/**
		 * 设置输入框的背景图
		 */
		ImgTool.adaptLowAPI(
				mAcountEdit,
				new BitmapDrawable(getResources(), ImgTool.getBitmap(this,
						R.drawable.edit_1)));// 第一张图
		ImgTool.adaptLowAPI(
				mPasswordEdit,
				new BitmapDrawable(getResources(), ImgTool.getBitmap(this,
						R.drawable.edit_2)));

		// These caps match the submit check in onYYKeyUp: 11 characters for the phone number, 6
		// for the password.
		mAcountEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				11) });
		mPasswordEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				6) });

		mPasswordEdit.setHintTextColor(Color.rgb(137, 230, 177));
		YYEdittextTools.changeMyEditTextHintSize(mAcountEdit, this, "请输入手机号");
		YYEdittextTools.changeMyEditTextHintSize(mPasswordEdit, this, "请输入6位密码");
		// Tags the keypad buttons in row order, builds the navigation grid and selects the first
		// button through onViewSelect.
		YYKeyboardTool.getInstance().setCallback(keyView, this);
		// Runs after setCallback has registered the keys, so getInfo can find the bind key; while
		// disabled it ignores center presses and D-pad moves cannot land on it until
		// addEditTextString enables it.
		YYKeyboardTool.getInstance().setEnable(mLoginSure, false);
		// Routes keys pressed while either field has focus to the keyboard tool.
		controllEditText(mAcountEdit);
		controllEditText(mPasswordEdit);

		// The account field takes focus first, so digits go there until the tag-12 key moves
		// focus.
		mAcountEdit.requestFocus();
		mAcountEdit.setFocusable(true);
		mAcountEdit.setFocusableInTouchMode(true);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// purge empties the singleton's key list, selection and callback, so it keeps no views or
		// callback from this screen.
		mAlive = false;
		YYKeyboardTool.purge();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After a pause, re-registers the keypad with the tool, reattaches the key listeners and
		// redraws the bind key with binding0.
		if(mGetBack.equals("onPause")){
			YYKeyboardTool.getInstance().setCallback(keyView, this);
			controllEditText(mAcountEdit);
			controllEditText(mPasswordEdit);
			ImgTool.adaptLowAPI(
					mLoginSure,
					new BitmapDrawable(getResources(), ImgTool.getBitmap(this,
							R.drawable.binding0)));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mGetBack="onPause";
	}

	@Override
	public void onButtonFocus(View v) {
		super.onButtonFocus(v);
		// Only the two input fields swap backgrounds: edit_1 while focused, edit_2 while not.
		if (v == mAcountEdit || v==mPasswordEdit) {
			ImgTool.adaptLowAPI(
					v,
					new BitmapDrawable(getResources(), ImgTool.getBitmap(this,
							R.drawable.edit_1))); 
		}
	}

	@Override
	public void onButtonUnFocus(View v) {
		super.onButtonUnFocus(v);
		if (v == mAcountEdit || v==mPasswordEdit) {
			ImgTool.adaptLowAPI(
					v,
					new BitmapDrawable(getResources(), ImgTool.getBitmap(this,
							R.drawable.edit_2))); 
		}
	}

	/**
	 * Installs a key listener that forwards each key's down and up events to YYKeyboardTool and
	 * consumes every key except BACK, so the field never takes typed characters itself and all
	 * text changes come through addEditTextString.
	 */
	public void controllEditText(final MyEditText editText) {
		editText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					YYKeyboardTool.getInstance().okKeyDown(keyCode);
				} else if (event.getAction() == KeyEvent.ACTION_UP) {
					YYKeyboardTool.getInstance().okKeyUp(keyCode);
				}

				// The cursor is hidden while LEFT is held down and shown again when it is
				// released.
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
					editText.setCursorVisible(false);
				} else if (event.getAction() == KeyEvent.ACTION_UP
						&& keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
					editText.setCursorVisible(true);
				}

				// After any D-pad key, including consumed ones, the caret is kept at the end of
				// the focused field.
				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
						|| keyCode == KeyEvent.KEYCODE_DPAD_LEFT
						|| keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
						|| keyCode == KeyEvent.KEYCODE_DPAD_UP
						|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
					if (mAcountEdit.hasFocus()) {
						mAcountEdit.setSelection(mAcountEdit.getText().length());
					} else if (mPasswordEdit.hasFocus()) {
						mPasswordEdit.setSelection(mPasswordEdit.getText()
								.length());
					}
				}

				// Returning false lets BACK reach the activity and so onBackPressed.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return false;
				}

				return true;
			}

		});
	}

	/**
	 * The activity's own request callbacks do nothing; getCode passes its own GSRequestInterface
	 * for the bind-code request.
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

	@Override
	public boolean getActivityRunnable() {
		return this.mAlive;
	}

	@Override
	public void onYYKeyDown(View view) {
		// Pressed images: tags 1 to 11 use mBitmapThree[tag - 1] (tag 4 gives arrow_back_3), tag
		// 12 shows next_line or shangyihang depending on which field has focus, and tag 13 is the
		// bind key.
		int tag=(int)view.getTag();
		int[] mBitmapThree = { R.drawable.one_3, R.drawable.two_3,
				R.drawable.three_3, R.drawable.arrow_back_3, R.drawable.four_3,
				R.drawable.five_3, R.drawable.six_3, R.drawable.zero_3,
				R.drawable.seven_3, R.drawable.eight_3, R.drawable.nine_3 };// 第三张图片
		if(tag>0&&tag<12){
			ImgTool.adaptLowAPI(view,
					new BitmapDrawable(getResources(), ImgTool.getBitmap(this,
							mBitmapThree[tag - 1])));
		}
		if(tag==12){
			if(mAcountEdit.hasFocus()){
			ImgTool.adaptLowAPI(view, new BitmapDrawable(getResources(), ImgTool.getBitmap(this,
					R.drawable.next_line_3)));
			}else if(mPasswordEdit.hasFocus()){
				ImgTool.adaptLowAPI(view, new BitmapDrawable(getResources(), ImgTool.getBitmap(this,
						R.drawable.shangyihang_2)));
			}
		}

		if(tag==13){
			ImgTool.adaptLowAPI(
					view,
					new BitmapDrawable(getResources(), ImgTool.getBitmap(this,
							R.drawable.binding2)));
		}
	}

	@Override
	public void onViewSelect(View view) {
		int tag = (int) view.getTag();
		if(tag>0&&tag<12){
			ImgTool.adaptLowAPI(
					view,
					new BitmapDrawable(getResources(), ImgTool.getBitmap(this,
							mBitmapTwo[tag - 1])));
		}
		if(tag==12){
			if(mAcountEdit.hasFocus()){
			ImgTool.adaptLowAPI(view, new BitmapDrawable(getResources(), ImgTool.getBitmap(this,
					R.drawable.next_line_2)));
			}else if(mPasswordEdit.hasFocus()){
				ImgTool.adaptLowAPI(view, new BitmapDrawable(getResources(), ImgTool.getBitmap(this,
						R.drawable.shangyihang_1)));
			}
		}

		if(tag==13){
			ImgTool.adaptLowAPI(
					view,
					new BitmapDrawable(getResources(), ImgTool.getBitmap(this,
							R.drawable.binding1)));
		}
	}

	@Override
	public void onViewUnSelect(View view) {
		int[] mBitmapOne = { R.drawable.one_1, R.drawable.two_1, R.drawable.three_1,
				R.drawable.arrow_back_1, R.drawable.four_1, R.drawable.five_1,
				R.drawable.six_1, R.drawable.zero_1, R.drawable.seven_1,
				R.drawable.eight_1, R.drawable.nine_1 }; // 第一张图片
		int tag = (int) view.getTag();
		if(tag>0&&tag<12){
			ImgTool.adaptLowAPI(
					view,
					new BitmapDrawable(getResources(), ImgTool.getBitmap(this,
							mBitmapOne[tag - 1])));
		}
		if(tag==12){
			if(mAcountEdit.hasFocus()){
			ImgTool.adaptLowAPI(view, new BitmapDrawable(getResources(), ImgTool.getBitmap(this,
					R.drawable.next_line_1)));
			}else if(mPasswordEdit.hasFocus()){
				ImgTool.adaptLowAPI(view, new BitmapDrawable(getResources(), ImgTool.getBitmap(this,
						R.drawable.shangyihang_0)));
			}
		}

		if(tag==13){
			ImgTool.adaptLowAPI(
					view,
					new BitmapDrawable(getResources(), ImgTool.getBitmap(this,
							R.drawable.binding0)));
		}
	}

	@Override
	public void onYYKeyUp(View view) {
		int tag = (int) view.getTag();
		if (tag > 0 && tag <= 13) {
			int appendValue = -1;
			// Grid tags become digits by position: 1 to 3 give themselves, 5 to 7 give tag - 1
			// (tag 6 gives 5), 8 gives 0, 9 to 11 give tag - 2 (tag 10 gives 8), and tag 4 stays
			// -1, which addEditTextString treats as delete.
			switch (tag) {
			case 1:
			case 2:
			case 3:
				appendValue = tag;
				break;
			case 4:
				appendValue = -1;
				break;
			case 5:
			case 6:
			case 7:
				appendValue = tag - 1;
				break;
			case 8:
				appendValue = 0;
				break;
			case 9:
			case 10:
			case 11:
				appendValue = tag - 2;
				break;
			case 12:
				// Tag 12 toggles input focus between the two fields, redraws itself for the field
				// now active and moves the keypad selection to mFirst; setmDefView fires no select
				// callbacks, so both images are set here by hand.
				if(mAcountEdit.hasFocus()){
					mPasswordEdit.setFocusable(true);
					mPasswordEdit.setFocusableInTouchMode(true);
					mPasswordEdit.requestFocus();
					ImgTool.adaptLowAPI(view, new BitmapDrawable(getResources(), ImgTool.getBitmap(this,
							R.drawable.shangyihang_0)));
					YYKeyboardTool.getInstance().setmDefView(mFirst);
					ImgTool.adaptLowAPI(
							mFirst,
							new BitmapDrawable(getResources(), ImgTool.getBitmap(this,
									R.drawable.one_2)));
				}else if(mPasswordEdit.hasFocus()){
					mAcountEdit.setFocusable(true);
					mAcountEdit.setFocusableInTouchMode(true);
					mAcountEdit.requestFocus();
					ImgTool.adaptLowAPI(view, new BitmapDrawable(getResources(), ImgTool.getBitmap(this,
							R.drawable.next_line_1)));
					YYKeyboardTool.getInstance().setmDefView(mFirst);
					ImgTool.adaptLowAPI(
							mFirst,
							new BitmapDrawable(getResources(), ImgTool.getBitmap(this,
									R.drawable.one_2)));
				}
				break;
			// The bind key redraws itself with binding1 whether or not the request was started.
			case 13:
				// Binding needs exactly 11 account digits and a 6-digit password.
				if (mAcountEdit.getText().toString().length() == 11
						&& mPasswordEdit.getText().toString().length() == 6) {
					getCode();
				} else {
					Toast.makeText(this, "请输入正确的信息", Toast.LENGTH_SHORT).show();
				}
				ImgTool.adaptLowAPI(
						view,
						new BitmapDrawable(getResources(), ImgTool.getBitmap(this,
								R.drawable.binding1)));
				break;
			}
			// Tags 12 and 13 are skipped here because their appendValue of -1 would read as
			// delete.
			if (tag < 12) {
				addEditTextString(appendValue);
				ImgTool.adaptLowAPI(
						view,
						new BitmapDrawable(getResources(), ImgTool.getBitmap(this,
								mBitmapTwo[tag - 1])));
				// Once the 11th account digit is in, the selection jumps to the next-line key,
				// after the old key is reset to its normal image.
				if (mAcountEdit.getText().toString().length() == 11 && mAcountEdit.hasFocus()) {
					View pastView = YYKeyboardTool.getInstance().getNowView();
					changeNowViewImg(pastView);
					YYKeyboardTool.getInstance().setmDefView(mNextLine);
					ImgTool.adaptLowAPI(mNextLine, new BitmapDrawable(
							getResources(),
							ImgTool.getBitmap(this, R.drawable.next_line_2)));
				}
			}
		}
	}

	/**
	 * Resets a key to its normal image through tag - 1 into a 13-entry table that, unlike
	 * onViewUnSelect's, also covers tags 12 (next_line_1) and 13 (logining0).
	 */
	private void changeNowViewImg(View pastview) {
		int[] mBitmapOne = { R.drawable.one_1, R.drawable.two_1, R.drawable.three_1,
				R.drawable.arrow_back_1, R.drawable.four_1, R.drawable.five_1,
				R.drawable.six_1, R.drawable.zero_1, R.drawable.seven_1,
				R.drawable.eight_1, R.drawable.nine_1,R.drawable.next_line_1, R.drawable.logining0}; // 第一张图片
		int num = ((Integer) pastview.getTag()) - 1;
		ImgTool.adaptLowAPI(pastview, new BitmapDrawable(getResources(), ImgTool.getBitmap(this,
				mBitmapOne[num])));
	}

	/**
	 * Applies one keypad value to the focused field, checking the password field first; with
	 * neither focused, nothing happens. A negative value removes the last character (no-op on
	 * empty text), any other is appended as a digit. An edit that would push the account past 11
	 * or the password past 6 characters is dropped whole, leaving the text unchanged.
	 */
	public void addEditTextString(int append) {
		MyEditText editText = null;
		if (mPasswordEdit.hasFocus()) {
			editText = mPasswordEdit;
		} else if (mAcountEdit.hasFocus()) {
			editText = mAcountEdit;
		}

		if (editText != null) {
			String text = editText.getText().toString();
			if (append < 0) {
				if (text.length() > 0) {
					text = text.substring(0, text.length() - 1);
				}
			} else {
				text = editText.getText().toString() + append;
			}
			if (editText == mAcountEdit && text.length() > 11) {
				// 什么都不做
			} else if (editText == mPasswordEdit && text.length() > 6) {
				// 什么都不做
			} else {
				editText.setText(text);
				editText.setSelection(text.length());

				// Once both fields hold text, the bind key gets its enabled image and becomes
				// selectable; this branch only ever enables it.
				if (mPasswordEdit.getText().length() > 0
						&& mAcountEdit.getText().length() > 0) {
					ImgTool.adaptLowAPI(
							mLoginSure,
							new BitmapDrawable(getResources(), ImgTool.getBitmap(this,
									R.drawable.binding0)));
					YYKeyboardTool.getInstance().setEnable(mLoginSure, true);
				}
			}
		}

	}

	// 获取获取验证信息
	private void getCode() {
		// Sends only the phone number, as the phonenumber parameter of user/sendBindCode; the
		// password is passed, with the number, to BindTouristCodeActivity once the request
		// finishes.
		GSRequestTool.startRequest(this, new GSRequestInterface() {
			@Override
			public String onRequestStart() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("phonenumber", mAcountEdit.getText().toString());
				return NetWorkUrlTool.initUrl(BindTouristActivity.this,
						"user/sendBindCode?", map);
			}

			@Override
			public void onRequestFinish(Object obj) {
				Intent i = new Intent();
				i.setClass(BindTouristActivity.this,
						BindTouristCodeActivity.class);
				i.putExtra("phonenum", mAcountEdit.getText().toString());
				i.putExtra("password", mPasswordEdit.getText().toString());
				startActivity(i);
			}

			@Override
			public void onRequestFailed(String msg) {
				// A failure shows the helper's message as a toast and stays on this screen.
				Toast.makeText(BindTouristActivity.this, msg, Toast.LENGTH_SHORT).show();
			}

			@Override
			public boolean getActivityRunnable() {
				return BindTouristActivity.this.mAlive;
			}

		});
	}
	@Override
    public void onBackPressed() {
        super.onBackPressed();
        // Leaving with BACK clears the shared bind flag.
        IxnoNexCommon.getInstance().setmBindFlag(false);
		
    }
}
