/*
 * Collects a bank card number, ID number, holder name and phone number for a debit-card deposit.
 * The four fields are filled mostly from an on-screen digit keypad whose YYKeyboardTool callbacks
 * arrive here. Key-up events map a view tag to a digit, delete, next-field or pay action, and
 * addEditTextString edits whichever field has focus. Pressing next on the card field sends a
 * card-check request that shows the bank name. Pressing pay sends the form, then either waits for
 * the outcome through RequestResultTool or opens YZMActivity for an SMS code. On success, onResult
 * stores the fields in preferences, and onInit reloads them when the intent has the savedCard flag
 * set.
 */
package com.ixnonex.youjoypay;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.gs.GSPreferenceTool;
import com.gs.GSRequestInterface;
import com.gs.GSRequestTool;
import com.gs.RequestResultInterface;
import com.gs.RequestResultTool;
import com.lorlano.account.ImgTool;
import com.lorlano.account.YYEdittextTools;
import com.lorlano.account.YYKeyCallback;
import com.lorlano.account.YYKeyboardTool;
import com.ixnonex.tvpay.Constants;
import com.ixnonex.tvpay.IxnoNexCommon;
import com.ixnonex.utils.NetWorkUrlTool;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the keypad callback and as the result listener handed to
 * RequestResultTool.handleResult, which uses onResult, onFailed and getActivityRunnable below.
 */
