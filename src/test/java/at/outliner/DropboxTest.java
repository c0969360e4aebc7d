/*
 * Drives Dropbox linking, outline sync, conflict handling, failure marking and backups through the
 * app's own activities, preferences and receivers under Robolectric. Each test gets a
 * DropboxServer serving a fresh temporary folder. The tests act as the user does: they click
 * preferences, tap outline rows and long-press list rows. They then check the server's files and
 * revisions, the credential kept by AppUtil, the outline's sync info in TreepadDatabase, toasts
 * and notifications. Uploads and downloads finish asynchronously, so server state is always
 * checked through waitFor or idleUntil. Sync tests call linkAccount first, because it stores the
 * credential and creates the folders the later waits rely on.
 */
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
import android.app.Notification;
import android.app.NotificationManager;
import android.preference.PreferenceManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import android.net.NetworkCapabilities;
import java.util.ArrayList;
import android.widget.ListView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Dropbox jobs through the program's own code, against the local stand-in of the Dropbox servers. */
@RunWith(RobolectricTestRunner.class)
public class DropboxTest {
    /**
     * The server's "dropbox" folder lives under this per-test root, so a server restarted on new
     * File(folder.getRoot(), "dropbox") sees the same files as the one it replaces.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Reassigned by tests that stop and restart the server, so tearDown stops whichever instance
     * is current.
     */
    private DropboxServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = Host.start();
        server = DropboxServer.start(folder.newFolder("dropbox"));
    }

    @After
    public void tearDown() {
        // Tests that stop the server start a new one on the same folder before they end, so this
        // call meets a started instance.
        server.stop();
    }

    @Test
    public void linkingThroughThePreferenceStoresTheCredentialAndCreatesTheFolders() throws Exception {
        ActivityController<PreferencesEdit> prefs = Robolectric.buildActivity(PreferencesEdit.class).setup();
        click(prefs.get(), "addDropboxAccount");
        signInAsBrowser(prefs.get());
        // Pausing and resuming stands for the user coming back from the browser; the next line
        // waits for the /opml folder, so linking finishes only after this return.
        prefs.pause().resume();
        waitFor(() -> server.fileOf("/opml").isDirectory());
        Host.idle();

        assertNotNull(AppUtil.loadDropboxCredential(context));
        assertTrue(server.fileOf("/bonsai").isDirectory() && server.fileOf("/treepad").isDirectory());
        assertEquals(context.getString(R.string.prefsDropboxAccountAdded), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unlinkingRemovesTheCredential() throws Exception {
        linkAccount();
        ActivityController<PreferencesEdit> prefs = Robolectric.buildActivity(PreferencesEdit.class).setup();
        click(prefs.get(), "unlinkDropboxAccount");

        assertNull(AppUtil.loadDropboxCredential(context));
        // Once the credential is gone, the client factory returns null when its last argument is
        // false.
        assertNull(AppUtil.createDropboxClient("at.ff.outliner", context, false));
    }

    @Test
    public void openingADropboxOutlineWhileUnlinkedLinksTheAccount() throws Exception {
        createOutline("Plan", "opmlDropBox");
        ActivityController<OutlineList> outlines = Robolectric.buildActivity(OutlineList.class, new Intent(Intent.ACTION_MAIN)).setup().visible();
        Host.idle();
        // Tapping a Dropbox-synced outline while no account is linked starts the SDK's
        // AuthActivity from the outline list, so the sign-in below takes the outline list as its
        // starter.
        tapOutline(outlines.get(), "Plan");
        signInAsBrowser(outlines.get());
        outlines.pause().resume();
        waitFor(() -> server.fileOf("/opml").isDirectory());

        assertNotNull(AppUtil.createDropboxClient("at.ff.outliner", context, false));
    }

    @Test
    public void bonsaiOutlineSyncsThroughDropbox() throws Exception {
        syncsThroughDropbox("bonsaiDropBox", "/bonsai/Plan.OTL");
    }

    @Test
    public void treepadOutlineSyncsThroughDropbox() throws Exception {
        syncsThroughDropbox("treepadDropBox", "/treepad/Plan.hjt");
    }

    @Test
    public void treelineOutlineSyncsThroughDropbox() throws Exception {
        syncsThroughDropbox("treelineDropBox", "/treeline/Plan.trln");
    }

    @Test
    public void opmlOutlineSyncsThroughDropbox() throws Exception {
        syncsThroughDropbox("opmlDropBox", "/opml/Plan.opml");
    }

    /**
     * First open: the file is not on Dropbox yet, so the outline is uploaded. Then another device changes the
     * file: opening the outline again downloads it. Then the user changes the outline: leaving it uploads it.
     */
    void syncsThroughDropbox(String syncType, String path) throws Exception {
        linkAccount();
        long outlineId = createOutline("Plan", syncType, "Alpha", "Beta");
        ActivityController<ActivityList> list = openList("Plan");
        // getSyncInfo holds the revision of the outline's last sync; once it equals the server's
        // current revision, the first upload is done.
        waitFor(() -> server.revisionOf(path) != null && server.revisionOf(path).equals(outline(outlineId).getSyncInfo()));

        Thread.sleep(1100); // a later change: the sync compares file times in whole seconds
        // Plays another device: rewriting the file gives it a new revision and a later time than
        // the outline's last sync.
        server.store(path, read(path).replace("Alpha", "Gamma").getBytes("UTF-8"));
        // The full stop-restart cycle re-enters the outline, which runs the download check; the
        // wait ends when the changed first row shows.
        list.pause().stop().restart().start().resume();
        idleUntil(() -> "Gamma".equals(row(list.get(), 0)));
        assertEquals(server.revisionOf(path), outline(outlineId).getSyncInfo());

        // Moving Gamma below Beta and leaving the screen uploads the outline, so in the server's
        // file Beta must come before Gamma.
        moveFirstRowDown(list);
        waitFor(() -> read(path).indexOf("Beta") < read(path).indexOf("Gamma"));
        waitFor(() -> server.revisionOf(path).equals(outline(outlineId).getSyncInfo()));
        assertNotNull(notification(R.string.dropBoxUploadSuccessful));
    }

    @Test
    public void firstSyncOfAFilledOutlineDoesNotImportTheDropboxFile() throws Exception {
        linkAccount();
        // The file is on the server before the outline has ever synced, while the outline already
        // holds rows.
        server.store("/opml/Plan.opml", opml("Gamma"));
        createOutline("Plan", "opmlDropBox", "Alpha", "Beta");
        ActivityController<ActivityList> list = openList("Plan");

        // The local rows survive unchanged (Alpha first, two rows in all), and the toast tells the
        // user the file was not imported.
        assertEquals("Alpha", row(list.get(), 0));
        assertEquals(2, list.get().getListView().getAdapter().getCount());
        assertEquals(context.getString(R.string.noFirstSyncImport), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void conflictedCopyKeepsTheOtherDevicesFileAndOverwriteReplacesIt() throws Exception {
        linkAccount();
        createOutline("Plan", "opmlDropBox", "Alpha", "Beta");
        ActivityController<ActivityList> list = openList("Plan");
        waitFor(() -> server.revisionOf("/opml/Plan.opml") != null);
        // Set after the first upload, so only the next upload sees the conflicting change stored
        // on the next line.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("dropboxConflictResolution", "conflictedCopy").commit();
        server.store("/opml/Plan.opml", opml("Other"));

        moveFirstRowDown(list);
        // With conflictedCopy, the server keeps the other device's Plan.opml and the local version
        // is written beside it as "Plan (conflicted copy).opml".
        waitFor(() -> server.revisionOf("/opml/Plan (conflicted copy).opml") != null);
        assertTrue(read("/opml/Plan.opml").contains("Other"));
        assertTrue(read("/opml/Plan (conflicted copy).opml").contains("Alpha"));

        // With overwrite, the next upload replaces the server's file even though it changed again.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("dropboxConflictResolution", "overwrite").commit();
        server.store("/opml/Plan.opml", opml("Other", "Again"));
        // moveFirstRowDown left the list paused, so it is resumed before the second move.
        list.resume();
        moveFirstRowDown(list);
        waitFor(() -> read("/opml/Plan.opml").contains("Alpha"));
    }

    @Test
    public void failedUploadIsMarkedAndRetriedWhenTheOutlineIsOpenedAgain() throws Exception {
        linkAccount();
        long outlineId = createOutline("Plan", "opmlDropBox", "Alpha", "Beta");
        ActivityController<ActivityList> list = openList("Plan");
        waitFor(() -> server.revisionOf("/opml/Plan.opml") != null);
        String revision = server.revisionOf("/opml/Plan.opml");
        // With the server down, the upload triggered by leaving the list fails.
        server.stop();

        moveFirstRowDown(list);
        // A failed upload keeps the last revision and appends "-failed": revision R becomes
        // "R-failed", which marks the outline for a retry.
        waitFor(() -> (revision + "-failed").equals(outline(outlineId).getSyncInfo()));
        assertNotNull(notification(R.string.dropBoxUploadFailedShort));

        server = DropboxServer.start(new File(folder.getRoot(), "dropbox"));
        // Reopening the outline with the server back retries the upload; after the one move, Beta
        // precedes Alpha in the file.
        list.stop().restart().start().resume();
        waitFor(() -> read("/opml/Plan.opml").indexOf("Beta") < read("/opml/Plan.opml").indexOf("Alpha"));
        waitFor(() -> server.revisionOf("/opml/Plan.opml").equals(outline(outlineId).getSyncInfo()));
    }

    @Test
    public void failedDownloadIsNotifiedAndKeepsTheOutline() throws Exception {
        linkAccount();
        long outlineId = createOutline("Plan", "opmlDropBox", "Alpha");
        // Stopped before opening, so the download check on open fails while the outline still has
        // its local row.
        server.stop();
        ActivityController<ActivityList> list = openList("Plan");

        assertEquals("Alpha", row(list.get(), 0));
        // The sync info stays null because the outline never completed a sync.
        assertNull(outline(outlineId).getSyncInfo());
        assertNotNull(notification(R.string.dropBoxDownloadFailedShort));
        assertEquals(context.getString(R.string.dropBoxDownloadFailed), ShadowToast.getTextOfLatestToast());
        // Restarted so tearDown has a running server to stop.
        server = DropboxServer.start(new File(folder.getRoot(), "dropbox"));
    }

    @Test
    public void backupIsUploadedToDropbox() throws Exception {
        Host.open(OutlineList.class, new Intent(Intent.ACTION_MAIN));
        linkAccount();
        ActivityController<PreferencesEdit> prefs = Robolectric.buildActivity(PreferencesEdit.class).setup();
        // The first click sets the backupToDropbox preference; the second starts BackupRestore,
        // which Robolectric only records, so it is built from the recorded intent.
        click(prefs.get(), "backupToDropbox");
        click(prefs.get(), "backup");
        Robolectric.buildActivity(BackupRestore.class, shadowOf(prefs.get()).getNextStartedActivity()).setup();

        // The backup file name ends with the device model, so the path follows
        // android.os.Build.MODEL.
        waitFor(() -> server.revisionOf("/backup/outliner.backup." + android.os.Build.MODEL) != null);
        assertTrue(server.fileOf("/backup/outliner.backup." + android.os.Build.MODEL).length() > 0);
    }

    @Test
    public void scheduledBackupChainUploadsToDropbox() throws Exception {
        Host.open(OutlineList.class, new Intent(Intent.ACTION_MAIN));
        linkAccount();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("backupToDropbox", true).commit();
        // the host's part: the device is on a network, which WorkManager's network constraint waits for
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network as the active network.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // A validated capability on the active network completes the host's network state.
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // Delivering the backup schedule action directly runs the same chain the scheduled alarm
        // would.
        new AlarmReceiver().onReceive(context, new Intent("at.ff.outliner.BackupScheduleAction"));

        waitFor(() -> server.revisionOf("/backup/outliner.backup." + android.os.Build.MODEL) != null);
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

    /**
     * Writes the outline and its rows straight to the database, bypassing the UI. Each row's
     * position is the list size before it is added, so rows get 0, 1, 2… in argument order.
     * Returns the id that outline() reads back.
     */
    long createOutline(String name, String syncType, String... rows) {
        TreepadDatabase db = new TreepadDatabase(context).openDatabase();
        OutlineSettings outline = new OutlineSettings();
        outline.setOutlineName(name);
        outline.setSyncFl(syncType);
        long outlineId = db.insertOutline(outline);
        ArrayList<ActivityItem> items = new ArrayList<>();
        for (String row : rows) {
            ActivityItem item = new ActivityItem(row);
            item.setOutlineId(outlineId);
            item.setRowPos(items.size());
            items.add(item);
        }
        db.replaceAllActivities(outlineId, items);
        return outlineId;
    }

    /**
     * Reads the server's copy as UTF-8; a missing file throws, and inside a Condition that
     * exception leaves waitFor at once, so callers only read paths that already exist.
     */
    String read(String path) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(server.fileOf(path).toPath()), "UTF-8");
    }

    /**
     * Returns the first posted notification whose content title equals the given string resource,
     * or null if none matches.
     */
    Notification notification(int title) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (context.getString(title).equals(shadowOf(notification).getContentTitle().toString())) {
                return notification;
            }
        }
        return null;
    }

    /**
     * Opens the database for each read, so the result reflects what background sync has written
     * since.
     */
    OutlineSettings outline(long outlineId) {
        return new TreepadDatabase(context).openDatabase().getOutline(outlineId);
    }

    /** Taps the outline's row in the outline list. */
    static void tapOutline(OutlineList outlines, String name) throws Exception {
        ListView view = outlines.findViewById(R.id.outlineList);
        // Every row whose name matches is clicked; the loop does not stop at the first match.
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            if (name.equals(((OutlineSettings) view.getAdapter().getItem(i)).getOutlineName())) {
                view.performItemClick(view.getAdapter().getView(i, null, view), i, view.getAdapter().getItemId(i));
            }
        }
        Host.idle();
    }

    /** Opens the outline from the outline list and waits for its sync and load. */
    static ActivityController<ActivityList> openList(String name) throws Exception {
        OutlineList outlines = Host.open(OutlineList.class, new Intent(Intent.ACTION_MAIN));
        tapOutline(outlines, name);
        // Robolectric records started activities instead of launching them, so the list activity
        // is built from the recorded intent.
        Intent intent = shadowOf(outlines).getNextStartedActivity();
        ActivityController<ActivityList> list = Robolectric.buildActivity(ActivityList.class, intent).setup().visible();
        // The outline's rows load asynchronously after the sync check, so the caller gets the list
        // only once rows are present.
        idleUntil(() -> list.get().getListView().getAdapter().getCount() > 0);
        return list;
    }

    static String row(ActivityList list, int position) {
        return ((ActivityItem) list.getListView().getAdapter().getItem(position)).getActivityName();
    }

    /** Long-presses the first row, picks "move down" in its context menu, and leaves the screen. */
    static void moveFirstRowDown(ActivityController<ActivityList> list) throws Exception {
        ListView view = list.get().getListView();
        // Rows exist as child views only after layout, so the long-press waits for them.
        idleUntil(() -> view.getChildCount() > 0);
        view.getChildAt(0).performLongClick();
        Host.idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // The context menu is matched by the text of the moveDown string, not by position.
            if (items.getAdapter().getItem(i).toString().contains(list.get().getString(R.string.moveDown))) {
                items.performItemClick(items.getChildAt(i), i, items.getAdapter().getItemId(i));
            }
        }
        Host.idle();
        // Leaving the screen is what the sync tests wait on to upload the changed outline.
        list.pause();
        Host.idle();
    }

    static byte[] opml(String... names) throws Exception {
        StringBuilder body = new StringBuilder();
        for (String name : names) {
            // Names go into the attribute as-is, so callers pass plain words.
            body.append("<outline text=\"").append(name).append("\"/>");
        }
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><opml version=\"2.0\"><head><title>Notes</title></head><body>"
                + body + "</body></opml>").getBytes("UTF-8");
    }

    /**
     * Idles at most 100 times, then asserts once more, so a condition that never holds fails the
     * test instead of hanging it.
     */
    static void idleUntil(Condition condition) throws Exception {
        for (int i = 0; i < 100 && !condition.met(); i++) {
            Host.idle();
        }
        assertTrue(condition.met());
    }

    /** Clicks a preference as a tap on its row does. */
    static void click(PreferencesEdit activity, String key) throws Exception {
        Preference preference = activity.getPreferenceScreen().findPreference(key);
        // Preference.performClick(PreferenceScreen) is not public, so it is called through
        // reflection to run the same click handling a tap triggers.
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
        // The app must have started the SDK's AuthActivity, not some other screen.
        assertEquals(AuthActivity.class.getName(), start.getComponent().getClassName());
        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, start).setup();
        Host.idle();
        Intent browser = shadowOf(auth.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Redirects are not followed, so the 302's Location header, the redirect to the app's
        // scheme, can be read.
        HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        String redirect = page.getHeaderField("Location");
        // Delivering the redirect as a new intent is how the browser returns to AuthActivity.
        auth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
        Host.idle();
        // AuthActivity finishes once it has handled the redirect.
        assertTrue(auth.get().isFinishing());
    }

    interface Condition {
        /**
         * May throw; waitFor and idleUntil do not catch, so the exception fails the test at once.
         */
        boolean met() throws Exception;
    }

    /**
     * Same bounded loop as idleUntil: up to 100 idles, then a final assert.
     */
    static void waitFor(Condition condition) throws Exception {
        for (int i = 0; i < 100 && !condition.met(); i++) {
            Host.idle();
        }
        assertTrue(condition.met());
    }
}
