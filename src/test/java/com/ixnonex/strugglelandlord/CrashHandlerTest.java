/*
 * Checks the crash and event logger's static state. The tests cover which event kinds are kept
 * while logging is off or on, and when a send is queued on its handler. They also cover what a
 * send carries to the test server, how a failed send is stored in the "sgandlogs" preferences and
 * read back, and how often the server is asked whether logging is on. The last test makes sure an
 * uncaught exception is saved and sent, and that it kills the process. Because CrashHandler keeps
 * everything in statics, setUp resets them with fresh() and gives it the application and channel
 * 1005. The assertions read message 0 on logHandler as a send and message 1 as the log-state
 * request.
 */
package com.ixnonex.strugglelandlord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import standin.TestHost;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
	@Rule
	public TestHost app = new TestHost();
	/**
	 * Kept so each test can restore it, since init installs CrashHandler as the default handler.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;

	@Before
	public void setUp() throws Exception {
		fresh();
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		CrashHandler.setContext(RuntimeEnvironment.getApplication(), 1005);
	}

	@After
	public void restoreHandler() {
		Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
	}

	/** The logger's statics as at a process start, once a sender left by an earlier test is done. */
	public static void fresh() throws InterruptedException {
		// Waits up to 400 × 25 ms = 10 s for a sender left by an earlier test to clear
		// loggerStarted, so the statics are not reset under it.
		for (int i = 0; i < 400 && CrashHandler.loggerStarted; i++) {
			Thread.sleep(25);
		}
		CrashHandler.msgs.clear();
		CrashHandler.msgs_debug.clear();
		CrashHandler.loggerStarted = false;
		CrashHandler.logOpened = false;
		CrashHandler.getLogStateCount = 0;
		CrashHandler.m_uid = "";
		ReflectionHelpers.setStaticField(CrashHandler.class, "openDebugInfo", false);
	}

	/** Runs the queued log messages, then waits for the sender; a sender's 5 s pauses are cut short. */
	public static void send() throws InterruptedException {
		// Idling the main looper runs the messages that addEvent queued, which starts the sender.
		shadowOf(Looper.getMainLooper()).idle();
		// Up to 800 × 25 ms = 20 s; every round interrupts each thread whose class is nested in
		// CrashHandler, which ends its sleeps early.
		for (int i = 0; i < 800 && CrashHandler.loggerStarted; i++) {
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t.getClass().getName().startsWith(CrashHandler.class.getName() + "$")) {
					t.interrupt();
				}
			}
			Thread.sleep(25);
		}
	}

	private int count(String text) {
		// With limit -1 trailing empty pieces are kept, so pieces minus one is the number of
		// matches: "a-x-" split on "-" gives 3 pieces, 2 matches; Pattern.quote makes the text
		// literal.
		return app.printed().split(java.util.regex.Pattern.quote(text), -1).length - 1;
	}

	@Test
	public void whileLoggingIsOffOnlyErrorAndCountLinesAreKeptAndTheServerIsAsked() {
		// Kinds "a" and "d" are dropped while logOpened is false, yet the first event queues the
		// log-state request.
		CrashHandler.addEvent("", "tap", "a");
		CrashHandler.addEvent("", "trace", "d");
		assertTrue(CrashHandler.msgs.isEmpty());
		assertTrue(CrashHandler.msgs_debug.isEmpty());
		assertTrue(CrashHandler.logHandler.hasMessages(1));
		assertFalse(CrashHandler.logHandler.hasMessages(0));

		// An "e" event is kept even with logging off, as kind#text,t#time, and queues a send at
		// once.
		CrashHandler.addEvent("", "boom", "e");
		assertEquals(1, CrashHandler.msgs.size());
		assertTrue(CrashHandler.msgs.get(0).startsWith("e#boom,t#"));
		assertTrue(CrashHandler.logHandler.hasMessages(0));
	}

	@Test
	public void withLoggingOnFifteenLinesStartASendAndDebugLinesJoinOnlyInDebugMode() {
		CrashHandler.logOpened = true;
		// Fourteen lines leave no send queued; the fifteenth queues one.
		for (int i = 0; i < 14; i++) {
			CrashHandler.addEvent("", "n" + i, "a");
		}
		assertFalse(CrashHandler.logHandler.hasMessages(0));
		CrashHandler.addEvent("", "n14", "a");
		assertTrue(CrashHandler.logHandler.hasMessages(0));

		// Dropping the queued send keeps the queue from being emptied before the debug checks.
		CrashHandler.logHandler.removeMessages(0);
		CrashHandler.addEvent("", "step", "d");
		assertEquals(15, CrashHandler.msgs.size());
		assertEquals(1, CrashHandler.msgs_debug.size());
		// The "opendebug" event turns debug mode on without adding a line: msgs goes from 15 only
		// to 16, by step2, which is then added to both lists.
		CrashHandler.addEvent("", "ignored", "opendebug");
		CrashHandler.addEvent("", "step2", "d");
		assertEquals(16, CrashHandler.msgs.size());
		assertTrue(CrashHandler.msgs.get(15).startsWith("d#step2,t#"));
		assertEquals(2, CrashHandler.msgs_debug.size());
	}

	@Test
	public void aSendCarriesTheUserOrDeviceAndChannelAndEmptiesTheQueue() throws Exception {
		CrashHandler.logOpened = true;
		// A debug line is present before a plain event, so the first send shows it is left out of
		// the text yet still cleared.
		CrashHandler.msgs_debug.add("d#step,t#1");
		CrashHandler.addEvent("", "hello", "c");
		send();
		String device = CrashHandler.getImsi(RuntimeEnvironment.getApplication());
		// With no uid the line starts with u# and the device id, then ##ch# and the channel, then
		// the events joined by ##.
		assertTrue(app.printed(), app.printed().contains("log: u#" + device + "##ch#1005##c#hello,t#"));
		assertFalse(app.printed().contains("d#step"));
		assertTrue(CrashHandler.msgs.isEmpty());
		assertTrue(CrashHandler.msgs_debug.isEmpty());

		// the debug lines go along only with a card error
		CrashHandler.msgs_debug.add("d#step,t#1");
		CrashHandler.addEvent("", "sendCardError", "e");
		send();
		assertTrue(app.printed().contains("sendCardError,t#") && app.printed().contains("##d#step,t#1##"));

		// a change of user sends; the same user again does not
		CrashHandler.setUid("42");
		assertTrue(CrashHandler.logHandler.hasMessages(0));
		send();
		assertTrue(app.printed().contains("log: u#42##ch#1005##"));
		CrashHandler.setUid("42");
		assertFalse(CrashHandler.logHandler.hasMessages(0));
	}

	@Test
	public void aFailedSendIsRecordedAtTheFrontAndSaved() throws Exception {
		int closed;
		// Binding port 0 and closing the socket gives a port with no listener.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		// Pointing the HTTP proxy at that closed port makes the send fail to connect.
		System.setProperty("http.proxyPort", String.valueOf(closed));
		CrashHandler.addEvent("", "boom", "e");
		send();
		// The failed event plus a "connect error or timeout" line put in front of it; both are
		// saved as info0 and info1 with scount 2.
		assertEquals(2, CrashHandler.msgs.size());
		assertTrue(CrashHandler.msgs.get(0).startsWith("e#connect error or timeout,t#"));
		SharedPreferences saved = RuntimeEnvironment.getApplication().getSharedPreferences("sgandlogs", 0);
		assertEquals(2, saved.getInt("scount", 0));
		assertEquals(CrashHandler.msgs.get(0), saved.getString("info0", ""));
		assertEquals(CrashHandler.msgs.get(1), saved.getString("info1", ""));
	}

	@Test
	public void readLogsBringsBackTheLastSavedQueueWithItsUserAndSendsIt() {
		// Two saves in a row: readLogs must return only the second queue and the uid saved with
		// it, and then queue a send.
		CrashHandler.msgs.addAll(Arrays.asList("a#1", "a#2", "a#3"));
		CrashHandler.m_uid = "9";
		CrashHandler.saveLogs();
		CrashHandler.msgs.clear();
		CrashHandler.msgs.add("a#only");
		CrashHandler.saveLogs();
		CrashHandler.msgs.clear();
		CrashHandler.m_uid = "";

		CrashHandler.readLogs();
		assertEquals(Arrays.asList("a#only"), CrashHandler.msgs);
		assertEquals("9", CrashHandler.m_uid);
		assertTrue(CrashHandler.logHandler.hasMessages(0));
	}

	@Test
	public void theServerIsAskedAtMostTwiceAndOnlyOneTurnsLoggingOn() throws Exception {
		// logOpen is the test server's answer; false makes it reply 0.
		ReflectionHelpers.setField(app.server, "logOpen", false);
		for (int i = 0; i < 3; i++) {
			CrashHandler.setLogState();
		}
		// Three calls reach the server only twice; the loop waits up to 5 s for two, and the extra
		// 200 ms gives a third request time to show.
		for (int i = 0; i < 200 && count("clientddz.php -> 0") < 2; i++) {
			Thread.sleep(25);
		}
		Thread.sleep(200);
		assertEquals(2, count("clientddz.php -> 0"));
		assertFalse(CrashHandler.logOpened);

		// Resetting the count allows one more request; once logging is on, a further setLogState
		// sends none.
		CrashHandler.getLogStateCount = 0;
		ReflectionHelpers.setField(app.server, "logOpen", true);
		CrashHandler.setLogState();
		for (int i = 0; i < 200 && !CrashHandler.logOpened; i++) {
			Thread.sleep(25);
		}
		assertTrue(CrashHandler.logOpened);
		CrashHandler.setLogState();
		Thread.sleep(200);
		assertEquals(1, count("clientddz.php -> 1"));
	}

	@Test
	public void anUncaughtExceptionIsSavedAndSentAndTheProcessIsKilled() throws Exception {
		CrashHandler handler = CrashHandler.getInstance();
		handler.init(RuntimeEnvironment.getApplication());
		assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());

		// The cause's message must appear in the line too, so the saved text covers the cause
		// chain.
		handler.uncaughtException(new Thread(), new IllegalStateException("broken", new IOException("disk")));
		String line = CrashHandler.msgs.get(CrashHandler.msgs.size() - 1);
		assertTrue(line, line.startsWith("e#versionName="));
		assertTrue(line, line.contains("IllegalStateException: broken") && line.contains("IOException: disk"));
		SharedPreferences saved = RuntimeEnvironment.getApplication().getSharedPreferences("sgandlogs", 0);
		// The crash line is the last one saved, under index scount - 1.
		assertEquals(line, saved.getString("info" + (saved.getInt("scount", 0) - 1), ""));
		send();
		assertTrue(app.printed().contains("IllegalStateException: broken"));
		// ShadowProcess records the kill instead of ending the test JVM.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
