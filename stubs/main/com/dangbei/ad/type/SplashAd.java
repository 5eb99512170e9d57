// Stand-in for the Dangbei ad SDK's splash ad: there is no ad to show, so open reports onAdOpened(false).
package com.dangbei.ad.type;

import android.content.Context;

import com.dangbei.ad.listener.AdListener;

public class SplashAd {

	private AdListener mListener;

	public SplashAd(Context context) {
	}

	public void setmListener(AdListener listener) {
		mListener = listener;
	}

	public void open(boolean showAtOnce) {
		if (mListener != null) {
			mListener.onAdOpened(false);
		}
	}
}
