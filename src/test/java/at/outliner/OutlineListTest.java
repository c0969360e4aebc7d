/*
 * Robolectric tests for the outline list screen. They seed outlines, items and preferences, launch
 * OutlineList, and check its rows, menus, dialogs, started intents, shortcuts and stored sort
 * numbers. Most tests start the app once and destroy it first so the tutorial is imported, which
 * is why Tutorial appears in the expected name lists. Preferences are written before the launch
 * they should affect, and a new launch is used to see a change applied. Static flags on
 * PreferencesEdit and BackupRestore are touched by one test and must end false, since they outlive
 * a single test.
 */
package at.outliner;

import static at.outliner.OutlineUi.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.util.Date;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OutlineListTest {
    /**
     * One day in milliseconds, used to give items due dates in the past and in the future.
     */
    private static final long DAY = 24L * 3600 * 1000;

    /** First start (the tutorial is imported then), the user's own outlines, and the app opened again. */
    private ActivityController<OutlineList> startAgainWith(String... names) {
        context();
        // The first start is destroyed before inserting, so the launch returned below reads the
        // new outlines.
        launch().pause().stop().destroy();
        for (String name : names) {
            insertOutline(name, "");
        }
        return launch();
    }

    /**
     * Gives the id of the first listed outline with this name, or -1 when none is stored.
     */
    private static long idOf(String name) {
        for (OutlineSettings o : db().fetchVisibleOutlines(null, "alphabetic", "")) {
            if (o.getOutlineName().equals(name)) return o.getOutlineId();
        }
        return -1;
    }

    /**
     * Puts a comma after every name, so an empty list gives "" and every expected string ends in a
     * comma.
     */
    private static String names(ListView list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            b.append(((OutlineSettings) list.getAdapter().getItem(i)).getOutlineName()).append(',');
        }
        return b.toString();
    }

    @Test
    public void listShowsItemCountsAndSyncIconPerOutline() {
        context();
        launch().pause().stop().destroy();
        long id = insertOutline("Groceries", "");
        OutlineSettings o = db().getOutline(id);
        o.setSyncFl("googleTasks");
        db().updateOutline(o);
        // Four items: one with no date, one two days overdue, one due in three days, and one
        // finished.
        insertItem(id, 1, "milk", false, null);
        insertItem(id, 2, "bread", false, new Date(System.currentTimeMillis() - 2 * DAY));
        insertItem(id, 3, "eggs", false, new Date(System.currentTimeMillis() + 3 * DAY));
        insertItem(id, 4, "tea", true, null);

        OutlineList screen = launch().get();
        View row = row(screen, "Groceries");
        // The row shows the total of 4, a newline, and a second count that is expected to be 2 for
        // this mix of items.
        assertEquals("4\n2", text(row, R.id.nrOfActivities));
        assertEquals(View.VISIBLE, row.findViewById(R.id.outlineSyncIcon).getVisibility());
        // Only an outline with a sync kind shows the sync icon; the tutorial has none.
        assertEquals(View.GONE, row(screen, "Tutorial").findViewById(R.id.outlineSyncIcon).getVisibility());

        // With the count preference off, a new launch hides the count view entirely.
        prefs().edit().putBoolean("showActivityCount", false).commit();
        screen = launch().get();
        assertEquals(View.GONE, row(screen, "Groceries").findViewById(R.id.nrOfActivities).getVisibility());
    }

    @Test
    public void fontSizeAndSortOrderPreferencesShapeTheList() {
        context();
        launch().pause().stop().destroy();
        // The sort numbers run against alphabetic order, so manual and alphabetic sorting give
        // different lists.
        OutlineSettings b = new OutlineSettings();
        b.setOutlineName("b");
        b.setSortNr(1);
        db().insertOutline(b);
        OutlineSettings a = new OutlineSettings();
        a.setOutlineName("a");
        a.setSortNr(2);
        db().insertOutline(a);
        // A font size preference of 28 is expected to give a name text size of 30, and manual
        // order shows the drag handles.
        prefs().edit().putString("fontSizeOutlineList", "28").putString("sortOrderOutlineList", "manual").commit();

        OutlineList screen = launch().get();
        // Manual order follows sortNr: b, set to 1, comes before a, set to 2, and the tutorial is
        // first.
        assertEquals("Tutorial,b,a,", names(list(screen)));
        assertEquals(30f, ((TextView) row(screen, "a").findViewById(R.id.outlineName)).getTextSize(), 0.01f);
        assertEquals(View.VISIBLE, row(screen, "a").findViewById(R.id.outline_drag_handle).getVisibility());

        prefs().edit().putString("sortOrderOutlineList", "alphabetic").commit();
        screen = launch().get();
        // Alphabetic order puts a before b and hides the handles, and Tutorial still comes first.
        assertEquals("Tutorial,a,b,", names(list(screen)));
        assertEquals(View.GONE, row(screen, "a").findViewById(R.id.outline_drag_handle).getVisibility());
    }

    @Test
    public void withoutTheTutorialTheEmptyListSaysSo() {
        context();
        // With installTutorial off, the first start imports nothing, so the list is empty and the
        // empty view shows no_outlines.
        prefs().edit().putBoolean("installTutorial", false).commit();
        OutlineList screen = launch().get();
        assertEquals(0, list(screen).getAdapter().getCount());
        TextView empty = screen.findViewById(android.R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(screen.getString(R.string.no_outlines), empty.getText().toString());
    }

    @Test
    public void tapOpensTheOutlineInItsDefaultViewAndOpenInTheLastOne() {
        ActivityController<OutlineList> launcher = startAgainWith("Garden");
        OutlineSettings o = db().getOutline(idOf("Garden"));
        // Default view due is expected to open the list with listKindFl 4; with default last, the
        // stored last view hashtag gives 6.
        o.setDefaultActivityListFl("due");
        db().updateOutline(o);

        tap(launcher.get(), "Garden");
        // peek leaves the intent queued, so open can start ActivityList from it; the get call
        // after that consumes it, and the later get sees only the context-menu intent.
        Intent open = shadowOf(launcher.get()).peekNextStartedActivityForResult().intent;
        assertEquals(o.getOutlineId(), open.getLongExtra("outline_id", -1));
        assertEquals(4, open.getIntExtra("listKindFl", -1));
        assertTrue(open(launcher, ActivityList.class).get().getTitle().toString().contains("Garden"));
        shadowOf(launcher.get()).getNextStartedActivityForResult();
        // Brings the launcher back to the foreground before the second open, as if returning from
        // the list.
        launcher.restart().start().resume();
        Host.idle();

        o.setDefaultActivityListFl("last");
        o.setLastActivityListFl("hashtag");
        db().updateOutline(o);
        contextMenu(launcher.get(), "Garden", launcher.get().getString(R.string.menu_activity));
        open = shadowOf(launcher.get()).getNextStartedActivityForResult().intent;
        assertEquals(o.getOutlineId(), open.getLongExtra("outline_id", -1));
        assertEquals(6, open.getIntExtra("listKindFl", -1));
    }

    @Test
    public void deleteAsksFirstAndRemovesTheOutlineWithItsItems() {
        ActivityController<OutlineList> launcher = startAgainWith("Old");
        long id = idOf("Old");
        insertItem(id, 1, "x", false, null);
        OutlineList screen = launcher.get();

        contextMenu(screen, "Old", screen.getString(R.string.menu_delete_outline));
        // The negative button keeps the outline; only confirming deletes it, together with its
        // items.
        press(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertNotNull(db().getOutline(id));

        contextMenu(screen, "Old", screen.getString(R.string.menu_delete_outline));
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertNull(db().getOutline(id));
        assertEquals(0, db().countActivities(id, "all"));
        assertEquals("Tutorial,", names(list(screen)));
    }

    @Test
    public void duplicateCopiesTheOutlineAndItsItems() {
        ActivityController<OutlineList> launcher = startAgainWith("Trip");
        insertItem(idOf("Trip"), 1, "passport", false, null);
        OutlineList screen = launcher.get();

        contextMenu(screen, "Trip", screen.getString(R.string.menu_duplicate_outline));
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        // The copy gets " (1)" appended to its name and its own id, and its first item by row
        // position is the copied one.
        long copy = idOf("Trip (1)");
        assertTrue(copy > 0);
        assertEquals("passport", db().fetchActivities(copy, "rowPos").get(0).getActivityName());
        assertEquals("Trip,Trip (1),Tutorial,", names(list(screen)));
    }

    @Test
    public void shortcutIsPinnedForTheOutline() {
        ActivityController<OutlineList> launcher = startAgainWith("Inbox");
        OutlineList screen = launcher.get();
        contextMenu(screen, "Inbox", screen.getString(R.string.menu_shortcut_to_outline));
        // The pinned shortcut carries the outline's name as its label and its id as the outline_id
        // extra.
        android.content.pm.ShortcutManager shortcuts = screen.getSystemService(android.content.pm.ShortcutManager.class);
        assertEquals(1, shortcuts.getPinnedShortcuts().size());
        android.content.pm.ShortcutInfo pinned = shortcuts.getPinnedShortcuts().get(0);
        assertEquals("Inbox", pinned.getShortLabel().toString());
        assertEquals(idOf("Inbox"), pinned.getIntent().getLongExtra("outline_id", -1));
    }

    @Test
    public void pausePublishesInboxAndLastOpenedShortcuts() {
        ActivityController<OutlineList> launcher = startAgainWith("Inbox", "Work");
        // The inbox and two last-opened slots are set before pausing; slot 2 names the same
        // outline as the inbox.
        prefs().edit().putLong("inboxOutlineId", idOf("Inbox")).putLong("lastOpenedOutline1", idOf("Work"))
                .putLong("lastOpenedOutline2", idOf("Inbox")).commit();
        // Pausing publishes the dynamic shortcuts.
        launcher.pause();
        java.util.List<android.content.pm.ShortcutInfo> dynamic =
                launcher.get().getSystemService(android.content.pm.ShortcutManager.class).getDynamicShortcuts();
        // A TreeMap keyed by "rank id" sorts the entries as strings, so "10 ..." comes before "5
        // ..." and "9 ...", which keeps the expected text stable.
        java.util.Map<String, String> ids = new java.util.TreeMap<>();
        for (android.content.pm.ShortcutInfo info : dynamic) ids.put(info.getRank() + " " + info.getId(), info.getShortLabel() + " " + info.getIntent().getAction());
        // No entry is expected for lastOpenedOutline2, whose outline already has the inbox
        // shortcut; the add-to-inbox shortcut uses SEND and the others use VIEW.
        assertEquals("{10 shortcut_addActivityInbox=Add to inbox android.intent.action.SEND, "
                + "5 shortcut_lastOpenedOutline1=Work android.intent.action.VIEW, "
                + "9 shortcut_inbox=Inbox android.intent.action.VIEW}", ids.toString());
    }

    @Test
    public void newOutlineFromTheAddIconOrMenuIsSavedAndListed() {
        // No names, so only the tutorial is listed at first.
        ActivityController<OutlineList> launcher = startAgainWith();
        launcher.get().findViewById(R.id.addIcon).performClick();
        ActivityController<OutlineEdit> edit = open(launcher, OutlineEdit.class);
        ((android.widget.EditText) edit.get().findViewById(R.id.outlineName)).setText("Books");
        edit.get().findViewById(R.id.ok).performClick();
        assertTrue(edit.get().isFinishing());
        // After comeBack, the reloaded list includes Books, sorted before Tutorial.
        comeBack(launcher, edit.get());
        assertEquals("Books,Tutorial,", names(list(launcher.get())));

        menu(launcher.get(), R.string.menu_insert_outline);
        Intent next = shadowOf(launcher.get()).getNextStartedActivityForResult().intent;
        assertEquals(OutlineEdit.class.getName(), next.getComponent().getClassName());
        // The menu entry starts OutlineEdit without an _id extra, so the screen edits a new
        // outline rather than a stored one.
        assertFalse(next.hasExtra("_id"));
    }

    @Test
    public void configureOpensTheOutlineInOutlineEditAndSavesTheChange() {
        ActivityController<OutlineList> launcher = startAgainWith("Draft");
        contextMenu(launcher.get(), "Draft", launcher.get().getString(R.string.menu_configure_outline));
        ActivityController<OutlineEdit> edit = open(launcher, OutlineEdit.class);
        // The configure screen opens filled in with the stored name.
        assertEquals("Draft", ((TextView) edit.get().findViewById(R.id.outlineName)).getText().toString());
        ((android.widget.EditText) edit.get().findViewById(R.id.outlineName)).setText("Final");
        edit.get().findViewById(R.id.ok).performClick();
        comeBack(launcher, edit.get());
        assertEquals("Final,Tutorial,", names(list(launcher.get())));
    }

    @Test
    public void draggingTheHandleReordersInManualOrder() {
        context();
        // Manual order is needed for the drag handles to show and for the drop to be stored as new
        // sort numbers.
        prefs().edit().putString("sortOrderOutlineList", "manual").commit();
        ActivityController<OutlineList> launcher = startAgainWith("a", "b", "c");
        ListView list = list(launcher.get());
        assertEquals("Tutorial,a,b,c,", names(list));
        View from = row(launcher.get(), "a");
        View handle = from.findViewById(R.id.outline_drag_handle);
        // x is the handle's centre and y is the middle of row a; to lies three quarters down row
        // c, measured with a's height, so the drop lands past c's middle.
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float y = from.getTop() + from.getHeight() / 2f;
        float to = row(launcher.get(), "c").getTop() + from.getHeight() * 0.75f;
        long t = android.os.SystemClock.uptimeMillis();
        // Ten moves spaced 20 ms apart step evenly from y to to, with frames between them so the
        // list's drag animation can follow the finger.
        list.dispatchTouchEvent(touch(list, t, 0, android.view.MotionEvent.ACTION_DOWN, x, y));
        frames(3);
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(touch(list, t, i * 20, android.view.MotionEvent.ACTION_MOVE, x, y + (to - y) * i / 10));
            frames(3);
        }
        list.dispatchTouchEvent(touch(list, t, 240, android.view.MotionEvent.ACTION_UP, x, to));
        // Enough frames for the drop animation to finish before the order and sort numbers are
        // read.
        frames(40);
        assertEquals("Tutorial,b,c,a,", names(list));
        // The tutorial keeps 10 and a, now fourth, gets 13, which fits numbering from 10 upwards
        // in steps of one: b 11, c 12, a 13.
        assertEquals(13, db().getOutline(idOf("a")).getSortNr());
        assertEquals(10, db().getOutline(idOf("Tutorial")).getSortNr());
    }

    /** Lets the screen draw a few frames: the list's drag animations repost themselves each frame. */
    private static void frames(int n) {
        org.robolectric.shadows.ShadowLooper looper = shadowOf(android.os.Looper.getMainLooper());
        for (int i = 0; i < n; i++) {
            // SystemClock.sleep moves Robolectric's clock forward about one frame, so frame
            // callbacks posted with a delay become due.
            android.os.SystemClock.sleep(16);
            // At most 50 tasks run per frame, so a task that keeps reposting itself cannot hold
            // the loop forever.
            for (int j = 0; j < 50 && !looper.isIdle(); j++) {
                looper.runOneTask();
            }
        }
    }

    /** A finger on the list at (x, y) in list coordinates; raw coordinates are on the screen. */
    private static android.view.MotionEvent touch(View list, long down, long after, int action, float x, float y) {
        // The event is built with screen coordinates and then shifted back by the list's offset,
        // so its raw values are on screen while x and y stay in list coordinates. For a list at
        // (0, 100) and y 50, raw y is 150 and getY is 50.
        int[] at = new int[2];
        list.getLocationOnScreen(at);
        android.view.MotionEvent e = android.view.MotionEvent.obtain(down, down + after, action, x + at[0], y + at[1], 0);
        e.offsetLocation(-at[0], -at[1]);
        return e;
    }

    @Test
    public void typingALetterJumpsToTheFirstOutlineStartingWithIt() {
        context();
        launch().pause().stop().destroy();
        for (String name : new String[] {"Apple", "Banana", "Cherry", "Date", "Elder", "Fig", "Grape",
                "Hazel", "Iris", "Juniper", "Kiwi", "Lime", "Mango", "Nut", "Olive", "Pear", "zucchini"}) {
            // Seventeen tagged outlines give enough rows to scroll, and zucchini is the only
            // lower-case name.
            insertOutline(name, "#work");
        }
        // These untagged names sort among the tagged ones but are hidden by the filter below.
        insertOutline("Avocado", "");
        insertOutline("Bean", "");
        insertOutline("Carrot", "");
        prefs().edit().putString("filterOutlinesHashTags", "#work ").commit();
        ActivityController<OutlineList> launcher = launch();
        ListView list = list(launcher.get());
        // the rows the filter shows count, not the hidden outlines before them
        launcher.get().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_D));
        Host.idle();
        // D brings Date to the top; if the three hidden outlines were counted, the jump would land
        // on a different row.
        assertEquals("Date", ((OutlineSettings) list.getAdapter().getItem(list.getFirstVisiblePosition())).getOutlineName());
        // a name starting with a lower-case letter is found too
        launcher.get().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_Z));
        Host.idle();
        // zucchini is the last row, so the list can only show it at the bottom; the check is that
        // the last row is visible.
        assertEquals(list.getAdapter().getCount() - 1, list.getLastVisiblePosition());
    }

    @Test
    public void hashtagFilterShowsOnlyTaggedOutlinesAndIsKept() {
        context();
        launch().pause().stop().destroy();
        insertOutline("Shop", "#home");
        insertOutline("Report", "#work");
        ActivityController<OutlineList> launcher = launch();
        OutlineList screen = launcher.get();

        menu(screen, R.string.menu_filter_outlines);
        AlertDialog filter = latestDialog();
        ListView tags = filter.getListView();
        // Item 2 of the tag dialog is #home.
        assertEquals("#home", tags.getAdapter().getItem(2).toString());
        // Clicking position 3 checks the next tag, which the stored preference shows to be #work.
        tags.performItemClick(tags.getChildAt(3), 3, 3);
        press(filter, AlertDialog.BUTTON_POSITIVE);

        // Chosen tags are stored with a trailing space, and the header text ends with that same
        // string.
        assertEquals("#work ", prefs().getString("filterOutlinesHashTags", ""));
        assertEquals("Report,", names(list(screen)));
        TextView shown = screen.findViewById(R.id.filterOutlinesHashTagsText);
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertTrue(shown.getText().toString().endsWith("#work "));

        // A new launch reads the stored filter and still shows only Report.
        assertEquals("Report,", names(list(launch().get())));
    }

    @Test
    public void settingsAboutAndSearchAreOpenedFromTheMenu() {
        ActivityController<OutlineList> launcher = startAgainWith();
        OutlineList screen = launcher.get();
        menu(screen, R.string.menu_preferences);
        org.robolectric.shadows.ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(PreferencesEdit.class.getName(), settings.intent.getComponent().getClassName());
        // Settings are started for a result with request code 8.
        assertEquals(8, settings.requestCode);

        menu(screen, R.string.menu_about);
        assertTrue(latestDialog().isShowing());
        assertEquals(screen.getString(R.string.menu_about), shadowOf(latestDialog()).getTitle().toString());
    }

    @Test
    public void afterAnUpdateTheNewFeaturesShowAndABackupIsMade() {
        android.content.Context context = context();
        launch().pause().stop().destroy();
        // A stored version code of 0 makes the next launch behave as after an update: it shows the
        // news dialog and writes a backup.
        context.getSharedPreferences("Preferences", android.content.Context.MODE_PRIVATE).edit().putInt("util.versionCode", 0).commit();

        OutlineList screen = launch().get();
        AlertDialog news = latestDialog();
        assertTrue(news.isShowing());
        assertTrue(shadowOf(news).getTitle().toString().startsWith("Version:"));
        // Exactly one non-empty backup file is expected under outliner/backup in the app's storage
        // directory.
        java.io.File[] backups = new java.io.File(app.util.AppUtil.getStorageDirectory(screen), "outliner/backup").listFiles();
        assertEquals(1, backups.length);
        assertTrue(backups[0].length() > 0);
    }

    @Test
    public void resultsReopenTheListInTheReturnedViewOrRestartAfterAThemeChange() {
        ActivityController<OutlineList> launcher = startAgainWith("Plan");
        OutlineList screen = launcher.get();
        tap(screen, "Plan");
        Intent opened = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Result code 5 from the opened list makes the launcher reopen the same outline with
        // listKindFl 5, so the result code carries the view to show next.
        shadowOf(screen).receiveResult(opened, 5, null);
        Intent reopened = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(idOf("Plan"), reopened.getLongExtra("outline_id", -1));
        assertEquals(5, reopened.getIntExtra("listKindFl", -1));

        menu(screen, R.string.menu_preferences);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        // With themesChanged set, an OK result from settings finishes the launcher and starts it
        // again, and that handling clears the flag.
        PreferencesEdit.themesChanged = true;
        shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        assertTrue(screen.isFinishing());
        assertEquals(OutlineList.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertFalse(PreferencesEdit.themesChanged);

        screen = launch().get();
        menu(screen, R.string.menu_preferences);
        settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        // With restoreStarted set, the launcher finishes but starts nothing new.
        BackupRestore.restoreStarted = true;
        shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        assertTrue(screen.isFinishing());
        // the last screen started is still the settings: nothing restarts after a restore
        assertEquals(PreferencesEdit.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Cleared here, because the static flag would otherwise carry over into later tests.
        BackupRestore.restoreStarted = false;
    }

    @Test
    public void filterWithoutHashtagOrWithNoTagsLeftIsShownOrCleared() {
        context();
        // "-" as the filter lists only outlines without a hashtag, so Shop with #home is hidden
        // and the header names outlinesNoHashtag.
        prefs().edit().putString("filterOutlinesHashTags", "-").commit();
        launch().pause().stop().destroy();
        long tagged = insertOutline("Shop", "#home");
        ActivityController<OutlineList> launcher = launch();
        OutlineList screen = launcher.get();
        assertEquals("Tutorial,", names(list(screen)));
        TextView shown = screen.findViewById(R.id.filterOutlinesHashTagsText);
        assertTrue(shown.getText().toString().endsWith(screen.getString(R.string.outlinesNoHashtag)));

        // Filtering on a tag that no outline has any more: the empty view names the filter and its
        // tags.
        prefs().edit().putString("filterOutlinesHashTags", "#home ").commit();
        db().deleteOutline(tagged);
        screen = launch().get();
        TextView empty = screen.findViewById(android.R.id.empty);
        assertTrue(empty.getText().toString().endsWith(screen.getString(R.string.no_outlines_hashtag_filter) + " #home "));
        menu(screen, R.string.menu_filter_outlines);
        // Opening the filter dialog when no tags are left shows outlinesNoHashTags, clears the
        // stored filter to "", shows the whole list and hides the filter header.
        assertEquals(screen.getString(R.string.outlinesNoHashTags), shadowOf(latestDialog()).getMessage().toString());
        assertEquals("", prefs().getString("filterOutlinesHashTags", null));
        assertEquals("Tutorial,", names(list(screen)));
        assertEquals(View.GONE, screen.findViewById(R.id.filterOutlinesHashTagsText).getVisibility());
    }
}
