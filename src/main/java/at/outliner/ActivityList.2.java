package at.outliner;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.IBinder;
import android.util.Log;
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
import androidx.appcompat.widget.j1_2;

import app.util.AppUtil;
import com.google.android.material.snackbar.Snackbar;
import com.mobeta.android.dslv.DragSortListView;
import java.util.ArrayList;

/**
 * 	Activity that shows the list of activities of an outline.
 */
public class ActivityList extends AppCompatActivity { 
	
	Context context;
    private SnapshotManager undoManager;
	private ArrayList items = null;
	private SharedPreferences prefs;	
	TextView titleView;

    /**
     * Static so that a subtree cut or copied in one outline's list can be pasted in another
     * instance of this activity.
     */
    public static ArrayList globalCopyPasteList; 
    public static Boolean globalIsCut; 
    public static ActivityItem globalActivity;
    
    private boolean activityResultSet;
    private boolean editingMode;
    private boolean wrapText;	
    private boolean isLocked;
    private boolean isDirty;
    boolean hideCompleted;
    private boolean	expandAll;
    private boolean collapsedView;    
    private boolean moveMode;
    private boolean hasFocusedEdit;
    private boolean dataChanged;
    private boolean confirmDelete;
    private boolean	addAtTop;
    private boolean	tasksLevelRestriction;
	private int firstVisible; 
	private int lastVisible;
	private int fontSizeLevel;
	private int indentWidth2;
	private int checkBoxSpacing;
	private InputMethodManager inputMethodManager;
	private Intent pendingIntent;
	private static int globalPosition;
	public static Boolean autoSaveEnabled = Boolean.FALSE;

	private ActivityList activity;
	private ActivityListAdapter adapter;
	private OutlineSettings settings;
	private ActivityHolder outline;
    private Integer listKind;	

	private String colorScheme;
	private String lastAction;

	// move mode
	private Integer selectedPosition;
    public Long outlineId;

	private EditText editText;
    private DragSortListView.j_2 dragListener;

    // ui elements
    ProgressBar progressBar;

	private ImageButton moveUpButton;
	private ImageButton moveDownButton;
	private ImageButton cutButton;
	private ImageButton copyButton;
	private ImageButton doneButton;
	private ImageButton addButton;

	private ImageButton addButton2;
	private ImageButton deleteButton;	
    private LinearLayout buttonBar;
    private LinearLayout zoomBar;
    private TextView zoomBarText;
    private ImageView zoomBarIcon;

	private Snackbar snackbar;
    boolean contextMenuDisabled;
       
