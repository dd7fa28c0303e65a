/*
 * Each test works against a fresh activity, and the shared Lua state reaches the tests through a
 * runtime listener that is registered once. When the runtime loads, that listener stores the state
 * in a static field before main.lua runs. The tests then run Lua chunks through lua(). They read
 * results in three ways: events() drains the main looper and empties the Lua events table, log()
 * takes the messages under the SDK's tag, and shownView() reads the text of the latest dialog.
 * Setup clears both the events and the logs, so each assertion sees only what that test caused.
 */
package plugin.adbuddiz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.naef.jnlua.LuaState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/**
 * Each test runs a main.lua in the stand-in CoronaActivity, which requires the plug-in and records
 * every event as "value detail"; then it runs Lua chunks in the app's state. The ad SDK keeps its
 * state for the process, so each test sets what it relies on.
 */
@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
    /**
     * Concatenating nil fails in Lua, so every event the plug-in dispatches must carry value and
     * detail. An empty detail leaves a trailing space, which is why expected strings read
     * "didCacheAd ".
     */
    private static final String MAIN = "ads = require 'plugin.adbuddiz'\n"
            + "events = {}\n"
            + "local function record(e) events[#events + 1] = e.value .. ' ' .. e.detail end\n"
            + "Runtime:addEventListener('AdBuddizEvent', record)\n"
            + "Runtime:addEventListener('AdBuddizRewardedVideoEvent', record)\n";
    /**
     * The listener replaces this each time a runtime loads, so it holds the state of the activity
     * built most recently.
     */
    private static LuaState lua;
    private ActivityController<CoronaActivity> app;

    static {
        // Only onLoaded matters here. The stub activity calls it before running main.lua, so the
        // state is ready for chunks that use the globals ads and events.
        CoronaEnvironment.addRuntimeListener(new CoronaRuntimeListener() {
            public void onLoaded(CoronaRuntime runtime) { lua = runtime.getLuaState(); }
            public void onStarted(CoronaRuntime runtime) {}
            public void onSuspended(CoronaRuntime runtime) {}
            public void onResumed(CoronaRuntime runtime) {}
            public void onExiting(CoronaRuntime runtime) {}
        });
    }

    @Before
    public void start() throws Exception {
        // The stub activity runs main.lua with dofile on the path given in the "main" extra, so
        // the script has to exist as a real file.
        File main = File.createTempFile("main", ".lua");
        Files.write(main.toPath(), MAIN.getBytes());
        app = Robolectric.buildActivity(CoronaActivity.class, new Intent().putExtra("main", main.getPath())).setup();
        // Drains startup work and throws away any events and logs from it, such as caching on
        // resume, so each test starts empty.
        events();
        ShadowLog.reset();
    }

    /**
     * Returns only the chunk's first result as text. A number such as 12 comes back as "12", while
     * nil or a boolean gives null, which is why the tests wrap values in tostring. A Lua error
     * surfaces as an exception and fails the test.
     */
    private String lua(String chunk) {
        lua.load(chunk, "=test");
        lua.call(0, 1);
        return lua.toString(-1);
    }

    /** Runs the main looper to its end, delayed tasks included, and takes the events so far. */
    private String events() {
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        // Joins the recorded events with commas, so two events read "didCacheAd ,didShowAd ", and
        // then empties the table for the next call.
        return lua("local e = table.concat(events, ',') events = {} return e");
    }

    /**
     * Each message is followed by a comma, for example "ad cached,". Resetting afterwards means
     * the next call sees only newer messages.
     */
    private String log() {
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdBuddiz")) {
            log.append(item.msg).append(',');
        }
        ShadowLog.reset();
        return log.toString();
    }

    /**
     * setContentView puts the stub's TextView as the only child of the android.R.id.content frame,
     * so child 0 is the ad's text view.
     */
    private TextView shownView() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (TextView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Counts every key of the module table, so a non-function field or any count other than twelve
     * fails.
     */
    @Test
    public void requireGivesTheTwelveFunctions() {
        assertEquals("12", lua("local n = 0 for _, f in pairs(ads) do n = n + 1 assert(type(f) == 'function') end return n"));
    }

    /**
     * Showing consumes the cached ad, so the test caches again before the second show, and
     * readiness for 'menu' turns false afterwards. Test mode gives the "Test ad" text, with the
     * placement appended after a space.
     */
    @Test
    public void adIsCachedShownClickedAndHidden() {
        lua("ads.setAndroidPublisherKey('key') ads.setTestModeActive() ads.cacheAds()");
        assertEquals("true", lua("return tostring(ads.isReadyToShowAd())"));
        lua("ads.showAd()");
        assertEquals("Test ad", shownView().getText().toString());
        lua("ads.cacheAds()");
        assertEquals("true", lua("return tostring(ads.isReadyToShowAd('menu'))"));
        lua("ads.showAd('menu')");
        assertEquals("false", lua("return tostring(ads.isReadyToShowAd('menu'))"));
        assertEquals("Test ad menu", shownView().getText().toString());
        shownView().performClick();
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals("didCacheAd ,didShowAd ,didCacheAd ,didShowAd ,didClick ,didHideAd ", events());
    }

    /**
     * The delayed completion runs inside events(). It dismisses the dialog without reporting
     * didNotComplete and logs the reward for the user id that was set.
     */
    @Test
    public void videoIsFetchedShownAndRewarded() {
        lua("ads.setLogLevel() ads.setAndroidPublisherKey('key') ads.RewardedVideo_setUserId('ann') ads.RewardedVideo_fetch()");
        assertEquals("true", lua("return tostring(ads.RewardedVideo_isReadyToShow())"));
        lua("ads.RewardedVideo_show()");
        assertEquals("false", lua("return tostring(ads.RewardedVideo_isReadyToShow())"));
        assertEquals("didFetch ,didComplete ", events());
        assertEquals(false, ShadowDialog.getLatestDialog().isShowing());
        assertEquals(true, log().contains("reward goes to user ann"));
    }

    /**
     * Dismissing the dialog before the delayed completion runs cancels it, so didNotComplete
     * arrives instead of didComplete.
     */
    @Test
    public void videoClosedEarlyDoesNotComplete() {
        lua("ads.setAndroidPublisherKey('key') ads.RewardedVideo_fetch() ads.RewardedVideo_show()");
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals("didFetch ,didNotComplete ", events());
    }

    /**
     * Setting only the iOS key leaves the Android key empty, so both calls fail with
     * MISSING_PUBLISHER_KEY. A second show after a single cache fails with NO_AD_CACHED. The first
     * video's didComplete comes last because it waits on the looper.
     */
    @Test
    public void failuresArriveWithTheErrorNameAsDetail() {
        lua("ads.setAndroidPublisherKey('') ads.setIOSPublisherKey('key') ads.showAd() ads.RewardedVideo_fetch()");
        lua("ads.setAndroidPublisherKey('key') ads.cacheAds() ads.showAd() ads.showAd()");
        lua("ads.RewardedVideo_fetch() ads.RewardedVideo_show() ads.RewardedVideo_show()");
        assertEquals("didFailToShowAd MISSING_PUBLISHER_KEY,didFail MISSING_PUBLISHER_KEY,"
                + "didCacheAd ,didShowAd ,didFailToShowAd NO_AD_CACHED,didFetch ,didFail NO_VIDEO_FETCHED,didComplete ", events());
    }

    /**
     * With no arguments, the key becomes TEST_PUBLISHER_KEY, the user becomes "unknown" and the
     * toast text becomes "nil", while setLogLevel() lets info messages through.
     */
    @Test
    public void missingArgumentsTakeTheirDefaults() {
        lua("ads.setLogLevel() ads.setAndroidPublisherKey() ads.RewardedVideo_setUserId() ads.toast()");
        assertEquals("nil", ShadowToast.getTextOfLatestToast());
        lua("ads.RewardedVideo_fetch() ads.RewardedVideo_show()");
        events();
        assertEquals("publisher key TEST_PUBLISHER_KEY,video fetched,video shown,video complete, reward goes to user unknown,", log());
        lua("ads.toast('hello')");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The setLogLevel call and the chunk are joined without a space, which is still valid Lua.
     * 'Error' keeps only the failure message. Neither 'Silent' nor the 'Loud' that follows it lets
     * anything through, and true logs all four messages.
     */
    @Test
    public void logLevelLetsThroughWhatItNames() {
        String both = "ads.setAndroidPublisherKey('key') ads.cacheAds() ads.setAndroidPublisherKey('') ads.cacheAds()";
        lua("ads.setLogLevel('Error')" + both);
        assertEquals("missing publisher key,", log());
        lua("ads.setLogLevel('Silent')" + both + " ads.setLogLevel('Loud')" + both);
        assertEquals("", log());
        lua("ads.setLogLevel(true)" + both);
        assertEquals("publisher key key,ad cached,publisher key ,missing publisher key,", log());
    }

    /**
     * Once a key is set, a pause followed by a resume makes the plug-in cache again, which yields
     * one didCacheAd.
     */
    @Test
    public void adsAreCachedAgainOnResume() {
        lua("ads.setAndroidPublisherKey('key')");
        app.pause().resume();
        assertEquals("didCacheAd ", events());
    }

    /**
     * The stub activity clears itself on destroy. The extra parentheses keep exactly one result,
     * so tostring gets nil even if a function returns nothing.
     */
    @Test
    public void readinessIsNilWithoutAnActivity() {
        app.pause().stop().destroy();
        assertEquals("nil nil", lua("return tostring((ads.isReadyToShowAd())) .. ' ' .. tostring((ads.RewardedVideo_isReadyToShow()))"));
    }

    /**
     * The event name lands in the name field, and a null map gives a table with no other fields.
     */
    @Test
    public void sendRuntimeEventBuildsTheEventTable() {
        lua("Runtime:addEventListener('Test', function(e) last = e end)");
        LuaLoader.sendRuntimeEvent(lua, "Test", Collections.singletonMap("value", "v"));
        assertEquals("Test v", lua("return last.name .. ' ' .. last.value"));
        LuaLoader.sendRuntimeEvent(lua, "Test", null);
        assertEquals("Test nil", lua("return last.name .. ' ' .. tostring(last.value)"));
    }
}
