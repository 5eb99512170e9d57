/*
 * Registers a phone number and password through an on-screen key pad whose keys carry Integer tags
 * 1 to 13 and report key down, key up, select and unselect through the YYKeyCallback methods. Tags
 * 1 to 11 are digits and delete, drawn from parallel image arrays in three states: _1 when
 * unselected, _2 when selected and _3 while pressed. Tag 12 moves focus between the 11-digit phone
 * field and the 6-digit password field, and tag 13 submits. A submit with both fields at full
 * length calls getCode, which asks the server to send a registration code. A "true" reply opens
 * RigesterGetCodeActivity with the number and the password. The back key resets the login lock and
 * reports a cancel account.
 */
package com.ixnonex.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import com.ixnonex.tvpay.IxnonexAccount;
import com.ixnonex.utils.NetWorkUrlTool;
import com.ixnonex.youjoypay.GSYJActivity;

import java.util.HashMap;
import java.util.Map;

public class RigesterAccountActivity extends GSYJActivity implements YYKeyCallback, GSRequestInterface {

	/**
	 * Container of the key pad; YYKeyboardTool gets it together with this activity as callback.
	 */
	private View keyView;

	/**
	 * Submit key; it starts disabled and addEditTextString enables it once both fields hold text.
	 */
	private Button mLoginSure;

	/**
	 * Field-switch key; it becomes the keyboard's default view as soon as the phone field reaches
	 * 11 digits.
	 */
	private Button mNextLine;

	/**
	 * Returned by getActivityRunnable for both this activity and the getCode request; it turns
	 * false in onDestroy.
	 */
	private boolean mAlive;
	private MyEditText mAcountEdit;
	private MyEditText mPasswordEdit;
	/**
	 * The "1" key, made the default view each time key 12 switches fields.
	 */
	private Button mFirst;

