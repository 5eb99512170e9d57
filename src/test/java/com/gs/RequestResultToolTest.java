/*
 * Drives the app through TestHost commands and checks the printed log, in order, with inOrder.
 * Each test that needs an order first logs in as a guest and opens a pay to obtain a real order
 * number. It then sets that order's state with thirdPartySays and watches RequestResultTool's
 * polling reach success, failure or the give-up point.
 */
package com.gs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static standin.PayJobsTest.inOrder;
import static standin.PayJobsTest.thirdPartySays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.TestHost;

/** RequestResultTool's order/check polling (through HandlerResultThirdActivity and the bridge) and its end states. */
@RunWith(RobolectricTestRunner.class)
public class RequestResultToolTest {
	@Rule
	public TestHost app = new TestHost();

	String order() throws Exception {
		// The waits give start-up, the guest login and order creation time to answer before the
		// log is searched.
		String out = app.run("wait 1500", "call openLogin 0", "wait 1000", "call openPay 15 u1", "wait 500");
		// The order number is the first order_no in the printed replies that has the form YJ
		// followed by digits.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"order_no\":\"(YJ\\d+)\"").matcher(out);
		// With no such order in the output, group(1) throws and the test fails here.
		m.find();
		return m.group(1);
	}

	@Test
	public void waitingOrderIsPolledEvery2sUntilItFails() throws Exception {
		String order = order();
		// 2500 ms covers two polls 2 s apart. That is why there are two order/check lines while
		// the screen stays open.
		String out = app.run("open com.gs.HandlerResultThirdActivity order_no=" + order, "wait 2500");
		inOrder(out, "screen: com.gs.HandlerResultThirdActivity", "api/order/check -> 0", "api/order/check -> 0");
		assertFalse(out, out.contains("closed: com.gs.HandlerResultThirdActivity"));
		// After state 2, the next poll ends the wait: a failure toast, the screen closed,
		// exitpay:0 sent to Lua, and the gold still at 1000.
		thirdPartySays(order, 2);
		out = app.run("wait 2200");
		inOrder(out, "> wait 2200", "api/order/check -> 0", "toast: 订单支付失败", "closed: com.gs.HandlerResultThirdActivity");
		inOrder(out, "> wait 2200", "lua(0) <- exitpay:0");
		assertEquals(1000, com.ixnonex.tvpay.IxnoNexCommon.getInstance().getmGold());
	}

	@Test
	public void noOrderNumberOrAnUnknownOrder() throws Exception {
		// The first screen has no order_no and closes with a toast before any request. The second
		// asks once about an unknown order.
		String out = app.run("open com.gs.HandlerResultThirdActivity", "open com.gs.HandlerResultThirdActivity order_no=nope", "wait 2500");
		inOrder(out, "toast: 读取订单号错误，请稍后重新查询", "closed: com.gs.HandlerResultThirdActivity",
				"api/order/check -> 2003 订单不存在", "toast: 订单不存在");
		// split gives one more piece than there are matches, so 1 means exactly one order/check.
		assertEquals(out, 1, out.split("api/order/check").length - 1);
	}

	@Test
	public void the180thWaitingAnswerGivesUpAndAPaidOneNamesTheThirdPartyOrder() throws Exception {
		String order = order();
		// Starting the count at 179 makes this poll the 180th waiting answer. Polling stops and
		// closes the open screen without calling either RequestResultInterface callback.
		String out = app.run("open com.ixnonex.youjoypay.YeePayChooseCardActivity", "call com.gs.RequestResultTool handleResult " + order + " 179", "wait 300");
		inOrder(out, "api/order/check -> 0", "closed: com.ixnonex.youjoypay.YeePayChooseCardActivity");
		assertFalse(out, out.contains("RequestResultInterface.on"));
		thirdPartySays(order, 1);
		// After state 1, the channel variant starting at 0 reports success, with T plus the order
		// number as the third-party order number.
		out = app.run("call com.gs.RequestResultTool handleResultWithChanle " + order + " 0", "wait 300");
		inOrder(out, "> call com.gs.RequestResultTool handleResultWithChanle", "GSResultWithChanle.onResult[T" + order + "]",
				"toast: 订单支付成功");
	}
}
