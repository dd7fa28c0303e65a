/*
 * Runs an app's main.lua in the Corona activity under Robolectric, taking the path from the "main"
 * system property (example/main.lua when unset), lets its queued work run, then closes the
 * activity down.
 */
package plugin.adbuddiz;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ansca.corona.CoronaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts an app: mvn -q test -Dtest=ExampleApp [-Dmain=path/to/main.lua] */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    @Test
    public void run() {
        // Sends Android log output to standard output, so the app's and the ad SDK's log lines
        // appear in the console.
        ShadowLog.stream = System.out;
        Intent intent = new Intent().putExtra("main", System.getProperty("main", "example/main.lua"));
        ActivityController<CoronaActivity> app = Robolectric.buildActivity(CoronaActivity.class, intent).setup();
        // Runs delayed tasks as well, so work such as the five-second video completion finishes
        // before teardown.
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        app.pause().stop().destroy();
    }
}
