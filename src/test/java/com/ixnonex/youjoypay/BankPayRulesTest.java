/*
 * Drives the bank-card pay flow for a guest paying product 16. The deposit screen is sent by
 * calling DespoitPayNow through reflection. Each server refusal must show its toast and move focus
 * to the field it names. The SMS screen refuses an empty or wrong code and stays open. A right
 * code for a paid order closes both screens and adds the gold. Back offers the card saved in
 * preferences. fill sets all four fields at once, and pay returns the host's output after a 400 ms
 * wait.
 */
package com.ixnonex.youjoypay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.PayJobsTest.inOrder;

import android.widget.EditText;

import com.gs.GSPreferenceTool;
import com.ixnonex.tvpay.IxnoNexCommon;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.PayJobsTest;
import standin.TestHost;

/** YeePayDespoitActivity and YZMActivity: the server's errors move the focus, SMS code refusals, a paid order, back to the saved card. */
@RunWith(RobolectricTestRunner.class)
public class BankPayRulesTest {
	@Rule
	public TestHost app = new TestHost();

	/**
	 * The deposit screen on top of the host, set by openAsGuestPayingGold and used by fill and
	 * pay.
	 */
	YeePayDespoitActivity a;

	void fill(String card, String id, String name, String phone) {
		((EditText) a.findViewById(R.id.yeepay_despoit_cardnum_et)).setText(card);
		((EditText) a.findViewById(R.id.yeepay_despoit_idcard_et)).setText(id);
		((EditText) a.findViewById(R.id.yeepay_despoit_usename_et)).setText(name);
		((EditText) a.findViewById(R.id.yeepay_despoit_phonenum_et)).setText(phone);
	}

	/** A guest chose gold product 16 and opened the bank-card screen. */
	void openAsGuestPayingGold() throws Exception {
		// Guest login (type 0) and the pay of product 16 as u1 come first, so the screen opens
		// with a product chosen.
		app.run("wait 300", "call openLogin 0", "wait 1000", "call openPay 16 u1", "wait 500",
				"open com.ixnonex.youjoypay.YeePayDespoitActivity");
		a = (YeePayDespoitActivity) app.host.top();
	}

	String pay() throws Exception {
		ReflectionHelpers.callInstanceMethod(a, "DespoitPayNow");
		return app.run("wait 400");
	}

	@Test
	public void serverErrorsMoveTheFocusToTheirField() throws Exception {
		openAsGuestPayingGold();
		// Each fill changes one thing from the last: an id the server refuses, a phone with ten
		// digits, a blank name, then a card number starting 9999.
		fill("6222020000000000", "110105194912310021", "张三", "13800138000");
		inOrder(pay(), "api/pay/yeepay/debitPayRequest -> 0", "toast: 身份证号码错误");
		assertTrue(a.findViewById(R.id.yeepay_despoit_idcard_et).hasFocus());
		fill("6222020000000000", "11010519491231002X", "张三", "1380013800");
		inOrder(pay(), "toast: 手机号码错误");
		assertTrue(a.findViewById(R.id.yeepay_despoit_phonenum_et).hasFocus());
		fill("6222020000000000", "11010519491231002X", "  ", "13800138000");
		inOrder(pay(), "toast: 持卡人姓名不能为空");
		assertTrue(a.findViewById(R.id.yeepay_despoit_usename_et).hasFocus());
		fill("9999020000000000", "11010519491231002X", "张三", "13800138000");
		inOrder(pay(), "toast: 银行卡号错误或暂不支持此银行");
		assertTrue(a.findViewById(R.id.yeepay_despoit_cardnum_et).hasFocus());
		// The key path selects a control on the form that asks bankcardCheck; its refusal also
		// puts focus back on the card number.
		String out = app.run("key DPAD_DOWN", "key DPAD_DOWN", "key DPAD_RIGHT", "key DPAD_RIGHT", "key DPAD_RIGHT", "key DPAD_CENTER", "wait 400");
		inOrder(out, "api/pay/yeepay/bankcardCheck -> 0", "toast: 暂不支持此银行");
		assertTrue(a.findViewById(R.id.yeepay_despoit_cardnum_et).hasFocus());
	}

