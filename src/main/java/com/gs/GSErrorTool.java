/*
 * Sends one error report through GSRequestTool.startRequest, with the code or message under
 * error_code, and only logs whether it got through. Because getActivityRunnable answers true, no
 * screen can close and make the answer be dropped.
 */
package com.gs;

import android.content.Context;

import com.ixnonex.utils.LogUtils;
import com.ixnonex.utils.NetWorkUrlTool;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports an error code (or message) to the SDK server in the background.
 */
public class GSErrorTool {

	public static void sendError(final String error, final Context context) {
		GSRequestTool.startRequest(new GSRequestInterface() {

			@Override
			public String onRequestStart() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("error_code", error);
				// The path and this one-entry map go to NetWorkUrlTool.initUrl, and its result is
				// the URL the request fetches.
				return NetWorkUrlTool.initUrl(context, "error/report?", params);
			}

			@Override
			public void onRequestFinish(Object data) {
				LogUtils.i("sendError", "reported " + error);
			}

			@Override
			public void onRequestFailed(String message) {
				LogUtils.i("sendError", "not reported " + error + ": " + message);
			}

			@Override
			public boolean getActivityRunnable() {
				return true;
			}
		});
	}
}
