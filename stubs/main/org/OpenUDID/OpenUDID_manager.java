// Stand-in for the engine's OpenUDID plugin: sync registers the plugin with the activity it runs in.
package org.OpenUDID;

import android.content.Context;

public class OpenUDID_manager {

	private static Context sContext = null;

	public static void sync(Context context) {
		sContext = context;
	}
}
