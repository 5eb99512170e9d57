package com.lorlano.account;

import android.view.View;

/**
 * What a screen does with the on-screen keypad's keys (YYKeyboardTool).
 */
public interface YYKeyCallback {

	/** The selected key is pressed. */
	void onYYKeyDown(View view);

	/** The selected key is released: its input is taken. */
	void onYYKeyUp(View view);

	void onViewSelect(View view);

	void onViewUnSelect(View view);
}
