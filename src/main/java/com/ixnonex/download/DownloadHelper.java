package com.ixnonex.download;

import android.content.Context;

import com.ixnonex.luaj.LuaJInterface;

/**
 * The download module's settings: the app context, the bridge to Lua and the channel.
 */
public class DownloadHelper {

	public static int channelId = 0;
	private static Context sContext = null;
	private static LuaJInterface sLuaJ = null;

	public static void init(Context context, LuaJInterface luaJ) {
		sContext = context.getApplicationContext();
		sLuaJ = luaJ;
	}

	public static void setChannelId(int id) {
		channelId = id;
	}
}
