/*
 * Launcher screen that shows a DangBei splash ad and then hands control to a game activity in
 * another package. The ad listener decides when to leave: a failed open and a closed ad both call
 * intoGame, while an OK press launches whatever the ad info points to.
 */
package com.ixnonex.dbad;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.dangbei.ad.AdSystem;
import com.dangbei.ad.listener.AdListener;
import com.dangbei.ad.type.SplashAd;

public class MyActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		initAD();
	}

	private void initAD() {
		// 初始化开屏AD
		final SplashAd splashAd = new SplashAd(this);
		// onAdError only logs, so leaving this screen still depends on onAdOpened reporting
		// failure or the ad being closed.
		splashAd.setmListener(new AdListener() {
			@Override
			public void onAdOpened(boolean success) {
				Log.i("init-->", "=================" + success
						+ "=================");
				if (!success) {
					// 广告未能打开，直接进入游戏
					intoGame();
				}
			}

			@Override
			public void onAdError(int errorCode, String msg) {
				Log.i("get AD onAdError-->", "=================" + msg
						+ "=================");
			}

			@Override
			public void onAdCloseed() {
				intoGame();

				Log.i("get AD onAdCloseed-->", "=================关闭=================");
			}

			@Override
			public void onAdBackPressed() {

			}
			@Override
			public void onAdOkPressed(String adinfo) {
				
				AdSystem.launchApp(MyActivity.this,adinfo);
			}
		});

		splashAd.open(false);
	}

	/**
	 * Starts the game by explicit package and class name, then finishes so that Back does not
	 * return to the splash screen.
	 */
	public void intoGame() {
		
		Log.i("-->", "=================into game=================");
		Intent mIntent = new Intent();
		ComponentName mComp = new ComponentName(
				"com.ixnonex.strugglelandlord",
				"com.ixnonex.strugglelandlord.Strugglelandlord");
		mIntent.setComponent(mComp);
		startActivity(mIntent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
}