	/**
	 * Stays "" until the first onPause and is "onPause" from then on, so onResume redoes the
	 * keyboard setup only after a pause.
	 */
	private String mGetBack;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.account_rigester);
		mAlive = true;
		mGetBack = "";
		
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

		Drawable rigester = new BitmapDrawable(getResources(),
				ImgTool.getBitmap(this, R.drawable.rigestering0_1));
		ImgTool.adaptLowAPI(mLoginSure, rigester);
		// Keeps the submit key unusable until addEditTextString finds both fields non-empty.
		YYKeyboardTool.getInstance().setEnable(mLoginSure, false);
		mAcountEdit = (MyEditText) editView.findViewById(R.id.acount_edit);
		mPasswordEdit = (MyEditText) editView.findViewById(R.id.password_edit);
		Drawable blank = new BitmapDrawable(getResources(),
				ImgTool.getBitmap(this, R.drawable.edit_1));
		ImgTool.adaptLowAPI(mAcountEdit, blank);
		blank = new BitmapDrawable(getResources(),
				ImgTool.getBitmap(this, R.drawable.edit_2));
		ImgTool.adaptLowAPI(mPasswordEdit, blank);

		// 11 matches the exact phone length required when key 13 submits.
		mAcountEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				11) });

		// 6 matches the exact password length required when key 13 submits.
		mPasswordEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				6) });

		mPasswordEdit.setHintTextColor(Color.rgb(137, 230, 177));

		YYEdittextTools.changeMyEditTextHintSize(mAcountEdit, this, "请输入手机号");
		YYEdittextTools.changeMyEditTextHintSize(mPasswordEdit, this, "请输入6位密码");

		YYKeyboardTool.getInstance().setCallback(keyView, this);
		YYKeyboardTool.getInstance().setEnable(mLoginSure, false);
		controllEditText(mAcountEdit);
		controllEditText(mPasswordEdit);
		// The phone field takes focus first, so digit keys fill it until key 12 moves focus.
		mAcountEdit.requestFocus();
		mAcountEdit.setFocusable(true);
		mAcountEdit.setFocusableInTouchMode(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mAlive = false;
		YYKeyboardTool.purge();
		setContentView(R.layout.account_viewnull);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On the first resume mGetBack is still "", so nothing runs because onInit has already
		// done this setup. After any pause, for example returning from the code screen, the
		// callback and key listeners are registered again and the submit key image is reset.
		if (mGetBack.equals("onPause")) {
			YYKeyboardTool.getInstance().setCallback(keyView, this);
			controllEditText(mAcountEdit);
			controllEditText(mPasswordEdit);
			Drawable first = new BitmapDrawable(getResources(),
					ImgTool.getBitmap(this, R.drawable.rigestering0));
			ImgTool.adaptLowAPI(mLoginSure, first);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mGetBack = "onPause";
	}

	@Override
	public void onButtonFocus(View view) {
		super.onButtonFocus(view);

		// Edit fields use edit_1 when focused and edit_2 when not; onInit starts them in the same
		// states, since the phone field gets focus.
		if (view == mAcountEdit || view == mPasswordEdit) {
			Drawable bitmap = new BitmapDrawable(getResources(),
					ImgTool.getBitmap(this, R.drawable.edit_1));
			ImgTool.adaptLowAPI(view, bitmap);
		}

	}

	@Override
	public void onButtonUnFocus(View view) {
		super.onButtonUnFocus(view);
		if (view == mAcountEdit || view == mPasswordEdit) {
			Drawable bitmap = new BitmapDrawable(getResources(),
					ImgTool.getBitmap(this, R.drawable.edit_2));
			ImgTool.adaptLowAPI(view, bitmap);
		}
	}

	/**
	 * The listener forwards every down and up event to YYKeyboardTool, so the D-pad drives the
	 * on-screen pad instead of editing the field directly. It returns true, consuming every key
	 * except BACK. BACK returns false and so still reaches the activity's onKeyDown.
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
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					// The caret is hidden while DPAD_LEFT is held and shown again when it is
					// released.
					if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
						editText.setCursorVisible(false);
					}
				} else if (event.getAction() == KeyEvent.ACTION_UP) {
					if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
						editText.setCursorVisible(true);
					}
				}

				// After any D-pad key, the caret of the focused field moves to its end, so later
				// digits keep appending there.
				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
						|| keyCode == KeyEvent.KEYCODE_DPAD_LEFT
						|| keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
						|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN
						|| keyCode == KeyEvent.KEYCODE_DPAD_UP) {

					if (mAcountEdit.hasFocus()) {
						mAcountEdit.setSelection(mAcountEdit.getText().length());
					} else if (mPasswordEdit.hasFocus()) {
						mPasswordEdit.setSelection(mPasswordEdit.getText().length());
					}

				}
				if (keyCode == KeyEvent.KEYCODE_BACK) {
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

	/**
	 * The activity's own request callbacks do nothing; getCode passes its own anonymous
	 * implementation instead.
	 */
	@Override
	public String onRequestStart() {
		return null;
	}

	@Override
	public void onRequestFinish(Object result) {

	}

	@Override
	public void onRequestFailed(String message) {

	}
	int[] mBitmapTwo = { R.drawable.one_2, R.drawable.two_2, R.drawable.three_2,
			R.drawable.arrow_back_2, R.drawable.four_2, R.drawable.five_2,
			R.drawable.six_2, R.drawable.zero_2, R.drawable.seven_2,
			R.drawable.eight_2, R.drawable.nine_2 };
	@Override
	public void onYYKeyDown(View view) {
		Integer tagint = (Integer) view.getTag();
		int[] mBitmapThree = { R.drawable.one_3, R.drawable.two_3,
				R.drawable.three_3, R.drawable.arrow_back_3, R.drawable.four_3,
				R.drawable.five_3, R.drawable.six_3, R.drawable.zero_3,
				R.drawable.seven_3, R.drawable.eight_3, R.drawable.nine_3 };
		// Tags 1 to 11 index the arrays at tag-1; for example, tag 4 gives index 3, arrow_back_3.
		if (tagint > 0 && tagint < 12) {
			Drawable mBitmapOne = new BitmapDrawable(getResources(),
					ImgTool.getBitmap(this, mBitmapThree[tagint - 1]));
			ImgTool.adaptLowAPI(view, mBitmapOne);
		}

		// Key 12's image depends on the focused field: next_line images while the phone field is
		// focused and shangyihang images while the password field is focused.
		if (tagint == 12) {

			if (mAcountEdit.hasFocus()) {
				Drawable mBitmapOne = new BitmapDrawable(getResources(),
						ImgTool.getBitmap(this, R.drawable.next_line_3));
				ImgTool.adaptLowAPI(view, mBitmapOne);
			} else if (mPasswordEdit.hasFocus()) {
				Drawable mBitmapOne = new BitmapDrawable(getResources(),
						ImgTool.getBitmap(this, R.drawable.shangyihang_2));
				ImgTool.adaptLowAPI(view, mBitmapOne);
			}
		}
		
		if (tagint == 13) {
			Drawable rigester = new BitmapDrawable(getResources(),
					ImgTool.getBitmap(this, R.drawable.rigestering2));
			ImgTool.adaptLowAPI(view, rigester);
		}

	}

	@Override
	public void onViewSelect(View view) {
		Integer tagint = (Integer) view.getTag();

		if (tagint > 0 && tagint < 12) {
			Drawable mBitmapOne = new BitmapDrawable(getResources(),
					ImgTool.getBitmap(this, mBitmapTwo[tagint - 1]));
			ImgTool.adaptLowAPI(view, mBitmapOne);
		}
		if (tagint == 12) {

			if (mAcountEdit.hasFocus()) {
				Drawable mBitmapOne = new BitmapDrawable(getResources(),
						ImgTool.getBitmap(this, R.drawable.next_line_2));
				ImgTool.adaptLowAPI(view, mBitmapOne);
			} else if (mPasswordEdit.hasFocus()) {
				Drawable mBitmapOne = new BitmapDrawable(getResources(),
						ImgTool.getBitmap(this, R.drawable.shangyihang_1));
				ImgTool.adaptLowAPI(view, mBitmapOne);
			}
		}
		
		if (tagint == 13) {
			Drawable rigester = new BitmapDrawable(getResources(),
					ImgTool.getBitmap(this, R.drawable.rigestering1));
			ImgTool.adaptLowAPI(view, rigester);
		}

	}

	@Override
	public void onViewUnSelect(View view) {
		int[] mBitmapOne = { R.drawable.one_1, R.drawable.two_1, R.drawable.three_1,
				R.drawable.arrow_back_1, R.drawable.four_1, R.drawable.five_1, R.drawable.six_1,
				R.drawable.zero_1, R.drawable.seven_1, R.drawable.eight_1, R.drawable.nine_1 };

		Integer tagint = (Integer) view.getTag();
		if (tagint > 0 && tagint < 12) {
			Drawable mBitmap = new BitmapDrawable(getResources(),
					ImgTool.getBitmap(this, mBitmapOne[tagint - 1]));
			ImgTool.adaptLowAPI(view, mBitmap);
		}
		if (tagint == 12) {
			if (mAcountEdit.hasFocus()) {
				Drawable mBitmapNext = new BitmapDrawable(getResources(),
						ImgTool.getBitmap(this, R.drawable.next_line_1));
				ImgTool.adaptLowAPI(view, mBitmapNext);
			} else if (mPasswordEdit.hasFocus()) {
				Drawable mBitmapNext = new BitmapDrawable(getResources(),
						ImgTool.getBitmap(this, R.drawable.shangyihang_0));
				ImgTool.adaptLowAPI(view, mBitmapNext);
			}
		}
		
		if (tagint == 13) {
			Drawable rigester = new BitmapDrawable(getResources(),
					ImgTool.getBitmap(this, R.drawable.rigestering0));
			ImgTool.adaptLowAPI(view, rigester);
		}

	}

	@Override
	public void onYYKeyUp(View view) {
		int append = -1;
		Integer tag = (Integer) view.getTag();
		// Tags map to digits by pad position: 1 to 3 give 1 to 3, 5 to 7 give tag-1, 8 gives 0,
		// and 9 to 11 give tag-2 (tag 10 gives 8, matching eight_2 at index 9). Tag 4 gives -1,
		// which means delete.
		if (tag > 0 && tag <= 13) {
			switch (tag) {
			case 1:
			case 2:
			case 3:
				append = tag;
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
			case 4:
				append = -1;
				break;
			// Key 12 toggles focus between the two fields and draws itself as it will look for the
			// new field. It also makes mFirst the keyboard's default view, shown selected.
			case 12:
				if (mAcountEdit.hasFocus()) {
					mPasswordEdit.setFocusable(true);
					mPasswordEdit.setFocusableInTouchMode(true);
					mPasswordEdit.requestFocus();
					Drawable mBitmapNext = new BitmapDrawable(getResources(),
							ImgTool.getBitmap(this, R.drawable.shangyihang_0));
					ImgTool.adaptLowAPI(view, mBitmapNext);

					YYKeyboardTool.getInstance().setmDefView(mFirst);
					Drawable mBitmapOne = new BitmapDrawable(getResources(),
							ImgTool.getBitmap(this, R.drawable.one_2));
					ImgTool.adaptLowAPI(mFirst, mBitmapOne);
				} else if (mPasswordEdit.hasFocus()) {
					mAcountEdit.setFocusable(true);
					mAcountEdit.setFocusableInTouchMode(true);
					mAcountEdit.requestFocus();
					Drawable mBitmapNext = new BitmapDrawable(getResources(),
							ImgTool.getBitmap(this, R.drawable.next_line_1));
					ImgTool.adaptLowAPI(view, mBitmapNext);
					YYKeyboardTool.getInstance().setmDefView(mFirst);
					Drawable mBitmapOne = new BitmapDrawable(getResources(),
							ImgTool.getBitmap(this, R.drawable.one_2));
					ImgTool.adaptLowAPI(mFirst, mBitmapOne);
				}
				break;
			default:
				break;
			// Registration needs exactly 11 account digits and the 6-digit password the hint asks for.
			case 13:

				//向服务器发送注册请求
				if (mAcountEdit.getText().toString().length() == 11
						&& mPasswordEdit.getText().toString().length() == 6) {
					getCode();
				} else {
					Toast.makeText(this, "请输入正确的信息", Toast.LENGTH_SHORT).show();
				}

				// The submit key returns to its selected image whether the request was sent or the
				// error toast was shown.
				Drawable rigester = new BitmapDrawable(getResources(),
						ImgTool.getBitmap(this, R.drawable.rigestering1));
				ImgTool.adaptLowAPI(view, rigester);
				break;
			}
			
			// Only tags 1 to 11 edit text; tags 12 and 13 were fully handled in the switch.
			if(tag<12)
			{
				addEditTextString(append);
				Drawable bitmap = new BitmapDrawable(getResources(),
						ImgTool.getBitmap(this, mBitmapTwo[tag-1]));
				ImgTool.adaptLowAPI(view, bitmap);
				
				// When the phone field holds 11 digits, the current key's image is reset and the
				// next-line key becomes the default, so the next OK press moves to the password
				// field. This also runs again if a twelfth digit was dropped and the length is
				// still 11.
				if(mAcountEdit.getText().toString().length()==11 && mAcountEdit.hasFocus())
				{
					View nowView = YYKeyboardTool.getInstance().getNowView();
					changeNowViewImg(nowView);
					YYKeyboardTool.getInstance().setmDefView(mNextLine);
					Drawable mBitmapNext = new BitmapDrawable(getResources(),
							ImgTool.getBitmap(this, R.drawable.next_line_2));
					ImgTool.adaptLowAPI(mNextLine, mBitmapNext);
				}
			}
		}

	}

	/*
	 * 改变键盘将要覆盖的背景
	 */
	private void changeNowViewImg(View pastview)
	{
		// Extends the unselected set with next_line_1 for tag 12 and logining0 for tag 13, so any
		// tag from 1 to 13 maps through tagint-1; tag 13 gives index 12, logining0.
		int[] mBitmapOne = { R.drawable.one_1, R.drawable.two_1, R.drawable.three_1,
				R.drawable.arrow_back_1, R.drawable.four_1, R.drawable.five_1, R.drawable.six_1,
				R.drawable.zero_1, R.drawable.seven_1, R.drawable.eight_1, R.drawable.nine_1 ,R.drawable.next_line_1 ,R.drawable.logining0};

		Integer tagint = (Integer) pastview.getTag();

		Drawable mBitmap = new BitmapDrawable(getResources(),
				ImgTool.getBitmap(this, mBitmapOne[tagint-1]));
		ImgTool.adaptLowAPI(pastview, mBitmap);
	}
	/**
	 * A negative append deletes the last character, and anything else appends that digit. A result
	 * longer than the field limit is dropped and the field is left as it was. This method only
	 * ever enables the register key; deleting a field back to empty does not disable it here.
	 */
	public void addEditTextString(int append)
	{
		// The password field is checked first; if neither field has focus, the key press changes
		// nothing.
		MyEditText mnowEdit = null;
		if (mPasswordEdit.hasFocus()) {

			mnowEdit = mPasswordEdit;
		} else if (mAcountEdit.hasFocus()) {
			mnowEdit = mAcountEdit;
		}

		if (mnowEdit != null) {
			String str = mnowEdit.getText().toString();
			// Deleting from an empty field leaves it empty.
			if (append < 0 ) {
				if (str.length() > 0) {
					str = str.substring(0, str.length() - 1);
				}
			} else {
				str = mnowEdit.getText().toString() + append;
			}

			if ((mnowEdit == mAcountEdit) && (str.length() > 11)){
				
			} 
			else if ((mnowEdit == mPasswordEdit) && (str.length() > 6)) { 
				
			} else {
				mnowEdit.setText(str);
				mnowEdit.setSelection(mnowEdit.getText().length());

				// Both fields must be non-empty; for example, phone "1" with an empty password
				// leaves the submit key disabled.
				if(mPasswordEdit.getText().length()>0 && mAcountEdit.getText().length()>0)
				{
					Drawable bitmap = new BitmapDrawable(getResources(),
							ImgTool.getBitmap(this, R.drawable.rigestering0));
					ImgTool.adaptLowAPI(mLoginSure, bitmap);
					YYKeyboardTool.getInstance().setEnable(mLoginSure, true);
				}
			}
		}
	}
	
	/**
	 * Only the phone number goes into this request; the password is kept for the next activity as
	 * an intent extra.
	 */
	private void getCode() {
		GSRequestTool.startRequest(this, new GSRequestInterface() {

			@Override
			public String onRequestStart() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("phonenumber", mAcountEdit.getText().toString());
				return NetWorkUrlTool.initUrl(RigesterAccountActivity.this,
						"Account/SendRegisterCode?", params);
			}

			@Override
			public void onRequestFinish(Object result) {
				// Success is judged by the string form of the result; any value other than "true"
				// is ignored without a message.
				if (result.toString().equals("true")) {
					Intent newintent = new Intent();
					newintent.setClass(RigesterAccountActivity.this,
							RigesterGetCodeActivity.class);
					newintent.putExtra("phonenum", mAcountEdit.getText()
							.toString());
					newintent.putExtra("password", mPasswordEdit.getText()
							.toString());
					startActivity(newintent);
				}
			}

			@Override
			public void onRequestFailed(String message) {
				Toast.makeText(RigesterAccountActivity.this, message,
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public boolean getActivityRunnable() {
				return mAlive;
			}
		});
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		//用户被取消登录时候 解锁
		IxnoNexCommon.getInstance().setLockLogin(0);
	}
	/**
	 * BACK resets the lock and reports an account whose first field is "cancel". It also removes
	 * the menu activity from IxnoNexCommon's list by class name, and then the default key handling
	 * continues.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//用户被取消登录时候 解锁
			IxnoNexCommon.getInstance().setLockLogin(0);
			
			IxnonexAccount account = new IxnonexAccount("cancel", "", "");
			IxnoNexCommon.getInstance().youleLoginSuccess(account);
			
			IxnoNexCommon.getInstance().deleteActivity(ChooseLoginTypeActivity.class.getName());
		}

		return super.onKeyDown(keyCode, event);
	}
}
