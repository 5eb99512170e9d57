package com.ixnonex.tvpay;

/**
 * SDK-wide settings.
 */
public class Constants {

	/** true in the sandbox environment (IxnoNexCommon.newInit); turns on LogUtils and test data. */
	public static boolean DEBUG = false;

	/** The green of hints and unfocused input on the account and pay screens. */
	public static int GSGreen = 0xff89e6b1;
}
