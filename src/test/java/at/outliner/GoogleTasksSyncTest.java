/*
 * Tests Google Tasks sync against a local Tasks server started for each test. The tests cover
 * linking task lists to outlines, importing tasks into leveled items, exporting ticks, deletions
 * and new items, and turning the sync on or off in PreferencesEdit. setUp starts the app and the
 * server and builds a second Tasks client whose requests carry another bearer token, so tests can
 * seed and check server data apart from the app; tearDown stops the server. linked() puts an
 * account with a cached token into the shadow AccountManager and saves it as the app's account.
 * Screens are opened through Host or Robolectric, and waitFor polls for up to 15 seconds because
 * the sync runs off the main thread.
 */
package at.outliner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import app.util.AppUtil;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import local.GoogleTasksServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Google Tasks: linking an account and syncing task lists and tasks, against the local Tasks server. */
@RunWith(RobolectricTestRunner.class)
public class GoogleTasksSyncTest {
    /**
     * The account name that linked() and the account-picker test both use.
     */
    static final String ACCOUNT = "user@example.com";
    /**
     * The token type passed to setAuthToken, so "token-1" is found only when the app asks for the
     * token under exactly this type.
     */
    static final String SCOPE = "oauth2: https://www.googleapis.com/auth/tasks";

    Context context;
    /**
     * Started fresh in setUp and stopped in tearDown, so every test begins with an empty server.
     */
    GoogleTasksServer server;
    /** The user's other Tasks client (as the Google Tasks app would be), to see and change the server's data. */
    Tasks google;
    TreepadDatabase db;

    @Before
    public void setUp() throws Exception {
        context = Host.start();
        server = GoogleTasksServer.start();
        // Every request of this client carries the token "other-client", unlike the app's
        // "token-1".
        google = new Tasks.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(),
                request -> request.getHeaders().setAuthorization("Bearer other-client")).build();
        db = new TreepadDatabase(context).openDatabase();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The state a user has after turning the sync on: an account on the device that granted the tasks scope. */
    void linked() {
        Account account = new Account(ACCOUNT, "com.google");
        shadowOf(AccountManager.get(context)).addAccount(account);
        AccountManager.get(context).setAuthToken(account, SCOPE, "token-1");
        // Granting GET_ACCOUNTS lets the app read the account without a permission request; the
        // saved account name and the useGoogleTasksSync flag complete the linked state.
        shadowOf((Application) context).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        AppUtil.saveGoogleAccount(context, ACCOUNT);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("useGoogleTasksSync", true).commit();
    }

