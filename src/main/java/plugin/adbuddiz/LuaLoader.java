/*
 * Bridges the AdBuddiz ad SDK and a Corona Lua app in both directions. When Lua requires the
 * module, invoke builds a table of twelve named Java functions, most of which forward Lua calls to
 * the SDK's interstitial and rewarded-video methods; many of them first fetch the current Corona
 * activity and do nothing when it is absent. In the other direction, onLoaded stores a task
 * dispatcher in a static field and installs two SDK delegates. Each delegate callback packs its
 * event into a CoronaRuntimeTask, which calls sendRuntimeEvent to fire a Runtime event with name,
 * value and detail fields. The constructor's listener registration is what makes onLoaded and
 * onResumed run, and onResumed also asks the SDK to cache ads.
 */
package plugin.adbuddiz;

import android.util.Log;
import android.widget.Toast;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.purplebrain.adbuddiz.sdk.AdBuddiz;
import com.purplebrain.adbuddiz.sdk.AdBuddizDelegate;
import com.purplebrain.adbuddiz.sdk.AdBuddizError;
import com.purplebrain.adbuddiz.sdk.AdBuddizLogLevel;
import com.purplebrain.adbuddiz.sdk.AdBuddizRewardedVideoDelegate;
import com.purplebrain.adbuddiz.sdk.AdBuddizRewardedVideoError;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Implements the Lua interface for the plugin.
 * <p>
 * Registers the plugin's functions into the library table when loaded
 * by the "require" function in Lua as follows:
 * <pre>
 * local plugin = require "plugin.adbuddiz"
 * </pre>
 */
