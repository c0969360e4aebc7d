package at.outliner;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.material.snackbar.Snackbar;
import com.mobeta.android.dslv.DragSortListView;
import java.util.ArrayList;

import store.DataStore;
import theme.ThemeColors;
import app.util.AppUtil;

public class ActivityList extends AppCompatActivity {

	static class ClassLock {
	}

	static class StaticLock {
	}

	public static final StaticLock staticLock = new StaticLock();
	public static final ClassLock classLock = new ClassLock();

	private static int savedPosition;

	private ActivityHolder outline;
	private ActivityAdapter adapter;
	private SnapshotManager undoManager;
	private OutlineSettings settings;
	private int firstVisible, lastVisible;
	private DragSortListView dragListView;
	private DragSortListView.j_2 dragListener;
	private DragSortListView.DragScrollProfile dragController;
	private int indentWidth2, checkBoxSpacing, maxDepth;
	private boolean addAtTop, confirmDelete, showDueDates;
	private ArrayList items = null;

	private Integer listKind;

	private int currentLevel = 0;

	public static Boolean autoSaveEnabled = Boolean.FALSE;

	private int sdkVersion = Integer.valueOf(Build.VERSION.SDK);
	private int indentWidth = 25;
	private boolean forceSync = false;
	private String colorScheme;
	private Intent pendingIntent;
	private boolean tasksLevelRestriction = true;

	private String fontSizeLevel = "medium";
	private String layoutStyle = "classic";

	private Uri fileUri;
	private TreepadDatabase outlineStore;
	private DataStore dataStore;
	private boolean dataChanged = false;
	private boolean isLoading = false;
	private boolean isSyncing = false;
	private boolean isEditing = false;
	private boolean isDirty = false;
	private boolean wrapText = false;
	boolean readOnly = false;
	private boolean autoExpand;
	private boolean editingMode, expandAll, hideCompleted, activityResultSet = false, collapsedView = false, isLocked = false;
	public static ActivityItem globalActivity;
	private EditText searchField = null;
	private String lastQuery = null;
	private long focusedItemId = 0L;
	private boolean hasFocusedEdit = false;
	public static ArrayList globalCopyPasteList;
	public static Boolean globalIsCut;
	ProgressDialog progressDialog = null;
	ProgressBar progressBar = null;
	private ActivityList activity = ActivityList.this;
	private long lastResumeTime = 0L;
	private boolean dragInProgress = false;
	private boolean contextMenuOpen = false;

	private int deletePosition;
	private Integer firstDragPos = 0;
	private Integer dueScrollPosition = 0;
	private Long lastEditId = null;
	private String pendingTitle = null;
	private String pendingParentTitle = null;
	private boolean moveMode = false;
	private Integer selectedPosition = -1;
	public Long outlineId = null;

	// UI related variables for the upper zoom bar:
	private LinearLayout zoomBar = null;
	private TextView zoomBarText = null;
	private ImageView zoomBarIcon = null;
	private LinearLayout buttonBar = null;
	private ImageButton addButton2 = null;
	private ImageButton deleteButton = null;
	private ImageButton moveUpButton = null;
	private ImageButton moveDownButton = null;
	private ImageButton cutButton = null;
	private ImageButton copyButton = null;
	private ImageButton doneButton = null;
	private ImageButton addButton = null;

	private Bitmap checkBitmap;
	private Bitmap defaultIcon;
	private Bitmap collapsedIcon;
	private GestureDetector gestureDetector = null;
	Context context;
	TextView titleView;
	private String lastAction = null;
	private boolean addActivityAction = false;
	private NotificationManager notificationManager = null;
	private InputMethodManager inputMethodManager = null;
	private Snackbar snackbar = null;
	private ParcelFileDescriptor fileDescriptor = null;
	boolean contextMenuDisabled = false;
	private View contextView = null;
	float dragOffset;
	int lastSelection = -1;
	private SharedPreferences prefs;
	private CoordinatorLayout coordinatorLayout;

