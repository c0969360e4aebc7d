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
        ActivityList.globalActivity = null;
        ActivityList.globalCopyPasteList = null;
    }

    // ---- helpers -------------------------------------------------------------------------

    /** Stores an outline with rows written "level name" and returns its id. */
    static long outline(Context context, String name, String... rows) {
        TreepadDatabase db = new TreepadDatabase(context).openDatabase();
        OutlineSettings settings = new OutlineSettings();
        settings.setOutlineName(name);
        long id = db.insertOutline(settings);
        for (int i = 0; i < rows.length; i++) {
            int space = rows[i].indexOf(' ');
            ActivityItem item = new ActivityItem(rows[i].substring(space + 1));
            item.setOutlineId(id);
            item.setIntentionPos(Integer.parseInt(rows[i].substring(0, space)));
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
        ActivityController<ActivityList> controller = Robolectric.buildActivity(ActivityList.class, intent).setup().visible();
        Host.idle();
        return controller;
    }

    static Intent intent(Context context, long id) {
        return new Intent(context, ActivityList.class).putExtra("outline_id", id).putExtra("listKindFl", 3);
    }

    /** Leaves the screen as the user does, and waits until its save has reached the database. */
    static void leave(Context context, ActivityController<ActivityList> controller, long id, List<String> expected) {
        controller.pause().stop().destroy();
        for (int i = 0; i < 40 && !expected.equals(stored(context, id)); i++) {
            Host.idle();
        }
        assertEquals(expected, stored(context, id));
    }

    static View row(ActivityList screen, int position) {
        ListView list = screen.getListView();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Long-presses a row and picks the context menu entry whose title contains the text. */
    static void contextMenu(ActivityList screen, int position, String entry) {
        ListView list = screen.getListView();
        assertTrue(list.showContextMenuForChild(row(screen, position)));
        Host.idle();
        pick((AlertDialog) ShadowDialog.getLatestDialog(), entry);
    }

    /** Taps the entry of a list dialog whose text contains the given text. */
    static void pick(AlertDialog dialog, String entry) {
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().contains(entry)) {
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
        shadowOf(screen).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        Host.idle();
    }

    // ---- jobs ----------------------------------------------------------------------------

    @Test
    public void opensAnOutlineAndShowsItsTree() {
        long id = outline(context, "Work", "1 Plan", "2 Draft", "3 Detail", "1 Ship");
        ActivityList screen = open(intent(context, id)).get();

        assertEquals(List.of("1 Plan", "2 Draft", "3 Detail", "1 Ship"), shown(screen));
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
        assertEquals(context.getString(R.string.no_activities), empty.getText().toString());
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    @Test
    public void addButtonOpensTheEditorAndOkSavesTheItemAcrossAReopen() {
        long id = outline(context, "Shop", "1 Milk");
        ActivityController<ActivityList> controller = open(intent(context, id));
        ActivityList screen = controller.get();

        screen.findViewById(R.id.addIcon).performClick();
        ActivityEdit edit = edit(screen, 1);
        ((EditText) edit.findViewById(R.id.activityName)).setText("Bread");
        edit.findViewById(R.id.ok).performClick();
        giveBack(screen, edit);

        assertEquals(List.of("1 Milk", "1 Bread"), shown(screen));
        leave(context, controller, id, List.of("1 Milk", "1 Bread"));
        assertEquals(List.of("1 Milk", "1 Bread"), shown(open(intent(context, id)).get()));
    }
}
