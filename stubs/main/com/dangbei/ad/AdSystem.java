// Stand-in for the Dangbei ad SDK's entry point: it serves no ads, and
// launches the app an ad names.
package com.dangbei.ad;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AdSystem {

	private static boolean sLog = false;
	private static AdSystem sInstance = null;

	public static void setLogState(boolean log) {
		sLog = log;
	}

	public static AdSystem getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new AdSystem();
		}
		return sInstance;
	}

	public void init(String appKey, String appSecret, String channel) {
		if (sLog) {
			Log.i("AdSystem", "init for channel " + channel);
		}
	}

	/** Opens the app the ad names (its package name). */
	public static void launchApp(Context context, String adinfo) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(adinfo);
		if (intent != null) {
			context.startActivity(intent);
		}
	}
}
