package com.ixnonex.luaj;

/**
 * Hands a value to a Lua function registered with the engine.
 */
public interface LuaJInterface {

	void callLuaFunctionWithString(int funcId, String args);
}