    /**
     * Idles the main looper until done holds or 15 seconds pass; the final idle runs anything the
     * last step posted. It never fails on a timeout, so the assertions after it do the failing.
     */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Host.idle();
        }
        Host.idle();
    }

    OutlineSettings outlineNamed(String name) {
        // Searches only outlines whose syncFl is googleTasks, so a local outline with the same
        // name is not found; it returns null when none matches.
        for (OutlineSettings o : db.fetchOutlines(null, "syncFl = 'googleTasks'", "alphabetic")) {
            if (o.getOutlineName().equals(name)) {
                return o;
            }
        }
        return null;
    }

    List<String> listTitles() throws Exception {
        List<String> titles = new ArrayList<>();
        // Titles in the order the server lists them, read through the other client.
        List<TaskList> items = google.tasklists().list().execute().getItems();
        for (TaskList l : items) {
            titles.add(l.getTitle());
        }
        return titles;
    }

    TaskList newList(String title) throws Exception {
        return google.tasklists().insert(new TaskList().setTitle(title)).execute();
    }

    @Test
    public void outlineListSyncsTheTaskListsOnResume() throws Exception {
        linked();
        TaskList groceries = newList("Groceries");
        TaskList gone = newList("Gone");
        OutlineSettings goneOutline = new OutlineSettings();
        goneOutline.setSyncFl("googleTasks");
        goneOutline.setSyncInfo(gone.getId());
        goneOutline.setOutlineName("Gone");
        db.insertOutline(goneOutline);
        OutlineSettings unlinked = new OutlineSettings();
        unlinked.setSyncFl("googleTasks");
        unlinked.setOutlineName("Work");
        db.insertOutline(unlinked);
        // Gone's list is deleted only after its outline exists, so the outline refers to a list
        // that is no longer there.
        google.tasklists().delete(gone.getId()).execute();

        Host.open(OutlineList.class, new Intent(context, OutlineList.class));
        // Waits for both effects: an outline for Groceries and a list id stored for Work.
        waitFor(() -> outlineNamed("Groceries") != null && outlineNamed("Work").getSyncInfo() != null);

        assertEquals(groceries.getId(), outlineNamed("Groceries").getSyncInfo());
        // The outline whose list disappeared is removed.
        assertNull(outlineNamed("Gone"));
        assertTrue(listTitles().contains("Work"));
        // Work's new list is second on the server, because Groceries came first and Gone was
        // deleted.
        assertEquals(outlineNamed("Work").getSyncInfo(), google.tasklists().list().execute().getItems().get(1).getId());
    }

    @Test
    public void renamesGoTheNewerWay() throws Exception {
        linked();
        TaskList renamedOnGoogle = newList("Renamed on Google");
        TaskList renamedHere = newList("Old title");
        long older = linkedOutline("Old name", renamedOnGoogle.getId());
        OutlineSettings o = db.getOutline(older);
        // Moves the first outline's modification a minute into the past, so the list title wins.
        // The second outline keeps the modification time insertOutline gives it.
        o.setLastModDt(new Date(AppUtil.now().getTime() - 60000));
        db.updateOutline(o);
        linkedOutline("Renamed here", renamedHere.getId());

        Host.open(OutlineList.class, new Intent(context, OutlineList.class));
        waitFor(() -> {
            // The client throws checked exceptions, which cannot pass through a BooleanSupplier,
            // so they are printed and count as not done yet.
            try {
                return listTitles().contains("Renamed here");
            } catch (Exception e) {
                e.printStackTrace(System.out);
                return false;
            }
        });

        // The older outline took the Google title, and the newer outline's name was sent to its
        // list.
        assertEquals("Renamed on Google", db.getOutline(older).getOutlineName());
        assertEquals("Renamed here", google.tasklists().get(renamedHere.getId()).execute().getTitle());
    }

    long linkedOutline(String name, String listId) {
        OutlineSettings o = new OutlineSettings();
        o.setSyncFl("googleTasks");
        o.setSyncInfo(listId);
        o.setOutlineName(name);
        // Links the outline to the task list by storing the list id in syncInfo; returns the new
        // outline id.
        return db.insertOutline(o);
    }

    Task task(String listId, String title, String parent, String previous) throws Exception {
        Tasks.TasksOperations.Insert insert = google.tasks().insert(listId, new Task().setTitle(title));
        // A null parent makes a top-level task, and a null previous puts the task first among its
        // siblings.
        return insert.setParent(parent).setPrevious(previous).execute();
    }

    List<String> items(long outlineId) {
        List<String> names = new ArrayList<>();
        for (ActivityItem a : db.fetchActivities(outlineId, "rowPos")) {
            // Each item becomes "level name", plus " done" when it is finished, for example "2
            // Whole grain" or "1 Eggs done".
            names.add(a.getIntentionPos() + " " + a.getActivityName() + (a.isFinished() ? " done" : ""));
        }
        return names;
    }

    @Test
    public void openingAnOutlineImportsItsTasks() throws Exception {
        linked();
        String list = newList("Groceries").getId();
        Task milk = task(list, "Milk", null, null);
        Task bread = task(list, "Bread", null, milk.getId());
        task(list, "Whole grain", bread.getId(), null);
        Task eggs = task(list, "Eggs", null, bread.getId());
        google.tasks().update(list, eggs.getId(), eggs.setStatus("completed")).execute();
        Task old = task(list, "Old", null, eggs.getId());
        google.tasks().update(list, old.getId(), old.setStatus("completed")).execute();
        // clear hides the completed tasks Eggs and Old from the default listing, yet the expected
        // items show they are still imported. Gone, deleted outright, is not imported.
        google.tasks().clear(list).execute();
        Task gone = task(list, "Gone", null, null);
        google.tasks().delete(list, gone.getId()).execute();
        long id = linkedOutline("Groceries", list);

        Host.open(ActivityList.class, new Intent(context, ActivityList.class).putExtra("outline_id", id));
        waitFor(() -> items(id).size() == 5);

        // Whole grain has level 2 because its parent is Bread; the order follows the previous
        // links.
        assertEquals(List.of("1 Milk", "1 Bread", "2 Whole grain", "1 Eggs done", "1 Old done"), items(id));
        // The item's color field holds the id of the task it came from.
        assertEquals(milk.getId(), db.fetchActivities(id, "rowPos").get(0).getColor());
        assertNotNull(db.getOutline(id).getLastSyncDt());
        // the sync is on in the preferences, so no hint says it is off
        assertFalse(org.robolectric.shadows.ShadowToast.showedToast(context.getString(R.string.googleTasksSyncCheckPreferences)));
    }

    /** A context menu item as the list hands it over for the row at position. */
    static MenuItem contextItem(int id, AdapterView<?> list, int position) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(list.getChildAt(position), position, list.getItemIdAtPosition(position));
            }
        };
    }

    static void confirm() {
        // Presses the positive button only when the latest dialog is a showing AlertDialog and
        // does nothing otherwise, so callers can use it whether a confirmation appears or not.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    String status(String list, String title) throws Exception {
        // Includes hidden and deleted tasks, so a deleted task reports "deleted" instead of
        // vanishing. It returns null when no title matches.
        for (Task t : google.tasks().list(list).setShowHidden(true).setShowDeleted(true).execute().getItems()) {
            if (t.getTitle().equals(title)) {
                return Boolean.TRUE.equals(t.getDeleted()) ? "deleted" : t.getStatus();
            }
        }
        return null;
    }

    @Test
    public void savingExportsChangedItemsAndDeletions() throws Exception {
        linked();
        String list = newList("Groceries").getId();
        Task milk = task(list, "Milk", null, null);
        Task bread = task(list, "Bread", null, milk.getId());
        task(list, "Whole grain", bread.getId(), null);
        long id = linkedOutline("Groceries", list);
        ActivityController<ActivityList> screen = Robolectric.buildActivity(ActivityList.class,
                new Intent(context, ActivityList.class).putExtra("outline_id", id)).setup().visible();
        waitFor(() -> items(id).size() == 3);
        waitFor(() -> !db.getOutline(id).isNeverSynced()); // the import on opening has ended
        Thread.sleep(1100); // a later change: the sync compares times in whole seconds
        ListView rows = screen.get().findViewById(R.id.activityList);
        // The database holding three items doesn't mean the rows are laid out yet, and getChildAt
        // below needs the views.
        waitFor(() -> rows.getChildCount() == 3);

        rows.getChildAt(0).findViewById(R.id.finishedCB).performClick();
        // Row 1 is Bread. Context item 8, confirmed in the dialog, ends with Bread and its child
        // Whole grain deleted on the server.
        screen.get().onContextItemSelected(contextItem(8, rows, 1));
        confirm();
        // Pausing is what starts the export.
        screen.pause();
        waitFor(() -> {
            try {
                return "deleted".equals(status(list, "Bread"));
            } catch (Exception e) {
                return false;
            }
        });

        assertEquals("completed", status(list, "Milk"));
        assertEquals("deleted", status(list, "Bread"));
        assertEquals("deleted", status(list, "Whole grain"));
        // After the export the outline's second sync info is empty.
        assertNull(db.getOutline(id).getLastSyncInfo2());
    }

    @Test
    public void levelRestrictionHoldsUnlessMultiLevelIsOn() throws Exception {
        linked();
        String list = newList("Groceries").getId();
        Task bread = task(list, "Bread", null, null);
        Task whole = task(list, "Whole grain", bread.getId(), null);
        task(list, "Rye", bread.getId(), whole.getId());
        long id = linkedOutline("Groceries", list);
        Intent open = new Intent(context, ActivityList.class).putExtra("outline_id", id);

        ListView rows = Host.open(ActivityList.class, open).findViewById(R.id.activityList);
        waitFor(() -> rows.getCount() == 3);
        ((ActivityList) rows.getContext()).onContextItemSelected(contextItem(4, rows, 2));
        assertEquals(2, ((ActivityItem) rows.getItemAtPosition(2)).getIntentionPos());

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isTasksMultiLevel", true).commit();
        // The same outline opened again after the preference is set; now the same menu item takes
        // Rye to level 3.
        ListView multi = Host.open(ActivityList.class, open).findViewById(R.id.activityList);
        waitFor(() -> multi.getCount() == 3);
        ((ActivityList) multi.getContext()).onContextItemSelected(contextItem(4, multi, 2));
        assertEquals(3, ((ActivityItem) multi.getItemAtPosition(2)).getIntentionPos());
    }

    @Test
    public void deletingAGoogleTasksOutlineDeletesItsList() throws Exception {
        linked();
        String list = newList("Groceries").getId();
        linkedOutline("Groceries", list);
        OutlineList screen = Host.open(OutlineList.class, new Intent(context, OutlineList.class));
        ListView rows = screen.findViewById(R.id.outlineList);
        waitFor(() -> rows.getChildCount() > 0);

        // Context item Menu.FIRST + 1 on the first outline row, then the confirmation.
        screen.onContextItemSelected(contextItem(Menu.FIRST + 1, rows, 0));
        confirm();
        waitFor(() -> {
            try {
                return listTitles().isEmpty();
            } catch (Exception e) {
                return false;
            }
        });

        assertTrue(listTitles().isEmpty());
        assertNull(outlineNamed("Groceries"));
    }

    static void click(PreferencesEdit screen, String key) {
        // Clicks the preference as the screen would, then idles so the click's handlers and any
        // dialogs run.
        screen.getPreferenceScreen().findPreference(key).performClick(screen.getPreferenceScreen());
        Host.idle();
    }

    @Test
    public void turningTheSyncOnLinksTheChosenAccount() throws Exception {
        Account account = new Account(ACCOUNT, "com.google");
        shadowOf(AccountManager.get(context)).addAccount(account);
        AccountManager.get(context).setAuthToken(account, SCOPE, "token-1");
        newList("Groceries");
        PreferencesEdit screen = Host.open(PreferencesEdit.class, new Intent(context, PreferencesEdit.class));

        click(screen, "useGoogleTasksSync");

        assertEquals(PreferencesEdit.REQUEST_GOOGLE_PERMISSION_GET_ACCOUNTS, shadowOf(screen).getLastRequestedPermission().requestCode);
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        // Skips other activities started for a result until the picker's request code turns up.
        while (chooser.requestCode != PreferencesEdit.REQUEST_GOOGLE_ACCOUNT_PICKER) {
            chooser = shadowOf(screen).getNextStartedActivityForResult();
        }
        assertEquals("com.google", chooser.intent.getStringArrayExtra("allowableAccountTypes")[0]);
        // The picker's result names the account, which the app saves before it turns the sync on.
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        Host.idle();
        assertEquals(ACCOUNT, AppUtil.getGoogleAccount(context));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("useGoogleTasksSync", false));
    }

    @Test
    public void turningTheSyncOnOfflineIsRefused() {
        // A null active network means the device is offline, so the click starts no picker and the
        // sync stays off.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        PreferencesEdit screen = Host.open(PreferencesEdit.class, new Intent(context, PreferencesEdit.class));

        click(screen, "useGoogleTasksSync");

        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("useGoogleTasksSync", false));
    }

    @Test
    public void turningTheSyncOffDeletesTheGoogleTasksOutlines() throws Exception {
        linked();
        String list = newList("Groceries").getId();
        linkedOutline("Groceries", list);
        OutlineSettings local = new OutlineSettings();
        local.setOutlineName("Local");
        db.insertOutline(local);
        PreferencesEdit screen = Host.open(PreferencesEdit.class, new Intent(context, PreferencesEdit.class));

        // The sync is already on through linked(), so this click turns it off.
        click(screen, "useGoogleTasksSync");

        assertNull(outlineNamed("Groceries"));
        assertEquals(1, db.fetchOutlines(null, "outlineName = 'Local'", "alphabetic").size());
        assertEquals(List.of("Groceries"), listTitles());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("useGoogleTasksSync", true));
    }

    @Test
    public void consentPathStartsTheIntentItCarriesAndACancelTurnsTheSyncOff() {
        linked();
        // With the cached token invalidated and an authenticator registered for the type, the app
        // is handed an intent to start, and OutlineList starts it for a result with request code
        // Menu.FIRST + 8.
        AccountManager.get(context).invalidateAuthToken("com.google", "token-1");
        shadowOf(AccountManager.get(context)).addAuthenticator("com.google");

        OutlineList screen = Host.open(OutlineList.class, new Intent(context, OutlineList.class));
        waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);

        ShadowActivity.IntentForResult consent = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Menu.FIRST + 8, consent.requestCode);
        // Cancelling that intent turns the sync preference off.
        shadowOf(screen).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("useGoogleTasksSync", true));
    }

    String notificationTitle(int id) {
        // The title of the notification posted under id, or null when none is posted.
        Notification n = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        return n == null ? null : shadowOf(n).getContentTitle().toString();
    }

    @Test
    public void aRefusedUploadKeepsTheLocalItemsAndReportsTheFailure() throws Exception {
        linked();
        String list = newList("Groceries").getId();
        Task bread = task(list, "Bread", null, null);
        google.tasks().delete(list, bread.getId()).execute();
        long id = linkedOutline("Groceries", list);
        OutlineSettings outline = db.getOutline(id);
        // The last sync is a minute ago and Bread was last modified an hour ago, so Bread has not
        // changed since the last sync.
        outline.setLastSyncDt(new Date(AppUtil.now().getTime() - 60000));
        db.updateOutline(outline);
        ActivityItem synced = new ActivityItem("Bread");
        synced.setOutlineId(id);
        synced.setIntentionPos(1);
        synced.setColor(bread.getId());
        synced.setLastModified(new Date(AppUtil.now().getTime() - 3600000));
        ActivityItem added = new ActivityItem("Rye");
        added.setOutlineId(id);
        added.setIntentionPos(2);
        db.replaceAllActivities(id, new ArrayList<>(List.of(synced, added)));

        Host.open(ActivityList.class, new Intent(context, ActivityList.class).putExtra("outline_id", id));
        String failed = context.getString(R.string.googleTasksUploadFailed);
        waitFor(() -> failed.equals(notificationTitle((int) id)));

        assertEquals(failed, notificationTitle((int) id));
        assertEquals(List.of("1 Bread", "2 Rye"), items(id));
        // Rye was never uploaded, so it has no task id.
        assertNull(db.fetchActivities(id, "rowPos").get(1).getColor());
    }

    ActivityItem item(long outlineId, String name, int level) {
        // A new item with name and level; it has no task id yet, so the sync treats it as new.
        ActivityItem a = new ActivityItem(name);
        a.setOutlineId(outlineId);
        a.setIntentionPos(level);
        return a;
    }

    @Test
    public void newLocalItemsAreUploadedUnderTheirParentAfterTheirPreviousSibling() throws Exception {
        linked();
        String list = newList("Groceries").getId();
        long id = linkedOutline("Groceries", list);
        db.replaceAllActivities(id, new ArrayList<>(List.of(item(id, "Bread", 1), item(id, "Rye", 2), item(id, "Spelt", 2), item(id, "Milk", 1))));

        Host.open(ActivityList.class, new Intent(context, ActivityList.class).putExtra("outline_id", id));
        // The first item gaining a task id shows that the upload has written ids back.
        waitFor(() -> db.fetchActivities(id, "rowPos").get(0).getColor() != null);

        assertEquals(List.of("1 Bread", "2 Rye", "2 Spelt", "1 Milk"), items(id));
        List<String> tree = new ArrayList<>();
        for (Task t : google.tasks().list(list).execute().getItems()) {
            // The regex strips leading zeros but keeps the last character, so
            // "00000000000000000001" becomes "1" and an all-zero position becomes "0".
            tree.add(t.getTitle() + " " + (t.getParent() == null ? "-" : "child") + " " + t.getPosition().replaceAll("^0+(?=.)", ""));
        }
        // Sorting by text makes the check independent of the order the server lists tasks in.
        tree.sort(null);
        // Rye and Spelt are children of Bread at positions 0 and 1; Bread and Milk are top level
        // at 0 and 1.
        assertEquals(List.of("Bread - 0", "Milk - 1", "Rye child 0", "Spelt child 1"), tree);
    }

    @Test
    public void importFollowsEveryPageOfTasks() throws Exception {
        linked();
        String list = newList("Long").getId();
        for (int i = 0; i < 101; i++) {
            // Each task is inserted first with no previous, so the last one, Task 100, ends up at
            // the top.
            task(list, "Task " + i, null, null);
        }
        long id = linkedOutline("Long", list);

        Host.open(ActivityList.class, new Intent(context, ActivityList.class).putExtra("outline_id", id));
        waitFor(() -> items(id).size() == 101);

        assertEquals(101, items(id).size());
        assertEquals("1 Task 100", items(id).get(0));
    }

    @Test
    public void aDateOnlyTasksDateDropsTheTimeOfDay() {
        // The deprecated Date constructor counts years from 1900 and months from 0. With the flag
        // true the result is at 00:00 UTC; with false the 15:30 time of day is kept.
        assertEquals("2026-03-05T00:00:00.000Z", AppUtil.dateToGtasks(new Date(126, 2, 5, 15, 30), true).toStringRfc3339());
        assertEquals("2026-03-05T15:30:00.000Z", AppUtil.dateToGtasks(new Date(126, 2, 5, 15, 30), false).toStringRfc3339());
    }
}
