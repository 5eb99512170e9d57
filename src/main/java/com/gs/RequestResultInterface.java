package com.gs;

/**
 * Outcome of a polled order or WeChat scan (RequestResultTool).
 */
public interface RequestResultInterface {

	void onResult();

	void onFailed();

	boolean getActivityRunnable();
}
