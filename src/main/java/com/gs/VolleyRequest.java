/*
 * Sends a GET through one shared Volley queue and maps the JSON answer to the GSRequestInterface
 * callbacks. Code 0 with data goes to onRequestFinish. Otherwise the server's message, or a
 * generic network error, goes to onRequestFailed. Both answer paths drop the result once
 * getActivityRunnable is false.
 */
package com.gs;

import android.app.Activity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.ixnonex.utils.LogUtils;

import org.json.JSONObject;

/**
 * One SDK request sent through Volley; the answer is read the way GSRequest reads it.
 */
public class VolleyRequest {

	/**
	 * Created lazily from the application context on first use and kept for all later requests, so
	 * it outlives the screen that first made it.
	 */
	private static RequestQueue sQueue = null;

	private final Activity mActivity;
	private final GSRequestInterface mInterface;

	public VolleyRequest(Activity activity, GSRequestInterface request) {
		mActivity = activity;
		mInterface = request;
	}

	public void requstJSON() {
		if (sQueue == null) {
			sQueue = Volley.newRequestQueue(mActivity.getApplicationContext());
		}
		// onRequestStart is called once for each requstJSON, here, before the request is queued.
		String url = mInterface.onRequestStart();
		LogUtils.i("请求网络的URL==>", url);
		sQueue.add(new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						if (!mInterface.getActivityRunnable()) {
							return;
						}
						// Example: {"code":0,"data":{}} succeeds. {"code":0} without data, or a
						// non-zero or missing code (optInt gives -1), falls through to the message
						// branch.
						if (response.optInt("code", -1) == 0 && response.has("data")) {
							mInterface.onRequestFinish(response.opt("data"));
						} else if (response.has("message")) {
							mInterface.onRequestFailed(response.optString("message"));
						} else {
							// With neither data nor message, the answer is reported with the same
							// text as a transport failure.
							mInterface.onRequestFailed("网络错误");
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (mInterface.getActivityRunnable()) {
							mInterface.onRequestFailed("网络错误");
						}
					}
				}));
	}
}
