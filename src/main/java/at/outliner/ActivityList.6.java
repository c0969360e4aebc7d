package at.outliner;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import app.util.AppUtil;
import com.mobeta.android.dslv.DragSortListView;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class ActivityList extends AppCompatActivity {

    public static ActivityItem globalActivity;
    /**
     * Visible-list index of the item the subtree dialogs act on. Methods that need full-list
     * indices convert it with toFullIndex. It is static, so all instances share it.
     */
    private static int globalPosition;
    /**
     * Static clipboard for Cut and Copy, shared by all instances. Null means nothing has been cut
     * or copied in this process.
     */
    public static ArrayList globalCopyPasteList;
    /**
     * Null after a paste, true after Cut, false after Copy.
     */
    public static Boolean globalIsCut;
    public static Boolean autoSaveEnabled = false; //rich text state of the copied subtree
    private String textValue;
    private ActivityHolder outline;
    private ActivityListAdapter adapter;
    private SnapshotManager undoManager;
    private Integer listKind;
    private OutlineSettings settings;
    private boolean addAtTop;
    private boolean confirmDelete;
    private boolean confirmDelete2;
    private boolean wrapText;
    private boolean expandAll;
    private boolean collapsedView;
    private boolean tasksLevelRestriction;
    private boolean addActivityAction;
    /**
     * -1 means no item is selected.
     */
    private Integer selectedPosition;
    /**
     * Set after every change made through these dialogs.
     */
    private boolean dataChanged;
    private EditText editText;
    private long focusedItemId;
    private boolean moveMode;
    private int checkBoxSpacing;
    private int firstVisible;
    private int lastVisible;
    private int currentLevel;
    private int indentWidth2;
    private ArrayList itemList = null;
    public Long outlineId;
    TextView titleView;
    /* package */ ProgressBar progressBar;
    private SharedPreferences prefs;
    private DragSortListView.j_2 dragListener;
    private Context context;
    private ActivityList activity;

    /**
     * Builds the managed dialogs requested through showDialog: 1 collapse to level, 2 outline
     * actions, 3 view mode, 4 uncheck all, 5 delete finished, 6 subtree actions, 7 unsaved notice,
     * 8 sort choices, 9 snapshot revert. The activity caches each dialog and shows the same one
     * again until removeDialog is called for its id, so anything read here, such as titles or item
     * lists, stays fixed until then.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        final int MAX_OPTIONS = 4; // highest single level; choices beyond it show all levels
        // Used only to build the case labels of dialog 6: SUBTREE_OPTION_MAX - 3 is 2 (Paste as
        // Sibling), up to SUBTREE_OPTION_MAX itself, 5 (Collapse All). It must keep a constant
        // initializer for those labels to compile.
        final int SUBTREE_OPTION_MAX = 5;
        switch (id) {
            case 1: //Level selection dialog
                return new AlertDialog.Builder(ActivityList.this)
                        .setTitle(R.string.levels)
                        .setItems(R.array.levelsArray,
                                new DialogInterface.OnClickListener() {
                                    // which is zero-based, so it is shifted by one to get a level:
                                    // rows 0 to 3 collapse to levels 1 to 4. Row 4 gives 5, which
                                    // exceeds MAX_OPTIONS 4 and becomes 99.
                                    public void onClick(DialogInterface dialog, int which) {
                                        //levels beyond MAX_OPTIONS mean all levels
                                        int levelToCollapse = ((which + 1) > MAX_OPTIONS ? 99 : (which + 1));
                                        outline.collapseToLevel(levelToCollapse);
                                        // Collapsing changes which rows are visible, so a stored
                                        // visible position could point at another item. -1 clears
                                        // the selection, and setEditMode(moveMode) re-applies the
                                        // current mode to the changed list.
                                        selectedPosition = -1;
                                        setEditMode(moveMode);
                                        adapter.notifyDataSetChanged(); //update list display
                                        dataChanged = true;
                                    }
                                })
                        .create();
            case 2:
                // verifyPackage picks the menu: actionArray when it returns true, actionProArray
                // otherwise. Rows 1, 2 and 5 show onlyInProVersion when it returns false. Rows 0,
                // 3 and 4 are not checked here, and row 6 is checked inside dialog 9.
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
                                            // The snapshot is taken before the import screen
                                            // starts, so the state before the import can be
                                            // restored. Export does not change the outline and
                                            // takes no snapshot.
                                            case 3: //Import
                                                // trigger snapshot before we modify the outline!
                                                undoManager.takeSnapshot2(outline.getFullList(), true, 4);
                                                Intent importIntent = new Intent(activity, ImportExportEdit.class);
                                                importIntent.putExtra("outline_id", outlineId);
                                                importIntent.putExtra("importExportFl", "import");
                                                // Request code 4 marks the import result; the export
                                                // below uses 5.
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
                                                    // The outline name is trimmed before ".html" is
                                                    // added, and "/" becomes "_" so the name cannot
                                                    // reach into a subdirectory. For the name "My/List "
                                                    // the path ends in "/outliner/import/My_List.html".
                                                    String title = settings.getOutlineName().trim() + ".html";
                                                    String fileName = title.replace("/", "_");
                                                    fileName = (AppUtil.getStorageDirectory(context).getAbsolutePath()) + "/outliner/import/" + fileName;
                                                    // The space replacement runs on the whole path, the
                                                    // storage directory included, not only on the file
                                                    // name.
                                                    fileName = fileName.replace(" ", "_");
                                                    HtmlExporter htmlExporter = new HtmlExporter(context);
                                                    try {
                                                        Log.i("outliner.ActivityList", "share Outline: " + fileName);
                                                        boolean success = htmlExporter.writeHtmlFile(outlineId, fileName, outline.getFullList());
                                                        // When writeHtmlFile returns false, nothing is
                                                        // shown. An IOException is only logged.
                                                        if (success) {
                                                            // The authority must match the FileProvider declared
                                                            // for this package, and the file must lie under a
                                                            // path that provider exposes; otherwise
                                                            // getUriForFile throws IllegalArgumentException.
                                                            Uri fileUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".outlinerFileProvider", new File(fileName));
                                                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                                            shareIntent.setType("text/html");
                                                            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                                                            // The chooser title is always entry 5 of
                                                            // actionArray, whichever array the menu was built
                                                            // from.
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
                                                showDialog(9);
                                                break;
                                        }
                                    }
                                })
                        .create();
            case 3:
                // The view menu follows the same verifyPackage choice, and the tapped row goes
                // straight to selectMode.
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
                                        undoManager.takeSnapshot2(outline.getFullList(), true, 5);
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
                                        undoManager.takeSnapshot2(outline.getFullList(), true, 6);
                                        //delete finished activities
                                        outline.deleteFinishedActivities();
                                        // Deleting removes rows and shifts visible positions, so
                                        // the selection is cleared and the mode re-applied, as
                                        // after collapsing.
                                        selectedPosition = -1;
                                        setEditMode(moveMode);
                                        adapter.notifyDataSetChanged();
                                        dataChanged = true;
                                    }
                                })
                        .create();
            case 6://ask what to do with the selected subtree
                // Dialog 6 reads globalActivity for its title, so globalActivity must be set
                // before showDialog(6); returning null creates no dialog. The title is read once,
                // when the dialog is first created, and stays as long as the dialog is cached.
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
                                                    undoManager.takeSnapshot2(outline.getFullList(), true, 7);
                                                    // The subtree is copied before the delete removes it
                                                    // from the outline. Only the visible subtree at
                                                    // globalPosition is taken.
                                                    globalCopyPasteList = outline.getVisibleSubtree(globalPosition);
                                                    saveCopyPasteList(false);

                                                    // The parent is looked up before the delete, while
                                                    // globalPosition still names the cut item.
                                                    // findParent works on full-list indices, hence
                                                    // toFullIndex; a negative result means the item has
                                                    // no parent and is skipped below.
                                                    int iParent = outline.findParent(outline.toFullIndex(globalPosition));

                                                    outline.deleteActivity(globalPosition, true);

                                                    //update the finished state of the former parent
                                                    if (settings.isAutoFinishBranch()) {
                                                        if (iParent >= 0) {
                                                            // Removing a child can change whether its former
                                                            // parent counts as finished, so the parent is
                                                            // updated when branch auto-finishing is on.
                                                            outline.setFinished(iParent, false, true);
                                                        }
                                                    }
                                                    // globalIsCut has three states: true after Cut,
                                                    // false after Copy, null once a paste has used the
                                                    // clipboard. autoSaveEnabled records whether the
                                                    // source outline used rich text, which paste
                                                    // compares with the target outline.
                                                    globalIsCut = true;
                                                    autoSaveEnabled = settings.isRichText();
                                                    adapter.notifyDataSetChanged();
                                                    dataChanged = true;
                                                    Toast.makeText(getApplicationContext(), getString(R.string.subtreeCut), Toast.LENGTH_LONG).show();
                                                } else {
                                                    Toast.makeText(getApplicationContext(), getString(R.string.onlyInProVersion), Toast.LENGTH_LONG).show();
                                                }
                                                break;
                                            // Copy leaves the outline unchanged, so no snapshot is
                                            // taken here.
                                            case 1: //Copy
                                                if (AppUtil.verifyPackage("at.ff.outliner", ActivityList.this, false)) {
                                                    globalCopyPasteList = outline.getVisibleSubtree(globalPosition);
                                                    globalIsCut = false;
                                                    autoSaveEnabled = settings.isRichText();
                                                } else {
                                                    Toast.makeText(getApplicationContext(), getString(R.string.onlyInProVersion), Toast.LENGTH_LONG).show();
                                                }
                                                break;
                                            // The labels resolve to 2, 3, 4 and 5, the row
                                            // positions of the subtree menu; Share, Sort and Zoom
                                            // follow as the literals 6, 7 and 8. Moving a row in
                                            // the menu arrays means changing these labels too.
                                            case SUBTREE_OPTION_MAX - 3: //Paste as Sibling
                                                if (AppUtil.verifyPackage("at.ff.outliner", ActivityList.this, false)) {
                                                    // The static clipboard is null when nothing was cut
                                                    // or copied in this process, so restoreCopyPasteList
                                                    // is tried before the nothingToPaste message.
                                                    if (globalCopyPasteList == null) {
                                                        restoreCopyPasteList();
                                                    }
                                                    saveCopyPasteList(true);

                                                    // Notes are converted only when the rich text
                                                    // settings differ: from HTML to text when pasting a
                                                    // rich text copy into a plain outline, and from text
                                                    // to HTML the other way. Equal settings leave the
                                                    // notes as they are.
                                                    if (globalCopyPasteList != null) {
                                                        //convert notes if the rich text setting differs from the copied one
                                                        if ((autoSaveEnabled && !settings.isRichText())) {
                                                            outline.convertNotes(globalCopyPasteList, "html_to_txt");
                                                        }

                                                        if ((!autoSaveEnabled && settings.isRichText())) {
                                                            outline.convertNotes(globalCopyPasteList, "txt_to_html");
                                                        }
                                                        // trigger snapshot before we modify the outline!
                                                        undoManager.takeSnapshot2(outline.getFullList(), true, 8);
                                                        // pasteActivities returns a full-list index of the
                                                        // pasted activities. setFinished takes that index
                                                        // directly, while indent needs it converted with
                                                        // toVisibleIndex.
                                                        int pastedPosition = outline.pasteActivities(globalPosition, globalCopyPasteList, false, true);
                                                        globalIsCut = null;

                                                        //update the finished state of the pasted activities
                                                        if (settings.isAutoFinishBranch()) {
                                                            outline.setFinished(pastedPosition, true, true);
                                                        }

                                                        //make sure GoogleTasks limitations are not exceeded
                                                        if (tasksLevelRestriction && settings.getSyncFl().equals("googleTasks")) {
                                                            // flattenIntentions returns true only when it
                                                            // changed the outline, and only then is the user
                                                            // told. This handler already runs on the UI thread,
                                                            // so runOnUiThread runs the toast at once.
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
                                                        undoManager.takeSnapshot2(outline.getFullList(), true, 8);
                                                        // Paste as Child first pastes the subtree as a
                                                        // sibling, then indents the first pasted item one
                                                        // level under the selected activity. indent takes a
                                                        // visible index, so the returned full index is
                                                        // converted.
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
                                                                        // Same check as for Paste as Sibling, because
                                                                        // indenting the pasted items can push them one level
                                                                        // deeper.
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
                                                    String title = globalActivity.getActivityName();
                                                    // A null or empty name becomes "_", giving "_.html".
                                                    // A name made only of spaces passes this check and
                                                    // trims to an empty name, giving ".html".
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
                                                        // Only the visible subtree at globalPosition is
                                                        // written, not the whole outline.
                                                        boolean success = htmlExporter.writeHtmlFile(outlineId, fileName, outline.getVisibleSubtree(globalPosition));
                                                        if (success) {
                                                            Uri fileUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".outlinerFileProvider", new File(fileName));
                                                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                                            shareIntent.setType("text/html");
                                                            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                                                            // The chooser title is entry 6 of
                                                            // actionSubtreeArray, whichever array the menu was
                                                            // built from.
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
                                                    // Removing first makes onCreateDialog run again for
                                                    // id 8. The title and the offered sort choices then
                                                    // follow the item selected now, not the one selected
                                                    // when the dialog was first shown.
                                                    ActivityList.this.removeDialog(8);
                                                    ActivityList.this.showDialog(8); //sort siblings or children of this subtree
                                                } else {
                                                    Toast.makeText(getApplicationContext(), getString(R.string.onlyInProVersion), Toast.LENGTH_LONG).show();
                                                }
                                                break;
                                            case 8: //Zoom into Subtree
                                                if (AppUtil.verifyPackage("at.ff.outliner", ActivityList.this, false)) {
                                                    // Only the visible activity at globalPosition is
                                                    // passed on.
                                                    adjustZoomIntoSubtreeBar2(outline.getVisibleActivity(globalPosition));
                                                } else {
                                                    Toast.makeText(getApplicationContext(), getString(R.string.onlyInProVersion), Toast.LENGTH_LONG).show();
                                                }
                                                break;
                                        }
                                    }
                                })
                        .create();
            // Dialog 7 only informs; its Cancel button just closes it.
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
                // When getIntentionPos() is 1, every entry of actionSortActivitiesArray is
                // offered. Otherwise copyOfRange keeps indices 0 to 2, the three Sort Children
                // choices, so cases 3 to 5 below cannot be reached.
                String[] sortArray = (globalActivity.getIntentionPos() == 1 ? getResources().getStringArray(R.array.actionSortActivitiesArray) : Arrays.copyOfRange(getResources().getStringArray(R.array.actionSortActivitiesArray), 0, 3));
                return new AlertDialog.Builder(ActivityList.this)
                        .setTitle(getResources().getStringArray(R.array.actionSubtreeArray)[7])
                        .setItems(sortArray,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case 0: //Sort Children by Due Date
                                                // Each sort asks for confirmation in a dialog built
                                                // and shown here. Such a dialog is not cached the
                                                // way the ids handled by onCreateDialog are.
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
                                                                    // The snapshot is taken only after OK, so cancelling
                                                                    // a sort leaves the undo history unchanged. All six
                                                                    // sorts pass 9.
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        // trigger snapshot before we modify the outline!
                                                                        undoManager.takeSnapshot2(outline.getFullList(), true, 9);
                                                                        // The selected item itself is passed as the parent,
                                                                        // so its children are sorted.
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
                                                                        undoManager.takeSnapshot2(outline.getFullList(), true, 9);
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
                                                                        undoManager.takeSnapshot2(outline.getFullList(), true, 9);
                                                                        // With addAtTop set, finished items sort to the
                                                                        // bottom; otherwise they sort to the top.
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
                                                                        undoManager.takeSnapshot2(outline.getFullList(), true, 9);
                                                                        // To sort siblings, the children of the parent are
                                                                        // sorted. findParent needs a full-list index, so the
                                                                        // visible position is converted first.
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
                                                                        undoManager.takeSnapshot2(outline.getFullList(), true, 9);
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
                                                                        undoManager.takeSnapshot2(outline.getFullList(), true, 9);
                                                                        int iParent = outline.findParent(outline.toFullIndex(globalPosition));
                                                                        // Same direction rule as for children: addAtTop
                                                                        // sends finished siblings to the bottom.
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
                // When the check fails, a toast is shown and the code falls through to return
                // null, so no dialog is created.
                if (AppUtil.verifyPackage("at.ff.outliner", ActivityList.this, false)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityList.this);
                    // With no snapshots the title says so and the item list is empty, leaving only
                    // Cancel.
                    if (undoManager.getSnapshotTitles(this).length > 0) {
                        builder.setTitle(R.string.dialog_revertToSnapshot);
                    } else {
                        builder.setTitle(R.string.dialog_noSnapshotsAvailable);
                    }
                    builder.setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Removed on cancel too, so a later opening never reuses an
                                    // old list of snapshot titles.
                                    ActivityList.this.removeDialog(9);
                                }
                            });
                    builder.setItems(undoManager.getSnapshotTitles(this),
                            new DialogInterface.OnClickListener() {
                                // This id is the tapped row of the snapshot list and hides the
                                // dialog id of onCreateDialog. It is final so the OK button
                                // reverts the same entry the message names.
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
                                                            undoManager.takeSnapshot2(outline.getFullList(), false, 10);
                                                            // id is a position in the title list this dialog was
                                                            // built with. Removing dialog 9 on every exit
                                                            // rebuilds that list before the next choice.
                                                            ArrayList snapshotActivities = undoManager.popSnapshotActivities(id);
                                                            outline.setFullList(snapshotActivities, listKind);
                                                            adapter.notifyDataSetChanged();
                                                            dataChanged = true;
                                                            // Dialog 9 is cached after its first showing.
                                                            // Removing it makes the next request rebuild the
                                                            // title list, so it includes the snapshot taken just
                                                            // above.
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
                    Toast.makeText(getApplicationContext(), getString(R.string.onlyInProVersion), Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
        // Reached for ids outside 1 to 9 and for id 9 when the check fails. Null means no dialog
        // is created.
        return null;
    }

}
