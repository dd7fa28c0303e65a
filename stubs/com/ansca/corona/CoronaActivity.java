// Stand-in for the Corona host's activity, an engine not rebuilt here: it runs the app's main.lua,
// whose path is given as the "main" extra, with a Runtime object for events and require for Java
// plug-ins, and tells the runtime listeners of each stage.
package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import java.util.HashMap;
import java.util.Map;

public class CoronaActivity extends Activity {
    /**
     * Listeners here must be functions and cannot be removed; Corona's Runtime also takes table
     * listeners and has removeEventListener.
     */
    private static final String HOST = "table.insert(package.searchers, ...)\n"
            + "local listeners = {}\n"
            + "Runtime = {}\n"
            + "function Runtime:addEventListener(name, listener)\n"
            + "  listeners[name] = listeners[name] or {}\n"
            + "  table.insert(listeners[name], listener)\n"
            + "end\n"
            + "function Runtime:dispatchEvent(event)\n"
            + "  for _, listener in ipairs(listeners[event.name] or {}) do listener(event) end\n"
            + "end\n";
    // As in Corona, one instance of a plug-in's LuaLoader serves the whole process.
    private static final Map<String, JavaFunction> plugins = new HashMap<String, JavaFunction>();
    CoronaRuntime runtime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CoronaEnvironment.activity = this;
        LuaState L = new LuaState();
        L.load(HOST, "=host");
        L.pushJavaFunction(CoronaActivity::findPlugin);
        L.call(1, 0);
        runtime = new CoronaRuntime(L);
        for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) {
            listener.onLoaded(runtime);
        }
        L.getGlobal("dofile");
        L.pushString(getIntent().getStringExtra("main"));
        L.call(1, 0);
        for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) {
            listener.onStarted(runtime);
        }
    }

    /** A package searcher: a Java plug-in is the class module name + ".LuaLoader". */
    private static int findPlugin(LuaState L) {
        String name = L.checkString(1);
        try {
            if (!plugins.containsKey(name)) {
                plugins.put(name, (JavaFunction) Class.forName(name + ".LuaLoader").getConstructor().newInstance());
            }
            L.pushJavaFunction(plugins.get(name));
        } catch (ReflectiveOperationException e) {
            L.pushString("\n\tno Java class " + name + ".LuaLoader");
        }
        return 1;
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) {
            listener.onResumed(runtime);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) {
            listener.onSuspended(runtime);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CoronaEnvironment.activity = null;
        for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) {
            listener.onExiting(runtime);
        }
    }
}
