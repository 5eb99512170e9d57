/*
 * Checks IxnoNexCommon.openPay under the Shafa order against the test server. Paying before login
 * only shows a toast. An unknown product id shows a toast and reports an error. Paying over the
 * balance creates a Shafa order, at most one per 1500 ms. A refused order is asked once more and
 * then shown. SafaManager's manager static is cleared before each test so none carries over.
 */
package com.ixnonex.youjoysafa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static standin.PayJobsTest.inOrder;

import com.ixnonex.tvpay.IxnoNexCommon;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.TestHost;

/** IxnoNexCommon.openPay/ToCheck and the Shafa order: login first, known products, balance or order, debounce, refusals. */
@RunWith(RobolectricTestRunner.class)
public class PayRulesTest {
	@Rule
	public TestHost app = new TestHost();

	@Before
	public void freshManager() {
		ReflectionHelpers.setStaticField(SafaManager.class, "manager", null);
	}

	static int count(String out, String part) {
		// With limit -1 trailing empty pieces are kept, so pieces minus one counts the matches.
		return out.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void payNeedsALoginAndAKnownProduct() throws Exception {
		String out = app.run("wait 1500", "call openPay 1 u1", "wait 300");
		inOrder(out, "> call openPay 1 u1", "toast: 支付前请先登陆!");
		assertFalse(out, out.contains("api/pay/"));
		out = app.run("call openLogin 0", "wait 1000", "call openPay 99 u1", "wait 500");
		inOrder(out, "> call openPay 99", "toast: 商品不存在", "api/pay/ixnonex/request -> 2001 商品不存在");
		inOrder(out, "> call openPay 99", "error report: 获取商品99失败");
		// The guest's balance stays at 1000 after the refusals.
		assertEquals(1000, IxnoNexCommon.getInstance().getAccountBalance());
	}

	@Test
	public void overTheBalanceOrGoldGoesToAnOrderAtMostOncePer1500ms() throws Exception {
		// The second openPay comes inside 1500 ms of the first, so only one order is created.
		String out = app.run("wait 1500", "call openLogin 0", "wait 1000", "call openPay 3 u1", "call openPay 15 u1", "wait 300");
		assertEquals(out, 1, count(out, "api/pay/shafa/createOrder -> 0"));
		inOrder(out, "shafa pay: 豪华礼包 x1 3000.0");
		// The 1300 ms wait plus the earlier 300 ms pass 1500 ms, so product 15 now creates an
		// order; the count is 2 because the output holds both runs.
		out = app.run("wait 1300", "call openPay 15 u1", "wait 300");
		assertEquals(out, 2, count(out, "api/pay/shafa/createOrder -> 0"));
		assertFalse(out, out.contains("api/pay/ixnonex/request"));
		assertEquals(1000, IxnoNexCommon.getInstance().getAccountBalance());
	}

	@Test
	public void aRefusedOrderIsAskedOnceMoreThenShown() throws Exception {
		app.run("wait 1500");
		IxnoNexCommon.getInstance().setAccountType("tourist"); // a login type but no user on the session
		String out = app.run("call openPay 15 u1", "wait 800");
		// The refusal is requested twice, then reported as 1021 and shown, and the pay screen
		// never starts.
		assertEquals(out, 2, count(out, "api/pay/shafa/createOrder -> 403 请先登录"));
		inOrder(out, "error report: 1021", "toast: 请先登录");
		assertFalse(out, out.contains("shafa pay:"));
	}
}
