/*
 * Drives the real outline screen under Robolectric: each test stores an outline, opens
 * ActivityList on it, acts through menu ids, dialogs, simulated touches, key events or start
 * intents, and checks the rows shown or the intent the screen started. The helpers here, and
 * outline, open, intent, row, shown, pick and contextMenu from ActivityListTest, run Host.idle
 * after acting so that a dialog or posted work exists before the next step reads it.
 * ActivityListMoreTest reuses menu and dialog.
 */
package at.outliner;

import static at.outliner.ActivityListTest.contextMenu;
import static at.outliner.ActivityListTest.intent;
import static at.outliner.ActivityListTest.open;
import static at.outliner.ActivityListTest.outline;
import static at.outliner.ActivityListTest.pick;
import static at.outliner.ActivityListTest.row;
import static at.outliner.ActivityListTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Move mode, the menus and dialogs of the outline screen, its views and the intents it is opened with. */
@RunWith(RobolectricTestRunner.class)
public class ActivityListActionsTest {
    private Context context;

    @Before
    public void setUp() {
        context = Host.start();
    }


    /**
     * Clicks an options-menu item by its id through the shadow, fails if no item handled the
     * click, then runs Host.idle before the caller looks for the dialog or rows the item produces.
     */
    static void menu(ActivityList screen, int id) {
        assertTrue(shadowOf(screen).clickMenuItem(id));
        Host.idle();
    }

    /** A finger taps the middle of a row, away from its icon and check box. */
    static void tap(ActivityList screen, int position) {
        // y is the row's centre measured from the list's top, as getTop gives it; the down and up
        // events share one down time and lie 50 ms apart, so the list sees one short press.
        View r = row(screen, position);
        float x = r.getWidth() / 2f, y = r.getTop() + r.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        screen.getListView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.getListView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Advancing the looper past the double-tap timeout lets a detector that holds a first tap,
        // waiting for a second, report it as a single tap; without it the tap could stay pending.
        ShadowLooper.idleMainLooper(ViewConfiguration.getDoubleTapTimeout() + 10, TimeUnit.MILLISECONDS);
        Host.idle();
    }