public class YeePayDespoitActivity extends GSYJActivity implements
		YYKeyCallback, RequestResultInterface {

	/** 卡输入框 */
	private EditText yeepay_despoit_cardnum_et;

	/** 身份证输入框 */
	private EditText yeepay_despoit_idcard_et;

	/** 用户输入框 */
	private EditText yeepay_despoit_usename_et;

	/** 手机输入框 */
	private EditText yeepay_despoit_phonenum_et;

	/** 确定标签 */
	private TextView mSureTextView;

	/** 标志存活值 */
	private boolean mAlive = true;

	/** 按键选中状态图片 */
	private int[] mBitmapTwo = new int[] { R.drawable.one_2, R.drawable.two_2,
			R.drawable.three_2, R.drawable.arrow_back_2, R.drawable.four_2,
			R.drawable.five_2, R.drawable.six_2, R.drawable.zero_2,
			R.drawable.seven_2, R.drawable.eight_2, R.drawable.nine_2,
			R.drawable.next_line_2, R.drawable.pay_now_3, };

	/** 银行名称标签 */
	private TextView mShowBankName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_yeepay_despoit);

		// Set here and cleared in onDestroy, so the request callbacks' getActivityRunnable can
		// report whether this screen still exists.
		mAlive = true;
	}

	@Override
	public void onInit() {
		super.onInit();

		yeepay_despoit_cardnum_et = (EditText) findViewById(R.id.yeepay_despoit_cardnum_et);

		yeepay_despoit_idcard_et = (EditText) findViewById(R.id.yeepay_despoit_idcard_et);

		yeepay_despoit_usename_et = (EditText) findViewById(R.id.yeepay_despoit_usename_et);

		yeepay_despoit_phonenum_et = (EditText) findViewById(R.id.yeepay_despoit_phonenum_et);

		// Length filters cap the card at 23 characters (19 digits plus the four group spaces added
		// by addEditTextString), the ID at 18 and the phone at 11. The name field skips
		// initEditText and gets its own listeners below.
		initEditText(yeepay_despoit_cardnum_et, "请输入银行卡号", 23);

		initEditText(yeepay_despoit_idcard_et, "请输入开户身份证号", 18);

		initEditText(yeepay_despoit_phonenum_et, "请输入银行预留手机号", 11);

		// The Next action on the name field moves focus to the phone field.
		yeepay_despoit_usename_et.setImeOptions(EditorInfo.IME_ACTION_NEXT);

		yeepay_despoit_usename_et
				.setOnEditorActionListener(new OnEditorActionListener() {

					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean eventHandled = false;
						switch (actionId) {
						case EditorInfo.IME_ACTION_NEXT:
							yeepay_despoit_phonenum_et.requestFocus();
							eventHandled = true;
							break;
						default:
							break;
						}
						return eventHandled;
					}
				});

		yeepay_despoit_usename_et.setOnKeyListener(new OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// On key-up, Up moves to the card field, and Center, Down or Enter move to the
				// phone field. Every other event is consumed except key-down of Delete or Back,
				// which fall through.
				boolean deal = true;
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
						yeepay_despoit_cardnum_et.requestFocus();
					} else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
							|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN
							|| keyCode == KeyEvent.KEYCODE_ENTER) {
						yeepay_despoit_phonenum_et.requestFocus();
					}
				} else {
					if (keyCode == KeyEvent.KEYCODE_DEL) {
						deal = false;
					} else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
						deal = false;
					}
				}
				return deal;
			}
		});

		mSureTextView = (TextView) findViewById(R.id.yeepay_despoit_sure_tv);

		mShowBankName = (TextView) findViewById(R.id.yeepay_despoit_bankname_tv);

		// Hidden until a card check or a saved card supplies a bank name.
		mShowBankName.setVisibility(View.INVISIBLE);

		// Debug builds prefill all four fields with sample values.
		if (Constants.DEBUG) {
			yeepay_despoit_cardnum_et.setText("6200000000000000");
			yeepay_despoit_idcard_et.setText("11010100000000000");
			yeepay_despoit_usename_et.setText("测试用户");
			yeepay_despoit_phonenum_et.setText("13800000000");
		}

		LinearLayout despoitLinearLayout = (LinearLayout) this
				.findViewById(R.id.yeepay_despoit_linearlayout);
		YYKeyboardTool.getInstance().setCallback(despoitLinearLayout, this);
		TextView textView = (TextView) findViewById(R.id.yeepay_despoit_money_tv);
		textView.setText(IxnoNexCommon.getInstance().getPrice() + "");

		// The pay button starts disabled; addEditTextString enables it once all four fields are
		// non-empty.
		YYKeyboardTool.getInstance().setEnable(mSureTextView, false);

		// With savedCard set, the fields are refilled from the preference keys written by
		// onResult, and the pay button is drawn active and enabled at once. The card number comes
		// back without group spaces.
		if (getIntent().getBooleanExtra("savedCard", false)) {
			mShowBankName.setText(GSPreferenceTool.getString(this, "bankname_cxk"));
			mShowBankName.setVisibility(View.VISIBLE);
			yeepay_despoit_cardnum_et.setText(GSPreferenceTool.getString(this, "bankname_cxk_num"));
			yeepay_despoit_idcard_et.setText(GSPreferenceTool.getString(this, "bankname_cxk_id_num"));
			yeepay_despoit_usename_et.setText(GSPreferenceTool.getString(this, "bankname_cxk_user_name"));
			yeepay_despoit_phonenum_et.setText(GSPreferenceTool.getString(this, "bankname_cxk_phone_num"));
			ImgTool.adaptLowAPI(mSureTextView, new BitmapDrawable(getResources(),
					ImgTool.getBitmap(this, R.drawable.pay_now_1)));
			YYKeyboardTool.getInstance().setEnable(mSureTextView, true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		mAlive = false;
	}

	@Override
	public void onButtonClick(View view) {
		super.onButtonClick(view);
	}

	@Override
	public void onButtonFocus(View v) {
		super.onButtonFocus(v);
		if (v == yeepay_despoit_usename_et) {
			// Toggles the soft input window when focus lands on the name field.
			if (yeepay_despoit_usename_et.hasFocus()) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	@Override
	public void onButtonUnFocus(View v) {
		super.onButtonUnFocus(v);
	}

	@Override
	public void onYYKeyDown(View view) {
		// Tags 1 to 13 index the drawable arrays at tag - 1. Here the pressed images are used;
		// onViewSelect uses the selected set and onViewUnSelect the normal set. All three arrays
		// list keys in the same order.
		int tag = (Integer) view.getTag();
		int[] mBitmapThree = new int[] { R.drawable.one_3, R.drawable.two_3,
				R.drawable.three_3, R.drawable.arrow_back_3, R.drawable.four_3,
				R.drawable.five_3, R.drawable.six_3, R.drawable.zero_3,
				R.drawable.seven_3, R.drawable.eight_3, R.drawable.nine_3,
				R.drawable.next_line_3, R.drawable.pay_now_2, };
		if (tag > 0 && tag <= 13) {
			ImgTool.adaptLowAPI(view, new BitmapDrawable(getResources(),
					ImgTool.getBitmap(this, mBitmapThree[tag - 1])));
		}
	}

	@Override
	public void onViewSelect(View view) {
		int tag = (Integer) view.getTag();
		if (tag > 0 && tag <= 13) {
			ImgTool.adaptLowAPI(view, new BitmapDrawable(getResources(),
					ImgTool.getBitmap(this, mBitmapTwo[tag - 1])));
		}
	}

	@Override
	public void onViewUnSelect(View view) {
		// Normal-state images, rebuilt on each call.
		int[] mBitmapOne = new int[] { R.drawable.one_1, R.drawable.two_1,
				R.drawable.three_1, R.drawable.arrow_back_1, R.drawable.four_1,
				R.drawable.five_1, R.drawable.six_1, R.drawable.zero_1,
				R.drawable.seven_1, R.drawable.eight_1, R.drawable.nine_1,
				R.drawable.next_line_1, R.drawable.pay_now_1, };
		int tag = (Integer) view.getTag();
		if (tag > 0 && tag <= 13) {
			ImgTool.adaptLowAPI(view, new BitmapDrawable(getResources(),
					ImgTool.getBitmap(this, mBitmapOne[tag - 1])));
		}
	}

	@Override
	public void onYYKeyUp(View view) {
		int tag = (Integer) view.getTag();
		// -1 means delete; addEditTextString receives it for tag 4.
		int appendValue = -1;

		if (tag > 0 && tag <= 13) {

			// Keypad order is 1 2 3 delete / 4 5 6 0 / 7 8 9 next / pay. So tag 6 gives 6 - 1 = 5,
			// and tag 10 gives 10 - 2 = 8.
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
			case 12: {
				// On the card field, next triggers the card check, whose success moves focus to
				// the ID field.
				if (yeepay_despoit_cardnum_et.hasFocus()) {
					getBankName();
				} else if (yeepay_despoit_idcard_et.hasFocus()) {

					String idcardString = yeepay_despoit_idcard_et.getText()
							.toString();

					// The keypad has only digits, so next on a 17-character ID appends the X check
					// character, for example 17 digits plus X gives 18.
					if (idcardString.length() == 17) {
						idcardString = idcardString + "X";
					}

					yeepay_despoit_idcard_et.setText(idcardString);
					yeepay_despoit_usename_et.requestFocus();
				} else if (yeepay_despoit_usename_et.hasFocus()) {
					yeepay_despoit_phonenum_et.requestFocus();
				} else if (yeepay_despoit_phonenum_et.hasFocus())
					yeepay_despoit_cardnum_et.requestFocus();
			}
				break;
			case 13:
				// Pay sends the deposit request; tag 13 edits no text, since only tags below 12
				// reach addEditTextString.
				DespoitPayNow();
			default:
				break;
			}

			// Puts back the selected image after the pressed one set in onYYKeyDown.
			ImgTool.adaptLowAPI(view, new BitmapDrawable(getResources(),
					ImgTool.getBitmap(this, mBitmapTwo[tag - 1])));

			if (tag < 12) {
				addEditTextString(appendValue);
			}
		}
	}

	private void DespoitPayNow() {
		// Read once when pay is pressed and sent as out_order_no.
		final String morder_server = IxnoNexCommon.getInstance()
				.getGameOrder_no();
		GSRequestTool.startRequest(this, new GSRequestInterface() {

			@Override
			public boolean getActivityRunnable() {
				return mAlive;
			}

			@Override
			public String onRequestStart() {
				// The card number is sent with its display spaces removed; the other fields are
				// sent as entered.
				HashMap<String, String> map = new HashMap<String, String>();

				map.put("product_id", IxnoNexCommon.getInstance()
						.getProductName());
				map.put("extra_params", IxnoNexCommon.getInstance()
						.getProductEx());
				map.put("cardno", yeepay_despoit_cardnum_et.getText()
						.toString().replace(" ", ""));
				map.put("idcard", yeepay_despoit_idcard_et.getText().toString());
				map.put("owner", yeepay_despoit_usename_et.getText().toString());
				map.put("phone", yeepay_despoit_phonenum_et.getText()
						.toString());
				map.put("out_order_no", morder_server);

				return NetWorkUrlTool.initUrl(YeePayDespoitActivity.this,
						"pay/yeepay/debitPayRequest?", map);
			}

			@Override
			public void onRequestFinish(Object obj) {
				JSONObject jsonObject = (JSONObject) obj;
				// Listed error codes move focus to the related field before error_msg is toasted.
				// Other codes only toast.
				if (jsonObject.has("error_code")) {
					try {
						String error_code = jsonObject.getString("error_code");
						int val = Integer.valueOf(error_code);
						switch (val) {
						case 600020:
							yeepay_despoit_cardnum_et.requestFocus();
							break;
						case 600022:
						case 601037:
							yeepay_despoit_phonenum_et.requestFocus();
							break;
						case 600021:
						case 600095:
						case 600120:
						case 600119:
							yeepay_despoit_idcard_et.requestFocus();
							break;

						case 601036:
							yeepay_despoit_usename_et.requestFocus();
							break;
						}
						String error_msg = jsonObject.getString("error_msg");
						Toast.makeText(YeePayDespoitActivity.this, error_msg,
								Toast.LENGTH_SHORT).show();
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					// An smsconfirm of 0 shows the waiting screen and passes the returned order id
					// to RequestResultTool, with this activity as callback, which leads to
					// onResult or onFailed. Any other value opens YZMActivity with the phone and
					// order id; onActivityResult closes this screen when that returns 1.
					if (jsonObject.has("smsconfirm")) {
						int smsCode;
						try {
							smsCode = jsonObject.getInt("smsconfirm");
							String yeepay_order_no = jsonObject.getString("orderid");

							if (smsCode == 0) {
								showWaittingActivity(
										YeePayDespoitActivity.this, "yeepay");
								RequestResultTool.handleResult(yeepay_order_no,
										YeePayDespoitActivity.this,
										YeePayDespoitActivity.this, 0);
							} else {
								Intent intent = new Intent();
								intent.setClass(YeePayDespoitActivity.this,
										YZMActivity.class);
								intent.putExtra("Phone",
										yeepay_despoit_phonenum_et.getText()
												.toString());
								intent.putExtra("Order", yeepay_order_no);
								startActivityForResult(intent, 0);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}

			@Override
			public void onRequestFailed(String msg) {
				// A failed request only shows the message; the form and focus stay as they were.
				Toast.makeText(YeePayDespoitActivity.this, msg,
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void getBankName() {
		GSRequestTool.startRequest(this, new GSRequestInterface() {

			@Override
			public boolean getActivityRunnable() {
				return mAlive;
			}

			@Override
			public String onRequestStart() {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("cardno", yeepay_despoit_cardnum_et.getText()
						.toString().replace(" ", ""));
				return NetWorkUrlTool.initUrl(YeePayDespoitActivity.this,
						"pay/yeepay/bankcardCheck?", map);
			}

			@Override
			public void onRequestFinish(Object obj) {
				// A JSON reply containing isvalid returns early. For 0 it toasts that the bank is
				// unsupported; otherwise it shows the bank name with the savings-card suffix and
				// moves to the ID field. A reply without isvalid, or one that fails to parse,
				// falls through to the card-number-error toast. Non-JSON replies show nothing.
				if (obj instanceof JSONObject) {
					JSONObject jsonObject = (JSONObject) obj;
					try {
						if (jsonObject.has("isvalid")) {
							int isvalid = jsonObject.getInt("isvalid");
							if (isvalid == 0) {
								Toast.makeText(YeePayDespoitActivity.this,
										"暂不支持此银行", Toast.LENGTH_SHORT).show();
							} else {
								String bankString = jsonObject
										.getString("bankname");
								// An empty bank name leaves the label and focus unchanged.
								if (!bankString.equals("")) {
									mShowBankName.setText(bankString
											+ "储蓄卡");
									mShowBankName.setVisibility(View.VISIBLE);
									yeepay_despoit_idcard_et.requestFocus();
								}
							}
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Toast.makeText(YeePayDespoitActivity.this, "卡号错误",
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onRequestFailed(String msg) {
				Toast.makeText(YeePayDespoitActivity.this, msg,
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Applies one keypad press to the focused field: append below 0 deletes the last character,
	 * and any other value is appended as a digit. The pay button is disabled first and re-enabled
	 * only after a completed edit leaves all four fields non-empty. An edit rejected for length,
	 * or a press with no field focused, returns with the button still disabled.
	 */
	public void addEditTextString(int append) {
		ImgTool.adaptLowAPI(mSureTextView, new BitmapDrawable(getResources(),
				ImgTool.getBitmap(this, R.drawable.pay_now_0_1)));
		YYKeyboardTool.getInstance().setEnable(mSureTextView, false);
		EditText op_et = null;

		if (yeepay_despoit_cardnum_et.hasFocus()) {
			op_et = yeepay_despoit_cardnum_et;
		} else if (yeepay_despoit_idcard_et.hasFocus()) {
			op_et = yeepay_despoit_idcard_et;
		} else if (yeepay_despoit_usename_et.hasFocus()) {
			op_et = yeepay_despoit_usename_et;
		} else if (yeepay_despoit_phonenum_et.hasFocus()) {
			op_et = yeepay_despoit_phonenum_et;
		}

		if (op_et != null) {
			String text = op_et.getText().toString();
			if (append < 0) {
				if (text.length() > 0)
					text = text.substring(0, text.length() - 1);
			} else {
				text = op_et.getText().toString() + append;
			}

			// IDs over 18 characters and phones over 11 are rejected before setText; the name
			// field has no limit here.
			if ((op_et == yeepay_despoit_idcard_et && text.length() > 18)
					|| (op_et == yeepay_despoit_phonenum_et && text.length() > 11)) {
				return;
			}

			// The card is shown in groups of four. Appending to "123" gives "1234", which gets a
			// trailing space: "1234 ". Deleting from "1234 5" gives "1234 ", whose length 5
			// triggers removal of the space, leaving "1234". A result of 24 characters is
			// rejected, so at most 19 digits fit.
			if (op_et == yeepay_despoit_cardnum_et) {
				if (append < 0) {
					if (text.length() > 0
							&& (text.length() == 5 || text.length() == 10
									|| text.length() == 15 || text.length() == 20)) {
						text = text.substring(0, text.length() - 1);
					}
				} else {
					if (text.length() >= 24) {
						return;
					}
					if (text.length() == 4 || text.length() == 9
							|| text.length() == 14 || text.length() == 19) {
						text = text + " ";
					}
				}
			}
			op_et.setText(text);
			// Keeps the cursor at the end so the next press edits the tail.
			op_et.setSelection(text.length());

			if (yeepay_despoit_cardnum_et.getText().length() > 0
					&& yeepay_despoit_idcard_et.getText().length() > 0
					&& yeepay_despoit_usename_et.getText().length() > 0
					&& yeepay_despoit_phonenum_et.getText().length() > 0) {
				ImgTool.adaptLowAPI(mSureTextView, new BitmapDrawable(
						getResources(), ImgTool.getBitmap(this,
								R.drawable.pay_now_1)));
				YYKeyboardTool.getInstance().setEnable(mSureTextView, true);
			}
		}
	}

	/**
	 * Sets up a keypad-driven field: it closes the soft keyboard, and a maxLength of 0 means no
	 * length filter. Key-down and key-up codes are forwarded to YYKeyboardTool, and every key
	 * except Back is consumed, so hardware keys never edit the field directly. Holding DPAD_LEFT
	 * hides the cursor until the key is released.
	 */
	public void initEditText(EditText editText, String inputString,
			int maxLength) {
		YYEdittextTools.closeSoftKeyBoard(editText, this);
		if (maxLength != 0) {
			editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
					maxLength) });
		}
		editText.setOnKeyListener(new OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean consumed = true;
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					YYKeyboardTool.getInstance().okKeyDown(keyCode);
				} else if (event.getAction() == KeyEvent.ACTION_UP) {
					YYKeyboardTool.getInstance().okKeyUp(keyCode);
				}

				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
						editText.setCursorVisible(false);
					}
				} else if (event.getAction() == KeyEvent.ACTION_UP) {
					if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
						editText.setCursorVisible(true);
					}
				}

				if (keyCode == KeyEvent.KEYCODE_BACK) {
					consumed = false;
				}
				return consumed;
			}
		});

	}

	/**
	 * Called through RequestResultTool after payment. It hides the waiting screen and stores the
	 * card details under the keys onInit reads when savedCard is set. The card number is saved
	 * without spaces. Then the screen is closed.
	 */
	@Override
	public void onResult() {
		hideWaittingActivity();

		GSPreferenceTool.putString(YeePayDespoitActivity.this,
				"bankname_cxk", mShowBankName.getText().toString());
		GSPreferenceTool.putString(YeePayDespoitActivity.this,
				"bankname_cxk_num", yeepay_despoit_cardnum_et.getText()
						.toString().replace(" ", ""));
		GSPreferenceTool.putString(YeePayDespoitActivity.this,
				"bankname_cxk_id_num", yeepay_despoit_idcard_et.getText()
						.toString());
		GSPreferenceTool.putString(YeePayDespoitActivity.this,
				"bankname_cxk_user_name", yeepay_despoit_usename_et.getText()
						.toString());
		GSPreferenceTool.putString(YeePayDespoitActivity.this,
				"bankname_cxk_phone_num", yeepay_despoit_phonenum_et.getText()
						.toString());
		finish();
	}

	@Override
	public boolean getActivityRunnable() {
		// True only while this activity is alive and HandleResultActivity.statActivity is
		// non-null.
		return mAlive
				&& HandleResultActivity.statActivity != null;
	}

	@Override
	public void onFailed() {
		hideWaittingActivity();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens YeePayChooseCardActivity and finishes this screen instead of returning to the
		// previous one.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.setClass(this, YeePayChooseCardActivity.class);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result code of 1 from YZMActivity closes this screen; any other code leaves the form
		// open.
		if (resultCode == 1) {
			finish();
		}
	}
}
