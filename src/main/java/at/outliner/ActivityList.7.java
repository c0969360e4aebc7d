package at.outliner;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import app.util.AppUtil;
import java.util.ArrayList;

public class ActivityList extends AppCompatActivity {

	private OutlineSettings settings;

	Context context;

	private static final int ACTION_INSERT_ABOVE = -2;
	private static final int ACTION_INSERT_BELOW = -1;

	private ArrayList items = null;

	private Integer listKind;
	public Long outlineId;
	private String lastAction;

	public static ActivityItem globalActivity;

	private ActivityHolder outline;

	private ActivityListAdapter adapter;

	/**
	 * Static, so one lock is shared by every instance of this activity.
	 */
	public static final StaticLock lock = new StaticLock();

	private int maxDepth;
	private String currentTitle;

	private boolean isDirty;

	private boolean activityResultSet;

	private boolean collapsedView;
	private boolean isLocked;

	private EditText searchEditText;

	private long lastResumeTime;

	private NotificationManager notificationManager;

	private boolean dragInProgress;
	private static int globalPosition;
	public static ArrayList globalCopyPasteList;
	public static Boolean globalIsCut;
	public static Boolean globalFlag = Boolean.FALSE;
	private Integer firstDragPos;
	private Integer dueScrollPosition;
	private boolean moveMode;
	private boolean addAtTop;
	private Intent pendingIntent;
	boolean listFlag;
	private static final int INSERT_ACTIVITY_ID = 11;
	private static final int ACTION_ID = 12;
	private static final int VIEW_ID = 14;
	private static final int SEARCH_ID = 13;
	private static final int CONFIGURE_OUTLINE = 19;
	private static final int MOVE_ID = 21;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Insert, move, action, search and configure are offered only for list kinds 3 and 4;
		// other kinds get just the view entry.
		if (listKind.intValue() == 3 || listKind.intValue() == 4) {
			menu.add(0, INSERT_ACTIVITY_ID, 0, R.string.menu_insert_activity).setIcon(android.R.drawable.ic_menu_add);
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
		activityResultSet = false;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// waits until no other thread holds the lock
		synchronized (lock) {
		}
		switch (item.getItemId()) {
			case INSERT_ACTIVITY_ID:
				// With addAtTop the new item uses ACTION_INSERT_BELOW, otherwise
				// ACTION_INSERT_ABOVE.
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
				setEditMode(!moveMode);
				// Rows are redrawn so they reflect the toggled move mode.
				adapter.notifyDataSetChanged();
				AppUtil.showFirstRunHint(getApplicationContext(), "activtyList.showMoveModeHint", getString(R.string.moveModeHint));
				return true;
			case SEARCH_ID:
				onSearchRequested();
				return true;
			case CONFIGURE_OUTLINE:
				Intent edit = new Intent(this, OutlineEdit.class);
				edit.putExtra("_id", outlineId);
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
		removeDialog(6);
		Log.i("outliner.ActivityList", "onPause()");
		saveScrollPosition();
		saveLastOpenedOutline2();
		// matches() must cover the whole string, so only sync types ending in "File" take this
		// branch.
		if (settings.getSyncType().matches(".*File")) {
			// skip saving if called shortly after onResume()
			if ((AppUtil.now().getTime() - lastResumeTime) < 200) {
				Log.i("outliner.ActivityList", "onPause(): avoid saveState() in fileSync if called shortly after onResume(), " + (AppUtil.now().getTime() - lastResumeTime));
			} else {
				Log.i("outliner.ActivityList", "onPause(): call saveState() in fileSync");
				// Both flags are true unless activityResultSet was set; it is cleared again in
				// onDestroy.
				enqueueSaveState(context, !activityResultSet, !activityResultSet);
			}
		} else {
			// Non-file sync types always pass false for both flags and ignore the resume window.
			enqueueSaveState(context, false, false);
		}
	}


	@Override
	protected void onRestart() {
		super.onRestart();
		Log.i("outliner.ActivityList", "onRestart()");
		// ".*DropBox" needs the type to end in DropBox, while "googleTasks" must match exactly.
		if (settings.getSyncType().matches(".*DropBox") || settings.getSyncType().matches("googleTasks")) {
			// A collapsed view or a locked outline skips this sync; collapsedView is then cleared,
			// so it suppresses only one restart.
			if (!collapsedView && !isLocked)
				new SyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		collapsedView = false;
	}


	@Override
	protected void onResume() {
		super.onResume();
		Log.i("outliner.ActivityList", "onResume()");
		AppUtil.applyLanguage(this);
		// onPause compares against this stamp: a pause 200 ms or less later skips the file-sync
		// save, e.g. resumed at 1000 ms and paused at 1150 ms gives 150 < 200, so nothing is
		// saved.
		lastResumeTime = AppUtil.now().getTime();
		getListView().requestFocus();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("outline_id", outlineId);
		outState.putSerializable("listKindFl", listKind);
		outState.putSerializable("lastVisiblePositionActivityListTree", firstDragPos);
		outState.putSerializable("lastVisiblePositionActivityListDue", dueScrollPosition);
		outState.putSerializable("globalActivity", globalActivity);
		outState.putSerializable("globalMyPosition", globalPosition);
		// The copy-paste list is stored only when the full list exists and has fewer than 400
		// entries; otherwise it is left out of the bundle.
		if (outline.getFullList() != null && outline.getFullList().size() < 400) {
			outState.putSerializable("globalCopyPasteList", globalCopyPasteList);
		}
		outState.putSerializable("globalIsCut", globalIsCut);
		outState.putSerializable("zoomIntoSubtreeActivity", outline.getZoomActivity());
	}

	@Override
	public boolean onSearchRequested() {
		Bundle bundle = new Bundle();
		// putLong unboxes outlineId, so it must not be null here.
		bundle.putLong("outline_id", outlineId);
		startSearch(null, false, bundle, false);
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Drag state and any pending intent are reset on every start.
		dragInProgress = false;
		pendingIntent = null;
		Log.i("outliner.ActivityList", "onStart(): enable actionBar/toolBar");
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
		getSupportActionBar().r(false);
		LinearLayout linearLayoutToolbar = (LinearLayout) findViewById(R.id.linear_layout_toolbar);
		linearLayoutToolbar.setVisibility(View.VISIBLE);
		Spinner spinnerToolbar = (Spinner) findViewById(R.id.spinner_toolbar);
		spinnerToolbar.setVisibility(View.VISIBLE);
		// With gesture navigation, the list gets 6 dp right and bottom margins.
		if (AppUtil.isGestureNavigation(context)) {
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getListView().getLayoutParams();
			layoutParams.rightMargin = AppUtil.dpToPx(context, 6);
			layoutParams.bottomMargin = AppUtil.dpToPx(context, 6);
			getListView().setLayoutParams(layoutParams);
		}
		String[] spinnerArray = getResources().getStringArray(R.array.viewArray);
		ArrayAdapter spinnerArrayAdapter = new HtmlArrayAdapter(ActivityList.this, android.R.layout.simple_spinner_item, spinnerArray);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerToolbar.setAdapter(spinnerArrayAdapter); // Set the adapter to the spinner to populate it
		spinnerToolbar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1, int position, long id) {
				selectMode(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				return;
			}
		});
		// Switching on the Integer unboxes listKind. Kinds 3, 4, 5 and 6 map to spinner positions
		// 0, 2, 1 and 3; any other kind leaves the selection as it is.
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
}
