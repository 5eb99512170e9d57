/*
 * A phone-number and new-password entry screen driven by remote-control keys and an on-screen
 * digit keypad managed by YYKeyboardTool. Key events on the two edit fields are forwarded to the
 * keypad tool. The tool calls back onYYKeyDown, onViewSelect, onViewUnSelect and onYYKeyUp with a
 * keypad button, and that button's integer tag picks both its image and its action. Tags 1 to 11
 * edit the focused field through addEditTextString, tag 12 switches focus between the fields, and
 * tag 13 submits. Submitting sends the phone number through GSRequestTool and, on a "true" reply,
 * opens ChangePassWordCodeActivity with both values. mAlive tells pending request callbacks
 * whether the screen still exists.
 */
package com.ixnonex.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.example.youjoyacountsystem.R;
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

public class ChangePassWordActivity extends GSYJActivity implements YYKeyCallback,GSRequestInterface {
	private MyEditText mPhoneET,mNewPasswordET;
	private View keyView;
	private  Button mChangeSure,mFirst,mNextLine;
	/**
	 * Set true in onCreate and false in onDestroy; both getActivityRunnable implementations return
	 * it.
	 */
	private boolean mAlive;
	/**
	 * Becomes "onPause" after the first pause, so only later resumes redo the keypad and
	 * key-listener binding that onInit performs first.
	 */
	private String mGetBack;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_password);
		mAlive = true;
		// Must be non-null because onResume calls equals on it.
		mGetBack = "";
		IxnoNexCommon.getInstance().addActivity(this);
		Log.i("ChangePassWordActivity", "onCreate");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.i("ChangePassWordActivity", "onStart");
	}
	
	/**
	 * Both fields get length filters of 11 and 6, which back up the same limits checked in
	 * addEditTextString. The submit button starts disabled and is enabled once both fields hold
	 * text. The phone field gets initial focus, so typed digits go there first.
	 */
	@Override
	public void onInit() {
		super.onInit();
		Log.i("ChangePassWordActivity", "onInit");
		View progressView = findViewById(R.id.password_change_progress);
		TextView leftText = (TextView) progressView.findViewById(R.id.left_Text);
		TextView rightText = (TextView) progressView.findViewById(R.id.right_Text);
		leftText.setText("修改信息");
		rightText.setText("手机验证");
		keyView = findViewById(R.id.change_password_button);
		mChangeSure = (Button) keyView.findViewById(R.id.sure_enter_button);
		mNextLine = (Button) keyView.findViewById(R.id.button_next);
		mFirst = (Button) keyView.findViewById(R.id.button_one);
		ImgTool.adaptLowAPI(mChangeSure,new BitmapDrawable(getResources(), ImgTool.getBitmap(this, R.drawable.changepassword0_1)));
		mPhoneET = (MyEditText) findViewById(R.id.phone_edit_change);
		mNewPasswordET = (MyEditText) findViewById(R.id.password_edit_change);
		ImgTool.adaptLowAPI(mPhoneET,new BitmapDrawable(getResources(), ImgTool.getBitmap(this, R.drawable.edit_1)));
		ImgTool.adaptLowAPI(mNewPasswordET,new BitmapDrawable(getResources(), ImgTool.getBitmap(this, R.drawable.edit_2)));
		mPhoneET.setFilters(new InputFilter[] {
			new InputFilter.LengthFilter(11)
		});
		mNewPasswordET.setFilters(new InputFilter[] {
			new InputFilter.LengthFilter(6)
		});
		mNewPasswordET.setHintTextColor(Color.rgb(137, 230, 177));
		YYEdittextTools.changeMyEditTextHintSize(mPhoneET, this, "请输入手机号");
		YYEdittextTools.changeMyEditTextHintSize(mNewPasswordET, this, "请输入6位密码");
		YYKeyboardTool.getInstance().setCallback(keyView, this);
		YYKeyboardTool.getInstance().setEnable(mChangeSure, false);
		controllEditText(mPhoneET);
		controllEditText(mNewPasswordET);
		mPhoneET.requestFocus();
		mPhoneET.setFocusable(true);
		mPhoneET.setFocusableInTouchMode(true);
	}
	
	
	@Override
	protected void onRestart() {
		super.onRestart();
		Log.i("ChangePassWordActivity", "onRestart");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// YYKeyboardTool is reached through getInstance, so another screen may have installed its
		// own callback while this one was paused. Rebinding here makes the keypad report to this
		// activity again.
		if(mGetBack.equals("onPause")){
			YYKeyboardTool.getInstance().setCallback(keyView, this);
			controllEditText(mPhoneET);
			controllEditText(mNewPasswordET);
			ImgTool.adaptLowAPI(mChangeSure,new BitmapDrawable(getResources(), ImgTool.getBitmap(this, R.drawable.changepassword0)));
		}
		Log.i("ChangePassWordActivity", "onResume");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mGetBack = "onPause";
		Log.i("ChangePassWordActivity", "onPause");
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared before the rest of teardown, so a request that finishes later sees that the
		// activity is gone.
		mAlive = false;
		YYKeyboardTool.purge();
		Log.i("ChangePassWordActivity", "onDestroy");
		setContentView(R.layout.account_viewnull);
	}

	
	
	@Override
	public void onButtonFocus(View v) {
		super.onButtonFocus(v);
		// The same edit_1 and edit_2 images also serve as the phone field's starting background in
		// onInit.
		if(v == mPhoneET || v == mNewPasswordET){
			ImgTool.adaptLowAPI(v,new BitmapDrawable(getResources(), ImgTool.getBitmap(this, R.drawable.edit_1)));
		}
	}
	
	
	@Override
	public void onButtonUnFocus(View v) {
		super.onButtonUnFocus(v);
		if(v == mPhoneET || v == mNewPasswordET){
			ImgTool.adaptLowAPI(v,new BitmapDrawable(getResources(), ImgTool.getBitmap(this, R.drawable.edit_2)));
		}
	}
	
	
	/**
	 * Every down and up event is forwarded to the keypad tool. A left press hides the cursor and a
	 * left release shows it again. Returning true consumes each key except BACK, so the field
	 * never takes keys directly. BACK returns false and so reaches onKeyDown.
	 */
	public void controllEditText(final MyEditText editText){
		editText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(event.getAction()==KeyEvent.ACTION_DOWN){//点击事件
					YYKeyboardTool.getInstance().okKeyDown(keyCode);
				}else if(event.getAction()==KeyEvent.ACTION_UP){//弹起事件
					YYKeyboardTool.getInstance().okKeyUp(keyCode);
				}
				if(event.getAction()==KeyEvent.ACTION_DOWN&&keyCode == KeyEvent.KEYCODE_DPAD_LEFT){
					editText.setCursorVisible(false);
				}else if(event.getAction()==KeyEvent.ACTION_UP&&keyCode == KeyEvent.KEYCODE_DPAD_LEFT){
					editText.setCursorVisible(true);
				}
				// After any directional or centre key, the caret in the focused field is moved to
				// its end, so appends and deletes always act on the last character.
				if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER||keyCode == KeyEvent.KEYCODE_DPAD_LEFT||keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
					||keyCode == KeyEvent.KEYCODE_DPAD_UP||keyCode == KeyEvent.KEYCODE_DPAD_DOWN){
					if(mPhoneET.hasFocus()){
						mPhoneET.setSelection(mPhoneET.getText().length());
					}else if(mNewPasswordET.hasFocus()){
						mNewPasswordET.setSelection(mNewPasswordET.getText().length());
					}
				}
				if(keyCode == KeyEvent.KEYCODE_BACK){
					return false;
				}
				return true;
			}
		});
	}
	
	@Override
	public boolean getActivityRunnable() {
		return mAlive;
	}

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
	 * Shows the pressed (_3) image. The 11-entry array is indexed by tag minus 1 and guarded to
	 * tags 1 to 11. For example, tag 5 gives four_3.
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
					new BitmapDrawable(getResources(), ImgTool.getBitmap(
							ChangePassWordActivity.this,
							mBitmapThree[tag - 1])));
		}
		// Tag 12 moves down from the phone field and up from the password field, so its image
		// depends on which field has focus.
		if (tag == 12) {
			if(mPhoneET.hasFocus()){
				ImgTool.adaptLowAPI(view,new BitmapDrawable(getResources(), ImgTool.getBitmap(this, R.drawable.next_line_3)));
			}else if(mNewPasswordET.hasFocus()){
				ImgTool.adaptLowAPI(view,new BitmapDrawable(getResources(), ImgTool.getBitmap(this, R.drawable.shangyihang_2)));
			}
		}
		if (tag == 13) {
			ImgTool.adaptLowAPI(view, new BitmapDrawable(getResources(),
					ImgTool.getBitmap(ChangePassWordActivity.this,
							R.drawable.changepassword2)));
		}
	}
	/**
	 * Shows the highlighted (_2) image from the mBitmapTwo field. Tags 12 and 13 are handled
	 * separately rather than through that array.
	 */
	@Override
	public void onViewSelect(View view) {
		int tag = (Integer) view.getTag();
		if (tag > 0 && tag < 12) {
			ImgTool.adaptLowAPI(view,
					new BitmapDrawable(getResources(), ImgTool.getBitmap(
							ChangePassWordActivity.this, mBitmapTwo[tag - 1])));
		}
		if (tag == 12) {
			if(mPhoneET.hasFocus()){
				ImgTool.adaptLowAPI(view,new BitmapDrawable(getResources(), ImgTool.getBitmap(this, R.drawable.next_line_2)));
			}else if(mNewPasswordET.hasFocus()){
				ImgTool.adaptLowAPI(view,new BitmapDrawable(getResources(), ImgTool.getBitmap(this, R.drawable.shangyihang_1)));
			}
		}
		if (tag == 13) {
			ImgTool.adaptLowAPI(view, new BitmapDrawable(getResources(),
					ImgTool.getBitmap(ChangePassWordActivity.this,
							R.drawable.changepassword1)));
		}
		
	}

	/**
	 * Restores the normal (_1) images. Only the first 11 entries of this array are read here.
	 */
	@Override
	public void onViewUnSelect(View view) {
		int[] mBitmapOne = new int[] { R.drawable.one_1, R.drawable.two_1,
				R.drawable.three_1, R.drawable.arrow_back_1, R.drawable.four_1,
				R.drawable.five_1, R.drawable.six_1, R.drawable.zero_1,
				R.drawable.seven_1, R.drawable.eight_1, R.drawable.nine_1,
				R.drawable.next_line_1, R.drawable.changepasswor0 };
		int tag = (Integer) view.getTag();
		if (tag > 0 && tag < 12) {
			ImgTool.adaptLowAPI(
					view,
					new BitmapDrawable(getResources(), ImgTool.getBitmap(
							ChangePassWordActivity.this, mBitmapOne[tag - 1])));
		}
		if (tag == 12) {
			if(mPhoneET.hasFocus()){
				ImgTool.adaptLowAPI(view,new BitmapDrawable(getResources(), ImgTool.getBitmap(this, R.drawable.next_line_1)));
			}else if(mNewPasswordET.hasFocus()){
				ImgTool.adaptLowAPI(view,new BitmapDrawable(getResources(), ImgTool.getBitmap(this, R.drawable.shangyihang_0)));
			}
		}
		if (tag == 13) {
			ImgTool.adaptLowAPI(view, new BitmapDrawable(getResources(),
					ImgTool.getBitmap(ChangePassWordActivity.this,
							R.drawable.changepasswor0)));
		}
		
	}

	
	/**
	 * Tags follow the keypad's row order (1 2 3 delete / 4 5 6 0 / 7 8 9). Tag 4 maps to -1,
	 * meaning delete, and tag 8 maps to 0. appendValue starts at -1, but tags 12 and 13 never
	 * reach addEditTextString.
	 */
	@Override
	public void onYYKeyUp(View view) {
		int tag = (Integer) view.getTag();
		int appendValue = -1;
		if (tag > 0 && tag <= 13) {
			switch (tag) {
			case 1:
				appendValue = 1;
				break;
			case 2:
				appendValue = 2;
				break;
			case 3:
				appendValue = 3;
				break;
			case 4:
				appendValue = -1;
				break;
			case 5:
				appendValue = 4;
				break;
			case 6:
				appendValue = 5;
				break;
			case 7:
				appendValue = 6;
				break;
			case 8:
				appendValue = 0;
				break;
			case 9:
				appendValue = 7;
				break;
			case 10:
				appendValue = 8;
				break;
			case 11:
				appendValue = 9;
				break;
			case 12:
				// Moves focus to the other field, resets this button to its unselected look for
				// the new field, and makes key 1 the keypad's current view, highlighted.
				if(mPhoneET.hasFocus()){
					mNewPasswordET.setFocusable(true);
					mNewPasswordET.setFocusableInTouchMode(true);
					mNewPasswordET.requestFocus();
					ImgTool.adaptLowAPI(view, new BitmapDrawable(getResources(),
							ImgTool.getBitmap(ChangePassWordActivity.this, R.drawable.shangyihang_0)));
					YYKeyboardTool.getInstance().setmDefView(mFirst);
					ImgTool.adaptLowAPI(mFirst,new BitmapDrawable(getResources(), ImgTool.getBitmap(ChangePassWordActivity.this, R.drawable.one_2)));
					
				}else if(mNewPasswordET.hasFocus()){
					mPhoneET.setFocusable(true);
					mPhoneET.setFocusableInTouchMode(true);
					mPhoneET.requestFocus();
					ImgTool.adaptLowAPI(view, new BitmapDrawable(getResources(),
							ImgTool.getBitmap(ChangePassWordActivity.this, R.drawable.next_line_1)));
					YYKeyboardTool.getInstance().setmDefView(mFirst);
					ImgTool.adaptLowAPI(mFirst,new BitmapDrawable(getResources(), ImgTool.getBitmap(ChangePassWordActivity.this, R.drawable.one_2)));
				}
				break;
			// Submits only when the phone has exactly 11 characters and the password 6 digits.
			// Otherwise a toast asks for correct input.
			case 13:
				if (mPhoneET.getText().toString().length() == 11
						&& mNewPasswordET.getText().toString().length() == 6) {
					changePassword();
				} else {
					Toast.makeText(this, "请输入正确的信息", Toast.LENGTH_SHORT)
							.show();
				}
				ImgTool.adaptLowAPI(view, new BitmapDrawable(getResources(),
						ImgTool.getBitmap(ChangePassWordActivity.this,
								R.drawable.changepassword1)));
				break;

			}
			// Only the digit and delete keys edit text. After the pressed image, the key returns
			// to its highlighted look.
			if (tag < 12) {
				addEditTextString(appendValue);
				ImgTool.adaptLowAPI(
						view,
						new BitmapDrawable(getResources(), ImgTool.getBitmap(
								ChangePassWordActivity.this, mBitmapTwo[tag - 1])));
				// When the 11th phone digit is entered while the phone field has focus, the
				// previously current key is reset to normal, and keypad selection jumps to the
				// next-line button so the next action moves to the password.
				if(mPhoneET.getText().toString().length() == 11 && mPhoneET.hasFocus()){
					View pastView = YYKeyboardTool.getInstance().getNowView();
					changeNowViewImg(pastView);
					YYKeyboardTool.getInstance().setmDefView(mNextLine);
					ImgTool.adaptLowAPI(mNextLine,new BitmapDrawable(getResources(), ImgTool.getBitmap(this, R.drawable.next_line_2)));
				}
			}
		}
	}
	/**
	 * Resets a key to its normal image, looked up by its tag minus 1. Tags 1 to 13 are valid, and
	 * tag 13 maps to logining0 in this table.
	 */
	private void changeNowViewImg(View pastview){
		int[] mBitmapOne = new int[] { R.drawable.one_1, R.drawable.two_1,
				R.drawable.three_1, R.drawable.arrow_back_1, R.drawable.four_1,
				R.drawable.five_1, R.drawable.six_1, R.drawable.zero_1,
				R.drawable.seven_1, R.drawable.eight_1, R.drawable.nine_1,
				R.drawable.next_line_1, R.drawable.logining0};
		int num = (Integer)pastview.getTag();
		ImgTool.adaptLowAPI(pastview,new BitmapDrawable(getResources(), ImgTool.getBitmap(this, mBitmapOne[num-1])));
	}
	
	/**
	 * 将点击的数字键加到编辑框里面去
	 * 
	 * @param append
	 */
	public void addEditTextString(int append) {
		// Only a focused field is edited, and if neither field has focus the key does nothing.
		MyEditText editText = null;
		if(mPhoneET.hasFocus()){
			editText = mPhoneET;
		}else if(mNewPasswordET.hasFocus()){
			editText = mNewPasswordET;
		}
		if(editText == null){
			return;
		}
		String text = editText.getText().toString();
		// A negative value removes the last character, and an empty field stays empty. Any other
		// value appends that digit.
		if(append<0){//删除键
			if(text.length()>0){//当长度大于0的时候 减掉一位
				text = text.substring(0,(text.length()-1));
			}
		}else{//追加值
			text = editText.getText().toString()+append;
		}
		// An edit that would exceed the limit is dropped whole. For example, an 11-digit phone
		// number plus one more digit gives 12 characters, and the field keeps its old text.
		if(editText == mPhoneET && text.length() > 11){
			return;
		}
		if(editText == mNewPasswordET && text.length() > 6){
			return;
		}
		editText.setText(text);//改变文本信息
		editText.setSelection(text.length());//将光标至于最后
		// Once both fields are non-empty, the submit button gets its normal image and is enabled
		// in the keypad.
		if(mNewPasswordET.getText().length() > 0 && mPhoneET.getText().length() > 0 ){
			ImgTool.adaptLowAPI(mChangeSure,new BitmapDrawable(getResources(), ImgTool.getBitmap(this, R.drawable.changepassword0)));
			YYKeyboardTool.getInstance().setEnable(mChangeSure, true);
		}
	}
	
	/**
	 * Only the phone number goes into the request, as the phonenumber parameter of the
	 * account/SendSetPasswordCode? URL built by NetWorkUrlTool. The new password is not sent here
	 * and is passed on as an intent extra instead.
	 */
	private void changePassword() {
		GSRequestTool.startRequest(this, new GSRequestInterface() {

			@Override
			public String onRequestStart() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("phonenumber", mPhoneET.getText().toString());
				return NetWorkUrlTool.initUrl(ChangePassWordActivity.this, "account/SendSetPasswordCode?", map);
			}

			@Override
			public void onRequestFinish(Object obj) {
				//返回的结果
				if(obj.toString().equals("true")){
					Intent intent = new Intent();
					intent.setClass(ChangePassWordActivity.this, ChangePassWordCodeActivity.class);
					intent.putExtra("phonenum", mPhoneET.getText().toString());
					intent.putExtra("password", mNewPasswordET.getText().toString());
					startActivity(intent);
				}
			}

			@Override
			public void onRequestFailed(String msg) {
				// The failure message from the request tool is shown as it arrives.
				Toast.makeText(ChangePassWordActivity.this, msg, Toast.LENGTH_SHORT).show();
			}

			@Override
			public boolean getActivityRunnable() {
				return mAlive;
			}
		});
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.i("ChangePassWordActivity", "onStop");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// BACK sets the login lock to 0, reports an account whose first value is "cancel" through
		// youleLoginSuccess, and removes ChooseLoginTypeActivity from the shared tracker. It then
		// still falls through to the default back handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			IxnoNexCommon.getInstance().setLockLogin(0);
			IxnonexAccount account = new IxnonexAccount("cancel", "", "");
			IxnoNexCommon.getInstance().youleLoginSuccess(account);
			IxnoNexCommon.getInstance().deleteActivity(ChooseLoginTypeActivity.class.getName());
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Holds 13 highlighted images indexed by tag minus 1, so tag 12 gives next_line_2 and tag 13
	 * gives changepassword1. onViewSelect and onYYKeyUp read only the entries for tags 1 to 11.
	 */
	int[] mBitmapTwo = new int[]{
			R.drawable.one_2,R.drawable.two_2,R.drawable.three_2,R.drawable.arrow_back_2,
			R.drawable.four_2,R.drawable.five_2,R.drawable.six_2,R.drawable.zero_2,
			R.drawable.seven_2,R.drawable.eight_2,R.drawable.nine_2,R.drawable.next_line_2,
			R.drawable.changepassword1};
}
