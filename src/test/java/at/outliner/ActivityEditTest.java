/*
 * Tests the item editor as the outline screen launches it. ActivityListTest's helpers build an
 * outline, open the screen, choose a context menu entry, catch the editor that starts and give its
 * result back. Each test edits an item through the editor's buttons, dialogs or menu. It then
 * checks what the outline screen shows or has stored.
 */
package at.outliner;

import static at.outliner.ActivityListTest.contextMenu;
import static at.outliner.ActivityListTest.edit;
import static at.outliner.ActivityListTest.giveBack;
import static at.outliner.ActivityListTest.intent;
import static at.outliner.ActivityListTest.open;
import static at.outliner.ActivityListTest.outline;
import static at.outliner.ActivityListTest.pick;
import static at.outliner.ActivityListTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.EditText;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The item editor as the outline screen opens it. */
@RunWith(RobolectricTestRunner.class)
public class ActivityEditTest {
    private Context context;

    @Before
    public void setUp() {
        context = Host.start();
        // globalActivity is static, so it is cleared to keep a screen from an earlier test out of
        // this one.
        ActivityList.globalActivity = null;
    }


    /**
     * Opens the editor on the first item through its context menu.
     */
    private ActivityEdit editFirst(ActivityList screen) {
        contextMenu(screen, 0, context.getString(R.string.edit));
        return edit(screen, 2);
    }

