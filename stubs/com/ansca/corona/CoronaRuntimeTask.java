// Stand-in for the Corona host's CoronaRuntimeTask: work to run with a runtime's Lua state.
package com.ansca.corona;

public interface CoronaRuntimeTask {
    void executeUsing(CoronaRuntime runtime);
}
