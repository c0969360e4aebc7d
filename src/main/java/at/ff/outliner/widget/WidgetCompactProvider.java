/*
 * Builds and handles the compact widget. updateWidget lays out one widget: the outline name, a
 * remote adapter that points at WidgetService, a header click that opens the outline, an add
 * button, a click template for the rows, theme colours and background transparency. onReceive
 * handles three actions. A row click opens ActivityList at the chosen activity and stores the
 * clicked position. An add click opens ActivityList in add mode and stores a position.
 * ACTION_DATA_CHANGED tells every widget's list to reload, which makes WidgetCompactFactory load
 * its data again. The stored positions are applied later by setScrollPositionAsync, and onDeleted
 * clears all per-widget settings.
 */
package at.ff.outliner.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import at.outliner.ActivityList;
import at.outliner.OutlineSettings;
import at.outliner.R;
import at.outliner.TreepadDatabase;

public class WidgetCompactProvider extends AppWidgetProvider {

    /**
     * The explicit component delivers this broadcast only to this provider, whose onReceive then
     * reloads every widget's list.
     */
    static public void sendDataChanged(Context context) {
        Intent onDataChangedIntent = new Intent(ACTION_DATA_CHANGED);
        onDataChangedIntent.setComponent(new ComponentName(context, WidgetCompactProvider.class));

        context.sendBroadcast(onDataChangedIntent);
    }

    /**
     * Restores the saved scroll position of the widget's list in the background,
     * after a short delay.
     */
    public static void setScrollPositionAsync(Context context, int appWidgetId, String topic) {
        // The work runs on a background thread. partiallyUpdateAppWidget merges only the scroll
        // change into the widget and leaves the views set by updateWidget in place.
        new AsyncTask<Integer, Void, Void>() {
            @Override
            protected Void doInBackground(Integer... params) {

                try {
                    // give the data time to load, before restoring the saved position
                    Thread.sleep(800);
                } catch (InterruptedException e) {
                    Log.d(TAG, "Scroll thread was interrupted");
                }

                // Reads the position that onReceive stored for this widget, or whatever the
                // settings class returns when none was stored.
                int savedPosition = WidgetCompactConfigureActivity.getSavedPosition(context, appWidgetId);
                Log.i(TAG, "setScrollPosition: appWidgetId: " + appWidgetId + " savedPosition: " + savedPosition + " calledFrom: " + topic);

                final String packageName = context.getPackageName();
                final RemoteViews rv = new RemoteViews(packageName, R.layout.widget_compact_activity_list);
                rv.setScrollPosition(R.id.widgetListView, savedPosition);

                AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(appWidgetId, rv);

                return null;
            }
        }.execute();
    }

