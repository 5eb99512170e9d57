/*
 * Checks the image downloader singleton. A URL left in the "imageload" preferences with its folder
 * is fetched at the next start into c_ plus the file name, and removed from the preferences. A
 * resumed download and a new one share one thread. A 404 is reported once and leaves the queue.
 * Installing or starting something absent starts nothing. Each test gets a new ZDownload by
 * clearing its instance field, and tearDown lets the queue drain and ends the download thread.
 */
package com.ixnonex.strugglelandlord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import standin.TestHost;

@RunWith(RobolectricTestRunner.class)
public class ZDownloadTest {
	@Rule
	public TestHost app = new TestHost();
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		CrashHandlerTest.fresh();
		fresh();
	}

	@After
	public void tearDown() throws Exception {
		endDownloads();
	}

	/** A new ZDownload, as at a process start. */
	public static void fresh() {
		// With the field null, the next getInstance builds a new downloader.
		ReflectionHelpers.setStaticField(ZDownload.class, "instance", null);
	}

	/** Lets the queue empty, then moves the clock past the download thread's minute of waiting for more. */
	public static void endDownloads() throws InterruptedException {
		ZDownload z = ZDownload.getInstance();
		List<?> queue = ReflectionHelpers.getField(z, "loadimages");
		// Waits up to 200 × 25 ms = 5 s for the pending downloads to drain.
		for (int i = 0; i < 200 && !queue.isEmpty(); i++) {
			Thread.sleep(25);
		}
		Thread loader = ReflectionHelpers.getField(z, "loadThread");
		// The thread's minute of waiting for more work runs on the Robolectric clock, so advancing
		// two minutes lets it end; join then waits up to 5 s.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
		if (loader != null) {
			loader.join(5000);
		}
	}

	@Test
	public void aDownloadLeftInThePreferencesIsResumedAtTheNextStart() throws Exception {
		File folder = dir.newFolder();
		SharedPreferences queue = RuntimeEnvironment.getApplication().getSharedPreferences("imageload", 0);
		// Key is the URL, value the target folder; commit writes at once so the start sees it.
		queue.edit().putString("http://sdk.example/img/r1.png", folder.getPath()).commit();
		String out = app.run("wait 1500");
		assertTrue(out, out.contains("server: GET sdk.example/img/r1.png"));
		// r1.png is stored as c_r1.png in the given folder.
		assertTrue(new File(folder, "c_r1.png").length() > 0);
		assertTrue(queue.getAll().isEmpty());
	}

	/** A ZDownload on the app with a listener that writes down what it hears. */
	private static ZDownload listened(final List<String> heard) {
		ZDownload z = ZDownload.getInstance();
		z.setContext(RuntimeEnvironment.getApplication());
		z.setDownLoadListenerr(new DownLoadListener() {
			public void onProgress(int num) { heard.add("progress " + num); }
			public void Downloadtip(String file) { heard.add(file); }
			public void downloadCallback(int ret, String path) { heard.add("callback " + ret); }
			public void exit() { heard.add("exit"); }
		});
		return z;
	}

	private static int downloadThreads() {
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Counts live threads whose class is nested in ZDownload; after both downloads there
			// must be exactly one.
			if (t.isAlive() && t.getClass().getName().startsWith(ZDownload.class.getName() + "$")) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void aDownloadResumedAtTheStartAndANewOneShareOneThread() throws Exception {
		File folder = dir.newFolder();
		RuntimeEnvironment.getApplication().getSharedPreferences("imageload", 0).edit()
				.putString("http://sdk.example/img/r1.png", folder.getPath()).commit();
		String out = app.run("wait 300", "call com.ixnonex.strugglelandlord.ZDownload loadImage http://sdk.example/img/r2.png "
				+ folder + " true", "wait 1000");
		assertTrue(out, new File(folder, "c_r2.png").length() > 0);
		assertEquals(1, downloadThreads());
	}

	@Test
	public void aDownloadTheServerRefusesIsReportedOnceAndLeavesTheQueue() throws Exception {
		List<String> heard = new CopyOnWriteArrayList<>();
		ZDownload z = listened(heard);
		z.loadImage("http://sdk.example/img/none.txt", dir.newFolder().getPath(), true);
		List<?> queue = ReflectionHelpers.getField(z, "loadimages");
		// Up to 80 × 25 ms = 2 s for the queue to empty; the extra 200 ms leaves time for a
		// repeated report or request to show.
		for (int i = 0; i < 80 && !queue.isEmpty(); i++) {
			Thread.sleep(25);
		}
		Thread.sleep(200);
		// Only a callback with result 0 is heard: no progress and no tip.
		assertEquals(List.of("callback 0"), heard);
		assertEquals(1, app.printed().split("none.txt -> 404", -1).length - 1);
	}

	@Test
	public void installingOrStartingWhatIsNotThereStartsNothing() {
		Application context = RuntimeEnvironment.getApplication();
		final List<String> heard = new ArrayList<>();
		ZDownload z = listened(heard);
		// For a missing file the listener hears an "Install>>>>>" tip with a path ending in the
		// name, then exit.
		ZDownload.installAppByAppId(context, "none.apk");
		assertEquals(2, heard.size());
		assertTrue(heard.get(0), heard.get(0).startsWith("Install>>>>>") && heard.get(0).endsWith("/none.apk"));
		assertEquals("exit", heard.get(1));
		z.startAPP(context, "com.example.absent");
		assertNull(shadowOf(context).getNextStartedActivity());
	}
}
