package at.outliner;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.text.Html;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import app.util.AppUtil;
import com.google.android.material.snackbar.Snackbar;
import com.mobeta.android.dslv.DragSortListView;
import java.util.ArrayList;

public class ActivityList extends AppCompatActivity {

    // serializes loading and syncing of the outline
    public static final StaticLock lock = new StaticLock();
    /**
     * Has no members; only the identity of the shared instance is used as a monitor.
     */
    static class StaticLock {}
    static class ClassLock {}


    private ActivityList activity;
    private TreepadDatabase outlineStore;
    public Long outlineId;
    private OutlineSettings settings;

    private boolean isLoading;
    private boolean isEditing;


    private ActivityHolder outline;
    private DragSortListView.e_2 dragController;

    private ActivityListAdapter adapter;
    private ArrayList items = null;

    TextView titleView;
    boolean contextMenuDisabled;
    private boolean contextMenuOpen;
    private boolean moveMode;
    private Integer selectedPosition;
    int lastSelection;

    private Integer listKind;

    private InputMethodManager inputMethodManager;

    private boolean forceSync;

    private boolean addActivityAction;
    private String pendingParentTitle;

    ProgressBar progressBar;
    ProgressDialog progressDialog;

    private NotificationManager notificationManager;

    private boolean addAtTop;

    private int firstVisible;
    private int checkBoxSpacing;
    private int indentWidth;
    private int topOffset;
    private boolean autoExpand;

    private ParcelFileDescriptor fileDescriptor;
    private EditText quickEdit;
    private Snackbar snackbar;
    private String lastAction;
    float dragOffset;
    public static Boolean globalIsCut;

    private String currentTitle;

    private Long lastEditId;

    private View contextView;

    private boolean dragInProgress;

    private boolean dataChanged;

    class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

        final ViewConfiguration viewConfig = ViewConfiguration.get(activity);
        final int swipeDistance = AppUtil.dpToPx(getBaseContext(), 50);
        /**
         * The system touch slop plus a 3 dp margin, so small sideways jitter while scrolling does
         * not count as a swipe.
         */
        final int touchSlop = ViewConfiguration.get(ActivityList.this).getScaledTouchSlop() + AppUtil.dpToPx(getBaseContext(), 3);

