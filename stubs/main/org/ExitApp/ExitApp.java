// Stand-in for the engine's exit plugin: sync registers the plugin with the activity it runs in.
package org.ExitApp;

import android.content.Context;

public class ExitApp {

	private static Context sContext = null;

	public static void sync(Context context) {
		sContext = context;
	}
}
