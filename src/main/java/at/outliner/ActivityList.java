/*
 * Shows one outline as an editable, indented list and keeps it in step with the local store and
 * the outline's sync target. onCreate reads the outline row from TreepadDatabase, builds an
 * ActivityHolder whose visible list backs ActivityAdapter, and starts SyncTask; SyncTask's
 * onPostExecute then starts LoadActivitiesTask, which refills the holder while holding the shared
 * lock. Buttons, keys, swipes, drag and drop, context menus and dialogs change the outline through
 * the holder, most of them after an undo snapshot, and set dataChanged. ActivityEdit is opened
 * with request codes 1 and 2, and its result is copied back through the static globalActivity and
 * globalPosition. onPause enqueues ActivityListSaveStateWorker, and saveState writes the list
 * back, starts any view queued by reload and runs the exports for the sync type.
 */
package at.outliner;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.database.Cursor;
import android.provider.OpenableColumns;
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
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import java.util.ArrayList;
import android.app.Service;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.IBinder;
import androidx.appcompat.widget.TooltipCompat;
import android.util.TypedValue;
import android.widget.ListView;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.view.ContextMenu;
import android.app.Dialog;
import androidx.core.content.FileProvider;
import java.io.IOException;
import java.util.Arrays;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Spinner;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import android.graphics.Paint;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.TextView.OnEditorActionListener;
import androidx.core.content.ContextCompat;
import com.onegravity.rteditor.converter.ConverterHtmlToText;
import android.app.Notification;
import android.app.PendingIntent;
import android.text.Html;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import androidx.core.app.NotificationCompat;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import store.DataStore;
import com.google.android.material.color.MaterialColors;
import app.util.AppUtil;

public class ActivityList extends AppCompatActivity {

	/**
	 * Empty marker type. Its one instance, classLock, serves only as a monitor, and reload and
	 * saveState take it before lock.
	 */
	static class ClassLock {
	}

	/**
	 * Empty marker type whose instance, lock, is held by fillData, by the sync imports and by the
	 * view switch in reload. onOptionsItemSelected enters and leaves it at once, so a menu action
	 * waits for a running load or sync to finish.
	 */
	static class StaticLock {
	}

	// serializes loading and syncing of the outline
	public static final StaticLock lock = new StaticLock();
	/**
	 * Outer monitor. reload and saveState both take classLock first and lock second, so neither
	 * can hold lock while waiting for classLock.
	 */
	public static final ClassLock classLock = new ClassLock();

	/**
	 * Visible index of the row handed to ActivityEdit or chosen for the subtree dialog. It is
	 * static, like globalActivity, so onActivityResult and onCreateDialog read the value that was
	 * set before the editor or dialog opened.
	 */
	private static int globalPosition;

	/**
	 * Holds the full list and the visible list of the outline. Every edit in this class goes
	 * through it, and the adapter shows its visible list.
	 */
	private ActivityHolder outline;
	private ActivityAdapter adapter;
	/**
	 * Undo store. Each change passes a code to takeSnapshot: 1 for moves and level changes, 3
	 * delete, 4 import, 5 uncheck all, 6 delete finished, 7 cut, 8 paste, 9 sort, 10 revert, 11
	 * edit, name or checkbox change, 12 insert, 13 drag. A cancelled edit or insert drops the
	 * newest snapshot again.
	 */
	private SnapshotManager undoManager;
	/**
	 * Outline row from the store. It is reread in saveState, fillData, deleteActivity and after
	 * OutlineEdit returns; a null value means the outline row is gone.
	 */
	private OutlineSettings settings;
	/**
	 * finishedFont is parsed from the preference of the same name; getView strikes finished names
	 * through for 3 and greys finished rows for 6.
	 */
	private int collapseIconPadding, finishedFont;
	private DragSortListView dragListView;
	private DragSortListView.DropListener dragListener;
	private DragSortListView.DragScrollProfile dragController;
	private int noteTextSizeOffset, checkBoxSpacing, noteMaxLines;
	/**
	 * addAtTop picks the end of the list that the add button and the menu insert use, and whether
	 * sorting by finished state sends finished rows to the bottom. confirmDelete asks before a
	 * context-menu delete.
	 */
	private boolean addAtTop, confirmDelete, showDueDates;
	/**
	 * Subtree removed by the latest deleteActivity, kept with deletePosition so the snackbar's
	 * undo action can paste it back.
	 */
	private ArrayList deletedItems = null;

	private Integer listKind;

	private int currentLevel = 0;

	/**
	 * Holds the rich-text setting of the outline that the clipboard subtree came from; cut and
	 * copy set it and restoreCopyPasteList reads it back. Paste compares it with the target
	 * outline to pick a note conversion.
	 */
	public static Boolean autoSaveEnabled = Boolean.FALSE;

	private int sdkVersion = Integer.valueOf(Build.VERSION.SDK);
	private int indentWidth = 25;
	/**
	 * Read in onCreate; while it is false, a Google Tasks sync shows a toast that points to the
	 * preferences before it runs.
	 */
	private boolean useGoogleTasksSync = false;
	private String colorScheme;
	/**
	 * Intent queued by reload to open the next view. saveState starts it once and then clears it,
	 * and onStart clears any leftover.
	 */
	private Intent pendingIntent;
	/**
	 * True unless the isTasksMultiLevel preference is set. It is passed to indent and
	 * flattenIntentions to limit the depth of Google Tasks outlines, and it hides the add-child
	 * menu item on deeper rows.
	 */
	private boolean tasksLevelRestriction = true;

	private int fontSizeLevel;
	private String layoutStyle = "classic";

	/**
	 * Uri of a file another app handed over; kept only when the sync type ends in File. saveState
	 * copies the working file back to it and sets it to null afterwards.
	 */
	private Uri fileUri;
	private TreepadDatabase outlineStore;
	private DataStore dataStore;
	/**
	 * Set by changes to the outline. saveState writes the full list to the store only while it is
	 * true, and a true value arms every export flag below.
	 */
	private boolean dataChanged = false;
	/**
	 * Export gates armed by saveState when dataChanged is true. Each one is cleared when its
	 * export block runs, before the export is attempted.
	 */
	private boolean bonsaiExportPending = false;
	private boolean treepadExportPending = false;
	private boolean treelineExportPending = false;
	private boolean opmlExportPending = false;
	private boolean showFinishPercentage = false;
	boolean readOnly = false;
	private boolean autoExpand;
	/**
	 * activityResultSet is true while ActivityEdit is open: insertActivity and editActivity set it
	 * and onActivityResult clears it. saveState holds back cloud and file exports while it is set.
	 * skipNextRestartSync suppresses one sync in onRestart.
	 */
	private boolean editingMode, googleTasksExportPending, activityResultSet = false, skipNextRestartSync = false, isLocked = false;
	/**
	 * Clone of the row being edited or chosen for the subtree dialog. When ActivityEdit returns,
	 * onActivityResult copies it back to globalPosition.
	 */
	public static ActivityItem globalActivity;
	private EditText searchField = null;
	/**
	 * focusedText and focusedItemId record the quick-edit name and its row id when the field
	 * gained focus, so a changed name is written only to that same row. hasFocusedEdit makes
	 * dispatchKeyEvent hand every key to the field.
	 */
	private String focusedText = null;
	private long focusedItemId = 0L;
	private boolean hasFocusedEdit = false;
	/**
	 * Clipboard subtree shared by all instances. A cut also stores it in preferences through
	 * saveCopyPasteList so a later paste can read it back.
	 */
	public static ArrayList globalCopyPasteList;
	/**
	 * true after a cut, false after a copy and null once the subtree has been pasted.
	 */
	public static Boolean globalIsCut;
	ProgressDialog progressDialog = null;
	ProgressBar progressBar = null;
	/**
	 * This instance, used by the anonymous listeners and background tasks to reach the activity.
	 */
	private ActivityList activity = ActivityList.this;
	/**
	 * Time of the latest onResume, in milliseconds; onPause compares it with the current time for
	 * file-synced outlines.
	 */
	private long lastResumeTime = 0L;
	/**
	 * Set by a vertical move in onScroll. onSingleTapConfirmed then ignores one tap, and drop,
	 * onStart and onDown clear it.
	 */
	private boolean dragInProgress = false;
	/**
	 * True while a context menu is open; onScroll puts a swiped row back while it is set.
	 */
	private boolean contextMenuOpen = false;

	private int deletePosition;
	/**
	 * First visible row of the tree view and of the due view. saveScrollPosition updates the one
	 * for the current kind, reload passes both on, and saveState stores them in the outline.
	 */
	private Integer treeScrollPosition = 0;
	private Integer dueScrollPosition = 0;
	/**
	 * Row to reveal and highlight, taken from the intent; -1 when absent.
	 */
	private Long searchedActivityId = null;
	private String searchString = null;
	private String sharedSubject = null;
	private boolean moveMode = false;
	/**
	 * Row marked in move mode, -1 for none. The move, cut, copy and paste buttons act on it, and
	 * setEditMode resets it to -1 when move mode ends.
	 */
	private Integer selectedPosition = -1;
	/**
	 * Outline shown; -1 when the intent carries none and no file was opened.
	 */
	public Long outlineId = null;

	// UI related variables for the upper zoom bar:
	private LinearLayout zoomBar = null;
	private TextView zoomBarText = null;
	private ImageView zoomBarIcon = null;
	private LinearLayout buttonBar = null;
	private ImageButton moveLeftButton = null;
	private ImageButton moveRightButton = null;
	private ImageButton moveUpButton = null;
	private ImageButton moveDownButton = null;
	private ImageButton cutButton = null;
	private ImageButton copyButton = null;
	private ImageButton pasteButton = null;
	private ImageButton addButton = null;

	private Bitmap collapsedIcon;
	private Bitmap defaultIcon;
	private Bitmap expandedIcon;
	private GestureDetector gestureDetector = null;
	Context context;
	TextView titleView;
	/**
	 * Text from an ACTION_SEND intent; LoadActivitiesTask turns it into a new row once the list is
	 * loaded.
	 */
	private String sharedText = null;
	/**
	 * True for an ACTION_ADD_ACTIVITY intent; LoadActivitiesTask adds an empty row once and clears
	 * it.
	 */
	private boolean addActivityAction = false;
	private NotificationManager notificationManager = null;
	private InputMethodManager inputMethodManager = null;
	/**
	 * Undo snackbar of the last delete; onScroll dismisses it.
	 */
	private Snackbar snackbar = null;
	private ParcelFileDescriptor fileDescriptor = null;
	/**
	 * swiping, touchedRow, dragOffset and touchedPosition describe the horizontal swipe in
	 * progress. SwipeGestureListener sets them and the touch listener in onCreate reads them on
	 * ACTION_UP.
	 */
	boolean swiping = false;
	private View touchedRow = null;
	float dragOffset;
	int touchedPosition = -1;
	private SharedPreferences prefs;
	private CoordinatorLayout coordinatorLayout;

    boolean hideCompleted;
    private int listPosition;
	private String desc;
  private int savedIndex;
  private int savedTop;
	private int intentionPos;
	private int rowId;
	private boolean inReorderMode;
    private String textValue;
    private boolean confirmDelete2;
    private ArrayList itemList = null;
	/**
	 * Position arguments for insertActivity that place a new row at one end of the list rather
	 * than next to a row.
	 */
	private static final int ACTION_INSERT_ABOVE = -2;
	private static final int ACTION_INSERT_BELOW = -1;
	private String currentTitle;
	private EditText searchEditText;
	public static Boolean globalFlag = Boolean.FALSE;
	boolean listFlag;
	/**
	 * Ids of the options menu items; onOptionsItemSelected dispatches on them.
	 */
	private static final int INSERT_ACTIVITY_ID = 11;
	private static final int ACTION_ID = 12;
	private static final int VIEW_ID = 14;
	private static final int SEARCH_ID = 13;
	private static final int CONFIGURE_OUTLINE = 19;
	private static final int MOVE_ID = 21;
    private EditText focusedEditText;
    private boolean showArchivedNotes;
	boolean hideHeader;
    private int topOffset;
    private EditText quickEdit;

