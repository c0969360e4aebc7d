package at.outliner;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import app.util.AppUtil;

public class ActivityList extends AppCompatActivity {
	
	private ActivityHolder outline;
	private Integer listKind;
	TextView titleView;
	private OutlineSettings settings;
	private int intentionPos;
	private int rowId;
	private int maxDepth;
	private ArrayList items = null;
	private int fontSizeLevel;
	
	private boolean tasksLevelRestriction; // restricts number of levels in google tasks to 2
	
	private boolean inReorderMode;
	private boolean isSyncing;
	private boolean isDirty;
	
	private EditText editText; // the edittext of an activity, if one exists (if edit mode is active)
	private boolean hasFocusedEdit;
	
	private boolean contextMenuOpen;   // true if a contextmenu is open
	boolean contextMenuDisabled;
	
	private View contextView;

	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// When disabled, return before super so no menu is built and contextMenuOpen stays
		// unchanged.
		if (contextMenuDisabled) return;
		super.onCreateContextMenu(menu, v, menuInfo);
		Log.i("outliner.ActivityList", "onCreateContextMenu()");
		// Drop focus from an open edit field before the menu appears.
		if (editText != null) editText.clearFocus();
		contextMenuOpen = true;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// Position is an index among visible items; it is final so the dialog's click listener can
		// use it later.
		final int position = info.position;
        
        menu.setHeaderTitle(outline.getVisibleActivity(position).getActivityName());
       
        // list kinds 3 and 4 show the item context menu
        if (listKind == 3 || listKind == 4)  {
        // Item ids identify the chosen action, so keep each id unique within this menu.
        menu.add(0, 9, 0, getText(R.string.edit));
        menu.add(0, 10, 0, getText(R.string.subtree));
        menu.add(0, 5, 0, "+ " + getText(R.string.addPreviousSibling));
        menu.add(0, 6, 0, "+ " + getText(R.string.addSibling));
        // With the level restriction on and google tasks sync, add child is offered only for items
        // at intentionPos 0 or 1.
        if (!tasksLevelRestriction || !settings.getSyncType().equals("googleTasks")
				|| outline.getVisibleActivity(position).getIntentionPos() < 2)
            menu.add(0, 7, 0, "   + " + getText(R.string.addChild));
        
            // Each move entry is added only when the call returns true for this position.
            if (outline.moveUpVisible(position, true))
                menu.add(0, 1, 0, "^ " + getText(R.string.moveUp));
            if (outline.moveDown(position, true))
                menu.add(0, 2, 0, "v " + getText(R.string.moveDown));    
            if (outline.outdent(position, true))
                menu.add(0, 3, 0, "< " + getText(R.string.moveLeft));
            if (outline.indent(position, true, tasksLevelRestriction))
                menu.add(0, 4, 0, "> " + getText(R.string.moveRight)); 
        
        // Null is checked before length; the entry appears only for a non-empty note.
        if (settings.isShowNotes() && outline.getVisibleActivity(position).getActivityNote() != null 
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
             // The breadcrumb takes the full index, so the visible position is converted first.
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
                    	// Without the verified package, show a toast and leave without jumping.
                    	if (!AppUtil.verifyPackage("at.ff.outliner", ActivityList.this, false)) {
                            Toast.makeText(getApplicationContext(), getString(R.string.onlyInProVersion), Toast.LENGTH_LONG).show();
 	                  	  return;
                    	}                      
                    	// The item is looked up again by position when the button is clicked.
                    	ActivityItem selectedItem = outline.getVisibleActivity(position);            
                    	// go directly to list activity
                    	Intent searchIntent = new Intent(getApplicationContext() , ActivityList.class);
            			// CLEAR_TOP reuses an ActivityList already in the back stack and clears
            			// the activities above it.
            			searchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            			searchIntent.putExtra("outline_id", selectedItem.getOutlineId());
            			searchIntent.putExtra("searchedActivityId", selectedItem.getRowId());
            			searchIntent.putExtra("searchString", selectedItem.getActivityName());
            			// Kind 3 opens the target in the item list with its context menu.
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


}
