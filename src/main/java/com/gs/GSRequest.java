/*
 * Runs one HTTP GET off the UI thread and routes the JSON reply to a GSRequestInterface.
 * doInBackground asks the interface for the URL and fetches it through RequestHelper.
 * onPostExecute parses the body: code 0 passes the "data" field to onRequestFinish, and a nonzero
 * or absent code passes "message" to onRequestFailed. The interface is stored in a field in the
 * background step and read again on the UI thread afterward.
 */
package com.gs;

import android.os.AsyncTask;
import android.util.Log;

import com.ixnonex.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GSRequest extends AsyncTask<GSRequestInterface, String, String> {
	
	private final static String TAG = "GSRequest";
	
	private GSRequestInterface mInterface = null;
	
	/**
	 * When true, the generic network-error failure is reported even if getActivityRunnable returns
	 * false; set it through setEnableToast before execute.
	 */
	private boolean mEnableToast = true;
	@Override
	protected void onPreExecute(){
		super.onPreExecute();
	
	}
	public void setEnableToast(boolean flag){
		mEnableToast = flag;
	}
	@Override
	protected String doInBackground(GSRequestInterface... params) {
		
		// Only the first interface is used, and execute with none throws here; the field lets
		// onPostExecute deliver the result later.
		mInterface = params[0];
			String url = mInterface.onRequestStart();
			LogUtils.i("请求网络的URL==>", url);
			return RequestHelper.getRequest(url);
	
		
	}
	
	
    @Override
	protected void onPostExecute(String response) {
		
		if (mInterface != null) {

			JSONObject jsonObject = null;
			try {
				// A null or non-JSON body leaves jsonObject null, which falls through to the
				// generic network-error report below.
				jsonObject = new JSONObject(response);
			} catch (JSONException e) {
			}

			if (jsonObject != null) {
				LogUtils.d("leshi1111",response);
				int code = -1;
				if (jsonObject.has("code")) {
					try {
						code = jsonObject.getInt("code");
					} catch (JSONException e) {
					}
					// Code 0 always returns here; a missing "data" field or a false
					// getActivityRunnable ends with no callback at all.
					if (code == 0) {
						try {
							if (mInterface.getActivityRunnable()) {
								mInterface.onRequestFinish(jsonObject
										.get("data"));
							}
						} catch (JSONException e) {
						}
						return;
					} else {
						// A nonzero code reports the server message only while the caller is
						// runnable; a missing "message" or a non-runnable caller falls through to
						// the generic error.
						if (mInterface.getActivityRunnable()){
							try {
								LogUtils.i("onInitFailed","2");
								mInterface.onRequestFailed(jsonObject.getString("message"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							return;
						}
						
					}
				} else {
					try {
						if (mInterface.getActivityRunnable()){
							Log.d("leshi44444",response);
							mInterface.onRequestFailed(jsonObject.getString("message"));
							return;
						}
					} catch (JSONException e) {}

				}
			}

			// For example, an unparseable body with mEnableToast false and a runnable caller still
			// reports the network error, while a non-runnable caller only logs.
			if (mEnableToast || mInterface.getActivityRunnable()){
				mInterface.onRequestFailed("网络错误");
			}else {
				Log.i("object为空","null");
			}

		}
		
	}

	
    @Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
	}
	
   
    @Override
	protected void onCancelled(String s) {
		super.onCancelled(s);
	}
	
 
    @Override
	protected void onCancelled() {
		super.onCancelled();
	}

}
