package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixnonex.tvpay.IxnoNexCommon;
import com.ixnonex.youjoypay.HandleResultActivity;
import com.ixnonex.youjoysafa.SafaManager;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** One test per payment and SDK job, each driven through the start's commands. */
@RunWith(RobolectricTestRunner.class)
public class PayJobsTest {
	@Rule
	public TestHost app = new TestHost();

	@Before
	public void freshManagers() {
		ReflectionHelpers.setStaticField(SafaManager.class, "manager", null);
		HandleResultActivity.statActivity = null;
	}

	@After
	public void keepDefaultHandler() {
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	/** The on-screen keypad's D-pad presses that type digits ('N' its next key, 'P' pay), the selection on from. */
	public static String[] keypad(char from, String digits) {
		String keys = "123B4560789N";
		List<String> out = new ArrayList<String>();
		int r = from == 'P' ? 3 : keys.indexOf(from) / 4, c = from == 'P' ? 0 : keys.indexOf(from) % 4;
		for (char ch : digits.toCharArray()) {
			int at = ch == 'P' ? 12 : keys.indexOf(ch);
			int r2 = at / 4, c2 = ch == 'P' ? 0 : at % 4;
			if (r == 3 && r2 < 3) {
				out.add("key DPAD_UP");
				r = 2;
				c = 0;
			}
			for (; r < r2; r++) {
				out.add("key DPAD_DOWN");
			}
			for (; r > r2; r--) {
				out.add("key DPAD_UP");
			}
			for (; c < c2 && r2 < 3; c++) {
				out.add("key DPAD_RIGHT");
			}
			for (; c > c2 && r2 < 3; c--) {
				out.add("key DPAD_LEFT");
			}
			c = c2;
			out.add("key DPAD_CENTER");
		}
		return out.toArray(new String[0]);
	}

	/** What the third party says of an order (only a test may say paid). */
	public static void thirdPartySays(String orderNo, int status) throws Exception {
		InputStream in = new URL("http://sdk.example/index.php/api/pay/shafa/callback?_sign=t&_session="
				+ IxnoNexCommon.getInstance().getSession() + "&third_order_no=T" + orderNo
				+ "&status=" + status + "&order_no=" + orderNo).openStream();
		in.readAllBytes();
		in.close();
	}

	/** Asserts that the lines hold each part, one after another. */
	public static void inOrder(String out, String... parts) {
		int at = 0;
		for (String part : parts) {
			int i = out.indexOf(part, at);
			assertTrue("no \"" + part + "\" after " + at + " in\n" + out, i >= 0);
			at = i + part.length();
		}
	}

	public static String last(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		String found = null;
		while (m.find()) {
			found = m.group(1);
		}
		return found;
	}

	@Test
	public void payFromBalanceOrThroughShafa() throws Exception {
		String out = app.run("wait 300", "call openLogin 0", "wait 1000", "call openPay 1 u1", "wait 800", "call openPay 15 u1", "wait 800");
		inOrder(out, "> call openPay 1", "api/pay/ixnonex/request -> 0", "lua(0) <- balance:900",
				"> call openPay 15", "api/pay/shafa/createOrder -> 0", "shafa pay: 600金币 x1 6.0 {\"order_no\":\"YJ");
	}

	@Test
	public void orderResultScreenClosesOnThePaidAnswer() throws Exception {
		String out = app.run("wait 300", "call openLogin 0", "wait 1000", "call openPay 15 u1", "wait 800");
		String order = last(out, "\"order_no\":\"(YJ\\d+)\"");
		thirdPartySays(order, 1);
		out = app.run("open com.gs.HandlerResultThirdActivity order_no=" + order, "wait 800");
		inOrder(out, "screen: com.gs.HandlerResultThirdActivity", "api/order/check -> 0", "toast: 订单支付成功",
				"closed: com.gs.HandlerResultThirdActivity");
		inOrder(out, "screen: com.gs.HandlerResultThirdActivity", "lua(0) <- exitpay:0");
		assertEquals(1600, IxnoNexCommon.getInstance().getmGold());
	}

	@Test
	public void dangbeiPayEndsUnpaid() throws Exception {
		String out = app.run("wait 300", "call openLogin 0", "wait 1000", "call openPay 15 u1", "wait 800",
				"call com.ixnonex.dangbei.DangBeiManager startPay", "wait 800");
		inOrder(out, "api/pay/ZNDS/createOrder -> 0", "screen: com.ixnonex.dangbei.NullActivity",
				"screen: com.dangbei.dangbeipaysdknew.DangBeiPayActivity", "dangbei pay: 600金币 6 order YJ",
				"return: -1 Bundle[{back=2", "closed: com.ixnonex.dangbei.NullActivity", "toast: 支付失败");
	}

	@Test
	public void thirdPartyLoginsAndBind() throws Exception {
		String out = app.run("wait 300", "call com.gs.GSThirdAccount getAccountFengXing fx01 account 风行玩家", "wait 800",
				"call getPhoneNum", "call com.gs.GSThirdAccount getAccount le01 乐视玩家", "wait 800",
				"call com.gs.GSThirdAccount checkBind 10002", "wait 800");
		inOrder(out, "api/account/thirdPartyLogin -> 0", "lua(0) <- account:10001", "return: 风行登录",
				"api/account/thirdPartyLogin -> 0", "lua(0) <- account:10002", "api/user/bindThirdParty -> 0");
		IxnoNexCommon.getInstance().setAutoAccount(1);
		app.run("call com.ixnonex.tvpay.FengXingAccount getLoginType account");
		assertEquals(0, IxnoNexCommon.getInstance().getAutoAccount());
	}

	@Test
	public void cardPaymentWaitsAndFailsUnpaid() throws Exception {
		app.run("wait 300", "call openLogin 0", "wait 1000", "call openPay 15 u1", "wait 800",
				"open com.ixnonex.youjoypay.CardPayMentNewActivity", "click youjoytvpay_cardtype_btn_yidong");
		app.run(keypad('1', "111111N"));
		app.run(keypad('N', "777777P"));
		String out = app.run("wait 800", "show");
		inOrder(out, "api/pay/YeepayCard/request -> 0", "screen: com.ixnonex.youjoypay.HandleResultActivity",
				"closed: com.ixnonex.youjoypay.HandleResultActivity", "> show",
				"screen: com.ixnonex.youjoypay.CardPayMentNewActivity\nfocus: caardpayment_write_passwd\n"
				+ "text: 充值卡支付  金额：\ntext: 6\ntext: 移动\ntext: 联通\ntext: 电信\ntext: Q币\ntext: 骏网\ntext: 111111\ntext: 777777\n"
				+ "text: 1\ntext: 2\ntext: 3\ntext: 删除\ntext: 4\ntext: 5\ntext: 6\ntext: 0\ntext: 7\ntext: 8\ntext: 9\ntext: 下一行\ntext: 立即支付\n");
		out = app.run("key BACK", "show");
		inOrder(out, "> key BACK", "> show", "screen: com.ixnonex.youjoypay.MoreNewSelectGatewayActivity\ntext: 请选择支付方式");
	}

	@Test
	public void bankCardPaymentSmsCodeThenTheOrderIsPolled() throws Exception {
		app.run("wait 300", "call openLogin 0", "wait 1000", "call openPay 16 u1", "wait 800",
				"open com.ixnonex.youjoypay.YeePayDespoitActivity");
		app.run(keypad('1', "6222020000000000N"));
		app.run("wait 300");
		app.run(keypad('N', "11010519491231002N")); // the next key completes 17 digits with X
		app.run("type 张三", "key DPAD_DOWN");
		app.run(keypad('N', "13800138000P"));
		String out = app.run("wait 800", "show");
		inOrder(out, "api/pay/yeepay/bankcardCheck -> 0", "sms to 13800138000: ", "api/pay/yeepay/debitPayRequest -> 0",
				"screen: com.ixnonex.youjoypay.YZMActivity");
		String code = last(out, "sms to 13800138000: (\\d{6})");
		out = app.run("type " + code, "key DPAD_DOWN", "key DPAD_CENTER", "wait 800", "show");
		// The check's answer may land while the result screen is still being created, so the toast and
		// the exit to Lua are checked apart from the closes.
		inOrder(out, "api/pay/yeepay/smsConfirm -> 0", "api/order/check -> 0",
				"closed: com.ixnonex.youjoypay.HandleResultActivity", "closed: com.ixnonex.youjoypay.YZMActivity",
				"> show", "screen: com.ixnonex.youjoypay.YeePayDespoitActivity");
		inOrder(out, "api/order/check -> 0", "toast: 订单支付失败", "> show");
		inOrder(out, "api/order/check -> 0", "lua(0) <- exitpay:0", "> show");
		inOrder(out, "api/pay/yeepay/smsConfirm -> 0", "screen: com.ixnonex.youjoypay.HandleResultActivity", "toast: 订单支付失败");
		assertFalse(out, out.contains("closed: com.ixnonex.youjoypay.YeePayDespoitActivity"));
	}

	@Test
	public void payDemoScreen() throws Exception {
		String out = app.run("wait 300", "open com.ixnonex.youjoypay.MainActivity", "key DPAD_CENTER", "wait 800",
				"call openLogin 0", "wait 1000", "key DPAD_DOWN", "key DPAD_CENTER", "wait 300");
		inOrder(out, "api/application/init -> 0", "dialog: 提示 初始化成功", "> call openLogin 0", "api/user/info -> 0",
				"dialog: 提示 账户余额为：1000", "> key DPAD_CENTER", "dialog: 提示 账户余额为：1000");
		out = app.run("key DPAD_DOWN", "key DPAD_CENTER", "wait 800", "key DPAD_DOWN", "key DPAD_DOWN", "key DPAD_CENTER", "wait 1000");
		inOrder(out, "api/pay/shafa/createOrder -> 0", "shafa pay: 600金币", "error: java.lang.ArithmeticException: / by zero");
		assertTrue(app.host.killed); // the crash ends the process; GameJobsTest sends its saved log at the next start
	}

	@Test
	public void volleyRequestAnsweredLikeGSRequest() throws Exception {
		String out = app.run("wait 300", "call com.gs.GSRequestTool startVolleyRequst http://sdk.example/index.php/api/application/init"
				+ "?version=1&platform=2&device_code=d1&channel_id=1005&game_id=1&_sign=s", "wait 800");
		inOrder(out, "GSRequestInterface.onRequestStart()", "api/application/init -> 0",
				"GSRequestInterface.onRequestFinish[{\"session\":\"", "\"16\":{\"name\":\"3000金币\",\"amount\":30,\"is_gold\":true");
	}
}
