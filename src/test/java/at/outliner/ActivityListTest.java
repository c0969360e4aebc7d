/*
 * Drives ActivityList under Robolectric against a real TreepadDatabase. Each test stores an
 * outline with outline(), opens the screen on it through intent() and open(), acts on rows found
 * by row(), and checks the result with shown() for the screen and stored() for the database, both
 * written as "level name". A round trip through the editor calls edit() and then giveBack(), which
 * share the static editIntent, so each giveBack must come after the edit() of the same editor.
 * Saves and other background work are awaited by calling Host.idle in loops capped at 40 rounds,
 * so slow work fails an assertion instead of hanging.
 */
package at.outliner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The outline screen as a user works in it: open, see, add, edit, tick, context menu, delete and undo, save and reload. */
@RunWith(RobolectricTestRunner.class)
public class ActivityListTest {
    private Context context;

    @Before
    public void setUp() {
        context = Host.start();
    }


    // ---- helpers -------------------------------------------------------------------------

    /** Stores an outline with rows written "level name" and returns its id. */
    static long outline(Context context, String name, String... rows) {
        // Every row must contain a space: for "2 Draft" the level is 2 and the name is "Draft". "1
        // " gives level 1 and an empty name. With no space, indexOf gives -1 and parseInt of
        // substring(0, -1) throws.
        TreepadDatabase db = new TreepadDatabase(context).openDatabase();
        OutlineSettings settings = new OutlineSettings();
        settings.setOutlineName(name);
        long id = db.insertOutline(settings);
        for (int i = 0; i < rows.length; i++) {
            int space = rows[i].indexOf(' ');
            ActivityItem item = new ActivityItem(rows[i].substring(space + 1));
            item.setOutlineId(id);
            item.setIntentionPos(Integer.parseInt(rows[i].substring(0, space)));
            // Rows get rowPos 0, 1, 2 in argument order, which is the order stored() reads back
            // through fetchActivities(id, "rowPos").
            item.setRowPos(i);
            db.insertActivity(item);
        }
        return id;
    }

    /** The stored rows of an outline, written "level name". */
    static List<String> stored(Context context, long id) {
        List<String> rows = new ArrayList<>();
        for (ActivityItem item : new TreepadDatabase(context).openDatabase().fetchActivities(id, "rowPos")) {
            rows.add(item.getIntentionPos() + " " + item.getActivityName());
        }
        return rows;
    }

