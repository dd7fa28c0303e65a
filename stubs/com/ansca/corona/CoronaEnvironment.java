// Stand-in for the Corona host's CoronaEnvironment: the running activity and the runtime listeners.
package com.ansca.corona;

import java.util.ArrayList;
import java.util.List;

public class CoronaEnvironment {
    static CoronaActivity activity;
    static final List<CoronaRuntimeListener> listeners = new ArrayList<CoronaRuntimeListener>();

    public static CoronaActivity getCoronaActivity() {
        return activity;
    }

    /** A listener added while a runtime is loaded is told onLoaded at once. */
    public static void addRuntimeListener(CoronaRuntimeListener listener) {
        listeners.add(listener);
        if (activity != null && activity.runtime != null) {
            listener.onLoaded(activity.runtime);
        }
    }
}
