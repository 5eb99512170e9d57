/*
 * Checks NetworkConnect. With no active network, checkNetworkState is false. When WiFi reports no
 * MAC and is off, getWifiMac returns the first line of /sys/class/net/wlan0/address, and it leaves
 * WiFi switched off.
 */
package com.welmerio.sdk.billing.utils.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkConnectTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void withoutAnActiveNetworkTheStateIsOff() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(NetworkConnect.checkNetworkState(context));
	}

	@Test
	public void aWifiMacTheDriverDoesNotReportIsReadFromWlan0AndWifiIsSwitchedOffAgain() throws Exception {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress(null);
		shadowOf(wifi).setConnectionInfo(info);
		wifi.setWifiEnabled(false);

		// The expected MAC depends on the machine running the test; where wlan0's address file
		// can't be read it is the empty string.
		String expected = "";
		File wlan0 = new File("/sys/class/net/wlan0/address");
		if (wlan0.canRead()) {
			try (BufferedReader r = new BufferedReader(new FileReader(wlan0))) {
				expected = r.readLine().trim();
			}
		}
		assertEquals(expected, NetworkConnect.getWifiMac(context));
		// WiFi must end disabled, as it was set before the call.
		assertFalse(wifi.isWifiEnabled());
	}
}