    public static final String ACTION_OPEN_OUTLINE = "ACTION_OPEN_OUTLINE";
    public static final String ACTION_ADD_ACTIVITY = "ACTION_ADD_ACTIVITY";
    public static final String ACTION_DATA_CHANGED = "ACTION_DATA_CHANGED";
    public static final String TAG = "WidgetCompactProvider";

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Each removed widget has all eight of its stored settings cleared, so a reused id starts
        // from defaults.
        for (int appWidgetId : appWidgetIds) {
            WidgetCompactConfigureActivity.clearOutlineId(context, appWidgetId);
            WidgetCompactConfigureActivity.clearActivityListFlId(context, appWidgetId);
            WidgetCompactConfigureActivity.clearFontSize(context, appWidgetId);
            WidgetCompactConfigureActivity.clearThemeSelector(context, appWidgetId);
            WidgetCompactConfigureActivity.clearTransparency(context, appWidgetId);
            WidgetCompactConfigureActivity.clearShowActivityNote(context, appWidgetId);
            WidgetCompactConfigureActivity.clearShowDueDate(context, appWidgetId);
            WidgetCompactConfigureActivity.clearSavedPosition(context, appWidgetId);
        }
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals(ACTION_OPEN_OUTLINE)) {
            long outline_id = intent.getLongExtra("outline_id", -1);
            long searchedActivityId = intent.getLongExtra("searchedActivityId", -1);
            // "appWidgetId" is the value of AppWidgetManager.EXTRA_APPWIDGET_ID, the key the row
            // fill-in intents use. When the extra is missing, the id falls back to 0.
            int appWidgetId = intent.getIntExtra("appWidgetId", 0);
            int clickedPosition = intent.getIntExtra("position", 0);

            Intent openOutlineIntent = new Intent(context, ActivityList.class);
            openOutlineIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            openOutlineIntent.putExtra("outline_id", outline_id);
            openOutlineIntent.putExtra("searchedActivityId", searchedActivityId);
            openOutlineIntent.putExtra("searchString", "");
            // The outline always opens with list kind 3, whatever list setting the widget has.
            openOutlineIntent.putExtra("listKindFl", 3);
            Log.i(TAG, "onReceive(), start openOutlineIntent: outline_id=" + outline_id + " searchedActivityId=" + searchedActivityId);
            // start the activity list
            androidx.core.content.ContextCompat.startActivity(context, openOutlineIntent, null);

            /**
             * save the clicked position in the ListView to restore the position
             * in the widget
             */
            int savedPosition = clickedPosition;
            // Positions above 200 are reset to the top, so 250 becomes 0 while 150 is kept.
            if (savedPosition > 200) {
                savedPosition = 0;
            }
            Log.i(TAG, "onReceive() ACTION_OPEN_OUTLINE, savedPosition: " + savedPosition);
            WidgetCompactConfigureActivity.setSavedPosition(context, appWidgetId, savedPosition);
        }

        if (intent.getAction().equals(ACTION_ADD_ACTIVITY)) {
            long outline_id = intent.getLongExtra("outline_id", -1);
            // This value was fixed when updateWidget last ran, as the activity count at that time,
            // so the scroll moves toward the end of the list.
            int savedPosition = intent.getIntExtra("savedPosition", 0);
            final int appWidgetId = intent.getIntExtra("appWidgetId", 0);

            Intent addActivitiesIntent = new Intent(context, ActivityList.class);
            addActivitiesIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            addActivitiesIntent.setAction(ACTION_ADD_ACTIVITY);
            addActivitiesIntent.putExtra("outline_id", outline_id);
            Log.i(TAG, "onReceive(), start ACTION_ADD_ACTIVITY: outline_id=" + outline_id);
            androidx.core.content.ContextCompat.startActivity(context, addActivitiesIntent, null);

            // if an item was added to top, the saved scroll position is invalid, and topmost item
            // should be selected.
            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Read from the app's default shared preferences, and false when the preference was
            // never set.
            boolean addActivityAtTop = mPrefs.getBoolean("addActivityAtTop", false);
            if (addActivityAtTop) {
                savedPosition = 0;
            }

            int position = savedPosition;
            // Uses the same 200 limit as row clicks, so a count of 240 stores 0.
            if (savedPosition > 200) {
                position = 0;
            }

            WidgetCompactConfigureActivity.setSavedPosition(context, appWidgetId, position);
            Log.i(TAG, "onReceive() ACTION_ADD_ACTIVITY, savedPosition: " + position);
        }

        // refresh the widget items
        if (intent.getAction().equals(ACTION_DATA_CHANGED)) {
            Log.i(TAG, "onReceive(), ACTION_DATA_CHANGED");
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            // Every instance of this provider is refreshed. notifyAppWidgetViewDataChanged leads
            // to onDataSetChanged in each widget's factory.
            int[] appWidgetIds = mgr.getAppWidgetIds(new ComponentName(context, WidgetCompactProvider.class));
            mgr.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widgetListView);
        }

        // The superclass sends the standard widget broadcasts on to onUpdate, onDeleted, onEnabled
        // and onDisabled.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                             int appWidgetId) {
        // The database is opened only when an outline id is set, yet the activity count further
        // down uses it in both cases.
        TreepadDatabase database = new TreepadDatabase(context);

        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_compact_activity_list);
        long outline_id = WidgetCompactConfigureActivity.getOutlineId(context, appWidgetId);

        // A negative id leaves the header text as the layout defines it.
        if (outline_id >= 0) {
            try {
                database.openDatabase();
                Log.i(TAG, "updateAppWidget(), database opened");
            } catch (SQLException e) {
                Log.e(TAG, "updateAppWidget(), open database not successful, finishing updateAppWidget()");
                return;
            }
            OutlineSettings outlineObj = database.getOutline(outline_id);
            rv.setTextViewText(R.id.widget_outlineName, outlineObj.getOutlineName());
        }

        Log.i(TAG, "updateAppWidget appWidgetId=" + appWidgetId + " outline_id=" + outline_id);

        Intent svcIntent = new Intent(context, WidgetService.class);
        svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Intent.filterEquals ignores extras, so turning the intent into its own data URI keeps
        // each widget's adapter intent distinct. Without it, widgets could share one factory.
        svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
        rv.setRemoteAdapter(R.id.widgetListView, svcIntent);
        rv.setEmptyView(R.id.widgetListView, R.id.widgetEmpty);

        // Open the outline when its name is clicked
        Intent openOutlineIntent = new Intent(context, ActivityList.class);
        openOutlineIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        openOutlineIntent.putExtra("outline_id", outline_id);
        // Using the outline id as request code keeps one header PendingIntent per outline. The id
        // is cast to int here.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) outline_id,
                openOutlineIntent, PendingIntent.FLAG_IMMUTABLE);
        rv.setOnClickPendingIntent(R.id.widget_outlineName, pendingIntent);

        // Add a ListItem to the ListView
        int newRowPos = database.fetchActivities(outline_id, "rowPos").size();

        Intent addActivityIntent = new Intent(context, WidgetCompactProvider.class);
        addActivityIntent.setAction(ACTION_ADD_ACTIVITY);
        addActivityIntent.putExtra("outline_id", outline_id);
        addActivityIntent.putExtra("savedPosition", newRowPos);
        addActivityIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Both broadcast PendingIntents use request code 0, so this per-widget data URI is what
        // keeps them from replacing each other across widgets.
        addActivityIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
        pendingIntent = PendingIntent.getBroadcast(context, 0, addActivityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        rv.setOnClickPendingIntent(R.id.widget_addActivity, pendingIntent);

        // set clicks on listView elements
        Intent activityListIntent = new Intent(context, WidgetCompactProvider.class);
        activityListIntent.setAction(ACTION_OPEN_OUTLINE);
        activityListIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // the outline_id is provided by the fill-in intent of each list row
        activityListIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
        pendingIntent = PendingIntent.getBroadcast(context, 0, activityListIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        rv.setPendingIntentTemplate(R.id.widgetListView, pendingIntent);

        // Add the colors
        String themeSelector = WidgetCompactConfigureActivity.getThemeSelector(context, appWidgetId);
        if (!themeSelector.contentEquals("AutomaticThemeSelector")) {
            int textColor = WidgetCompactConfigureActivity.getThemeColor(context, "textColor", themeSelector);
            int backgroundColor = WidgetCompactConfigureActivity.getThemeColor(context, "backgroundColor", themeSelector);
            rv.setTextColor(R.id.widget_outlineName, textColor);
            if (themeSelector.contentEquals("ClassicThemeSelector")) {
                rv.setInt(R.id.widget_header, "setBackgroundColor",
                        androidx.core.content.ContextCompat.getColor(context, R.color.accent_classic_theme));
            }
            // The transparency percentage becomes alpha through integer arithmetic: 100 gives 255,
            // 50 gives 127 and 0 gives fully transparent.
            int backgroundTransparency = WidgetCompactConfigureActivity.getTransparency(context, appWidgetId);
            rv.setInt(R.id.widget_container, "setBackgroundColor",
                    Color.argb(255 * backgroundTransparency / 100, Color.red(backgroundColor), Color.green(backgroundColor), Color.blue(backgroundColor)));
        }

        appWidgetManager.updateAppWidget(appWidgetId, rv);

        // The scroll position is restored after the full update, so the new layout does not reset
        // it.
        setScrollPositionAsync(context, appWidgetId, "WidgetCompactProvider");
    }

}
