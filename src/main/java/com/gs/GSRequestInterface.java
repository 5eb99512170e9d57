package com.gs;

/**
 * One SDK request: the URL to fetch, and the answer ("data" on code 0, else "message").
 */
public interface GSRequestInterface {

	String onRequestStart();

	void onRequestFinish(Object data);

	void onRequestFailed(String message);

	/** false once the screen that asked is gone: its answer is then dropped. */
	boolean getActivityRunnable();
}
