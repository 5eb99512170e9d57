// Stand-in for the Cocos2d-x Lua bridge: the Lua side is played by the start, so a value handed to a Lua
// function is printed as `lua(<id>) <- <value>`.
package org.cocos2dx.lib;

public class Cocos2dxLuaJavaBridge {

	public static void callLuaFunctionWithString(int luaFunctionId, String value) {
		System.out.println("lua(" + luaFunctionId + ") <- " + value);
	}

	public static void releaseLuaFunction(int luaFunctionId) {
		// The stand-in holds no Lua references, so there is nothing to free.
	}
}
