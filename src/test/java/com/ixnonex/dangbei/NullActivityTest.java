/*
 * Drives a guest login and a Dangbei pay start through the test host, then builds NullActivity
 * twice and feeds it the result of the pay screen it asks for. Each built screen must request a
 * result carrying the stored order and product id. Back code 1 opens the order result screen with
 * the same order number, back code 3 only finishes, and afterwards the host shows a toast about
 * bad order data.
 */
package com.ixnonex.dangbei;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static standin.PayJobsTest.inOrder;

import android.app.Activity;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.TestHost;

/** The Dangbei pay screen's answers other than unpaid: paid opens the order result screen, bad order data is shown. */
@RunWith(RobolectricTestRunner.class)
public class NullActivityTest {
	@Rule
	public TestHost app = new TestHost();

	@Test
	public void paidOpensTheOrderResultScreenAndBadOrderDataIsShown() throws Exception {
		// startPay has to run after the pay of product 15 so that DangBeiManager holds the order
		// the loop compares against.
		app.run("wait 1500", "call openLogin 0", "wait 1000", "call openPay 15 u1", "wait 500",
				"call com.ixnonex.dangbei.DangBeiManager startPay", "wait 500");
		String order = DangBeiManager.getinstance().getOrder();
		for (int back : new int[] {1, 3}) {
			NullActivity a = Robolectric.buildActivity(NullActivity.class).setup().get();
			ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
			assertEquals(order, asked.intent.getStringExtra("order"));
			assertEquals("ddz_gold_600", asked.intent.getStringExtra("PID"));
			// Robolectric delivers the answer as if the pay screen returned RESULT_OK with the
			// given back extra.
			shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("back", back));
			if (back == 1) {
				Intent result = shadowOf(a).getNextStartedActivity();
				assertEquals("com.gs.HandlerResultThirdActivity", result.getComponent().getClassName());
				assertEquals(order, result.getStringExtra("order_no"));
			}
			assertEquals(true, a.isFinishing());
		}
		// The bad-data toast must be in the host's output once the loop is done.
		inOrder(app.run("wait 100"), "toast: 订单信息获取失败(PID为空或不正确)");
	}
}
