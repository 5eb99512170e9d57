package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.example.youjoyacountsystem.R;
import com.gs.GSPreferenceTool;
import com.gs.RequestHelper;
import com.ixnonex.third.YouJouAccountLogin;
import com.ixnonex.utils.NetWorkUrlTool;
import com.lorlano.account.YYKeyboardTool;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The account jobs (phone login, register, change password, bind phone, WeChat) driven with the remote, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	static final String PHONE = "13800138000";

	@Rule
	public TestHost app = new TestHost();
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The login and keypad singletons outlive a test (one sandbox for all): none is left to the next. */
	@Before
	@After
	public void freshLoginState() {
		ReflectionHelpers.setStaticField(YouJouAccountLogin.class, "manager", null);
		ReflectionHelpers.setStaticField(YYKeyboardTool.class, "tool", null);
	}

	@Test
	public void phoneLoginOnTheKeypadThenTheStoredLoginNeedsNoScreen() throws Exception {
		String uid = accountOnServer(PHONE, "123456");
		String out = app.run("call openLogin 2", "show", "key DPAD_CENTER", "wait 300", "show");
		PayJobsTest.inOrder(out, "text: 我的账号\ntext: 手机注册\ntext: 找回密码", "screen: com.ixnonex.activity.AccountLoginActivity",
				"text: 1\ntext: 2\ntext: 3\ntext: 删除\ntext: 4\ntext: 5\ntext: 6\ntext: 0\ntext: 7\ntext: 8\ntext: 9\ntext: 下一行\ntext: 确认");
		assertTrue(top() instanceof com.ixnonex.activity.AccountLoginActivity);
		out = run(keypad(PHONE + ">N123456S"), "wait 1500");
		assertTrue(out, out.contains("lua(0) <- account:" + uid));
		assertTrue(out, out.contains("closed: com.ixnonex.activity.AccountLoginActivity"));
		assertEquals("123456", GSPreferenceTool.getString(top(), "password"));

		int from = app.printed().length();
		out = app.run("call openLogin 2", "wait 1000").substring(from);
		assertTrue(out, out.contains("api/account/login -> 0") && out.contains("lua(0) <- account:" + uid));
		assertFalse(out, out.contains("screen:"));
	}

	@Test
	public void registerRefusesAWrongCodeThenLogsInWithThePrintedOne() throws Exception {
		app.run("call openLogin 2", "key DPAD_DOWN", "key DPAD_CENTER", "wait 300");
		run(keypad(PHONE + ">N654321S"), "wait 1500");
		assertTrue(top() instanceof com.ixnonex.activity.RigesterGetCodeActivity);
		// a wrong code first: the server's message, then deleted and the printed code typed
		String out = run(keypad("000000S" + "DDDDDD" + smsCode(PHONE) + "S"), "wait 1500");
		int refused = out.indexOf("toast: 验证码错误");
		assertTrue(out, refused > 0 && refused < out.indexOf("api/Account/Register -> 0"));
		assertTrue(out, out.contains("api/Account/Register -> 1005 验证码错误"));
		assertTrue(out, Pattern.compile("lua\\(0\\) <- account:\\d+").matcher(out).find());
		assertTrue(out, out.contains("closed: com.ixnonex.activity.RigesterAccountActivity"));
		assertEquals("account", GSPreferenceTool.getString(top(), "typelogin"));
		assertTrue(api("account/login?", "phonenumber", PHONE, "password", "654321").contains("\"code\":0"));
	}

	@Test
	public void changedPasswordLogsInAndTheOldOneIsRefused() throws Exception {
		String uid = accountOnServer(PHONE, "123456");
		app.run("call openLogin 2", "key DPAD_DOWN", "key DPAD_DOWN", "key DPAD_CENTER", "wait 300");
		assertTrue(top() instanceof com.ixnonex.activity.ChangePassWordActivity);
		run(keypad(PHONE + ">N777888S"), "wait 1500");
		String out = run(keypad(smsCode(PHONE) + "S"), "wait 1500");
		assertTrue(out, out.contains("api/account/SetPassword -> 0") && out.contains("lua(0) <- account:" + uid));
		assertTrue(out, out.contains("closed: com.ixnonex.activity.ChangePassWordCodeActivity"));
		assertTrue(api("account/login?", "phonenumber", PHONE, "password", "123456").contains("\"code\":1002"));
		assertTrue(api("account/login?", "phonenumber", PHONE, "password", "777888").contains("\"code\":0"));
	}

	@Test
	public void guestBindsAPhoneOnceThenIsTold() throws Exception {
		app.run("call openLogin 0", "wait 1000", "call openLogin 11", "wait 300");
		assertTrue(top() instanceof com.ixnonex.activity.BindTouristActivity);
		run(keypad(PHONE + ">N123456S"), "wait 1500");
		String out = run(keypad(smsCode(PHONE) + "S"), "wait 1500");
		assertTrue(out, out.contains("api/user/BindPhonenumber -> 0") && out.contains("toast: 手机绑定成功"));
		assertTrue(out, out.contains("lua(0) <- account:10001")); // the guest, the server's first user

		int from = app.printed().length();
		out = app.run("call openLogin 11", "wait 300").substring(from);
		assertTrue(out, out.contains("toast: 您已使用手机登录"));
		assertFalse(out, out.contains("screen:"));
	}

	@Test
	public void weChatLoginByQrSavesTheAvatarThenTheStoredUnionidNeedsNoQr() throws Exception {
		String dir = folder.getRoot().getPath();
		app.run("call weiChatLogin " + dir + " head.png", "wait 2000");
		ImageView qr = top().findViewById(R.id.iv_imaegView);
		assertEquals(View.VISIBLE, qr.getVisibility());
		assertNotNull(qr.getDrawable());
		String out = run(new String[] {scan("ann")}, "wait 2500");
		assertTrue(out, Pattern.compile("lua\\(0\\) <- account:\\d+:ann").matcher(out).find());
		assertTrue(out, out.contains("closed: com.ixnonex.activity.ChatLoginActivity"));
		assertTrue(new File(dir, "head.png").length() > 0);
		assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(folder.getRoot().toPath())));

		int from = app.printed().length();
		out = app.run("call weiChatLogin " + dir + " again.png", "wait 1000").substring(from);
		assertTrue(out, out.contains("api/thirdParty/wxmp/login -> 0") && out.contains(":ann"));
		assertFalse(out, out.contains("screen:"));
	}

	@Test
	public void weChatBindsTheGuestOnceThenIsTold() throws Exception {
		app.run("call openLogin 0", "wait 1000", "call openLogin 12", "wait 1500");
		String out = run(new String[] {scan("bob")}, "wait 2500");
		assertTrue(out, out.contains("toast: 微信绑定成功"));
		assertTrue(out, out.contains("lua(0) <- account:10001:bob"));
		int from = app.printed().length();
		out = app.run("call openLogin 12", "wait 300").substring(from);
		assertTrue(out, out.contains("toast: 您已使用微信登录"));
	}

	/** A stored login that the server now refuses (password changed elsewhere, WeChat unknown) opens its login screen. */
	@Test
	public void aRefusedStoredLoginOpensItsLoginScreen() throws Exception {
		accountOnServer(PHONE, "123456");
		GSPreferenceTool.putString(top(), "account", PHONE);
		GSPreferenceTool.putString(top(), "password", "654321");
		String out = app.run("call openLogin 2", "wait 1000");
		assertTrue(out, out.contains("api/account/login -> 1002") && out.contains("screen: com.ixnonex.activity.ChooseLoginTypeActivity"));
		GSPreferenceTool.putString(top(), "unionid", "nobody");
		out = app.run("key BACK", "call weiChatLogin " + folder.getRoot() + " h.png", "wait 1000");
		assertTrue(out, out.contains("api/thirdParty/wxmp/login -> 3001") && out.contains("screen: com.ixnonex.activity.ChatLoginActivity"));
	}

	/** A short number is refused on the screen; a wrong password only after the code's three retries. */
	@Test
	public void loginScreenRefusesAShortNumberAndAWrongPassword() throws Exception {
		accountOnServer(PHONE, "123456");
		app.run("call openLogin 2", "key DPAD_CENTER", "wait 300");
		// 7 digits, a wrong password, confirm; then back to the number, its last 4 digits, confirm again
		String out = run(keypad("1380013N111111SN8000>NS"), "wait 6000");
		int refused = out.indexOf("toast: 请输入正确的登陆信息");
		assertTrue(out, refused > 0 && refused < out.indexOf("api/account/login"));
		assertEquals(out, 4, count(out, "api/account/login -> 1002 密码错误"));
		assertEquals(out, 1, count(out, "toast: 密码错误"));
		assertFalse(out, out.contains("lua(0) <- account:1"));
		assertTrue(top() instanceof com.ixnonex.activity.AccountLoginActivity);
	}

	/** Back on each login screen reports the cancel and frees the login lock for the next try. */
	@Test
	public void backOnTheLoginScreensReportsTheCancel() throws Exception {
		String out = app.run("call openLogin 2", "key BACK", "call openLogin 2", "key DPAD_CENTER", "key BACK",
				"call weiChatLogin " + folder.getRoot() + " h.png", "wait 1000", "key BACK", "call openLogin 2");
		assertEquals(out, 3, count(out, "lua(0) <- account:\n"));
		assertEquals(out, 3, count(out, "screen: com.ixnonex.activity.ChooseLoginTypeActivity"));
		assertFalse(out, out.contains("正在登录中"));
	}

	// ---------------------------------------------------------------- helpers

	Activity top() {
		return app.host.top();
	}

	String run(String[] keys, String... more) throws Exception {
		app.run(keys);
		return app.run(more);
	}

	/** One SDK request signed by the program's own NetWorkUrlTool, as another device would send it. */
	String api(String method, String... params) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < params.length; i += 2) {
			map.put(params[i], params[i + 1]);
		}
		return RequestHelper.getRequest(NetWorkUrlTool.initUrl(top(), method, map));
	}

	/** Registers a phone on the server without the app's screens and returns its user id. */
	String accountOnServer(String phone, String password) throws Exception {
		app.run("wait 1000");
		api("Account/SendRegisterCode?", "phonenumber", phone);
		String body = api("Account/Register?", "phonenumber", phone, "password", password, "code", smsCode(phone));
		return lastMatch("\"user_id\":(\\d+)", body);
	}

	String smsCode(String phone) {
		return lastMatch("sms to " + phone + ": (\\d+)", app.printed());
	}

	/** The person's phone scanning the last QR shown: a GET of the printed URL through the proxy. */
	String scan(String nickname) throws Exception {
		String url = lastMatch("wechat scan: (\\S+)", app.printed()).replaceFirst("nickname=\\w+", "nickname=" + nickname);
		try (InputStream in = new URL(url).openStream()) {
			in.readAllBytes();
		}
		return "wait 100";
	}

	static String lastMatch(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		String found = null;
		while (m.find()) {
			found = m.groupCount() > 0 ? m.group(1) : m.group();
		}
		return found;
	}

	static int count(String text, String part) {
		int n = 0;
		for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
			n++;
		}
		return n;
	}

	/**
	 * The D-pad keys a person presses on the keypad (1 2 3 del / 4 5 6 0 / 7 8 9 next-line / confirm) for
	 * steps: digits typed, N next-line (to the other field; the selection goes back to key 1), S confirm, and
	 * ">" where the selection has jumped to next-line by itself (an 11-digit number is complete).
	 */
	static String[] keypad(String steps) {
		List<String> keys = new ArrayList<String>();
		int at = 1;
		for (char c : steps.toCharArray()) {
			if (c == '>') {
				at = 12;
				continue;
			}
			at = move(keys, at, c == 'N' ? 12 : c == 'S' ? 13 : "123D4560789".indexOf(c) + 1);
			keys.add("key DPAD_CENTER");
			at = c == 'N' ? 1 : at;
		}
		return keys.toArray(new String[0]);
	}

	/** Disabled keys (confirm while empty, next-line while the code's resend counts down) keep the selection, so paths avoid them. */
	static int move(List<String> keys, int from, int to) {
		if (to == 13) {
			if (from == 4 || from == 8) {
				keys.add("key DPAD_LEFT");
				from--;
			}
			for (; from != 13; from = from > 8 ? 13 : from + 4) {
				keys.add("key DPAD_DOWN");
			}
			return to;
		}
		if (from == 13) {
			keys.add("key DPAD_UP");
			from = 9;
		}
		int fx = (from - 1) % 4, fy = (from - 1) / 4, tx = (to - 1) % 4, ty = (to - 1) / 4;
		for (; fy > ty; fy--) {
			keys.add("key DPAD_UP");
		}
		for (; fx != tx; fx += fx < tx ? 1 : -1) {
			keys.add(fx < tx ? "key DPAD_RIGHT" : "key DPAD_LEFT");
		}
		for (; fy < ty; fy++) {
			keys.add("key DPAD_DOWN");
		}
		return to;
	}
}
