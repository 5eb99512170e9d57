/*
 * Reads device network identity: whether a network is connected, the Wi-Fi and Ethernet MAC
 * addresses, and the first IPv4 address. Each MAC lookup tries several sources in turn, such as
 * the Wi-Fi API, sysfs files, ifconfig output and NetworkInterface, and moves on when a source
 * yields nothing. The static mac field is shared scratch state written by readMacFromIfconfig and
 * readMacFromInterfaces, and each of them resets it to null first.
 */
package com.welmerio.sdk.billing.utils.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.apache.http.conn.util.InetAddressUtils;

public class NetworkConnect {
    private static String mac;
    /**
     * True only when an active network exists and reports itself connected; having no active
     * network gives false.
     */
    public static boolean checkNetworkState(Context ctxt) {
        final ConnectivityManager connMgr = (ConnectivityManager) ctxt
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        connMgr.getAllNetworkInfo();
        NetworkInfo info = connMgr.getActiveNetworkInfo();
        return info != null && info.isConnected();
	}

	/**
	 * 获取WIFI的Mac地址
	 */
	public static String getWifiMac(Context context) {
		// Trims the address found by readWifiMac; a null result is passed back as null.
		String result = readWifiMac(context);
		if (result != null) {
			result = result.trim();
		}
		return result;
	}

