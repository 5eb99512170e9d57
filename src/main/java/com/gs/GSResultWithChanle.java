package com.gs;

/**
 * Like RequestResultInterface, with the channel's own order number on success.
 */
public interface GSResultWithChanle {

	void onResult(String thirdOrderNo);

	void onFailed();

	boolean getActivityRunnable();
}