	@Test
	public void theSmsScreenRefusesAnEmptyOrWrongCode() throws Exception {
		openAsGuestPayingGold();
		fill("6217000000000000000", "11010519491231002X", "张三", "13800138000");
		// A card the server accepts sends an SMS to the phone and opens the code screen.
		inOrder(pay(), "sms to 13800138000: ", "screen: com.ixnonex.youjoypay.YZMActivity");
		// Confirm first with the code field empty, then with 000000, which the server refuses with
		// 1005; no pay screen closes.
		String out = app.run("key DPAD_DOWN", "key DPAD_CENTER", "key DPAD_UP", "type 000000", "key DPAD_DOWN", "key DPAD_CENTER", "wait 400", "show");
		inOrder(out, "toast: 请输入验证码", "api/pay/yeepay/smsConfirm -> 1005 验证码错误", "toast: 验证码错误",
				"screen: com.ixnonex.youjoypay.YZMActivity");
		assertFalse(out, out.contains("closed: com.ixnonex.youjoypay"));
	}

	@Test
	public void aPaidOrderAfterTheSmsCodeClosesThePayScreen() throws Exception {
		openAsGuestPayingGold();
		fill("6217000000000000000", "11010519491231002X", "张三", "13800138000");
		inOrder(pay(), "sms to 13800138000: ", "screen: com.ixnonex.youjoypay.YZMActivity");
		String order = app.host.top().getIntent().getStringExtra("Order");
		// The third party reports the order paid before the code is confirmed, so the order check
		// after smsConfirm finds it paid.
		PayJobsTest.thirdPartySays(order, 1);
		// The right code is taken from the last SMS the test server printed for this phone.
		String code = PayJobsTest.last(app.printed(), "sms to 13800138000: (\\d{6})");
		String out = app.run("type " + code, "key DPAD_DOWN", "key DPAD_CENTER", "wait 800");
		inOrder(out, "api/pay/yeepay/smsConfirm -> 0", "api/order/check -> 0", "closed: com.ixnonex.youjoypay.YZMActivity",
				"return: 1", "closed: com.ixnonex.youjoypay.YeePayDespoitActivity");
		inOrder(out, "api/order/check -> 0", "toast: 订单支付成功");
		// The guest's 1000 gold plus product 16's 3000.
		assertEquals(1000 + 3000, IxnoNexCommon.getInstance().getmGold());
	}

	@Test
	public void backOffersTheCardSavedByAPaidPaymentFilledIn() throws Exception {
		app.run("wait 300");
		// The preference keys and values a paid payment leaves for the saved card.
		String[][] saved = { { "bankname_cxk", "中国建设银行储蓄卡" }, { "bankname_cxk_num", "6217000000000001234" },
				{ "bankname_cxk_id_num", "11010519491231002X" }, { "bankname_cxk_user_name", "张三" },
				{ "bankname_cxk_phone_num", "13800138000" } };
		for (String[] kv : saved) {
			GSPreferenceTool.putString(app.host.top(), kv[0], kv[1]);
		}
		// Back on the empty form opens the choose-card screen, whose saved-card entry shows the
		// last four digits; confirming it reopens the form filled in.
		String out = app.run("open com.ixnonex.youjoypay.YeePayDespoitActivity", "key BACK", "show", "key DPAD_CENTER", "show");
		inOrder(out, "screen: com.ixnonex.youjoypay.YeePayChooseCardActivity", "closed: com.ixnonex.youjoypay.YeePayDespoitActivity",
				"text: 请选择银行卡\ntext: 中国建设银行储蓄卡 尾号1234\ntext: 使用新卡", "screen: com.ixnonex.youjoypay.YeePayDespoitActivity",
				"closed: com.ixnonex.youjoypay.YeePayChooseCardActivity",
				"text: 6217000000000001234\ntext: 中国建设银行储蓄卡\ntext: 11010519491231002X\ntext: 张三\ntext: 13800138000");
		// Back, then the second entry ("使用新卡") opens an empty form.
		app.run("key BACK", "key DPAD_DOWN", "key DPAD_CENTER");
		a = (YeePayDespoitActivity) app.host.top();
		assertEquals("", ((EditText) a.findViewById(R.id.yeepay_despoit_cardnum_et)).getText().toString());
		assertEquals("", ((EditText) a.findViewById(R.id.yeepay_despoit_phonenum_et)).getText().toString());
	}
}
