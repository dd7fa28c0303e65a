// Stand-in for JNLua's JavaFunction: a Java function callable from Lua.
package com.naef.jnlua;

public interface JavaFunction {
    /** Gets its arguments at 1..n of the state's stack; returns how many values at the top are its results. */
    int invoke(LuaState luaState);
}
