package com.gs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's stored values (login, WeChat, bank card), all in one preferences file.
 */
public class GSPreferenceTool {

	private static final String NAME = "gs_preference";

	private static SharedPreferences get(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static void putString(Context context, String key, String value) {
		get(context).edit().putString(key, value).commit();
	}

	/** "" when the key was never stored. */
	public static String getString(Context context, String key) {
		return getString(context, key, "");
	}

	public static String getString(Context context, String key, String defValue) {
		return get(context).getString(key, defValue);
	}
}
