/*
 * Collects a prepaid card number and password through an on-screen numeric keypad and submits them
 * as a card payment for the current product. onCreate loads the layout; the base class then wires
 * listeners and calls onInit from onStart, and YYKeyboardTool reports keypad presses to onYYKeyUp.
 * Digits go into whichever of the two fields has focus, and the confirm button is enabled only
 * while both fields hold text. The pay key runs requestPay, which sends the request and, on code
 * 1, opens a waiting screen that onResult or onFailed later closes.
 */
package com.ixnonex.youjoypay;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.gs.GSRequestInterface;
import com.gs.GSRequestTool;
import com.gs.RequestResultInterface;
import com.gs.RequestResultTool;
import com.lorlano.account.ImgTool;
import com.lorlano.account.YYEdittextTools;
import com.lorlano.account.YYKeyCallback;
import com.lorlano.account.YYKeyboardTool;
import com.ixnonex.tvpay.IxnoNexCommon;
import com.ixnonex.utils.NetWorkUrlTool;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CardPayMentNewActivity extends GSYJActivity implements YYKeyCallback, RequestResultInterface {

	/**
	 * Unfocused (_0) card-type images, indexed by tag minus one, so tag 2 loads the second entry.
	 * They restore a button when it loses focus or when the next-line key unchecks it.
	 */
	int[] imgIds={R.drawable.ixnonex_yidong_0,R.drawable.ixnonex_liantong_0,R.drawable.ixnonex_dianxin_0,R.drawable.ixnonex_qbi_0,R.drawable.ixnonex_junwang_0};
	
	private EditText cardpayment_write_cardnum;//卡号输入框
	private EditText caardpayment_write_passwd;//卡密输入框
	
	private TextView button_sure;//确认
	/**
	 * True from the end of onCreate until onDestroy, and read by both getActivityRunnable
	 * implementations.
	 */
	private boolean mAlive;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cardpayment_new_last);
		
		int price =IxnoNexCommon.getInstance().getPrice();
		// A price of 20 leaves only the youjoytvpay_cardtype_btn_liantong button visible, a price
		// of 10 hides just that one, and any other price shows all five.
		if(price==20){
			//隐藏移动卡
			findViewById(R.id.youjoytvpay_cardtype_btn_yidong).setVisibility(View.GONE);
			//隐藏电信卡
			findViewById(R.id.youjoytvpay_cardtype_btn_dianxin).setVisibility(View.GONE);
			//隐藏骏网卡
			findViewById(R.id.youjoytvpay_cardtype_btn_junwang).setVisibility(View.GONE);
			//隐藏Q币卡
			findViewById(R.id.youjoytvpay_cardtype_btn_qq).setVisibility(View.GONE);
		}else if(price==10){
			//隐藏联通卡
			findViewById(R.id.youjoytvpay_cardtype_btn_liantong).setVisibility(View.GONE);
		}
		mAlive = true;
		
		
	}
	
	
	/**
	 * 初始化
	 */
	@Override
	public void onInit() {
		super.onInit();
		
		TextView card_payment_money=(TextView) findViewById(R.id.card_payment_money);
		
		card_payment_money.setText(IxnoNexCommon.getInstance().getPrice()+"");//获取游币
		
		cardpayment_write_cardnum = (EditText) findViewById(R.id.cardpayment_write_cardnum);//卡号
		caardpayment_write_passwd = (EditText) findViewById(R.id.caardpayment_write_passwd);//卡密
		/*关闭系统键盘*/
		YYEdittextTools.closeSoftKeyBoard(cardpayment_write_cardnum, this);
		YYEdittextTools.closeSoftKeyBoard(caardpayment_write_passwd, this);
		
		// Both fields hand their keys to the keypad, so their text changes only through
		// addEditTextString.
		controllEditText(cardpayment_write_cardnum);
		controllEditText(caardpayment_write_passwd);
		
		button_sure=(TextView)findViewById(R.id.card_payment_sure_tv);//点击确认按钮
		
		LinearLayout card_payment_linearlayout=(LinearLayout)findViewById(R.id.card_payment_linearlayout);
		// Registers this activity, as a YYKeyCallback, for the keypad inside
		// card_payment_linearlayout.
		YYKeyboardTool.getInstance().setCallback(card_payment_linearlayout, this);
		
		mCardRightView = findViewById(R.id.youjoytvpay_cardtype_btn_qq);
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mAlive = false;
	}


