/*
 * Checks the prepaid card pay screen. It verifies which card-type buttons show for a price, and
 * that pay without a type is refused before any request. It also checks that a card the server
 * refuses only shows a toast, and that the keypad steps on the password clear the chosen type and
 * return focus to its button. Each open starts a new screen through the host, and noWaitingScreen
 * clears HandleResultActivity's static screen before each test.
 */
package com.ixnonex.youjoypay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static standin.PayJobsTest.inOrder;
import static standin.PayJobsTest.keypad;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.ixnonex.tvpay.IxnoNexCommon;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.TestHost;

/** CardPayMentNewActivity: card types by price, no type chosen, the server's card codes, the next key. */
@RunWith(RobolectricTestRunner.class)
public class CardPayRulesTest {
	@Rule
	public TestHost app = new TestHost();

	@Before
	public void noWaitingScreen() {
		HandleResultActivity.statActivity = null;
	}

	CardPayMentNewActivity open() throws Exception {
		app.run("open com.ixnonex.youjoypay.CardPayMentNewActivity");
		return (CardPayMentNewActivity) app.host.top();
	}

	static boolean shown(CardPayMentNewActivity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void thePriceDecidesTheCardTypes() throws Exception {
		app.run("wait 300");
		// At price 20 only the liantong button is visible; at 10 it is hidden and yidong and
		// junwang show.
		ReflectionHelpers.setField(IxnoNexCommon.getInstance(), "mPrice", 20);
		CardPayMentNewActivity a = open();
		assertTrue(shown(a, R.id.youjoytvpay_cardtype_btn_liantong));
		assertFalse(shown(a, R.id.youjoytvpay_cardtype_btn_yidong) || shown(a, R.id.youjoytvpay_cardtype_btn_dianxin)
				|| shown(a, R.id.youjoytvpay_cardtype_btn_qq) || shown(a, R.id.youjoytvpay_cardtype_btn_junwang));
		ReflectionHelpers.setField(IxnoNexCommon.getInstance(), "mPrice", 10);
		a = open();
		assertFalse(shown(a, R.id.youjoytvpay_cardtype_btn_liantong));
		assertTrue(shown(a, R.id.youjoytvpay_cardtype_btn_yidong) && shown(a, R.id.youjoytvpay_cardtype_btn_junwang));
	}

	@Test
	public void noCardTypeIsRefusedHereAndABadCardByTheServer() throws Exception {
		app.run("wait 1500", "call openLogin 0", "wait 1000", "call openPay 15 u1", "wait 500");
		CardPayMentNewActivity a = open();
		// With no type chosen, pay stops at a toast and sends no YeepayCard request.
		a.requestPay();
		String out = app.run("wait 300");
		inOrder(out, "toast: 请选择卡类");
		assertFalse(out, out.contains("YeepayCard"));
		((RadioButton) a.findViewById(R.id.youjoytvpay_cardtype_btn_dianxin)).setChecked(true);
		((EditText) a.findViewById(R.id.cardpayment_write_cardnum)).setText("123");
		((EditText) a.findViewById(R.id.caardpayment_write_passwd)).setText("777777");
		a.requestPay();
		out = app.run("wait 500");
		// The request does go out, and its refusal toasts without opening HandleResultActivity.
		inOrder(out, "api/pay/YeepayCard/request -> 0", "toast: 卡号或密码错误");
		assertFalse(out, out.contains("HandleResultActivity"));
	}

	@Test
	public void nextOnThePasswordDropsTheCardTypeAndGoesBackToIt() throws Exception {
		CardPayMentNewActivity a = open();
		app.run("click youjoytvpay_cardtype_btn_qq");
		assertEquals("QQCARD", a.getNowCardType());
		// After these keypad steps the type is null and focus is back on the qq button; down from
		// there reaches yidong.
		app.run(keypad('1', "1NN"));
		assertNull(a.getNowCardType());
		assertTrue(a.findViewById(R.id.youjoytvpay_cardtype_btn_qq).hasFocus());
		app.run("key DPAD_DOWN");
		assertTrue(a.findViewById(R.id.youjoytvpay_cardtype_btn_yidong).hasFocus());
	}
}
