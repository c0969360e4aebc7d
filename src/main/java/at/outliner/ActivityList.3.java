package at.outliner;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.util.AppUtil;
import com.google.android.material.snackbar.Snackbar;
import com.mobeta.android.dslv.DragSortListView;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class ActivityList extends androidx.appcompat.app.AppCompatActivity {

	public static Boolean autoSaveEnabled = false;

    public static final ClassLock classLock = new ClassLock();

    public static final StaticLock lock = new StaticLock();

    public static ArrayList globalCopyPasteList;
    public static Boolean globalIsCut;

    public static ActivityItem globalActivity;
    private static int globalPosition;

    public Long outlineId;

    private ArrayList items = null; // for undo of a delete
    private int deletePosition; // for undo of a delete

    Context context;
    private TreepadDatabase outlineStore;
    private ParcelFileDescriptor fileDescriptor;
    private Uri fileUri;
    TextView titleView;
    private ActivityAdapter adapter;
    private boolean dataChanged;
    private boolean isLoading, isSyncing, isEditing, isDirty, expandAll;
    private ActivityHolder outline;

    private View contextView;
    private DragSortListView dragListView;
    private DragSortListView.e_2 dragController;
    private int indentWidth;
    private SharedPreferences prefs;
    private OutlineSettings settings;
    float dragOffset;
    private Integer firstDragPos;
    private Intent pendingIntent;

    private SnapshotManager undoManager;

	private ActivityList activity;

    private String pendingTitle;
    private boolean activityResultSet;

    private Bitmap defaultIcon;
    private Bitmap checkBitmap;
    private boolean moveMode;

    private Integer listKind;
    private Long lastEditId;
    private Integer dueScrollPosition;
    private boolean confirmDelete;
    private boolean wrapText;
    private boolean collapsedView;

    private LinearLayout buttonBar;

    private Snackbar snackbar;

    private CoordinatorLayout coordinatorLayout;
    private Integer selectedPosition;

    private int lastVisible;

    private int listPosition;

    private boolean tasksLevelRestriction;

    boolean hideCompleted;
    private boolean hasFocusedEdit;
    private long focusedItemId;

    int lastSelection;
    private EditText editText;

    private boolean editingMode;

    boolean contextMenuDisabled;

	private String desc;

	/**
	 * Service with no work of its own: it logs create and destroy, cannot be bound, and is never
	 * restarted by the system.
	 */
	public static class ActivityListDummyServiceEdit extends Service {
		@Override
		public void onCreate() {
			super.onCreate();
			android.util.Log.i("outliner.ActivityList", "ActivityListDummyServiceEdit created");
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			return START_NOT_STICKY;
		}

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			android.util.Log.i("outliner.ActivityList", "ActivityListDummyServiceEdit destroyed");
		}
	}

    public void deleteActivity2(final int myPosition) {

        // The parent is looked up before the delete, while the indexes still hold. It stays -1 if
        // the lookup fails, and then no parent update is done.
        int fullListPosition = -1;
        try {

            fullListPosition = outline.findParent(outline.toFullIndex(myPosition));
        } catch (Exception e) {
            Log.e("outliner.ActivityList", "deleteActivity(), error getActivityPosInFullList() " + myPosition, e);
        }

        // The subtree and position are kept in fields that the undo listener reads. A second
        // delete overwrites them, so an older snackbar's undo restores the latest delete.
        items = outline.getVisibleSubtree(myPosition);
        deletePosition = myPosition;

        // This sync info is captured before the delete and written back on undo. Undo therefore
        // restores it along with the rows.
        String lastSyncInfo2 = settings.getLastSyncInfo2();

        outline.deleteActivity(myPosition, true);

        // The outline is reloaded from the store after the delete, so settings and the later
        // updates start from the stored row.
        settings = outlineStore.getOutline(settings.getOutlineId());
        if (settings.isAutoFinishBranch() && fullListPosition >= 0)
            outline.setFinished(fullListPosition, false, true);

        adapter.notifyDataSetChanged();

        dataChanged = true;

        selectedPosition = -1;
        setEditMode(moveMode);

        // 4000 is the display time in milliseconds. The restore message below uses 0, which is
        // Snackbar.LENGTH_LONG.
        snackbar = Snackbar.make(
                coordinatorLayout,
                items.size() + " " + getText(R.string.snackbar_deleted),
                4000);
        snackbar.setAction(getText(R.string.snackbar_undo), new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (items != null) {
                    // Undo pastes relative to the row above the deleted one, so deletePosition 3
                    // uses anchor 2. At the top there is no row above, so it pastes at 0 and then
                    // moves the restored row up one place. An emptied zoomed view uses anchor -2.
                    if (outline.getZoomActivity() != null && outline.getVisibleList().size() == 0) {
                        int pos = outline.pasteActivities(-2, items, true, false);
                        if(settings.isAutoFinishBranch())
                            outline.setFinished(pos, true, true);
                    } else {
                        if (deletePosition == 0) {
                            int pos = outline.pasteActivities(0, items, true, false);
                            if(settings.isAutoFinishBranch())
                                outline.setFinished(pos, true, true);
                            pos = outline.toVisibleIndex(pos);
                            outline.moveUpVisible(pos, false);
                        } else {
                            int pos = outline.pasteActivities(deletePosition - 1, items, true, false);
                            if(settings.isAutoFinishBranch())
                                outline.setFinished(pos, true, true);
                        }
                    }
                }

                outlineStore.updateOutline(settings);

                // The second update stores the sync info captured before the delete, after the
                // first update has saved the restored settings.
                settings.setLastSyncInfo2(lastSyncInfo2);
                outlineStore.updateOutline(settings);

                adapter.notifyDataSetChanged();
                dataChanged = true;

                Snackbar snackbar = Snackbar.make(
                        coordinatorLayout,
                        getText(R.string.snackbar_restored),
                        0);
                View snackbarView = snackbar.getView();
                TextView tv = (TextView) snackbarView.findViewById(R.id.snackbar_text);
                tv.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.primary_text_dark_theme));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                snackbar.show();
            }
        });
        View snackBarView = snackbar.getView();
        snackbar.setActionTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.yellow));
        TextView actionTextView = (TextView) snackBarView.findViewById(
                R.id.snackbar_action);
        actionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        TextView tv = (TextView) snackBarView.findViewById(R.id.snackbar_text);
        tv.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.primary_text_dark_theme));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

        snackbar.show();
    }

    public void editActivity(int myPosition) {

        try {
            // The edit works on a clone held in a static field so it outlives this instance. A bad
            // position logs and returns before any state changes. A failed clone only prints,
            // leaves the previous globalActivity, and carries on.
            globalActivity = outline.getVisibleActivity(myPosition).clone();

        } catch (ArrayIndexOutOfBoundsException e) {
            Log.e("outliner.ActivityList", "editActivity, error with myPosition: " + myPosition, e);
            e.printStackTrace();
            return;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        activityResultSet = true;
        collapsedView = true;
        globalPosition = myPosition;
        long myId = outline.getVisibleActivity(myPosition).getRowId();

        // The full list is snapshotted before the editor opens, so the edit can be undone.
        undoManager.takeSnapshot2(outline.getFullList(), true, 11);

        Intent i = new Intent(this, ActivityEdit.class);
        i.putExtra("_id", myId);
        if (listKind == 3 || listKind == 4) {
            i.putExtra("insertEditFl", "global_edit");
        } else {
            i.putExtra("insertEditFl", "edit");
        }
        i.putExtra("syncFl", settings.getSyncFl());
        i.putExtra("isRichText", settings.isRichText());
        i.putExtra("isTasksLevelRestriction", tasksLevelRestriction);

        // Long and long compare by value here. The search string is sent only when the same row is
        // edited again.
        if (lastEditId != null && pendingTitle != null) {
            if (lastEditId == myId) {
                i.putExtra("searchString", pendingTitle);
            }
        }

        // The service only logs and returns START_NOT_STICKY, so the system does not recreate it
        // after killing it. The editor's result comes back with request code 2.
        startService(new Intent(this, ActivityListDummyServiceEdit.class));
        startActivityForResult(i, 2);
    }

    protected void fillData2() {

        String orderBy = "rowPos";
        // List kind 5 sorts by due date, with rowPos breaking ties.
        if (listKind == 5) {
            orderBy = "dueDat, rowPos";
        }
        outline.setFullList(outlineStore.fetchActivities(outlineId, orderBy), listKind);

        boolean convertNotes = false;
        // A NullPointerException from the store ends the whole process with no message.
        try {
            settings = outlineStore.getOutline(outlineId);
		} catch (NullPointerException e) {
            Log.e("outliner.ActivityList", "fillData(), NullPointerException, we have to exit the App without further notice, outline_id: " + outlineId, e);
            System.exit(0);
        }
        if (settings != null) {
			// A pending lastSyncInfo3 drives one conversion and is then cleared and stored, so the
			// next load does not repeat it. Otherwise rich-text outlines with a sync flag other
			// than exactly "-" are converted on every load.
			if (settings.getLastSyncInfo3() != null) {
				convertNotes = outline.convertNotes(outline.getFullList(), settings.getLastSyncInfo3());
				settings.setLastSyncInfo3(null);
				outlineStore.updateOutline(settings);
				dataChanged = convertNotes;
			} else {
				if (settings.isRichText() && !settings.getSyncFl().matches("-")) {
					convertNotes = outline.convertNotes(outline.getFullList(), "import_sync");
					dataChanged = convertNotes;
				}
			}
        }
    }

    public DragSortListView getListView() {
        return dragListView;
    }

    /**
     * Joins ancestor titles root first with " -> ". A null title counts as empty, each title is
     * cut to elementLength characters, and the text so far is trimmed before each join. For
     * example, "A " and "Projects" with elementLength 4 give "A -> Proj".
     */
    public String getBreadcrumbTitle(int activityPosInTree , boolean is_write, int elementLength){
        String currentTitle = "";
        String parTitle;
        ArrayList<ActivityItem> parents;
        parents = getParentsBreadcrumb2(activityPosInTree , is_write);
        for (int i = 0;i <parents.size();i++) {
            if (parents.get(i).getTitle() == null){
                parTitle = "";
            } else {
                parTitle = parents.get(i).getTitle();
            }
            if (parTitle.length()>elementLength){
                parTitle = parTitle.substring(0, elementLength);
            }
            if (currentTitle.length() == 0) {
                currentTitle =  parTitle;
            } else {

                currentTitle = currentTitle.trim() + " -> " + parTitle;
            }
        }

        return currentTitle;
    }

    /**
     * Builds a fresh holder from the store in rowPos order with kind 3, so ancestors follow the
     * tree even when the shown list is sorted otherwise. activityPosInTree indexes this view's
     * full list, and the row is matched by id. The result is empty when the id is not stored, and
     * goes root first with the item itself last when incMe is set.
     */
    public ArrayList getParentsBreadcrumb2(int activityPosInTree, boolean incMe){

        ActivityHolder outlineHolder = new ActivityHolder(outlineId, this);
        ArrayList<ActivityItem> parents = new ArrayList<>();
        ArrayList<ActivityItem> finalParents = new ArrayList<>();

		long activityId = ((ActivityItem) outline.getFullList().get(activityPosInTree)).getRowId();
		outlineHolder.setFullList(outlineStore.fetchActivities(outlineId, "rowPos"), 3);
		int activityPosInTreeLocal = outlineHolder.indexOfId(activityId);

        if (activityPosInTreeLocal < 0){
            Log.i("outliner.ActivityList", "getParentsBreadcrumb(), positionInFullListLocal = -1");
            return finalParents;
        }

        if(incMe) {
            parents.add((ActivityItem) outlineHolder.getFullList().get(activityPosInTreeLocal));
        }

        for(int i = outlineHolder.findParent(activityPosInTreeLocal); i > -1; i = outlineHolder.findParent(i)){
            parents.add((ActivityItem) outlineHolder.getFullList().get(i));
        }

        // Parents were collected from nearest upward, so the list is reversed to put the root
        // first.
        for(int i = parents.size()-1; i >= 0;i--) {
            finalParents.add(parents.get(i));
        }

        return finalParents;
    }


    /**
     * Rows on screen return their existing child view. Other rows get a new adapter view that is
     * not attached to the list. With first visible 10 and 5 children, positions 10 to 14 are on
     * screen, and position 12 is child 2.
     */
    public View getViewAtPosition(int position, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (position < firstListItemPosition || position > lastListItemPosition ) {
            return listView.getAdapter().getView(position, null, listView);
        } else {
            final int childIndex = position - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    /**
     * Saves the scroll positions into this view's intent and finishes. saveState3 then starts that
     * intent with the new list kind.
     */
    public void reload2(int fromListKind, int listKind) {

        Log.i("outliner.ActivityList", "reload() listKindFlag: " + fromListKind + "->" + listKind);

        saveScrollPosition();

        Intent i = getIntent();
        i.putExtra("listKindFl", listKind);
        i.putExtra("outline_id", outlineId);
        i.putExtra("lastVisiblePositionActivityListTree", firstDragPos);
        i.putExtra("lastVisiblePositionActivityListDue", dueScrollPosition);
        // The search id is dropped so the reopened view does not carry it over.
        i.removeExtra("searchedActivityId");
        pendingIntent = i;

        // the pending intent is started from saveState once this view finishes
        synchronized (classLock) {
            synchronized (lock) {
                Log.i("outliner.ActivityList", "reload(), end recent view");
                ActivityList.this.finish();
            }
        }
    }

    /**
     * Kind 3 scrolls to the last edited row, found by id and then by its pending title. If neither
     * finds a visible row, the result is set to 2 and the user is asked to search again. Kind 4
     * restores the due scroll position, and other kinds leave the list where it is.
     */
    public void restoreLastVisiblePosition2() {

        int wishVisible;
        if (listKind == 3) {
            if (lastEditId == null || lastEditId <= 0) {
                wishVisible = firstDragPos;
                this.getListView().setSelectionFromTop(wishVisible, 0);
            } else {
                if(lastEditId > 0) {
                    int lastEditPosition = outline.visibleIndexOfId(lastEditId);
                    Log.i("outliner.ActivityList", "restoreLastVisiblePosition(), Searched: " + pendingTitle + ", " + lastEditId + ", " + lastEditPosition);
                    if (lastEditPosition < 0 && pendingTitle != null) {
                        lastEditId = outline.findIdByText(pendingTitle);
                        if(lastEditId > 0 ) {
                            lastEditPosition = outline.visibleIndexOfId(lastEditId);
                            Log.i("outliner.ActivityList", "restoreLastVisiblePosition(), Searched via String: " + pendingTitle + ", " + lastEditId + ", " + lastEditPosition);
                        }
                    }
                    if (lastEditPosition >= 0 ) {
                        wishVisible = lastEditPosition;
                        adapter.notifyDataSetChanged();
                        this.getListView().setSelectionFromTop(wishVisible, 0);
                    } else {
                        setResult(2);
                        Toast.makeText(getApplicationContext(), getString(R.string.pleaseSearchAgain), Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else if (listKind == 4) {
            this.getListView().setSelectionFromTop(dueScrollPosition, 0);
        }
    }

    protected boolean saveState3(boolean takeState) {
        Log.i("outliner.ActivityList", "saveState() starting");

        settings = outlineStore.getOutline(outlineId);

        // save lastVisiblePositions
        if (settings != null) {
            // Code 7 remembers which list kind was open and that kind's scroll position. Codes 3
            // and 4 always store the tree or due position.
            if (settings.getDefaultActivityListCode() == 7) {
                settings.setLastActivityListType(listKind);
                if (listKind == 3) {
                    settings.setLastVisiblePosition(firstDragPos);
                }
                if (listKind == 4) {
                    settings.setLastVisiblePosition(dueScrollPosition);
                }
            }
            if (settings.getDefaultActivityListCode() == 3){ // Tree
                settings.setLastVisiblePosition(firstDragPos);
            }
            if (settings.getDefaultActivityListCode() == 4){ // Due
                settings.setLastVisiblePosition(dueScrollPosition);
            }
            Log.i("outliner.ActivityList", "saveState(), lastVisiblePosition tree due: " + firstDragPos + " " + dueScrollPosition);
            outlineStore.updateOutline(settings);
        }

        // When data changed, every export gate below is armed at once. Each block clears its own
        // gate before exporting, so a later call exports again only after the gates are armed
        // again.
        if (dataChanged) {
            isLoading = true;
            isSyncing = true;
            isEditing = true;
            isDirty = true;
            expandAll = true;
            hideCompleted = true;
        }

        // Only list kinds 3 and 4 write the in-memory list back to the store. dataChanged is
        // cleared first and set again on failure, and the early return skips every export and the
        // file write-back.
        if (dataChanged && (listKind == 3 || listKind == 4)) {
            dataChanged = false;

            Log.i("outliner.ActivityList", "activityReplaceAll");

            if (!outlineStore.replaceAllActivities(outlineId, outline.getFullList())) {
                dataChanged = true;
                return false;
            }
        }

        // The intent built by reload2 is started here, after the state is saved, and then cleared
        // so it starts only once. It takes classLock before lock, the same order reload2 uses when
        // it finishes; keep that order in both places.
        if (pendingIntent != null) {
            Log.i("outliner.ActivityList", "saveState(), changing view, start new view");
            synchronized (classLock) {
                synchronized (lock) {
                    startActivity(pendingIntent);
                }
            }
            pendingIntent = null;
        }

        // The Usb variants run only once dataChanged is false, so after a successful store write
        // in kinds 3 and 4. The DropBox and File variants instead wait until activityResultSet is
        // false, and editActivity sets it to true before opening the edit screen.
        if (isLoading && (listKind == 3 || listKind == 4) && settings.getSyncFl().equals("bonsaiUsb") && !dataChanged) {
            isLoading = false;
            if (AppUtil.verifyPackage("at.ff.outliner", this, false)) {
                Log.i("outliner.ActivityList", "exportSync " + settings.getSyncFl());
                XmlImporter sync = new XmlImporter(this);

                if (!sync.exportSync4(outlineId, outline.getFullList())) {
                    // Any export failure returns false at once. The later exports and the file
                    // write-back are skipped, and this block's gate stays cleared.
                    return false;
                }
            }
        }

        if (isLoading && (listKind == 3 || listKind == 4) && settings.getSyncFl().equals("bonsaiDropBox") && !activityResultSet) {
            isLoading = false;
            if (AppUtil.verifyPackage("at.ff.outliner", this, false)) {
                Log.i("outliner.ActivityList", "exportSync " + settings.getSyncFl());
                XmlImporter sync = new XmlImporter(this);

                if (!sync.exportSync4(outlineId, outline.getFullList())) {
                    return false;
                }
            }
        }

        if (isLoading && (listKind == 3 || listKind == 4) && settings.getSyncFl().equals("bonsaiFile") && !activityResultSet) {
            isLoading = false;
            if (AppUtil.verifyPackage("at.ff.outliner", this, false)) {
                Log.i("outliner.ActivityList", "exportSync " + settings.getSyncFl());
                XmlImporter sync = new XmlImporter(this);

                if (!sync.exportSync4(outlineId, outline.getFullList())) {
                    return false;
                }
            }
        }

        // Other list kinds may hold rows in another order, for example kind 5 sorts by due date.
        // So the export reads the rows from the store by rowPos. The prefix pattern covers all
        // three bonsai variants, and dataChanged is cleared even when no export runs.
        if (isLoading && listKind != 3 && listKind != 4 && !activityResultSet) {
            dataChanged = false;
            isLoading = false;
            if (AppUtil.verifyPackage("at.ff.outliner", this, false) && settings.getSyncFl().matches("bonsai.*")) {
                Log.i("outliner.ActivityList", "exportSync not tree " + settings.getSyncFl());
                ArrayList items = new ArrayList<>();
                items = outlineStore.fetchActivities(outlineId, "rowPos");

                XmlImporter sync = new XmlImporter(this);
                if (!sync.exportSync4(outlineId, items)) {
                    return false;
                }
            }
        }

        if (isSyncing && (listKind == 3 || listKind == 4) && settings.getSyncFl().equals("treepadUsb") && !dataChanged) {
            isSyncing = false;
            if (AppUtil.verifyPackage("at.ff.outliner", this, false)) {
                Log.i("outliner.ActivityList", "exportSync " + settings.getSyncFl());
                TreepadSync sync = new TreepadSync(this);

                if (!sync.exportSync3(outlineId, outline.getFullList())) {
                    return false;
                }
            }
        }

        if (isSyncing && (listKind == 3 || listKind == 4) && settings.getSyncFl().equals("treepadDropBox") && !activityResultSet) {
            isSyncing = false;
            if (AppUtil.verifyPackage("at.ff.outliner", this, false)) {
                Log.i("outliner.ActivityList", "exportSync " + settings.getSyncFl());
                TreepadSync sync = new TreepadSync(this);

                if (!sync.exportSync3(outlineId, outline.getFullList())) {
                    return false;
                }
            }
        }

        if (isSyncing && (listKind == 3 || listKind == 4) && settings.getSyncFl().equals("treepadFile") && !activityResultSet) {
            isSyncing = false;
            if (AppUtil.verifyPackage("at.ff.outliner", this, false)) {
                Log.i("outliner.ActivityList", "exportSync " + settings.getSyncFl());
                TreepadSync sync = new TreepadSync(this);

                if (!sync.exportSync3(outlineId, outline.getFullList())) {
                    return false;
                }
            }
        }

        if (isSyncing && listKind != 3 && listKind != 4 && !activityResultSet) {
            dataChanged = false;
            isSyncing = false;
            if (AppUtil.verifyPackage("at.ff.outliner", this, false) && settings.getSyncFl().matches("treepad.*")) {
                Log.i("outliner.ActivityList", "exportSync not tree " + settings.getSyncFl());
                ArrayList items = new ArrayList<>();
                items = outlineStore.fetchActivities(outlineId, "rowPos");

                TreepadSync sync = new TreepadSync(this);
                if (!sync.exportSync3(outlineId, items)) {
                    return false;
                }
            }
        }

        if (isEditing && (listKind == 3 || listKind == 4) && settings.getSyncFl().equals("treelineUsb") && !dataChanged) {
            isEditing = false;
            if (AppUtil.verifyPackage("at.ff.outliner", this, false)) {
                Log.i("outliner.ActivityList", "exportSync " + settings.getSyncFl());
                SyncTreeline sync = new SyncTreeline(this);

                if (!sync.exportSync2(outlineId, outline.getFullList())) {
                    return false;
                }
            }
        }

        if (isEditing && (listKind == 3 || listKind == 4) && settings.getSyncFl().equals("treelineDropBox") && !activityResultSet) {
            isEditing = false;
            if (AppUtil.verifyPackage("at.ff.outliner", this, false)) {
                Log.i("outliner.ActivityList", "exportSync " + settings.getSyncFl());
                SyncTreeline sync = new SyncTreeline(this);

                if (!sync.exportSync2(outlineId, outline.getFullList())) {
                    return false;
                }
            }
        }

        if (isEditing && (listKind == 3 || listKind == 4) && settings.getSyncFl().equals("treelineFile") && !activityResultSet) {
            isEditing = false;
            if (AppUtil.verifyPackage("at.ff.outliner", this, false)) {
                Log.i("outliner.ActivityList", "exportSync " + settings.getSyncFl());
                SyncTreeline sync = new SyncTreeline(this);

                if (!sync.exportSync2(outlineId, outline.getFullList())) {
                    return false;
                }
            }
        }

        if (isEditing && listKind != 3 && listKind != 4 && !activityResultSet) {
            dataChanged = false;
            isEditing = false;
            if (AppUtil.verifyPackage("at.ff.outliner", this, false) && settings.getSyncFl().matches("treeline.*")) {
                Log.i("outliner.ActivityList", "exportSync not tree " + settings.getSyncFl());
                ArrayList items = new ArrayList<>();
                items = outlineStore.fetchActivities(outlineId, "rowPos");

                SyncTreeline sync = new SyncTreeline(this);
                if (!sync.exportSync2(outlineId, items)) {
                    return false;
                }
            }
        }

        if (isDirty && (listKind == 3 || listKind == 4) && settings.getSyncFl().equals("opmlUsb") && !dataChanged) {
            isDirty = false;
            if (AppUtil.verifyPackage("at.ff.outliner", this, false)) {
                Log.i("outliner.ActivityList", "exportSync " + settings.getSyncFl());

                OpmlSync sync = new OpmlSync(this);
                if (!sync.exportSync6(outlineId, outline.getFullList())) {
                    return false;
                }
            }
        }

        if (isDirty && (listKind == 3 || listKind == 4) && settings.getSyncFl().equals("opmlDropBox") && !activityResultSet) {
            isDirty = false;
            if (AppUtil.verifyPackage("at.ff.outliner", this, false)) {
                Log.i("outliner.ActivityList", "exportSync " + settings.getSyncFl());

                OpmlSync sync = new OpmlSync(this);
                if (!sync.exportSync6(outlineId, outline.getFullList())) {
                    return false;
                }
            }
        }

        if (isDirty && (listKind == 3 || listKind == 4) && settings.getSyncFl().equals("opmlFile") && !activityResultSet) {
            isDirty = false;
            if (AppUtil.verifyPackage("at.ff.outliner", this, false)) {
                Log.i("outliner.ActivityList", "exportSync " + settings.getSyncFl());

                OpmlSync sync = new OpmlSync(this);
                if (!sync.exportSync6(outlineId, outline.getFullList())) {
                    return false;
                }
            }
        }

        if (isDirty && listKind != 3 && listKind != 4 && !activityResultSet) {
            dataChanged = false;
            isDirty = false;
            if (AppUtil.verifyPackage("at.ff.outliner", this, false) && settings.getSyncFl().matches("opml.*")) {
                Log.i("outliner.ActivityList", "exportSync not tree " + settings.getSyncFl());
                ArrayList items = new ArrayList<>();
                items = outlineStore.fetchActivities(outlineId, "rowPos");

                OpmlSync sync = new OpmlSync(this);
                if (!sync.exportSync6(outlineId, items)) {
                    return false;
                }
            }
        }

        if (expandAll && (listKind == 3 || listKind == 4) && settings.getSyncFl().equals("googleTasks") && !activityResultSet) {
            expandAll = false;
            if (AppUtil.verifyPackage("at.ff.outliner", this, false)) {
                Log.i("outliner.ActivityList", "exportSync " + settings.getSyncFl());

                undoManager = new SnapshotManager(this);
                GoogleTasksSync sync = new GoogleTasksSync(this);

                if (!sync.exportSync5(outlineId, true, true)) {
                    return false;
                }
            }
        }
        // The Toasts are posted through runOnUiThread, so this works on any calling thread.
        if (settings == null) {
            Log.e("outliner.ActivityList", "saveState() outline is null");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "Saving Outline failed. Outline does not exist any more.", Toast.LENGTH_LONG).show();
                    Toast.makeText(getApplicationContext(), "Saving Outline failed. Outline does not exist any more.", Toast.LENGTH_LONG).show();
                }
            });
            return false;
        }
        // The ".*File" pattern matches the whole flag, so only flags ending in "File". With
        // takeState the stored rows are emptied, and the working file named by getSyncInfo() is
        // copied back to fileUri and then deleted.
        if (settings.getSyncFl().matches(".*File") && !activityResultSet) {
            if (takeState) {
                Log.i("outliner.ActivityList", "saveState() cleanup activities for file sync");
                outlineStore.replaceAllActivities(outlineId, new ArrayList<ActivityItem>());
            }
            if (fileUri != null) {
                // copy the local working file back to the calling app's uri
                Log.i("outliner.ActivityList", "saveState() send changed file to contentResolver: " + fileUri);
                try {
                    File dataFile = new File(settings.getSyncInfo());
                    FileInputStream in = new FileInputStream(dataFile);
                    fileDescriptor = getContentResolver().openFileDescriptor(fileUri, "w");
                    FileOutputStream out = new FileOutputStream(fileDescriptor.getFileDescriptor());
                    // Truncating to 0 before writing keeps a shorter outline from leaving the tail
                    // of the old content. It is skipped for URIs from that storage provider.
                    if (!fileUri.toString().contains("com.google.android.apps.docs.storage")) {
                        out.getChannel().truncate(0);
                    }
                    try {
                        com.google.api.client.util.o_2.b(in, out);
                    } finally {
                        out.close();
                        in.close();
                    }
                    getContentResolver().notifyChange(fileUri, null);
                    fileDescriptor.close();
                    fileUri = null;
                    dataFile.delete();
                } catch (Exception e) {
                    Log.e("outliner.ActivityList", "saveState() send changed file to contentResolver failed", e);
                    new File(settings.getSyncInfo()).delete();
                    fileUri = null;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Writing back Outline to calling App failed. File is readOnly.", Toast.LENGTH_LONG).show();
                            Toast.makeText(getApplicationContext(), "Writing back Outline to calling App failed. File is readOnly.", Toast.LENGTH_LONG).show();
                            Toast.makeText(getApplicationContext(), "Writing back Outline to calling App failed. File is readOnly.", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
        Log.i("outliner.ActivityList", "saveState() finishing successful");
        return true;
    }

}
