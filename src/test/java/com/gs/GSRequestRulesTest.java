package com.gs;

import static org.junit.Assert.assertTrue;
import static standin.PayJobsTest.inOrder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.TestHost;

/** Refusals and failures as GSRequest, VolleyRequest and GSThirdAccount report them. */
@RunWith(RobolectricTestRunner.class)
public class GSRequestRulesTest {
	@Rule
	public TestHost app = new TestHost();

	@Test
	public void volleyGivesTheServersMessageOrANetworkError() throws Exception {
		String out = app.run("wait 300", "call com.gs.GSRequestTool startVolleyRequst http://sdk.example/index.php/api/user/info?_sign=s", "wait 500",
				"call com.gs.GSRequestTool startVolleyRequst http://sdk.example/nothing", "wait 500");
		inOrder(out, "api/user/info -> 400 缺少参数 _session", "GSRequestInterface.onRequestFailed[缺少参数 _session]",
				"sdk.example/nothing -> 404", "GSRequestInterface.onRequestFailed[网络错误]");
		assertTrue(out, !out.contains("onRequestFinish"));
	}

	@Test
	public void bindingAThirdPartyIdSomeoneElseHasIsRefused() throws Exception {
		String out = app.run("wait 300", "call com.gs.GSThirdAccount getAccount le01 乐视玩家", "wait 500",
				"call openLogin 0", "wait 800", "call com.gs.GSThirdAccount checkBind le01", "wait 500");
		inOrder(out, "lua(0) <- account:10001", "api/account/guestLogin -> 0", "api/user/bindThirdParty -> 0",
				"toast: 该乐视账号已经被绑定过，请登陆乐视账号进行支付");
	}
}