@SuppressWarnings("unused")
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
    private static final String TAG_BINDING = "AdBuddizCoronaBinding";
    private static final boolean SHOULD_LOG = false;
    /**
     * Shared by every delegate callback. It is null until onLoaded assigns it; a callback arriving
     * earlier throws at send, and that callback's outer catch logs the exception, so the event
     * never reaches Lua.
     */
    private static CoronaRuntimeTaskDispatcher dispatcher;

    /**
     * Registers this loader as a runtime listener, so onLoaded sets the dispatcher and delegates.
     */
    public LuaLoader() {
        CoronaEnvironment.addRuntimeListener(this);
    }

    /**
     * Builds the interstitial listener that onLoaded installs. Each of its five callbacks follows
     * the same two-level pattern. The outer try guards creating and sending the task, and the
     * inner try guards the Lua work when the task later runs. Failures at either level are only
     * logged at verbose level under TAG_BINDING, so Lua never sees them.
     */
    private AdBuddizDelegate createDelegate() {
        return new AdBuddizDelegate() {
            @Override
            public void didCacheAd() {
                try {
                    // The Lua state is touched only inside executeUsing, which the dispatcher runs
                    // with the runtime on its own thread, not directly from this SDK callback.
                    CoronaRuntimeTask task = new CoronaRuntimeTask() {
                        @Override
                        public void executeUsing(CoronaRuntime runtime) {
                            try {
                                Map<String, String> map = new HashMap<String, String>();
                                map.put("value", "didCacheAd");
                                // Every event carries both keys; callbacks without extra data send
                                // an empty detail, so the field is always a string in Lua.
                                map.put("detail", "");
                                sendRuntimeEvent(runtime.getLuaState(), "AdBuddizEvent", map);
                            } catch(Throwable e) {
                                Log.v(TAG_BINDING, "didCacheAd Task", e);
                            }
                        }
                    };
                    dispatcher.send(task);
                } catch (Throwable e) {
                    Log.v(TAG_BINDING, "didCacheAd", e);
                }
            }

            @Override
            public void didClick() {
                try {
                    CoronaRuntimeTask task = new CoronaRuntimeTask() {
                        @Override
                        public void executeUsing(CoronaRuntime runtime) {
                            try {
                                Map<String, String> map = new HashMap<String, String>();
                                map.put("value", "didClick");
                                map.put("detail", "");
                                sendRuntimeEvent(runtime.getLuaState(), "AdBuddizEvent", map);
                            } catch(Throwable e) {
                                Log.v(TAG_BINDING, "didClick Task", e);
                            }
                        }
                    };
                    dispatcher.send(task);
                } catch (Throwable e) {
                    Log.v(TAG_BINDING, "didClick", e);
                }
            }

            @Override
            public void didFailToShowAd(final AdBuddizError error) {
                try {
                    CoronaRuntimeTask task = new CoronaRuntimeTask() {
                        @Override
                        public void executeUsing(CoronaRuntime runtime) {
                            try {
                                Map<String, String> map = new HashMap<String, String>();
                                map.put("value", "didFailToShowAd");
                                // error is final so the anonymous task can capture it. name()
                                // turns the enum constant into its identifier text, which becomes
                                // event.detail.
                                map.put("detail", error.name());
                                sendRuntimeEvent(runtime.getLuaState(), "AdBuddizEvent", map);
                            } catch(Throwable e) {
                                Log.v(TAG_BINDING, "didFailToShowAd Task", e);
                            }
                        }
                    };
                    dispatcher.send(task);
                } catch (Throwable e) {
                    Log.v(TAG_BINDING, "didFailToShowAd", e);
                }
            }

            @Override
            public void didHideAd() {
                try {
                    CoronaRuntimeTask task = new CoronaRuntimeTask() {
                        @Override
                        public void executeUsing(CoronaRuntime runtime) {
                            try {
                                Map<String, String> map = new HashMap<String, String>();
                                map.put("value", "didHideAd");
                                map.put("detail", "");
                                sendRuntimeEvent(runtime.getLuaState(), "AdBuddizEvent", map);
                            } catch(Throwable e) {
                                Log.v(TAG_BINDING, "didHideAd Task", e);
                            }
                        }
                    };
                    dispatcher.send(task);
                } catch (Throwable e) {
                    Log.v(TAG_BINDING, "didHideAd", e);
                }
            }

            @Override
            public void didShowAd() {
                try {
                    CoronaRuntimeTask task = new CoronaRuntimeTask() {
                        @Override
                        public void executeUsing(CoronaRuntime runtime) {
                            try {
                                Map<String, String> map = new HashMap<String, String>();
                                map.put("value", "didShowAd");
                                map.put("detail", "");
                                sendRuntimeEvent(runtime.getLuaState(), "AdBuddizEvent", map);
                            } catch(Throwable e) {
                                Log.v(TAG_BINDING, "didShowAd Task", e);
                            }
                        }
                    };
                    dispatcher.send(task);
                } catch (Throwable e) {
                    Log.v(TAG_BINDING, "didShowAd", e);
                }
            }
        };
    }
            
    /**
     * Uses the same task-and-dispatch pattern as createDelegate, but names its events
     * AdBuddizRewardedVideoEvent so Lua listeners can tell rewarded-video outcomes from
     * interstitial ones. Only didFail fills detail.
     */
    private AdBuddizRewardedVideoDelegate createRewardedVideoDelegate() {
        return new AdBuddizRewardedVideoDelegate() {
            @Override
            public void didComplete() {
                try {
                    CoronaRuntimeTask task = new CoronaRuntimeTask() {
                        @Override
                        public void executeUsing(CoronaRuntime runtime) {
                            try {
                                Map<String, String> map = new HashMap<String, String>();
                                map.put("value", "didComplete");
                                map.put("detail", "");
                                sendRuntimeEvent(runtime.getLuaState(), "AdBuddizRewardedVideoEvent", map);
                            } catch (Throwable e) {
                                Log.v(TAG_BINDING, "didComplete Task", e);
                            }
                        }
                    };
                    dispatcher.send(task);
                } catch (Throwable e) {
                    Log.v(TAG_BINDING, "didComplete", e);
                }
            }

            @Override
            public void didFail(final AdBuddizRewardedVideoError error) {
                try {
                    CoronaRuntimeTask task = new CoronaRuntimeTask() {
                        @Override
                        public void executeUsing(CoronaRuntime runtime) {
                            try {
                                Map<String, String> map = new HashMap<String, String>();
                                map.put("value", "didFail");
                                map.put("detail", error.name());
                                sendRuntimeEvent(runtime.getLuaState(), "AdBuddizRewardedVideoEvent", map);
                            } catch (Throwable e) {
                                Log.v(TAG_BINDING, "didFail Task", e);
                            }
                        }
                    };
                    dispatcher.send(task);
                } catch (Throwable e) {
                    Log.v(TAG_BINDING, "didFail", e);
                }
            }

            @Override
            public void didFetch() {
                try {
                    CoronaRuntimeTask task = new CoronaRuntimeTask() {
                        @Override
                        public void executeUsing(CoronaRuntime runtime) {
                            try {
                                Map<String, String> map = new HashMap<String, String>();
                                map.put("value", "didFetch");
                                map.put("detail", "");
                                sendRuntimeEvent(runtime.getLuaState(), "AdBuddizRewardedVideoEvent", map);
                            } catch (Throwable e) {
                                Log.v(TAG_BINDING, "didFetch Task", e);
                            }
                        }
                    };
                    dispatcher.send(task);
                } catch (Throwable e) {
                    Log.v(TAG_BINDING, "didFetch", e);
                }
            }

            @Override
            public void didNotComplete() {
                try {
                    CoronaRuntimeTask task = new CoronaRuntimeTask() {
                        @Override
                        public void executeUsing(CoronaRuntime runtime) {
                            try {
                                Map<String, String> map = new HashMap<String, String>();
                                map.put("value", "didNotComplete");
                                map.put("detail", "");
                                sendRuntimeEvent(runtime.getLuaState(), "AdBuddizRewardedVideoEvent", map);
                            } catch (Throwable e) {
                                Log.v(TAG_BINDING, "didNotComplete Task", e);
                            }
                        }
                    };
                    dispatcher.send(task);
                } catch (Throwable e) {
                    Log.v(TAG_BINDING, "didNotComplete", e);
                }
            }
        };
    }
    
    
    /**
     * Pushes a Lua table {name = name, plus every map entry as a string field} and calls
     * Runtime:dispatchEvent with it. The stack must hold nothing the caller needs at the top,
     * since the call consumes the function, self and the table; the Runtime global pushed first
     * is popped afterwards. A null map sends only the name field.
     */
    public static void sendRuntimeEvent(LuaState L, String name,  Map<String, String> map) {
        // Stack after this and the next two calls, bottom to top: Runtime, Runtime.dispatchEvent,
        // Runtime. The second Runtime copy is the self argument of the method call
        // Runtime:dispatchEvent(event).
        L.getGlobal("Runtime");
        L.getField(-1, "dispatchEvent");
    
        L.pushValue(-2);
    
        L.newTable();
        // eventIndex is an absolute index, so it still addresses the table after values are pushed
        // above it. For example, with an empty stack on entry the table sits at 4, after Runtime
        // at 1, dispatchEvent at 2 and the self copy at 3.
        int eventIndex = L.getTop();
    
        L.pushString(name);
        L.setField(eventIndex, "name");
        
        // Entries are written after name, so a map key "name" would overwrite the event name.
        // HashMap iteration order is unspecified, which does not matter here because each key goes
        // to its own field.
        if (map != null) {
            Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                L.pushString(entry.getValue());
                L.setField(eventIndex, entry.getKey());
            }
        }

        // Consumes the function and both arguments and discards any return values. An error raised
        // by a Lua listener comes back as a Java exception, which the task's inner catch logs.
        L.call(2, 0);
        L.pop(1);
    }
    
    @Override
    public int invoke(LuaState L) {
        // A fresh set of wrapper instances is built on each call. The names Lua sees come from
        // each wrapper's getName, not from its class, so rewarded-video calls appear as flat names
        // such as RewardedVideo_fetch.
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
            new SetLogLevelWrapper(),
            new SetAndroidPublisherKeyWrapper(),
            new SetIOSPublisherKeyWrapper(),
            new SetTestModeActiveWrapper(),
            new CacheAdsWrapper(),
            new ShowAdWrapper(),
            new IsReadyToShowAdWrapper(),
            new FetchWrapper(),
            new ShowWrapper(),
            new IsReadyToShowWrapper(),
            new SetUserIdWrapper(),
            new ToastWrapper()
        };
        
        // Argument 1 is the module name that require passes to the loader, so the functions land
        // in a table under whatever name the app required.
        String libName = L.toString( 1 );
        L.register(libName, luaFunctions);

        
        // Returns the one value left on top, the library table that register leaves there, as the
        // result of require.
        return 1;
    }
    
    @Override
    public void onExiting(CoronaRuntime runtime) {
    }
    
    @Override
    public void onLoaded(CoronaRuntime runtime) {

        // The dispatcher is created from the runtime's Lua state before the delegates are
        // installed, so SDK callbacks arriving after this point have a dispatcher to send through.
        // A later load replaces both the static dispatcher and the delegates.
        dispatcher = new CoronaRuntimeTaskDispatcher(runtime.getLuaState());
        AdBuddiz.setDelegate(createDelegate());
        AdBuddiz.RewardedVideo.setDelegate(createRewardedVideoDelegate());
    }
    
    @Override
    public void onResumed(CoronaRuntime runtime) {
    	// Each resume of the runtime asks the SDK to cache ads again. Without an activity there is
    	// nothing to pass, so the call is skipped.
    	CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if (null == activity) { return; }
		AdBuddiz.cacheAds(activity);
    }
    
    @Override
    public void onStarted(CoronaRuntime runtime) {
    }
    
    @Override
    public void onSuspended(CoronaRuntime runtime) {
    }
    
    /**
     * Maps a log-level name from Lua onto the SDK's AdBuddizLogLevel constants.
     */
    private class SetLogLevelWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "setLogLevel";
        }
        
        @Override
        public int invoke(LuaState L) {
            // This default is kept when checkString throws, for example with no argument, so the
            // level becomes Info. A string matching none of the three exact, case-sensitive names
            // leaves the current level unchanged.
            String name = "Info";
            try {
                name = L.checkString(1);
            } catch (Exception e) {}
            if ("Info".equals(name)) {
                AdBuddiz.setLogLevel(AdBuddizLogLevel.Info);
            } else if ("Error".equals(name)) {
                AdBuddiz.setLogLevel(AdBuddizLogLevel.Error);
            } else if ("Silent".equals(name)) {
                AdBuddiz.setLogLevel(AdBuddizLogLevel.Silent);
            }
            return 0;
        }
    }

    private class SetAndroidPublisherKeyWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "setAndroidPublisherKey";
        }
        
        @Override
        public int invoke(LuaState L) {
            // Without a usable argument 1, the SDK still receives a key, this fallback literal,
            // and no error is raised in Lua.
            String key = "TEST_PUBLISHER_KEY";
            try {
                key = L.checkString(1);
            } catch (Exception e) {}
            AdBuddiz.setPublisherKey(key);
            return 0;
        }
    }

    private class SetIOSPublisherKeyWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "setIOSPublisherKey";
        }
        
        @Override
        public int invoke(LuaState L) {
            return 0;
        }
    }
    
    private class SetTestModeActiveWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "setTestModeActive";
        }
        
        @Override
        public int invoke(LuaState L) {
            // Takes no arguments; any passed from Lua are ignored.
            AdBuddiz.setTestModeActive();
            return 0;
        }
    }
    
    /**
     * Lets Lua trigger the same caching that onResumed performs on each resume.
     */
    private class CacheAdsWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "cacheAds";
        }
        
        @Override
        public int invoke(LuaState L) {
			// Without an activity the call does nothing and returns no values to Lua.
			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (null == activity) { return 0; }
			AdBuddiz.cacheAds(activity);
            return 0;
        }
    }
    
    private class ShowAdWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "showAd";
        }
        
        @Override
        public int invoke(LuaState L) {
			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (null == activity) { return 0; }
			// ad stays null when argument 1 is absent or checkString throws, which selects the
			// one-argument SDK overload. Any string selects the two-argument overload, which
			// receives it.
			String ad = null;
			try {
				ad = L.checkString(1);
			} catch (Exception e) {}
			if (null == ad) {
 				AdBuddiz.showAd(activity);
			} else {
 				AdBuddiz.showAd(activity, ad);
			}
            return 0;
        }
    }
    
    private class IsReadyToShowAdWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "isReadyToShowAd";
        }
        
        @Override
        public int invoke(LuaState L) {
			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			// With no activity, nothing is pushed and the Lua call yields nil instead of a
			// boolean.
			if (null == activity) {
                return 0;
            }
			String ad = null;
			try {
				ad = L.checkString(1);
			} catch (Exception e) {}
			boolean val;
 			if (null == ad) {
			    val = AdBuddiz.isReadyToShowAd(activity);
			} else {
 				val = AdBuddiz.isReadyToShowAd(activity, ad);
 			}
			// The boolean is the single value returned to Lua, which matches return 1.
			L.pushBoolean(val);
            return 1;
        }
    }
    
    private class FetchWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            // The underscore name is how Lua reaches the SDK's RewardedVideo.fetch, since the
            // library table is flat.
            return "RewardedVideo_fetch";
        }
        
        @Override
        public int invoke(LuaState L) {
			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (null == activity) { return 0; }
			AdBuddiz.RewardedVideo.fetch(activity);
            return 0;
        }
    }
    
    private class ShowWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "RewardedVideo_show";
        }
        
        @Override
        public int invoke(LuaState L) {
			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (null == activity) { return 0; }
			AdBuddiz.RewardedVideo.show(activity);
            return 0;
        }
    }
    
    private class IsReadyToShowWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "RewardedVideo_isReadyToShow";
        }
        
        @Override
        public int invoke(LuaState L) {
			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (null == activity) {
                return 0;
            }
			// Unlike isReadyToShowAd, this takes no argument. With an activity present it pushes
			// exactly one boolean.
			boolean val = AdBuddiz.RewardedVideo.isReadyToShow(activity);
			L.pushBoolean(val);
            return 1;
        }
    }
    
    private class SetUserIdWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "RewardedVideo_setUserId";
        }
        
        @Override
        public int invoke(LuaState L) {
			// A missing argument, or any case where checkString throws, sets the user id to this
			// literal instead of raising a Lua error.
			String user = "unknown";
			try {
				user = L.checkString(1);
			} catch (Exception e) {}
			AdBuddiz.RewardedVideo.setUserId(user);
            return 0;
        }
    }
    
    private class ToastWrapper implements NamedJavaFunction {
    
        @Override
        public String getName() {
            return "toast";
        }

        @Override
        public int invoke(LuaState L) {
            // final so the Runnable below can capture it.
            final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            
            if (null != activity) {
                // message falls back to the text "nil" when checkString throws, so a toast is
                // still shown.
                String message = "nil";
                try {
                    message = L.checkString( 1 );
                } catch (Exception e) {}
                final String finalMessage = message;
    
                // An Android Toast must be created and shown on the UI thread, so the work is
                // posted there. invoke returns at once, before the toast appears.
                activity.runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText( activity, finalMessage, Toast.LENGTH_SHORT ).show();
                    }
                } );
            }
        
            return 0;
        }
    }


}
