/*
 * Static helpers that play the user's part for the outline tests, from starting the app process
 * and launching OutlineList to tapping rows, menu entries and dialog buttons. Screens are driven
 * through Robolectric ActivityControllers, and each step that can post work ends with Host.idle()
 * before control returns to the test. Rows and dialog entries are found among laid-out children,
 * so the screen must be visible and the wanted row on screen. Test data is written directly
 * through a newly opened TreepadDatabase rather than through the screens.
 */
package at.outliner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Test helper of the outline list tests: the user's moves on the launcher and the screens it opens. */
final class OutlineUi {
    private OutlineUi() {
    }

    /** A fresh app process: WorkManager started, and no database connection left from an earlier test. */
    static Context context() {
        return Host.start();
    }

    /**
     * The same default preferences store that PreferencesEditTest reads after changing settings on
     * screen.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication());
    }

    /** The database as the app opens it. */
    static TreepadDatabase db() {
        // Each call builds and opens a new helper, so insertOutline and insertItem below each work
        // through their own instance.
        return new TreepadDatabase(org.robolectric.RuntimeEnvironment.getApplication()).openDatabase();
    }

    /** Taps the launcher icon. */
    static ActivityController<OutlineList> launch() {
        // ACTION_MAIN with CATEGORY_LAUNCHER is the intent a launcher icon sends; visible() is
        // needed so the outline list lays out its rows for row() and tap().
        ActivityController<OutlineList> launcher = Robolectric.buildActivity(OutlineList.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().visible();
        Host.idle();
        return launcher;
    }

    /** The screen goes to the background while another one is in front. */
    static void leave(ActivityController<? extends Activity> screen) {
        // Pause then stop without destroy, so the same controller can later be brought back by
        // comeBack.
        screen.pause().stop();
        Host.idle();
    }

    /** The finished screen's result reaches the screen below, which comes to the front again. */
    static void comeBack(ActivityController<? extends Activity> screen, Activity finished) {
        // Takes the oldest unconsumed start-for-result request, so calls must match the screen's
        // startActivityForResult calls in order; the finished screen's code and intent are
        // delivered against that request's intent.
        ShadowActivity.IntentForResult request = shadowOf(screen.get()).getNextStartedActivityForResult();
        shadowOf(screen.get()).receiveResult(request.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        // restart() brings the stopped screen back without recreating it, keeping its state from
        // before leave().
        screen.restart().start().resume().visible();
        Host.idle();
    }

    static ListView list(Activity screen) {
        return screen.findViewById(R.id.outlineList);
    }

    /** The row showing the outline of that name (laid out). */
    static View row(Activity screen, String name) {
        // Only laid-out children are searched, so a row scrolled off screen ends in the
        // AssertionError; children without an outlineName view are skipped, and of two outlines
        // with the same name the upper row is returned.
        ListView list = list(screen);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.outlineName);
            if (t != null && t.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    static void tap(Activity screen, String name) {
        ListView list = list(screen);
        View row = row(screen, name);
        // The adapter position comes from the view, since child index and position differ once the
        // list has scrolled; the item id is looked up at that position as a real click passes it.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** Long-presses the row and picks the context menu entry with that title. */
    static void contextMenu(Activity screen, String name, String entry) {
        // The context menu is taken to be the most recently shown dialog, an AlertDialog whose
        // list holds the entry titles.
        list(screen).showContextMenuForChild(row(screen, name));
        pickFromList((AlertDialog) ShadowDialog.getLatestDialog(), entry);
        Host.idle();
    }

    static void pickFromList(AlertDialog dialog, String entry) {
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Matches a prefix of the entry's text, so the first entry starting with the given
            // words wins; getChildAt(i) requires that row to be laid out, i.e. visible without
            // scrolling.
            if (items.getAdapter().getItem(i).toString().startsWith(entry)) {
                items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    /** Picks the toolbar menu entry with that title. */
    static void menu(Activity screen, int title) {
        // Only top-level entries of the toolbar's menu are searched, by exact title compared with
        // the string resource; performIdentifierAction runs the entry's action as a tap would.
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        String wanted = screen.getString(title);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(wanted)) {
                menu.performIdentifierAction(item.getItemId(), 0);
                Host.idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + wanted);
    }

    static AlertDialog latestDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Throws ClassCastException if the latest dialog shown is not an AlertDialog.
        return (AlertDialog) d;
    }

    static void press(AlertDialog dialog, int button) {
        // button is one of the AlertDialog BUTTON_ constants; getButton gives null for a button
        // the dialog does not have, and the click then throws.
        dialog.getButton(button).performClick();
        Host.idle();
    }



    /** The started screen, as the system would start it, with the screen below left. */
    static <T extends Activity> ActivityController<T> open(ActivityController<? extends Activity> from, Class<T> expected) {
        // peek leaves the intent queued; if nothing was started, or another class, the
        // AssertionError shows what was started, null included.
        Intent next = shadowOf(from.get()).peekNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("started " + next);
        }
        // The screen below is paused and stopped first, so comeBack can later restart it.
        leave(from);
        // The new screen is built from the very intent that was started, extras included.
        ActivityController<T> screen = Robolectric.buildActivity(expected, next).setup().visible();
        Host.idle();
        return screen;
    }

    static String text(View row, int id) {
        // ClassCastException if the view with that id is not a TextView, NullPointerException if
        // the row has none.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static long insertOutline(String name, String note) {
        OutlineSettings o = new OutlineSettings();
        o.setOutlineName(name);
        o.setOutlineNote(note);
        // Returns the id the database gives the new outline, the value insertItem takes as
        // outlineId.
        return db().insertOutline(o);
    }

    static long insertItem(long outlineId, int rowPos, String name, boolean finished, java.util.Date due) {
        // rowPos is stored as given (the search test numbers items 1, 2 within each outline), and
        // due may be null.
        ActivityItem item = new ActivityItem(name);
        item.setOutlineId(outlineId);
        item.setRowPos(rowPos);
        item.setFinished(finished);
        item.setDueDate(due);
        return db().insertActivity(item);
    }
}
