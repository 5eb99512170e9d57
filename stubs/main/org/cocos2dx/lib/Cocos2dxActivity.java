// Stand-in for the Cocos2d-x engine's activity: it shows the engine's view (onCreateView) and, as there is
// no GL thread without the native engine, runs "GL thread" work on the main thread.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxActivity extends Activity {

	private static Cocos2dxActivity sContext = null;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
		setContentView(onCreateView());
	}

	public Cocos2dxGLSurfaceView onCreateView() {
		return new Cocos2dxGLSurfaceView(this);
	}

	public void runOnGLThread(Runnable runnable) {
		mHandler.post(runnable);
	}

	public static Context getContext() {
		return sContext;
	}
}