    /** The rows on screen, written "level name". */
    static List<String> shown(ActivityList screen) {
        List<String> rows = new ArrayList<>();
        ListView list = screen.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ActivityItem item = (ActivityItem) list.getAdapter().getItem(i);
            rows.add(item.getIntentionPos() + " " + item.getActivityName());
        }
        return rows;
    }

    static ActivityController<ActivityList> open(Intent intent) {
        // setup() runs the activity through create, start and resume. visible() attaches its
        // window so the ListView lays out child rows, which row() and findViewById on rows depend
        // on.
        ActivityController<ActivityList> controller = Robolectric.buildActivity(ActivityList.class, intent).setup().visible();
        Host.idle();
        return controller;
    }

    /** Waits for the activity the screen starts next, as after it finishes to reopen itself; null if none comes. */
    static Intent nextStarted(ActivityList screen) {
        Intent next = null;
        // Stops at the first started intent or after 40 idle rounds, so a screen that never
        // restarts yields null rather than looping forever.
        for (int i = 0; i < 40 && next == null; i++) {
            Host.idle();
            next = shadowOf(screen).getNextStartedActivity();
        }
        return next;
    }

    static Intent intent(Context context, long id) {
        // Every test opens the screen with this same pair of extras; only the outline id varies.
        return new Intent(context, ActivityList.class).putExtra("outline_id", id).putExtra("listKindFl", 3);
    }

    /** Leaves the screen as the user does, and waits until its save has reached the database. */
    static void leave(Context context, ActivityController<ActivityList> controller, long id, List<String> expected) {
        // The save is only awaited, not assumed immediate: the loop polls the database until it
        // matches or 40 rounds pass, and the final assertEquals then reports the difference.
        controller.pause().stop().destroy();
        for (int i = 0; i < 40 && !expected.equals(stored(context, id)); i++) {
            Host.idle();
        }
        assertEquals(expected, stored(context, id));
    }

    static View row(ActivityList screen, int position) {
        ListView list = screen.getListView();
        // getChildAt counts only laid-out children, so the adapter position is shifted by the
        // first visible position; a row scrolled out of view gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Long-presses a row and picks the context menu entry whose title contains the text. */
    static void contextMenu(ActivityList screen, int position, String entry) {
        ListView list = screen.getListView();
        // showContextMenuForChild returns false when no menu is shown. The menu is then read back
        // as the latest dialog and cast to AlertDialog, so it is expected to show as a list
        // dialog.
        assertTrue(list.showContextMenuForChild(row(screen, position)));
        Host.idle();
        pick((AlertDialog) ShadowDialog.getLatestDialog(), entry);
    }

    /** Taps the entry of a list dialog whose text contains the given text. */
    static void pick(AlertDialog dialog, String entry) {
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().contains(entry)) {
                // The loop index serves as the child index too, which holds only while every entry
                // is laid out; the first entry whose text contains the given text is taken.
                items.performItemClick(items.getChildAt(i), i, i);
                Host.idle();
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    /** Runs the ActivityEdit the screen started, lets the user act on it, and hands its result back. */
    private static Intent editIntent;

    static ActivityEdit edit(ActivityList screen, int requestCode) {
        // The screen must have started exactly this editor: request code 1 is used after the add
        // icon and 2 after the context menu's edit entry.
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(requestCode, started.requestCode);
        assertEquals(ActivityEdit.class.getName(), started.intent.getComponent().getClassName());
        editIntent = started.intent;
        ActivityEdit edit = Robolectric.buildActivity(ActivityEdit.class, started.intent).setup().visible().get();
        Host.idle();
        return edit;
    }

    static void giveBack(ActivityList screen, ActivityEdit edit) {
        // The result code and data are whatever the editor set when ok or cancel was pressed.
        shadowOf(screen).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        Host.idle();
    }

    // ---- jobs ----------------------------------------------------------------------------

    @Test
    public void opensAnOutlineAndShowsItsTree() {
        long id = outline(context, "Work", "1 Plan", "2 Draft", "3 Detail", "1 Ship");
        ActivityList screen = open(intent(context, id)).get();

        assertEquals(List.of("1 Plan", "2 Draft", "3 Detail", "1 Ship"), shown(screen));
        // Indentation comes from the left padding of the intention view: "2 Draft" must be padded
        // further than "1 Plan".
        int plan = row(screen, 0).findViewById(R.id.intention).getPaddingLeft();
        int draft = row(screen, 1).findViewById(R.id.intention).getPaddingLeft();
        assertTrue(draft > plan);
        assertEquals("Draft", ((TextView) row(screen, 1).findViewById(R.id.activityNameLabel)).getText().toString());
        assertTrue(screen.buildTitle().contains("Work"));
    }

    @Test
    public void anEmptyOutlineShowsItsEmptyText() {
        long id = outline(context, "Empty");
        ActivityList screen = open(intent(context, id)).get();

        TextView empty = screen.findViewById(android.R.id.empty);
        // An outline with no rows makes the list fall back to the android.R.id.empty view carrying
        // the no_activities text.
        assertEquals(context.getString(R.string.no_activities), empty.getText().toString());
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    @Test
    public void addButtonOpensTheEditorAndOkSavesTheItemAcrossAReopen() throws Exception {
        long id = outline(context, "Shop", "1 Milk");
        ActivityController<ActivityList> controller = open(intent(context, id));
        ActivityList screen = controller.get();

        screen.findViewById(R.id.addIcon).performClick();
        ActivityEdit edit = edit(screen, 1);
        ((EditText) edit.findViewById(R.id.activityName)).setText("Bread");
        edit.findViewById(R.id.ok).performClick();
        giveBack(screen, edit);
        // an item added and cancelled is gone for good, though the pause while the editor was open stored it
        screen.findViewById(R.id.addIcon).performClick();
        ActivityEdit cancelled = edit(screen, 1);
        controller.pause().stop();
        // Three stored rows are Milk, Bread and the blank row the add icon inserted before opening
        // the cancelled editor; the later leave() expects only two, so the cancel removes it from
        // the database as well.
        assertTrue(Host.until(() -> stored(context, id).size() == 3));
        cancelled.findViewById(R.id.cancel).performClick();
        giveBack(screen, cancelled);
        // Resuming after the cancel must not bring the removed row back.
        controller.restart().start().resume();

        assertEquals(List.of("1 Milk", "1 Bread"), shown(screen));
        leave(context, controller, id, List.of("1 Milk", "1 Bread"));
        assertEquals(List.of("1 Milk", "1 Bread"), shown(open(intent(context, id)).get()));
    }

    @Test
    public void theTrialCheckRefusesATwelfthItemOutsideTheTutorialButNotAnEleventh() {
        // The evaluation date of this install has passed, so only the outline and the item count decide.
        long tutorial = outline(context, "Tutorial", "1 a", "1 b", "1 c", "1 d", "1 e", "1 f", "1 g", "1 h", "1 i", "1 j", "1 k");
        // The outline is the first one stored, id 1. It holds as many rows as "Eleven" below, yet
        // it still gets its editor, so only its name and id set the two cases apart.
        assertEquals(1, tutorial);
        ActivityList screen = open(intent(context, tutorial)).get();
        screen.findViewById(R.id.addIcon).performClick();
        assertNotNull(shadowOf(screen).getNextStartedActivityForResult());

        long ten = outline(context, "Ten", "1 a", "1 b", "1 c", "1 d", "1 e", "1 f", "1 g", "1 h", "1 i", "1 j");
        screen = open(intent(context, ten)).get();
        screen.findViewById(R.id.addIcon).performClick();
        assertNotNull(shadowOf(screen).getNextStartedActivityForResult());
        // The add puts its new row in before the editor returns, so ten stored rows show as 11.
        assertEquals(11, shown(screen).size());

        long eleven = outline(context, "Eleven", "1 a", "1 b", "1 c", "1 d", "1 e", "1 f", "1 g", "1 h", "1 i", "1 j", "1 k");
        screen = open(intent(context, eleven)).get();
        screen.findViewById(R.id.addIcon).performClick();
        Host.idle();
        // A refused add starts no editor and adds no row; the count stays at 11 and a toast gives
        // the reason.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        assertEquals(11, shown(screen).size());
        assertEquals("Sorry, running out of Activities", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuEditRenamesTheItemInTheEditor() {
        long id = outline(context, "Home", "1 Clean", "1 Cook");
        ActivityList screen = open(intent(context, id)).get();

        contextMenu(screen, 1, context.getString(R.string.edit));
        // The edit entry opens the editor with request code 2, filled with the chosen row's
        // current name.
        ActivityEdit edit = edit(screen, 2);
        assertEquals("Cook", ((EditText) edit.findViewById(R.id.activityName)).getText().toString());
        ((EditText) edit.findViewById(R.id.activityName)).setText("Cook dinner");
        edit.findViewById(R.id.ok).performClick();
        giveBack(screen, edit);

        assertEquals(List.of("1 Clean", "1 Cook dinner"), shown(screen));
    }

    @Test
    public void tickingARowFinishesItStruckThroughAndUntickingClearsIt() {
        long id = outline(context, "Home", "1 Clean", "1 Cook");
        ActivityController<ActivityList> controller = open(intent(context, id));
        ActivityList screen = controller.get();

        row(screen, 0).findViewById(R.id.finishedCB).performClick();
        Host.idle();
        // clean keeps the adapter's own item, so the checks after the second tap show that each
        // tap changes that same object in place.
        ActivityItem clean = screen.getListView().getAdapter().getCount() > 0 ? (ActivityItem) screen.getListView().getAdapter().getItem(0) : null;
        assertTrue(clean.isFinished());
        assertNotNull(clean.getFinishedDate());
        TextView label = row(screen, 0).findViewById(R.id.activityNameLabel);
        // A finished row is drawn with the strike-through paint flag; unticking must clear both
        // the flag and the finished date.
        assertTrue((label.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

        row(screen, 0).findViewById(R.id.finishedCB).performClick();
        Host.idle();
        assertFalse(clean.isFinished());
        assertNull(clean.getFinishedDate());
        assertEquals(0, ((TextView) row(screen, 0).findViewById(R.id.activityNameLabel)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
    }

    @Test
    public void contextMenuDeleteRemovesTheBranchAndTheSnackbarUndoBringsItBack() {
        long id = outline(context, "Home", "1 Clean", "2 Kitchen", "1 Cook");
        ActivityList screen = open(intent(context, id)).get();

        // Deleting "1 Clean" also removes the deeper row "2 Kitchen" that follows it, leaving only
        // the next row at level 1.
        contextMenu(screen, 0, context.getString(R.string.delete));
        assertEquals(List.of("1 Cook"), shown(screen));
        View undo = screen.findViewById(R.id.snackbar_action);
        assertNotNull(undo);
        undo.performClick();
        Host.idle();
        // Undo restores both rows at their former places, before "1 Cook".
        assertEquals(List.of("1 Clean", "2 Kitchen", "1 Cook"), shown(screen));
    }

    @Test
    public void withConfirmDeleteTheDeleteWaitsForTheDialogsOk() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("confirmDelete", true).commit();
        long id = outline(context, "Home", "1 Clean", "1 Cook");
        ActivityList screen = open(intent(context, id)).get();

        contextMenu(screen, 0, context.getString(R.string.delete));
        // With confirmDelete set the menu entry only opens a dialog; nothing is removed until its
        // positive button is pressed.
        assertEquals(List.of("1 Clean", "1 Cook"), shown(screen));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(List.of("1 Cook"), shown(screen));
    }

    @Test
    public void quickEditEnterSavesTheNameAndAddsTheNextRow() {
        long id = outline(context, "Home", "1 Clean");
        TreepadDatabase db = new TreepadDatabase(context).openDatabase();
        OutlineSettings settings = db.getOutline(id);
        // quickEdit is an outline setting, so rows show an editable name field in place of the
        // label.
        settings.setQuickEdit(true);
        db.updateOutline(settings);
        ActivityList screen = open(intent(context, id)).get();

        EditText name = row(screen, 0).findViewById(R.id.activityNameText);
        assertEquals(View.VISIBLE, name.getVisibility());
        name.requestFocus();
        name.setText("Clean up");
        name.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_NEXT);
        Host.idle();
        // The next action on the keyboard saves "Clean up" and appends a new row at the same level
        // with an empty name, shown as "1 ".
        assertEquals(List.of("1 Clean up", "1 "), shown(screen));
    }

    @Test
    public void tickingTheLastChildFinishesTheBranchWhenTheOutlineAsks() {
        long id = outline(context, "Home", "1 Clean", "2 Kitchen", "2 Bath");
        TreepadDatabase db = new TreepadDatabase(context).openDatabase();
        OutlineSettings settings = db.getOutline(id);
        settings.setAutoFinishBranch(true);
        db.updateOutline(settings);
        ActivityList screen = open(intent(context, id)).get();

        row(screen, 1).findViewById(R.id.finishedCB).performClick();
        // Ticking "2 Kitchen" alone leaves its parent open because "2 Bath" is still unfinished;
        // ticking Bath, the last open child, finishes "1 Clean". No idle is needed in between, so
        // this happens during the click.
        assertFalse(((ActivityItem) screen.getListView().getAdapter().getItem(0)).isFinished());
        row(screen, 2).findViewById(R.id.finishedCB).performClick();
        assertTrue(((ActivityItem) screen.getListView().getAdapter().getItem(0)).isFinished());
    }

    @Test
    public void savingAnOutlineThatWasDeletedMeanwhileEndsWithItsMessage() {
        long id = outline(context, "Plan", "1 A");
        ActivityController<ActivityList> controller = open(intent(context, id));
        row(controller.get(), 0).findViewById(R.id.finishedCB).performClick();
        // The outline is deleted from the database behind the open screen after a tick, so the
        // save that the pause runs meets an id that no longer exists.
        new TreepadDatabase(context).openDatabase().deleteOutline(id);

        controller.pause();
        String message = "Saving Outline failed. Outline does not exist any more.";
        // The toast comes from background work, so it is polled for up to 40 rounds.
        for (int i = 0; i < 40 && !message.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Host.idle();
        }
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }
}
