package com.gs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static standin.PayJobsTest.inOrder;

import com.ixnonex.tvpay.IxnoNexCommon;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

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

	/** The network drops during a guest login: the failure is told and the login ends, so a balance asked next waits for nothing. */
	@Test
	public void aGuestLoginLostToTheNetworkIsToldAndEnds() throws Exception {
		app.run("wait 300");
		System.setProperty("http.proxyPort", "1");
		String out = app.run("call openLogin 0", "wait 500");
		System.setProperty("http.proxyPort", String.valueOf(app.server.port()));
		inOrder(out, "> call openLogin 0", "toast: 网络错误");
		assertNotEquals(IxnoNexCommon.userFlag_LoginStart, IxnoNexCommon.getInstance().getUserflag());
		inOrder(app.run("call pullbalance", "wait 500"), "> call pullbalance", "api/user/info -> 403");
	}

	@Test
	public void bindingAThirdPartyIdSomeoneElseHasIsRefused() throws Exception {
		String out = app.run("wait 300", "call com.gs.GSThirdAccount getAccount le01 乐视玩家", "wait 500",
				"call openLogin 0", "wait 800", "call com.gs.GSThirdAccount checkBind le01", "wait 500");
		inOrder(out, "lua(0) <- account:10001", "api/account/guestLogin -> 0", "api/user/bindThirdParty -> 0",
				"toast: 该乐视账号已经被绑定过，请登陆乐视账号进行支付");
	}

	/** On channel 1011 a paying guest logs in with a third-party id it already holds: the bind reply completes the bind and the pay goes on. */
	@Test
	public void aPayingGuestsThirdPartyLoginOnChannel1011CompletesTheBind() throws Exception {
		app.run("wait 300", "call openLogin 0", "wait 1000", "call com.gs.GSThirdAccount checkBind le01", "wait 800");
		ReflectionHelpers.setField(IxnoNexCommon.getInstance(), "channel", 1011);
		int from = app.printed().length();
		String out = app.run("call openPay 15 u1", "wait 500", "call com.gs.GSThirdAccount getAccount le01 乐视玩家", "wait 800").substring(from);
		inOrder(out, "api/account/thirdPartyLogin -> 0", "api/user/bindThirdParty -> 0", "api/pay/shafa/createOrder -> 0", "shafa pay: 600金币");
		assertFalse(out, out.contains("已经被绑定过"));
	}
}
