package at.outliner;

import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.material.snackbar.Snackbar;
import com.mobeta.android.dslv.DragSortListView;
import java.util.ArrayList;
import app.util.AppUtil;

/**
 * list of activities
 */
public class ActivityList extends AppCompatActivity {
  /**
   * Static, so these survive a recreated screen within the same process but not a new process.
   * onActivityResult treats position 0 with a null activity as lost state.
   */
  public static ActivityItem globalActivity;
  private static int globalPosition;
  public static Boolean globalIsCut;
  public static Boolean autoSaveEnabled = false;
  private String colorScheme;
  private ActivityHolder outline;
  private ActivityAdapter adapter;
  private Uri fileUri;
  private TreepadDatabase outlineStore;
  private SnapshotManager undoManager;
  private DragSortListView dragListView;
  private Integer listKind;
  TextView titleView;
  private OutlineSettings settings;
  private int deletePosition;
  private SharedPreferences prefs;
  private int savedIndex;
  private int savedTop;
  private boolean confirmDelete;
  private boolean addAtTop;
  private boolean editingMode;
  private boolean wrapText;
  private int fontSizeLevel;
  private boolean tasksLevelRestriction;
  private boolean dataChanged;
  private boolean isDirty;
  private boolean expandAll;
  boolean hideCompleted;
  private boolean activityResultSet;
  private boolean collapsedView;
  private boolean isLocked;
  private EditText editText;
  private boolean hasFocusedEdit;  // true if an activityName EditText in the activity list has focus
  private ActivityList activity;
  private boolean contextMenuOpen;
  private Integer firstDragPos;
  private Integer dueScrollPosition;
  private boolean moveMode;
  private Integer selectedPosition;
  public Long outlineId;
  private LinearLayout buttonBar;   // button bar shown in move mode
  private ImageButton addButton2;
  private ImageButton deleteButton;
  private ImageButton moveUpButton;
  private ImageButton moveDownButton;
  private String lastAction;
  private Snackbar snackbar;
  private ParcelFileDescriptor fileDescriptor;
  boolean contextMenuDisabled;

  /**
   * dummy service that runs while an activity is being edited or inserted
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
    public int onStartCommand(Intent intent, int flags, int startId) {
      // START_NOT_STICKY: once killed by the system, the service is not recreated until it is
      // started again.
      return START_NOT_STICKY;
    }
    @Override
    public IBinder onBind(Intent intent) {
      // Binding is not supported; the service can only be started and stopped.
      return null;
    }
  }

  private ArrayList items = null;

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
      // -1 makes the range check below fail, so leaving move mode leaves every button disabled.
      selectedPosition = -1;
    }
    // disable/enable buttons based on tree structure and selected activity
    addButton2.setClickable(false);
    addButton2.setEnabled(false);
    deleteButton.setClickable(false);
    deleteButton.setEnabled(false);
    moveUpButton.setClickable(false);
    moveUpButton.setEnabled(false);
    moveDownButton.setClickable(false);
    moveDownButton.setEnabled(false);
    // All buttons were disabled just above and are re-enabled one by one, so an enabled state
    // never carries over from an earlier selection. Here the outline methods are called with true
    // and only their boolean result is used. In dispatchKeyEvent the same methods with false
    // perform the change.
    if(selectedPosition >= 0 && selectedPosition < outline.getVisibleList().size()) {
      if(outline.outdent(selectedPosition, true)) {
        addButton2.setClickable(true);
        addButton2.setEnabled(true);
      }
      if(outline.indent(selectedPosition, true, tasksLevelRestriction)) {
        deleteButton.setClickable(true);
        deleteButton.setEnabled(true);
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
    if(editText != null)
      editText.clearFocus();
    // save the scroll position of the current list kind
    switch(listKind) {
      case 3:
        firstDragPos = getListView().getFirstVisiblePosition();
        break;
      case 4:
        dueScrollPosition = getListView().getFirstVisiblePosition();
        break;
    }
  }

  public void selectMode(int mode) {
    // Mode 0 shows list kind 3, mode 1 kind 5, mode 2 kind 4 and mode 3 kind 6. The list is
    // reloaded only when the kind actually changes. Modes 2 and 3 are refused with a toast unless
    // AppUtil.verifyPackage passes.
    switch(mode) {
      case 0:
        if(listKind != 3) reload2(listKind, 3);
        break;
      case 1:
          if(listKind != 5) reload2(listKind, 5);
        break;
      case 2:
        if (AppUtil.verifyPackage("at.ff.outliner", this, false) == false) {  // lite version
          Toast.makeText(getApplicationContext(), getString(R.string.onlyInProVersion), Toast.LENGTH_LONG).show();
          return;
        }
          if(listKind != 4) reload2(listKind, 4);
        break;
      case 3:
        if (AppUtil.verifyPackage("at.ff.outliner", this, false) == false) {  // lite version
          Toast.makeText(getApplicationContext(), getString(R.string.onlyInProVersion), Toast.LENGTH_LONG).show();
          return;
        }
          if(listKind != 6) reload2(listKind, 6);
        break;
    }
  }

  /**
   * handles the keyboard shortcuts of the activity list; events that are not handled here are passed to super.dispatchKeyEvent()
   */
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    int keyCode = event.getKeyCode();
    // getSelectedItemPosition returns -1 when no row is selected. Most shortcuts below check the
    // position against the visible list before using it.
    int myPosition = getListView().getSelectedItemPosition();

