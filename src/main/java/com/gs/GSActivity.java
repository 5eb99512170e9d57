package com.gs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * Base screen of the SDK: GSRequestTool shows its progress dialog while a request runs.
 */
public class GSActivity extends Activity {

	private ProgressDialog mProgressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setCancelable(false);
	}

	public ProgressDialog getProgressDialog() {
		return mProgressDialog;
	}

	@Override
	protected void onDestroy() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		super.onDestroy();
	}
}
