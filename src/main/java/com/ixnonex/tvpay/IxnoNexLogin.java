package com.ixnonex.tvpay;

import android.app.Activity;

/**
 * A login the SDK opens once it has a session (IxnoNexCommon.openLogin, message 9004).
 */
public abstract class IxnoNexLogin {

	public abstract void openLoging();

	public Activity getCurrentActivity() {
		return IxnoNexCommon.getInstance().getCurrentActivity();
	}
}
