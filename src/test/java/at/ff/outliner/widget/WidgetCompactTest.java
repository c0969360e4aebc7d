/*
 * Drives the compact home-screen widget under Robolectric. Each test places a widget and runs its
 * configure screen. It then reads the provider's views and the rows the list factory makes, or
 * clicks them and follows the broadcasts and activity starts that result. setUp builds one
 * outline, Garden, with three items in a fresh database. The helpers place widgets, draw rows
 * through an adapter that acts like a launcher, and pass provider broadcasts on by hand. The
 * WidgetHost shadow and factoryOf let data-change notices reach the factory, as they would on a
 * real launcher.
 */
package at.ff.outliner.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import app.util.AppUtil;
import at.outliner.ActivityItem;
import at.outliner.ActivityList;
import at.outliner.Host;
import at.outliner.OutlineSettings;
import at.outliner.R;
import at.outliner.TreepadDatabase;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

/**
 * The home-screen widget as the launcher runs it: the configure screen, the provider's views, the
 * rows of the factory behind WidgetService, and the intents its clicks send.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetCompactTest.WidgetHost.class)
public class WidgetCompactTest {
    private Context context;
    /**
     * Shadow of the app widget manager: it creates widgets and returns the view each update
     * applied, which most asserts read.
     */
    private ShadowAppWidgetManager widgets;
    private TreepadDatabase db;
    /**
     * Row id of the outline that addItem and the asserts use; richTextNotesShowAsPlainText points
     * it at a second outline.
     */
    private long outlineId;

    /**
     * The launcher's part that Robolectric leaves out: on notifyAppWidgetViewDataChanged the host
     * asks the list's factory to reload (onDataSetChanged).
     */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void notifyAppWidgetViewDataChanged(int[] appWidgetIds, int viewId) {
            for (int id : appWidgetIds) {
                // Finds the list view, by the id the provider notified, inside the view that the
                // last update applied to this widget.
                ListView list = getViewFor(id).findViewById(viewId);
                // A list with no adapter yet has no factory to reload, so it is skipped instead of
                // failing in factoryOf.
                if (list.getAdapter() != null) factoryOf(list).onDataSetChanged();
            }
        }
    }

    /** The factory Robolectric's RemoteViewsAdapter built from the widget's WidgetService intent. */
    static RemoteViewsFactory factoryOf(ListView list) {
        // After showRows has swapped in HostRows, the factory sits on that adapter, so no
        // reflection is needed.
        if (list.getAdapter() instanceof HostRows) return ((HostRows) list.getAdapter()).factory;
        try {
            // Otherwise the factory is taken from Robolectric's adapter shadow through private
            // field names, which must match the Robolectric in use; a mismatch ends in
            // IllegalStateException.
            Object shadow = Shadow.extract(list.getAdapter());
            Field adapter = shadow.getClass().getDeclaredField("adapter");
            adapter.setAccessible(true);
            Object rows = adapter.get(shadow);
            Field factory = rows.getClass().getDeclaredField("val$remoteViewsFactory");
            factory.setAccessible(true);
            return (RemoteViewsFactory) factory.get(rows);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void setUp() {
        context = Host.start();
        widgets = shadowOf(AppWidgetManager.getInstance(context));
        // as a launcher does: each update is applied into an AppWidgetHostView
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        // the connection is static: start from this test's fresh install, not a former test's file
        db = new TreepadDatabase(context).openDatabase();
        // Closing and reopening makes the shared connection point at the database file of this
        // test's install, as the comment above requires.
        db.close();
        db.openDatabase();
        OutlineSettings outline = new OutlineSettings();
        outline.setOutlineName("Garden");
        outlineId = db.insertOutline(outline);
        // Beds is at level 1, and Dig (finished, with a note) and Sow are at level 2 under it, in
        // rows 0, 1 and 2.
        addItem(0, 1, "Beds", null, false, null);
        addItem(1, 2, "Dig", "deep enough", true, null);
        // 86400000 ms is one day, so Sow is due yesterday and counts as overdue.
        addItem(2, 2, "Sow", null, false, new Date(System.currentTimeMillis() - 86400000L));
    }

    @After
    public void tearDown() {
        db.close();
    }

    /**
     * level is stored as the intention position, which the rows show as an indent (level 1 none,
     * level 2 by 10 dp). Returns the row id of the new item.
     */
    private long addItem(int rowPos, int level, String name, String note, boolean finished, Date due) {
        ActivityItem item = new ActivityItem(name);
        item.setOutlineId(outlineId);
        item.setRowPos(rowPos);
        item.setIntentionPos(level);
        item.setActivityNote(note);
        item.setFinished(finished);
        item.setDueDate(due);
        return db.insertActivity(item);
    }

    /** The launcher places a widget and starts its configure screen. */
    private Activity configure(int widgetId) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Host.open(WidgetCompactConfigureActivity.class, intent);
    }

    private static void select(Spinner spinner, String entry) {
        // Selects the entry whose text equals the given string. With no match the spinner keeps
        // its selection; if several entries match, the last one wins.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (entry.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        }
    }

    /** Places a widget and saves the outline and list kind (entry of viewArray) on its configure screen. */
    private int placeWidget(String outline, int listKind) {
        // The widget exists from here, but nothing is stored for it until save is clicked.
        int id = widgets.createWidget(WidgetCompactProvider.class, R.layout.widget_compact_activity_list);
        Activity screen = configure(id);
        select(screen.findViewById(R.id.outlineSpinner), outline);
        ((Spinner) screen.findViewById(R.id.activityListFlSpinner)).setSelection(listKind);
        screen.findViewById(R.id.saveButton).performClick();
        // Runs the work that the save click queued, so the widget update is applied before the
        // caller reads its views.
        Host.idle();
        return id;
    }

    private ListView rows(int id) {
        // The list inside the view the last update applied; its adapter stays Robolectric's until
        // showRows replaces it.
        return widgets.getViewFor(id).findViewById(R.id.widgetListView);
    }

    /**
     * The rows as the launcher shows them: its RemoteViewsAdapter applies each of the factory's
     * views into the list as a collection item (Robolectric's adapter leaves that mark out).
     */
    private ListView showRows(int id) {
        ListView list = rows(id);
        // Replaced only once, so repeated calls keep the same factory and HostRows adapter.
        if (!(list.getAdapter() instanceof HostRows)) list.setAdapter(new HostRows(factoryOf(list)));
        // Without measure and layout the list makes no child views, so getChildAt would give null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    /**
     * Makes each row straight from the widget's factory, as a launcher does, so tests get real row
     * views and item clicks.
     */
    static class HostRows extends BaseAdapter {
        final RemoteViewsFactory factory;

        HostRows(RemoteViewsFactory factory) {
            this.factory = factory;
        }

        public int getCount() { return factory.getCount(); }
        public Object getItem(int position) { return null; }
        public long getItemId(int position) { return factory.getItemId(position); }
        public View getView(int position, View convertView, ViewGroup parent) {
            RemoteViews views = factory.getViewAt(position);
            // Without this flag, apply drops the fill-in click intents that the factory sets on a
            // row, so tapping a row would send nothing.
            views.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
            // A new view is inflated every time and convertView is ignored, so each layout pass
            // builds fresh rows.
            return views.apply(parent.getContext(), parent);
        }
    }

    private View row(int id, int position) {
        // Every call runs showRows again, so the position refers to children just laid out; a
        // position past the last child gives null.
        return showRows(id).getChildAt(position);
    }

    /**
     * The system hands a broadcast that names a manifest receiver to that receiver, filter or not;
     * Robolectric matches the receiver's intent filter, so the test hands them on.
     */
    private void deliverBroadcasts() {
        ShadowApplication app = shadowOf((Application) context);
        // Copied before the shadow's record is cleared, so the loop does not depend on what
        // clearing does to the returned list.
        List<Intent> sent = new ArrayList<>(app.getBroadcastIntents());
        app.clearBroadcastIntents();
        for (Intent intent : sent) {
            // Only intents that name the provider class are delivered. Every other intent,
            // implicit ones included, is removed from the record without being handled.
            if (intent.getComponent() != null
                    && WidgetCompactProvider.class.getName().equals(intent.getComponent().getClassName())) {
                // A new provider instance for each intent, as the system creates one for each
                // broadcast to a manifest receiver.
                new WidgetCompactProvider().onReceive(context, intent);
            }
        }
        Host.idle();
    }

    private static String text(View view, int id) {
        // Casts to TextView, so an id that belongs to another kind of view throws
        // ClassCastException.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void saveStoresTheChoicesForTheWidgetAndUpdatesIt() {
        int id = widgets.createWidget(WidgetCompactProvider.class, R.layout.widget_compact_activity_list);
        Activity screen = configure(id);
        select(screen.findViewById(R.id.outlineSpinner), "Garden");
        ((Spinner) screen.findViewById(R.id.activityListFlSpinner)).setSelection(2); // list kind 4: open items due by today
        // The Large entry is stored as font size 24 and the Black entry as BlackThemeSelector, as
        // the asserts below show.
        select(screen.findViewById(R.id.fontSizeSpinner), "Large");
        select(screen.findViewById(R.id.themeSpinner), "Black");
        ((SeekBar) screen.findViewById(R.id.transparencySeekBar)).setProgress(40);
        ((CheckBox) screen.findViewById(R.id.showActivityNoteCheckBox)).setChecked(false);
        ((CheckBox) screen.findViewById(R.id.showDueDateCheckBox)).setChecked(false);
        screen.findViewById(R.id.saveButton).performClick();
        Host.idle();

        assertTrue(screen.isFinishing());
        // The launcher needs RESULT_OK with the widget id in the result to keep the widget it
        // placed.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals(outlineId, WidgetCompactConfigureActivity.getOutlineId(context, id));
        assertEquals(2, WidgetCompactConfigureActivity.getActivityListFlId(context, id));
        assertEquals(24, WidgetCompactConfigureActivity.getFontSize(context, id));
        assertEquals("BlackThemeSelector", WidgetCompactConfigureActivity.getThemeSelector(context, id));
        assertEquals(40, WidgetCompactConfigureActivity.getTransparency(context, id));
        assertFalse(WidgetCompactConfigureActivity.getShowActivityNote(context, id));
        assertFalse(WidgetCompactConfigureActivity.getShowDueDate(context, id));
        assertEquals("Garden", text(widgets.getViewFor(id), R.id.widget_outlineName));
        // Transparency 40 gives alpha 102 on black: 40 percent of 255 is 102.
        assertEquals(Color.argb(102, 0, 0, 0),
                ((ColorDrawable) widgets.getViewFor(id).findViewById(R.id.widget_container).getBackground()).getColor());
        // List kind 4 leaves two of the three items, Beds and Sow; the finished Dig is left out.
        assertEquals(2, rows(id).getAdapter().getCount());
        assertEquals("Beds", text(row(id, 0), R.id.widget_activityNameLabel));
        View sow = row(id, 1);
        assertEquals("Sow", text(sow, R.id.widget_activityNameLabel));
        // getTextSize is in pixels: 24 sp times scaledDensity.
        assertEquals(24 * context.getResources().getDisplayMetrics().scaledDensity,
                ((TextView) sow.findViewById(R.id.widget_activityNameLabel)).getTextSize(), 0.01f);
        // Due dates were turned off, so even the overdue Sow shows no date.
        assertEquals(View.GONE, sow.findViewById(R.id.widget_dueDatLabel).getVisibility());
    }

    @Test
    public void cancelLeavesTheWidgetUnconfigured() {
        int id = widgets.createWidget(WidgetCompactProvider.class, R.layout.widget_compact_activity_list);
        Activity screen = configure(id);
        select(screen.findViewById(R.id.outlineSpinner), "Garden");
        screen.findViewById(R.id.cancelButton).performClick();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        // -1 is what getOutlineId gives for a widget with nothing stored.
        assertEquals(-1L, WidgetCompactConfigureActivity.getOutlineId(context, id));
        assertEquals(0, rows(id).getAdapter().getCount());
    }

    @Test
    public void saveWithNoOutlineToPickLeavesTheWidgetWithoutOne() {
        // With the only outline deleted the outline spinner is empty, so save runs with nothing to
        // pick.
        db.deleteOutline(outlineId);
        int id = widgets.createWidget(WidgetCompactProvider.class, R.layout.widget_compact_activity_list);
        Activity screen = configure(id);
        screen.findViewById(R.id.saveButton).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(-1L, WidgetCompactConfigureActivity.getOutlineId(context, id));
    }

    @Test
    public void aDatabaseThatCannotOpenClosesTheConfigureScreen() {
        db.close();
        java.io.File file = context.getDatabasePath("outliner");
        file.delete();
        file.mkdir(); // a folder where the database file belongs cannot be opened
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1);
        // Only create runs: the screen has to finish inside onCreate when the database cannot
        // open.
        boolean finishing = org.robolectric.Robolectric.buildActivity(WidgetCompactConfigureActivity.class, intent).create().get().isFinishing();
        // The folder is removed and the shared connection reopened before the assert, so a failing
        // assert does not leave a broken database for tearDown and later tests.
        file.delete();
        db.openDatabase();
        assertTrue(finishing);
    }

    @Test
    public void rowsShowIndentStrikeNoteAndDueDate() {
        // Three days ahead, so Water is not overdue and its date shows in the normal text color.
        Date later = new Date(System.currentTimeMillis() + 3 * 86400000L);
        addItem(3, 1, "Water", null, false, later);
        // List kind 0 shows every item, finished ones included, in row order: Beds, Dig, Sow,
        // Water.
        int id = placeWidget("Garden", 0);
        assertEquals("Garden", text(widgets.getViewFor(id), R.id.widget_outlineName));
        View beds = row(id, 0);
        View dig = row(id, 1);
        View sow = row(id, 2);

        assertEquals("Beds", text(beds, R.id.widget_activityNameLabel));
        assertEquals(0, beds.findViewById(R.id.widget_collapseIconBullet).getPaddingLeft());
        // Level 2 is indented by one step of 10 dp; level 1 has no indent.
        assertEquals(AppUtil.dpToPx(context, 10), dig.findViewById(R.id.widget_collapseIconBullet).getPaddingLeft());
        TextView digName = dig.findViewById(R.id.widget_activityNameLabel);
        // A finished item is drawn struck through.
        assertTrue((digName.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("deep enough", text(dig, R.id.widget_activityNoteLabel));
        assertEquals(View.VISIBLE, dig.findViewById(R.id.widget_activityNoteLabel).getVisibility());
        assertEquals(View.GONE, dig.findViewById(R.id.widget_dueDatLabel).getVisibility());
        TextView due = sow.findViewById(R.id.widget_dueDatLabel);
        assertEquals(View.VISIBLE, due.getVisibility());
        // Sow, due yesterday, is red; Water, due later, uses the primary text color.
        assertEquals(ContextCompat.getColor(context, R.color.red), due.getCurrentTextColor());
        assertEquals(View.GONE, sow.findViewById(R.id.widget_activityNoteLabel).getVisibility());
        TextView notDue = row(id, 3).findViewById(R.id.widget_dueDatLabel);
        assertEquals(AppUtil.getDateFormat(context, AppUtil.DISPLAY_SHORT).format(later), notDue.getText().toString());
        assertEquals(ContextCompat.getColor(context, R.color.primary_text), notDue.getCurrentTextColor());
    }

    @Test
    public void richTextNotesShowAsPlainText() {
        OutlineSettings rich = new OutlineSettings();
        rich.setOutlineName("Journal");
        rich.setRichText(true);
        // outlineId now points at Journal, so addItem puts Monday there.
        outlineId = db.insertOutline(rich);
        addItem(0, 1, "Monday", "<p><b>Rain</b> all day</p>", false, null);
        int id = placeWidget("Journal", 0);

        // The tags are stripped; trim removes the whitespace that the paragraph conversion can
        // leave at the ends.
        assertEquals("Rain all day", text(row(id, 0), R.id.widget_activityNoteLabel).trim());
    }

    @Test
    public void dueDateListKindGroupsOverdueItemsUnderABoldHeader() {
        int id = placeWidget("Garden", 1); // list kind 5: grouped by due date
        // Sow is the only overdue open item, so the list holds one header and one item.
        assertEquals(2, rows(id).getAdapter().getCount());
        View header = row(id, 0);
        assertEquals(context.getString(R.string.overdue), text(header, R.id.widget_activityNameLabel));
        assertTrue((((TextView) header.findViewById(R.id.widget_activityNameLabel)).getPaintFlags() & Paint.FAKE_BOLD_TEXT_FLAG) != 0);
        assertEquals("Sow", text(row(id, 1), R.id.widget_activityNameLabel));
    }

    @Test
    public void tappingTheHeaderOpensTheOutline() {
        int id = placeWidget("Garden", 0);
        // Clicking the header starts the activity directly, so no broadcast needs to be passed on.
        widgets.getViewFor(id).findViewById(R.id.widget_outlineName).performClick();

        Intent started = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(new ComponentName(context, ActivityList.class), started.getComponent());
        assertEquals(outlineId, started.getLongExtra("outline_id", -1));
    }

    @Test
    public void tappingARowOpensTheOutlineAtThatItem() {
        int id = placeWidget("Garden", 0);
        ListView list = showRows(id);
        // Tapping row 2 (Sow) sends a broadcast to the provider, and deliverBroadcasts runs it so
        // the provider starts the outline.
        list.performItemClick(list.getChildAt(2), 2, 2);
        deliverBroadcasts();

        Intent started = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(new ComponentName(context, ActivityList.class), started.getComponent());
        assertEquals(outlineId, started.getLongExtra("outline_id", -1));
        // The expected id is the third item in rowPos order, the same position as the row that was
        // tapped.
        assertEquals(db.fetchActivities(outlineId, "rowPos").get(2).getRowId(), started.getLongExtra("searchedActivityId", -1));
        // The tapped position is stored for this widget.
        assertEquals(2, WidgetCompactConfigureActivity.getSavedPosition(context, id));
        // Opening the started intent must not finish ActivityList at once, so the extras it
        // carries must be enough to show the outline.
        assertFalse(Host.open(ActivityList.class, started).isFinishing());
    }

    @Test
    public void addButtonOpensTheOutlineToAddAnItem() {
        int id = placeWidget("Garden", 0);
        widgets.getViewFor(id).findViewById(R.id.widget_addActivity).performClick();
        deliverBroadcasts();

        Intent started = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(new ComponentName(context, ActivityList.class), started.getComponent());
        assertEquals(WidgetCompactProvider.ACTION_ADD_ACTIVITY, started.getAction());
        assertEquals(outlineId, started.getLongExtra("outline_id", -1));
        // 3 is one past the last of the three rows, where an item added at the end goes.
        assertEquals(3, WidgetCompactConfigureActivity.getSavedPosition(context, id));
        assertFalse(Host.open(ActivityList.class, started).isFinishing());
    }

    @Test
    public void addingAtTopRestoresTheWidgetToTheFirstRow() {
        // commit writes at once, so the setting is in place before the widget reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("addActivityAtTop", true).commit();
        int id = placeWidget("Garden", 0);
        widgets.getViewFor(id).findViewById(R.id.widget_addActivity).performClick();
        deliverBroadcasts();

        assertEquals(0, WidgetCompactConfigureActivity.getSavedPosition(context, id));
    }

    @Test
    public void aChangeInTheAppRefreshesTheRows() {
        int id = placeWidget("Garden", 0);
        addItem(3, 1, "Harvest", null, false, null);
        // The data-change broadcast reaches the provider through deliverBroadcasts. The provider
        // then notifies the list, and WidgetHost makes the factory reload.
        WidgetCompactProvider.sendDataChanged(context);
        deliverBroadcasts();

        // The three setUp items plus Harvest.
        assertEquals(4, rows(id).getAdapter().getCount());
        assertEquals("Harvest", text(row(id, 3), R.id.widget_activityNameLabel));
    }

    @Test
    public void deletingTheWidgetRemovesItsPreferences() {
        int id = placeWidget("Garden", 0);
        // A second widget, whose preferences must survive when the first is deleted.
        int other = placeWidget("Garden", 2);
        Intent deleted = new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setComponent(new ComponentName(context, WidgetCompactProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // Explicit intent to the provider; deliverBroadcasts hands it on whatever the provider's
        // filter is.
        context.sendBroadcast(deleted);
        deliverBroadcasts();

        for (String key : context.getSharedPreferences("at.ff.outliner.widget.WidgetCompact", Context.MODE_PRIVATE).getAll().keySet()) {
            // The key is the failure message, so the assert names any key that is left.
            assertTrue(key, key.startsWith("appwidget_" + other));
        }
        assertEquals(outlineId, WidgetCompactConfigureActivity.getOutlineId(context, other));
        assertEquals(-1L, WidgetCompactConfigureActivity.getOutlineId(context, id));
    }
}