	public ActivityList() {
		// DragListener to implement the drag-drop functionality
		dragListener = new DragSortListView.j_2() {
			@Override
			public void a(int from, int to) {
				dragInProgress = false;
				Log.d("outliner.ActivityList", "DragDrop from/to: " + from + "/" + to);

				// did the dragged list-position move at all?
				if (from != to) {

					// Capture the dragged branch before deleting it, because the delete shifts
					// every visible index after from.
					ArrayList draggedSubTree = outline.getVisibleSubtree(from);
					// With offset 1 an upward drop keeps its index. For a downward drop offset is
					// the branch size, e.g. from=3, branch end=5 gives offset 3, so to=6 becomes
					// index 3 once the branch is gone.
					int offset = 1;

					// is the new position below the dragged item?
					if ((to - from) > 0) {
						offset = outline.getVisibleSubtreeEnd(from) - from + 1;
					}

					// is the new position inside the range of the being dragged elements? => abort the drag
					if (to - from > 0 && to - from < offset) {
						// runOnUiThread lets the Toast be shown whichever thread calls the drop
						// listener.
						activity.runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(getApplicationContext(), getString(R.string.dragActivityIntoOwnSubtree), Toast.LENGTH_LONG).show();
							}
						});

					} else {

						final ArrayList fullList = outline.getFullList();
						// The snapshot is taken before any change so that undo restores the
						// pre-drop outline.
						undoManager.takeSnapshot2(fullList, true, 13);
						// The parent is resolved while from still names the dragged item; after
						// deleteActivity that index refers to another row.
						int parentVisibleIndex = outline.findParent(outline.toFullIndex(from));
						outline.deleteActivity(from, false);
						if (settings.isAutoFinishBranch() && parentVisibleIndex >= 0) {
							outline.setFinished(parentVisibleIndex, false, true);
						}
						if (draggedSubTree != null) {
							int pos = -1;
							// special handling of the top position:
							if (to == 0) {
								pos = outline.pasteActivities(0, draggedSubTree, true, true);
								if (settings.isAutoFinishBranch()) {
									outline.setFinished(pos, true, true);
								}
								int visibleIndex = outline.toVisibleIndex(pos);
								// then move the branch back up to the top position again
								try {
									outline.moveUpVisible(visibleIndex, false);
								} catch (Exception e) {
									Log.e("outliner.ActivityList", "onDrop(): Error dragging a finished subtree to top on showDue", e);
								}
								// moving up into a new subtree or up over a lower level?
							} else if (to - offset + 1 < outline.getVisibleList().size()
									&& outline.getVisibleActivity(to - offset).getOutlineId() < outline.getVisibleActivity(to - offset + 1).getOutlineId()) {
								try {
									pos = outline.pasteActivities(to - offset + 1, draggedSubTree, true, true);
									if (settings.isAutoFinishBranch()) {
										outline.setFinished(pos, true, true);
									}
									outline.moveUpVisible(outline.toVisibleIndex(pos), false);
								} catch (Exception e) {
									Log.e("outliner.ActivityList", "onDrop(): Error dragging a subtree up", e);
								}
								// moving down to lower position?
							} else {
								try {
									pos = outline.pasteActivities(to - offset, draggedSubTree, true, true);
									if (settings.isAutoFinishBranch()) {
										outline.setFinished(pos, true, true);
									}
								} catch (Exception e) {
									Log.e("outliner.ActivityList", "onDrop(): Error dragging a subtree down", e);
								}
							}

							// Only for Google Tasks sync is the pasted branch flattened, and the
							// user is told when that changed anything.
							if (tasksLevelRestriction && settings.getSyncFl().equals("googleTasks") && outline.flattenIntentions(tasksLevelRestriction)) {
								activity.runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(getApplicationContext(), getString(R.string.googleTasksLevelRestriction), Toast.LENGTH_LONG).show();
									}
								});
							}
							adapter.notifyDataSetChanged();
							// Marks the outline as modified. Nothing is marked when the drop is
							// refused or the branch is null.
							dataChanged = true;
						}
					}
				}
			}
		};
		dragController = new DragSortListView.DragScrollProfile() {
			@Override
			public float getSpeed(float f, long l) {
				// scroll faster the further the drag reaches into the scroll region
				float rtt = AppUtil.dpToPx(context, 1) * 0.5f;
				if (f > 0.9f) {
					rtt *= 3.0f;
				} else if (f > 0.8f) {
					rtt *= 2.0f;
				}
				// Example with 1dp = 2px (base 1.0): f=0.5 gives 0.5, f=0.85 gives 1.7, f=0.95
				// gives 2.85.
				return rtt * f;
			}
		};
	}

	// Shows the breadcrumb bar for the zoomed subtree, or hides it when no activity is given:
	private void adjustZoomIntoSubtreeBar2(final ActivityItem zoomIntoSubtreeActivity) {
		final SpannableStringBuilder sb = new SpannableStringBuilder();

		if (zoomIntoSubtreeActivity != null) {

			Log.i("outliner.ActivityList", "adjustZoomIntoSubtreeBar() zoomIntoSubtreeActivity != null");

			// get a list of all activities from the top-level up to the current location
			ArrayList<ActivityItem> parentsZoomIntoSubtreeList = getParentsBreadcrumb2(outline.fullIndexOf(zoomIntoSubtreeActivity), true);
			for (int i = 0; i < parentsZoomIntoSubtreeList.size(); i++) {
				final ActivityItem crumb = parentsZoomIntoSubtreeList.get(i);

				String activityTitle = crumb.getActivityName();
				// Fix for "null" titles:
				if (activityTitle == null) {
					activityTitle = "...";
				}
				activityTitle = activityTitle.trim();
				// Titles are cut to 20 characters and trimmed again, so no crumb ends in a space.
				if (activityTitle.length() > 20) {
					activityTitle = activityTitle.substring(0, 20).trim();
				}

				if (sb.length() == 0) {
					sb.append(activityTitle);
				} else {
					sb.append(" -> ");
					sb.append(activityTitle);
				}
				// Clicking a crumb zooms to that ancestor, which rebuilds the whole bar from it.
				ClickableSpan temp = new ClickableSpan() {
					public void onClick(View widget) {
						Log.i("outliner.ActivityList", "adjustZoomIntoSubtreeBar() onClick(): Zoom Out via breadcrumb link");
						adjustZoomIntoSubtreeBar2(crumb);
					}

					@Override
					public void updateDrawState(TextPaint ds) {
						super.updateDrawState(ds);
						ds.setUnderlineText(false);
						// use the theme's text color
						int color = ThemeColors.getColor(context, android.R.attr.textColor, Color.BLACK);
						ds.setColor(color);
					}
				};
				// The separator is appended before the title, so this range covers only the title.
				// E.g. after "Home -> Shop" the span is the last 4 characters.
				sb.setSpan(temp, sb.length() - activityTitle.length(), sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			zoomBarText.setText(sb);
			zoomBarText.setMovementMethod(LinkMovementMethod.getInstance());

			// Set the globally zoomed activity:
			outline.setZoomActivity(zoomIntoSubtreeActivity);

			// Make the bar visible
			zoomBar.setVisibility(View.VISIBLE);

			// The visible list must be rebuilt from the new zoom before the adapter is notified,
			// or the list shows stale rows.
			outline.updateVisibleList();
			adapter.notifyDataSetChanged();
		} else {
			Log.i("outliner.ActivityList", "adjustZoomIntoSubtreeBar() zoomIntoSubtreeActivity == null");

			outline.setZoomActivity(null);
			zoomBarText.setText("");
			zoomBar.setVisibility(View.GONE);
			outline.updateVisibleList();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Enqueues an {@link ActivityListSaveStateWorker} with the given flags as input data.
	 */
	private void enqueueSaveState(final Context context, final boolean deleteActivities, final boolean doFinish) {
		// input data for the worker
		final Data.Builder builder = new Data.Builder();
		builder.putBoolean("deleteActivities", deleteActivities);
		builder.putBoolean("doFinish", doFinish);
		// The static field is set before enqueueing so the worker can reach this activity. The
		// keys above must match the ones the worker reads.
		ActivityListSaveStateWorker.pendingActivity = activity;
		// Enqueue the WorkRequest
		final OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(ActivityListSaveStateWorker.class)
				.setInputData(builder.build())
				.build();
		WorkManager.getInstance(context).enqueue(workRequest);
	}

	/**
	 * Scrolls the list so that the selected position and its neighbours stay in view.
	 */
	private void keepSelectionVisible() {
		// The row above the selection must stay visible. With selectedPosition -1 this is always
		// true and the list scrolls to the top.
		if (getListView().getFirstVisiblePosition() > selectedPosition - 1) {
			if (selectedPosition > 0) {
				getListView().setSelectionFromTop(selectedPosition - 1, 0);
			} else {
				getListView().setSelectionFromTop(0, 0);
			}
		}
		if (getListView().getLastVisiblePosition() < selectedPosition + 1) {
			// shiftOffset is negative. Its size is one less than the number of rows on screen,
			// e.g. first 10, last 19 gives -9.
			int shiftOffset = getListView().getFirstVisiblePosition() - getListView().getLastVisiblePosition();
			// With selected 20 this puts row 12 at the top, showing 12–21, so the row below the
			// selection is visible. At the end of the list it shifts one row less.
			if (selectedPosition + shiftOffset + 1 < outline.getVisibleList().size()) {
				getListView().setSelectionFromTop(selectedPosition + shiftOffset + 1, 0);
			} else {
				getListView().setSelectionFromTop(selectedPosition + shiftOffset, 0);
			}
		}
	}
}
