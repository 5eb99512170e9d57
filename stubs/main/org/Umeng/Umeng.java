// Stand-in for the engine's Umeng analytics plugin: sync registers the plugin with the activity it runs in.
package org.Umeng;

import android.content.Context;

public class Umeng {

	private static Context sContext = null;

	public static void sync(Context context) {
		sContext = context;
	}
}