    // While a name field has focus, every key goes to the default handling, so arrows and letters
    // typed into the field never trigger shortcuts.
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
      // Plain left and right arrows toggle collapse in every list kind. The structural shortcuts
      // below apply only to list kinds 3 and 4.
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
        long myId = ((ActivityItem) outline.getVisibleList().get(myPosition)).getRowId();
        undoManager.takeSnapshot2(outline.getFullList(), true, 1);
        outline.moveDown(myPosition, false);
        adapter.notifyDataSetChanged();
        dataChanged = true;   // set result to RESULT_OK for ActivityList
        // search new position in list by long myId
        for(int i = myPosition; i < outline.getVisibleList().size(); i++) {
          if((((ActivityItem) outline.getVisibleList().get(i)).getRowId() == 0 && myId == 0) ||
              (((ActivityItem) outline.getVisibleList().get(i)).getRowId() ==  myId && myId != 0)) {
            // Puts the moved row 100 pixels below the top of the list and gives focus back to the
            // list, so further shortcuts reach it.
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
        long myId = ((ActivityItem) outline.getVisibleList().get(myPosition)).getRowId();
        undoManager.takeSnapshot2(outline.getFullList(), true, 1);
        outline.moveUpVisible(myPosition, false);
        adapter.notifyDataSetChanged();
        dataChanged = true;   // set result to RESULT_OK for ActivityList
        // search new position in list by long myId
        for(int i = myPosition; i >= 0; i--) {
          if((((ActivityItem) outline.getVisibleList().get(i)).getRowId() == 0 && myId == 0) ||
              (((ActivityItem) outline.getVisibleList().get(i)).getRowId() ==  myId && myId != 0)) {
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
        undoManager.takeSnapshot2(outline.getFullList(), true, 1);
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
        undoManager.takeSnapshot2(outline.getFullList(), true, 1);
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
        // A new root node needs no selected row, so this shortcut skips the position check.
        if(addAtTop) insertActivity(-1, "after", false, true, null, null);
        else insertActivity(-2, "after", false, true, null, null);
        return true;
      }

      // Shift+M: open context menu
      else if(event.getAction() == KeyEvent.ACTION_DOWN &&
          (event.isShiftPressed() || event.isCtrlPressed()) &&
          keyCode == KeyEvent.KEYCODE_M) {
        try {
          // ListView children exist only for rows on screen, so the adapter position is turned
          // into a child index by subtracting the first visible position. For example, position 12
          // with first visible 10 is child 2. An off-screen row or no selection gives null or a
          // bad index, which the catch only logs.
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
        // The key is consumed even without a valid selection, so Shift+Enter never reaches the
        // default handling in these list kinds.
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
    super.onActivityResult(requestCode, resultCode, returnIntent);

    activityResultSet = false;
    collapsedView = true;

    // requestCode 2: activity edited; resultCode 2: next, 4: sibling, 3: child
    // copies the edited activity back into the outline
    if (requestCode == 2 &&
      (resultCode == RESULT_OK ||
        resultCode == 2 || resultCode == 4 || resultCode == 3)) {
      collapsedView = true;
      // Static fields still at their defaults (position 0, no activity) mean there is nothing to
      // copy back, so the outline is left unchanged.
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
        // A clone is stored so the outline does not share the object held in the static field.
        outline.setActivity(globalPosition, globalActivity.clone());
        if (settings.isAutoFinishBranch()) {
          // globalPosition is a visible position. It is checked against the visible list and
          // converted to a full-list index before setFinished.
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
        // Stops at the last visible item. With 5 visible items, position 4 has no next item to
        // edit.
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
      undoManager.deleteRecentSnapshot2();
      Log.i("outliner.ActivityList", "requestCode == ACTIVITY_EDIT && resultCode == RESULT_CANCELED");
    }


    // requestCode 1: activity inserted; copies the new activity into the outline
    if (requestCode == 1 &&
      (resultCode == RESULT_OK ||
        resultCode == 2 || resultCode == 4 || resultCode == 3)) {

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
        outline.setActivity(globalPosition, globalActivity.clone());
        if (settings.isAutoFinishBranch()) {
          if (outline.getVisibleList().size() > globalPosition)
            outline.setFinished(outline.toFullIndex(globalPosition), true, true);
        }
      } catch (Exception e) {
        // Any failure returns before the refresh, so dataChanged stays unset for this result.
        Log.e("outliner.ActivityList", "ACTIVITY_INSERTED, activityHolder.setActivity(), error " +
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
      // Cancelling an insert removes the item at globalPosition and drops the most recent undo
      // snapshot.
      outline.deleteActivity(globalPosition, true);
      adapter.notifyDataSetChanged();
      // stop dummy service
      stopService(new Intent(this, ActivityListDummyServiceEdit.class));
      // remove data about activity changes
      undoManager.deleteRecentSnapshot2();
      Log.i("outliner.ActivityList", "requestCode == ACTIVITY_INSERTED && resultCode == RESULT_CANCELED");
    } // if


    // requestCode 3: outline settings changed, reload settings and activities
    if (requestCode == 3 && resultCode == RESULT_OK) {
      settings = outlineStore.getOutline(outlineId);
      // Without settings the screen cannot continue, so it finishes.
      if(settings == null) { finish(); return; }
      // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks instead of
      // queuing behind them on the serial default executor.
      new ActivityList.SyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      this.setTitle(buildTitle());
      Log.i("outliner.ActivityList", "requestCode == OUTLINE_EDIT && resultCode == RESULT_OK");
    }


    // requestCode 4: outline imported
    if (requestCode == 4) {
      // Runs for every result code of the import request, including a cancelled one.
      if (settings.getListType().equals("googleTasks")) {
        // after import of a google tasks outline, check if multiple levels exist and restriction is defined
        if (tasksLevelRestriction && outlineStore.countActivities(outlineId, "intentionPos2Plus") > 0) {
          // When the outline must keep a single level and deeper activities arrived with the
          // import, they are flattened in the store before the sync reloads the list.
          outlineStore.flattenActivityIntentionPos(outlineId);
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              Toast.makeText(getApplicationContext(), getString(R.string.googleTasksLevelRestriction), Toast.LENGTH_LONG).show();
            }
          });
        }
      }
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
    int position = info.position;

    switch(item.getItemId()) {

      // move activity up in list
      case 1:
        undoManager.takeSnapshot2(outline.getFullList(), true, 1);
        outline.moveUpVisible(position, false);
        adapter.notifyDataSetChanged();
        dataChanged = true;   // set result to RESULT_OK for ActivityList
        return true;

      // move activity down in list
      case 2:
        undoManager.takeSnapshot2(outline.getFullList(), true, 1);
        outline.moveDown(position, false);
        adapter.notifyDataSetChanged();
        dataChanged = true;   // set result to RESULT_OK for ActivityList
        return true;

      // outdent
      case 3:
        undoManager.takeSnapshot2(outline.getFullList(), true, 1);
        // The parent is looked up before outdenting, because afterwards the item is no longer its
        // child. parentIndex is a full-list index, and a negative value means no parent was found.
        int parentIndex = outline.findParent(outline.toFullIndex(position)); // find parent of current activity
        outline.outdent(position, false);
        if(settings.isAutoFinishBranch() && parentIndex >= 0) outline.setFinished(parentIndex, false, true);
        adapter.notifyDataSetChanged();
        dataChanged = true;   // set result to RESULT_OK for ActivityList
        return true;

      // indent
      case 4:
        undoManager.takeSnapshot2(outline.getFullList(), true, 1);
        outline.indent(position, false, tasksLevelRestriction);
        if(settings.isAutoFinishBranch()) outline.setFinished(outline.toFullIndex(position), true, true);
        adapter.notifyDataSetChanged();
        dataChanged = true;   // set result to RESULT_OK for ActivityList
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
        // Items 6 and 7 share this body. The item id decides whether the new activity is a child.
        if(item.getItemId() == 7)  insertActivity(position, "after", true, true, null, null);
        else insertActivity(position, "after", false, true, null, null);
        return true;

      // delete current activity
      case 8:
        if(confirmDelete) {
          // Kept in a field because the dialog's OK handler runs later, after this method has
          // returned.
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
              undoManager.takeSnapshot2(outline.getFullList(), true, 3);
              deleteActivity2(deletePosition);
            }
          });
          alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog)  {    }
          });
          alertDialog.show();
        }
        else {  // no dialog: directly delete without confirmation from dialog
          // save pre-delete activity for undo
          undoManager.takeSnapshot2(outline.getFullList(), true, 3);
          deleteActivity2(position);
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
        ActivityItem activity2 = outline.getVisibleActivity(position);
        // Toggled in memory only. No undo snapshot is taken and dataChanged is not set.
        activity2.setArchived(!activity2.isArchived());
        adapter.notifyDataSetChanged();
        return true;


      default:
        return super.onContextItemSelected(item);
    }
  }
}
