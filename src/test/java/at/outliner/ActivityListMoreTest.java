/*
 * Covers more of the outline screen through its context menu, the action and subtree dialogs, the
 * toolbar spinner, configure, search and the background save. Several tests end with leave, which
 * pauses and destroys the screen and waits for ActivityListSaveStateWorker, so that stored can
 * compare the database with what was shown; others check the intent the screen starts.
 * RecordingSearch replaces SearchManager only in the search test, and the last test calls the save
 * worker directly.
 */
package at.outliner;

import static at.outliner.ActivityListActionsTest.dialog;
import static at.outliner.ActivityListActionsTest.menu;
import static at.outliner.ActivityListTest.edit;
import static at.outliner.ActivityListTest.giveBack;
import static at.outliner.ActivityListTest.intent;
import static at.outliner.ActivityListTest.open;
import static at.outliner.ActivityListTest.outline;
import static at.outliner.ActivityListTest.pick;
import static at.outliner.ActivityListTest.row;
import static at.outliner.ActivityListTest.shown;
import static at.outliner.ActivityListTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.work.Data;
import androidx.work.WorkerParameters;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The rest of the outline screen's jobs: adding and moving from the context menu, the action and subtree dialogs, views, configure, search, save. */
@RunWith(RobolectricTestRunner.class)
public class ActivityListMoreTest {
    private Context context;

    @Before
    public void setUp() {
        context = Host.start();
    }


