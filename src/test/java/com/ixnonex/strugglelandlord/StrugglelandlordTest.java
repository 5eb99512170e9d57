/*
 * Checks static helpers of the game activity once the host has started it: how a WeChat nickname
 * is cut, how load progress is shown and counted, and how network and WiFi state are reported.
 * launch resets the crash logger and downloader statics first, since they outlive a test. It then
 * lets the host run 300 ms before taking the instance.
 */
package com.ixnonex.strugglelandlord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.gs.GSPreferenceTool;
import com.ixnonex.tvpay.IxnoNexCommon;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.TestHost;

@RunWith(RobolectricTestRunner.class)
public class StrugglelandlordTest {
	@Rule
	public TestHost app = new TestHost();
	private Strugglelandlord game;

	@Before
	public void launch() throws Exception {
		CrashHandlerTest.fresh();
		ZDownloadTest.fresh();
		app.run("wait 300");
		game = Strugglelandlord.getInstance();
	}

	@Test
	public void afterAWeChatLoginTheNicknameKeepsSevenHanziAndFifteenCharactersAndTheHeadUrlIsStored() {
		ReflectionHelpers.setField(IxnoNexCommon.getInstance(), "accountType", "wxLogin");
		// Nine hanzi and eleven letters go in; the result keeps seven hanzi and eight letters,
		// fifteen characters in all.
		GSPreferenceTool.putString(game, "extra_name", "一二三四五六七八九abcdefghijk");
		GSPreferenceTool.putString(game, "avatar_url", "http://sdk.example/avatar/u.png");
		assertEquals("一二三四五六七abcdefgh", Strugglelandlord.getNickname());
		assertEquals("http://sdk.example/avatar/u.png", Strugglelandlord.getWechatHeadUrl());
	}

	@Test
	public void progressIsShownAtEachNewTenAndCountsTheSteps() {
		// The counter is static, so it is zeroed to count only this test's steps.
		ReflectionHelpers.setStaticField(Strugglelandlord.class, "yuprogress", 0);
		// Of 0, 5 and 10 only 0 and 10 start a new ten: two toasts, the last "10", and a progress
		// count of 2.
		game.onProgress(0);
		game.onProgress(5);
		game.onProgress(10);
		List<?> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		assertEquals(2, toasts.size());
		assertEquals("10", ShadowToast.getTextOfLatestToast());
		assertEquals(2, Strugglelandlord.getProgress());
	}

	@Test
	public void withoutANetworkTheGameReportsNoNetworkAndOverWifiReportsWifi() {
		ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network gives 0 from both checks and WiFi not enabled; a connected WiFi
		// network then gives 1.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(0, Strugglelandlord.isNetWorkAvailble());
		assertEquals(0, Strugglelandlord.isWifi());
		assertFalse(Strugglelandlord.isWifiEnabled());
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(1, Strugglelandlord.isWifi());
	}
}