/**
 * 点击事件的处理
 */
@Override
public void onButtonClick(View v) {
	super.onButtonClick(v);
	
	String tag = (String) v.getTag();
	// Tags here are numeric strings, and a focusable view whose tag is not one makes new Integer
	// throw. Tags 1 to 5 are the card-type radio buttons, as getNowCardType shows, so clicking a
	// card moves on to the card-number field.
	int tagVal = new Integer(tag);
	if(tagVal >=1 && tagVal <=5){
		cardpayment_write_cardnum.requestFocus();
	}
} 

/**
 * 焦点变化
 */
@Override
public void onButtonFocus(View v) {
	super.onButtonFocus(v);
	
	String tag = (String) v.getTag();
	int tagVal = new Integer(tag);
	if(tagVal >=1 && tagVal<=5){
		// Focused (_1) images in the same tag order, so tag 4 loads entry 3. The keypad is paused
		// while a card button has focus and resumed once a tag 6 or 7 view gets focus with a card
		// checked.
		int[] imgIds={R.drawable.ixnonex_yidong_1,R.drawable.ixnonex_liantong_1,R.drawable.ixnonex_dianxin_1,R.drawable.ixnonex_qbi_1,R.drawable.ixnonex_junwang_1};
		ImgTool.adaptLowAPI(v, new BitmapDrawable(getResources(), ImgTool.getBitmap(this, imgIds[tagVal -1])));
			YYKeyboardTool.getInstance().pause();
		
	}else if(tagVal ==6 || tagVal==7){
		RadioGroup group=(RadioGroup)findViewById(R.id.youjoytvpay_cardtype_group);
		if(group.getCheckedRadioButtonId()==-1){//没有选中的时候，让第一个卡类获得焦点
			// This keeps the tag 6 or 7 views from holding focus until a card type is chosen.
			group.getChildAt(0).requestFocus();
		}else{
			YYKeyboardTool.getInstance().resume();
			
			//有选中的卡类时，把它的图片换成选中状态
			View checkedView = findViewById(group.getCheckedRadioButtonId());
			// The card button has already fallen back to its _0 image in onButtonUnFocus, so here
			// the checked one is redrawn in its _2 state.
			int radioTag = new Integer((String) checkedView.getTag());
			
			if(radioTag >=1 && radioTag<=5){
				int[] imgIds={R.drawable.ixnonex_yidong_2,R.drawable.ixnonex_liantong_2,R.drawable.ixnonex_dianxin_2,R.drawable.ixnonex_qbi_2,R.drawable.ixnonex_junwang_2};
				ImgTool.adaptLowAPI(checkedView, new BitmapDrawable(getResources(), ImgTool.getBitmap(this, imgIds[radioTag - 1])));
			}
		}
	}
	
}

/**
 * 失去焦点时
 */
