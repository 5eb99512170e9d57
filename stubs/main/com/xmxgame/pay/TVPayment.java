// Stand-in for the Shafa TV payment SDK: billing answers unpaid. It prints
// `shafa pay: <name> x<quantity> <price> <custom data> -> unpaid` and reports the failed payment (12).
package com.xmxgame.pay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TVPayment {

	/** 1 created, 2 creation failed, 11 paid, 12 payment failed, -1 cancelled. */
	public interface Callback {
		void onStatusChanged(int status, PayInfo payInfo);
	}

	private static Context sContext = null;

	public static void init(Context context) {
		sContext = context;
	}

	public static void create(final PayInfo payInfo, final Callback callback) {
		System.out.println("shafa pay: " + payInfo.getName() + " x" + payInfo.getQuantity() + " "
				+ payInfo.getPrice() + " " + payInfo.getCustomData() + " -> unpaid");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onStatusChanged(12, payInfo);
			}
		});
	}
}
