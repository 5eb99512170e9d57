/*
 * Initialises the DangBei ad SDK once per process, with logging on, before any activity such as
 * the splash screen runs.
 */
package com.ixnonex.dbad;

import android.app.Application;
import android.util.Log;

import com.dangbei.ad.AdSystem;

public class MyApplication extends Application {
	

	@Override
	public void onCreate() {
		super.onCreate();
		AdSystem.setLogState(true);
		AdSystem.getInstance(this).init(
				"YOUR_APP_KEY",
				"YOUR_APP_SECRET", "znds");
		Log.i("init", "==================begin=================");
	}
}
