/*
 * Robolectric tests that drive the game's entry points through TestHost command lines ("call",
 * "wait", "key", "open") and check the printed transcript, the screen stack, stored preferences
 * and files on disk. Static state of the crash handler, the downloader and the game's progress is
 * reset before each test, and after each test running downloads are ended and the default
 * uncaught-exception handler is put back. Both steps are needed because these classes keep their
 * statics from one test to the next. The helpers returns and after cut the transcript at the
 * echoed "> command", so output from earlier runs is never matched.
 */
package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.webkit.WebView;

import com.gs.GSPreferenceTool;
import com.ixnonex.strugglelandlord.CrashHandler;
import com.ixnonex.strugglelandlord.CrashHandlerTest;
import com.ixnonex.strugglelandlord.R;
import com.ixnonex.strugglelandlord.Strugglelandlord;
import com.ixnonex.strugglelandlord.ZDownloadTest;
import com.ixnonex.tvpay.IxnoNexCommon;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** One test per game job, each driven through the start's commands. */
@RunWith(RobolectricTestRunner.class)
public class GameJobsTest {
	/**
	 * A "call <class> <method> args" line reaches a static method of that class by its full name;
	 * these prefixes keep the command lines short.
	 */
	static final String ZD = "call com.ixnonex.strugglelandlord.ZDownload ";
	static final String NET = "call com.welmerio.sdk.billing.utils.net.NetworkConnect ";
	@Rule
	public TestHost app = new TestHost();
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	/**
	 * Saved before each test so the After step can restore whatever default handler a test
	 * replaced.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;

	@Before
	public void freshStatics() throws Exception {
		CrashHandlerTest.fresh();
		ZDownloadTest.fresh();
		// Starting progress at 0 is what lets getProgress answer "0" in
		// queriesAnswerWhatTheGameComputes.
		ReflectionHelpers.setStaticField(Strugglelandlord.class, "yuprogress", 0);
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@After
	public void endDownloadsAndRestoreHandler() throws Exception {
		ZDownloadTest.endDownloads();
		Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
	}

	/** The values the start printed as `return:` after the given command lines, in order. */
	private List<String> returns(String... lines) throws Exception {
		String out = app.run(lines);
		List<String> values = new ArrayList<>();
		// (?m) makes ^ and $ match each line rather than the whole text. The first command must be
		// echoed as "> line"; otherwise indexOf gives -1 and substring throws
		// StringIndexOutOfBoundsException.
		Matcher m = Pattern.compile("(?m)^return: (.*)$").matcher(out.substring(out.indexOf("> " + lines[0])));
		while (m.find()) {
			values.add(m.group(1));
		}
		return values;
	}

	/**
	 * Has the same precondition as returns: the command must appear in the transcript, or
	 * substring(-1) throws.
	 */
	private static String after(String out, String command) {
		return out.substring(out.indexOf("> " + command));
	}

	@Test
	public void launchInitialisesTheSdkLogsTheStartAndBeatsEveryEightSeconds() throws Exception {
		// 8500 ms is longer than one 8-second beat, so at least one heartbeat reaches Lua function
		// 88 before the run ends.
		String out = app.run("call registeHeartBeatBridge 88", "wait 8500");
		PayJobsTest.inOrder(out, "screen: com.ixnonex.dbad.MyActivity", "screen: com.ixnonex.strugglelandlord.Strugglelandlord",
				"api/application/init -> 0", "closed: com.ixnonex.dbad.MyActivity");
		assertTrue(IxnoNexCommon.getInstance().getSDKInitStatus());
		// The log line must carry a u# id, channel 1005, and the ana_0 event followed by ana_1.
		assertTrue(out, Pattern.compile("log: u#[^#]+##ch#1005##.*c#ana_0,.*c#ana_1,").matcher(out).find());
		assertTrue(out, after(out, "wait 8500").contains("lua(88) <- 0"));
	}

	@Test
	public void guestLoginHandsTheBalanceToLua() throws Exception {
		String out = app.run("call registerSDKBridge 7", "call openLogin 0", "wait 1500");
		assertTrue(out, out.contains("server: GET api/account/guestLogin -> 0"));
		assertTrue(out, out.contains("lua(7) <- balance:" + IxnoNexCommon.getInstance().getAccountBalance()));
	}

	@Test
	public void pullBalanceHandsTheBalanceToLuaAgain() throws Exception {
		app.run("call registerSDKBridge 7", "call openLogin 0", "wait 1500");
		String out = after(app.run("call pullbalance", "wait 300"), "call pullbalance");
		assertTrue(out, out.contains("lua(7) <- balance:" + IxnoNexCommon.getInstance().getAccountBalance()));
	}

	@Test
	public void changeAccountClearsTheStoredLoginAndStartsANewSession() throws Exception {
		app.run("wait 300");
		Strugglelandlord game = Strugglelandlord.getInstance();
		String[] keys = {"account", "password", "unionid", "typelogin"};
		for (String key : keys) {
			GSPreferenceTool.putString(game, key, "x");
		}
		// The session is taken before changeAccount so the new one can be shown to differ.
		String session = IxnoNexCommon.getInstance().getSession();
		String out = after(app.run("call changeAccount", "wait 1000"), "call changeAccount");
		assertTrue(out, out.contains("server: GET api/application/init -> 0"));
		for (String key : keys) {
			assertEquals("", GSPreferenceTool.getString(game, key));
		}
		String now = IxnoNexCommon.getInstance().getSession();
		// The new session must be non-empty, must not be the text "null", and must differ from the
		// earlier one.
		assertFalse(now.isEmpty() || now.equals("null") || now.equals(session));
	}