    /** Long-presses a row and picks the context menu entry with exactly this text. */
    private static void entry(ActivityList screen, int position, String text) {
        // The context menu shows as an AlertDialog whose item texts carry a prefix such as "+ " or
        // "> "; each is trimmed and compared with the whole text, and the first match is clicked
        // with its position as both position and id.
        assertTrue(screen.getListView().showContextMenuForChild(row(screen, position)));
        Host.idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().trim().equals(text)) {
                items.performItemClick(items.getChildAt(i), i, i);
                Host.idle();
                return;
            }
        }
        // Reaching here means no entry matched; the failure names the text that was sought.
        throw new AssertionError("no entry " + text);
    }

    /** Leaves the screen as the user does (after the 200 ms in which onPause skips a file save) and waits for the save. */
    private static void leave(ActivityController<ActivityList> controller) throws Exception {
        // Sleeping 250 ms, 50 more than the window, puts enough real time between opening and
        // pausing that this pause is not one that skips the save.
        Thread.sleep(250);
        controller.pause().stop().destroy();
        // Host.until waits for pendingActivity to become null, when no screen is queued for saving
        // any more, and the assert fails the test if that never happens.
        assertTrue(Host.until(() -> ActivityListSaveStateWorker.pendingActivity == null));
    }

    private void addByEditor(ActivityList screen, String name) {
        // Types the name into the editor that the last context entry opened, confirms it and gives
        // its result back to the screen.
        ActivityEdit edit = edit(screen, 1);
        ((EditText) edit.findViewById(R.id.activityName)).setText(name);
        edit.findViewById(R.id.ok).performClick();
        giveBack(screen, edit);
    }

    @Test
    public void contextMenuAddsASiblingAboveASiblingBelowAndAChildAndTheyAreSaved() throws Exception {
        long id = outline(context, "Plan", "1 A", "2 A1", "1 B");
        ActivityController<ActivityList> controller = open(intent(context, id));
        ActivityList screen = controller.get();

        // Add previous sibling on A puts P before it at A's level.
        entry(screen, 0, "+ " + context.getString(R.string.addPreviousSibling));
        addByEditor(screen, "P");
        assertEquals(List.of("1 P", "1 A", "2 A1", "1 B"), shown(screen));
        // Add sibling on A, now row 1, places S after A's whole branch, not between A and A1.
        entry(screen, 1, "+ " + context.getString(R.string.addSibling));
        addByEditor(screen, "S");
        assertEquals(List.of("1 P", "1 A", "2 A1", "1 S", "1 B"), shown(screen));
        // Add child on A appends C as A's last child, after A1.
        entry(screen, 1, "+ " + context.getString(R.string.addChild));
        addByEditor(screen, "C");
        List<String> expected = List.of("1 P", "1 A", "2 A1", "2 C", "1 S", "1 B");
        assertEquals(expected, shown(screen));

        // After leaving, the stored rows must match the shown ones.
        leave(controller);
        assertEquals(expected, stored(context, id));
    }

    @Test
    public void contextMenuMovesRightLeftUpAndDownAndAnIndentSurvivesAReopen() throws Exception {
        long id = outline(context, "Plan", "1 A", "1 B", "1 C");
        ActivityController<ActivityList> controller = open(intent(context, id));
        ActivityList screen = controller.get();

        entry(screen, 1, "> " + context.getString(R.string.moveRight));
        assertEquals(List.of("1 A", "2 B", "1 C"), shown(screen));
        entry(screen, 1, "< " + context.getString(R.string.moveLeft));
        assertEquals(List.of("1 A", "1 B", "1 C"), shown(screen));
        // Move up on B swaps it with A; row 0 is then B, which move down puts back.
        entry(screen, 1, "^ " + context.getString(R.string.moveUp));
        assertEquals(List.of("1 B", "1 A", "1 C"), shown(screen));
        entry(screen, 0, "v " + context.getString(R.string.moveDown));
        assertEquals(List.of("1 A", "1 B", "1 C"), shown(screen));
        // Indenting C is the change left in place on leaving; both the database and a freshly
        // opened screen show it.
        entry(screen, 2, "> " + context.getString(R.string.moveRight));

        leave(controller);
        assertEquals(List.of("1 A", "1 B", "2 C"), stored(context, id));
        assertEquals(List.of("1 A", "1 B", "2 C"), shown(open(intent(context, id)).get()));
    }

    @Test
    public void contextMenuExpandsAndCollapsesALongNote() {
        long id = outline(context, "Plan", "1 A");
        TreepadDatabase db = new TreepadDatabase(context).openDatabase();
        OutlineSettings settings = db.getOutline(id);
        // Notes are shown only with this outline setting on; the six-line note is longer than the
        // three lines a collapsed note shows.
        settings.setShowActivityNote(true);
        db.updateOutline(settings);
        ActivityItem a = db.fetchActivities(id, "rowPos").get(0);
        a.setActivityNote("1\n2\n3\n4\n5\n6");
        db.updateActivity(a);
        ActivityList screen = open(intent(context, id)).get();
        TextView note = row(screen, 0).findViewById(R.id.activityNoteLabel);
        assertEquals(3, note.getMaxLines());

        // The entry toggles: the first use lifts the limit to 99 lines, the second sets it back to
        // 3.
        entry(screen, 0, "[ " + context.getString(R.string.expandCollapseNotes));
        assertEquals(99, ((TextView) row(screen, 0).findViewById(R.id.activityNoteLabel)).getMaxLines());
        entry(screen, 0, "[ " + context.getString(R.string.expandCollapseNotes));
        assertEquals(3, ((TextView) row(screen, 0).findViewById(R.id.activityNoteLabel)).getMaxLines());
    }

    @Test
    public void actionDialogUnchecksAllAndOpensTheExport() throws Exception {
        long id = outline(context, "Plan", "1 A", "2 A1", "1 B");
        ActivityController<ActivityList> controller = open(intent(context, id));
        ActivityList screen = controller.get();
        // Checking A1 and B gives Uncheck all two rows to clear.
        row(screen, 1).findViewById(R.id.finishedCB).performClick();
        row(screen, 2).findViewById(R.id.finishedCB).performClick();
        Host.idle();

        menu(screen, 12);
        pick(dialog(), "Uncheck all");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        // All three rows, A included, must be unfinished after confirming.
        for (int i = 0; i < 3; i++) {
            assertFalse(((ActivityItem) screen.getListView().getAdapter().getItem(i)).isFinished());
        }

        menu(screen, 12);
        pick(dialog(), "Export");
        // Export is started with request code 5, the "export" flag and this outline's id.
        ShadowActivity.IntentForResult export = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(5, export.requestCode);
        assertEquals(ImportExportEdit.class.getName(), export.intent.getComponent().getClassName());
        assertEquals("export", export.intent.getStringExtra("importExportFl"));
        assertEquals(id, export.intent.getLongExtra("outline_id", -1));

        // Leaving saves, so the unchecked state must be in the database too.
        leave(controller);
        for (ActivityItem item : new TreepadDatabase(context).openDatabase().fetchActivities(id, "rowPos")) {
            assertFalse(item.isFinished());
        }
    }

    @Test
    public void subtreeCopyAndPasteAsSiblingDuplicatesTheBranchAfterTheTarget() throws Exception {
        long id = outline(context, "Plan", "1 A", "2 A1", "1 B");
        ActivityController<ActivityList> controller = open(intent(context, id));
        ActivityList screen = controller.get();

        ActivityListTest.contextMenu(screen, 0, context.getString(R.string.subtree));
        // Copy leaves the tree unchanged.
        pick(dialog(), "Copy");
        assertEquals(List.of("1 A", "2 A1", "1 B"), shown(screen));
        ActivityListTest.contextMenu(screen, 2, context.getString(R.string.subtree));
        // Paste as sibling on B adds the copied branch after B at B's level.
        pick(dialog(), "Paste as sibling");
        List<String> expected = List.of("1 A", "2 A1", "1 B", "1 A", "2 A1");
        assertEquals(expected, shown(screen));

        leave(controller);
        assertEquals(expected, stored(context, id));
    }

    @Test
    public void subtreeCollapseAllAndExpandAllFoldTheWholeBranch() {
        long id = outline(context, "Plan", "1 A", "2 A1", "3 A11", "1 B");
        ActivityList screen = open(intent(context, id)).get();

        ActivityListTest.contextMenu(screen, 0, context.getString(R.string.subtree));
        pick(dialog(), "Collapse all");
        assertEquals(List.of("1 A", "1 B"), shown(screen));
        // a tap on the icon opens only the first level: the branch below stays collapsed
        row(screen, 0).findViewById(R.id.collapseIcon).performClick();
        Host.idle();
        assertEquals(List.of("1 A", "2 A1", "1 B"), shown(screen));

        ActivityListTest.contextMenu(screen, 0, context.getString(R.string.subtree));
        // Expand all opens A11 as well, which the single tap did not.
        pick(dialog(), "Expand all");
        assertEquals(List.of("1 A", "2 A1", "3 A11", "1 B"), shown(screen));
    }

    @Test
    public void subtreeShareSendsOnlyTheBranchAsHtml() throws Exception {
        long id = outline(context, "Plan", "1 A", "2 A1", "1 B");
        // The shared file is written to outliner/import under the storage directory, so the folder
        // is made first.
        java.io.File dir = new java.io.File(app.util.AppUtil.getStorageDirectory(context), "outliner/import");
        dir.mkdirs();
        ActivityList screen = open(intent(context, id)).get();

        ActivityListTest.contextMenu(screen, 0, context.getString(R.string.subtree));
        pick(dialog(), "Share subtree");
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/html", share.getType());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
        // The file is named after the branch root, A.html. ">B<" looks for B as the whole text of
        // an element, where a bare "B" could also match other markup.
        String html = new String(java.nio.file.Files.readAllBytes(new java.io.File(dir, "A.html").toPath()), "UTF-8");
        assertTrue(html.contains("A1"));
        assertFalse(html.contains(">B<"));
    }

    @Test
    public void subtreeSortSiblingsByDueDatePutsTheEarliestFirst() {
        long id = outline(context, "Plan", "1 late", "1 none", "1 early");
        TreepadDatabase db = new TreepadDatabase(context).openDatabase();
        List<ActivityItem> items = db.fetchActivities(id, "rowPos");
        // late is due in 5 days and early in 2, since the calendar goes back 3 days from the 5-day
        // mark; none gets no due date.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 5);
        items.get(0).setDueDate(day.getTime());
        db.updateActivity(items.get(0));
        day.add(Calendar.DAY_OF_MONTH, -3);
        items.get(2).setDueDate(day.getTime());
        db.updateActivity(items.get(2));
        ActivityList screen = open(intent(context, id)).get();

        // The sort starts from row 1, none, yet orders all its level-1 siblings: earliest first
        // and the undated row last.
        ActivityListTest.contextMenu(screen, 1, context.getString(R.string.subtree));
        pick(dialog(), "Sort");
        pick(dialog(), "Sort siblings by due date");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(List.of("1 early", "1 late", "1 none"), shown(screen));
    }

    @Test
    public void theToolbarSpinnerReopensTheOutlineInTheChosenView() {
        long id = outline(context, "Plan", "1 A");
        ActivityController<ActivityList> controller = open(intent(context, id));
        ActivityList screen = controller.get();

        ((Spinner) screen.findViewById(R.id.spinner_toolbar)).setSelection(2); // Due
        Host.idle();
        // Choosing a view finishes the screen; the intent it starts carries listKindFl 4.
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
        Intent next = ActivityListTest.nextStarted(screen);
        assertNotNull(next);
        assertEquals(4, next.getIntExtra("listKindFl", 0));
    }

    @Test
    public void theDueAndHashtagViewsShowTheirRowsAndTheHashtagViewJumpsToTheTree() {
        long id = outline(context, "Plan", "1 buy #shop", "1 call", "1 milk #shop");
        TreepadDatabase db = new TreepadDatabase(context).openDatabase();
        ActivityItem call = db.fetchActivities(id, "rowPos").get(1);
        // call is finished, so the due view leaves it out and lists only the two tagged rows.
        call.setFinished(true);
        db.updateActivity(call);

        ActivityList due = open(intent(context, id).putExtra("listKindFl", 4)).get();
        assertTrue(due.buildTitle().contains(context.getString(R.string.menu_activity_list_due)));
        assertEquals(List.of("1 buy #shop", "1 milk #shop"), shown(due));

        ActivityList tags = open(intent(context, id).putExtra("listKindFl", 6)).get();
        assertTrue(tags.buildTitle().contains(context.getString(R.string.menu_activity_list_hashtag)));
        // each tag's group starts collapsed; a tap on its icon opens it
        assertEquals(List.of("1 #shop"), shown(tags));
        row(tags, 0).findViewById(R.id.collapseIcon).performClick();
        Host.idle();
        assertEquals(List.of("1 #shop", "2 buy #shop", "2 milk #shop"), shown(tags));
        // a long press builds no menu here but offers the jump to the tree
        tags.getListView().showContextMenuForChild(row(tags, 2));
        Host.idle();
        // Confirming the dialog starts the tree view, list kind 3, on this outline with the
        // pressed row's name as the search string.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent jump = shadowOf(tags).getNextStartedActivity();
        assertEquals(3, jump.getIntExtra("listKindFl", 0));
        assertEquals(id, jump.getLongExtra("outline_id", -1));
        assertEquals("milk #shop", jump.getStringExtra("searchString"));
    }

    @Test
    public void aRenameInConfigureOutlineShowsTheNewTitle() {
        long id = outline(context, "Plan", "1 A");
        ActivityList screen = open(intent(context, id)).get();

        menu(screen, 19);
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        // The OutlineEdit is built from the intent the screen started, so it edits this outline;
        // its OK result is fed back by hand through receiveResult.
        OutlineEdit edit = Robolectric.buildActivity(OutlineEdit.class, started.intent).setup().visible().get();
        Host.idle();
        ((EditText) edit.findViewById(R.id.outlineName)).setText("Plan B");
        edit.findViewById(R.id.ok).performClick();
        Host.idle();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        shadowOf(screen).receiveResult(started.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        Host.idle();

        // The title ends with the new name and the rows are untouched.
        assertTrue(screen.getTitle().toString().endsWith("Plan B"));
        assertEquals(List.of("1 A"), shown(screen));
    }

    /** The system's search: finds the searchable that the calling screen's manifest entry names, and records what it is asked to search with. */
    @Implements(SearchManager.class)
    public static class RecordingSearch {
        /**
         * Static so that the test can read what the last startSearch call received.
         */
        static Bundle appData;
        static String searchable;

        @Implementation
        protected void startSearch(String query, boolean select, ComponentName from, Bundle data, boolean global) throws Exception {
            // The searchable name is the android.app.default_searchable meta-data of the calling
            // component; a component without meta-data gives null.
            Bundle meta = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(from, PackageManager.GET_META_DATA).metaData;
            searchable = meta == null ? null : meta.getString("android.app.default_searchable");
            appData = data;
        }
    }

    @Test
    @Config(shadows = RecordingSearch.class)
    public void searchLooksOnlyInThisOutline() {
        // Other has a row named milk, which a search over all outlines would return.
        outline(context, "Other", "1 milk");
        long id = outline(context, "Plan", "1 buy milk", "1 bread");
        ActivityList screen = open(intent(context, id)).get();

        // Cleared first, so the assertion proves that menu item 13 supplied the app data.
        RecordingSearch.appData = null;
        menu(screen, 13);
        assertEquals(id, RecordingSearch.appData.getLong("outline_id", -1));
        assertEquals(SearchList.class.getName(), RecordingSearch.searchable);
        // The search intent is built from what startSearch recorded: it targets the named
        // searchable and carries the query and the app data.
        Intent search = new Intent(Intent.ACTION_SEARCH).setClassName(context, RecordingSearch.searchable)
                .putExtra(SearchManager.QUERY, "milk").putExtra(SearchManager.APP_DATA, RecordingSearch.appData);
        SearchList results = Robolectric.buildActivity(SearchList.class, search).setup().visible().get();
        Host.idle();
        ListView list = results.findViewById(R.id.activityList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ActivityItem item = (ActivityItem) list.getAdapter().getItem(i);
            names.add(item.getActivityName());
        }
        assertTrue(names.contains("buy milk"));
        // buy milk from this outline is found, but not Other's milk row and nothing named Other.
        assertFalse(names.contains("milk") || names.contains("Other"));
    }

    @Test
    public void aSaveThatEndsLeavesTheScreenALaterSaveHandedOver() throws Exception {
        ActivityList first = open(intent(context, outline(context, "A", "1 a"))).get();
        ActivityList second = open(intent(context, outline(context, "B", "1 b"))).get();
        // The worker is created while first is the queued screen.
        ActivityListSaveStateWorker.pendingActivity = first;
        ActivityListSaveStateWorker running = new ActivityListSaveStateWorker(context,
                new WorkerParameters(UUID.randomUUID(), Data.EMPTY, List.of(), null, 0, null, null, null, null, null));
        ActivityListSaveStateWorker.pendingActivity = second; // the second screen enqueues while the first save runs
        running.doWork();
        // After doWork the slot still holds second: the save that ended does not clear a screen
        // handed over while it ran.
        assertSame(second, ActivityListSaveStateWorker.pendingActivity);
    }
}
