package com.ixnonex.download.util;

import android.content.Context;

import com.ixnonex.utils.Device;

/**
 * The key that identifies this device in the logs: the same id the SDK sends (Device.getDeviceId).
 */
public class DeviceId {

	public static String getUniqueKey(Context context) {
		return Device.getDeviceId(context);
	}
}
