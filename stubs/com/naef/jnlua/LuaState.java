// Stand-in for JNLua's LuaState, whose native library is served for no machine: JNLua's stack API
// over a pure Java Lua state (LuaJ). Index 1..n counts from the bottom, -1 is the top.
package com.naef.jnlua;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

import java.util.ArrayList;
import java.util.List;

/**
 * Errors come out as LuaJ's LuaError from load, call and checkString; JNLua throws its own
 * LuaSyntaxException or LuaRuntimeException instead.
 */
public class LuaState {
    private final Globals globals;
    private final List<LuaValue> stack = new ArrayList<LuaValue>();

    /** A new state with the standard libraries open. */
    public LuaState() {
        this(JsePlatform.standardGlobals());
    }

    private LuaState(Globals globals) {
        this.globals = globals;
    }

    private LuaValue get(int index) {
        int i = index > 0 ? index - 1 : stack.size() + index;
        return i >= 0 && i < stack.size() ? stack.get(i) : LuaValue.NONE;
    }

    private LuaValue pop() {
        return stack.remove(stack.size() - 1);
    }

    /** Pops count values from the top. */
    public void pop(int count) {
        stack.subList(stack.size() - count, stack.size()).clear();
    }

    public int getTop() {
        return stack.size();
    }

    public String toString(int index) {
        LuaValue value = get(index);
        return value.isstring() ? value.tojstring() : null;
    }

    public String checkString(int index) {
        String value = toString(index);
        if (value == null) {
            throw new LuaError("bad argument #" + index + " (string expected)");
        }
        return value;
    }

    public void pushBoolean(boolean b) {
        stack.add(LuaValue.valueOf(b));
    }

    public void pushString(String s) {
        stack.add(LuaValue.valueOf(s));
    }

    public void pushValue(int index) {
        stack.add(get(index));
    }

    public void newTable() {
        stack.add(new LuaTable());
    }

    public void getGlobal(String name) {
        stack.add(globals.get(name));
    }

    public void getField(int index, String key) {
        stack.add(get(index).get(key));
    }

    /** Pops the value at the top into the table at index. */
    public void setField(int index, String key) {
        LuaValue table = get(index);
        table.set(key, pop());
    }

    /** Compiles a chunk and pushes it as a function. */
    public void load(String chunk, String chunkName) {
        stack.add(globals.load(chunk, chunkName));
    }

    /** Pushes a function that calls the Java function with a stack of its own holding its arguments. */
    public void pushJavaFunction(final JavaFunction function) {
        stack.add(new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                LuaState frame = new LuaState(globals);
                for (int i = 1; i <= args.narg(); i++) {
                    frame.stack.add(args.arg(i));
                }
                int count = function.invoke(frame);
                int top = frame.stack.size();
                List<LuaValue> results = frame.stack.subList(top - count, top);
                return LuaValue.varargsOf(results.toArray(new LuaValue[0]));
            }
        });
    }

    /** Pops the function and its nargs arguments, calls it and pushes nresults results (all of them if negative). */
    public void call(int nargs, int nresults) {
        List<LuaValue> called = stack.subList(stack.size() - nargs - 1, stack.size());
        LuaValue function = called.get(0);
        Varargs args = LuaValue.varargsOf(called.subList(1, called.size()).toArray(new LuaValue[0]));
        called.clear();
        Varargs results = function.invoke(args);
        for (int i = 1; i <= (nresults < 0 ? results.narg() : nresults); i++) {
            stack.add(results.arg(i));
        }
    }

    /** Sets each function in the global table at the dotted name, made where missing, and pushes that table. */
    public void register(String moduleName, NamedJavaFunction[] functions) {
        LuaValue table = globals;
        for (String name : moduleName.split("\\.")) {
            if (table.get(name).isnil()) {
                table.set(name, new LuaTable());
            }
            table = table.get(name);
        }
        for (NamedJavaFunction function : functions) {
            pushJavaFunction(function);
            table.set(function.getName(), pop());
        }
        stack.add(table);
    }
}
