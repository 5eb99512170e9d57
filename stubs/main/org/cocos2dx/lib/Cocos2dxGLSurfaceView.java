// Stand-in for the Cocos2d-x engine's GL view: a plain GLSurfaceView (no renderer: the engine is not here).
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {

	/** Whether the engine hands keys to Lua on key-up rather than key-down. */
	public static boolean USEKEYUP = false;

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
	}
}
