// Stand-in for the Dangbei ad SDK's listener: what an ad reports to the app.
package com.dangbei.ad.listener;

public interface AdListener {
	void onAdOpened(boolean success);

	void onAdError(int errorCode, String msg);

	void onAdCloseed();

	void onAdBackPressed();

	void onAdOkPressed(String adinfo);
}
