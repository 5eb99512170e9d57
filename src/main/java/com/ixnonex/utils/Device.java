package com.ixnonex.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.gs.GSPreferenceTool;

import java.util.UUID;

/**
 * This device's id and model.
 */
public class Device {

	/**
	 * ANDROID_ID, or when the device has none a random id made once and kept in the preferences
	 * (key "device_id"), so it stays the same for this installation.
	 */
	public static synchronized String getDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (!TextUtils.isEmpty(id)) {
			return id;
		}
		id = GSPreferenceTool.getString(context, "device_id");
		if (id.equals("")) {
			id = UUID.randomUUID().toString().replace("-", "");
			GSPreferenceTool.putString(context, "device_id", id);
		}
		return id;
	}

	public static String getDeviceName() {
		return Build.MODEL;
	}
}
