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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import android.app.AlertDialog;
import android.widget.ListView;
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
        org.robolectric.shadows.ShadowLog.stream = System.out;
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

    @Test
    public void opmlOutlineDownloadsWhenOpenedAndUploadsWhenSaved() throws Exception {
        linkAccount();
        server.store("/opml/Notes.opml", opml("Alpha", "Beta"));
        long outlineId = createOutline("Notes", "opmlDropBox");

        ActivityController<ActivityList> list = openList("Notes");
        assertEquals("Alpha", row(list.get(), 0));
        assertEquals(server.revisionOf("/opml/Notes.opml"), outline(outlineId).getSyncInfo());

        String downloaded = server.revisionOf("/opml/Notes.opml");
        moveFirstRowDown(list);
        waitFor(() -> !downloaded.equals(server.revisionOf("/opml/Notes.opml")));
        String uploaded = new String(java.nio.file.Files.readAllBytes(server.fileOf("/opml/Notes.opml").toPath()), "UTF-8");
        assertTrue(uploaded.indexOf("Beta") < uploaded.indexOf("Alpha"));
        waitFor(() -> server.revisionOf("/opml/Notes.opml").equals(outline(outlineId).getSyncInfo()));
    }

    // ---- the user's steps and what the tests look at ----

    /** Links the account as the user does: the preference, the browser's sign-in, back in the app. */
    void linkAccount() throws Exception {
        ActivityController<PreferencesEdit> prefs = Robolectric.buildActivity(PreferencesEdit.class).setup();
        click(prefs.get(), "addDropboxAccount");
        signInAsBrowser(prefs.get());
        prefs.pause().resume();
        waitFor(() -> server.fileOf("/opml").isDirectory());
        prefs.pause().stop().destroy();
        Host.idle();
    }

    long createOutline(String name, String syncType) {
        TreepadDatabase db = new TreepadDatabase(context).openDatabase();
        OutlineSettings outline = new OutlineSettings();
        outline.setOutlineName(name);
        outline.setSyncFl(syncType);
        return db.insertOutline(outline);
    }

    OutlineSettings outline(long outlineId) {
        return new TreepadDatabase(context).openDatabase().getOutline(outlineId);
    }

    /** Taps the outline's row in the outline list, which starts the outline's screen. */
    static Intent tapOutline(String name) throws Exception {
        OutlineList outlines = Host.open(OutlineList.class, new Intent(Intent.ACTION_MAIN));
        ListView view = outlines.findViewById(R.id.outlineList);
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            if (name.equals(((OutlineSettings) view.getAdapter().getItem(i)).getOutlineName())) {
                view.performItemClick(view.getAdapter().getView(i, null, view), i, view.getAdapter().getItemId(i));
            }
        }
        Host.idle();
        return shadowOf(outlines).getNextStartedActivity();
    }

    /** Opens the outline from the outline list and waits for its sync and load. */
    static ActivityController<ActivityList> openList(String name) throws Exception {
        Intent intent = tapOutline(name);
        ActivityController<ActivityList> list = Robolectric.buildActivity(ActivityList.class, intent).setup().visible();
        idleUntil(() -> list.get().getListView().getAdapter().getCount() > 0);
        return list;
    }

    static String row(ActivityList list, int position) {
        return ((ActivityItem) list.getListView().getAdapter().getItem(position)).getActivityName();
    }

    /** Long-presses the first row, picks "move down" in its context menu, and leaves the screen. */
    static void moveFirstRowDown(ActivityController<ActivityList> list) throws Exception {
        ListView view = list.get().getListView();
        view.getChildAt(0).performLongClick();
        Host.idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().contains(list.get().getString(R.string.moveDown))) {
                items.performItemClick(items.getChildAt(i), i, items.getAdapter().getItemId(i));
            }
        }
        Host.idle();
        list.pause();
        Host.idle();
    }

    static byte[] opml(String... names) throws Exception {
        StringBuilder body = new StringBuilder();
        for (String name : names) {
            body.append("<outline text=\"").append(name).append("\"/>");
        }
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><opml version=\"2.0\"><head><title>Notes</title></head><body>"
                + body + "</body></opml>").getBytes("UTF-8");
    }

    static void idleUntil(Condition condition) throws Exception {
        for (int i = 0; i < 100 && !condition.met(); i++) {
            Host.idle();
        }
        assertTrue(condition.met());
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