    /**
     * Midnight today moved by amount units of field; for example, day(Calendar.DATE, 1) is
     * tomorrow at 00:00:00.000.
     */
    private static Date day(int field, int amount) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(field, amount);
        return cal.getTime();
    }

    private static String iso(Date date) {
        // Both sides go through the app's ISO format, so dates are compared as text and not as
        // exact instants.
        return app.util.AppUtil.isoDateFormat.format(date);
    }

    @Test
    public void theQuickListSetsAndShiftsTheDueDate() {
        long id = outline(context, "Plan", "1 A");
        ActivityList screen = open(intent(context, id)).get();
        ActivityEdit edit = editFirst(screen);

        edit.findViewById(R.id.dueDatSetButton).performClick();
        pick((AlertDialog) ShadowDialog.getLatestDialog(), context.getString(R.string.tomorrow));
        edit.findViewById(R.id.dueDatSetButton).performClick();
        // The quick list shifts the date already set, so one month later starts from tomorrow.
        pick((AlertDialog) ShadowDialog.getLatestDialog(), context.getString(R.string.dueDatOneMonthLater));
        edit.findViewById(R.id.ok).performClick();
        giveBack(screen, edit);

        // Expected value built the same way: tomorrow at midnight, then plus one calendar month.
        Calendar expected = Calendar.getInstance();
        expected.setTime(day(Calendar.DATE, 1));
        expected.add(Calendar.MONTH, 1);
        assertEquals(iso(expected.getTime()), iso(((ActivityItem) screen.getListView().getAdapter().getItem(0)).getDueDate()));
    }

    @Test
    public void theQuickListClearsTheDueDateAndTheCalendarSetsIt() {
        long id = outline(context, "Plan", "1 A");
        ActivityList screen = open(intent(context, id)).get();
        ActivityEdit edit = editFirst(screen);

        edit.findViewById(R.id.dueDat).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from zero, so Calendar.MARCH gives 03 in the ISO text.
        picker.updateDate(2030, Calendar.MARCH, 4);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        edit.findViewById(R.id.ok).performClick();
        giveBack(screen, edit);
        // Only the first ten characters, the date part, are compared, so any time part in the
        // format is ignored.
        assertEquals("2030-03-04", iso(((ActivityItem) screen.getListView().getAdapter().getItem(0)).getDueDate()).substring(0, 10));

        edit = editFirst(screen);
        edit.findViewById(R.id.dueDatSetButton).performClick();
        pick((AlertDialog) ShadowDialog.getLatestDialog(), context.getString(R.string.dueDatClear));
        edit.findViewById(R.id.ok).performClick();
        giveBack(screen, edit);
        assertNull(((ActivityItem) screen.getListView().getAdapter().getItem(0)).getDueDate());
    }

    @Test
    public void okPlusChildSavesAndOpensTheEditorForANewChild() {
        long id = outline(context, "Plan", "1 A");
        ActivityList screen = open(intent(context, id)).get();
        ActivityEdit edit = editFirst(screen);

        ((EditText) edit.findViewById(R.id.activityName)).setText("Alpha");
        // Saving with the child button stores Alpha and then starts a new editor for a child,
        // which edit catches below.
        edit.findViewById(R.id.ok_child).performClick();
        giveBack(screen, edit);
        ActivityEdit child = edit(screen, 1);
        ((EditText) child.findViewById(R.id.activityName)).setText("Beta");
        child.findViewById(R.id.ok_sibling).performClick();
        giveBack(screen, child);
        ActivityEdit sibling = edit(screen, 1);
        // Cancelling the sibling editor adds no item, so only Alpha and Beta remain.
        sibling.findViewById(R.id.cancel).performClick();
        giveBack(screen, sibling);

        // Each row is listed as its level and then its name, so Beta sits one level under Alpha.
        assertEquals(List.of("1 Alpha", "2 Beta"), shown(screen));
    }

    @Test
    public void okPlusNextMovesTheEditorToTheNextItem() {
        long id = outline(context, "Plan", "1 A", "1 B");
        ActivityList screen = open(intent(context, id)).get();
        ActivityEdit edit = editFirst(screen);

        edit.findViewById(R.id.ok_next).performClick();
        giveBack(screen, edit);
        // The editor opened by OK plus next holds the second item, B.
        ActivityEdit next = edit(screen, 2);
        assertEquals("B", ((EditText) next.findViewById(R.id.activityName)).getText().toString());
    }

    @Test
    public void anEmptyNameIsStoredAsNoNameAndTheFinishedBoxIsKept() {
        long id = outline(context, "Plan", "1 A");
        ActivityList screen = open(intent(context, id)).get();
        ActivityEdit edit = editFirst(screen);

        ((EditText) edit.findViewById(R.id.activityName)).setText("");
        // The box starts unchecked, so one click sets it.
        edit.findViewById(R.id.finished).performClick();
        edit.findViewById(R.id.ok).performClick();
        giveBack(screen, edit);

        ActivityItem item = (ActivityItem) screen.getListView().getAdapter().getItem(0);
        // An empty name field is stored as null, not as an empty string.
        assertNull(item.getActivityName());
        assertTrue(item.isFinished());
    }

    @Test
    public void aRichTextNoteIsKeptAsHtml() {
        long id = outline(context, "Plan", "1 A");
        // The outline is switched to rich text before the screen opens, so the editor handles the
        // note as formatted text.
        TreepadDatabase db = new TreepadDatabase(context).openDatabase();
        OutlineSettings settings = db.getOutline(id);
        settings.setRichText(true);
        db.updateOutline(settings);
        ActivityList screen = open(intent(context, id)).get();
        ActivityEdit edit = editFirst(screen);

        ((EditText) edit.findViewById(R.id.activityNote)).setText(android.text.Html.fromHtml("<b>bold</b> text"));
        edit.findViewById(R.id.ok).performClick();
        giveBack(screen, edit);

        String note = ((ActivityItem) screen.getListView().getAdapter().getItem(0)).getActivityNote();
        // The stored note keeps the bold as an HTML tag; on failure the assert message shows the
        // whole note.
        assertTrue(note, note.contains("<b>bold</b>"));
    }

    @Test
    public void theMenuInsertsDateAndTimeAndSearchesTheNote() {
        long id = outline(context, "Plan", "1 A");
        TreepadDatabase db = new TreepadDatabase(context).openDatabase();
        ActivityItem a = db.fetchActivities(id, "rowPos").get(0);
        // The note has "two" twice but "three" only once, so the search has a single match.
        a.setActivityNote("one two three two");
        db.updateActivity(a);
        ActivityList screen = open(intent(context, id)).get();
        ActivityEdit edit = editFirst(screen);
        EditText note = edit.findViewById(R.id.activityNote);
        assertEquals("one two three two", note.getText().toString());
        note.requestFocus();
        // Puts the cursor at the start, where the date and time are inserted.
        note.setSelection(0);

        // Menu item 6 inserts the date and time at the cursor, so the note grows.
        assertTrue(shadowOf(edit).clickMenuItem(6));
        assertTrue(note.getText().length() > "one two three two".length());
        String inserted = note.getText().toString();

        // Menu item 7 opens the search dialog, the latest dialog shown.
        assertTrue(shadowOf(edit).clickMenuItem(7));
        AlertDialog search = (AlertDialog) ShadowDialog.getLatestDialog();
        findEdit(search).setText("three");
        search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        // The search selects the match; the expected start is the first "three" in the note after
        // the insert, with case ignored.
        assertEquals(inserted.toLowerCase().indexOf("three"), note.getSelectionStart());
    }

    private static EditText findEdit(AlertDialog dialog) {
        // Breadth-first walk from the decor view: the list is the queue and grows while the loop
        // runs, so the first EditText found is returned.
        android.view.View root = dialog.getWindow().getDecorView();
        java.util.ArrayList<android.view.View> views = new java.util.ArrayList<>();
        views.add(root);
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof EditText) return (EditText) views.get(i);
            if (views.get(i) instanceof android.view.ViewGroup) {
                android.view.ViewGroup g = (android.view.ViewGroup) views.get(i);
                for (int j = 0; j < g.getChildCount(); j++) views.add(g.getChildAt(j));
            }
        }
        // Fails the test when the dialog has no text field.
        throw new AssertionError("no field");
    }
}
