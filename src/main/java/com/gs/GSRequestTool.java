/*
 * Static entry points that start a request for a GSRequestInterface, either through the GSRequest
 * AsyncTask or through VolleyRequest. The three-argument variant also drives a GSActivity's
 * ProgressDialog: it shows the dialog before executing, then wraps the caller's interface so the
 * dialog is hidden on finish or failure before the call is forwarded. The one-argument variant
 * executes with no dialog handling and leaves toast reporting at GSRequest's default.
 */
package com.gs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.ProgressBar;

import com.ixnonex.utils.LogUtils;

public class GSRequestTool {
	
	/**
	 * enableToast defaults to false, so a generic network error reaches the caller only while its
	 * getActivityRunnable is true.
	 */
	public static void startRequest(Context context, GSRequestInterface request){
		startRequest(context, request, false);
	}
	/** 联网工具封装 */
	public static void startRequest(GSRequestInterface request){
		GSRequest gsRequest = new GSRequest();
		gsRequest.execute(request);
		
	}
	public static void startVolleyRequst(Activity context, GSRequestInterface request){
		VolleyRequest volleyRequest = new VolleyRequest(context, request);
		volleyRequest.requstJSON();


	}
	public static void startRequest(Context context, GSRequestInterface request, boolean enableToast){
		final Context ctx = context;
		final GSRequestInterface face = request; 
		GSRequest gsRequest = new GSRequest();
		gsRequest.setEnableToast(enableToast);
		
		// Only a GSActivity context gets progress UI; any other context runs the request without a
		// dialog.
		if (context instanceof GSActivity) {
			GSActivity activity = (GSActivity)context;
			ProgressDialog progressDialog = activity.getProgressDialog();
			if (progressDialog != null) {
				if (!progressDialog.isShowing()) {
					progressDialog.show();
				}
				// Each new request replaces the dialog's content with a bare spinner, even if it
				// was already showing.
				progressDialog.setContentView(new ProgressBar(context));
			}
		}
		
		// The wrapper passes URL building and the runnable check straight through; only finish and
		// failure add dialog hiding.
		gsRequest.execute(new GSRequestInterface() {
			
			@Override
			public String onRequestStart() {				
				return face.onRequestStart();
			}
			
			@Override
			public void onRequestFinish(Object obj) {				
				if (ctx instanceof GSActivity && ((GSActivity) ctx).getProgressDialog() != null) {
					((GSActivity) ctx).getProgressDialog().hide();
				}
				face.onRequestFinish(obj);
			}
			
			@Override
			public void onRequestFailed(String msg) {		
				if (ctx instanceof GSActivity) {
					GSActivity activity = (GSActivity)ctx;
					ProgressDialog progressDialog = activity.getProgressDialog();
					if (progressDialog != null && progressDialog.isShowing()) {
						activity.getProgressDialog().hide();
					}
				}
				
				LogUtils.i("onInitFailed","3"+msg);
				
				face.onRequestFailed(msg);
			}
			@Override
			public boolean getActivityRunnable() {
				return face.getActivityRunnable();
			}
		});
	}
	
}