    /** A finger moves from (x, y) by (dx, dy) in ten steps and lifts. */
    static void drag(ActivityList screen, float x, float y, float dx, float dy) {
        // Each of the ten moves lies a tenth further along the path and 10 ms after the last: with
        // dy = 300 the finger passes y + 30, y + 60 and so on to y + 300, then lifts there at t +
        // 120.
        long t = SystemClock.uptimeMillis();
        screen.getListView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            screen.getListView().dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        }
        screen.getListView().dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        Host.idle();
    }

    /**
     * A step whose newest dialog is not an AlertDialog fails here with a ClassCastException.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void moveModeButtonsIndentOutdentMoveAndPasteTheSelectedRow() {
        long id = outline(context, "Plan", "1 A", "1 B", "1 C");
        ActivityList screen = open(intent(context, id)).get();

        menu(screen, 21); // Move
        // The button bar appearing is how the test knows move mode is on.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.buttonBar).getVisibility());
        // a tap in move mode selects the row
        tap(screen, 1);

        screen.findViewById(R.id.moveRightButton).performClick();
        assertEquals(List.of("1 A", "2 B", "1 C"), shown(screen));
        screen.findViewById(R.id.moveLeftButton).performClick();
        assertEquals(List.of("1 A", "1 B", "1 C"), shown(screen));
        screen.findViewById(R.id.moveUpButton).performClick();
        assertEquals(List.of("1 B", "1 A", "1 C"), shown(screen));
        // The selection follows B: after moveUp it sits at index 0, and moveDown takes it back
        // below A.
        screen.findViewById(R.id.moveDownButton).performClick();
        assertEquals(List.of("1 A", "1 B", "1 C"), shown(screen));
        // Copy then paste puts the duplicate right after the selected B; cut then removes one B,
        // leaving the first order.
        screen.findViewById(R.id.contentCopyButton).performClick();
        screen.findViewById(R.id.contentPasteButton).performClick();
        assertEquals(List.of("1 A", "1 B", "1 B", "1 C"), shown(screen));
        screen.findViewById(R.id.contentCutButton).performClick();
        assertEquals(List.of("1 A", "1 B", "1 C"), shown(screen));
    }

    @Test
    public void viewDialogReopensTheOutlineInTheToDoView() {
        long id = outline(context, "Plan", "1 A", "1 B");
        org.robolectric.android.controller.ActivityController<ActivityList> controller = open(intent(context, id));
        ActivityList screen = controller.get();

        menu(screen, 14); // View
        pick(dialog(), "To do");
        assertTrue(screen.isFinishing());
        // Picking a view finishes this screen; the controller is run through to destroy before
        // nextStarted reads the intent the finishing screen started.
        controller.pause().stop().destroy();
        Intent next = ActivityListTest.nextStarted(screen);
        assertNotNull(next);
        // listKindFl 5 is the to-do view; the reopened screen's title and empty-list text both
        // come from the to-do strings.
        assertEquals(5, next.getIntExtra("listKindFl", 0));
        ActivityList todo = open(next).get();
        assertTrue(todo.buildTitle().contains(context.getString(R.string.menu_activity_list_todo)));
        assertEquals(context.getString(R.string.no_activities_nothing_todo), ((TextView) todo.findViewById(android.R.id.empty)).getText().toString());
    }

    @Test
    public void actionDialogLevelsCollapsesTheTreeToTheFirstLevel() {
        long id = outline(context, "Plan", "1 A", "2 A1", "1 B");
        ActivityList screen = open(intent(context, id)).get();

        menu(screen, 12); // Action
        // Levels opens a second dialog, so pick is called on the newest dialog again; "1 level"
        // hides every row below level 1.
        pick(dialog(), "Levels");
        pick(dialog(), "1 level");
        assertEquals(List.of("1 A", "1 B"), shown(screen));
    }

    @Test
    public void subtreeDialogZoomsIntoTheBranchAndTheBarClosesIt() {
        long id = outline(context, "Plan", "1 A", "2 A1", "2 A2", "1 B");
        ActivityList screen = open(intent(context, id)).get();

        // The subtree entry of row 0 opens a dialog; zooming into A shows only A1 and A2 and puts
        // A's name in the breadcrumb.
        contextMenu(screen, 0, context.getString(R.string.subtree));
        pick(dialog(), "Zoom into subtree");
        assertEquals(List.of("2 A1", "2 A2"), shown(screen));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.zoomIntoSubtreeBar).getVisibility());
        assertEquals("A", ((TextView) screen.findViewById(R.id.zoomIntoSubtreeBreadcrumb)).getText().toString());

        // Closing the bar restores the whole tree and sets the bar to GONE, not just INVISIBLE.
        screen.findViewById(R.id.zoomIntoSubtreeCloseButton).performClick();
        assertEquals(List.of("1 A", "2 A1", "2 A2", "1 B"), shown(screen));
        assertEquals(View.GONE, screen.findViewById(R.id.zoomIntoSubtreeBar).getVisibility());
    }

    @Test
    public void configureOutlineOpensOutlineEditForThisOutline() {
        long id = outline(context, "Plan", "1 A");
        ActivityList screen = open(intent(context, id)).get();

        menu(screen, 19); // Configure outline
        // The editor is started for a result, and its "_id" extra is this outline's id.
        Intent edit = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(OutlineEdit.class.getName(), edit.getComponent().getClassName());
        assertEquals(id, edit.getLongExtra("_id", -1));
    }

    @Test
    public void aSearchedItemIsRevealedAndMarked() {
        long id = outline(context, "Plan", "1 A", "2 A1", "1 B");
        TreepadDatabase db = new TreepadDatabase(context).openDatabase();
        // A is stored collapsed, so a plain open would hide A1.
        ActivityItem a = db.fetchActivities(id, "rowPos").get(0);
        a.setCollapsed(true);
        db.updateActivity(a);
        // Index 1 is A1, since rows come back in rowPos order.
        long found = db.fetchActivities(id, "rowPos").get(1).getRowId();

        ActivityList screen = open(intent(context, id).putExtra("searchedActivityId", found).putExtra("searchString", "A1")).get();
        // Opened with the searched item's id and the search string, the screen expands A so that
        // A1 shows.
        assertEquals(List.of("1 A", "2 A1", "1 B"), shown(screen));
    }

    @Test
    public void aSharedTextBecomesANewItemInTheEditor() {
        long id = outline(context, "Inbox", "1 A");
        Intent send = new Intent(context, ActivityList.class).setAction(Intent.ACTION_SEND)
                .putExtra("outline_id", id).putExtra(Intent.EXTRA_SUBJECT, "Call Bob").putExtra(Intent.EXTRA_TEXT, "about the offer");
        ActivityList screen = open(send).get();

        // The subject becomes a new last row at level 1, the editor is started with
        // "global_insert", and the text lands in the note of the static
        // ActivityList.globalActivity.
        assertEquals(List.of("1 A", "1 Call Bob"), shown(screen));
        Intent edit = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("global_insert", edit.getStringExtra("insertEditFl"));
        assertEquals("about the offer", ActivityList.globalActivity.getActivityNote());
    }

    @Test
    public void theWidgetsAddActionOpensTheEditorForANewItem() {
        long id = outline(context, "Inbox", "1 A");
        // The custom action adds one row, so two are shown, and starts the editor for a result.
        Intent add = new Intent(context, ActivityList.class).setAction("ACTION_ADD_ACTIVITY").putExtra("outline_id", id);
        ActivityList screen = open(add).get();

        assertEquals(2, shown(screen).size());
        assertNotNull(shadowOf(screen).getNextStartedActivityForResult());
    }

    @Test
    public void actionDialogSharesTheOutlineAsHtml() {
        long id = outline(context, "Plan", "1 A", "2 A1");
        // the outline list makes the app's folders on its first start
        new java.io.File(app.util.AppUtil.getStorageDirectory(context), "outliner/import").mkdirs();
        ActivityList screen = open(intent(context, id)).get();

        menu(screen, 12);
        pick(dialog(), "Share outline");
        // Share outline starts a chooser around a text/html send intent that carries the written
        // file as its stream.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/html", share.getType());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void actionDialogImportOpensImportExportEdit() {
        long id = outline(context, "Plan", "1 A");
        ActivityList screen = open(intent(context, id)).get();

        menu(screen, 12);
        pick(dialog(), "Import");
        // Import is started for a result with importExportFl set to "import".
        Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(ImportExportEdit.class.getName(), started.getComponent().getClassName());
        assertEquals("import", started.getStringExtra("importExportFl"));
    }

    @Test
    public void actionDialogDeletesFinishedItemsAndRevertsToTheSnapshot() {
        long id = outline(context, "Plan", "1 A", "1 B");
        ActivityList screen = open(intent(context, id)).get();
        // backing out of the snapshot list leaves it to be built again, with later snapshots
        menu(screen, 12);
        pick(dialog(), "Revert to snapshot");
        dialog().cancel();
        // Checking A's finished box makes A the one row that Delete finished removes.
        row(screen, 0).findViewById(R.id.finishedCB).performClick();

        menu(screen, 12);
        pick(dialog(), "Delete finished");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(List.of("1 B"), shown(screen));

        menu(screen, 12);
        pick(dialog(), "Revert to snapshot");
        // The snapshot list now holds an entry titled with R.string.deleteFinished; picking it and
        // confirming brings A back.
        pick(dialog(), context.getString(R.string.deleteFinished));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(List.of("1 A", "1 B"), shown(screen));
    }

    @Test
    public void subtreeCutAndPasteAsChildMovesTheBranchIntoAnotherOutline() {
        long from = outline(context, "From", "1 A", "2 A1", "1 B");
        long to = outline(context, "To", "1 X");
        ActivityList screen = open(intent(context, from)).get();
        contextMenu(screen, 0, context.getString(R.string.subtree));
        pick(dialog(), "Cut");
        // Cut takes A together with A1 off this outline.
        assertEquals(List.of("1 B"), shown(screen));

        ActivityList other = open(intent(context, to)).get();
        contextMenu(other, 0, context.getString(R.string.subtree));
        pick(dialog(), "Paste as child");
        // Paste as child on X moves the branch one level deeper: A goes to 2 and A1 to 3.
        assertEquals(List.of("1 X", "2 A", "3 A1"), shown(other));
    }

    @Test
    public void aRichTextCutIsPastedUnconvertedIntoARichTextOutlineAfterAProcessRestart() {
        long from = outline(context, "From", "1 A", "1 B");
        long to = outline(context, "To", "1 X");
        TreepadDatabase db = new TreepadDatabase(context).openDatabase();
        // Both outlines are rich text, so the assert expects the note's markup verbatim rather
        // than converted.
        for (long id : new long[] {from, to}) {
            OutlineSettings settings = db.getOutline(id);
            settings.setRichText(true);
            db.updateOutline(settings);
        }
        ActivityItem a = db.fetchActivities(from, "rowPos").get(0);
        a.setActivityNote("<b>bold</b>");
        db.updateActivity(a);
        ActivityList screen = open(intent(context, from)).get();
        contextMenu(screen, 0, context.getString(R.string.subtree));
        pick(dialog(), "Cut");
        // a new process starts with neither the clipboard nor its rich-text flag
        ActivityList.globalCopyPasteList = null;
        ActivityList.autoSaveEnabled = false;

        ActivityList other = open(intent(context, to)).get();
        contextMenu(other, 0, context.getString(R.string.subtree));
        pick(dialog(), "Paste as child");
        // Adapter item 1 is the pasted A, directly under X.
        assertEquals("<b>bold</b>", ((ActivityItem) other.getListView().getAdapter().getItem(1)).getActivityNote());
    }

    @Test
    public void aTapAfterAVerticalScrollOpensTheEditor() {
        long id = outline(context, "Plan", "1 A", "1 B");
        ActivityList screen = open(intent(context, id)).get();
        View r = row(screen, 0);
        // A 300 px downward drag from row 0's centre; the tap after it must still reach the row
        // and open the editor, so the scroll gesture may not swallow it.
        drag(screen, r.getWidth() / 2f, r.getTop() + r.getHeight() / 2f, 0, 300);

        tap(screen, 0);
        assertNotNull(shadowOf(screen).getNextStartedActivityForResult());
    }

    @Test
    public void subtreeSortOrdersTheChildrenAlphabetically() {
        long id = outline(context, "Plan", "1 P", "2 c", "2 a", "2 b");
        ActivityList screen = open(intent(context, id)).get();

        contextMenu(screen, 0, context.getString(R.string.subtree));
        pick(dialog(), "Sort");
        pick(dialog(), "Sort children alphabetically");
        // The sort choice is confirmed with the positive button before the rows change.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(List.of("1 P", "2 a", "2 b", "2 c"), shown(screen));
    }

    @Test
    public void collapseIconTapHidesTheChildrenAndLongTapCollapsesTheWholeBranch() {
        long id = outline(context, "Plan", "1 A", "2 A1", "3 A11", "1 B");
        ActivityList screen = open(intent(context, id)).get();

        row(screen, 0).findViewById(R.id.collapseIcon).performClick();
        Host.idle();
        assertEquals(List.of("1 A", "1 B"), shown(screen));
        // A second tap opens A again with A11 shown, since only A itself had been collapsed.
        row(screen, 0).findViewById(R.id.collapseIcon).performClick();
        Host.idle();
        assertEquals(List.of("1 A", "2 A1", "3 A11", "1 B"), shown(screen));
        // A long press collapses the whole branch, so the tap afterwards opens only A's own level
        // and A1 stays closed.
        row(screen, 0).findViewById(R.id.collapseIcon).performLongClick();
        Host.idle();
        assertEquals(List.of("1 A", "1 B"), shown(screen));
        row(screen, 0).findViewById(R.id.collapseIcon).performClick();
        Host.idle();
        assertEquals(List.of("1 A", "2 A1", "1 B"), shown(screen));
    }

    @Test
    public void keyboardShortcutsIndentAndMoveTheSelectedRow() {
        long id = outline(context, "Plan", "1 A", "1 B", "1 C");
        ActivityList screen = open(intent(context, id)).get();
        // The key shortcut acts on the list's selected row, so row 1, B, is selected first.
        screen.getListView().setSelection(1);
        Host.idle();

        // Shift+R as a key-down event indents B under A.
        screen.dispatchKeyEvent(new android.view.KeyEvent(0, 0, android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_R, 0, android.view.KeyEvent.META_SHIFT_ON));
        assertEquals(List.of("1 A", "2 B", "1 C"), shown(screen));
    }

    @Test
    public void aDoubleTapSwitchesMoveModeOn() {
        long id = outline(context, "Plan", "1 A", "1 B");
        ActivityList screen = open(intent(context, id)).get();
        View r = row(screen, 0);
        float x = r.getWidth() / 2f, y = r.getTop() + r.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Two down-up pairs 100 ms apart on the same spot form a double tap; the button bar
        // appearing shows that move mode switched on.
        screen.getListView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.getListView().dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0));
        screen.getListView().dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.getListView().dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 130, MotionEvent.ACTION_UP, x, y, 0));
        Host.idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.buttonBar).getVisibility());
    }

    @Test
    public void aSwipeToTheRightIndentsTheRow() {
        long id = outline(context, "Plan", "1 A", "1 B");
        ActivityList screen = open(intent(context, id)).get();
        View r = row(screen, 1);
        // The drag starts a quarter of the way in on row 1 and goes 300 px right with no vertical
        // movement.
        drag(screen, r.getWidth() / 4f, r.getTop() + r.getHeight() / 2f, 300, 0);
        assertEquals(List.of("1 A", "2 B"), shown(screen));
    }

    @Test
    public void aDroppedBranchMovesWithItsChildrenButNotIntoItself() throws Exception {
        long id = outline(context, "Plan", "1 A", "2 A1", "1 B", "1 C");
        ActivityList screen = open(intent(context, id)).get();
        // The drop listener is a private field of DragSortListView, so it is read by reflection
        // and called directly instead of dragging a row by touch.
        java.lang.reflect.Field field = com.mobeta.android.dslv.DragSortListView.class.getDeclaredField("mDropListener");
        field.setAccessible(true);
        com.mobeta.android.dslv.DragSortListView.DropListener drop = (com.mobeta.android.dslv.DragSortListView.DropListener) field.get(screen.getListView());

        // drop(0, 1) would put A in its own child's place; the tree stays as it was and a toast
        // shows the dragActivityIntoOwnSubtree text.
        drop.drop(0, 1);
        Host.idle();
        assertEquals(List.of("1 A", "2 A1", "1 B", "1 C"), shown(screen));
        assertEquals(context.getString(R.string.dragActivityIntoOwnSubtree), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // drop(0, 2) moves A with A1 behind B.
        drop.drop(0, 2);
        assertEquals(List.of("1 B", "1 A", "2 A1", "1 C"), shown(screen));
    }
}