	/**
	 * The drop listener and the scroll profile are built here, before onCreate has run. They read
	 * outline, settings, undoManager and context only when the list calls them during a drag.
	 */
	public ActivityList() {
		// DragListener to implement the drag-drop functionality
		dragListener = new DragSortListView.DropListener() {
			@Override
			public void drop(int from, int to) {
				// Clears dragInProgress so the next single tap is handled again. from is the
				// dragged row's visible index and to the index where it was dropped.
				dragInProgress = false;
				Log.d("outliner.ActivityList", "DragDrop from/to: " + from + "/" + to);

				// did the dragged list-position move at all?
				if (from != to) {

					// The dragged row's subtree is copied before anything changes; this copy is
					// what gets pasted back.
					ArrayList draggedSubTree = outline.getVisibleSubtree(from);
					// For a move down, offset becomes the subtree's row count, since rows below it
					// shift up by that much once it is deleted. Example: from 2 with the subtree
					// ending at 4 gives offset 3, so the row that sat at 7 is at 4 after the
					// delete. A move up keeps offset 1, as rows above from do not shift.
					int offset = 1;

					// is the new position below the dragged item?
					if ((to - from) > 0) {
						offset = outline.getVisibleSubtreeEnd(from) - from + 1;
					}

					// is the new position inside the range of the being dragged elements? => abort the drag
					if (to - from > 0 && to - from < offset) {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(getApplicationContext(), getString(R.string.dragActivityIntoOwnSubtree), Toast.LENGTH_LONG).show();
							}
						});

					} else {

						// Snapshot code 13 is taken before the delete so undo restores the tree
						// from before the drag.
						final ArrayList fullList = outline.getFullList();
						undoManager.takeSnapshot(fullList, true, 13);
						// The parent's index is found while the row is still its child; after the
						// delete the row no longer has that parent.
						int parentVisibleIndex = outline.findParent(outline.toFullIndex(from));
						outline.deleteActivity(from, false);
						// With auto-finish branch on, the former parent's finished state is
						// recalculated now that a child has left.
						if (settings.isAutoFinishBranch() && parentVisibleIndex >= 0) {
							outline.setFinished(parentVisibleIndex, false, true);
						}
						if (draggedSubTree != null) {
							int pos = -1;
							// special handling of the top position:
							if (to == 0) {
								// Pasting at 0 followed by moveUpVisible together place the branch
								// at the very top of the list.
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
									&& outline.getVisibleActivity(to - offset).getIntentionPos() < outline.getVisibleActivity(to - offset + 1).getIntentionPos()) {
								// Reached when the row at to - offset + 1 is indented deeper than
								// the row at to - offset: the branch is pasted at to - offset + 1
								// and moved up one visible place. Otherwise it is pasted at to -
								// offset. The size check keeps to - offset + 1 inside the visible
								// list.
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

							// Google Tasks outlines under the level restriction are flattened
							// after the drop; a true result from flattenIntentions means levels
							// changed, and a toast says so.
							if (tasksLevelRestriction && settings.getSyncFl().equals("googleTasks") && outline.flattenIntentions(tasksLevelRestriction)) {
								activity.runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(getApplicationContext(), getString(R.string.googleTasksLevelRestriction), Toast.LENGTH_LONG).show();
									}
								});
							}
							// Only a completed paste redraws and marks the outline changed.
							adapter.notifyDataSetChanged();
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
				// f is how far the drag reaches into the scroll zone. The base speed is half a dp,
				// doubled past 0.8 and tripled past 0.9, then scaled by f. Example on a 2x screen:
				// 1 dp is 2 px, so the base is 1.0; f 0.95 gives 3.0 × 0.95 = 2.85 and f 0.5 gives
				// 0.5.
				if (f > 0.9f) {
					rtt *= 3.0f;
				} else if (f > 0.8f) {
					rtt *= 2.0f;
				}
				return rtt * f;
			}
		};
	}

	// Shows the breadcrumb bar for the zoomed subtree, or hides it when no activity is given:
	private void adjustZoomIntoSubtreeBar(final ActivityItem zoomIntoSubtreeActivity) {
		// Every ancestor from the top level down to the zoomed row becomes a clickable crumb.
		// Clicking a crumb calls this method again with that crumb, so the view zooms out to it
		// and the bar is rebuilt.
		final SpannableStringBuilder sb = new SpannableStringBuilder();

		if (zoomIntoSubtreeActivity != null) {

			Log.i("outliner.ActivityList", "adjustZoomIntoSubtreeBar() zoomIntoSubtreeActivity != null");

			// get a list of all activities from the top-level up to the current location
			ArrayList<ActivityItem> parentsZoomIntoSubtreeList = getParentsBreadcrumb(outline.findIndexOf(zoomIntoSubtreeActivity), true);
			// The breadcrumb comes from getParentsBreadcrumb with incMe true, root first, so the
			// zoomed row itself is the last crumb.
			for (int i = 0; i < parentsZoomIntoSubtreeList.size(); i++) {
				final ActivityItem crumb = parentsZoomIntoSubtreeList.get(i);

				String activityTitle = crumb.getActivityName();
				// Fix for "null" titles:
				if (activityTitle == null) {
					activityTitle = "...";
				}
				activityTitle = activityTitle.trim();
				// Titles longer than 20 characters are cut to 20 and trimmed again. Example:
				// "Quarterly planning meeting" becomes "Quarterly planning m".
				if (activityTitle.length() > 20) {
					activityTitle = activityTitle.substring(0, 20).trim();
				}

				if (sb.length() == 0) {
					sb.append(activityTitle);
				} else {
					sb.append(" -> ");
					sb.append(activityTitle);
				}
				ClickableSpan crumbLink = new ClickableSpan() {
					public void onClick(View widget) {
						Log.i("outliner.ActivityList", "adjustZoomIntoSubtreeBar() onClick(): Zoom Out via breadcrumb link");
						adjustZoomIntoSubtreeBar(crumb);
					}

					@Override
					public void updateDrawState(TextPaint ds) {
						super.updateDrawState(ds);
						ds.setUnderlineText(false);
						// use the theme's text color
						int color = MaterialColors.getColor(context, android.R.attr.textColor, Color.BLACK);
						ds.setColor(color);
					}
				};
				// The span covers only the title appended in this pass, from the builder's end
				// minus the title length to the end, so the " -> " separators stay unlinked.
				sb.setSpan(crumbLink, sb.length() - activityTitle.length(), sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			zoomBarText.setText(sb);
			// LinkMovementMethod is what lets the ClickableSpans react to taps.
			zoomBarText.setMovementMethod(LinkMovementMethod.getInstance());

			// Set the globally zoomed activity:
			outline.setZoomActivity(zoomIntoSubtreeActivity);

			// Make the bar visible
			zoomBar.setVisibility(View.VISIBLE);

			// updateVisibleList rebuilds the visible rows for the new zoom before the adapter
			// redraws.
			outline.updateVisibleList();
			adapter.notifyDataSetChanged();
		} else {
			Log.i("outliner.ActivityList", "adjustZoomIntoSubtreeBar() zoomIntoSubtreeActivity == null");

			// No activity clears the zoom, empties and hides the bar, and shows the whole tree
			// again.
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
		// The two flags travel in the request's Data under these keys.
		builder.putBoolean("deleteActivities", deleteActivities);
		builder.putBoolean("doFinish", doFinish);
		// The worker receives this instance through a static field, assigned before the request is
		// queued.
		ActivityListSaveStateWorker.pendingActivity = activity;
		// Enqueue the WorkRequest
		final OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(ActivityListSaveStateWorker.class)
				.setInputData(builder.build())
				.build();
		// WorkManager runs the request outside this activity's lifecycle, so the save can continue
		// after onPause returns.
		WorkManager.getInstance(context).enqueue(workRequest);
	}

	/**
	 * Scrolls the list so that the selected position and its neighbours stay in view.
	 */
	private void keepSelectionVisible() {
		// If the selected row or the row above it lies above the first visible row, the row above
		// the selection is scrolled to the top; at index 0 the list scrolls to its top.
		if (getListView().getFirstVisiblePosition() > selectedPosition - 1) {
			if (selectedPosition > 0) {
				getListView().setSelectionFromTop(selectedPosition - 1, 0);
			} else {
				getListView().setSelectionFromTop(0, 0);
			}
		}
		if (getListView().getLastVisiblePosition() < selectedPosition + 1) {
			// shiftOffset is minus the number of visible rows plus one. Example: rows 10 to 19
			// visible and selection 20 give shiftOffset -9, so row 12 goes to the top and rows 12
			// to 21 show, keeping row 21 below the selection in view.
			int shiftOffset = getListView().getFirstVisiblePosition() - getListView().getLastVisiblePosition();
			if (selectedPosition + shiftOffset + 1 < outline.getVisibleList().size()) {
				getListView().setSelectionFromTop(selectedPosition + shiftOffset + 1, 0);
			} else {
				// At the end of the list there is no row below the selection, so one row less is
				// added.
				getListView().setSelectionFromTop(selectedPosition + shiftOffset, 0);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// context is set before anything else because the listeners built in the constructor and
		// several helpers read it.
		context = this;
		AppUtil.applyLanguage(this);
		// The theme is applied before setContentView; its name selects the level colors.
		colorScheme = AppUtil.applyTheme(this);
		// The theme is applied before the layout is inflated so the views pick it up.
		setContentView(R.layout.activity_list);
		AppUtil.applyStatusAndNavigationBar(colorScheme, this, (Toolbar) findViewById(R.id.toolbar));

		// Preferences are read once here; later preference changes take effect the next time the
		// view is created.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		addAtTop = prefs.getBoolean("addActivityAtTop", false);
		confirmDelete = prefs.getBoolean("confirmDelete", false);
		useGoogleTasksSync = prefs.getBoolean("useGoogleTasksSync", false);
		tasksLevelRestriction = !prefs.getBoolean("isTasksMultiLevel", false);
		showFinishPercentage = prefs.getBoolean("showFinishPercentage", false); // shows the finish percentage
		// finishedFont is stored as a string preference and parsed to an int here.
		finishedFont = Integer.parseInt(prefs.getString("finishedFont", "3")); // 3 strikes through, 6 greys finished rows

		Intent intent = getIntent();
		// Absent extras give outlineId -1, list kind 3 and searchedActivityId -1.
		outlineId = intent.getLongExtra("outline_id", -1);
		listKind = intent.getIntExtra("listKindFl", 3);
		searchedActivityId = intent.getLongExtra("searchedActivityId", -1);
		searchString = intent.getStringExtra("searchString");
		// Only ACTION_ADD_ACTIVITY sets this flag; ACTION_SEND fills sharedSubject and sharedText
		// instead, so one intent never sets both.
		addActivityAction = "ACTION_ADD_ACTIVITY".equals(intent.getAction());
		// shared text becomes a new activity once the list is loaded
		if (Intent.ACTION_SEND.equals(intent.getAction())) {
			sharedSubject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
			sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
		}

		// The store is opened before the outline row is read, including for openFileOutline.
		outlineStore = new TreepadDatabase(this).openDatabase();
		// a file handed over by another app opens as the outline of its *File sync type
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null && outlineId < 0) outlineId = openFileOutline(intent.getData());
		// For an intent without a usable outline, outlineId is -1 here and getOutline is expected
		// to give null.
		settings = outlineStore.getOutline(outlineId);
		// A missing outline ends the view before any list or listener is set up.
		if(settings == null) { finish(); return; }
		// the calling app's file, written back by saveState
		if (settings.getSyncFl().matches(".*File")) fileUri = intent.getData();
		// Positions passed by reload win; otherwise both views start at the outline's saved
		// position.
		treeScrollPosition = intent.getIntExtra("lastVisiblePositionActivityListTree", settings.getLastVisiblePosition());
		dueScrollPosition = intent.getIntExtra("lastVisiblePositionActivityListDue", settings.getLastVisiblePosition());
		fontSizeLevel = settings.getActivityNameTextSize();
		noteMaxLines = 3; // lines of a note shown in the list
		// The holder is created empty here; LoadActivitiesTask fills it after the sync.
		outline = new ActivityHolder(outlineId, this);
		undoManager = new SnapshotManager(this);
		// The adapter takes the holder's visible list for its row count, while getView reads each
		// row from the holder.
		adapter = new ActivityAdapter(outline.getVisibleList());
		setTitle(buildTitle());

		// collapse icons: no children, collapsed (arrow right), expanded (arrow down)
		defaultIcon = BitmapFactory.decodeResource(getResources(), R.drawable.activity_nochild);
		// The right arrow comes from a theme attribute; the expanded icon is the same bitmap
		// turned 90 degrees so it points down.
		TypedArray a = getTheme().obtainStyledAttributes(new int [] { R.attr.themed_arrow_right_drawable } );
		collapsedIcon = BitmapFactory.decodeResource(getResources(), a.getResourceId(0, 0));
		a.recycle();
		Matrix down = new Matrix();
		down.preRotate(90.0f);
		expandedIcon = Bitmap.createBitmap(collapsedIcon, 0, 0, collapsedIcon.getWidth(), collapsedIcon.getHeight(), down, true);

		coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		dragListView = (DragSortListView) findViewById(R.id.activityList);
		// The empty view shows the loading and no-activities texts that the tasks set.
		dragListView.setEmptyView(findViewById(android.R.id.empty));
		dragListView.setAdapter(adapter);
		// setEditMode(false) runs after both bars are bound because it hides buttonBar and
		// disables the move buttons.
		initButtonBar();
		initZoomBar();
		setEditMode(false);

		// drag and drop by the row's handle; taps and swipes go to the SwipeGestureListener
		dragListView.setDropListener(dragListener);
		// The scroll profile sets how fast the list scrolls while a row is dragged near an edge.
		dragListView.setDragScrollProfile(dragController);
		final SwipeGestureListener swipeListener = new SwipeGestureListener();
		gestureDetector = new GestureDetector(this, swipeListener);
		// A drag starts on touch-down on a row's drag_handle. Every touch event also goes to
		// gestureDetector first, which tracks taps and horizontal swipes.
		DragSortController dragSortController = new DragSortController(dragListView, R.id.drag_handle, DragSortController.ON_DOWN, 0) {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				gestureDetector.onTouchEvent(ev);
				// A row swiped right is indented, one swiped left is outdented; the row moves back.
				if (ev.getAction() == MotionEvent.ACTION_UP && swiping && touchedRow != null) {
					// swiped is how far the row moved from where onDown found it; the row is put
					// back before the outline changes. Example: on a 2x screen swipeDistance is
					// 100 px, so a 130 px swipe right indents and a 60 px swipe does nothing.
					float swiped = touchedRow.getTranslationX() - dragOffset;
					touchedRow.setTranslationX(dragOffset);
					if (Math.abs(swiped) > swipeListener.swipeDistance && touchedPosition >= 0 && touchedPosition < outline.getVisibleList().size()) {
						undoManager.takeSnapshot(outline.getFullList(), true, 1);
						// The parent is found before an outdent, while the row is still its child.
						// For an indent, the moved row's own finished state is recalculated
						// instead.
						int parentIndex = outline.findParent(outline.toFullIndex(touchedPosition));
						if (swiped > 0 && outline.indent(touchedPosition, false, tasksLevelRestriction) && settings.isAutoFinishBranch())
							outline.setFinished(outline.toFullIndex(touchedPosition), true, true);
						if (swiped < 0 && outline.outdent(touchedPosition, false) && settings.isAutoFinishBranch() && parentIndex >= 0)
							outline.setFinished(parentIndex, false, true);
						adapter.notifyDataSetChanged();
						dataChanged = true;
					}
				}
				// The event is also passed to DragSortController so drags keep working.
				return super.onTouch(v, ev);
			}
		};
		dragListView.setFloatViewManager(dragSortController);
		dragListView.setOnTouchListener(dragSortController);

		// first load: the sync runs first and then starts LoadActivitiesTask
		new SyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	/**
	 * Copies the file behind uri to outliner/sync/content/, the working file that SyncTask imports
	 * and saveState writes back to uri, and returns the outline synced with it (sync type by file
	 * extension), created on its first open. -1 for an unknown extension or a failed copy.
	 */
	private long openFileOutline(Uri uri) {
		// For content uris the provider's DISPLAY_NAME, when present, replaces the uri's last path
		// segment as the file name.
		String fileName = uri.getLastPathSegment();
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			Cursor cursor = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst() && cursor.getString(0) != null) fileName = cursor.getString(0);
				cursor.close();
			}
		}
		// A null name gives dot -1 and so the empty extension.
		int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
		// The extension's index in the list picks the sync type. Example: "notes.OPML" has dot 5,
		// extension "opml" and index 3, so opmlFile. A name with no dot or only a leading dot,
		// such as ".otl", gives dot below 1, the empty string and -1.
		int kind = Arrays.asList("otl", "hjt", "trln", "opml").indexOf(dot < 1 ? "" : fileName.substring(dot + 1).toLowerCase());
		if (kind < 0) return -1;
		// The working file keeps the display name, so opening another file with the same name
		// writes over it.
		File workFile = new File(AppUtil.getWritableStorageDirectory(this).getAbsolutePath() + "/outliner/sync/content/" + fileName);
		try {
			workFile.getParentFile().mkdirs();
			java.io.InputStream in = getContentResolver().openInputStream(uri);
			FileOutputStream out = new FileOutputStream(workFile);
			try {
				// Both streams are closed in the finally block even when the copy fails; any
				// exception returns -1.
				com.google.api.client.util.IOUtils.copy(in, out);
			} finally {
				out.close();
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		// An outline already synced with this working path is reused, so opening the same file
		// again opens the same outline.
		for (OutlineSettings o : outlineStore.fetchOutlines(null, null, "alphabetic")) {
			if (workFile.getPath().equals(o.getSyncInfo())) return o.getOutlineId();
		}
		OutlineSettings o = new OutlineSettings();
		// The new outline is named after the file without its extension, for example "notes", and
		// its syncInfo points at the working file.
		o.setOutlineName(fileName.substring(0, dot));
		o.setSyncFl(new String[] { "bonsaiFile", "treepadFile", "treelineFile", "opmlFile" }[kind]);
		o.setSyncInfo(workFile.getPath());
		return outlineStore.insertOutline(o);
	}

	/**
	 * Binds the move-mode bar, draws its arrows from one themed right-arrow bitmap and wires each
	 * button. Every move first records the row id, because the row's visible index changes with
	 * the move and the selection has to follow it.
	 */
	private void initButtonBar() {
		
		buttonBar = (LinearLayout) findViewById(R.id.buttonBar);
		moveLeftButton = (ImageButton) findViewById(R.id.moveLeftButton);
		moveRightButton = (ImageButton) findViewById(R.id.moveRightButton);
		moveUpButton = (ImageButton) findViewById(R.id.moveUpButton);
		moveDownButton = (ImageButton) findViewById(R.id.moveDownButton);

		cutButton = (ImageButton) findViewById(R.id.contentCutButton);
		copyButton = (ImageButton) findViewById(R.id.contentCopyButton);
		pasteButton = (ImageButton) findViewById(R.id.contentPasteButton);

		addButton = (ImageButton) findViewById(R.id.addIcon);
		// ImageView.setAlpha(int) takes 0 to 255, so 200 leaves the add button slightly
		// transparent.
		addButton.setAlpha(200);
		
		// Cut, copy and paste appear only when AppUtil.verifyPackage accepts this package name;
		// the same check gates many actions further down.
		if(AppUtil.verifyPackage("at.ff.outliner", this, false)) {
			cutButton.setVisibility(View.VISIBLE);
			copyButton.setVisibility(View.VISIBLE);
			pasteButton.setVisibility(View.VISIBLE);
		} else {
			cutButton.setVisibility(View.GONE);
			copyButton.setVisibility(View.GONE);
			pasteButton.setVisibility(View.GONE);
		}
				
		TypedArray a = getTheme().obtainStyledAttributes(new int [] { R.attr.themed_arrow_right_drawable } );
		Bitmap b = BitmapFactory.decodeResource(getResources(), a.getResourceId(0, 0));
		a.recycle();
		
		// Rotating the right arrow by 180, -90 and 90 degrees gives the left, up and down arrows.
		Matrix rotateLeft = new Matrix();
		rotateLeft.preRotate(180.0f);
        final Bitmap leftArrow = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), rotateLeft, true);
        moveLeftButton.setImageBitmap(leftArrow);			

		Matrix rotateUp = new Matrix();		
		rotateUp.preRotate(-90.0f);
        final Bitmap upArrow = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), rotateUp, true);
        moveUpButton.setImageBitmap(upArrow);			
				
		Matrix rotateDown = new Matrix();		
		rotateDown.preRotate(90.0f);
        final Bitmap downArrow = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), rotateDown, true);
        moveDownButton.setImageBitmap(downArrow);	
        	        
        moveLeftButton.setOnClickListener(new View.OnClickListener() { // outdent
			@Override
			public void onClick(View v) {
    			if (selectedPosition < 0 || selectedPosition  >= outline.getVisibleList().size()) return ;
    			
    			final long rowId = outline.getVisibleList().get(selectedPosition).getRowId();
    			// The parent index is taken before the outdent, while the row is still its child.
    			int parentPos = outline.findParent(outline.toFullIndex(selectedPosition));
    			
    			undoManager.takeSnapshot(outline.getFullList(), true, 1);
    			// outdent returns false when the row cannot move, and then nothing else runs.
    			if(outline.outdent(selectedPosition, false)) {
    				// setEditMode(moveMode) re-evaluates which buttons apply to the row in its new
    				// place.
    				setEditMode(moveMode);
    				
    				if (settings.isAutoFinishBranch() && parentPos >= 0)
    					outline.setFinished(parentPos,false,true);

    				adapter.notifyDataSetChanged();
    				dataChanged = true;
    				
    			    // The moved row is found again by its row id, searching down from its old
    			    // index, and becomes the selection.
    			    for(int p=selectedPosition;p<outline.getVisibleList().size();p++) {
        	        	if(outline.getVisibleList().get(p).getRowId() ==  rowId ) {
        	        		selectedPosition = p;
        	    			setEditMode(moveMode);
        					break;
        	        	}   			    	
    			    }    	    
    				
    			    // Scrolls so the selection and its neighbours stay on screen.
    			    keepSelectionVisible();
    			}
			}				
 		});	
        
        moveRightButton.setOnClickListener(new View.OnClickListener() { // indent 
			@Override
			public void onClick(View v) {

    			if (selectedPosition < 0 || selectedPosition >= outline.getVisibleList().size()) return;    			
    			
    			final long rowId = outline.getVisibleList().get(selectedPosition).getRowId();
    			
    			undoManager.takeSnapshot(outline.getFullList(), true, 1);
    			// indent receives tasksLevelRestriction and returns false when it does not indent
    			// the row.
    			if(outline.indent(selectedPosition, false, tasksLevelRestriction)) {
    				setEditMode(moveMode);

    				// With auto-finish branch on, the moved row's finished state is recalculated
    				// under its new parent.
    				if (settings.isAutoFinishBranch())
    					outline.setFinished(outline.toFullIndex(selectedPosition),true,true);    					
    				
    				adapter.notifyDataSetChanged();
    				dataChanged = true;
    			    
    			    for(int p=selectedPosition;p<outline.getVisibleList().size();p++) {    			        
        	        	if(outline.getVisibleList().get(p).getRowId() ==  rowId ) {
        	        		selectedPosition = p;
        	    			setEditMode(moveMode);
        					break;
        	        	}   			    	
    			    }
    			    
    			    keepSelectionVisible();
    			}
				
			}				
 		});
        
        moveUpButton.setOnClickListener(new View.OnClickListener() { // move up 
			@Override
			public void onClick(View v) {
    			if (selectedPosition < 0 || selectedPosition  >= outline.getVisibleList().size()) return;
    			
    			final long rowId = outline.getVisibleList().get(selectedPosition).getRowId();
    			
    			undoManager.takeSnapshot(outline.getFullList(), true, 1);
    			// moveUpVisible with false performs the move; the same call with true only tests
    			// it, as in setEditMode.
    			if(outline.moveUpVisible(selectedPosition, false)) {
    				setEditMode(moveMode);
    				adapter.notifyDataSetChanged();
    				dataChanged = true;
    				
    			    // Moving up, the row is searched from its old index toward the top.
    			    for(int p=selectedPosition;p>=0;p--) {
        	        	if(selectedPosition < outline.getVisibleList().size() && outline.getVisibleList().get(p).getRowId() ==  rowId) {
        	        		selectedPosition = p;	        	
        	    			setEditMode(moveMode);		
        					break;
        	        	}   			    	
    			    }
    			    
    			    keepSelectionVisible();
    			}				
			}				
 		});
        
        moveDownButton.setOnClickListener(new View.OnClickListener() { // move down 
			@Override
			public void onClick(View v) {
    			if (selectedPosition < 0 || selectedPosition  >= outline.getVisibleList().size()) return;    			
    			
    			final long rowId = outline.getVisibleList().get(selectedPosition).getRowId();
    			
    			undoManager.takeSnapshot(outline.getFullList(), true, 1);
    			// moveDown returns false when the row is already last among its siblings or cannot
    			// move, and nothing changes.
    			if(outline.moveDown(selectedPosition, false)) {
    				setEditMode(moveMode);
    				adapter.notifyDataSetChanged();
    				dataChanged = true;

    			    for(int p=selectedPosition;p<outline.getVisibleList().size();p++) {
        	        	if(selectedPosition < outline.getVisibleList().size() && outline.getVisibleList().get(p).getRowId() ==  rowId) {
        	        		selectedPosition = p;
        	    			setEditMode(moveMode);		
        					break;
        	        	}   			    	
    			    } 
    			    
    			    keepSelectionVisible();
    			}				
			}				
 		});
        
        // The tooltips reuse the subtree dialog's labels, entries 0, 1 and 2 of
        // actionSubtreeArray.
        TooltipCompat.setTooltipText(cutButton,context.getResources().getStringArray(R.array.actionSubtreeArray)[0]);
        cutButton.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
    			if (selectedPosition < 0 || selectedPosition >= outline.getVisibleList().size()) {
    				Toast.makeText(getApplicationContext(), getString(R.string.moveModeNoActivitySelected), Toast.LENGTH_LONG).show();
    				return;
    			}
                // The subtree is copied before the delete; saveCopyPasteList(false) also stores it
                // in preferences so restoreCopyPasteList can read it back later.
                globalCopyPasteList = outline.getVisibleSubtree(selectedPosition);
                saveCopyPasteList(false);
                
    			// Found before the delete, while the cut row is still a child of that parent.
    			int parentPos = outline.findParent(outline.toFullIndex(selectedPosition));
    			
                undoManager.takeSnapshot(outline.getFullList(), true, 7);
    			outline.deleteActivity(selectedPosition, true);
    			
    			if (settings.isAutoFinishBranch() && parentPos >= 0)
    				outline.setFinished(parentPos,false,true);

    			globalIsCut = true;
				// The source outline's rich-text setting is remembered so a paste into another
				// outline can convert the notes.
				autoSaveEnabled = settings.isRichText();

    			adapter.notifyDataSetChanged();
    			dataChanged = true;
   			    			
				Toast.makeText(getApplicationContext(), getString(R.string.subtreeCut), Toast.LENGTH_LONG).show();
				// set selected position        		
				if(selectedPosition > 0) selectedPosition -= 1;
				else selectedPosition = -1;
				
				setEditMode(moveMode);
				keepSelectionVisible();
    		}				
		});	
  
        TooltipCompat.setTooltipText(copyButton,context.getResources().getStringArray(R.array.actionSubtreeArray)[1]);
        copyButton.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
    			if (selectedPosition < 0 || selectedPosition >= outline.getVisibleList().size()) {
    				Toast.makeText(getApplicationContext(), getString(R.string.moveModeNoActivitySelected), Toast.LENGTH_LONG).show();
    				return;
    			}
                // Copy keeps the subtree only in the static field; unlike cut it is not written to
                // preferences.
                globalCopyPasteList = outline.getVisibleSubtree(selectedPosition);
                globalIsCut = false;
				autoSaveEnabled = settings.isRichText();
    		}				
		});	
        
        TooltipCompat.setTooltipText(pasteButton,context.getResources().getStringArray(R.array.actionSubtreeArray)[2]);
        pasteButton.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
    			if (selectedPosition < 0 || selectedPosition >= outline.getVisibleList().size()) {
    				Toast.makeText(getApplicationContext(), getString(R.string.moveModeNoActivitySelected), Toast.LENGTH_LONG).show();
    				return;
    			}
    			// An empty clipboard is refilled from preferences; saveCopyPasteList(true) then
    			// removes the stored entry, so a stored subtree is read back from there once.
    			if (globalCopyPasteList == null) restoreCopyPasteList();
                saveCopyPasteList(true);
    			    			
    			if (globalCopyPasteList!= null) {
    				// Notes are converted only when the source and target rich-text settings
    				// differ: HTML to text into a plain outline, text to HTML into a rich one.
    				if(autoSaveEnabled && !settings.isRichText()) outline.convertNotes(globalCopyPasteList,"html_to_txt"); 
    				if(!autoSaveEnabled && settings.isRichText()) outline.convertNotes(globalCopyPasteList,"txt_to_html");
    					
                    undoManager.takeSnapshot(outline.getFullList(), true, 8);
    				// pasteActivities returns a full-list index; toVisibleIndex turns it into the
    				// visible index that becomes the new selection.
    				int	newPos = outline.pasteActivities(selectedPosition, globalCopyPasteList, false, true);
    				// A pasted subtree no longer counts as cut or copied.
    				globalIsCut = null;
    				if (settings.isAutoFinishBranch())
    					outline.setFinished(newPos,true,true);
    				if(tasksLevelRestriction && settings.getSyncFl().equals("googleTasks")) {
    					if(outline.flattenIntentions(tasksLevelRestriction)) {		        			
    						activity.runOnUiThread(new Runnable() {
    							@Override
    							public void run() { 
       									Toast.makeText(getApplicationContext(), getString(R.string.googleTasksLevelRestriction), Toast.LENGTH_LONG).show();
    							}
    						}); 
    					}
    				}
    				adapter.notifyDataSetChanged();
    				dataChanged = true;
    				
    				selectedPosition = outline.toVisibleIndex(newPos);
    				setEditMode(moveMode);
    				keepSelectionVisible();
    				
    			} else {		        			
    				Toast.makeText(getApplicationContext(), getString(R.string.nothingToPaste), Toast.LENGTH_LONG).show();
    			}
    		}				
		});
        
        addButton.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				// With addAtTop a click passes -1 and a long click -2; without it the two values
				// swap.
				if(addAtTop) {
					insertActivity(-1, "after", false, true, null, null);
				} else {
					insertActivity(-2, "after", false, true, null, null);
				}
   			}				
		});	
        addButton.setOnLongClickListener(new View.OnLongClickListener() {  // insert activity at the other end than a normal click 
		    @Override
		    public boolean onLongClick(View v) {
				if(!addAtTop) {
					insertActivity(-1, "after", false, true, null, null);
				} else {
					insertActivity(-2, "after", false, true, null, null);
				}
		        return true;
		    }
		});  
	}
	/**
	 * Binds the breadcrumb bar. Its close icon clears the zoom the same way
	 * adjustZoomIntoSubtreeBar(null) does and refreshes the visible list.
	 */
	private void 
    initZoomBar()
    {
        Log.i("outliner.ActivityList","initZoomIntoSubtreeBar()");
    	zoomBar = (LinearLayout) findViewById(R.id.zoomIntoSubtreeBar);
    	zoomBarText = (TextView) findViewById(R.id.zoomIntoSubtreeBreadcrumb);
    	zoomBarIcon = (ImageView) findViewById(R.id.zoomIntoSubtreeCloseButton);
    	// close zoom    	
        zoomBarIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the zoom and rebuilding the visible list brings back the whole tree.
				outline.setZoomActivity(null);
				zoomBarText.setText("");
				zoomBar.setVisibility(LinearLayout.GONE);
            	outline.updateVisibleList();
				adapter.notifyDataSetChanged();
			}
        });   
    }
    
	private void restoreCopyPasteList(){
		Log.i("outliner.ActivityList","restoreGlobalCopyPasteList");

		// Reads back the clipboard subtree that a cut stored, and its source outline's rich-text
		// flag, which defaults to false.
		globalCopyPasteList = (ArrayList) AppUtil.deserialize(prefs.getString("globalCopyPasteList", null));
		autoSaveEnabled = prefs.getBoolean("globalCopyPasteRichText", false);
	}    

	/**
	 * A null list or removeAll true deletes the stored entry; otherwise the list and the source
	 * outline's rich-text setting are stored in preferences.
	 */
	private void saveCopyPasteList(Boolean removeAll) {		
		// A null list or a true removeAll drops the stored entry; the rich-text flag is left as it
		// is.
		SharedPreferences.Editor	editor = prefs.edit();
		if(globalCopyPasteList != null && !removeAll) {
			editor.putString("globalCopyPasteList", AppUtil.serialize(globalCopyPasteList));
			editor.putBoolean("globalCopyPasteRichText", settings.isRichText());
		} else {
			editor.remove("globalCopyPasteList");
		}
    	// commit writes synchronously, so the entry is in place or gone before the next paste
    	// reads preferences.
    	editor.commit();
	}
	
	/**
	 * Keeps a two-slot list of recently opened outlines. Outlines whose openFl is "hide" and the
	 * inbox outline are not recorded.
	 */
	private void saveLastOpenedOutline() {		

		if (settings == null || settings.getOpenFl().equals("hide") || prefs.getLong("inboxOutlineId", -1) == outlineId) return;
		
    	SharedPreferences.Editor editor = prefs.edit();
		long lastOpenedOutline1 = prefs.getLong("lastOpenedOutline1", -1);
		long lastOpenedOutline2 = prefs.getLong("lastOpenedOutline2", -1);		

		// A new id goes into slot 1 and the old slot 1 moves to slot 2; an id already in either
		// slot changes nothing. Example: slots 5 and 7, opening 9 gives 9 and 5; opening 7 leaves
		// 5 and 7.
		if (outlineId != lastOpenedOutline1 && outlineId != lastOpenedOutline2) {
			editor.putLong("lastOpenedOutline1",outlineId);
			if(lastOpenedOutline1 >= 0) {
				editor.putLong("lastOpenedOutline2",lastOpenedOutline1);	
			}
		}		
		editor.commit();
		Log.i("outliner.ActivityList","saveLastOpenedOutline() lastOpenedOutline1/lastOpenedOutline2/outline_id: "+lastOpenedOutline1+"/"+lastOpenedOutline2+"/"+outlineId);		
	}
		
	// insert activity directly in list, e.g. from the add button 
	public void insertActivity(int pos, String mode, boolean collapsed, boolean openActivityEdit, String activityName, String activityBody) {
		// Outside outline 1, once the outline has more than 10 rows and AppUtil reports the
		// evaluation period over, no row is added and only a toast appears.
		if (settings.getOutlineId() != 1 && outline.getFullList().size() > 10 && AppUtil.isEvaluationPeriodOver(this)) { 
			runOnUiThread(new Runnable() {
				 @Override
				 public void run() { 
	     			Toast.makeText(ActivityList.this, "Sorry, running out of Activities", Toast.LENGTH_LONG).show();
				 }
			}); 
			return;
		}

        // The snapshot is taken before the row exists, so undo removes it again.
        undoManager.takeSnapshot(outline.getFullList(), true, 12);
		
		// createActivity returns a full-list index; the name and note are set on the visible row
		// found through toVisibleIndex.
		int	newPos = outline.createActivity(pos, mode);
		
		// set activity name and body		    		
		outline.getVisibleActivity(outline.toVisibleIndex(newPos)).setActivityName(activityName);					
		outline.getVisibleActivity(outline.toVisibleIndex(newPos)).setActivityNote(activityBody);
		// collapsed with mode "after" indents the new row right after creation; the
		// insert-as-child actions pass true here.
		if(collapsed && mode.equals("after")) {
			outline.indent(outline.toVisibleIndex(newPos), false, tasksLevelRestriction);
		}
		
		// update the screen				    	 
		adapter.notifyDataSetChanged();
		
		// open ActivityEdit for the new activity		
		if(openActivityEdit) {    		
			selectedPosition = -1; // disable move mode
			setEditMode(moveMode);

			// activityResultSet holds back cloud and file exports in saveState while the editor is
			// open, and skipNextRestartSync keeps onRestart from syncing when this view comes
			// back.
			activityResultSet = true;
			skipNextRestartSync = true;
			globalPosition = outline.toVisibleIndex(newPos);
			try {
				// The editor works on a clone. onActivityResult copies it back to globalPosition
				// on success, or deletes the new row when the insert is cancelled.
				globalActivity = (ActivityItem) outline.getVisibleActivity(globalPosition).clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			Intent dialogIntent = new Intent(ActivityList.this, ActivityEdit.class);
			dialogIntent.putExtra("insertEditFl", "global_insert");
			dialogIntent.putExtra("syncFl", settings.getSyncFl());
			dialogIntent.putExtra("isRichText", settings.isRichText());
			dialogIntent.putExtra("isTasksLevelRestriction", tasksLevelRestriction);
			// A dummy service runs while the editor is open; onActivityResult stops it when a
			// final result arrives.
			startService(new Intent(ActivityList.this, ActivityListDummyServiceEdit.class));
			// Request code 1 marks an insert in onActivityResult.
			startActivityForResult(dialogIntent, 1);
			
    		// The list scrolls so the row above the new one comes first, keeping the new row and
    		// its predecessor in view; a row at index 0 scrolls to the top.
    		if(newPos < 1) getListView().setSelection(0); 
    		else getListView().setSelection(outline.toVisibleIndex(newPos)-1);
			
		}
	}
	
	public String buildTitle() {
		// An unknown list kind leaves a single space between the outline string and the outline
		// name.
		String listSuffix = " ";
        switch(listKind){
            case 3:
            	listSuffix = " ("+getString(R.string.menu_activity_list_tree)+") ";
            	break;
            case 4:
            	listSuffix = " ("+getString(R.string.menu_activity_list_due)+") ";
            	break;
            case 5:
            	listSuffix = " ("+getString(R.string.menu_activity_list_todo)+") ";
            	break;
            case 6:
            	listSuffix = " ("+getString(R.string.menu_activity_list_hashtag)+") ";
            	break;
        }    		        	        
    	return getString(R.string.outline) + listSuffix + "" + settings.getOutlineName();		
	}

    /**
     * Deletes the visible row with its subtree and offers undo in a snackbar. Undo pastes the
     * saved subtree back where it was: after the row above deletePosition, at the top for index 0,
     * or at the end when a zoomed view became empty.
     */
    public void deleteActivity(final int myPosition) {

        int fullListPosition = -1;
        try {

            // fullListPosition receives the parent's full index, looked up while the row is still
            // its child; a failed lookup leaves -1 and skips the parent update.
            fullListPosition = outline.findParent(outline.toFullIndex(myPosition));
        } catch (Exception e) {
            Log.e("outliner.ActivityList", "deleteActivity(), error getActivityPosInFullList() " + myPosition, e);
        }

        // The subtree is copied before deletion so undo can paste it back.
        deletedItems = outline.getVisibleSubtree(myPosition);
        deletePosition = myPosition;

        // lastSyncInfo2 is captured before the delete so undo can restore it.
        String lastSyncInfo2 = settings.getLastSyncInfo2();

        outline.deleteActivity(myPosition, true);

        // settings is reread after the delete, and undo later stores it again with the saved
        // lastSyncInfo2.
        settings = outlineStore.getOutline(settings.getOutlineId());
        if (settings.isAutoFinishBranch() && fullListPosition >= 0)
            outline.setFinished(fullListPosition, false, true);

        adapter.notifyDataSetChanged();

        dataChanged = true;

        selectedPosition = -1;
        setEditMode(moveMode);

        // Shown for 4000 ms with the number of rows removed, the subtree's root included.
        snackbar = Snackbar.make(
                coordinatorLayout,
                deletedItems.size() + " " + getText(R.string.snackbar_deleted),
                4000);
        snackbar.setAction(getText(R.string.snackbar_undo), new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (deletedItems != null) {
                    if (outline.getZoomActivity() != null && outline.getVisibleList().size() == 0) {
                        int pos = outline.pasteActivities(-2, deletedItems, true, false);
                        if(settings.isAutoFinishBranch())
                            outline.setFinished(pos, true, true);
                    } else {
                        // Example: a subtree deleted at visible index 3 is pasted after row 2, so
                        // it returns to index 3. Index 0 has no row above, so the subtree is
                        // pasted at 0 and moved up one place.
                        if (deletePosition == 0) {
                            int pos = outline.pasteActivities(0, deletedItems, true, false);
                            if(settings.isAutoFinishBranch())
                                outline.setFinished(pos, true, true);
                            pos = outline.toVisibleIndex(pos);
                            outline.moveUpVisible(pos, false);
                        } else {
                            int pos = outline.pasteActivities(deletePosition - 1, deletedItems, true, false);
                            if(settings.isAutoFinishBranch())
                                outline.setFinished(pos, true, true);
                        }
                    }
                }

                outlineStore.updateOutline(settings);

                // The restore writes the outline row twice; the second write carries the
                // lastSyncInfo2 from before the delete.
                settings.setLastSyncInfo2(lastSyncInfo2);
                outlineStore.updateOutline(settings);

                adapter.notifyDataSetChanged();
                dataChanged = true;

                // A duration of 0 equals Snackbar.LENGTH_LONG.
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
        // The undo action is yellow, and both texts are 15 sp in the dark-theme text color.
        snackbar.setActionTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.yellow));
        TextView actionTextView = (TextView) snackBarView.findViewById(
                R.id.snackbar_action);
        actionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        TextView tv = (TextView) snackBarView.findViewById(R.id.snackbar_text);
        tv.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.primary_text_dark_theme));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

        snackbar.show();
    }

    /**
     * Opens ActivityEdit with request code 2 on a clone of the visible row at myPosition.
     */
    public void editActivity(int myPosition) {

        try {
            // An index outside the visible list logs and returns before any state changes; a
            // failed clone only prints its trace.
            globalActivity = outline.getVisibleActivity(myPosition).clone();

        } catch (ArrayIndexOutOfBoundsException e) {
            Log.e("outliner.ActivityList", "editActivity, error with myPosition: " + myPosition, e);
            e.printStackTrace();
            return;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        activityResultSet = true;
        skipNextRestartSync = true;
        globalPosition = myPosition;
        long myId = outline.getVisibleActivity(myPosition).getRowId();

        // The snapshot taken before the editor opens is dropped again by onActivityResult if the
        // edit is cancelled.
        undoManager.takeSnapshot(outline.getFullList(), true, 11);

        Intent i = new Intent(this, ActivityEdit.class);
        i.putExtra("_id", myId);
        // Tree and due views pass global_edit, the other views pass edit.
        if (listKind == 3 || listKind == 4) {
            i.putExtra("insertEditFl", "global_edit");
        } else {
            i.putExtra("insertEditFl", "edit");
        }
        i.putExtra("syncFl", settings.getSyncFl());
        i.putExtra("isRichText", settings.isRichText());
        i.putExtra("isTasksLevelRestriction", tasksLevelRestriction);

        // The search string is passed only when this row is the searched one.
        if (searchedActivityId != null && searchString != null) {
            if (searchedActivityId == myId) {
                i.putExtra("searchString", searchString);
            }
        }

        startService(new Intent(this, ActivityListDummyServiceEdit.class));
        startActivityForResult(i, 2);
    }

    /**
     * Runs on LoadActivitiesTask's background thread while it holds lock, so it must not touch
     * views.
     */
    protected void fillData() {

        String orderBy = "rowPos";
        if (listKind == 5) {
            orderBy = "dueDat, rowPos";
        }
        outline.setFullList(outlineStore.fetchActivities(outlineId, orderBy), listKind);

        boolean convertNotes = false;
        try {
            settings = outlineStore.getOutline(outlineId);
		} catch (NullPointerException e) {
            Log.e("outliner.ActivityList", "fillData(), NullPointerException, we have to exit the App without further notice, outline_id: " + outlineId, e);
            System.exit(0);
        }
        if (settings != null) {
			// A non-null lastSyncInfo3 names a one-time note conversion. It is cleared and stored
			// so it runs once, and dataChanged follows whether anything was converted.
			if (settings.getLastSyncInfo3() != null) {
				convertNotes = outline.convertNotes(outline.getFullList(), settings.getLastSyncInfo3());
				settings.setLastSyncInfo3(null);
				outlineStore.updateOutline(settings);
				dataChanged = convertNotes;
			} else {
				// Otherwise rich-text outlines whose sync type is anything but "-" convert
				// imported notes on every load; matches("-") is true only for exactly "-".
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
     * Joins the names of the row's ancestors, root first, with " -> ", each cut to elementLength;
     * null names count as empty. Example with length 4: "Home" and "Garden" give "Home -> Gard".
     */
    public String getBreadcrumbTitle(int activityPosInTree , boolean incMe, int elementLength){
        String currentTitle = "";
        String parTitle;
        ArrayList<ActivityItem> parents;
        parents = getParentsBreadcrumb(activityPosInTree , incMe);
        for (int i = 0;i <parents.size();i++) {
            if (parents.get(i).getActivityName() == null){
                parTitle = "";
            } else {
                parTitle = parents.get(i).getActivityName();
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
     * Loads a fresh holder from the store in rowPos order as a tree, finds the row there by id and
     * walks findParent up to the top, then reverses the list so the root comes first. Looking rows
     * up by id keeps the result independent of how the current view orders its rows.
     */
    public ArrayList getParentsBreadcrumb(int activityPosInTree, boolean incMe){

        ActivityHolder outlineHolder = new ActivityHolder(outlineId, this);
        ArrayList<ActivityItem> parents = new ArrayList<>();
        ArrayList<ActivityItem> finalParents = new ArrayList<>();

		// activityPosInTree indexes the current holder's full list; only the row id is taken from
		// it.
		long activityId = ((ActivityItem) outline.getFullList().get(activityPosInTree)).getRowId();
		outlineHolder.setFullList(outlineStore.fetchActivities(outlineId, "rowPos"), 3);
		int activityPosInTreeLocal = outlineHolder.findIndexOfId(activityId);

        // A row not yet in the store gives an empty list.
        if (activityPosInTreeLocal < 0){
            Log.i("outliner.ActivityList", "getParentsBreadcrumb(), positionInFullListLocal = -1");
            return finalParents;
        }

        if(incMe) {
            parents.add((ActivityItem) outlineHolder.getFullList().get(activityPosInTreeLocal));
        }

        // findParent returns a value below 0 at the top level, which ends the walk.
        for(int i = outlineHolder.findParent(activityPosInTreeLocal); i > -1; i = outlineHolder.findParent(i)){
            parents.add((ActivityItem) outlineHolder.getFullList().get(i));
        }

        for(int i = parents.size()-1; i >= 0;i--) {
            finalParents.add(parents.get(i));
        }

        return finalParents;
    }


    /**
     * Returns the on-screen view for a position, or a new detached view from the adapter when the
     * position is off screen. Example: first visible 10 with 8 children covers 10 to 17; position
     * 12 is child 2, and position 20 is built fresh.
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
     * Saves the scroll positions into this view's intent and finishes. saveState then starts that
     * intent with the new list kind.
     */
    public void reload(int fromListKind, int listKind) {

        Log.i("outliner.ActivityList", "reload() listKindFlag: " + fromListKind + "->" + listKind);

        // Scroll positions are saved first so they travel in the intent.
        saveScrollPosition();

        Intent i = getIntent();
        i.putExtra("listKindFl", listKind);
        i.putExtra("outline_id", outlineId);
        i.putExtra("lastVisiblePositionActivityListTree", treeScrollPosition);
        i.putExtra("lastVisiblePositionActivityListDue", dueScrollPosition);
        // searchedActivityId is dropped so the next view does not reveal the search hit again.
        i.removeExtra("searchedActivityId");
        pendingIntent = i;

        // the pending intent is started from saveState once this view finishes
        synchronized (classLock) {
            // Holding both locks here waits until a running load or sync has left lock before the
            // view finishes.
            synchronized (lock) {
                Log.i("outliner.ActivityList", "reload(), end recent view");
                ActivityList.this.finish();
            }
        }
    }

    /**
     * Scrolls the tree view to its saved row or to a searched row, and the due view to its saved
     * row; other kinds keep their scroll.
     */
    public void restoreLastVisiblePosition() {

        int wishVisible;
        if (listKind == 3) {
            if (searchedActivityId == null || searchedActivityId <= 0) {
                wishVisible = treeScrollPosition;
                this.getListView().setSelectionFromTop(wishVisible, 0);
            } else {
                if(searchedActivityId > 0) {
                    // revealActivity returns a negative value when the id is not found; the
                    // searched text is then used to find the row's id instead.
                    int lastEditPosition = outline.revealActivity(searchedActivityId);
                    Log.i("outliner.ActivityList", "restoreLastVisiblePosition(), Searched: " + searchString + ", " + searchedActivityId + ", " + lastEditPosition);
                    if (lastEditPosition < 0 && searchString != null) {
                        searchedActivityId = outline.findIdByText(searchString);
                        if(searchedActivityId > 0 ) {
                            lastEditPosition = outline.revealActivity(searchedActivityId);
                            Log.i("outliner.ActivityList", "restoreLastVisiblePosition(), Searched via String: " + searchString + ", " + searchedActivityId + ", " + lastEditPosition);
                        }
                    }
                    if (lastEditPosition >= 0 ) {
                        wishVisible = lastEditPosition;
                        adapter.notifyDataSetChanged();
                        this.getListView().setSelectionFromTop(wishVisible, 0);
                    } else {
                        // Result code 2 and a toast report a search hit that could not be shown.
                        setResult(2);
                        Toast.makeText(getApplicationContext(), getString(R.string.pleaseSearchAgain), Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else if (listKind == 4) {
            this.getListView().setSelectionFromTop(dueScrollPosition, 0);
        }
    }

    /**
     * Writes the scroll positions and, when changed, the whole list to the store; then starts the
     * view queued by reload and runs the exports for the outline's sync type. It returns false at
     * the first write or export that fails, true otherwise.
     */
    protected boolean saveState(boolean takeState) {
        Log.i("outliner.ActivityList", "saveState() starting");

        // The outline is reread so the checks below use the stored state; null means the row is
        // gone.
        settings = outlineStore.getOutline(outlineId);

        // save lastVisiblePositions
        if (settings != null) {
            if (settings.getDefaultActivityListCode() == 7) {
                settings.setLastActivityListType(listKind);
                if (listKind == 3) {
                    settings.setLastVisiblePosition(treeScrollPosition);
                }
                if (listKind == 4) {
                    settings.setLastVisiblePosition(dueScrollPosition);
                }
            }
            if (settings.getDefaultActivityListCode() == 3){ // Tree
                settings.setLastVisiblePosition(treeScrollPosition);
            }
            if (settings.getDefaultActivityListCode() == 4){ // Due
                settings.setLastVisiblePosition(dueScrollPosition);
            }
            Log.i("outliner.ActivityList", "saveState(), lastVisiblePosition tree due: " + treeScrollPosition + " " + dueScrollPosition);
            outlineStore.updateOutline(settings);
        }

        // A change arms every export; each export block below then checks the outline's sync type.
        if (dataChanged) {
            bonsaiExportPending = true;
            treepadExportPending = true;
            treelineExportPending = true;
            opmlExportPending = true;
            googleTasksExportPending = true;
            hideCompleted = true;
        }

        // Only tree and due views write their in-memory list back, replacing all stored
        // activities. A failed write keeps dataChanged true and ends the save with false.
        if (dataChanged && (listKind == 3 || listKind == 4)) {
            dataChanged = false;

            Log.i("outliner.ActivityList", "activityReplaceAll");

            if (!outlineStore.replaceAllActivities(outlineId, outline.getFullList())) {
                dataChanged = true;
                return false;
            }
        }

        // The intent built by reload is started here, after the state is saved, and then cleared
        // so it starts only once. It takes classLock before lock, the same order reload uses when
        // it finishes; keep that order in both places.
        if (pendingIntent != null) {
            // Starting the next view here means it opens only after the list has been written.
            Log.i("outliner.ActivityList", "saveState(), changing view, start new view");
            synchronized (classLock) {
                synchronized (lock) {
                    startActivity(pendingIntent);
                }
            }
            pendingIntent = null;
        }

        // Without the outline row there is nothing to export: the gates are disarmed, and the null
        // check below ends the save with its message.
        if (settings == null) bonsaiExportPending = treepadExportPending = treelineExportPending = opmlExportPending = googleTasksExportPending = false;

        // Usb exports run only when the write above has left dataChanged false; DropBox and File
        // exports wait until the editor is closed. Each gate is cleared before the attempt, so a
        // failed export is not retried until dataChanged arms it again.
        if (bonsaiExportPending && (listKind == 3 || listKind == 4) && settings.getSyncFl().equals("bonsaiUsb") && !dataChanged) {
            bonsaiExportPending = false;
            if (AppUtil.verifyPackage("at.ff.outliner", this, false)) {
                Log.i("outliner.ActivityList", "exportSync " + settings.getSyncFl());
                XmlImporter sync = new XmlImporter(this);

                if (!sync.exportSync(outlineId, outline.getFullList())) {
                    return false;
                }
            }
        }

        if (bonsaiExportPending && (listKind == 3 || listKind == 4) && settings.getSyncFl().equals("bonsaiDropBox") && !activityResultSet) {
            bonsaiExportPending = false;
            if (AppUtil.verifyPackage("at.ff.outliner", this, false)) {
                Log.i("outliner.ActivityList", "exportSync " + settings.getSyncFl());
                XmlImporter sync = new XmlImporter(this);

                if (!sync.exportSync(outlineId, outline.getFullList())) {
                    return false;
                }
            }
        }

        if (bonsaiExportPending && (listKind == 3 || listKind == 4) && settings.getSyncFl().equals("bonsaiFile") && !activityResultSet) {
            bonsaiExportPending = false;
            if (AppUtil.verifyPackage("at.ff.outliner", this, false)) {
                Log.i("outliner.ActivityList", "exportSync " + settings.getSyncFl());
                XmlImporter sync = new XmlImporter(this);

                if (!sync.exportSync(outlineId, outline.getFullList())) {
                    return false;
                }
            }
        }

        // The other views export what the store holds, fetched in rowPos order, and clear
        // dataChanged.
        if (bonsaiExportPending && listKind != 3 && listKind != 4 && !activityResultSet) {
            dataChanged = false;
            bonsaiExportPending = false;
            if (AppUtil.verifyPackage("at.ff.outliner", this, false) && settings.getSyncFl().matches("bonsai.*")) {
                Log.i("outliner.ActivityList", "exportSync not tree " + settings.getSyncFl());
                ArrayList items = new ArrayList<>();
                items = outlineStore.fetchActivities(outlineId, "rowPos");

                XmlImporter sync = new XmlImporter(this);
                if (!sync.exportSync(outlineId, items)) {
                    return false;
                }
            }
        }

        if (treepadExportPending && (listKind == 3 || listKind == 4) && settings.getSyncFl().equals("treepadUsb") && !dataChanged) {
            treepadExportPending = false;
            if (AppUtil.verifyPackage("at.ff.outliner", this, false)) {
                Log.i("outliner.ActivityList", "exportSync " + settings.getSyncFl());
                TreepadSync sync = new TreepadSync(this);

                if (!sync.exportSync(outlineId, outline.getFullList())) {
                    return false;
                }
            }
        }

        if (treepadExportPending && (listKind == 3 || listKind == 4) && settings.getSyncFl().equals("treepadDropBox") && !activityResultSet) {
            treepadExportPending = false;
            if (AppUtil.verifyPackage("at.ff.outliner", this, false)) {
                Log.i("outliner.ActivityList", "exportSync " + settings.getSyncFl());
                TreepadSync sync = new TreepadSync(this);

                if (!sync.exportSync(outlineId, outline.getFullList())) {
                    return false;
                }
            }
        }

        if (treepadExportPending && (listKind == 3 || listKind == 4) && settings.getSyncFl().equals("treepadFile") && !activityResultSet) {
            treepadExportPending = false;
            if (AppUtil.verifyPackage("at.ff.outliner", this, false)) {
                Log.i("outliner.ActivityList", "exportSync " + settings.getSyncFl());
                TreepadSync sync = new TreepadSync(this);

                if (!sync.exportSync(outlineId, outline.getFullList())) {
                    return false;
                }
            }
        }

        if (treepadExportPending && listKind != 3 && listKind != 4 && !activityResultSet) {
            dataChanged = false;
            treepadExportPending = false;
            if (AppUtil.verifyPackage("at.ff.outliner", this, false) && settings.getSyncFl().matches("treepad.*")) {
                Log.i("outliner.ActivityList", "exportSync not tree " + settings.getSyncFl());
                ArrayList items = new ArrayList<>();
                items = outlineStore.fetchActivities(outlineId, "rowPos");

                TreepadSync sync = new TreepadSync(this);
                if (!sync.exportSync(outlineId, items)) {
                    return false;
                }
            }
        }

        if (treelineExportPending && (listKind == 3 || listKind == 4) && settings.getSyncFl().equals("treelineUsb") && !dataChanged) {
            treelineExportPending = false;
            if (AppUtil.verifyPackage("at.ff.outliner", this, false)) {
                Log.i("outliner.ActivityList", "exportSync " + settings.getSyncFl());
                SyncTreeline sync = new SyncTreeline(this);

                if (!sync.exportSync(outlineId, outline.getFullList())) {
                    return false;
                }
            }
        }

        if (treelineExportPending && (listKind == 3 || listKind == 4) && settings.getSyncFl().equals("treelineDropBox") && !activityResultSet) {
            treelineExportPending = false;
            if (AppUtil.verifyPackage("at.ff.outliner", this, false)) {
                Log.i("outliner.ActivityList", "exportSync " + settings.getSyncFl());
                SyncTreeline sync = new SyncTreeline(this);

                if (!sync.exportSync(outlineId, outline.getFullList())) {
                    return false;
                }
            }
        }

        if (treelineExportPending && (listKind == 3 || listKind == 4) && settings.getSyncFl().equals("treelineFile") && !activityResultSet) {
            treelineExportPending = false;
            if (AppUtil.verifyPackage("at.ff.outliner", this, false)) {
                Log.i("outliner.ActivityList", "exportSync " + settings.getSyncFl());
                SyncTreeline sync = new SyncTreeline(this);

                if (!sync.exportSync(outlineId, outline.getFullList())) {
                    return false;
                }
            }
        }

        if (treelineExportPending && listKind != 3 && listKind != 4 && !activityResultSet) {
            dataChanged = false;
            treelineExportPending = false;
            if (AppUtil.verifyPackage("at.ff.outliner", this, false) && settings.getSyncFl().matches("treeline.*")) {
                Log.i("outliner.ActivityList", "exportSync not tree " + settings.getSyncFl());
                ArrayList items = new ArrayList<>();
                items = outlineStore.fetchActivities(outlineId, "rowPos");

                SyncTreeline sync = new SyncTreeline(this);
                if (!sync.exportSync(outlineId, items)) {
                    return false;
                }
            }
        }

        if (opmlExportPending && (listKind == 3 || listKind == 4) && settings.getSyncFl().equals("opmlUsb") && !dataChanged) {
            opmlExportPending = false;
            if (AppUtil.verifyPackage("at.ff.outliner", this, false)) {
                Log.i("outliner.ActivityList", "exportSync " + settings.getSyncFl());

                OpmlSync sync = new OpmlSync(this);
                if (!sync.exportSync(outlineId, outline.getFullList())) {
                    return false;
                }
            }
        }

        if (opmlExportPending && (listKind == 3 || listKind == 4) && settings.getSyncFl().equals("opmlDropBox") && !activityResultSet) {
            opmlExportPending = false;
            if (AppUtil.verifyPackage("at.ff.outliner", this, false)) {
                Log.i("outliner.ActivityList", "exportSync " + settings.getSyncFl());

                OpmlSync sync = new OpmlSync(this);
                if (!sync.exportSync(outlineId, outline.getFullList())) {
                    return false;
                }
            }
        }

        if (opmlExportPending && (listKind == 3 || listKind == 4) && settings.getSyncFl().equals("opmlFile") && !activityResultSet) {
            opmlExportPending = false;
            if (AppUtil.verifyPackage("at.ff.outliner", this, false)) {
                Log.i("outliner.ActivityList", "exportSync " + settings.getSyncFl());

                OpmlSync sync = new OpmlSync(this);
                if (!sync.exportSync(outlineId, outline.getFullList())) {
                    return false;
                }
            }
        }

        if (opmlExportPending && listKind != 3 && listKind != 4 && !activityResultSet) {
            dataChanged = false;
            opmlExportPending = false;
            if (AppUtil.verifyPackage("at.ff.outliner", this, false) && settings.getSyncFl().matches("opml.*")) {
                Log.i("outliner.ActivityList", "exportSync not tree " + settings.getSyncFl());
                ArrayList items = new ArrayList<>();
                items = outlineStore.fetchActivities(outlineId, "rowPos");

                OpmlSync sync = new OpmlSync(this);
                if (!sync.exportSync(outlineId, items)) {
                    return false;
                }
            }
        }

        if (googleTasksExportPending && (listKind == 3 || listKind == 4) && settings.getSyncFl().equals("googleTasks") && !activityResultSet) {
            googleTasksExportPending = false;
            if (AppUtil.verifyPackage("at.ff.outliner", this, false)) {
                Log.i("outliner.ActivityList", "exportSync " + settings.getSyncFl());

                // A fresh SnapshotManager is created before the Google Tasks export runs.
                undoManager = new SnapshotManager(this);
                GoogleTasksSync sync = new GoogleTasksSync(this);

                if (!sync.exportSync(outlineId, true, true)) {
                    return false;
                }
            }
        }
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
        // File sync types keep the working file as the source of truth: with takeState the stored
        // rows are cleared, and the file is copied back to the calling app's uri.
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
                    fileDescriptor = getContentResolver().openFileDescriptor(fileUri, "w");
                    FileInputStream in = new FileInputStream(dataFile);
                    FileOutputStream out = new FileOutputStream(fileDescriptor.getFileDescriptor());
                    // The target is truncated before copying so a shorter outline leaves no old
                    // bytes behind; uris containing the storage string tested here are not
                    // truncated.
                    if (!fileUri.toString().contains("com.google.android.apps.docs.storage")) {
                        out.getChannel().truncate(0);
                    }
                    try {
                        com.google.api.client.util.IOUtils.copy(in, out);
                    } finally {
                        out.close();
                        in.close();
                    }
                    // notifyChange tells observers of the uri; the uri is then cleared and the
                    // working file deleted, so the copy happens once.
                    getContentResolver().notifyChange(fileUri, null);
                    fileDescriptor.close();
                    fileUri = null;
                    dataFile.delete();
                } catch (Exception e) {
                    Log.e("outliner.ActivityList", "saveState() send changed file to contentResolver failed", e);
                    // On failure the working file is deleted and the uri cleared as well, so the
                    // next save does not try again.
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

  /**
   * switches move mode on or off: shows/hides the button bar and enables the buttons that apply to the selected activity
   * @param moveModeParam flag to switch on move mode
   */
  public void setEditMode(boolean moveModeParam) {
    moveMode = moveModeParam;
    if(moveModeParam) {
      buttonBar.setVisibility(View.VISIBLE);
      // hide keyboard
      InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(activity.getListView().getApplicationWindowToken(), 0);
    }
    else {
      buttonBar.setVisibility(View.GONE);
      selectedPosition = -1;
    }
    // disable/enable buttons based on tree structure and selected activity
    moveLeftButton.setClickable(false);
    // All four move buttons start disabled and are enabled only for a valid selection whose move
    // is possible.
    moveLeftButton.setEnabled(false);
    moveRightButton.setClickable(false);
    moveRightButton.setEnabled(false);
    moveUpButton.setClickable(false);
    moveUpButton.setEnabled(false);
    moveDownButton.setClickable(false);
    moveDownButton.setEnabled(false);
    if(selectedPosition >= 0 && selectedPosition < outline.getVisibleList().size()) {
      // The true second argument only tests whether the move is possible; onCreateContextMenu uses
      // the same form to decide which move items it offers, so buttons and menu agree.
      if(outline.outdent(selectedPosition, true)) {
        moveLeftButton.setClickable(true);
        moveLeftButton.setEnabled(true);
      }
      if(outline.indent(selectedPosition, true, tasksLevelRestriction)) {
        moveRightButton.setClickable(true);
        moveRightButton.setEnabled(true);
      }
      if(outline.moveUpVisible(selectedPosition, true)) {
        moveUpButton.setClickable(true);
        moveUpButton.setEnabled(true);
      }
      if(outline.moveDown(selectedPosition, true)) {
        moveDownButton.setClickable(true);
        moveDownButton.setEnabled(true);
      }
    }
  }

  /**
   * saves activity list's scroll position
   */
  public void saveScrollPosition() {
    // Clearing focus first lets the name field's focus listener write back a pending quick edit.
    if(focusedEditText != null)
      focusedEditText.clearFocus();
    // save the scroll position of the current list kind
    switch(listKind) {
      case 3:
        treeScrollPosition = getListView().getFirstVisiblePosition();
        break;
      case 4:
        dueScrollPosition = getListView().getFirstVisiblePosition();
        break;
    }
  }

  public void selectMode(int mode) {
    switch(mode) {
      case 0:
        if(listKind != 3) reload(listKind, 3);
        break;
      case 1:
          if(listKind != 5) reload(listKind, 5);
        break;
      case 2:
        if (AppUtil.verifyPackage("at.ff.outliner", this, false) == false) {  // lite version
          Toast.makeText(getApplicationContext(), getString(R.string.onlyInProVersion), Toast.LENGTH_LONG).show();
          return;
        }
          if(listKind != 4) reload(listKind, 4);
        break;
      case 3:
        if (AppUtil.verifyPackage("at.ff.outliner", this, false) == false) {  // lite version
          Toast.makeText(getApplicationContext(), getString(R.string.onlyInProVersion), Toast.LENGTH_LONG).show();
          return;
        }
          if(listKind != 6) reload(listKind, 6);
        break;
    }
  }

  /**
   * handles the keyboard shortcuts of the activity list; events that are not handled here are passed to super.dispatchKeyEvent()
   */
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    int keyCode = event.getKeyCode();
    // The list's selected row, -1 when none; each edit below checks it against the visible list.
    int myPosition = getListView().getSelectedItemPosition();

    // While a quick-edit name field has focus, all keys go to it.
    if(hasFocusedEdit) {
      Log.i("outliner.ActivityList", "dispatchKeyEvent(), event not consumed, activityNameHasFocus");
      return super.dispatchKeyEvent(event);
    }

    Log.i("outliner.ActivityList", "dispatchKeyEvent(), myPosition/keyCode/isShiftPressed()/isCtrlPressed()/event.getAction(): "
        + myPosition + "/" + keyCode + event.isShiftPressed() + event.isCtrlPressed() + event.getAction());

    // ArrowRight, ArrowLeft: toggle collapsed state
    if(event.getAction() == KeyEvent.ACTION_DOWN &&
        event.isShiftPressed() == false &&
        event.isCtrlPressed() == false &&
        (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) &&
        myPosition >= 0 && myPosition < outline.getVisibleList().size()) {
      // Left and right without modifiers toggle the selected row's collapsed state in any view.
      outline.toggleCollapsed(myPosition);
      adapter.notifyDataSetChanged();
      dataChanged = true;   // set result to RESULT_OK for ActivityList
      return true;
    }

    // Shift+Alt+ArrowDown, Shift+Alt+D (moveDown)
    if((listKind == 3 || listKind == 4)) {
      if(event.getAction() == KeyEvent.ACTION_DOWN &&
        (event.isShiftPressed() || event.isCtrlPressed()) &&
        (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_D) &&
        myPosition >= 0 && myPosition < outline.getVisibleList().size()) {
        long myId = outline.getVisibleList().get(myPosition).getRowId();
        undoManager.takeSnapshot(outline.getFullList(), true, 1);
        outline.moveDown(myPosition, false);
        adapter.notifyDataSetChanged();
        dataChanged = true;   // set result to RESULT_OK for ActivityList
        // search new position in list by long myId
        for(int i = myPosition; i < outline.getVisibleList().size(); i++) {
          // The moved row is found again by its id; an id of 0 matches only another 0. The
          // selection lands 100 px below the top of the list.
          if((outline.getVisibleList().get(i).getRowId() == 0 && myId == 0) ||
              (outline.getVisibleList().get(i).getRowId() ==  myId && myId != 0)) {
            getListView().setSelectionFromTop(i, 100);
            getListView().requestFocus();
            break;
          }
        }
        return true;
      }

      // Shift+Alt+ArrowUp, Shift+Alt+U (moveUp)
      if(event.getAction() == KeyEvent.ACTION_DOWN &&
          (event.isShiftPressed() || event.isCtrlPressed()) &&
          (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_U) &&
          myPosition >= 0 && myPosition < outline.getVisibleList().size()) {
        long myId = outline.getVisibleList().get(myPosition).getRowId();
        undoManager.takeSnapshot(outline.getFullList(), true, 1);
        outline.moveUpVisible(myPosition, false);
        adapter.notifyDataSetChanged();
        dataChanged = true;   // set result to RESULT_OK for ActivityList
        // search new position in list by long myId
        for(int i = myPosition; i >= 0; i--) {
          if((outline.getVisibleList().get(i).getRowId() == 0 && myId == 0) ||
              (outline.getVisibleList().get(i).getRowId() ==  myId && myId != 0)) {
            getListView().setSelectionFromTop(i, 100);
            getListView().requestFocus();
            break;
          }
        }
        return true;
      }

      // Shift+Alt+ArrowLeft, Shift+Alt+L (outdent)
      else if(event.getAction() == KeyEvent.ACTION_DOWN &&
          (event.isShiftPressed() || event.isCtrlPressed()) &&
          (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_L) &&
          myPosition >= 0 && myPosition < outline.getVisibleList().size()) {
        undoManager.takeSnapshot(outline.getFullList(), true, 1);
        outline.outdent(myPosition, false);
        adapter.notifyDataSetChanged();
        dataChanged = true;   // set result to RESULT_OK for ActivityList
        return true;
      }

      // Shift+Alt+ArrowRight, Shift+Alt+R (indent)
      else if(event.getAction() == KeyEvent.ACTION_DOWN &&
          (event.isShiftPressed() || event.isCtrlPressed()) &&
          (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_R) &&
          myPosition >= 0 && myPosition < outline.getVisibleList().size()) {
        undoManager.takeSnapshot(outline.getFullList(), true, 1);
        outline.indent(myPosition, false, tasksLevelRestriction);
        adapter.notifyDataSetChanged();
        dataChanged = true;   // set result to RESULT_OK for ActivityList
        return true;
      }

      // Shift+Alt+S, Shift+Alt+C, Shift+Alt+I: insert new activity after position
      else if(event.getAction() == KeyEvent.ACTION_DOWN &&
          (event.isShiftPressed() || event.isCtrlPressed()) &&
          (keyCode == KeyEvent.KEYCODE_S || keyCode == KeyEvent.KEYCODE_C || keyCode == KeyEvent.KEYCODE_I) &&
          myPosition >= 0 && myPosition < outline.getVisibleList().size()) {
        if(keyCode == KeyEvent.KEYCODE_C || keyCode == KeyEvent.KEYCODE_I) {   // insert as child
          if(settings.isQuickEdit() && !moveMode) insertActivity(myPosition, "after", true,  false, null, null);
          else insertActivity(myPosition, "after", true,  true, null, null);
        }
        else if(settings.isQuickEdit() && !moveMode) insertActivity(myPosition, "after", false, false, null, null);  // insert as sibling next to item
        else insertActivity(myPosition, "after", false, true, null, null);
        return true;
      }

      // Shift+Alt+N: insert new root node
      else if(event.getAction() == KeyEvent.ACTION_DOWN &&
          (event.isShiftPressed() || event.isCtrlPressed()) &&
          (keyCode == KeyEvent.KEYCODE_N)) {
        if(addAtTop) insertActivity(-1, "after", false, true, null, null);
        else insertActivity(-2, "after", false, true, null, null);
        return true;
      }

      // Shift+M: open context menu
      else if(event.getAction() == KeyEvent.ACTION_DOWN &&
          (event.isShiftPressed() || event.isCtrlPressed()) &&
          keyCode == KeyEvent.KEYCODE_M) {
        try {
          // The child index is the position minus the first visible one; a row off screen has no
          // child view, and the exception is logged.
          getListView().getChildAt(myPosition -
              getListView().getFirstVisiblePosition())
              .showContextMenu();
        } catch (Exception e) {
          Log.e("outliner.ActivityList", "open contextMenu (Shift+M) failed: " + myPosition, e);
        }
        return true;
      }

      // Shift+Alt+E, Shift+Alt+Enter: edit current activity
      else if(event.getAction() == KeyEvent.ACTION_DOWN &&
          (event.isShiftPressed() || event.isCtrlPressed()) &&
          (keyCode == KeyEvent.KEYCODE_E || keyCode == KeyEvent.KEYCODE_ENTER)) {
        if(myPosition >= 0 && myPosition < outline.getVisibleList().size()) {
          editActivity(myPosition);
        }
        return true;
      }
    }

    // or else pass key event and let the standard keyboard controls go on
    Log.i("outliner.ActivityList", "dispatchKeyEvent(), event not consumed");
    return super.dispatchKeyEvent(event);
  }

  /**
   * handles the activity result of the edit/insert/outline edit/import activity (requestCode/resultCode)
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
    // Request codes: 1 insert, 2 edit, 3 outline settings, 4 import. Result codes 2, 3 and 4 from
    // the editor ask for the next row, a child or a sibling.
    super.onActivityResult(requestCode, resultCode, returnIntent);

    // Any result ends the editor state, so saveState may run its cloud and file exports again.
    activityResultSet = false;
    skipNextRestartSync = true;

    // requestCode 2: activity edited; resultCode 2: next, 4: sibling, 3: child
    // copies the edited activity back into the outline
    if (requestCode == 2 &&
      (resultCode == RESULT_OK ||
        resultCode == 2 || resultCode == 4 || resultCode == 3)) {
      skipNextRestartSync = true;
      // globalActivity null with globalPosition 0 are the statics' initial values, so the edited
      // row cannot be copied back; dialog 7 reports that the activity was not saved.
      if (globalPosition == 0 && globalActivity == null) {
        Log.e("outliner.ActivityList", "ACTIVITY_EDIT, globalMyPosition == 0");
        showDialog(7);
        return;
      }
      if (outline.getFullList().size() == 0) {
        Log.e("outliner.ActivityList", "ACTIVITY_EDIT, activityHolder.getFullList().size() == 0");
        showDialog(7);
        return;
      }
      try {
        // The edited clone replaces the row at globalPosition; index and clone errors are only
        // printed, and the list is still marked changed below.
        outline.replaceActivity(globalPosition, globalActivity.clone());
        if (settings.isAutoFinishBranch()) {
          if (outline.getVisibleList().size() > globalPosition)
            outline.setFinished(outline.toFullIndex(globalPosition), true, true);
        }
      } catch (CloneNotSupportedException e) {
        e.printStackTrace();
      } catch(IndexOutOfBoundsException e) {
        e.printStackTrace();
      }
      adapter.notifyDataSetChanged();
      dataChanged = true;   // set result to RESULT_OK for ActivityList

      if (resultCode == 2) {   // edit next activity
        // The next row is edited only if one exists.
        if (outline.getVisibleList().size() > globalPosition + 1) { // to avoid leading to index out of bounds
          editActivity(globalPosition + 1);  // start editing next activity
          Log.i("outliner.ActivityList", "requestCode == ACTIVITY_EDIT && resultCode == RESULT_OK_NEXT");
        }
      } else if (resultCode == 4) {   // insert next sibling
        Log.i("outliner.ActivityList", "requestCode == ACTIVITY_EDIT && resultCode == RESULT_OK_SIBLING");
        try {   // try to insert a new activity after current activity
          insertActivity(globalPosition, "after", false, true, null, null);
        } catch (Exception e) {
          Log.e("outliner.ActivityList", "requestCode == ACTIVITY_EDIT && resultCode == RESULT_OK_SIBLING failed: " + globalPosition, e);
        }
      } else if (resultCode == 3) {   // insert child
        Log.i("outliner.ActivityList", "requestCode == ACTIVITY_EDIT && resultCode == RESULT_OK_CHILD");
        try {   // try to insert a new child activity after current activity
          insertActivity(globalPosition, "after", true, true, null, null);
        } catch (Exception e) {
          Log.e("outliner.ActivityList", "requestCode == ACTIVITY_EDIT && resultCode == RESULT_OK_CHILD failed: " + globalPosition, e);
        }
      } else {
        // stop dummy service
        stopService(new Intent(this, ActivityListDummyServiceEdit.class));
        Log.i("outliner.ActivityList", "requestCode == ACTIVITY_EDIT && resultCode == RESULT_OK");
      }

    } // if


    // edit cancelled, no changes applied
    if (requestCode == 2 && resultCode == RESULT_CANCELED) {
      // stop dummy service
      stopService(new Intent(this, ActivityListDummyServiceEdit.class));
      // remove data about activity changes
      undoManager.deleteRecentSnapshot();
      Log.i("outliner.ActivityList", "requestCode == ACTIVITY_EDIT && resultCode == RESULT_CANCELED");
    }


    // requestCode 1: activity inserted; copies the new activity into the outline
    if (requestCode == 1 &&
      (resultCode == RESULT_OK ||
        resultCode == 2 || resultCode == 4 || resultCode == 3)) {

      // The same checks as for an edit; here a failed replace returns before the list is marked
      // changed.
      if (globalPosition == 0 && globalActivity == null) {
        Log.e("outliner.ActivityList", "ACTIVITY_INSERTED, RESULT_OK, globalMyPosition == 0");
        showDialog(7);
        return;
      }

      if (outline.getFullList().size() == 0) {
        Log.e("outliner.ActivityList", "ACTIVITY_INSERTED, activityHolder.getFullList().size() == 0");
        showDialog(7);
        return;
      }

      // error ... skip activity insert to prevent crash
      try {
        // The new row was created by insertActivity before the editor opened; its edited clone
        // replaces it here.
        outline.replaceActivity(globalPosition, globalActivity.clone());
        if (settings.isAutoFinishBranch()) {
          if (outline.getVisibleList().size() > globalPosition)
            outline.setFinished(outline.toFullIndex(globalPosition), true, true);
        }
      } catch (Exception e) {
        Log.e("outliner.ActivityList", "ACTIVITY_INSERTED, activityHolder.replaceActivity(), error " +
          globalPosition + " " + outline.getFullList().size(), e);
        return;
      }
      adapter.notifyDataSetChanged();
      dataChanged = true;   // set result to RESULT_OK for ActivityList

      if (resultCode == 2) {   // edit next activity
        Log.i("outliner.ActivityList", "requestCode == ACTIVITY_INSERTED && resultCode == RESULT_OK_NEXT");
        try {
          editActivity(globalPosition + 1);  // start editing next activity
        } catch (Exception e) {  // if position not in index range
          Log.e("outliner.ActivityList", "requestCode == ACTIVITY_INSERTED && resultCode == RESULT_OK_NEXT failed: " + globalPosition, e);
        }
      } else if (resultCode == 4) {   // insert next sibling
        Log.i("outliner.ActivityList", "requestCode == ACTIVITY_INSERTED && resultCode == RESULT_OK_SIBLING");
        try {   // try to insert a new activity after current activity
          insertActivity(globalPosition, "after", false, true, null, null);
        } catch (Exception e) {
          Log.e("outliner.ActivityList", "requestCode == ACTIVITY_INSERTED && resultCode == RESULT_OK_SIBLING failed: " + globalPosition, e);
        }
      } else if (resultCode == 3) {   // insert child
        Log.i("outliner.ActivityList", "requestCode == ACTIVITY_INSERTED && resultCode == RESULT_OK_CHILD");
        try {   // try to insert a new child activity after current activity
          insertActivity(globalPosition, "after", true, true, null, null);
        } catch (Exception e) {
          Log.e("outliner.ActivityList", "requestCode == ACTIVITY_INSERTED && resultCode == RESULT_OK_CHILD failed: " + globalPosition, e);
        }
      } else {
        // stop dummy service
        stopService(new Intent(this, ActivityListDummyServiceEdit.class));
        Log.i("outliner.ActivityList", "requestCode == ACTIVITY_INSERTED && resultCode == RESULT_OK");
      }

    } // if


    // insert cancelled: remove the inserted activity again
    if (requestCode == 1 && resultCode == RESULT_CANCELED) {
      // error ... skip activity removal to prevent crash
      if (globalPosition == 0 && globalActivity == null) {
        Log.e("outliner.ActivityList", "ACTIVITY_INSERTED, RESULT_CANCELED, globalMyPosition == 0");
        return;
      }
      if (outline.getFullList().size() == 0) {
        Log.e("outliner.ActivityList", "ACTIVITY_INSERTED, RESULT_CANCELED, activityHolder.getFullList().size() == 0");
        return;
      }
      // Cancelling an insert removes the item at globalPosition, marks the list changed so the
      // removal is stored, and drops the most recent undo snapshot.
      outline.deleteActivity(globalPosition, true);
      dataChanged = true;
      adapter.notifyDataSetChanged();
      // stop dummy service
      stopService(new Intent(this, ActivityListDummyServiceEdit.class));
      // remove data about activity changes
      undoManager.deleteRecentSnapshot();
      Log.i("outliner.ActivityList", "requestCode == ACTIVITY_INSERTED && resultCode == RESULT_CANCELED");
    } // if


    // requestCode 3: outline settings changed, reload settings and activities
    if (requestCode == 3 && resultCode == RESULT_OK) {
      // The outline settings changed: they are reread, the view finishes if the outline is gone,
      // and a sync reloads the list.
      settings = outlineStore.getOutline(outlineId);
      if(settings == null) { finish(); return; }
      new ActivityList.SyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      this.setTitle(buildTitle());
      Log.i("outliner.ActivityList", "requestCode == OUTLINE_EDIT && resultCode == RESULT_OK");
    }


    // requestCode 4: outline imported
    if (requestCode == 4) {
      // Runs for any result of the import screen, including a cancel.
      if (settings.getSyncFl().equals("googleTasks")) {
        // after import of a google tasks outline, check if multiple levels exist and restriction is defined
        if (tasksLevelRestriction && outlineStore.countActivities(outlineId, "intentionPos2Plus") > 0) {
          outlineStore.flattenActivityIntentionPos(outlineId);
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              Toast.makeText(getApplicationContext(), getString(R.string.googleTasksLevelRestriction), Toast.LENGTH_LONG).show();
            }
          });
        }
      }
      // The import is followed by a sync, which reloads the list when it ends.
      new ActivityList.SyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      // mark data as changed after a delay
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          dataChanged = true;   // set result to RESULT_OK for ActivityList
        }}, 3000);
      Log.i("outliner.ActivityList", "requestCode == OUTLINE_IMPORT");
    }

  }

  /**
   * gets executed when user selects context menu item
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    // info.position is the visible index of the row the menu was opened on.
    int position = info.position;

    switch(item.getItemId()) {

      // move activity up in list
      case 1:
        undoManager.takeSnapshot(outline.getFullList(), true, 1);
        outline.moveUpVisible(position, false);
        adapter.notifyDataSetChanged();
        dataChanged = true;   // set result to RESULT_OK for ActivityList
        return true;

      // move activity down in list
      case 2:
        undoManager.takeSnapshot(outline.getFullList(), true, 1);
        outline.moveDown(position, false);
        adapter.notifyDataSetChanged();
        dataChanged = true;   // set result to RESULT_OK for ActivityList
        return true;

      // outdent
      case 3:
        undoManager.takeSnapshot(outline.getFullList(), true, 1);
        // Found before the outdent, while the row is still its child.
        int parentIndex = outline.findParent(outline.toFullIndex(position)); // find parent of current activity
        outline.outdent(position, false);
        if(settings.isAutoFinishBranch() && parentIndex >= 0) outline.setFinished(parentIndex, false, true);
        adapter.notifyDataSetChanged();
        dataChanged = true;   // set result to RESULT_OK for ActivityList
        return true;

      // indent
      case 4:
        undoManager.takeSnapshot(outline.getFullList(), true, 1);
        outline.indent(position, false, tasksLevelRestriction);
        if(settings.isAutoFinishBranch()) outline.setFinished(outline.toFullIndex(position), true, true);
        adapter.notifyDataSetChanged();
        dataChanged = true;   // set result to RESULT_OK for ActivityList
        // After an indent from the menu, a first-run hint tells about indenting by swiping.
        AppUtil.showFirstRunHint(getApplicationContext(), "activtyList.showSwipeHint", getString(R.string.swipeHint));
        return true;

      // insert before the activity
      case 5:
        insertActivity(position, "before", false, true, null, null);
        return true;

      // insert after the activity
      case 6:
      // insert a child activity
      case 7:
        // Item 6 inserts a sibling after the row and item 7 a child; both share this code.
        if(item.getItemId() == 7)  insertActivity(position, "after", true, true, null, null);
        else insertActivity(position, "after", false, true, null, null);
        return true;

      // delete current activity
      case 8:
        // With confirmDelete the snapshot is taken only when OK is pressed, so cancelling leaves
        // no snapshot behind.
        if(confirmDelete) {
          deletePosition = position;
          ActivityItem activity = outline.getVisibleActivity(position);
          AlertDialog alertDialog = new AlertDialog.Builder(this).create();
          alertDialog.setTitle(this.getText(R.string.dialog_deleteActivity) + " " + activity.getActivityName());
          alertDialog.setMessage(this.getText(R.string.dialog_reallyDeleteActivity));
          alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, this.getText(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)  {    }
          });
          alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, this.getText(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
              // save pre-delete activity for undo
              undoManager.takeSnapshot(outline.getFullList(), true, 3);
              deleteActivity(deletePosition);
            }
          });
          alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog)  {    }
          });
          alertDialog.show();
        }
        else {  // no dialog: directly delete without confirmation from dialog
          // save pre-delete activity for undo
          undoManager.takeSnapshot(outline.getFullList(), true, 3);
          deleteActivity(position);
        }
        return true;

      // edit current activity
      case 9:
        editActivity(position);   // edit the activity at the position
        return true;

      // cut activity
      case 10:
        // copy activity to global variable for insertion
        try {
          globalActivity = outline.getVisibleActivity(position).clone();
        } catch (CloneNotSupportedException e) {
          e.printStackTrace();
        }
        globalPosition = position;
        removeDialog(6);  // remove dialog before creating to force that onCreateDialog() is called
        showDialog(6);  // select mode of activity cut
        return true;

      // toggle archived state
      case 20:
        // In getView an archived row shows up to 99 note lines instead of noteMaxLines.
        ActivityItem toggledActivity = outline.getVisibleActivity(position);
        toggledActivity.setArchived(!toggledActivity.isArchived());
        adapter.notifyDataSetChanged();
        return true;


      default:
        return super.onContextItemSelected(item);
    }
  }
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// While swiping, return before super so no menu is built and contextMenuOpen stays
		// unchanged.
		if (swiping) return;
		super.onCreateContextMenu(menu, v, menuInfo);
		Log.i("outliner.ActivityList", "onCreateContextMenu()");
		// Clearing focus writes back a pending quick edit before the menu appears.
		if (focusedEditText != null) focusedEditText.clearFocus();
		// contextMenuOpen makes onScroll put back a row that was being swiped.
		contextMenuOpen = true;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		final int position = info.position;
        
        menu.setHeaderTitle(outline.getVisibleActivity(position).getActivityName());
       
        // list kinds 3 and 4 show the item context menu
        if (listKind == 3 || listKind == 4)  {
        menu.add(0, 9, 0, getText(R.string.edit));
        menu.add(0, 10, 0, getText(R.string.subtree));
        menu.add(0, 5, 0, "+ " + getText(R.string.addPreviousSibling));
        menu.add(0, 6, 0, "+ " + getText(R.string.addSibling));
        // The child item is left out when the Google Tasks level restriction applies and the row
        // is at level 2 or deeper.
        if (!tasksLevelRestriction || !settings.getSyncType().equals("googleTasks")
				|| outline.getVisibleActivity(position).getIntentionPos() < 2)
            menu.add(0, 7, 0, "   + " + getText(R.string.addChild));
        
            // Each move item appears only when its test call returns true.
            if (outline.moveUpVisible(position, true))
                menu.add(0, 1, 0, "^ " + getText(R.string.moveUp));
            if (outline.moveDown(position, true))
                menu.add(0, 2, 0, "v " + getText(R.string.moveDown));    
            if (outline.outdent(position, true))
                menu.add(0, 3, 0, "< " + getText(R.string.moveLeft));
            if (outline.indent(position, true, tasksLevelRestriction))
                menu.add(0, 4, 0, "> " + getText(R.string.moveRight)); 
        
        // The archive toggle is offered when notes are shown inline and this row has one.
        if (settings.isShowActivityNote() && outline.getVisibleActivity(position).getActivityNote() != null 
        		&& outline.getVisibleActivity(position).getActivityNote().length() >0)
        	menu.add(0, 20, 0, "[ " + getText(R.string.expandCollapseNotes));    
        
        menu.add(0, 8, 0, "x " + getText(R.string.delete));
        }
        
     // in list kinds 5 and 6: allow jumping directly to show list
        if (listKind == 5 || listKind == 6)  
        	if (outline.getVisibleActivity(position).isVisible())
        	{
             AlertDialog alertDialog = new AlertDialog.Builder(this).create();
             alertDialog.setTitle(outline.getVisibleActivity(position).getActivityName());
             // The path is built with 20 characters per ancestor, the row itself included.
             alertDialog.setMessage(getBreadcrumbTitle(outline.toFullIndex(position), true, 20));
             
              	// setup a dialog window
          	  alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE , getText(R.string.cancel),
                new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {               	
                }
              });
                 
          	  alertDialog.setButton(AlertDialog.BUTTON_POSITIVE   , getText(R.string.jumpToShowList),
                    new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {  
                    	if (!AppUtil.verifyPackage("at.ff.outliner", ActivityList.this, false)) {
                            Toast.makeText(getApplicationContext(), getString(R.string.onlyInProVersion), Toast.LENGTH_LONG).show();
 	                  	  return;
                    	}                      
                    	ActivityItem selectedItem = outline.getVisibleActivity(position);            
                    	// go directly to list activity
                    	Intent searchIntent = new Intent(getApplicationContext() , ActivityList.class);
            			// CLEAR_TOP with list kind 3, the row id and its name lets
            			// restoreLastVisiblePosition reveal the row, falling back to the name if
            			// the id is not found.
            			searchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            			searchIntent.putExtra("outline_id", selectedItem.getOutlineId());
            			searchIntent.putExtra("searchedActivityId", selectedItem.getRowId());
            			searchIntent.putExtra("searchString", selectedItem.getActivityName());
            			searchIntent.putExtra("listKindFl", 3);
            			startActivity(searchIntent);                            
                    }
                  }); 
          	  
          	  alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener (){
                   public void onCancel(DialogInterface dialog) {
                }});
          	  
          	  alertDialog.show(); 
        	}      
	}        

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Dialog ids: 1 levels, 2 actions, 3 view, 4 uncheck all, 5 delete finished, 6 subtree, 7
        // not saved, 8 sort, 9 revert.
        final int MAX_OPTIONS = 4; // highest single level; choices beyond it show all levels
        final int SUBTREE_OPTION_MAX = 5;
        switch (id) {
            case 1: //Level selection dialog
                return new AlertDialog.Builder(ActivityList.this)
                        .setTitle(R.string.levels)
                        .setItems(R.array.levelsArray,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        //levels beyond MAX_OPTIONS mean all levels
                                        int levelToCollapse = ((which + 1) > MAX_OPTIONS ? 99 : (which + 1));
                                        outline.collapseToLevel(levelToCollapse);
                                        selectedPosition = -1;
                                        setEditMode(moveMode);
                                        adapter.notifyDataSetChanged(); //update list display
                                        dataChanged = true;
                                    }
                                })
                        .create();
            case 2:
                // The action list depends on AppUtil.verifyPackage; the cases below act on the
                // chosen index.
                int actionArrayRes = (AppUtil.verifyPackage("at.ff.outliner", ActivityList.this, false) ? R.array.actionArray : R.array.actionProArray);
                return new AlertDialog.Builder(ActivityList.this)
                        .setTitle(R.string.action)
                        .setItems(actionArrayRes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case 0: //Levels
                                                showDialog(1);
                                                break;
                                            case 1: //Uncheck all
                                                if (AppUtil.verifyPackage("at.ff.outliner", ActivityList.this, false)) {
                                                    showDialog(4);
                                                } else {
                                                    Toast.makeText(getApplicationContext(), getString(R.string.onlyInProVersion), Toast.LENGTH_LONG).show();
                                                }
                                                break;
                                            case 2: //Delete finished
                                                if (AppUtil.verifyPackage("at.ff.outliner", ActivityList.this, false)) {
                                                    showDialog(5);
                                                } else {
                                                    Toast.makeText(getApplicationContext(), getString(R.string.onlyInProVersion), Toast.LENGTH_LONG).show();
                                                }
                                                break;
                                            case 3: //Import
                                                // trigger snapshot before we modify the outline!
                                                undoManager.takeSnapshot(outline.getFullList(), true, 4);
                                                Intent importIntent = new Intent(activity, ImportExportEdit.class);
                                                importIntent.putExtra("outline_id", outlineId);
                                                importIntent.putExtra("importExportFl", "import");
                                                // Request code 4 makes onActivityResult flatten
                                                // levels when needed and sync again.
                                                startActivityForResult(importIntent, 4);
                                                break;
                                            case 4: //Export
                                                Intent exportIntent = new Intent(activity, ImportExportEdit.class);
                                                exportIntent.putExtra("outline_id", outlineId);
                                                exportIntent.putExtra("importExportFl", "export");
                                                startActivityForResult(exportIntent, 5);
                                                break;
                                            case 5: //Share Outline (HTML)
                                                if (AppUtil.verifyPackage("at.ff.outliner", ActivityList.this, false)) {
                                                    // The name is the outline name plus .html with "/"
                                                    // turned into "_", placed under outliner/import/,
                                                    // and then every space in the whole path becomes
                                                    // "_". Example: "My plan/2" gives
                                                    // .../outliner/import/My_plan_2.html.
                                                    String title = settings.getOutlineName().trim() + ".html";
                                                    String fileName = title.replace("/", "_");
                                                    fileName = (AppUtil.getStorageDirectory(context).getAbsolutePath()) + "/outliner/import/" + fileName;
                                                    fileName = fileName.replace(" ", "_");
                                                    HtmlExporter htmlExporter = new HtmlExporter(context);
                                                    try {
                                                        Log.i("outliner.ActivityList", "share Outline: " + fileName);
                                                        boolean success = htmlExporter.writeHtmlFile(outlineId, fileName, outline.getFullList());
                                                        if (success) {
                                                            // The file is shared through the app's FileProvider,
                                                            // whose authority is the package name plus
                                                            // .outlinerFileProvider.
                                                            Uri fileUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".outlinerFileProvider", new File(fileName));
                                                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                                            shareIntent.setType("text/html");
                                                            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                                                            String outlinerChooserText = context.getResources().getStringArray(R.array.actionArray)[5];
                                                            startActivity(Intent.createChooser(shareIntent,outlinerChooserText));
                                                        }
                                                    } catch (IOException e) {
                                                        Log.e("outliner.ActivityList", "share Outline failed: " + fileName, e);
                                                    }
                                                } else {
                                                    Toast.makeText(getApplicationContext(), getString(R.string.onlyInProVersion), Toast.LENGTH_LONG).show();
                                                }
                                                break;
                                            case 6: //Revert to snapshot
                                                removeDialog(9); // rebuilt each time, so the titles are the current snapshots
                                                showDialog(9);
                                                break;
                                        }
                                    }
                                })
                        .create();
            case 3:
                int viewRes = (AppUtil.verifyPackage("at.ff.outliner", ActivityList.this, false) ? R.array.viewArray : R.array.viewProArray);
                return new AlertDialog.Builder(ActivityList.this)
                        .setTitle(R.string.view)
                        .setItems(viewRes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        selectMode(which);
                                    }
                                }).create();
            case 4://ask for confirmation then uncheck all activities
                return new AlertDialog.Builder(ActivityList.this)
                        .setTitle(R.string.uncheckAll)
                        .setMessage(R.string.dialog_reallyUncheckAll)
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // trigger snapshot before we modify the outline!
                                        undoManager.takeSnapshot(outline.getFullList(), true, 5);
                                        //un-check-mark all activities
                                        outline.resetFinished();
                                        adapter.notifyDataSetChanged();
                                        dataChanged = true;
                                    }
                                })
                        .create();
            case 5://ask for confirmation then delete all checked (finished) activities
                return new AlertDialog.Builder(ActivityList.this)
                        .setTitle(R.string.deleteFinished)
                        .setMessage(R.string.dialog_reallyDeleteFinished)
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // trigger snapshot before we modify the outline!
                                        undoManager.takeSnapshot(outline.getFullList(), true, 6);
                                        //delete finished activities
                                        outline.deleteFinishedActivities();
                                        selectedPosition = -1;
                                        setEditMode(moveMode);
                                        adapter.notifyDataSetChanged();
                                        dataChanged = true;
                                    }
                                })
                        .create();
            case 6://ask what to do with the selected subtree
                if (globalActivity == null) return null; //safeguard
                int actionSubtreeRes = (AppUtil.verifyPackage("at.ff.outliner", ActivityList.this, false) ? R.array.actionSubtreeArray : R.array.actionSubtreeProArray);
                return new AlertDialog.Builder(ActivityList.this)
                        .setTitle(globalActivity.getActivityName())
                        .setItems(actionSubtreeRes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case 0: //Cut
                                                if (AppUtil.verifyPackage("at.ff.outliner", ActivityList.this, false)) {
                                                    // trigger snapshot before we modify the outline!
                                                    undoManager.takeSnapshot(outline.getFullList(), true, 7);
                                                    // The same cut as the toolbar button, applied to
                                                    // globalPosition from the context menu; the
                                                    // move-mode selection is left unchanged.
                                                    globalCopyPasteList = outline.getVisibleSubtree(globalPosition);
                                                    saveCopyPasteList(false);

                                                    int iParent = outline.findParent(outline.toFullIndex(globalPosition));

                                                    outline.deleteActivity(globalPosition, true);

                                                    //update the finished state of the former parent
                                                    if (settings.isAutoFinishBranch()) {
                                                        if (iParent >= 0) {
                                                            outline.setFinished(iParent, false, true);
                                                        }
                                                    }
                                                    globalIsCut = true;
                                                    autoSaveEnabled = settings.isRichText();
                                                    adapter.notifyDataSetChanged();
                                                    dataChanged = true;
                                                    Toast.makeText(getApplicationContext(), getString(R.string.subtreeCut), Toast.LENGTH_LONG).show();
                                                } else {
                                                    Toast.makeText(getApplicationContext(), getString(R.string.onlyInProVersion), Toast.LENGTH_LONG).show();
                                                }
                                                break;
                                            case 1: //Copy
                                                if (AppUtil.verifyPackage("at.ff.outliner", ActivityList.this, false)) {
                                                    globalCopyPasteList = outline.getVisibleSubtree(globalPosition);
                                                    globalIsCut = false;
                                                    autoSaveEnabled = settings.isRichText();
                                                } else {
                                                    Toast.makeText(getApplicationContext(), getString(R.string.onlyInProVersion), Toast.LENGTH_LONG).show();
                                                }
                                                break;
                                            // SUBTREE_OPTION_MAX - 3 is 2, so entries 2 to 5 are
                                            // paste as sibling, paste as child, expand all and
                                            // collapse all.
                                            case SUBTREE_OPTION_MAX - 3: //Paste as Sibling
                                                if (AppUtil.verifyPackage("at.ff.outliner", ActivityList.this, false)) {
                                                    if (globalCopyPasteList == null) {
                                                        restoreCopyPasteList();
                                                    }
                                                    saveCopyPasteList(true);

                                                    if (globalCopyPasteList != null) {
                                                        //convert notes if the rich text setting differs from the copied one
                                                        if ((autoSaveEnabled && !settings.isRichText())) {
                                                            outline.convertNotes(globalCopyPasteList, "html_to_txt");
                                                        }

                                                        if ((!autoSaveEnabled && settings.isRichText())) {
                                                            outline.convertNotes(globalCopyPasteList, "txt_to_html");
                                                        }
                                                        // trigger snapshot before we modify the outline!
                                                        undoManager.takeSnapshot(outline.getFullList(), true, 8);
                                                        int pastedPosition = outline.pasteActivities(globalPosition, globalCopyPasteList, false, true);
                                                        globalIsCut = null;

                                                        //update the finished state of the pasted activities
                                                        if (settings.isAutoFinishBranch()) {
                                                            outline.setFinished(pastedPosition, true, true);
                                                        }

                                                        //make sure GoogleTasks limitations are not exceeded
                                                        if (tasksLevelRestriction && settings.getSyncFl().equals("googleTasks")) {
                                                            if (outline.flattenIntentions(tasksLevelRestriction)) {
                                                                activity.runOnUiThread(new Runnable() {
                                                                    public void run() {
                                                                        Toast.makeText(getApplicationContext(), getString(R.string.googleTasksLevelRestriction), Toast.LENGTH_LONG).show();
                                                                    }
                                                                });
                                                            }
                                                        }

                                                        adapter.notifyDataSetChanged();
                                                        dataChanged = true;
                                                        Toast.makeText(getApplicationContext(), getString(R.string.subtreePastedAsSibling), Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        Toast.makeText(getApplicationContext(), getString(R.string.nothingToPaste), Toast.LENGTH_LONG).show();
                                                    }
                                                } else {
                                                    Toast.makeText(getApplicationContext(), getString(R.string.onlyInProVersion), Toast.LENGTH_LONG).show();
                                                }
                                                break;
                                            case SUBTREE_OPTION_MAX - 2: //Paste as Child
                                                if (AppUtil.verifyPackage("at.ff.outliner", ActivityList.this, false)) {
                                                    if (globalCopyPasteList == null) {
                                                        restoreCopyPasteList();
                                                    }
                                                    saveCopyPasteList(true);

                                                    if (globalCopyPasteList != null) {
                                                        //convert notes if the rich text setting differs from the copied one
                                                        if ((autoSaveEnabled && !settings.isRichText())) {
                                                            outline.convertNotes(globalCopyPasteList, "html_to_txt");
                                                        }

                                                        if ((!autoSaveEnabled && settings.isRichText())) {
                                                            outline.convertNotes(globalCopyPasteList, "txt_to_html");
                                                        }
                                                        // trigger snapshot before we modify the outline!
                                                        undoManager.takeSnapshot(outline.getFullList(), true, 8);
                                                        // The subtree is pasted as a sibling, then its first
                                                        // row is indented under the chosen row. false skips
                                                        // the level restriction for this indent, and
                                                        // flattenIntentions below applies it for Google
                                                        // Tasks outlines.
                                                        int pastedPosition = outline.pasteActivities(globalPosition, globalCopyPasteList, false, true);
                                                        //Make first level of pasted activities children of selected activity
                                                        outline.indent(outline.toVisibleIndex(pastedPosition), false, false);
                                                        globalIsCut = null;

                                                        //update the finished state of the pasted activities
                                                        if (settings.isAutoFinishBranch()) {
                                                            outline.setFinished(pastedPosition, true, true);
                                                        }

                                                        //make sure GoogleTasks limitations are not exceeded
                                                        if (tasksLevelRestriction && settings.getSyncFl().equals("googleTasks")) {
                                                            if (outline.flattenIntentions(tasksLevelRestriction)) {
                                                                activity.runOnUiThread(new Runnable() {
                                                                    public void run() {
                                                                        Toast.makeText(getApplicationContext(), getString(R.string.googleTasksLevelRestriction), Toast.LENGTH_LONG).show();
                                                                    }
                                                                });
                                                            }
                                                        }

                                                        adapter.notifyDataSetChanged();
                                                        dataChanged = true;
                                                        Toast.makeText(getApplicationContext(), getString(R.string.subtreePastedAsChild), Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        Toast.makeText(getApplicationContext(), getString(R.string.nothingToPaste), Toast.LENGTH_LONG).show();
                                                    }
                                                } else {
                                                    Toast.makeText(getApplicationContext(), getString(R.string.onlyInProVersion), Toast.LENGTH_LONG).show();
                                                }
                                                break;
                                            case SUBTREE_OPTION_MAX - 1: //Expand All
                                                if (AppUtil.verifyPackage("at.ff.outliner", ActivityList.this, false)) {
                                                    // Expands every row in the chosen row's subtree, not
                                                    // only its direct children.
                                                    outline.setSubtreeCollapsed(globalPosition, false);
                                                    adapter.notifyDataSetChanged();
                                                    dataChanged = true;
                                                } else {
                                                    Toast.makeText(getApplicationContext(), getString(R.string.onlyInProVersion), Toast.LENGTH_LONG).show();
                                                }
                                                break;
                                            case SUBTREE_OPTION_MAX: //Collapse All
                                                if (AppUtil.verifyPackage("at.ff.outliner", ActivityList.this, false)) {
                                                    outline.setSubtreeCollapsed(globalPosition, true);
                                                    adapter.notifyDataSetChanged();
                                                    dataChanged = true;
                                                } else {
                                                    Toast.makeText(getApplicationContext(), getString(R.string.onlyInProVersion), Toast.LENGTH_LONG).show();
                                                }
                                                break;
                                            case 6: //Share Subtree (HTML)
                                                if (AppUtil.verifyPackage("at.ff.outliner", ActivityList.this, false)) {
                                                    // A null or empty name becomes "_", so the file is
                                                    // named _.html.
                                                    String title = globalActivity.getActivityName();
                                                    if (title == null || title.length() == 0) {
                                                        title = "_";
                                                    }
                                                    title = title.trim() + ".html";
                                                    String fileName = title.replace("/", "_");
                                                    fileName = (AppUtil.getStorageDirectory(context).getAbsolutePath()) + "/outliner/import/" + fileName;
                                                    fileName = fileName.replace(" ", "_");
                                                    HtmlExporter htmlExporter = new HtmlExporter(context);
                                                    try {
                                                        Log.i("outliner.ActivityList", "share Subtree: " + fileName);
                                                        boolean success = htmlExporter.writeHtmlFile(outlineId, fileName, outline.getVisibleSubtree(globalPosition));
                                                        if (success) {
                                                            Uri fileUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".outlinerFileProvider", new File(fileName));
                                                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                                            shareIntent.setType("text/html");
                                                            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                                                            // The chooser title is entry 6 of
                                                            // actionSubtreeArray, the label of this share
                                                            // option.
                                                            String outlinerChooserText = context.getResources().getStringArray(R.array.actionSubtreeArray)[6];
                                                            startActivity(Intent.createChooser(shareIntent,outlinerChooserText));
                                                        }
                                                    } catch (IOException e) {
                                                        Log.e("outliner.ActivityList", "share Subtree failed: " + fileName, e);
                                                    }
                                                } else {
                                                    Toast.makeText(getApplicationContext(), getString(R.string.onlyInProVersion), Toast.LENGTH_LONG).show();
                                                }
                                                break;
                                            case 7: //Sort Siblings or Children
                                                if (AppUtil.verifyPackage("at.ff.outliner", ActivityList.this, false)) {
                                                    // Dialog 8 is removed first so its options are
                                                    // rebuilt for the current row.
                                                    ActivityList.this.removeDialog(8);
                                                    ActivityList.this.showDialog(8); //sort siblings or children of this subtree
                                                } else {
                                                    Toast.makeText(getApplicationContext(), getString(R.string.onlyInProVersion), Toast.LENGTH_LONG).show();
                                                }
                                                break;
                                            case 8: //Zoom into Subtree
                                                if (AppUtil.verifyPackage("at.ff.outliner", ActivityList.this, false)) {
                                                    // Zooms into the chosen row; LoadActivitiesTask
                                                    // restores this zoom after later loads.
                                                    adjustZoomIntoSubtreeBar(outline.getVisibleActivity(globalPosition));
                                                } else {
                                                    Toast.makeText(getApplicationContext(), getString(R.string.onlyInProVersion), Toast.LENGTH_LONG).show();
                                                }
                                                break;
                                        }
                                    }
                                })
                        .create();
            // Shown when an editor result arrives but the row it edited cannot be found.
            case 7:
                return new AlertDialog.Builder(ActivityList.this)
                        .setTitle(R.string.activityNotSaved)
                        .setMessage(R.string.dialog_androidKilledParent)
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                        .create();
            case 8: //select whether selected item's subtree (or all siblings) should be sorted
                // A top-level row (intentionPos 1) gets all six sort entries; deeper rows get only
                // the first three, which sort the row's children.
                String[] sortArray = (globalActivity.getIntentionPos() == 1 ? getResources().getStringArray(R.array.actionSortActivitiesArray) : Arrays.copyOfRange(getResources().getStringArray(R.array.actionSortActivitiesArray), 0, 3));
                return new AlertDialog.Builder(ActivityList.this)
                        .setTitle(getResources().getStringArray(R.array.actionSubtreeArray)[7])
                        .setItems(sortArray,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case 0: //Sort Children by Due Date
                                                AlertDialog.Builder builder0 = new AlertDialog.Builder(ActivityList.this);
                                                AlertDialog alertDialog0 = builder0.setTitle(globalActivity.getActivityName())
                                                        .setMessage(R.string.dialog_reallySortChildrenDueDat)
                                                        .setNegativeButton(R.string.cancel,
                                                                new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                    }
                                                                })
                                                        .setPositiveButton(R.string.ok,
                                                                new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        // trigger snapshot before we modify the outline!
                                                                        undoManager.takeSnapshot(outline.getFullList(), true, 9);
                                                                        // Passing the row's own full index sorts its
                                                                        // children.
                                                                        outline.sortSiblings(outline.toFullIndex(globalPosition), "dueDat");
                                                                        adapter.notifyDataSetChanged();
                                                                        dataChanged = true;
                                                                    }
                                                                })
                                                        .create();
                                                alertDialog0.show();
                                                break;
                                            case 1: //Sort Children alphabetically
                                                AlertDialog.Builder builder1 = new AlertDialog.Builder(ActivityList.this);
                                                AlertDialog alertDialog1 = builder1.setTitle(globalActivity.getActivityName())
                                                        .setMessage(R.string.dialog_reallySortChildrenAlpha)
                                                        .setNegativeButton(R.string.cancel,
                                                                new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                    }
                                                                })
                                                        .setPositiveButton(R.string.ok,
                                                                new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        // trigger snapshot before we modify the outline!
                                                                        undoManager.takeSnapshot(outline.getFullList(), true, 9);
                                                                        outline.sortSiblings(outline.toFullIndex(globalPosition), "alpha");
                                                                        adapter.notifyDataSetChanged();
                                                                        dataChanged = true;
                                                                    }
                                                                })
                                                        .create();
                                                alertDialog1.show();
                                                break;
                                            case 2: //Sort Children by finished state
                                                AlertDialog.Builder builder2 = new AlertDialog.Builder(ActivityList.this);
                                                AlertDialog alertDialog2 = builder2.setTitle(globalActivity.getActivityName())
                                                        .setMessage(R.string.dialog_reallySortChildrenFinished)
                                                        .setNegativeButton(R.string.cancel,
                                                                new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                    }
                                                                })
                                                        .setPositiveButton(R.string.ok,
                                                                new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        // trigger snapshot before we modify the outline!
                                                                        undoManager.takeSnapshot(outline.getFullList(), true, 9);
                                                                        // With addAtTop, finished rows go to the bottom;
                                                                        // otherwise to the top.
                                                                        if (addAtTop)
                                                                            outline.sortSiblings(outline.toFullIndex(globalPosition), "finishedBottom");
                                                                        else
                                                                            outline.sortSiblings(outline.toFullIndex(globalPosition), "finishedTop");
                                                                        adapter.notifyDataSetChanged();
                                                                        dataChanged = true;
                                                                    }
                                                                })
                                                        .create();
                                                alertDialog2.show();
                                                break;
                                            case 3: //Sort Siblings by Due Date
                                                AlertDialog.Builder builder3 = new AlertDialog.Builder(ActivityList.this);
                                                AlertDialog alertDialog3 = builder3.setTitle(globalActivity.getActivityName())
                                                        .setMessage(R.string.dialog_reallySortSiblingsDueDat)
                                                        .setNegativeButton(R.string.cancel,
                                                                new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                    }
                                                                })
                                                        .setPositiveButton(R.string.ok,
                                                                new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        // trigger snapshot before we modify the outline!
                                                                        undoManager.takeSnapshot(outline.getFullList(), true, 9);
                                                                        // Sibling sorts pass the parent's index. They are
                                                                        // offered only for top-level rows, so this is the
                                                                        // value findParent returns at the top level.
                                                                        int iParent = outline.findParent(outline.toFullIndex(globalPosition));
                                                                        outline.sortSiblings(iParent, "dueDat");
                                                                        adapter.notifyDataSetChanged();
                                                                        dataChanged = true;
                                                                    }
                                                                })
                                                        .create();
                                                alertDialog3.show();
                                                break;
                                            case 4: //Sort Siblings alphabetically
                                                AlertDialog.Builder builder4 = new AlertDialog.Builder(ActivityList.this);
                                                AlertDialog alertDialog4 = builder4.setTitle(globalActivity.getActivityName())
                                                        .setMessage(R.string.dialog_reallySortSiblingsAlpha)
                                                        .setNegativeButton(R.string.cancel,
                                                                new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                    }
                                                                })
                                                        .setPositiveButton(R.string.ok,
                                                                new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        // trigger snapshot before we modify the outline!
                                                                        undoManager.takeSnapshot(outline.getFullList(), true, 9);
                                                                        int iParent = outline.findParent(outline.toFullIndex(globalPosition));
                                                                        outline.sortSiblings(iParent, "alpha");
                                                                        adapter.notifyDataSetChanged();
                                                                        dataChanged = true;
                                                                    }
                                                                })
                                                        .create();
                                                alertDialog4.show();
                                                break;
                                            case 5: //Sort Siblings by finished state
                                                AlertDialog.Builder builder5 = new AlertDialog.Builder(ActivityList.this);
                                                AlertDialog alertDialog5 = builder5.setTitle(globalActivity.getActivityName())
                                                        .setMessage(R.string.dialog_reallySortSiblingsFinished)
                                                        .setNegativeButton(R.string.cancel,
                                                                new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                    }
                                                                })
                                                        .setPositiveButton(R.string.ok,
                                                                new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        // trigger snapshot before we modify the outline!
                                                                        undoManager.takeSnapshot(outline.getFullList(), true, 9);
                                                                        int iParent = outline.findParent(outline.toFullIndex(globalPosition));
                                                                        if (addAtTop)
                                                                            outline.sortSiblings(iParent, "finishedBottom");
                                                                        else
                                                                            outline.sortSiblings(iParent, "finishedTop");
                                                                        adapter.notifyDataSetChanged();
                                                                        dataChanged = true;
                                                                    }
                                                                })
                                                        .create();
                                                alertDialog5.show();
                                                break;
                                        }
                                    }
                                })
                        .create();
            case 9://revert to selected snapshot
                if (AppUtil.verifyPackage("at.ff.outliner", ActivityList.this, false)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityList.this);
                    // The titles come from the snapshots that undoManager still holds; with none,
                    // the list is empty and only Cancel remains.
                    if (undoManager.getSnapshotTitles(this).length > 0) {
                        builder.setTitle(R.string.dialog_revertToSnapshot);
                    } else {
                        builder.setTitle(R.string.dialog_noSnapshotsAvailable);
                    }
                    builder.setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityList.this.removeDialog(9);
                                }
                            });
                    builder.setItems(undoManager.getSnapshotTitles(this),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, final int id) {
                                    String reallyRevert = getResources().getString(R.string.dialog_really_revertToSnapshot) + "\n\n" + undoManager.getSnapshotTitles(context)[id];
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityList.this);
                                    AlertDialog alertDialog = builder.setTitle(R.string.dialog_revertToSnapshot)
                                            .setMessage(reallyRevert)
                                            .setNegativeButton(R.string.cancel,
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                        }
                                                    })
                                            .setPositiveButton(R.string.ok,
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // trigger snapshot before we modify the outline!
                                                            undoManager.takeSnapshot(outline.getFullList(), false, 10);
                                                            // popSnapshotActivities takes the snapshot at the
                                                            // index of the chosen dialog entry.
                                                            ArrayList snapshotActivities = undoManager.popSnapshotActivities(id);
                                                            outline.setFullList(snapshotActivities, listKind);
                                                            adapter.notifyDataSetChanged();
                                                            dataChanged = true;
                                                            ActivityList.this.removeDialog(9);
                                                        }
                                                    })
                                            .create();
                                    alertDialog.show();
                                }
                            });
                    AlertDialog alertDialog = builder.create();
                    return alertDialog;
                } else {
                    // When the package check fails, a toast is shown and null is returned.
                    Toast.makeText(getApplicationContext(), getString(R.string.onlyInProVersion), Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
        return null;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		if (listKind.intValue() == 3 || listKind.intValue() == 4) {
			menu.add(0, INSERT_ACTIVITY_ID, 0, R.string.menu_insert_activity).setIcon(android.R.drawable.ic_menu_add);
			// setShowAsAction 1 is MenuItem.SHOW_AS_ACTION_IF_ROOM; the 5 below adds
			// SHOW_AS_ACTION_WITH_TEXT (4).
			MenuItemCompat.setShowAsAction(menu.findItem(INSERT_ACTIVITY_ID), 1);
		}
		menu.add(0, VIEW_ID, 0, R.string.menu_view).setIcon(android.R.drawable.ic_menu_slideshow);
		if (listKind.intValue() == 3 || listKind.intValue() == 4) {
			menu.add(0, MOVE_ID, 0, R.string.menu_move).setIcon(android.R.drawable.ic_menu_directions);
			MenuItemCompat.setShowAsAction(menu.findItem(MOVE_ID), 1);
		}
		if (listKind.intValue() == 3 || listKind.intValue() == 4) {
			menu.add(0, ACTION_ID, 0, R.string.menu_action).setIcon(android.R.drawable.ic_menu_upload);
			MenuItemCompat.setShowAsAction(menu.findItem(ACTION_ID), 5);
		}
		if (listKind.intValue() == 3 || listKind.intValue() == 4) {
			menu.add(0, SEARCH_ID, 0, R.string.search).setIcon(android.R.drawable.ic_menu_search);
			MenuItemCompat.setShowAsAction(menu.findItem(SEARCH_ID), 1);
		}
		if (listKind.intValue() == 3 || listKind.intValue() == 4) {
			menu.add(0, CONFIGURE_OUTLINE, 0, R.string.menu_configure_outline).setIcon(android.R.drawable.ic_menu_manage);
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		Log.i("outliner.ActivityList", "onDestroy()");
		// Cleared so a destroyed view leaves no editor state behind in this instance.
		activityResultSet = false;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// waits until no other thread holds the lock
		synchronized (lock) {
		}
		// The empty synchronized block above makes a menu action wait for a load or sync that
		// holds lock.
		switch (item.getItemId()) {
			case INSERT_ACTIVITY_ID:
				// addAtTop passes ACTION_INSERT_BELOW (-1), otherwise ACTION_INSERT_ABOVE (-2),
				// the same values the add button uses.
				if (addAtTop)
					insertActivity(ACTION_INSERT_BELOW, "after", false, true, null, null);
				else
					insertActivity(ACTION_INSERT_ABOVE, "after", false, true, null, null);
				return true;
			case ACTION_ID:
				showDialog(2);
				return true;
			case VIEW_ID:
				showDialog(3);
				return true;
			case MOVE_ID:
				// Toggling move mode redraws the rows so drag handles and quick-edit fields switch
				// over.
				setEditMode(!moveMode);
				adapter.notifyDataSetChanged();
				AppUtil.showFirstRunHint(getApplicationContext(), "activtyList.showMoveModeHint", getString(R.string.moveModeHint));
				return true;
			case SEARCH_ID:
				onSearchRequested();
				return true;
			case CONFIGURE_OUTLINE:
				Intent edit = new Intent(this, OutlineEdit.class);
				edit.putExtra("_id", outlineId);
				// Request code 3 rereads the settings and syncs again when OutlineEdit returns OK.
				startActivityForResult(edit, 3);
				return true;
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}


	@Override
	protected void onPause() {
		super.onPause();
		// The subtree dialog is removed so it is rebuilt for the current row the next time it
		// opens.
		removeDialog(6);
		Log.i("outliner.ActivityList", "onPause()");
		// The scroll position and the recent-outline list are saved on every pause.
		saveScrollPosition();
		saveLastOpenedOutline();
		if (settings.getSyncType().matches(".*File")) {
			// skip saving if called shortly after onResume()
			if ((AppUtil.now().getTime() - lastResumeTime) < 200) {
				// Example: resumed at t and paused at t + 150 ms skips the save; at t + 250 ms it
				// saves.
				Log.i("outliner.ActivityList", "onPause(): avoid saveState() in fileSync if called shortly after onResume(), " + (AppUtil.now().getTime() - lastResumeTime));
			} else {
				Log.i("outliner.ActivityList", "onPause(): call saveState() in fileSync");
				// With the editor open (activityResultSet true) both flags are false; otherwise
				// both are true.
				enqueueSaveState(context, !activityResultSet, !activityResultSet);
			}
		} else {
			// Outlines that are not file-synced always save with both flags false.
			enqueueSaveState(context, false, false);
		}
	}


	@Override
	protected void onRestart() {
		super.onRestart();
		Log.i("outliner.ActivityList", "onRestart()");
		// Only sync types ending in DropBox and the googleTasks type sync again when the view
		// comes back.
		if (settings.getSyncType().matches(".*DropBox") || settings.getSyncType().matches("googleTasks")) {
			// A set skipNextRestartSync or a locked outline skips this sync; the flag is then cleared,
			// so it suppresses only one restart.
			if (!skipNextRestartSync && !isLocked)
				new SyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		skipNextRestartSync = false;
	}


	@Override
	protected void onResume() {
		super.onResume();
		Log.i("outliner.ActivityList", "onResume()");
		AppUtil.applyLanguage(this);
		// Recorded for the short-pause check in onPause.
		lastResumeTime = AppUtil.now().getTime();
		getListView().requestFocus();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("outline_id", outlineId);
		outState.putSerializable("listKindFl", listKind);
		outState.putSerializable("lastVisiblePositionActivityListTree", treeScrollPosition);
		outState.putSerializable("lastVisiblePositionActivityListDue", dueScrollPosition);
		outState.putSerializable("globalActivity", globalActivity);
		outState.putSerializable("globalMyPosition", globalPosition);
		// The clipboard is saved only for outlines under 400 rows: 399 rows saves it, 400 does
		// not.
		if (outline.getFullList() != null && outline.getFullList().size() < 400) {
			outState.putSerializable("globalCopyPasteList", globalCopyPasteList);
		}
		outState.putSerializable("globalIsCut", globalIsCut);
		outState.putSerializable("zoomIntoSubtreeActivity", outline.getZoomActivity());
	}

	@Override
	public boolean onSearchRequested() {
		Bundle bundle = new Bundle();
		// The outline id rides along as app data for the search screen.
		bundle.putLong("outline_id", outlineId);
		startSearch(null, false, bundle, false);
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		dragInProgress = false;
		// A leftover queued view from an earlier reload is dropped.
		pendingIntent = null;
		Log.i("outliner.ActivityList", "onStart(): enable actionBar/toolBar");
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		LinearLayout linearLayoutToolbar = (LinearLayout) findViewById(R.id.linear_layout_toolbar);
		linearLayoutToolbar.setVisibility(View.VISIBLE);
		Spinner spinnerToolbar = (Spinner) findViewById(R.id.spinner_toolbar);
		spinnerToolbar.setVisibility(View.VISIBLE);
		// With gesture navigation the list gets 6 dp margins on the right and bottom.
		if (AppUtil.isGestureNavigation(context)) {
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getListView().getLayoutParams();
			layoutParams.rightMargin = AppUtil.dpToPx(context, 6);
			layoutParams.bottomMargin = AppUtil.dpToPx(context, 6);
			getListView().setLayoutParams(layoutParams);
		}
		String[] spinnerArray = getResources().getStringArray(R.array.viewArray);
		// The spinner shows the outline name above each view label; see HtmlArrayAdapter.
		ArrayAdapter spinnerArrayAdapter = new HtmlArrayAdapter(ActivityList.this, android.R.layout.simple_spinner_item, spinnerArray);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerToolbar.setAdapter(spinnerArrayAdapter); // Set the adapter to the spinner to populate it
		spinnerToolbar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				selectMode(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				return;
			}
		});
		// The spinner entry matching the current kind is selected, and selectMode then sees the
		// current kind and does nothing.
		switch (listKind) {
			case 3:
				spinnerToolbar.setSelection(0);
				break;
			case 4:
				spinnerToolbar.setSelection(2);
				break;
			case 5:
				spinnerToolbar.setSelection(1);
				break;
			case 6:
				spinnerToolbar.setSelection(3);
				break;
		}
	}

	/**
	 * Adapter over the visible list passed at construction. getView reads each row from the holder
	 * and sets listeners once per inflated row; they resolve the position when the event arrives,
	 * because rows are recycled for other positions.
	 */
	class ActivityAdapter extends ArrayAdapter {

		ActivityAdapter(ArrayList items) {
			super(ActivityList.this, R.layout.activity_row, items);
		}

		/**
		 * Enter in a quick-edit name: writes back the edited name, adds an empty row after it and
		 * moves focus to the new row's name field.
		 */
		protected void handleQuickEditEnter(Integer position, View view) {
			Log.i("outliner.ActivityList", "handleQuickEditEnter(), " + position);
			ActivityItem activity = outline.getVisibleActivity(position);

			try {
				EditText editText = (EditText) view;
				String name = editText.getText().toString();
				// The name is written only if it changed since focus and the field still belongs
				// to the focused row.
				if (name.compareTo(focusedText) != 0 && activity.getRowId() == focusedItemId) {
					activity.setActivityName(name);
					activity.setLastModified(AppUtil.now());
					outline.replaceActivity(position, activity);
					outline.replaceActivity(position, activity);
					// Outlines with a sync type matching bonsai.* mark a renamed row with priority
					// color 4.
					if (settings.getSyncFl().matches("bonsai.*")) {
						activity.setPriorityColor(4);
					}
					dataChanged = true;
				}
			} catch (Exception e) {
				Log.e("outliner.ActivityList", "catched onKey1 problem");
				e.printStackTrace();				
			}	
	
			// Snapshot code 12 is taken before the new row is created, so undo removes it.
			undoManager.takeSnapshot(outline.getFullList(), true, 12);
			int newPos = outline.createActivity(position, "after");
			adapter.notifyDataSetChanged();
			dataChanged = true;
			final int positionInVisibleList = outline.toVisibleIndex(newPos);
			Log.i("outliner.ActivityList", "handleQuickEditEnter(), inserted positionInVisibleList: " + positionInVisibleList);
			
			getListView().setSelectionFromTop(positionInVisibleList,200);
			// The keyboard is hidden when the new row is among the last 7. Example: 20 visible
			// rows and the new row at 14 give 21 > 20, so the keyboard hides.
			if (positionInVisibleList + 7 > outline.getVisibleList().size()) {
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
			}

			// focus the new row after a delay
			Handler mHandler = new Handler();
			// The row view is looked up 500 ms later rather than at once, then its name field
			// takes focus.
			mHandler.postDelayed(new Runnable() {
			    public void run() {
					ListView listView = getListView();
					int relPos = positionInVisibleList;
					View rowView = getViewAtPosition(relPos, listView);
					EditText editText = (EditText) rowView.findViewById(R.id.activityNameText);
					if (editText != null) {
						Log.i("outliner.ActivityList", "handleQuickEditEnter(), delayed focus");
				    	editText.requestFocus();
				    	if (editText.getText().toString().length() == 0 ) {
				    		editText.setText("");
				    	}
				    	else {
				    		Log.e("outliner.ActivityList", "handleQuickEditEnter(), can not focus");
				    	}
					}
			    }
			}, 500);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;

			ActivityViewHolder holder;

			// A row is inflated only when no recycled view is offered; its listeners are attached
			// here once.
			if (row == null) {
				final LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.activity_row, parent, false);

				holder = new ActivityViewHolder(row);
				row.setTag(holder);

				ActionEditText activityNameText = holder.getActivityNameText();
				// Multi-line input with capitalized sentences; Enter is intercepted below to add a
				// row instead of a line break.
				activityNameText.setInputType( InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				activityNameText.setOnEditorActionListener(new OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						Log.i("outliner.ActivityList", "activityNameText.setOnEditorActionListener().onEditorAction, actionId " + actionId);
						// Soft-keyboard Done or Next (no event) and a hardware Enter's key-down
						// (IME_NULL) add a row. The other IME_NULL actions are consumed; any other
						// action is left to the system.
						if (event == null) {
							if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
								// capture soft enters in multi-line mode
							}
							else {
								return false;
							}
						} else if (actionId == EditorInfo.IME_NULL) {
							if (event.getAction() == KeyEvent.ACTION_DOWN) {
								// capture hardware enters in multi-line mode
							}
							else {
								return true;
							}
						}
						else {
							return false;
						}
						
						Log.i("outliner.ActivityList", "activityNameText.setOnEditorActionListener, newLine");
						Integer positionTmp = -1;
						try {	
							// Any failure is logged and the action is left unhandled.
							positionTmp = getListView().getPositionForView(v);
							handleQuickEditEnter(positionTmp, v);
							return true;
						} catch (Exception e) {
							Log.e("outliner.ActivityList", "catched onKey problem " + positionTmp, e);
							e.printStackTrace();
						}
						return false;
					}
				});
				
				// Hardware Enter on key-down also adds a row; other keys pass through.
				activityNameText.setOnKeyListener(new OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						Integer position = -1;
						try {	
							position = getListView().getPositionForView(v);
						} catch (Exception e) {
							Log.e("outliner.ActivityList", "catched onKey problem");
							e.printStackTrace();
							return false;
						}
						if (event.getAction() == KeyEvent.ACTION_DOWN
							&& keyCode == KeyEvent.KEYCODE_ENTER) {
							handleQuickEditEnter(position,v);
							return true;
							}
							return false;
						}

				});
				
				activityNameText.setOnFocusChangeListener(new OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {

						// The row is resolved from the view; a position that cannot be found or
						// lies outside the visible list ends the handler.
						int position = -1;
						try {
							position = getListView().getPositionForView(v);
						}
						catch (Exception e) {
							Log.e("outliner.ActivityList", "catched onFocusChange1 problem", e);
							return;
						}

						if (position < 0) {
							Log.e("outliner.ActivityList", "onFocusChange2 problem");
							return;
						}
						if (position >= outline.getVisibleList().size()) {
							Log.e("outliner.ActivityList", "onFocusChange3 problem");
							return;
						}

						ActivityItem activity;
						try {
							activity = outline.getVisibleActivity(position);							
						}						
						catch (Exception e) {
							Log.e("outliner.ActivityList", "catched onFocusChange4 problem", e);
							return;
						}
						
						// Gaining focus records the text and the row id. Losing focus writes back
						// a changed name with snapshot 11 and marks the outline changed.
						if (hasFocus) {
							Log.i("outliner.ActivityList", "hasFocus " + activity.activityName);
							focusedEditText = (EditText)v;
							focusedText = focusedEditText.getText().toString();
							focusedItemId = activity.getRowId();
							hasFocusedEdit = true;
						}

						if (hasFocus == false) {
							try {
								hasFocusedEdit = false;
								EditText editText = (EditText) v;
								String name = editText.getText().toString();
								if (name.compareTo(focusedText) != 0 && activity.getRowId() == focusedItemId) {
									undoManager.takeSnapshot(outline.getFullList(), true, 11);
									activity.setActivityName(name);
									activity.setLastModified(AppUtil.now());
									outline.replaceActivity(position, activity);
									outline.replaceActivity(position, activity);
									if (settings.getSyncFl().matches("bonsai.*")) {
										activity.setPriorityColor(4);
									}
									dataChanged = true;
								}
								Log.i("outliner.ActivityList", "!hasFocus " + activity.activityName);
							} catch (Exception e) {
								Log.e("outliner.ActivityList", "catched onFocusChange4 problem");
								e.printStackTrace();
							}	
						}
					}
				});

				// Collapsing counts as a change only in the tree and due views.
				holder.getCollapseIcon().setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						int position = getListView().getPositionForView(v);
						outline.toggleCollapsed(position);
						adapter.notifyDataSetChanged();
						if (listKind == 3 ||
							listKind == 4) dataChanged = true;
					}
				});

				// A long press expands or collapses the whole subtree of a row with children, the
				// opposite of the row's current state.
				holder.getCollapseIcon().setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {				
						
						if (listKind == 3 ||
								listKind == 4) {
							// expand/collapse the whole subtree
							if (!AppUtil.verifyPackage("at.ff.outliner", ActivityList.this, false)) {
		    					return true;
		    				}			
							final int position = getListView().getPositionForView(view);
							if(outline.hasChildrenVisible(position)) {
								Log.i("outliner.ActivityList", "expand/collapse whole subtree via longTap on collapse-expand button");
								ActivityItem activity = outline.getVisibleActivity(position);
								if (activity.isCollapsed()) {
									outline.setSubtreeCollapsed(position, false);
								}
								else {
									outline.setSubtreeCollapsed(position, true);
								}
								adapter.notifyDataSetChanged();
								dataChanged = true;
							}
						}
						return true;
					}
				});
				
				CheckBox finishedCB = holder.getFinishedCheckBox();

				finishedCB.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Log.i("outliner.ActivityList", "finishedCB.onClick()");
						int position = getListView().getPositionForView(v);
						ActivityItem activity = outline.getVisibleActivity(position); 
						CheckBox cb = (CheckBox) v;
						// The snapshot comes before the checkbox's new state is written to the
						// row.
						undoManager.takeSnapshot(outline.getFullList(), true, 11);

						// A pending quick edit is written back first by clearing focus.
						if (settings.isQuickEdit() && focusedEditText != null &&  hasFocusedEdit) {
							focusedEditText.clearFocus();
						}

						boolean isChecked = cb.isChecked();
						// Finishing sets the finished date to the start of the day, with hours,
						// minutes and seconds zeroed; unchecking clears the date.
						activity.setFinished(isChecked);
						if (activity.isFinished()) {
							activity.setFinishedDate(AppUtil.now());
							activity.getFinishedDate().setHours(0);
							activity.getFinishedDate().setMinutes(0);
							activity.getFinishedDate().setSeconds(0);
						}
						else {
							activity.setFinishedDate(null);
						}
						activity.setLastModified(AppUtil.now());
						// Outlines with a sync type matching bonsai.* mark a checked or unchecked
						// row with priority color 5.
						if (settings.getSyncFl().matches("bonsai.*")) {
							activity.setPriorityColor(5);
						}
						if (settings.isAutoFinishBranch()) {
							outline.setFinished(outline.toFullIndex(position), true, true);
						}
						
						if (listKind == 4) {
							outline.resetFinished();
						}

						// Unchecking a row at level 2 or deeper in a Google Tasks outline without
						// auto-finish branch shows a hint toast.
						if (settings.getSyncFl().equals("googleTasks") 
							&& settings.isAutoFinishBranch() == false
							&& activity.isFinished() == false
							&& activity.intentionPos > 1) {
							Toast.makeText(context, context.getString(R.string.googleTasksUseAutoFinishBranch), Toast.LENGTH_LONG).show();
							Toast.makeText(context, context.getString(R.string.googleTasksUseAutoFinishBranch), Toast.LENGTH_LONG).show();
						}

						adapter.notifyDataSetChanged();
						dataChanged = true;

				}});

				activityNameText.setOnLongClickListener(new OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						return false;
					}
				});

			} else {
				holder = (ActivityViewHolder) row.getTag();
			}

			// A position beyond either list returns the row unchanged instead of filling it.
			final ArrayList<ActivityItem> fullList = outline.getFullList();
			if (fullList.size() < position + 1) {
				Log.e("outliner.ActivityList", "getView(), fullList empty or too small, returning empty row (size/position)" + outline.getFullList().size() + position);
				return row;
			}

			if (outline.getVisibleList().size() < position + 1) {
				Log.e("outliner.ActivityList", "getView(), visibleList empty or too small, returning empty row (size/position)" + outline.getVisibleList().size() + position);
				return row;
			}

			ActivityItem activity;
			try {
				activity = outline.getVisibleActivity(position);
			}
			catch (Exception e) {
				Log.e("outliner.ActivityList", "getView(), exception at activityHolder.getActivity() " + position, e);
				return row;
			}

			int zoomIntention = 0;
			if (outline.getZoomActivity() != null) {
				zoomIntention = outline.getZoomActivity().getIntentionPos();
			}

			// The indent is relative to the zoomed row. Example: zoomed at level 2, a row at level
			// 4 gets (4 - 1 - 2) × 25 = 25 px.
			holder.getIntention().setPadding((activity.getIntentionPos() - 1 - zoomIntention) * indentWidth, 0, 0, 0);			
			holder.getActivityNameText().setText(activity.getActivityName());
			holder.getActivityNameText().setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.getActivityNameTextSize());
			holder.getActivityNameLabel().setText(activity.getActivityName());
			holder.getActivityNameLabel().setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.getActivityNameTextSize());
				
			// The note preview is plain text: rich-text notes are converted from HTML, treeline
			// notes lose "<br/>", and RTF in treepad notes is stripped.
			String rawText = activity.getActivityNote();
			if (rawText != null) {						
				if (settings.isRichText()) {
					rawText = ConverterHtmlToText.convert(rawText);
				}
				else if (settings.getSyncFl().contains("treeline")) {
					rawText = rawText.replace("<br/>", "");
				}
				else if (settings.getSyncFl().contains("treepad")) {
					if (AppUtil.isRtf(rawText)) {
						rawText = AppUtil.stripRtf(rawText);
					}				
				}
			}
			// The note preview is capped at 200 characters per allowed line. noteMaxLines 3 gives 600
			// characters, and archived items allow 99 lines, so 19,800.
			if (rawText != null) {
				int maxLen = rawText.length();
				int maxLines = noteMaxLines;
				if (activity.isArchived()) maxLines = 99;
				int shortLen = 200 * maxLines; 

				if (maxLen > shortLen) maxLen = shortLen;
				rawText = rawText.subSequence(0, maxLen).toString();
				holder.getActivityNoteLabel().setText(rawText);
			}
			else {
				holder.getActivityNoteLabel().setText("");
			}
			
			// From name size 15 up, a cut note ends with an ellipsis.
			if (fontSizeLevel >= 15) {
				holder.getActivityNoteLabel().setEllipsize(TextUtils.TruncateAt.END);
			}
			// Note text is 8 sp smaller than the name plus noteTextSizeOffset. A name at 18 sp with
			// noteTextSizeOffset 2 gives 12 sp.
			holder.getActivityNoteLabel().setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.getActivityNameTextSize()-8+noteTextSizeOffset);
			
			if (activity.getDueDate() != null) {
				holder.getDueDateLabel().setText(
					AppUtil.getDateFormat(getApplicationContext(), AppUtil.DISPLAY_SHORT)						
					   .format(activity.getDueDate()));			
			}
			else {
				holder.getDueDateLabel().setText("");
			}			
			// Due dates are 8 sp smaller than the name.
			holder.getDueDateLabel().setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.getActivityNameTextSize()-8);

			// Progress shows only when above 0 percent, 10 sp smaller than the name; lookup errors
			// are logged and skipped.
			if (showFinishPercentage) {
				try {
					int percOfChildren = outline.getProgress(outline.toFullIndex(position));
					holder.getFinishPercentageLabel().setText("");
					if (percOfChildren > 0) {
						holder.getFinishPercentageLabel().setText(percOfChildren + "%");
						holder.getFinishPercentageLabel().setVisibility(View.VISIBLE);
						holder.getFinishPercentageLabel().setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.getActivityNameTextSize()-10);
					}
					else {
						holder.getFinishPercentageLabel().setVisibility(View.GONE);
					}
				}
				catch (Exception e) {
					Log.e("outliner.ActivityList", "getView(): getFinishPercentageOfChildren() fails in getActivityPosInFullList(), we ignore it. position:" + position, e);
				}
			}

			if(activity.isFinished()) {
				holder.getFinishedCheckBox().setChecked(true);
			} else {
				holder.getFinishedCheckBox().setChecked(false);
			}  

			// Because rows are recycled, each style set for a finished row is undone in the other
			// branch.
			if (activity.isFinished()) {
				if (finishedFont == 3) { //  showStrikeThrough
					holder.getActivityNameLabel().setPaintFlags(holder.getActivityNameLabel().getPaintFlags()
							| Paint.STRIKE_THRU_TEXT_FLAG);
					holder.getActivityNameText().setPaintFlags(holder.getActivityNameText().getPaintFlags()
							| Paint.STRIKE_THRU_TEXT_FLAG);
				}
				// Level colors apply only in the tree and due views, picked by level and color
				// scheme.
				if (settings.getColorFl().equals("level") 
						&& (listKind == 3
								|| listKind == 4)) {
					holder.getActivityNameText().setTextColor(OutlineSettings.getThemeColor(settings.getColorsLevelForeground(), activity.getIntentionPos(), colorScheme, context));
					holder.getActivityNameLabel().setTextColor(OutlineSettings.getThemeColor(settings.getColorsLevelForeground(), activity.getIntentionPos(), colorScheme, context));
				}
				if (finishedFont == 6) { // gray out finished entries
					holder.getActivityNameLabel().setTextColor(0xff909090);
					holder.getActivityNameText().setTextColor(0xff909090); 
					holder.getActivityNoteLabel().setTextColor(0xff909090); 
					holder.getActivityNameLabel().setAlpha(0.75f);
					holder.getActivityNameText().setAlpha(0.75f);
					holder.getActivityNoteLabel().setAlpha(0.75f);
				}
			} else {
				if (finishedFont == 3) {
					holder.getActivityNameLabel().setPaintFlags(holder.getActivityNameLabel().getPaintFlags()
							& (~ Paint.STRIKE_THRU_TEXT_FLAG));
					holder.getActivityNameText().setPaintFlags(holder.getActivityNameText().getPaintFlags()
							& (~ Paint.STRIKE_THRU_TEXT_FLAG));
				}
				if (finishedFont == 6) { // reset the color
					holder.getActivityNameLabel().setTextColor(holder.getActivityNameColor());
					holder.getActivityNameText().setTextColor(holder.getActivityNameColor());
					holder.getActivityNoteLabel().setTextColor(holder.getActivityNameColor());
					holder.getActivityNameLabel().setAlpha(1);
					holder.getActivityNameText().setAlpha(1);
					holder.getActivityNoteLabel().setAlpha(1);
				}
				if (settings.getColorFl().equals("level") 
						&& (listKind == 3
								|| listKind == 4)) {
					holder.getActivityNameText().setTextColor(OutlineSettings.getThemeColor(settings.getColorsLevelForeground(), activity.getIntentionPos(), colorScheme, context));
					holder.getActivityNameLabel().setTextColor(OutlineSettings.getThemeColor(settings.getColorsLevelForeground(), activity.getIntentionPos(), colorScheme, context));
				}
			}

			// show invisible nodes in bold
			if (!activity.isVisible()) {
				holder.getActivityNameLabel().setPaintFlags(
					holder.getActivityNameLabel().getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
			}
			else {
				holder.getActivityNameLabel().setPaintFlags(
					holder.getActivityNameLabel().getPaintFlags() &
					~Paint.FAKE_BOLD_TEXT_FLAG );
			}

			if (outline.getVisibleList().size() < position + 1) {
				Log.e("outliner.ActivityList", "getView(), visibleList (2) empty or too small, returning empty row (size/position)" + outline.getVisibleList().size() + position);
				return row;
			}

			int verticalPadding = 0;
			int leftPadding = 0;
			int rightPadding = 0;
			// Layouts other than classic add 4 dp top and left padding and 2 dp right padding.
			if (!layoutStyle.equals("classic")) {
				verticalPadding = AppUtil.dpToPx(context, 4);
				leftPadding =  AppUtil.dpToPx(context, 4);
				rightPadding =  AppUtil.dpToPx(context, 2);
			}

			// Collapse icon padding grows with collapseIconPadding: half of it on the left, the full
			// amount on the right and bottom.
			holder.getCollapseIcon().setPadding(leftPadding + collapseIconPadding/2, verticalPadding, rightPadding + collapseIconPadding, collapseIconPadding);
			// Rows without visible children keep the default icon; others show the collapsed or
			// the expanded arrow.
			holder.getCollapseIcon().setImageBitmap(defaultIcon);

			if(outline.hasChildrenVisible(position)) {
				if (activity.isCollapsed()) {
					holder.getCollapseIcon().setImageBitmap(collapsedIcon);
				} else {
					holder.getCollapseIcon().setImageBitmap(expandedIcon);
				}
			}

			if (settings.isShowFinished()
					&& (listKind == 3
					|| listKind == 4)) {
				// checkBoxSpacing above 6 puts two spaces after the box, above 3 one space.
				if (checkBoxSpacing > 6) {
					holder.getFinishedCheckBox().setText("  ");
				}
				else if (checkBoxSpacing > 3) {
					holder.getFinishedCheckBox().setText(" ");
				}
				holder.getFinishedCheckBox().setVisibility(View.VISIBLE);
			}
			else {
				holder.getFinishedCheckBox().setVisibility(View.GONE);
			}

			// quick edit shows the editable text, otherwise the label is shown

			if (settings.isQuickEdit() && !moveMode
					&& (listKind == 3
							|| listKind == 4)) {
				holder.getActivityNameText().setVisibility(View.VISIBLE);
				holder.getActivityNameLabel().setVisibility(View.GONE);
			}
			else {
				holder.getActivityNameText().setVisibility(View.GONE);
				holder.getActivityNameLabel().setVisibility(View.VISIBLE);
			}
				
			// Notes show inline in the tree and due views when enabled, with up to 99 lines for
			// archived rows.
			if (activity.getActivityNote() != null 
					&& activity.getActivityNote().length() > 0
					&& settings.isShowActivityNote()
					&& (listKind == 3
							|| listKind == 4)) {
				holder.getActivityNoteLabel().setVisibility(View.VISIBLE);
				if (activity.isArchived()) {
					holder.getActivityNoteLabel().setMaxLines(99);
				}
				else {
					holder.getActivityNoteLabel().setMaxLines(noteMaxLines);
				}
			}
			else {
				holder.getActivityNoteLabel().setVisibility(View.GONE);
			}

			// The tree view hides due dates when they are turned off; other views always show
			// them.
			if (settings.isShowDueDat() == false && listKind == 3) {
				holder.getDueDateLabel().setVisibility(View.GONE);
			}
			else {
				holder.getDueDateLabel().setVisibility(View.VISIBLE);
			}

			// configure the note icon. We show this if there is a note 

			if (activity.getActivityNote() != null 
				&& activity.getActivityNote().length() > 0
				&& (!settings.isShowActivityNote()
						|| listKind == 5
						|| listKind == 6)) {
				holder.getNoteIcon().setVisibility(View.VISIBLE);
			}
			else {
				holder.getNoteIcon().setVisibility(View.GONE);
			}

			// In move mode the selected row gets the highlight background; all others are cleared,
			// since rows are reused.
			if (moveMode && position == selectedPosition.intValue()) {
				// emphasize the activity as the node to add to
				holder.getActivityRow().setBackgroundColor(
						MaterialColors.getColor(context, R.attr.moveModeSelectedBackground, ContextCompat.getColor(context, R.color.move_mode_selected_background_light)));
			}
			else {
				holder.getActivityRow().setBackgroundDrawable(null);
			}
			
			// The searched row is highlighted unless move mode is on.
			if (!moveMode && searchedActivityId != null && activity.getRowId() == searchedActivityId.longValue()) {
				holder.getActivityRow().setBackgroundColor(
						MaterialColors.getColor(context, R.attr.searchSelectedBackground, ContextCompat.getColor(context, R.color.search_selected_background_light)));
			}

			if (showDueDates || moveMode) {
				holder.getDragHandle().setVisibility(View.VISIBLE);
			}
			else {
				holder.getDragHandle().setVisibility(View.GONE);
			}
			
			if (listKind == 5
					|| listKind == 6) {
				holder.getDragHandle().setVisibility(View.GONE);
			}
			
			// The list is registered for context menus on each row build.
			registerForContextMenu(getListView());

			return row;
		}
	}

    /**
     * Turns taps, double taps and horizontal moves into edit, move-mode and swipe actions; the
     * touch listener in onCreate finishes a swipe on ACTION_UP.
     */
    class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

        final ViewConfiguration viewConfig = ViewConfiguration.get(activity);
        /**
         * A swipe must travel 50 dp to indent or outdent.
         */
        final int swipeDistance = AppUtil.dpToPx(getBaseContext(), 50);
        /**
         * The system touch slop plus 3 dp; a horizontal move past half of it starts a swipe.
         */
        final int touchSlop = ViewConfiguration.get(ActivityList.this).getScaledTouchSlop() + AppUtil.dpToPx(getBaseContext(), 3);

        @Override
        public boolean onDown(MotionEvent motionEvent) {
            Log.i("outliner.ActivityList", "onDown()");
            // Each touch starts with no swipe, drag or menu state.
            touchedRow = null;
            swiping = false;
            contextMenuOpen = false;
            dragInProgress = false;
            // pointToPosition returns a negative value when the touch is off every row. In that
            // case touchedRow stays null and no row can be swiped.
            touchedPosition = getListView().pointToPosition(Math.round(motionEvent.getX()), Math.round(motionEvent.getY()));
            // A touch outside the visible rows leaves touchedRow null, so no row can be swiped.
            if (touchedPosition < 0 || touchedPosition >= outline.getVisibleList().size()) {
                Log.e("outliner.ActivityList", "onScroll() " + touchedPosition);
                return true;
            }
            touchedRow = getViewAtPosition(touchedPosition, getListView());
            // The row's current translation is the rest position the swipe returns to.
            dragOffset = touchedRow.getTranslationX();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {
            Log.i("outliner.ActivityList", "onLongPress()");
        }

        /**
         * A double tap toggles move mode in the tree and due views.
         */
        @Override
        public boolean onDoubleTap(MotionEvent motionEvent) {
            Log.i("outliner.ActivityList", "onDoubleTap() ");
            swiping = false;
            contextMenuOpen = false;
            if (listKind == 3 || listKind == 4) {
                setEditMode(!moveMode);
                adapter.notifyDataSetChanged();
            }
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            Log.i("outliner.ActivityList", "onSingleTapUp() ");
            swiping = false;
            contextMenuOpen = false;
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
            Log.i("outliner.ActivityList", "onSingleTapConfirmed() ");
            swiping = false;
            contextMenuOpen = false;
            if(motionEvent == null) {
                Log.e("outliner.ActivityList", "onSingleTapConfirmed(), motionEvent null ");
                return false;
            }
            // A tap that ends a drag or scroll is ignored once.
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
            // Outside move mode a tap opens the editor for rows whose isVisible is true; in move
            // mode it selects the row.
            if (!moveMode) {
                if (outline.getVisibleActivity(position).isVisible()) {
                    Log.i("outliner.ActivityList", "onSingleTapConfirmed(), edit activity " + position);
                    editActivity(position);
                }
            } else {
                selectedPosition = position;
                Log.i("outliner.ActivityList", "onSingleTapConfirmed(), mark activity in move mode " + position);
                setEditMode(moveMode);
                adapter.notifyDataSetChanged();
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent downEvent, MotionEvent moveEvent, float distanceX, float distanceY) {
            // Scrolling in quick-edit mode hides the keyboard and drops focus, which writes back a
            // pending name.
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
            // Any scroll dismisses the undo snackbar; once it is gone, the reference is dropped.
            if (snackbar != null) {
                if (snackbar.isShownOrQueued()) {
                    snackbar.dismiss();
                } else {
                    snackbar = null;
                }
            }
            // Without both events, nothing else is checked.
            if (downEvent == null || moveEvent == null) {
                return false;
            }
            // a vertical move ends any horizontal swipe
            if (Math.abs(downEvent.getY() - moveEvent.getY()) > swipeDistance) {
                dragInProgress = true;
                if (swiping && touchedRow != null) {
                    swiping = false;
                    touchedRow.setTranslationX(dragOffset);
                    Log.i("outliner.ActivityList", "onScroll(), reset swiping1");
                }
            }

            // Views other than tree and due never start a swipe.
            if (listKind != 3 && listKind != 4) {
                return swiping;
            }
            // An open context menu cancels the swipe and puts the row back.
            if (contextMenuOpen  && touchedRow != null) {
                swiping = false;
                touchedRow.setTranslationX(dragOffset);
                Log.i("outliner.ActivityList", "onScroll(), reset swiping2");
                return false;
            }

            if (listKind == 3 || listKind == 4) {
                // distanceX is the previous x minus the current x, so the row moves by -distanceX
                // and follows the finger. Example: 12 px to the right gives distanceX -12 and adds
                // 12 to the translation.
                if ((Math.abs(distanceX) > touchSlop / 2) && !dragInProgress && !swiping) {
                    Log.i("outliner.ActivityList", "scroll() right or left");
                    swiping = true;
                }

                if (swiping && touchedRow != null) {
                    float left = touchedRow.getTranslationX() + -distanceX;
                    touchedRow.setTranslationX(left);
                }
            }
            return swiping;
        }
    }

    /**
     * Spinner adapter for the view kinds, holding the caller's context.
     */
    public class HtmlArrayAdapter extends ArrayAdapter {
        private Context context;

        public HtmlArrayAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
            this.context = context;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView textView;

            // Drop-down entries call super.getView, so they show only the view label with 10 dp
            // side and 15 dp vertical padding.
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
            // The closed spinner shows the outline name, big and bold, above the chosen view's
            // label.
            textView.setText(Html.fromHtml("<big><b>" + settings.getOutlineName() + "</b></big><br>" + textView.getText()));
            return view;
        }
    }

    /**
     * Service with no binding that is not restarted after being killed (START_NOT_STICKY).
     * insertActivity and editActivity start it, and onActivityResult stops it on final results.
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
     * Same empty service shape, logging its own creation and destruction.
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
            // Holding lock keeps the load from overlapping a sync or a reload's finish.
            synchronized (lock) {
                fillData();
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            onLoadFinished(success);
        }

        protected void onLoadFinished(Boolean success) {
            // The zoom bar is rebuilt for whatever zoom the holder has after loading.
            if (outline.getZoomActivity() == null) {
                adjustZoomIntoSubtreeBar(null);
            } else {
                adjustZoomIntoSubtreeBar(outline.getZoomActivity());
            }
            adapter.notifyDataSetChanged();
            restoreLastVisiblePosition();
            // The empty view's text matches the view kind.
            TextView emptyView = ((TextView) activity.findViewById(android.R.id.empty));
            if (listKind == 5) {
                emptyView.setText(getString(R.string.no_activities_nothing_todo));
            } else if (listKind == 6) {
                emptyView.setText(getString(R.string.no_activities_no_hashtags));
            } else {
                emptyView.setText(getString(R.string.no_activities));
            }

            setProgressBarIndeterminateVisibility(false);
            getListView().requestFocus();

            // Shared text becomes one new row and is then cleared.
            if (sharedSubject != null || sharedText != null) {
                if (addAtTop) {
                    insertActivity(-1, "after", false, true, sharedSubject, sharedText);
                } else {
                    insertActivity(-2, "after", false, true, sharedSubject, sharedText);
                }
                sharedSubject = null;
                sharedText = null;
            }
            // sharedSubject and sharedText are null for this action, so an empty row is inserted
            // and the flag cleared.
            if (addActivityAction) {
                if (addAtTop) {
                    insertActivity(-1, "after", false, true, sharedSubject, sharedText);
                    addActivityAction = false;
                } else {
                    insertActivity(-2, "after", false, true, sharedSubject, sharedText);
                    addActivityAction = false;
                }
            }
        }

        /**
         * Shows the loading text before the background load starts.
         */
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
            // The import for the sync type runs while holding lock; type "-" and other unknown
            // types return false.
            synchronized (lock) {
                if (settings.getSyncType().matches("bonsai.*")) {
                    XmlImporter bs = new XmlImporter(activity);
                    return bs.importSync(outlineId);
                } else if (settings.getSyncType().matches("treepad.*")) {
                    TreepadSync ps = new TreepadSync(activity);
                    return ps.importSync(outlineId);
                } else if (settings.getSyncType().matches("treeline.*")) {
                    SyncTreeline ts = new SyncTreeline(activity);
                    return ts.importSync(outlineId);
                } else if (settings.getSyncType().matches("opml.*")) {
                    OpmlSync os = new OpmlSync(activity);
                    return os.importSync(outlineId);
                } else if (settings.getSyncType().matches("googleTasks")) {
                    // Google Tasks sync runs only when searchedActivityId is null or not positive;
                    // otherwise the method returns false. The toast is skipped when the
                    // useGoogleTasksSync preference is set.
                    if (searchedActivityId == null || searchedActivityId <= 0) {
                        if (!useGoogleTasksSync) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), getString(R.string.googleTasksSyncCheckPreferences), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        GoogleTasksSync gts = new GoogleTasksSync(activity);
                        try {
                            return gts.importSync(outlineId);
                        } catch (UserRecoverableAuthIOException e) {
                            // An authorization the user can grant starts the system's recovery
                            // screen from its intent, and the task returns false.
                            startActivity(e.getIntent());
                        } catch (Exception e) {
                            Log.e("outliner.ActivityList", "syncGoogleTasks.importSync() failed");
                            e.printStackTrace();
                        }
                    }
                }
            }
            return false;
        }

        protected void onSyncFinished(Boolean success) {
            // The progress dialog exists only for sync types other than "-", matching
            // onPreExecute.
            if (!settings.getSyncType().matches("-")) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.i("outliner.ActivityList", "finished sync try");
            }
            if (success) {
                // A success notification uses the outline id as its id and is removed after 2000
                // ms.
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), "NOTIFICATION_CHANNEL_ID_SYNC")
                        .setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                        .setSmallIcon(R.drawable.ic_format_list_bulleted_white_24dp)
                        .setTicker(getApplicationContext().getString(R.string.syncSuccessful))
                        .setAutoCancel(true)
                        .setContentTitle(getApplicationContext().getString(R.string.syncSuccessful))
                        .setContentText(getApplicationContext().getString(R.string.syncSuccessful))
                        .build();
                notificationManager.notify((int) settings.getOutlineId(), notification);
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
            // The list is reloaded whether the sync succeeded or not.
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
            // Any earlier dialog is dismissed first; the new one is indeterminate and cannot be
            // cancelled.
            if (!settings.getSyncType().matches("-")) {
                Log.i("outliner.ActivityList", "start sync try");
                try {
                    progressDialog.dismiss();
                } catch (Exception e) { }
                try {
                    progressDialog = ProgressDialog.show(ActivityList.this, null, getString(R.string.syncingPleaseWait), true, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
