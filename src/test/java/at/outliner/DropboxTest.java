package at.outliner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import app.util.AppUtil;
import com.dropbox.core.android.AuthActivity;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import local.DropboxServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Dropbox jobs through the program's own code, against the local stand-in of the Dropbox servers. */
@RunWith(RobolectricTestRunner.class)
public class DropboxTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private DropboxServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = Host.start();
        server = DropboxServer.start(folder.newFolder("dropbox"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void linkingThroughThePreferenceStoresTheCredentialAndCreatesTheFolders() throws Exception {
        ActivityController<PreferencesEdit> prefs = Robolectric.buildActivity(PreferencesEdit.class).setup();
        click(prefs.get(), "addDropboxAccount");
        signInAsBrowser(prefs.get());
        prefs.pause().resume();
        waitFor(() -> server.fileOf("/opml").isDirectory());
        Host.idle();

        assertNotNull(AppUtil.loadDropboxCredential(context));
        assertTrue(server.fileOf("/bonsai").isDirectory() && server.fileOf("/treepad").isDirectory());
        assertEquals(context.getString(R.string.prefsDropboxAccountAdded), ShadowToast.getTextOfLatestToast());
    }

    /** Clicks a preference as a tap on its row does. */
    static void click(PreferencesEdit activity, String key) throws Exception {
        Preference preference = activity.getPreferenceScreen().findPreference(key);
        java.lang.reflect.Method performClick = Preference.class.getDeclaredMethod("performClick", PreferenceScreen.class);
        performClick.setAccessible(true);
        performClick.invoke(preference, activity.getPreferenceScreen());
        Host.idle();
    }

    /**
     * The user's part in the browser: the SDK's AuthActivity, started by the app, opens the sign-in page;
     * the page's redirect to the app's scheme is handed back to AuthActivity, which trades the code for a token.
     */
    static void signInAsBrowser(Activity starter) throws Exception {
        Intent start = shadowOf(starter).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), start.getComponent().getClassName());
        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, start).setup();
        Host.idle();
        Intent browser = shadowOf(auth.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        String redirect = page.getHeaderField("Location");
        auth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
        Host.idle();
        assertTrue(auth.get().isFinishing());
    }

    interface Condition {
        boolean met() throws Exception;
    }

    static void waitFor(Condition condition) throws Exception {
        for (int i = 0; i < 200 && !condition.met(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.met());
    }
}