	/**
	 * If WifiManager reports no address, this turns Wi-Fi on when it is off and polls up to 20
	 * times. It then falls back to the wlan0 sysfs file and finally switches Wi-Fi off again if it
	 * was off at the start.
	 */
	private static String readWifiMac(Context context) {
		WifiManager wifiMgr = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		String wifiAddress = readMacFromInfo(wifiMgr);
		if (TextUtils.isEmpty(wifiAddress)) {
			int state = wifiMgr.getWifiState();
			boolean isWifiOpen = WifiManager.WIFI_STATE_ENABLED == state
					|| WifiManager.WIFI_STATE_ENABLING == state;
			if (!isWifiOpen) {
				// The state is read again before enabling, so Wi-Fi that became enabled or
				// enabling in the meantime is not switched on a second time.
				state = wifiMgr.getWifiState();
				if (WifiManager.WIFI_STATE_ENABLED != state
						&& WifiManager.WIFI_STATE_ENABLING != state) {
					wifiMgr.setWifiEnabled(true);
				}
			}
			// 最多尝试20次
			for (int i = 0; i < 20; i++) {
				// The first attempt is immediate and later ones wait 200 ms each, so at most 19
				// sleeps, about 3.8 seconds, pass before the loop gives up.
				if (i != 0) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {

					}
				}
				wifiAddress = readMacFromInfo(wifiMgr);
				if (!TextUtils.isEmpty(wifiAddress)) {
					break;
				}
			}
			if (TextUtils.isEmpty(wifiAddress)) {
				wifiAddress = readWlanMac();
			}
			// Uses the reading taken at entry, so Wi-Fi found off then is switched off here even
			// if the recheck above saw it enabling.
			if (!isWifiOpen) {
				wifiMgr.setWifiEnabled(false);
			}
		}
		return wifiAddress;
	}

	private static String readMacFromInfo(WifiManager wifiMgr) {
		WifiInfo info = wifiMgr.getConnectionInfo();
		return info.getMacAddress();
	}

	/**
	 * Returns "" when the file cannot be read, but null when it is empty, because readFirstLine
	 * passes on readLine's result.
	 */
	private static String readWlanMac() {
		try {
			return readFirstLine("/sys/class/net/wlan0/address");
		} catch (IOException e) {
			Log.e("NetWorkConnect",
					"IO Exception when getting ethernet mac address for Device Info screen",
					e);
			return "";
		}
	}

	private static String readFirstLine(String file) throws IOException {
		// The finally block closes the reader even when readLine throws.
		BufferedReader reader = new BufferedReader(new FileReader(file), 256);
		try {
			return reader.readLine();
		} finally {
			reader.close();
		}
	}

	/**
	 * 获取以太网MAC地址
	 */
	public static String getEth0Mac(Context context) {
		// Tries sysfs, then ifconfig, then NetworkInterface, moving on whenever a source gives an
		// empty or null result. If all of them fail, a fixed all-zero address is returned, so the
		// result is never null. trim removes trailing whitespace left by the ifconfig parse.
		String result = readEth0Sysfs();
		if (TextUtils.isEmpty(result)) {
			result = readMacFromIfconfig();
		}
		if (TextUtils.isEmpty(result)) {
			result = readMacFromInterfaces();
		}
		if (TextUtils.isEmpty(result)) {
			result = "00:00:00:00:00:00";
		}
		return result.trim();
	}

	/**
	 * Returns null both when the file cannot be read and when it is empty.
	 */
	private static String readEth0Sysfs() {
		String str = null;
		try {
			str = readFirstLine("/sys/class/net/eth0/address");
		} catch (IOException e) {
			Log.e("NetworkConnect",
					"IO Exception when getting ethernet mac address for Device Info screen",
					e);
			return str;
		}
		return str;
	}

	/**
	 * Scans the interfaces for the display name eth0 and formats its hardware address. Returns
	 * null when no interface matches, when it has no hardware address, or when enumeration throws
	 * SocketException.
	 */
	private static String readMacFromInterfaces() {
		Log.v("NetworkConnect", "start getMac2");
		mac = null;
		try {
			for (Enumeration<NetworkInterface> enumeration = NetworkInterface
					.getNetworkInterfaces(); enumeration.hasMoreElements();) {
				NetworkInterface networkinter = enumeration.nextElement();
				String name = networkinter.getDisplayName();
				if (TextUtils.isEmpty(name)) {
					continue;
				}
				Log.i("NetworkConnect", "name=" + name);
				if (name.equals("eth0")) {
					mac = formatMac(networkinter.getHardwareAddress());
					if (mac != null) {
						if (mac.startsWith("0:")) {
							mac = "0" + mac;
						}
					}
					break;
				}
			}
		} catch (SocketException socketexception) {
		}
		Log.v("NetworkConnect", "start end");
		return mac;
	}

	/**
	 * Takes the text after "HWaddr " from busybox ifconfig output. If that gives nothing or fewer
	 * than 10 characters, it reruns plain ifconfig. Example: the line "eth0 Link encap:Ethernet
	 * HWaddr aa:bb:cc:dd:ee:ff" yields "aa:bb:cc:dd:ee:ff" plus any trailing spaces.
	 */
	private static String readMacFromIfconfig() {
		mac = null;

		try {
			Process pp = Runtime.getRuntime().exec("busybox ifconfig eth0");
			InputStreamReader ir = new InputStreamReader(pp.getInputStream());
			LineNumberReader input = new LineNumberReader(ir);

			String str;
			while ((str = input.readLine()) != null) {
				// indexOf > 0 requires the marker to appear after the start of the line, and the
				// last matching line wins; the +7 skips the seven characters of the marker itself.
				if (str.indexOf("HWaddr ") > 0) {
					mac = str.substring(str.indexOf("HWaddr ") + 7);
				}
			}
			input.close();
			pp.destroy();

		} catch (IOException e) {
			System.err.println("IOException " + e.getMessage());
		}

		if (TextUtils.isEmpty(mac) || mac.length() < 10) {
			try {
				Process pp = Runtime.getRuntime().exec("ifconfig eth0");
				InputStreamReader ir = new InputStreamReader(
						pp.getInputStream());
				LineNumberReader input = new LineNumberReader(ir);

				String str;
				while ((str = input.readLine()) != null) {
					if (str.indexOf("HWaddr ") > 0) {
						mac = str.substring(str.indexOf("HWaddr ") + 7);
					}
				}
				input.close();
				pp.destroy();

			} catch (IOException e) {
				System.err.println("IOException " + e.getMessage());
			}
		}

		return mac;
	}

	/**
	 * Renders each byte as two lowercase hex digits joined by colons, or returns null for a null
	 * array. A byte of -1 becomes 255 after adding 0x100 and prints "ff", so {0x0a, -1} gives
	 * "0a:ff". Without that adjustment, %02x would print the sign-extended "ffffffff".
	 */
	private static String formatMac(byte[] mac) {
		if (mac == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		int value;
		for (int i = 0; i < mac.length; i++) {
			value = mac[i];
			if (value < 0) {
				value += 0x100;
			}
			sb.append(String.format("%02x", value));
			if (i != mac.length - 1) {
				sb.append(":");
			}
		}
		return sb.toString();
	}

	/**
	 * 获取IPv4的IP地址
	 */
	public static String getIP() {
		// Returns the first non-loopback address whose text parses as IPv4, in interface
		// enumeration order. Returns "" when there is no such address or when enumeration throws
		// SocketException.
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()
							&& InetAddressUtils.isIPv4Address(inetAddress
									.getHostAddress())) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
		}
		return "";
	}

}