	@Test
	public void queriesAnswerWhatTheGameComputes() throws Exception {
		List<String> values = returns("call getChannel", "call getVipLevel", "call isNetWorkAvailble", "call isWifi",
				"call isWifiEnabled", "call getProgress", "call getNickname", "call getWechatHeadUrl",
				"call openLogin 0", "wait 1500", "call getPhoneNum");
		// openLogin and wait print no return line, so nine values answer the nine queries in
		// order. getPhoneNum reports the guest login.
		assertEquals(List.of("znds", "0", "1", "0", "true", "0", "", "", "游客登录"), values);
		// GPS depends on the host, so the game's own answer is compared rather than a fixed value.
		assertEquals(String.valueOf(Strugglelandlord.isGpsEnabled()), returns("call isGpsEnabled").get(0));
	}

	@Test
	public void webPageOpensOnTheUrlAndBackClosesIt() throws Exception {
		String url = "http://sdk.example/news.html";
		app.run("call openAndroidWebView " + url, "wait 300");
		WebView web = app.host.top().findViewById(R.id.webview);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		assertTrue(Strugglelandlord.getsCaptureTouch());
		String out = app.run("key BACK", "wait 300");
		assertTrue(out, out.contains("closed: com.ixnonex.strugglelandlord.WebViewFee"));
		assertTrue(app.host.top() instanceof Strugglelandlord);
		assertFalse(Strugglelandlord.getsCaptureTouch());
	}

	@Test
	public void headImageIsSavedUnderTheFolderAsCUnderscoreNameClosedToOtherApps() throws Exception {
		File folder = dir.newFolder("heads");
		app.run("call loadImage http://sdk.example/head/u7.png " + folder, "wait 1500");
		assertTrue(new File(folder, "c_u7.png").length() > 0);
		// The file is named "c_" plus the URL's last segment, and no file without the underscore
		// prefix is left behind.
		assertFalse(new File(folder, "su7.png").exists());
		assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(folder.toPath())));
	}

	@Test
	public void exitSavesTheLogQueueAndEndsTheProcess() throws Exception {
		app.run("wait 300");
		app.run("call exitGameAlert");
		assertTrue(app.host.killed);
		SharedPreferences saved = RuntimeEnvironment.getApplication().getSharedPreferences("sgandlogs", 0);
		// Entries are stored as "info0", "info1" and so on, with scount as their number, so the
		// last one is "info" + (scount - 1).
		String last = saved.getString("info" + (saved.getInt("scount", 0) - 1), "");
		assertTrue(last, last.startsWith("a#exitGame,t#"));
	}

	@Test
	public void aCrashOnThePayDemoScreenEndsTheProcessAndIsSentToTheLogServerAtTheNextStart() throws Exception {
		// Four DPAD_DOWN presses select the fifth control of the demo screen; the assertion below
		// expects it to fail with ArithmeticException: / by zero.
		app.run("open com.ixnonex.youjoypay.MainActivity", "wait 300", "key DPAD_DOWN", "key DPAD_DOWN",
				"key DPAD_DOWN", "key DPAD_DOWN", "key DPAD_CENTER", "wait 1500");
		assertTrue(app.host.killed);
		// Resetting the statics and then reading the stored crash logs acts out the next start of
		// the app; send then prints them as log lines.
		CrashHandlerTest.fresh();
		CrashHandler.readLogs();
		CrashHandlerTest.send();
		assertTrue(app.printed(), Pattern.compile("log: .*##e#versionName=.*ArithmeticException: / by zero").matcher(app.printed()).find());
	}

	@Test
	public void downloadsQueueInstallAndStartApps() throws Exception {
		File folder = new File(dir.getRoot(), "imgs");
		String out = app.run(ZD + "loadImage http://sdk.example/img/z1.png " + folder + " true", "wait 1500",
				ZD + "downLoadFile http://sdk.example/g.apk g.apk 0", ZD + "installAppByAppId g.apk",
				ZD + "startAPP com.ixnonex.strugglelandlord", "wait 300");
		assertTrue(new File(folder, "c_z1.png").length() > 0);
		// The "imageload" preferences are empty once the image has finished, so no entry of the
		// queue is left behind.
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("imageload", 0).getAll().isEmpty());
		assertTrue(out, out.contains("toast: Install>>>>>22222222"));
		assertTrue(out, Pattern.compile("intent: Intent \\{ act=android.intent.action.VIEW .*typ=application/vnd.android.package-archive")
				.matcher(out).find());
		assertTrue(out, after(out, ZD + "startAPP").contains("screen: com.ixnonex.dbad.MyActivity"));
	}

	@Test
	public void networkConnectAnswersOnThisHost() throws Exception {
		List<String> values = returns(NET + "checkNetworkState", NET + "getWifiMac", NET + "getEth0Mac", NET + "getIP");
		// A MAC address here is six groups of one or two hex digits joined by colons.
		String mac = "\\p{XDigit}{1,2}(:\\p{XDigit}{1,2}){5}";
		assertEquals("true", values.get(0));
		assertTrue(values.get(1), values.get(1).matches(mac));
		assertTrue(values.get(2), values.get(2).matches(mac));
		// The IP may be empty when the host has no address; otherwise it must be four dotted
		// numbers.
		assertTrue(values.get(3), values.get(3).isEmpty() || values.get(3).matches("\\d+(\\.\\d+){3}"));
	}
}