	/**
	 * Service that only logs its lifecycle. It cannot be bound (onBind returns null) and is not
	 * restarted after being killed (START_NOT_STICKY).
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
	    
	    @Override public int onStartCommand(Intent intent, int flags, int startId) {
	    	return Service.START_NOT_STICKY;
    	}
	}	
	/**
	 * Finds the move-mode buttons and builds their icons. Each handler first checks that
	 * selectedPosition is a valid visible index.
	 */
	private void initButtonBar() {
		
		buttonBar = (LinearLayout) findViewById(R.id.buttonBar);
		addButton2 = (ImageButton) findViewById(R.id.moveLeftButton);
		deleteButton = (ImageButton) findViewById(R.id.moveRightButton);
		moveUpButton = (ImageButton) findViewById(R.id.moveUpButton);
		moveDownButton = (ImageButton) findViewById(R.id.moveDownButton);

		cutButton = (ImageButton) findViewById(R.id.contentCutButton);
		copyButton = (ImageButton) findViewById(R.id.contentCopyButton);
		doneButton = (ImageButton) findViewById(R.id.contentPasteButton);

		addButton = (ImageButton) findViewById(R.id.addIcon);
		addButton.setAlpha(200);
		
		// Cut, copy and paste buttons are shown only when this package check passes.
		if(AppUtil.verifyPackage("at.ff.outliner", this, false)) {
			cutButton.setVisibility(View.VISIBLE);
			copyButton.setVisibility(View.VISIBLE);
			doneButton.setVisibility(View.VISIBLE);
		} else {
			cutButton.setVisibility(View.GONE);
			copyButton.setVisibility(View.GONE);
			doneButton.setVisibility(View.GONE);
		}
				
		// The themed arrow drawable is resolved once and the TypedArray is recycled right after
		// the resource id is read.
		TypedArray a = getTheme().obtainStyledAttributes(new int [] { R.attr.themed_arrow_right_drawable } );
		Bitmap b = BitmapFactory.decodeResource(getResources(), a.getResourceId(0, 0));
		a.recycle();
		
		// One right-arrow bitmap serves four buttons. Rotating by 180 gives left, -90 gives up and
		// 90 gives down.
		Matrix flip = new Matrix();
		flip.preRotate(180.0f);
        final Bitmap bitmap1 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), flip, true);
        addButton2.setImageBitmap(bitmap1);			

		Matrix flip2 = new Matrix();		
		flip2.preRotate(-90.0f);
        final Bitmap bitmap2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), flip2, true);
        moveUpButton.setImageBitmap(bitmap2);			
				
		Matrix flip3 = new Matrix();		
		flip3.preRotate(90.0f);
        final Bitmap bitmap3 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), flip3, true);
        moveDownButton.setImageBitmap(bitmap3);	
        	        
        addButton2.setOnClickListener(new View.OnClickListener() { // outdent
			@Override
			public void onClick(View v) {
    			if (selectedPosition < 0 || selectedPosition  >= outline.getVisibleList().size()) return ;
    			
    			// The row id is taken before the edit because the row's visible position can
    			// shift; the loop after a successful outdent finds the row again by this id.
    			final long rowId = ((ActivityItem) outline.getVisibleList().get(selectedPosition)).getRowId();
    			// The parent is looked up before the outdent, because afterwards the row hangs
    			// under a different parent. The old parent's finished state is updated from this
    			// index.
    			int parentPos = outline.findParent(outline.toFullIndex(selectedPosition));
    			
    			// The snapshot is taken before the change and even when outdent returns false, so
    			// undo always restores the state seen before the click.
    			undoManager.takeSnapshot2(outline.getFullList(), true, 1);
    			if(outline.outdent(selectedPosition, false)) {
    				setEditMode(moveMode);
    				
    				if (settings.isAutoFinishBranch() && parentPos >= 0)
    					outline.setFinished(parentPos,false,true);

    				adapter.notifyDataSetChanged();
    				dataChanged = true;
    				
    			    for(int p=selectedPosition;p<outline.getVisibleList().size();p++) {
        	        	if(((ActivityItem) outline.getVisibleList().get(p)).getRowId() ==  rowId ) {
        	        		selectedPosition = p;
        	    			setEditMode(moveMode);
        					break;
        	        	}   			    	
    			    }    	    
    				
    			    keepSelectionVisible();
    			}
			}				
 		});	
        
        deleteButton.setOnClickListener(new View.OnClickListener() { // indent 
			@Override
			public void onClick(View v) {

    			if (selectedPosition < 0 || selectedPosition >= outline.getVisibleList().size()) return;    			
    			
    			final long rowId = ((ActivityItem) outline.getVisibleList().get(selectedPosition)).getRowId();
    			
    			undoManager.takeSnapshot2(outline.getFullList(), true, 1);
    			if(outline.indent(selectedPosition, false, tasksLevelRestriction)) {
    				setEditMode(moveMode);

    				if (settings.isAutoFinishBranch())
    					outline.setFinished(outline.toFullIndex(selectedPosition),true,true);    					
    				
    				adapter.notifyDataSetChanged();
    				dataChanged = true;
    			    
    			    for(int p=selectedPosition;p<outline.getVisibleList().size();p++) {    			        
        	        	if(((ActivityItem) outline.getVisibleList().get(p)).getRowId() ==  rowId ) {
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
    			
    			final long rowId = ((ActivityItem) outline.getVisibleList().get(selectedPosition)).getRowId();
    			
    			undoManager.takeSnapshot2(outline.getFullList(), true, 1);
    			if(outline.moveUpVisible(selectedPosition, false)) {
    				setEditMode(moveMode);
    				adapter.notifyDataSetChanged();
    				dataChanged = true;
    				
    			    // Moving up can only place the row at or above its old index, so the search
    			    // runs backwards from there.
    			    for(int p=selectedPosition;p>=0;p--) {
        	        	if(selectedPosition < outline.getVisibleList().size() && ((ActivityItem) outline.getVisibleList().get(p)).getRowId() ==  rowId) {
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
    			
    			final long rowId = ((ActivityItem) outline.getVisibleList().get(selectedPosition)).getRowId();
    			
    			undoManager.takeSnapshot2(outline.getFullList(), true, 1);
    			if(outline.moveDown(selectedPosition, false)) {
    				setEditMode(moveMode);
    				adapter.notifyDataSetChanged();
    				dataChanged = true;

    			    // Moving down can only place the row at or below its old index, so the search
    			    // runs forward.
    			    for(int p=selectedPosition;p<outline.getVisibleList().size();p++) {
        	        	if(selectedPosition < outline.getVisibleList().size() && ((ActivityItem) outline.getVisibleList().get(p)).getRowId() ==  rowId) {
        	        		selectedPosition = p;
        	    			setEditMode(moveMode);		
        					break;
        	        	}   			    	
    			    } 
    			    
    			    keepSelectionVisible();
    			}				
			}				
 		});
        
        j1_2.a(cutButton,context.getResources().getStringArray(R.array.actionSubtreeArray)[0]);
        cutButton.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
    			if (selectedPosition < 0 || selectedPosition >= outline.getVisibleList().size()) {
    				Toast.makeText(getApplicationContext(), getString(R.string.moveModeNoActivitySelected), Toast.LENGTH_LONG).show();
    				return;
    			}
                // The subtree is captured before deleteActivity removes it. It is also written to
                // preferences, so a later paste can read it back when the static list is null.
                globalCopyPasteList = outline.getVisibleSubtree(selectedPosition);
                saveCopyPasteList(false);
                
    			int parentPos = outline.findParent(outline.toFullIndex(selectedPosition));
    			
                undoManager.takeSnapshot2(outline.getFullList(), true, 7);
    			outline.deleteActivity(selectedPosition, true);
    			
    			if (settings.isAutoFinishBranch() && parentPos >= 0)
    				outline.setFinished(parentPos,false,true);

    			globalIsCut = true;
				// The source outline's rich-text setting is stored here. Paste compares it with
				// the target's setting to decide whether notes need converting.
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
  
        j1_2.a(copyButton,context.getResources().getStringArray(R.array.actionSubtreeArray)[1]);
        copyButton.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
    			if (selectedPosition < 0 || selectedPosition >= outline.getVisibleList().size()) {
    				Toast.makeText(getApplicationContext(), getString(R.string.moveModeNoActivitySelected), Toast.LENGTH_LONG).show();
    				return;
    			}
                globalCopyPasteList = outline.getVisibleSubtree(selectedPosition);
                globalIsCut = false;
				autoSaveEnabled = settings.isRichText();
    		}				
		});	
        
        j1_2.a(doneButton,context.getResources().getStringArray(R.array.actionSubtreeArray)[2]);
        doneButton.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
    			if (selectedPosition < 0 || selectedPosition >= outline.getVisibleList().size()) {
    				Toast.makeText(getApplicationContext(), getString(R.string.moveModeNoActivitySelected), Toast.LENGTH_LONG).show();
    				return;
    			}
    			// The static list is null when nothing was copied or cut in this process. In that
    			// case the copy kept in preferences is used instead.
    			if (globalCopyPasteList == null) restoreCopyPasteList();
                // The stored copy is removed on every paste attempt, so the preference copy serves
                // at most one paste. The static list stays in place for further pastes.
                saveCopyPasteList(true);
    			    			
    			if (globalCopyPasteList!= null) {
    				// Notes are converted only when source and target differ in rich-text setting:
    				// html to text for a plain target, text to html for a rich one.
    				if(autoSaveEnabled && !settings.isRichText()) outline.convertNotes(globalCopyPasteList,"html_to_txt"); 
    				if(!autoSaveEnabled && settings.isRichText()) outline.convertNotes(globalCopyPasteList,"txt_to_html");
    					
                    undoManager.takeSnapshot2(outline.getFullList(), true, 8);
    				// pasteActivities returns a full-list index. It is converted to a visible
    				// index before it becomes the selection.
    				int	newPos = outline.pasteActivities(selectedPosition, globalCopyPasteList, false, true);
    				// After a paste globalIsCut is null. True means the list came from a cut,
    				// false from a copy.
    				globalIsCut = null;
    				if (settings.isAutoFinishBranch())
    					outline.setFinished(newPos,true,true);
    				// With the Google Tasks level restriction, pasted rows may be nested too deep.
    				// The toast appears only when flattenIntentions reports a change.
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
				// A click inserts at -1 when addAtTop is set and at -2 otherwise. A long press
				// uses the opposite value.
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
	 * Sets up the bar shown while zoomed into a subtree. Closing it clears the zoom root and hides
	 * the bar. The visible list must be rebuilt before the adapter is notified, or the list keeps
	 * showing only the subtree.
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
				outline.setZoomRoot(null);
				zoomBarText.setText("");
				zoomBar.setVisibility(LinearLayout.GONE);
            	outline.refreshVisibleList();
				adapter.notifyDataSetChanged();
			}
        });   
    }
    
	private void restoreCopyPasteList(){
		Log.i("outliner.ActivityList","restoreGlobalCopyPasteList");

		globalCopyPasteList = (ArrayList) AppUtil.deserialize(prefs.getString("globalCopyPasteList", null));
	}    

	/**
	 * A null list or removeAll true deletes the stored entry; otherwise the list is serialized
	 * into preferences.
	 */
	private void saveCopyPasteList(Boolean removeAll) {		
		SharedPreferences.Editor	editor = prefs.edit();
		if(globalCopyPasteList != null && !removeAll) {
			editor.putString("globalCopyPasteList", AppUtil.serialize(globalCopyPasteList));
		} else {
			editor.remove("globalCopyPasteList");
		}
    	// commit writes synchronously, so the stored state is settled before the caller continues.
    	editor.commit();
	}
	
	private void saveLastOpenedOutline2() {		

		// Nothing is recorded without settings, for an outline whose open flag is "hide", or for
		// the inbox outline.
		if (settings == null || settings.getOpenFl().equals("hide") || prefs.getLong("inboxOutlineId", -1) == outlineId) return;
		
    	SharedPreferences.Editor editor = prefs.edit();
		long lastOpenedOutline1 = prefs.getLong("lastOpenedOutline1", -1);
		long lastOpenedOutline2 = prefs.getLong("lastOpenedOutline2", -1);		

		// Two-slot recent list. Opening 7 when the slots hold 5/3 gives 7/5. An id already in
		// either slot leaves both unchanged. A slot value of -1 (empty) is never shifted into slot
		// 2.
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
		// Outlines other than id 1 with more than 10 rows refuse new rows once the evaluation
		// check fails. This returns before any undo snapshot is taken.
		if (settings.getOutlineId() != 1 && outline.getFullList().size() > 10 && AppUtil.isEvaluationPeriodOver(this)) { 
			runOnUiThread(new Runnable() {
				 @Override
				 public void run() { 
	     			Toast.makeText(ActivityList.this, "Sorry, running out of Activities", Toast.LENGTH_LONG).show();
				 }
			}); 
			return;
		}

        undoManager.takeSnapshot2(outline.getFullList(), true, 12);
		
		// createActivity returns a full-list index. Every visible-list access below goes through
		// toVisibleIndex.
		int	newPos = outline.createActivity(pos, mode);
		
		// set activity name and body		    		
		outline.getVisibleActivity(outline.toVisibleIndex(newPos)).setActivityName(activityName);					
		outline.getVisibleActivity(outline.toVisibleIndex(newPos)).setActivityNote(activityBody);
		// A collapsed insert in "after" mode is indented one level right after creation.
		if(collapsed && mode.equals("after")) {
			outline.indent(outline.toVisibleIndex(newPos), false, tasksLevelRestriction);
		}
		
		// update the screen				    	 
		adapter.notifyDataSetChanged();
		
		// open ActivityEdit for the new activity		
		if(openActivityEdit) {    		
			// -1 clears the move-mode selection before the edit screen opens.
			selectedPosition = -1; // disable move mode
			setEditMode(moveMode);

			activityResultSet = true;
			collapsedView = true;
			globalPosition = outline.toVisibleIndex(newPos);
			try {
				// The edit screen gets a clone held in a static field, so the row in the list is
				// not changed by the edit itself.
				globalActivity = (ActivityItem) outline.getVisibleActivity(globalPosition).clone();
			} catch (CloneNotSupportedException e1) {
				e1.printStackTrace();
			}
			Intent dialogIntent = new Intent(ActivityList.this, ActivityEdit.class);
			dialogIntent.putExtra("insertEditFl", "global_insert");
			dialogIntent.putExtra("syncFl", settings.getSyncFl());
			dialogIntent.putExtra("isRichText", settings.isRichText());
			dialogIntent.putExtra("isTasksLevelRestriction", tasksLevelRestriction);
			// The dummy service is started just before the edit activity.
			startService(new Intent(ActivityList.this, ActivityListDummyServiceEdit.class));
			startActivityForResult(dialogIntent, 1);
			
    		// The row above the new one is scrolled to the top so the new row shows below it. A
    		// new row at index 0 scrolls to the top instead.
    		if(newPos < 1) getListView().setSelection(0); 
    		else getListView().setSelection(outline.toVisibleIndex(newPos)-1);
			
		}
	}
	
	/**
	 * List kinds 3 to 6 add a bracketed suffix; any other kind leaves a single space. Kind 4 gives
	 * the outline label, " (", the due label, ") " and the outline name.
	 */
	public String buildTitle() {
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
}