@Override
public void onButtonUnFocus(View v) {
	super.onButtonUnFocus(v);
	
	String tag = (String) v.getTag();
	int tagVal = new Integer(tag);
	if(tagVal >=1 && tagVal <=5){
		ImgTool.adaptLowAPI(v, new BitmapDrawable(getResources(), ImgTool.getBitmap(this, imgIds[tagVal -1])));
	}
}


	/**
	 * 按下键盘按钮时，换成按下状态的图片
	 */
	@Override
	public void onYYKeyDown(View view) {
		// Keypad tags are Integers, unlike the String tags of the card buttons. Tags 1 to 13
		// follow the order of the image arrays: 1 2 3 delete, 4 5 6 0, 7 8 9 next-line, pay.
		int tag = (Integer) view.getTag();
		
		int[] mBitmapThree = new int[]{
				R.drawable.one_3,
				R.drawable.two_3,
				R.drawable.three_3,
				R.drawable.arrow_back_3,
				R.drawable.four_3,
				R.drawable.five_3,
				R.drawable.six_3,
				R.drawable.zero_3,
				R.drawable.seven_3,
				R.drawable.eight_3,
				R.drawable.nine_3,
				R.drawable.next_line_3,
				R.drawable.pay_now_2
		};
		
		if(tag>0 && tag<=13){
			ImgTool.adaptLowAPI(view, 
					new BitmapDrawable(getResources(), ImgTool.getBitmap(this, mBitmapThree[tag - 1])));
		}
	}
	
	/**
	 * 选中键盘区域的按钮
	 */
	private int[] mBitmapTwo = new int[]{
			R.drawable.one_2,
			R.drawable.two_2,
			R.drawable.three_2,
			R.drawable.arrow_back_2,
			R.drawable.four_2,
			R.drawable.five_2,
			R.drawable.six_2,
			R.drawable.zero_2,
			R.drawable.seven_2,
			R.drawable.eight_2,
			R.drawable.nine_2,
			R.drawable.next_line_2,
			R.drawable.pay_now_3
	};
	
	@Override
	public void onViewSelect(View view) {
		int tag = (Integer) view.getTag();
		if(tag >0 && tag<=13){
			ImgTool.adaptLowAPI(view, new BitmapDrawable(getResources(), ImgTool.getBitmap(this, mBitmapTwo[tag - 1])));
		}
	}
	
	/**
	 * 取消选中时恢复按钮的图片
	 */
	@Override
	public void onViewUnSelect(View view) {
		int[] mBitmapOne = new int[]{
				R.drawable.one_1,
				R.drawable.two_1,
				R.drawable.three_1,
				R.drawable.arrow_back_1,
				R.drawable.four_1,
				R.drawable.five_1,
				R.drawable.six_1,
				R.drawable.zero_1,
				R.drawable.seven_1,
				R.drawable.eight_1,
				R.drawable.nine_1,
				R.drawable.next_line_1,
				R.drawable.pay_now_1
		};
		
		int tag = (Integer) view.getTag();
		if(tag >0 && tag<=13){
			ImgTool.adaptLowAPI(view, new BitmapDrawable(getResources(), ImgTool.getBitmap(this, mBitmapOne[tag - 1])));
		}
	}
	
	@Override
	public void onYYKeyUp(View view) {
		int tag = (Integer) view.getTag();
		
		// -1 stands for delete. It also stays for keys 12 and 13, which never reach
		// addEditTextString.
		int appendValue = -1;
		if(tag>0 && tag<=13){
			// Maps a key position to its digit: tag 6 gives 6 - 1 = 5, tag 10 gives 10 - 2 = 8,
			// and tag 8 gives 0.
			switch(tag){
			case 8:
				appendValue =0;
				break;
			case 1:
			case 2:
			case 3:
				appendValue = tag;
				break;
				
			case 5:
			case 6:
			case 7:
				appendValue = tag -1;
				break;
			case 9:
			case 10:
			case 11:
				appendValue = tag - 2;
				break;
			case 4://删除
				appendValue = -1;
				break;
			case 12:
				// From the card number, the next-line key moves focus to the password field. From
				// the password field it unchecks the chosen card, restores that card's _0 image
				// and focuses it so a card is picked again, then returns before the key image is
				// redrawn.
				if(cardpayment_write_cardnum.hasFocus()){
					caardpayment_write_passwd.setFocusableInTouchMode(true);  
					caardpayment_write_passwd.setFocusable(true);
					caardpayment_write_passwd.requestFocus();
				}else if(caardpayment_write_passwd.hasFocus()){
					RadioGroup group = (RadioGroup) findViewById(R.id.youjoytvpay_cardtype_group);
					int nowChechButton = group.getCheckedRadioButtonId();
					if(nowChechButton != -1){
						RadioButton checkedButton = (RadioButton) findViewById(nowChechButton);
						int cardTag = new Integer((String) checkedButton.getTag());
						checkedButton.setChecked(false);
						ImgTool.adaptLowAPI(checkedButton, new BitmapDrawable(getResources(), ImgTool.getBitmap(this, imgIds[cardTag-1])));
						group.check(-1);
						checkedButton.requestFocus();
					}
					return;
				}
				break;
			case 13:
				// Like key 12, the pay key is redrawn below but appends nothing, because the tag <
				// 12 test fails.
				requestPay();
				break;
			}
			
			ImgTool.adaptLowAPI(view, new BitmapDrawable(getResources(), ImgTool.getBitmap(this, mBitmapTwo[tag - 1])));
			if(tag < 12){
				addEditTextString(appendValue);
			}
		}
	}

	/**
	 * 控制输入框
	 * @param append
	 */
	public void addEditTextString(int append) {
		// The confirm button is first greyed and disabled, and it is re-enabled only if both
		// fields are non-empty after the edit. With neither field focused it stays disabled.
		ImgTool.adaptLowAPI(button_sure, new BitmapDrawable(getResources(), ImgTool.getBitmap(this, R.drawable.pay_now_0_1)));
		YYKeyboardTool.getInstance().setEnable(button_sure, false);
		EditText editText = null;
		if(cardpayment_write_cardnum.hasFocus()){
			editText = cardpayment_write_cardnum;
		}else if(caardpayment_write_passwd.hasFocus()){
			editText = caardpayment_write_passwd;
		}
		if(editText != null){
			String text = editText.getText().toString();
			if(append <0){//删除字符
				if(text.length()>0){
					// Delete on an empty field leaves it empty. For example, "123" becomes "1234"
					// with append 4 and "12" with append -1.
					text = text.substring(0, text.length() - 1);
				}
			}else{
				text = editText.getText().toString()+append;
			}
			editText.setText(text);
			// Keeps the cursor at the end so the next digit lands after the last one.
			editText.setSelection(text.length());
			
			//卡号和卡密都有内容时启用确认按钮
			if(cardpayment_write_cardnum.getText().length()>0 && caardpayment_write_passwd.getText().length()>0){
				ImgTool.adaptLowAPI(button_sure, 
						new BitmapDrawable(getResources(), 
								ImgTool.getBitmap(this, R.drawable.pay_now_1)));
				YYKeyboardTool.getInstance().setEnable(button_sure, true);
			}
		}
	}
	
	/**
	 * 控制编辑框的按键监听
	 * @param editText
	 */
	public void controllEditText(EditText editText) {
		/*
		 * 设置键盘监听
		 */
		editText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				//把按键转交给数字键盘处理
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					YYKeyboardTool.getInstance().okKeyDown(keyCode);
				} else if (event.getAction() == KeyEvent.ACTION_UP) {
					YYKeyboardTool.getInstance().okKeyUp(keyCode);
				}
				// The cursor is hidden while DPAD_LEFT is held down.
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
					editText.setCursorVisible(false);
				} else if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
					editText.setCursorVisible(true);
				}
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					// 返回键不拦截
					return false;
				}
				// Consuming every key except BACK stops the EditText from handling keys itself.
				// BACK is left unconsumed so the activity can act on it.
				return true;
			}
		});
	}
	
	/**
	 * 提交支付请求
	 */
	public void requestPay(){
		
		final String cardType = getNowCardType();
		// Null when no card is checked or the checked tag is outside 1 to 5, and then no request
		// is sent.
		if(cardType == null)
		{
			Toast.makeText(CardPayMentNewActivity.this, "请选择卡类", Toast.LENGTH_SHORT).show();
		}
		else
		{
			final String morder_server = IxnoNexCommon.getInstance().getGameOrder_no();
			// Captured because inside the anonymous callback "this" is the callback itself.
			final CardPayMentNewActivity activity = this;
			//发送请求
			GSRequestTool.startRequest(this, new GSRequestInterface() {
				
				@Override
				public String onRequestStart() {
					Map<String, String> requestParams = new HashMap<String, String>();
					requestParams.put("product_id", IxnoNexCommon.getInstance().getProductName());
					requestParams.put("extra_params", IxnoNexCommon.getInstance().getProductEx());
					requestParams.put("out_order_no", morder_server);
					requestParams.put("card_type", cardType);
					// The card value comes from getProductPrice for the current product name, a
					// separate lookup from the getPrice value shown by onInit.
					requestParams.put("card_value", ""+IxnoNexCommon.getInstance().getProductPrice(IxnoNexCommon.getInstance().getProductName()));
					requestParams.put("card_no", cardpayment_write_cardnum.getText().toString());
					requestParams.put("card_password", caardpayment_write_passwd.getText().toString());
					// Builds the request URL from the endpoint path and these parameters. The card
					// number and password are read when the request starts.
					return NetWorkUrlTool.initUrl(activity, "pay/YeepayCard/request?", requestParams);
				}
				
				@Override
				public void onRequestFinish(Object obj) {
					// The result is cast without a check. A response with no r1_Code shows nothing
					// at all.
					JSONObject resultJSON = (JSONObject) obj;
					
					if(resultJSON.has("r1_Code")){
						try {
							int code = resultJSON.getInt("r1_Code");
							String msg = "";
							// With r6_Order present, code 1 opens HandleResultActivity and passes
							// the order number to RequestResultTool, with this activity as both
							// context and result callback. Code 1 without r6_Order does nothing.
							if(code == 1){
								if(resultJSON.has("r6_Order")){
									String card_order_no = resultJSON.getString("r6_Order");
									showWaittingActivity(activity, "card");
									RequestResultTool.handleResult(card_order_no,activity,activity,0);
								}
							}else if(code == 2 || code == 7){
								msg="卡付卡密无效";
							}else if(code == 11){
								msg="订单号重复";
							}else if(code == 25){
								msg="卡号或密码错误";
							}else{
								// Any code not listed above, such as 3, gets this generic message.
								msg="请检查后重新支付";
							}
							// An empty message means code 1.
							if(!msg.equals("")){
								Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				
				@Override
				public void onRequestFailed(String msg) {
					Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
				}
				
				@Override
				public boolean getActivityRunnable() {
					return mAlive;
				}
			});
		}
	}

	/**
	 * 获取当前的卡类型
	 * @return
	 */
	public String getNowCardType(){
		// Card type strings, indexed by radio tag minus one, so tag 3 yields "TELECOM".
		String[] types = new String[]{"SZX","UNICOM", "TELECOM","QQCARD", "JUNNET"};
		RadioGroup group = (RadioGroup) findViewById(R.id.youjoytvpay_cardtype_group);
		int nowCheckedButton = group.getCheckedRadioButtonId();
		// With nothing checked the id is -1, and findViewById returns null for it.
		RadioButton button = (RadioButton) findViewById(nowCheckedButton);
		if(button == null){
			return null;
		}
		int nowTag = new Integer((String) button.getTag());
		if(nowTag >=1 && nowTag <=5){
			return types[nowTag -1];
		}
		return null;
	}

	@Override
	public void onResult() {
		hideWaittingActivity();
		finish();
	}

	@Override
	public boolean getActivityRunnable() {
		// Requires both this activity and the waiting screen to still exist.
		return mAlive && HandleResultActivity.statActivity != null;
	}

	@Override
	public void onFailed() {
		// A failure closes only the waiting screen, which leaves the form open for another try.
		hideWaittingActivity();
	}

	private View mCardRightView = null;


	@Override
	public void onBackPressed() {
		// super.onBackPressed finishes this activity, and the gateway selection screen is then
		// opened in its place.
		super.onBackPressed();
		Intent mIntent = new Intent();
		
			mIntent.setClass(CardPayMentNewActivity.this,MoreNewSelectGatewayActivity.class);
			startActivity(mIntent);
	}
}