        @Override
        public boolean onDown(MotionEvent motionEvent) {
            Log.i("outliner.ActivityList", "onDown()");
            contextView = null;
            contextMenuDisabled = false;
            contextMenuOpen = false;
            // pointToPosition returns a negative value when the touch is off every row. In that
            // case contextView stays null and no row can be swiped.
            lastSelection = getListView().pointToPosition(Math.round(motionEvent.getX()), Math.round(motionEvent.getY()));
            if (lastSelection < 0 || lastSelection >= outline.getVisibleList().size()) {
                Log.e("outliner.ActivityList", "onScroll() " + lastSelection);
                return true;
            }
            contextView = getViewAtPosition(lastSelection, getListView());
            // Remembers the row's offset at touch-down so later resets can return to it.
            dragOffset = contextView.getTranslationX();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {
            Log.i("outliner.ActivityList", "onLongPress()");
        }

        @Override
        public boolean onDoubleTap(MotionEvent motionEvent) {
            Log.i("outliner.ActivityList", "onDoubleTap() ");
            contextMenuDisabled = false;
            contextMenuOpen = false;
            // Double tap toggles move mode, but only in list kinds 3 and 4.
            if (listKind == 3 || listKind == 4) {
                setEditMode(!moveMode);
                adapter.notifyDataSetChanged();
            }
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            Log.i("outliner.ActivityList", "onSingleTapUp() ");
            contextMenuDisabled = false;
            contextMenuOpen = false;
            // Returns false so the tap is not consumed here; the single-tap and double-tap
            // callbacks decide.
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
            Log.i("outliner.ActivityList", "onSingleTapConfirmed() ");
            contextMenuDisabled = false;
            contextMenuOpen = false;
            if(motionEvent == null) {
                Log.e("outliner.ActivityList", "onSingleTapConfirmed(), motionEvent null ");
                return false;
            }
            if (dragInProgress) {
                Log.i("outliner.ActivityList", "onSingleTapConfirmed(), isScrolling ");
                dragInProgress = false;
                return false;
            }
            int position = getListView().pointToPosition(Math.round(motionEvent.getX()), Math.round(motionEvent.getY()));
            if (position < 0 || position >= outline.getVisibleList().size()) {
                Log.e("outliner.ActivityList", "onSingleTapConfirmed(), wrong position " + position);
                return true;
            }
            if (!moveMode) {
                // Only activities reported visible open the editor.
                if (outline.getVisibleActivity(position).isVisible()) {
                    Log.i("outliner.ActivityList", "onSingleTapConfirmed(), edit activity " + position);
                    editActivity(position);
                }
            } else {
                // In move mode a tap marks the row instead of editing it. The current flag is
                // passed, so the mode stays on.
                selectedPosition = position;
                Log.i("outliner.ActivityList", "onSingleTapConfirmed(), mark activity in move mode " + position);
                setEditMode(moveMode);
                adapter.notifyDataSetChanged();
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent downEvent, MotionEvent moveEvent, float distanceX, float distanceY) {
            // Once scrolling starts in quick-edit mode, hide the keyboard and drop focus from an
            // edit field.
            if (settings.isQuickEdit()) {
                View view = getCurrentFocus();
                if (view != null) {
                    inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    if (view instanceof EditText) {
                        view.clearFocus();
                        Log.i("outliner.ActivityList", "currentFocus.clearFocus() in quickEdit mode " + distanceY);
                    }
                }
            }
            if (snackbar != null) {
                if (snackbar.K()) {
                    snackbar.x();
                } else {
                    snackbar = null;
                }
            }
            // Without both events no vertical distance can be measured, so the swipe is not
            // handled.
            if (downEvent == null || moveEvent == null) {
                return false;
            }
            // a vertical move ends any horizontal swipe
            if (Math.abs(downEvent.getY() - moveEvent.getY()) > swipeDistance) {
                dragInProgress = true;
                // Puts a half-swiped row back at the offset captured in onDown once the gesture
                // turns vertical.
                if (contextMenuDisabled && contextView != null) {
                    contextMenuDisabled = false;
                    contextView.setTranslationX(dragOffset);
                    Log.i("outliner.ActivityList", "onScroll(), reset swiping1");
                }
            }

            // Only list kinds 3 and 4 support swiping. Other kinds just report whether a swipe was
            // already flagged.
            if (listKind != 3 && listKind != 4) {
                return contextMenuDisabled;
            }
            // While the context menu is open, scrolling puts the row back instead of moving it.
            if (contextMenuOpen  && contextView != null) {
                contextMenuDisabled = false;
                contextView.setTranslationX(dragOffset);
                Log.i("outliner.ActivityList", "onScroll(), reset swiping2");
                return false;
            }

            if (listKind == 3 || listKind == 4) {
                // A swipe starts when one scroll step moves further sideways than half of
                // touchSlop. This uses integer division, so a touchSlop of 21 gives a threshold of
                // 10 px.
                if ((Math.abs(distanceX) > touchSlop / 2) && !dragInProgress && !contextMenuDisabled) {
                    Log.i("outliner.ActivityList", "scroll() right or left");
                    contextMenuDisabled = true;
                }

                if (contextMenuDisabled && contextView != null) {
                    // distanceX is the previous x minus the current x, so negating it moves the
                    // row with the finger. A finger moving 12 px right gives distanceX -12, so the
                    // translation grows by 12.
                    float left = contextView.getTranslationX() + -distanceX;
                    contextView.setTranslationX(left);
                }
            }
            return contextMenuDisabled;
        }
    }

    public class HtmlArrayAdapter extends ArrayAdapter {
        private Context context;

        public HtmlArrayAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
            this.context = context;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView textView;

            // Builds the dropdown row from getView and then pads it by 10 dp left and right, 15 dp
            // top and bottom.
            View view = super.getView(position, convertView, parent);
            textView = (TextView) view.findViewById(android.R.id.text1);
            textView.setPadding(AppUtil.dpToPx(getContext(), 10), AppUtil.dpToPx(getContext(), 15), AppUtil.dpToPx(getContext(), 10), AppUtil.dpToPx(getContext(), 15));
            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView;

            View view = super.getView(position, convertView, parent);
            textView = (TextView) view.findViewById(android.R.id.text1);
            textView.setSingleLine(false);
            textView.setHorizontallyScrolling(true);
            // Shows the outline name in large bold above each item's own text.
            textView.setText(Html.fromHtml("<big><b>" + settings.getOutlineName() + "</b></big><br>" + textView.getText()));
            return view;
        }
    }

