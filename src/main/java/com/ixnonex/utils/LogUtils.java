package com.ixnonex.utils;

import android.util.Log;

import com.ixnonex.tvpay.Constants;

/**
 * Log lines that are written only in the sandbox environment (Constants.DEBUG).
 */
public class LogUtils {

	public static void i(String tag, String msg) {
		if (Constants.DEBUG) {
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void d(String tag, String msg) {
		if (Constants.DEBUG) {
			Log.d(tag, String.valueOf(msg));
		}
	}
}
