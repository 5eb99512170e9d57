package com.ixnonex.Wechat;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the channel the app was built for from the manifest's meta-data.
 */
public class ConfigHelper {

	private static final String CHANNEL_KEY = "UMENG_CHANNEL";

	/** The channel name, "" when the manifest has none. */
	public static String getPayChannel(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = info.metaData;
			if (metaData != null && metaData.get(CHANNEL_KEY) != null) {
				return String.valueOf(metaData.get(CHANNEL_KEY));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}
}