    /**
     * Only logs its lifecycle. START_NOT_STICKY means the system does not recreate it after
     * killing it.
     */
    public static class ActivityListDummyServiceEdit extends Service {

        @Override
        public void onCreate() {
            super.onCreate();
            Log.i("outliner.ActivityList", "ActivityListDummyServiceEdit created");
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            Log.i("outliner.ActivityList", "ActivityListDummyServiceEdit destroyed");
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            return START_NOT_STICKY;
        }
    }

    /**
     * Only logs its lifecycle, like the edit service, and is not recreated after being killed.
     */
    public static class ActivityListDummyServiceSave extends Service {

        @Override
        public void onCreate() {
            super.onCreate();
            Log.i("outliner.ActivityList", "ActivityListDummyServiceSave created");
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            Log.i("outliner.ActivityList", "ActivityListDummyServiceSave destroyed");
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            return START_NOT_STICKY;
        }
    }

    // loads the outline in the background and refreshes the list afterwards
    private class LoadActivitiesTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            return loadInBackground(params);
        }

        protected Boolean loadInBackground(Void... params) {
            // Holds the same static lock as SyncTask, so a load never overlaps a sync across all
            // instances of this screen.
            synchronized (lock) {
                fillData2();
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            onLoadFinished(success);
        }

        protected void onLoadFinished(Boolean success) {
            if (outline.getZoomActivity() == null) {
                adjustZoomIntoSubtreeBar2(null);
            } else {
                adjustZoomIntoSubtreeBar2(outline.getZoomActivity());
            }
            adapter.notifyDataSetChanged();
            restoreLastVisiblePosition2();
            TextView emptyView = ((TextView) activity.findViewById(android.R.id.empty));
            // List kinds 5 and 6 get their own empty-list text; every other kind gets the generic
            // one.
            if (listKind == 5) {
                emptyView.setText(getString(R.string.no_activities_nothing_todo));
            } else if (listKind == 6) {
                emptyView.setText(getString(R.string.no_activities_no_hashtags));
            } else {
                emptyView.setText(getString(R.string.no_activities));
            }

            setProgressBarIndeterminateVisibility(false);
            getListView().requestFocus();

            // Pending inserts run only after the load, so the new activity goes into the fresh
            // list. -1 is passed when addAtTop is set, -2 otherwise.
            if (pendingParentTitle != null || lastAction != null) {
                if (addAtTop) {
                    insertActivity(-1, "after", false, true, pendingParentTitle, lastAction);
                } else {
                    insertActivity(-2, "after", false, true, pendingParentTitle, lastAction);
                }
                // Cleared so that the next load does not insert the same activity again.
                pendingParentTitle = null;
                lastAction = null;
            }
            if (addActivityAction) {
                if (addAtTop) {
                    insertActivity(-1, "after", false, true, pendingParentTitle, lastAction);
                    addActivityAction = false;
                } else {
                    insertActivity(-2, "after", false, true, pendingParentTitle, lastAction);
                    addActivityAction = false;
                }
            }
        }

        @Override
        protected void onPreExecute() {
            ((TextView) activity.findViewById(android.R.id.empty)).setText(getString(R.string.loadingPleaseWait));
            setProgressBarIndeterminateVisibility(true);
        }
    }

    // runs the configured sync in the background, then reloads the list
    private class SyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            return syncInBackground(params);
        }

        protected Boolean syncInBackground(Void... params) {
            synchronized (lock) {
                // matches() needs the whole string to match. "bonsai.*" accepts any type starting
                // with "bonsai", while "googleTasks" must match exactly.
                if (settings.getSyncType().matches("bonsai.*")) {
                    XmlImporter bs = new XmlImporter(activity);
                    return bs.importSync4(outlineId);
                } else if (settings.getSyncType().matches("treepad.*")) {
                    TreepadSync ps = new TreepadSync(activity);
                    return ps.importSync3(outlineId);
                } else if (settings.getSyncType().matches("treeline.*")) {
                    SyncTreeline ts = new SyncTreeline(activity);
                    return ts.importSync2(outlineId);
                } else if (settings.getSyncType().matches("opml.*")) {
                    OpmlSync os = new OpmlSync(activity);
                    return os.importSync6(outlineId);
                } else if (settings.getSyncType().matches("googleTasks")) {
                    // Google Tasks sync runs only when lastEditId is null or not positive;
                    // otherwise the method returns false. The toast is skipped when forceSync is
                    // set.
                    if (lastEditId == null || lastEditId <= 0) {
                        if (!forceSync) {
                            // This runs on a background thread, so the toast is posted to the UI
                            // thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), getString(R.string.googleTasksSyncCheckPreferences), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        GoogleTasksSync gts = new GoogleTasksSync(activity);
                        try {
                            return gts.importSync5(outlineId);
                        } catch (x4.d_2 e) {
                            startActivity(e.c());
                        } catch (Exception e) {
                            Log.e("outliner.ActivityList", "syncGoogleTasks.importSync() failed");
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Unknown sync types and failed Google Tasks syncs report false.
            return false;
        }

        protected void onSyncFinished(Boolean success) {
            // A type of "-" means no sync is configured and no dialog was shown. Dismissing is
            // wrapped because showing the dialog may have failed.
            if (!settings.getSyncType().matches("-")) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.i("outliner.ActivityList", "finished sync try");
            }
            if (success) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), "NOTIFICATION_CHANNEL_ID_SYNC")
                        .g(PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                        .n(R.drawable.ic_format_list_bulleted_white_24dp)
                        .p(getApplicationContext().getString(R.string.syncSuccessful))
                        .e(true)
                        .i(getApplicationContext().getString(R.string.syncSuccessful))
                        .h(getApplicationContext().getString(R.string.syncSuccessful))
                        .b();
                // The outline id cut to int is the notification id, so each outline has its own
                // slot and cancel hits the same one.
                notificationManager.notify((int) settings.getOutlineId(), notification);
                // Created on the main thread in onPostExecute, so the cancel 2000 ms later also
                // runs there.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        notificationManager.cancel((int) (settings.getOutlineId()));
                    }
                }, 2000);
                Log.i("outliner.ActivityList", "syncSuccessful");
            }
            TextView emptyView = ((TextView) activity.findViewById(android.R.id.empty));
            emptyView.setText(getString(R.string.no_activities));
            progressBar.setVisibility(View.INVISIBLE);
            // The outline is reloaded after every sync, successful or not. THREAD_POOL_EXECUTOR
            // keeps the load from waiting behind other tasks on the default serial executor.
            LoadActivitiesTask at = new LoadActivitiesTask();
            at.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            onSyncFinished(success);
        }

        @Override
        protected void onPreExecute() {
            ((TextView) ActivityList.this.activity.findViewById(android.R.id.empty)).setText(getString(R.string.loadingPleaseWait));
            progressBar.setVisibility(View.VISIBLE);
            if (!settings.getSyncType().matches("-")) {
                Log.i("outliner.ActivityList", "start sync try");
                try {
                    // Closes any earlier dialog before a new one is shown; failures are ignored.
                    progressDialog.dismiss();
                } catch (Exception e) { }
                try {
                    // Shows an indeterminate dialog that the user cannot cancel.
                    progressDialog = ProgressDialog.show(ActivityList.this, null, getString(R.string.syncingPleaseWait), true, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
