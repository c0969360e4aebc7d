/*
 * Gives each Robolectric test the clean static state that a newly started app process would have,
 * then starts activities and drives queued work until it finishes. start clears WorkManager's
 * singleton, FileProvider's root cache and the ActivityList globals, and opens the app database
 * for the new Application, so it must run before any open call. open, until and the tests' own
 * polling loops all rest on idle. idle drains the main looper and waits until the AsyncTask pool
 * has no work left.
 */
package at.outliner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import androidx.core.content.FileProvider;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** The Android host's part for the tests: WorkManager as the manifest's InitializationProvider sets it up, and activity starts. */
public final class Host {
    private Host() {
    }

    /** Initialises WorkManager for this test's Application. */
    public static Context start() {
        Context context = RuntimeEnvironment.getApplication();
        try {
            // Clearing the delegate and the private static default instance by reflection lets
            // WorkManager.initialize further down run again for each test's Application. Without
            // this, a WorkManager tied to an earlier test's Application would be left over.
            WorkManagerImpl.setDelegate(null);
            Field instance = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            // FileProvider keeps the roots it read in a static cache; a new process starts without them.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // The reflected fields are private to the libraries, so a missing field ends setup
            // here with an exception instead of carrying state into the next test.
            throw new IllegalStateException(e);
        }
        WorkManager.initialize(context, new Configuration.Builder().build());
        // The app keeps one static database connection; this test's Application gets a new database file.
        new TreepadDatabase(context).openDatabase().close();
        // a new process starts without the outline screen's last activity and clipboard
        ActivityList.globalActivity = null;
        ActivityList.globalCopyPasteList = null;
        return context;
    }

    /** Starts an activity as the system would, and lets its main-thread work run. */
    public static <T extends Activity> T open(Class<T> activityClass, Intent intent) {
        // setup() takes the activity through create, start, postCreate and resume, and visible()
        // attaches its window, so views can be found and clicked right away.
        T activity = Robolectric.buildActivity(activityClass, intent).setup().visible().get();
        idle();
        return activity;
    }

    /** Runs the main looper until the condition holds, for at most 30 seconds; tells whether it came. */
    public static boolean until(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // The condition is checked before any idling, so a condition that already holds returns
        // true at once.
        while (!condition.call()) {
            // Returns false instead of throwing, so the caller decides what a timeout means.
            if (System.currentTimeMillis() > end) return false;
            idle();
        }
        return true;
    }

    /** Runs what the main looper has queued until it and the AsyncTask threads have been quiet a while (30 seconds at most). */
    public static void idle() {
        // The cast relies on the AsyncTask executor being a ThreadPoolExecutor, which is what
        // exposes the active count and the queue used below.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 30000;
        // quiet counts checks in a row that found nothing pending. Three of them, about 150 ms of
        // sleeps, end the loop, and any busy check sets it back to zero. The 30-second deadline
        // ends the loop even if work never settles.
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            try {
                // The pause gives background threads time to finish and post their results to the
                // main looper.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            boolean busy = tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle();
            quiet = busy ? 0 : quiet + 1;
        }
        // A last drain runs anything posted after the final check, and also on a deadline exit.
        ShadowLooper.idleMainLooper();
    }
}
