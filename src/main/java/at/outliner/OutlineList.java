/*
 * Shows the outlines stored in TreepadDatabase as a drag-sortable list. A tap opens an outline's
 * activity list, and a long press offers edit, delete, duplicate and launcher-shortcut actions.
 * Loading goes through FillDataTask: fillData reloads fullList on the UI thread, then a background
 * step counts each outline's activities, both while holding the shared static lock; the adapter
 * then redraws from that same fullList. onResume rereads preferences and starts either a Google
 * Tasks sync or a plain refresh, while onPause saves the scroll position, rebuilds dynamic
 * launcher shortcuts and notifies the widget. Static helpers create the notification channels, set
 * a daily 2 AM alarm, and post one due-activities notification per outline, the latter run by
 * OutlineListNotificationWorker.
 */
package at.outliner;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.core.view.MenuItemCompat;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import at.ff.outliner.widget.WidgetCompactProvider;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.util.AppUtil;

public class OutlineList extends AppCompatActivity {

		/**
		 * Builds each row from the OutlineSettings at that position in the list given to the
		 * constructor, which is fullList. Styling reads the activity's fontSize,
		 * showActivityCount, sortOrder and filterOutlinesHashTags, so those must be current before
		 * notifyDataSetChanged is called.
		 */
		class OutlineAdapter extends ArrayAdapter {
	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
              // the list may still be filled in the background, wait a few seconds
              if (position+1 > getCount()) {
                  // Waits in up to five one-second rounds for FillDataTask to supply the row:
                  // rounds 0 to 4 each sleep and stop as soon as position fits within getCount(),
                  // and reaching i == 5 means five seconds passed, so the row is left blank.
                  // Example: position 7 with a count of 3 that grows to 12 during the second sleep
                  // breaks out at i == 1.
                  for (int i = 0; i <= 5; i++) {
                      if (i == 5) {
                         Log.e("outliner.OutlineList", "getView(), give up, waited too long for filled fullList");
                         return null;  // leave blank
                      }
                      Log.i("outliner.OutlineList", "getView, wait for filled fullList ...");
                      try {
                         Thread.sleep(1000);
                      } catch (InterruptedException e) {
                         e.printStackTrace();
                      }
                      if (position+1 <= getCount()) break;
                  }
              }
	            // The cast holds because the constructor only accepts a list of OutlineSettings.
	            OutlineSettings o = (OutlineSettings) this.getItem(position);
	            
	            LayoutInflater inflater = getLayoutInflater();
	            View row;    
	            // A fresh row is inflated on every call, so no visibility change made below
	            // carries over to another outline's row.
	            row = inflater.inflate(R.layout.outline_row, parent, false);
	            
	            TextView itemText = (TextView) row.findViewById(R.id.outlineName);
	            ImageView imgIcon = (ImageView) row.findViewById(R.id.outlineSyncIcon);
	            TextView nrText =(TextView) row.findViewById(R.id.nrOfActivities);
	            ImageView dragHandle = (ImageView) row.findViewById(R.id.outline_drag_handle);

	            itemText.setText(o.getOutlineName());
	            itemText.setTextSize(fontSize);
	            // Any sync flag other than "-" shows the icon. Exactly "googleTasks" and any flag
	            // containing "DropBox" swap in their own picture, while other flagged values keep
	            // the layout's default image.
	            if  (!o.getSyncFl().equals("-")) {
	            	imgIcon.setVisibility(View.VISIBLE);	            	
	            }
	            if  (o.getSyncFl().equals("googleTasks")) {
	            	Drawable drawable = getResources().getDrawable(R.drawable.ic_google_grey600_48dp);
	            	imgIcon.setImageDrawable(drawable);
	            }
		    	if  (o.getSyncFl().contains("DropBox")) {
		    		Drawable drawable = getResources().getDrawable(R.drawable.ic_dropbox_grey);
		    		imgIcon.setImageDrawable(drawable);
		    	}
	            // FillDataTask stores the count of all activities in lastSelectionIndex and the
	            // due count in lastRowCount, so the two lines read total above due. At fontSize 15
	            // or less (a stored preference of 13 or less, since onResume adds 2) the counts
	            // drop to size 9.
	            if (showActivityCount == true) {
	    	            	nrText.setVisibility(View.VISIBLE);
	    	            	String s =  o.getLastSelectionIndex() + "\n" + o.getLastRowCount();
	    	            	nrText.setText(s);
	    	    	        if (fontSize <= 15) nrText.setTextSize(9);
	            }

	        // The drag handle appears only in manual order with no hashtag filter, because a drop
	        // renumbers only the rows in fullList, and under a filter those are a subset of all
	        // outlines.
	        if (sortOrder.equals("manual")) {
				  dragHandle.setVisibility(View.VISIBLE);
				  if (filterOutlinesHashTags.length() > 0) {
					  dragHandle.setVisibility(View.GONE);
				  }
			  }
	            
	            return(row);
	        }           
	        
	        /**
	         * The adapter keeps this list object itself, so refreshes must keep filling the same
	         * fullList instance; assigning another list to fullList would leave the adapter on the
	         * old one.
	         */
	        OutlineAdapter(ArrayList<OutlineSettings> outlineList) {
	            super(OutlineList.this, R.layout.outline_row, outlineList);
	        }
	        
	    }

  /**
   * The drag-sort list view, also returned by getListView; the scroll save and restore methods
   * check it for null before use.
   */
  private DragSortListView m_mylist;

  /**
   * Moves the outline at from to index to and saves the new order. Inserting before removing
   * shifts indices, hence the +1 offsets. With [A,B,C,D], from 1 to 3 adds B at 4 giving
   * [A,B,C,D,B], then removes index 1 giving [A,C,D,B]. From 3 to 1 adds D at 1 giving
   * [A,D,B,C,D], then removes index 4 giving [A,D,B,C].
   */
  private final DragSortListView.DropListener controller_onDrop = new DragSortListView.DropListener() {
          @Override
          public void drop(int from, int to)
          {
              Log.i("outliner.OutlineList", "onDrop(): move Outline from / to " +from + "/" + to);
              saveLastVisiblePosition();
              if (from < to) {
                 fullList.add(to + 1, fullList.get(from));
                 fullList.remove(from);
              } else {
                 fullList.add(to, fullList.get(from));
                 fullList.remove(from + 1);
              }
              // Every row is renumbered from 10 upward in its new order (four outlines get 10, 11,
              // 12, 13), and the whole list is written back in one updateOutlineSortNr call before
              // the redraw.
              for (int i = 0; i < fullList.size(); i++) {
                   fullList.get(i).setSortNr(i + 10);
              }
              m_dbHelper.updateOutlineSortNr(fullList);
              m_adapter.notifyDataSetChanged();
          }
      };

    /**
     * Scroll speed while a dragged row is inside the list's scroll region, with w the relative
     * position in that region and t unused. x is half of dpToPx(1), so with dpToPx(1) = 2 and x =
     * 1: w 0.95 gives 2.85, w 0.85 gives 1.7 and w 0.5 gives 0.5.
     */
    private final DragSortListView.DragScrollProfile ssProfile = new DragSortListView.DragScrollProfile() {
		@Override
		public float getSpeed(float w, long t) {
			final float x = 0.5f*(AppUtil.dpToPx(getApplicationContext(), 1));
			if (w > 0.9f)
				return w*x*3;
			else {
				if (w > 0.8f)
					return w*x*2;
				else
					return w*x;
			}
		}
	};
	
    /**
     * Created in onCreate. It handles drag-sorting from the row handle and is also the gesture
     * listener of mGestureDetector.
     */
    private DragSortController m_controller;

    // Context menu entrys
    private static final int MENU_ADD_LAUNCHER = Menu.FIRST + 3;
    /**
     * The ids come to MENU_ADD_LAUNCHER = 4, MENU_ACTIVITY = 5 and MENU_DUPLICATE_OUTLINE = 9.
     * They sit beside the literal Menu.FIRST + 1 (delete) and Menu.FIRST + 2 (configure) that
     * onCreateContextMenu and onContextItemSelected also use.
     */
    private static final int MENU_ACTIVITY = Menu.FIRST + 4;
    private static final int MENU_DUPLICATE_OUTLINE = Menu.FIRST + 8;


    private SharedPreferences sharedPref;
	  /**
	   * Used only until onResume, which sets it to the stored preference plus 2.
	   */
	  private int fontSize = 20;

	  /**
	   * Stays null until the very end of onCreate, after the touch listener is installed; the
	   * controller's onTouch catches the exception if a touch arrives earlier.
	   */
	  private GestureDetector mGestureDetector = null;

	private TreepadDatabase m_dbHelper;

	/**
	 * Set to this activity at the start of onCreate. The background tasks and updateShortcuts rely
	 * on it for strings, Toasts and runOnUiThread.
	 */
	Context context;
	private OutlineAdapter m_adapter;
	/**
	 * The rows on screen, in display order. fillData fills it, fillNrOfActivities adds counts, the
	 * drop listener reorders it, and click and context-menu handlers index it by list position.
	 */
	private ArrayList<OutlineSettings> fullList = new ArrayList<OutlineSettings>();
	/**
	 * The first visible row, persisted as lastVisiblePositionOutlineList so the scroll position
	 * outlives the activity.
	 */
	private int lastVisiblePosition = 0;

	/**
	 * The outline last opened by tapping a row. onActivityResult reopens this outline when an
	 * activity list returns a list kind.
	 */
	private long currentOutlineId;
	/**
	 * Read from sortOrderOutlineList in onCreate and onResume. "manual" shows drag handles, and
	 * any value other than "alphabetic" turns fast scroll off.
	 */
	private String sortOrder = "alphabetic";

	private boolean showHiddenOutlines = false;
  private boolean useGoogleTasksSync = false;
	private boolean showActivityCount = true;

	/**
	 * Set when startActivityList starts Dropbox OAuth, so the next onResume completes the
	 * authentication once and clears it.
	 */
	private boolean switchTasksAuthentication = false;
  private TextView filterOutlinesHashTagsText;
	/**
	 * The hashtag filter: empty means none, "-" means outlines without a hashtag, and otherwise
	 * each chosen tag followed by a space, e.g. "#home #work ". It is stored under
	 * filterOutlinesHashTags and passed to fetchVisibleOutlines.
	 */
	public String filterOutlinesHashTags = "";

	/**
	 * A static monitor shared by every instance. FillDataTask holds it while fillData reloads
	 * fullList and again while fillNrOfActivities counts, so a reload and a counting pass never
	 * overlap.
	 */
	public static final SyncLock lock = new SyncLock();
	/**
	 * An empty type whose only use is to serve as the lock object.
	 */
	static class SyncLock {
	}

	/**
	 * Adds nothing to the saved state; the scroll position survives through preferences via
	 * saveLastVisiblePosition instead.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Rebuilds the dynamic launcher shortcuts from preferences. The inbox outline gets two: add
	 * via ACTION_SEND (rank 10) and open via ACTION_VIEW (rank 9). The two last-opened outlines
	 * get one each (ranks 5 and 4). setDynamicShortcuts replaces the earlier set entirely, so an
	 * outline skipped here loses its shortcut. Called from onPause.
	 */
	@TargetApi(Build.VERSION_CODES.N_MR1)
	private void updateShortcuts() {
		List<ShortcutInfo> shortcutList = new ArrayList<>();

    // ShortcutManager exists only from API 25 (N_MR1), so older devices return before any system
    // call.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) return;
		    sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		    ShortcutManager shortcutManager = (ShortcutManager) getSystemService(SHORTCUT_SERVICE);
		    
		    // Dynamic Shortcuts
		    // Add Activity to Inbox
            long inboxOutlineId = sharedPref.getLong("inboxOutlineId", -1);
            OutlineSettings inboxOutline = m_dbHelper.getOutline(inboxOutlineId);
		    // Both inbox shortcuts need a stored id, an existing row and a non-empty name. A
		    // missing preference key yields -1, which already fails the first test.
		    if (inboxOutlineId > -1 && inboxOutline != null && inboxOutline.getOutlineName().length() > 0) {
        		final Intent shortcutSendIntent = new Intent(this,ActivityList.class); 
		        shortcutSendIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        shortcutSendIntent.setAction(Intent.ACTION_SEND);
		        shortcutSendIntent.putExtra("outline_id", inboxOutlineId );
		        shortcutSendIntent.putExtra(Intent.EXTRA_SUBJECT, " ");

              shortcutList.add(new ShortcutInfo.Builder(this, "shortcut_addActivityInbox")
							.setShortLabel(context.getString(R.string.shortcutAddToInbox))
							.setLongLabel(context.getString(R.string.shortcutAddToInbox))
                  .setIcon(Icon.createWithResource(getApplicationContext(), android.R.drawable.ic_menu_add))
							.setIntent(shortcutSendIntent)
                      .setRank(10)
				.build());

		        Log.i("outliner.OutlineList", "add new activity to inbox via dynamic shortcut: " + inboxOutlineId + " " + inboxOutline.getOutlineName());
		    }
            // Open Inbox outline-List
            if (inboxOutlineId > -1 && inboxOutline != null && inboxOutline.getOutlineName().length() > 0) {
                final Intent shortcutViewIntent = new Intent(this,ActivityList.class); 
                shortcutViewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                shortcutViewIntent.setAction(Intent.ACTION_VIEW);
                shortcutViewIntent.putExtra("outline_id", inboxOutlineId );

                shortcutList.add(new ShortcutInfo.Builder(this, "shortcut_inbox")
                        .setShortLabel(inboxOutline.getOutlineName())
                        .setLongLabel(inboxOutline.getOutlineName())
                        .setIcon(Icon.createWithResource(getApplicationContext(), R.mipmap.ic_launcher))
                        .setIntent(shortcutViewIntent)
                        .setRank(9)
                .build());

                Log.i("outliner.OutlineList", "set dynamic shortcut: " + inboxOutlineId + " " + inboxOutline.getOutlineName());                     
            }
            // Last opened Outline 1
            long lastOpenedOutline1 = sharedPref.getLong("lastOpenedOutline1", -1);
            OutlineSettings lastOpenedOutline1o = m_dbHelper.getOutline(lastOpenedOutline1);
            // Skipped when the id equals the inbox id, so the inbox never gets a third shortcut;
            // the same check applies to the second recent outline.
            if (lastOpenedOutline1 > -1 && lastOpenedOutline1 != inboxOutlineId && lastOpenedOutline1o != null && lastOpenedOutline1o.getOutlineName().length() > 0) {
                final Intent shortcutViewIntent = new Intent(this,ActivityList.class); 
                shortcutViewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                shortcutViewIntent.setAction(Intent.ACTION_VIEW);
                shortcutViewIntent.putExtra("outline_id", lastOpenedOutline1 );

                shortcutList.add(new ShortcutInfo.Builder(this, "shortcut_lastOpenedOutline1")
                        .setShortLabel(lastOpenedOutline1o.getOutlineName())
                        .setLongLabel(lastOpenedOutline1o.getOutlineName())
                        .setIcon(Icon.createWithResource(getApplicationContext(), android.R.drawable.ic_menu_recent_history))
                        .setIntent(shortcutViewIntent)
                        .setRank(5)
                .build());

                Log.i("outliner.OutlineList", "set dynamic shortcut1: " + lastOpenedOutline1 + " " + lastOpenedOutline1o.getOutlineName());              
            }
            // Last opened Outline 2
            long lastOpenedOutline2 = sharedPref.getLong("lastOpenedOutline2", -1);
            OutlineSettings lastOpenedOutline2o = m_dbHelper.getOutline(lastOpenedOutline2);
            if (lastOpenedOutline2 > -1 && lastOpenedOutline2 != inboxOutlineId && lastOpenedOutline2o != null && lastOpenedOutline2o.getOutlineName().length() > 0) {
                final Intent shortcutViewIntent = new Intent(this,ActivityList.class); 
                shortcutViewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                shortcutViewIntent.setAction(Intent.ACTION_VIEW);
                shortcutViewIntent.putExtra("outline_id", lastOpenedOutline2 );
                
                shortcutList.add(new ShortcutInfo.Builder(this, "shortcut_lastOpenedOutline2")
                        .setShortLabel(lastOpenedOutline2o.getOutlineName())
                        .setLongLabel(lastOpenedOutline2o.getOutlineName())
                        .setIcon(Icon.createWithResource(getApplicationContext(), android.R.drawable.ic_menu_recent_history))
                        .setIntent(shortcutViewIntent)
                        .setRank(4)
                        .build());
                     
                Log.i("outliner.OutlineList", "set dynamic shortcut2: " + lastOpenedOutline2 + " " + lastOpenedOutline2o.getOutlineName());
            }
            
            shortcutManager.setDynamicShortcuts(shortcutList); 
    }

	/**
	 * Reloads the visible outlines for the current sortOrder and hashtag filter, passing fullList
	 * in and assigning the result back. FillDataTask calls this while holding lock, and onCreate
	 * calls it directly before the adapter exists.
	 */
	private void fillData() {
		Log.i("outliner.OutlineList", "fillData()");

		fullList = m_dbHelper.fetchVisibleOutlines(fullList, sortOrder, filterOutlinesHashTags);
	}

	/**
	 * For each row, stores the count of all activities in lastSelectionIndex and of due activities
	 * in lastRowCount, which getView shows as two lines. This runs on a background thread; an
	 * exception for one row is logged and the loop goes on with the next row.
	 */
	private void fillNrOfActivities() {
		for (int index = 0; index < fullList.size(); index++) {
			try {
				fullList.get(index).setLastSelectionIndex(m_dbHelper.countActivities(fullList.get(index).getOutlineId(), "all"));
				fullList.get(index).setLastRowCount(m_dbHelper.countActivities(fullList.get(index).getOutlineId(), "due"));
			} catch (Exception e) {
				Log.e("outliner.OutlineList", "fillNrOfActivities(), fullList Empty in background tread ?", e);
			}

		}
	}

    /*
	 * Schedules the due notifications via WorkManager and
	 * sets the daily notification alarm.
	 */
	public static boolean scheduleDueNotifications(Context mContext){
        Log.i("outliner.OutlineList", "notify due, scheduled via workManager");

        // Cancelling the unique work before enqueuing with REPLACE drops any pending run, leaving
        // only this new request under that name. The daily alarm is then reset, and the method
        // reports true in every case.
        OneTimeWorkRequest noteDueWorkRequest =
                new OneTimeWorkRequest.Builder(OutlineListNotificationWorker.class)
                        .build();
        WorkManager wmng = WorkManager.getInstance(mContext);
        wmng.cancelUniqueWork("outlineListNotificationWorkRequest");
        wmng.enqueueUniqueWork("outlineListNotificationWorkRequest", ExistingWorkPolicy.REPLACE, noteDueWorkRequest);

        // Next time at 2 AM, repeat every 24 hours
        OutlineList.setNotificationSchedule(mContext);
        return true;
    }

	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		  super.onActivityResult(reqCode, resultCode, data);
		  // Menu.FIRST is 1. Cases 3 to 6 are list kinds used as request codes by
		  // startActivityList, 8 is the preferences screen, 9 is Google auth recovery, and 0 and
		  // 1 are the outline editor.
		  switch (reqCode) {
		  	case (Menu.FIRST + 2):
		  	case (Menu.FIRST + 3):
			case (Menu.FIRST + 4):
		  	case (Menu.FIRST + 5):
		  		Log.i("outliner.OutlineList", "onActivityResult: coming back from activityList " +reqCode+" "+resultCode);
	            // Activity lists return a list kind of 3 or more to ask to be reopened in that
	            // kind. RESULT_OK (-1) and RESULT_CANCELED (0) stay below 3 and simply return
	            // here. Passing showToast true skips the storage warning on the reopen.
	            if (resultCode >= 3) {
	            	// reopen the activity list with the view mode returned as result
	            	Log.i("outliner.OutlineList", "onActivityResult: restart activityList");
	  	        	startActivityList(currentOutlineId, resultCode, true);
	            }
		  		break;
		  	case (Menu.FIRST + 7):
				// When BackupRestore.restoreStarted is set, this list just finishes, and onDestroy
				// then clears the flag.
				if (BackupRestore.restoreStarted) {
					Log.i("outliner.OutlineList", "onActivityResult: coming back after a database restore");
					finish();
				} else {
					if (PreferencesEdit.themesChanged || PreferencesEdit.languageChanged) {
						// Both flags are cleared before restarting, so the new instance does not
						// restart again; the same Intent relaunches this screen with the new theme
						// or language.
						PreferencesEdit.themesChanged = false;
						PreferencesEdit.languageChanged = false;
						Intent sameIntent = getIntent();
						Log.i("outliner.OutlineList", "restart outlineList after isThemeChanged/isLanguageChanged");
						finish();
						startActivity(sameIntent);
					}
				}
		  		break;
		  	case 0:
		  	case (Menu.FIRST):  
                Log.i("outliner.OutlineList", "onActivityResult: coming back after an outline edit");
	            break;
		      case (Menu.FIRST + 8):  
		    	  //if googleTasksPermissions GoogleAuth Authentication fails
		    	  if (resultCode != RESULT_OK) {
		  			   // handle cancel
		      		   sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
	      			   // Any result other than RESULT_OK from the account recovery screen turns
	      			   // Google Tasks sync off, both in memory and in preferences, so the next
	      			   // onResume runs a plain refresh.
	      			   SharedPreferences.Editor editor = sharedPref.edit();
	      			   useGoogleTasksSync = false;
	      			   editor.putBoolean("useGoogleTasksSync", useGoogleTasksSync);
		  			   editor.commit();
		    	  }
		    	  break;
	   }
	}    
	
	/**
	 * Syncs Google Tasks lists in the background while the empty view shows a loading text, then
	 * always starts FillDataTask so the list reflects whatever the sync achieved.
	 */
	private class SyncGoogleTasksTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {       		
			TextView m_empty = (TextView) m_mylist.getEmptyView();
			m_empty.setText(getString(R.string.loadingPleaseWait));
			setProgressBarIndeterminateVisibility(true);
		}

		@Override
	    protected Boolean doInBackground(Void... param) {
			boolean success;
	   		GoogleTasksSync gtc = new GoogleTasksSync(context);
	   		try {
	   			// A UserRecoverableAuthIOException launches its recovery screen with request code
	   			// Menu.FIRST + 8, which onActivityResult handles. An IllegalArgumentException asks
	   			// the user, through Toasts posted to the UI thread, to re-enable Google Tasks
	   			// sync. Every failure yields false.
	   			success = gtc.syncTasksList();
	   		} catch (UserRecoverableAuthIOException e) {
	   			// let the user resolve the authentication problem
	   			startActivityForResult(e.getIntent(), Menu.FIRST + 8);
	   			success = false;
	   		} catch (IllegalArgumentException e) {
	   			((Activity) context).runOnUiThread(new Runnable() {
	         	  	    public void run() {
	         	  	    	Toast.makeText(context, "In Outliner's Settings, Synchronization " +
														"please uncheck Google Tasks Sync and recheck again.", Toast.LENGTH_LONG).show();
	         	  	    	Toast.makeText(context, "In Outliner's Settings, Synchronization " +
														"please uncheck Google Tasks Sync and recheck again.", Toast.LENGTH_LONG).show();
	         	  	    }
	   			});	
	   			Log.e("outliner.OutlineList", "syncGoogleTasks.getTasksList() failed, IllegalArgumentException");
	   			e.printStackTrace();
	      		success = false;
	   		} catch (Exception e) {
	   			Log.e("outliner.OutlineList", "syncGoogleTasks.getTasksList() failed");
	   			e.printStackTrace();
	   			success = false;
	   		}
	    	return success;	    	
	    }
	    
	    @Override
	    protected void onPostExecute(Boolean success) {
	    	TextView m_empty = (TextView) m_mylist.getEmptyView();
	    	m_empty.setText(getString(R.string.no_outlines));
			// With a filter active, the empty text also names it, e.g. the no-outlines text, a
			// blank line, then the filter hint and "#work ".
			if (filterOutlinesHashTags.length() > 0) m_empty.setText(m_empty.getText() + "\n\n" + getString(R.string.no_outlines_hashtag_filter)+ " " + filterOutlinesHashTags);
	    	setProgressBarIndeterminateVisibility(false);       				    	
   			(new FillDataTask()).execute();
	    }
	}	

    /**
     * Refreshes in three steps: onPreExecute reloads fullList on the UI thread, doInBackground
     * fills the per-outline counts, and onPostExecute redraws and restores the empty text. Holding
     * lock in both steps stops one task's reload from running while another task is still
     * counting.
     */
    private class FillDataTask extends AsyncTask<Void, Void, Boolean> {
    		
       	@Override
    	protected void onPreExecute() {
       		TextView m_empty = (TextView) m_mylist.getEmptyView();
       		m_empty.setText(getString(R.string.loadingPleaseWait));
        	setProgressBarIndeterminateVisibility(true);
     		synchronized(lock) {
     			// synchronized: load nrOfActivities in same loop tread
     			fillData();
     		}
		}
       	
        @Override
        protected Boolean doInBackground(Void... pararms) {
           	// With counting off, no database counts are made and the rows keep the counts they
           	// already had.
           	if (showActivityCount) {
                synchronized(lock) {
 		    	  fillNrOfActivities();
				} 		    	  
           	}
           	return true;
        }
        

        @Override
        protected void onPostExecute(final Boolean success) {
         	// doInBackground always returns true, so the redraw always happens.
         	if (success) {
         	  	m_adapter.notifyDataSetChanged();
         	}
        	TextView m_empty = (TextView) m_mylist.getEmptyView();
        	m_empty.setText(getString(R.string.no_outlines));
			if (filterOutlinesHashTags.length() > 0) m_empty.setText(m_empty.getText() + "\n\n" + getString(R.string.no_outlines_hashtag_filter)+ " " + filterOutlinesHashTags);
			setProgressBarIndeterminateVisibility(false);    
        }     
 
    }	


	/**
	 * Opens ActivityList for an outline, using the list kind as the request code so
	 * onActivityResult can tell activity lists apart. A negative listKind picks the outline's
	 * default kind when verifyPackage passes, or its last kind when that default is Menu.FIRST +
	 * 6; otherwise it uses kind 3. Example: default 7 with last 4 opens kind 4.
	 */
	public void startActivityList(long outlineId, int listKind, boolean showToast) {
    	// if listKind == -1, open with standardViewMode from
		// else chosen viewMode from displayList
        OutlineSettings s = m_dbHelper.getOutline(outlineId);
        if (s == null) {
        	Log.e("outliner.OutlineList", "startActivityList(), outline == null "+ outlineId);
        	Toast.makeText(OutlineList.this, "Outline not found.", Toast.LENGTH_LONG).show();
        	return;
        }
        AppUtil.verifyPackage("at.ff.outliner", this, true);
    	if (s.getSyncFl().matches(".*DropBox.*")) {
	    	// if dropBox sync is active, verify authorisation
	    	if (AppUtil.createDropboxClient("at.ff.outliner", this, false) == null) {
	            // A null client means Dropbox is not authorised yet, so OAuth is started.
	            // switchTasksAuthentication makes onResume finish the authentication, and this
	            // call returns without opening the list.
	            String APP_KEY = AppUtil.getDropboxAppKey("at.ff.outliner");
	            final DbxRequestConfig requestConfig = new DbxRequestConfig("outliner/1.0");
	            Auth.startOAuth2PKCE(this, APP_KEY, requestConfig);
				switchTasksAuthentication = true;
	    	  return;
	   	    }
    	}
    	
       	if (listKind < 0) {
       		if (AppUtil.verifyPackage("at.ff.outliner", getApplicationContext(), false)) {
           		listKind = s.getDefaultActivityListCode();
           		if (listKind == Menu.FIRST + 6) listKind = s.getLastActivityListCode();
       		} else {
       			listKind = 3;
       		}
       	}
        Intent j = new Intent(this,ActivityList.class); 
        j.putExtra("outline_id", outlineId);
        j.putExtra("listKindFl", listKind);

        // The storage warning is checked only for bonsaiUsb outlines on a first open; reopens from
        // onActivityResult pass showToast true and skip it.
        if (!showToast && s.getSyncFl().compareTo("bonsaiUsb") == 0) {
           // verify that external storage is mounted
            if (!android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                Toast.makeText(OutlineList.this, getString(R.string.doNotEditWithoutSdCard), Toast.LENGTH_LONG).show();
                Toast.makeText(OutlineList.this, getString(R.string.doNotEditWithoutSdCard), Toast.LENGTH_LONG).show();
                Toast.makeText(OutlineList.this, getString(R.string.doNotEditWithoutSdCard), Toast.LENGTH_LONG).show();
            }
        }
        startActivityForResult(j, listKind);

    }

    /**
     * Scrolls so the saved row sits at the top of the list; the position is 0 when nothing has
     * been saved yet.
     */
    public void restoreLastVisiblePosition() {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
 		    lastVisiblePosition = sharedPref.getInt("lastVisiblePositionOutlineList", 0);
		if (m_mylist == null) {
			Log.e("outliner.OutlineList", "restoreLastVisiblePosition(): listView == null");
			return;
		}
		m_mylist.setSelectionFromTop(lastVisiblePosition, 0);	 
		Log.i("outliner.OutlineList", "restoreLastVisiblePosition(): " + lastVisiblePosition);
    }

    public void saveLastVisiblePosition() {
        if (m_mylist == null) {
        	return;
        }
 		sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit(); 
        // Saves the index of the first visible row, which restoreLastVisiblePosition scrolls back
        // to the top.
        lastVisiblePosition = m_mylist.getFirstVisiblePosition();
        editor.putInt("lastVisiblePositionOutlineList", lastVisiblePosition);
	    // commit writes synchronously, so the position is stored before a drop or pause goes on.
	    editor.commit();
    }
	    
	/**
	 * Handles the long-press menu built in onCreateContextMenu. The menu position indexes fullList
	 * directly, so it must match the adapter's rows. The outline is reread from the database, and
	 * a null result means it no longer exists.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    final long outlineId = fullList.get(info.position).getOutlineId();
	    final OutlineSettings outline = m_dbHelper.getOutline(outlineId);
	    Intent j;
	    
    	switch	(item.getItemId()) {	

	    	// Deletion asks for confirmation first. For a Google Tasks outline with sync on, the
	    	// message also warns about the remote list. OK deletes the outline locally, refreshes
	    	// the list, and deletes the remote list whose id is the outline's sync info.
	    	case (Menu.FIRST + 1): 	  
			    if (outline == null) {
			       Toast.makeText(getApplicationContext(), "Trying to delete Outline: Outline not found.", Toast.LENGTH_LONG).show();
			       Log.e("outliner.OutlineList", "Trying to delete Outline: Outline not found. "+ outlineId);
			       return true;
			    }
				final AlertDialog deleteDialog = new AlertDialog.Builder(this).create();

				deleteDialog.setTitle(getText(R.string.menu_delete_outline) + " " + outline.getOutlineName());
				deleteDialog.setMessage(getText(R.string.dialog_reallyDeleteOutline));
				if (useGoogleTasksSync && outline.getSyncFl().matches("googleTasks")) {
					deleteDialog.setMessage(
							getText(R.string.dialog_reallyDeleteGoogleTasksList) +"\n"
							+ "\n" + getText(R.string.dialog_reallyDeleteOutline));
				}
				deleteDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.cancel),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						return;
					} });
				deleteDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.ok),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						m_dbHelper.deleteOutline(outlineId);
						(new FillDataTask()).execute();
						if (useGoogleTasksSync && outline.getSyncFl().matches("googleTasks")) {
							// Delete Outline on GoogleTasks
							(new DeleteGoogleTasksTask(outline.getSyncInfo())).execute();
						}
					} });
				deleteDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						return;
					} });
				deleteDialog.show();
				return true;
				
	    	case (Menu.FIRST + 2):
                // Opens OutlineEdit with request code Menu.FIRST, which onActivityResult only
                // logs; the refresh in onResume shows any changes.
                j = new Intent(this,OutlineEdit.class);
       		    j.putExtra("_id", outlineId);
                j.putExtra("filterOutlinesHashTags", filterOutlinesHashTags);
				startActivityForResult(j, Menu.FIRST); 
	        	return true;

	    	// Pins a home-screen shortcut whose id is the outline id, so pinning the same outline
	    	// again reuses that id. Any exception while building or requesting it shows a failure
	    	// Toast. This only works when verifyPackage passes.
	    	case MENU_ADD_LAUNCHER:	    		
         	   if (outline == null) {
	 			 Toast.makeText(getApplicationContext(), "Creating Launcher Shortcut: Outline not found.", Toast.LENGTH_LONG).show();
         		 Log.e("outliner.OutlineList", "Creating Launcher Shortcut: Outline not found. "+ outlineId);
	 			 return true;
	 		  }

         	   if (AppUtil.verifyPackage("at.ff.outliner", getApplicationContext(), false)) {
         		      final Intent shortcutIntent = new Intent(this,ActivityList.class); 
         	  		  shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         	  		  shortcutIntent.putExtra("outline_id", outlineId);
         	  		  shortcutIntent.setAction(Intent.ACTION_VIEW);
         	  		  
         	  		  ShortcutInfoCompat shortcutInfo;
         	  		  try {
         	  			  shortcutInfo = new ShortcutInfoCompat.Builder(getApplicationContext(), Long.toString(outline.getOutlineId()))
							  .setIntent(shortcutIntent)
							  .setShortLabel(outline.getOutlineName())
                              .setIcon(IconCompat.createWithResource(getApplicationContext(), R.mipmap.ic_launcher))
							  .build();
         	  			  ShortcutManagerCompat.requestPinShortcut(getApplicationContext(), shortcutInfo, null);
         	  			  
         	  		  } catch (Exception e) {
         	  			  Toast.makeText(getApplicationContext(), getString(R.string.shortcutCreationFailed), Toast.LENGTH_LONG).show();
	                      Log.e("outliner.OutlineList", getString(R.string.shortcutCreationFailed), e);
         	  		  }

         	   } else {
         		   Toast.makeText(getApplicationContext(), getString(R.string.onlyInProVersion), Toast.LENGTH_LONG).show();
         	   }
	    		return true;	    		
	    		
	    	case MENU_ACTIVITY:		      
	            // Passing -1 lets startActivityList choose the outline's default kind, and false
	            // lets it show the storage warning.
	            startActivityList(outlineId, -1, false);
	            return true;

	    	case MENU_DUPLICATE_OUTLINE:
            if (AppUtil.verifyPackage("at.ff.outliner", getApplicationContext(), false)) {
				if (outline == null) {
				   Toast.makeText(getApplicationContext(), "Trying to duplicate Outline: Outline not found.", Toast.LENGTH_LONG).show();
			       Log.e("outliner.OutlineList", "Trying to duplicate Outline: Outline not found. "+ outlineId);
			       return true;
				}
				final AlertDialog duplicateDialog = new AlertDialog.Builder(this).create();

				duplicateDialog.setTitle(getText(R.string.menu_duplicate_outline) + " " + outline.getOutlineName() );
		        duplicateDialog.setMessage(getText(R.string.dialog_reallyDuplicateOutline));
		        duplicateDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.cancel),
			        	  new DialogInterface.OnClickListener() {
			                 @Override
							 public void onClick(DialogInterface dialog, int which) {
						        return;
					         } });
		        duplicateDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.ok),
		        	  new DialogInterface.OnClickListener() {
		                 @Override
						 public void onClick(DialogInterface dialog, int which) {
		                	 // A negative result from duplicateOutline means failure; otherwise
		                	 // the list is refreshed to show the copy.
		                	 if ( m_dbHelper.duplicateOutline(outlineId) < 0) {
			        			   Toast.makeText(getApplicationContext(), "Duplicating Outline failed.", Toast.LENGTH_LONG).show();
			        			   Log.e("outliner.OutlineList", "Duplicating Outline failed. "+ outlineId);
			        			   return;
		                	 } else {
		                		 (new FillDataTask()).execute();
		                	 }
		                	 
				         } });
		        duplicateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        return;
                    } });
		        duplicateDialog.show();						
                
            } else {
      		   Toast.makeText(getApplicationContext(), getString(R.string.onlyInProVersion), Toast.LENGTH_LONG).show();
            }
	    		return true;
	    } 
	    return super.onContextItemSelected(item);	
	}

	    
	/**
	 * Sets the screen up in an order later steps rely on: views and the row click, then channels,
	 * permissions and schedules, then preference migration and filter, then the version-change
	 * backup, then the database open. Last come fillData, the adapter, the scroll restore and the
	 * drag-sort wiring. A failed database open finishes the activity before any adapter exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Boolean installTutorial = false;
		context = this;

        Log.i("outliner.OutlineList", "onCreate");
        super.onCreate(savedInstanceState);

        String theme = AppUtil.applyTheme(this);

        setContentView(R.layout.outline_list);

        AppUtil.applyStatusAndNavigationBar(theme, this, (Toolbar) findViewById(R.id.toolbar));

        filterOutlinesHashTagsText = findViewById(R.id.filterOutlinesHashTagsText);

        m_mylist = (DragSortListView) findViewById(R.id.outlineList);

        // Tapping a row remembers its outline for onActivityResult and opens it in its default
        // list kind.
        m_mylist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                currentOutlineId = fullList.get(position).getOutlineId();
	    	    startActivityList(currentOutlineId, -1, false);
  	         }
      	  });
        createNotificationChannels(this);

		requestNotificationPermission(OutlineList.this);

        // Both schedules are reset on every creation; setNotificationSchedule does nothing unless
        // verifyPackage passes.
        BackupRestore.setBackupSchedule(this);
        OutlineList.setNotificationSchedule(this);

        TextView emptyText = (TextView) findViewById(android.R.id.empty);
        m_mylist.setEmptyView(emptyText);
        
		// The device id, or a fixed fallback when it is null, is only written to the log.
		String android_id = AppUtil.getDeviceId(this);
		if (android_id == null) android_id = "outliner2212";
		Log.i("outliner.OutlineList", String.format("androidId: %s", android_id));
		Log.i("outliner.OutlineList", "androidModel: " + android.os.Build.MODEL);
		Log.i("outliner.OutlineList", "androidVersion: " + android.os.Build.VERSION.SDK_INT);
		Log.i("outliner.OutlineList", "AppVersion: " + AppUtil.getVersionCode(this) + " " + AppUtil.getVersionName(this));

        ImageButton addButton = (ImageButton) findViewById(R.id.addIcon);
        addButton.setAlpha(200);

        // Begin createLocalDirectories
        if (android.os.Build.VERSION.SDK_INT >= 30){
			// From API 30 the folders are created without asking. Below that, a missing
			// WRITE_EXTERNAL_STORAGE is requested with code 112 and onRequestPermissionsResult
			// takes over; an existing grant creates the folders at once.
			Log.i("outliner.OutlineList", "onCreate(): android.os.Build.VERSION.SDK_INT >= 30, Android 11++, hasPermission = true");
			createLocalDirectories();
		} else {
			// Check if we have WRITE permission
    		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				Log.i("outliner.OutlineList", "onCreate(): request WRITE_EXTERNAL_STORAGE Permissions");	
	    	    ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 112); // result handled in onRequestPermissionsResult()
    		} else {
    		   //We already have permission, lets create the folders
    		   createLocalDirectories();
    		}
		}
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

		// migrate useOpmlDescription --> opmlDialect
		if (sharedPref.contains("useOpmlDescription")) {
			// A one-time migration: the old boolean becomes opmlDialect "description" for true or
			// "plain_opml" for false. The old key is then removed, so this block is skipped on
			// later starts.
			SharedPreferences.Editor editor = sharedPref.edit();
			if (sharedPref.getBoolean("useOpmlDescription", true)) {
				editor.putString("opmlDialect", "description");
			} else {
				editor.putString("opmlDialect", "plain_opml");
			}
			editor.remove("useOpmlDescription");
			editor.commit();
		}

        useGoogleTasksSync = sharedPref.getBoolean("useGoogleTasksSync", false); 
        if (useGoogleTasksSync) {
        	// GET_ACCOUNTS is requested with code 113 only while Google Tasks sync is on and the
        	// permission is still missing.
        	if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
		        Log.i("outliner.OutlineList", "request permission.GET_ACCOUNTS");
		        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.GET_ACCOUNTS }, 113);
        	}
        }
        
        showHiddenOutlines = sharedPref.getBoolean("showHiddenOutlines", false);
		// The stored filter is applied only when verifyPackage passes; otherwise
		// filterOutlinesHashTags stays empty and every visible outline is loaded.
		if (AppUtil.verifyPackage("at.ff.outliner", context, false)) { // not display when switched to free version
			filterOutlinesHashTags = sharedPref.getString("filterOutlinesHashTags", "");
		    filterOutlinesHashTagsText.setText( getString(R.string.menu_filter_outlines) + ": " + filterOutlinesHashTags);
		    if (filterOutlinesHashTags.equals("-")) {
			   filterOutlinesHashTagsText.setText( getString(R.string.menu_filter_outlines) + ": " + getString(R.string.outlinesNoHashtag));
		    }
		    if (filterOutlinesHashTags.length() > 0) {
			   filterOutlinesHashTagsText.setVisibility(View.VISIBLE);
		    } else {
			   filterOutlinesHashTagsText.setVisibility(View.GONE);
		    }
		}
		 
		// start count, no database opened here
		int appCalls = AppUtil.incrementAppCalls(this, true);
        
	    // show "new features" after a version change
        Boolean isNewVersion = AppUtil.hasVersionChanged(this);
        // After a version change the tutorial may be imported later on. On any launch but the
        // first, the new-features dialog is shown and a backup is written before the database
        // opens here; a failing backup is only printed.
        if (isNewVersion) {
        	installTutorial = true;
        	// show only if the app has been called before
        	if (appCalls>0) NewFeaturesDialog.createNewFeaturesDialog(this).show();

    	    if (appCalls>0) {
				new BackupRestore();
				BackupRestore.initPaths(this);
				try {
				  BackupRestore.backup(BackupRestore.backupFile, this, false);
			    } catch (Exception e) {
				  e.printStackTrace();
			    }
		    }
        }
        
    	// Begin one-time init: Open DB and Fill Default Insert in new Outline List
	    m_dbHelper = new TreepadDatabase(this);
	    try {
            m_dbHelper.openDatabase();
            Log.i("outliner.OutlineList", "database opened");
        } catch (SQLException ex) {
        	Log.e("outliner.OutlineList", "open database not successful, finishing outlineList");
            finish();
            return;
        }
        
	    // The tutorial is imported only after a version change, and only while the installTutorial
	    // preference is true, which is its default.
	    if (installTutorial && sharedPref.getBoolean("installTutorial", true)) {
	   	 m_dbHelper.importTutorial();
	    }	
	    // End one-time init
	    
        // Begin create button to insert new Outline 
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent j = new Intent(getApplicationContext(),OutlineEdit.class);
	            j.putExtra("filterOutlinesHashTags", filterOutlinesHashTags);
                startActivityForResult(j, 0);
            }
        });
        // End create button
	    
        // Fill data
	    sortOrder = sharedPref.getString("sortOrderOutlineList","alphabetic");
	    
	    // This first load runs without lock and without counts; the FillDataTask started by the
	    // following onResume adds the counts.
	    fillData();

	    // The adapter wraps the fullList object filled just above.
	    m_adapter = new OutlineAdapter(fullList);
	    m_mylist.setAdapter(m_adapter);
	    m_adapter.notifyDataSetChanged();

		restoreLastVisiblePosition(); 
	    // Enable manual sorted order / overriding sort order
	    DragSortListView lv = getListView();
        // Drops go to controller_onDrop, which renumbers and saves the order, and edge scrolling
        // uses ssProfile.
        lv.setDropListener(controller_onDrop);
        lv.setDragScrollProfile(ssProfile); //scroll region should not cover whole row
	    
        // Add context menu items
        registerForContextMenu(m_mylist);
	    // Drags start from R.id.outline_drag_handle. onTouch first feeds the gesture detector and
	    // then the drag-sort handling, logging exceptions from either one. When the drag-sort step
	    // throws, it returns false so the touch counts as unhandled.
	    m_controller = new DragSortController (getListView(), R.id.outline_drag_handle, 0, 13, 0, 0) {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
            	if (ev == null) return false;

                try {
                	mGestureDetector.onTouchEvent(ev);
                } catch (Exception e) {
                	e.printStackTrace();
                	Log.e("outliner.OutlineList", "exception on doubleTap1 "+ev.toString());
                }
                try {
                   return super.onTouch(v, ev);
                } catch (Exception e) {
                	Log.e("outliner.OutlineList", "exception on parent DragSortController onTouch()");
                	e.printStackTrace();
                	return false;
                }
            }
	    	
	    };
        getListView().setOnTouchListener(m_controller);
	    // Assigned after the touch listener is installed; a touch before this reaches the caught
	    // exception in onTouch.
	    mGestureDetector = new GestureDetector (m_controller);

	}   // end on create

	/**
	 * Builds the long-press menu with the row's outline name as header; onContextItemSelected
	 * handles these five ids. The duplicate entry is always listed with a PRO label, and its
	 * handler checks verifyPackage.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    TextView title = (TextView) info.targetView.findViewById(R.id.outlineName);

	    if (title!=null)
	        menu.setHeaderTitle(title.getText());
	    menu.add(0, MENU_ACTIVITY, 0, R.string.menu_activity);
	    menu.add(0, Menu.FIRST + 2, 0, R.string.menu_configure_outline);
	    menu.add(0, Menu.FIRST + 1, 0, R.string.menu_delete_outline);
	    menu.add(0 , MENU_DUPLICATE_OUTLINE, 0, getText(R.string.menu_duplicate_outline)+" (PRO)");
	    menu.add(0, MENU_ADD_LAUNCHER, 0, R.string.menu_shortcut_to_outline);
	}	
    
    /**
     * Option ids: Menu.FIRST adds, +9 filters (shown only when verifyPackage passes), +7 searches,
     * +6 opens preferences and +5 shows About. Add and search go into the toolbar when there is
     * room.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        menu.add(0, Menu.FIRST, 0, R.string.menu_insert_outline)
            .setIcon(android.R.drawable.ic_menu_add);
		if (AppUtil.verifyPackage("at.ff.outliner", context, false)) {
            menu.add(0, Menu.FIRST + 9, 0, R.string.menu_filter_outlines)
                    .setIcon(android.R.drawable.ic_menu_sort_by_size);
		}
        menu.add(0, Menu.FIRST + 7, 0, R.string.search)
		    .setIcon(android.R.drawable.ic_menu_search);
        menu.add(0, Menu.FIRST + 6, 0, R.string.menu_preferences)
        	.setIcon(android.R.drawable.ic_menu_preferences);
        menu.add(0, Menu.FIRST + 5, 0, R.string.menu_about)
    	    .setIcon(android.R.drawable.ic_menu_info_details);
        
        MenuItemCompat.setShowAsAction(menu.findItem(Menu.FIRST),
                MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        MenuItemCompat.setShowAsAction(menu.findItem(Menu.FIRST + 7),
                MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
     
        return true;
    }
    
    /**
     * Clears a pending restore flag and the static copy-paste buffer shared with ActivityList, so
     * neither outlives this screen.
     */
    @Override
    protected void onDestroy() {
    	super.onDestroy();
        if (BackupRestore.restoreStarted) {
        	// Canceling BackupRestore
			BackupRestore.restoreStarted = false;
			Log.i("outliner.OutlineList", "onDestroy: coming back after a database restore");
		}
   	    Log.i("outliner.OutlineList", "onDestroy");
   	    ActivityList.globalCopyPasteList = null;
    }

    /**
     * Letters and digits jump to the first row whose name starts with that key, compared in upper
     * case: pressing m with rows "alpha" and "Meeting" selects row 1. Such keys are consumed even
     * when nothing matches. Other keys go to the default handling, and any exception there is
     * logged and the key consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        KeyCharacterMap keys = KeyCharacterMap.load(event.getDeviceId());
        char pressedKey = (char) keys.getDisplayLabel(keyCode);

        if (Character.isLetterOrDigit(pressedKey)) {
            // letter was pressed, jump to the first outline starting with it
        	String s = Character.toString(pressedKey).toUpperCase();
            // fullList is what the list shows (hashtag filter applied); names match in either case.
            for (int position = 0; position < fullList.size(); position++) {
            	if (fullList.get(position).getOutlineName().toUpperCase().startsWith(s)) {
            		m_mylist.setSelection(position);
            		break;
            	}
            }
            return true;
        } else {
            try {   
               return super.onKeyDown(keyCode, event);
            } catch (Exception e) {
            	Log.e("outliner.OutlineList", "onKeyDown: unexpected exception, maybe back pressed while saving data");
            	e.printStackTrace();
            	return true;
            }
        }
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

        	case (Menu.FIRST + 5):
                  AboutDialog.createAboutDialog(this).show();
                  return true;
                  
        	case (Menu.FIRST + 6):
                      Intent preferencesIntent = new Intent(this, PreferencesEdit.class);
                      // Preferences use request code Menu.FIRST + 7, the onActivityResult case
                      // that handles restore, theme and language restarts; this is not the option
                      // id Menu.FIRST + 6.
                      startActivityForResult(preferencesIntent, Menu.FIRST + 7);
                      return true;

            case (Menu.FIRST + 7): 
                     onSearchRequested();
                     return true;

            case (Menu.FIRST + 9):
                     showFilterDialog();
                     return true;

            case (Menu.FIRST):
                     // New outlines receive the current filter and use request code 0, which
                     // onActivityResult only logs.
                     Intent i = new Intent(this,OutlineEdit.class);
            	     i.putExtra("filterOutlinesHashTags", filterOutlinesHashTags);
		             startActivityForResult(i, 0);
		             return true;
        }
        return super.onOptionsItemSelected(item);
    }    
	
	/**
	 * Shows a multi-choice list of "no filter", "no hashtag" and every hashtag in the visible
	 * outlines, pre-checked from the stored filter. OK writes the new filter, updates the label
	 * and refreshes. With no hashtags and a filter other than "-", it only shows a message.
	 */
	private void showFilterDialog() {
		// currently used filter state
		filterOutlinesHashTags = sharedPref.getString("filterOutlinesHashTags", "");

		// get all hashtags in outline name or note
		ArrayList<String> items = collectHashTags();

		// Alert-Dialog checkBox list of outline hashTag - Tags
		boolean[] initialChecked = new boolean[items.size()];
		// collectHashTags always puts its two fixed entries first, so indices 0 and 1 exist; by
		// default "no filter" is checked.
		initialChecked[0] = true;
		initialChecked[1] = false;

		final boolean[] checked = initialChecked;

		// restore current used filter state
		if (filterOutlinesHashTags.equals("-")) {
			checked[0] = false;
			checked[1] = true;
		}
		// A stored tag is recognised with its trailing space: filter "#work " checks the item
		// "#work" and unchecks both fixed entries.
		for (int i = 2; i < items.size(); i++) {
			if (filterOutlinesHashTags.contains(items.get(i)+ " ")) {
				checked[0] = false;
				checked[1] = false;
				checked[i] = true;
			}
		}

		// With no tags there is nothing to choose, so a stored tag filter is cleared, saved and
		// the list reloaded before the message appears.
		if (items.size() == 2 && !filterOutlinesHashTags.equals("-")) {
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
			builder2.setTitle(getText(R.string.menu_filter_outlines));
			builder2.setMessage(getText(R.string.outlinesNoHashTags));
			builder2.setPositiveButton(getText(android.R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					return;
				}
			});
			if (filterOutlinesHashTags.length() > 0) {
				filterOutlinesHashTags = "";
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putString("filterOutlinesHashTags", filterOutlinesHashTags);
				editor.commit();
			    filterOutlinesHashTagsText.setText("");
			    filterOutlinesHashTagsText.setVisibility(View.GONE);
				Log.i("outliner.OutlineList", "filterOutlines(), emergency clear filter");
				(new FillDataTask()).execute();
			}
			builder2.show();
			return;
		}
		final CharSequence[] items2 = items.toArray(new CharSequence[items.size()]);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.menu_filter_outlines));
		// Keeps the three kinds of choice exclusive, updating both the shared checked array and
		// the dialog's ListView so they agree.
		builder.setMultiChoiceItems(items2, checked, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {

				final AlertDialog abd = (AlertDialog) dialog;
				ListView lv = abd.getListView();

				// Checking "no filter" unchecks everything else. Because the next test has an else
				// branch, this case then also runs that branch, which ends with "no filter"
				// checked again since no tag is left.
				if (which == 0 && isChecked) {
					checked[0] = true;
					for (int i = 1; i < items2.length; i++) {
						lv.setItemChecked(i, false);
						// Mark our array as updated
						checked[i] = false;
					}
				}
				// Checking "no hashtag" unchecks "no filter" and every tag.
				if (which == 1 && isChecked) {
					checked[0] = false;
					lv.setItemChecked(0, false);
					checked[1] = true;
					for (int i = 2; i < items2.length; i++) {
						lv.setItemChecked(i, false);
						checked[i] = false;
					}
				} else {
					// Any other tap, including unchecking a fixed entry, clears both fixed
					// entries, applies the tap, and rechecks "no filter" if no tag remains. So
					// unchecking "no filter" alone leaves it checked, and unchecking the last tag
					// falls back to it.
					lv.setItemChecked(0, false);
					checked[0] = false;
					lv.setItemChecked(1, false);
					checked[1] = false;
					// Mark our array as updated
					checked[which] = isChecked;
					// verify if currrently any item is selected, otherwise set [0] = true
					boolean hasOneItemSelected = false;
					// Returns at the first checked tag, which skips the fallback below.
					for (int i = 2; i < items2.length; i++) {
						hasOneItemSelected = lv.isItemChecked(i);
					    if (hasOneItemSelected) return;
					}
					lv.setItemChecked(0, true);
					checked[0] = true;
				}
			}
		});
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Rebuilds the filter from checked: "-" when "no hashtag" is set, otherwise each
				// checked tag plus a space, e.g. "#a #b ". Nothing checked beyond index 1 gives
				// "", which means no filter and hides the label.
				filterOutlinesHashTags = "";
				if (checked[1] == true)
					filterOutlinesHashTags = "-";
				else
					for (int i = 2; i < items2.length; i++) {
						if (checked[i] == true)
							 filterOutlinesHashTags = filterOutlinesHashTags + String.valueOf(items2[i]) + " ";
					}
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putString("filterOutlinesHashTags", filterOutlinesHashTags);
				editor.commit();
				filterOutlinesHashTagsText.setText( getString(R.string.menu_filter_outlines) + ": " + filterOutlinesHashTags);
				if (filterOutlinesHashTags == "-") {
					filterOutlinesHashTagsText.setText( getString(R.string.menu_filter_outlines) + ": " + getString(R.string.outlinesNoHashtag));
				}
				if (filterOutlinesHashTags.length() > 0) {
					filterOutlinesHashTagsText.setVisibility(View.VISIBLE);
				} else {
					filterOutlinesHashTagsText.setVisibility(View.GONE);
				}
				Log.i("outliner.OutlineList", "filterOutlines(), set filter: " + filterOutlinesHashTags);
				(new FillDataTask()).execute();
				return;
			}
		});
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				return;
			}
		});


		AlertDialog filterDialog = builder.create();
		filterDialog.show();
	}

	/**
	 * Collects the distinct hashtags in the names and notes of all visible outlines, ignoring the
	 * current filter, sorted by String.compareTo so upper and lower case stay apart. Duplicates
	 * are dropped by comparing each tag with the previous one after sorting: ["#b", "#a", "#b"]
	 * sorts to ["#a", "#b", "#b"] and yields "#a", "#b", after the two fixed entries.
	 */
	private ArrayList<String> collectHashTags() {
		// collect available hashtags in unfiltered outlines list
		ArrayList<String> items = new ArrayList<String>();

		ArrayList<OutlineSettings> visibleOutlines = new ArrayList<>();
		StringBuilder allOutlineNames = new StringBuilder(1000);
		visibleOutlines = m_dbHelper.fetchVisibleOutlines(visibleOutlines, sortOrder, "");
		for (int index = 0; index < visibleOutlines.size(); index++) { // over all visible outlines
			allOutlineNames.append(visibleOutlines.get(index).getOutlineName());
			allOutlineNames.append(" ");
			allOutlineNames.append(visibleOutlines.get(index).getOutlineNote());
			allOutlineNames.append(" ");
		}
		ArrayList<String> hashTags = AppUtil.extractTags(allOutlineNames.toString());
		Collections.sort(hashTags, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				return lhs.compareTo(rhs);
			}
		});
		String previous = "";

		items.add((String) getText(R.string.outlinesNoFilter));
		items.add((String) getText(R.string.outlinesNoHashtag));
		for (int i = 0; i < hashTags.size(); i++) {   // remove duplicate values
			if (!hashTags.get(i).equals(previous)) {
				items.add(hashTags.get(i));
				previous = hashTags.get(i);
			}
		}
		return items;
	}

	/**
	 * Saves the scroll position, rebuilds the dynamic shortcuts so they show the current recent
	 * outlines, and tells the compact widget that its data may have changed.
	 */
	@Override
	protected void onPause() {
		super.onPause();  // Always call the superclass method first
		saveLastVisiblePosition();
		updateShortcuts();
		Log.i("outliner.OutlineList", "onPause() update widgets from OutlineList");
		WidgetCompactProvider.sendDataChanged(getApplicationContext());
	} 
		
   /**
    * Code 112 is the storage request from onCreate and 113 the GET_ACCOUNTS request. On a storage
    * grant the code ends the process, then calls finish and startActivity with the same intent. A
    * denial of either permission shows its Toast three times.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        switch (requestCode) {
	            case 112 : {   // WRITE_EXTERNAL_STORAGE
	                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                    Log.i("outliner.OutlineList", "onRequestPermissionsResult(): WRITE_EXTERNAL_STORAGE Permissions granted");
	                    android.os.Process.killProcess(android.os.Process.myPid());
						finish();
	                	startActivity(getIntent()); // call self;
	                } else {
	                    Log.i("outliner.OutlineList", "onRequestPermissionsResult(): WRITE_EXTERNAL_STORAGE Permissions denied");
	                    Toast.makeText(this, getString(R.string.accessToSdCardNotAllowed), Toast.LENGTH_LONG).show();
	                    Toast.makeText(this, getString(R.string.accessToSdCardNotAllowed), Toast.LENGTH_LONG).show();
	                    Toast.makeText(this, getString(R.string.accessToSdCardNotAllowed), Toast.LENGTH_LONG).show();
	                }
                }
	            // no break here

                case 113 : { // Google Tasks Get Account
				   if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				        Log.i("outliner.OutlineList", "GET_ACCOUNTS Permission retrieved");
			   		    // sync done in onResume
				   } else {
			            Log.i("outliner.OutlineList", "GET_ACCOUNTS Permission denied");
 			    	    Toast.makeText(this, getString(R.string.accessToGoogleTasksNotAllowed), Toast.LENGTH_LONG).show();
 			    	    Toast.makeText(this, getString(R.string.accessToGoogleTasksNotAllowed), Toast.LENGTH_LONG).show();
 			    	    Toast.makeText(this, getString(R.string.accessToGoogleTasksNotAllowed), Toast.LENGTH_LONG).show();
				   }			    	
                }
		    }
   }		
   
    /**
     * Creates the import, sync content and backup folders, plus the Bonsai, TreePad, TreeLine and
     * OPML sync folders when verifyPackage passes. mkdirs on an existing folder just returns
     * false, so repeated calls change nothing; the catches only print.
     */
    private void createLocalDirectories() {
        Log.i("outliner.OutlineList", "onCreate(): create directories on SD-Card");
        File dirImport = new File(AppUtil.getStorageDirectory(this).getAbsolutePath() + "/outliner/import/");
		try {
            dirImport.mkdirs();
		} catch (Exception e) {
			e.printStackTrace();
		}
        File dirExportSaf = new File(AppUtil.getWritableStorageDirectory(this).getAbsolutePath() + "/outliner/sync/content/");
		try {
            dirExportSaf.mkdirs();
		} catch (Exception e) {
			e.printStackTrace();
		}
        File dirBackup = new File(AppUtil.getStorageDirectory(this).getAbsolutePath() + "/outliner/backup/");
		try {
            dirBackup.mkdirs();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (AppUtil.verifyPackage("at.ff.outliner", this, false)) {
	         File dirBonsaiSync = new File(XmlImporter.getBonsaiSyncPath(this));
	 		 try {
                 dirBonsaiSync.mkdirs();
	 		 } catch (Exception e) {
	 			e.printStackTrace();
	 		 }
			File dirTreepadSync = new File(TreepadSync.getSyncDirectory(this));
			try {
				dirTreepadSync.mkdirs();
			} catch (Exception e) {
				e.printStackTrace();
			}
			File dirTreelineSync = new File(SyncTreeline.getSyncDirectory(this));
			try {
				dirTreelineSync.mkdirs();
			} catch (Exception e) {
				e.printStackTrace();
			}
			File dirOpmlSync = new File(OpmlSync.getOpmlSyncDirectory(this));
			try {
				dirOpmlSync.mkdirs();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
    }
    
	/**
	 * Rereads the display preferences on every return, since PreferencesEdit may have changed
	 * them, then refreshes. With Google Tasks sync on it runs SyncGoogleTasksTask, which ends in
	 * FillDataTask; otherwise it runs FillDataTask directly.
	 */
	@Override
	protected void onResume() {
		super.onResume();
       
		Log.i("outliner.OutlineList", "onResume()");

		sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        // The preference is stored as a string: "20" gives fontSize 22, and "14" gives 16.
        fontSize = (new Integer(sharedPref.getString("fontSizeOutlineList",  new Integer(20).toString()))).intValue() + 2;
        sortOrder = sharedPref.getString("sortOrderOutlineList","alphabetic");   
        useGoogleTasksSync = sharedPref.getBoolean("useGoogleTasksSync", false); 
        showActivityCount = sharedPref.getBoolean("showActivityCount", true);
        
		// update items possibly handled by PreferencesEdit
		AppUtil.applyLanguage(this);

        m_mylist.requestFocus();

        if (useGoogleTasksSync) {
    		(new SyncGoogleTasksTask()).execute();
        } else {
            (new FillDataTask()).execute();
        }
        // This is set when Dropbox OAuth was started in startActivityList and finishes it after
        // returning.
        if (switchTasksAuthentication) {
           AppUtil.authenticateDropbox(OutlineList.this);
           switchTasksAuthentication = false;

        }
        // Fast scroll is enabled only for alphabetic order.
        getListView().setFastScrollEnabled(sortOrder.equals("alphabetic"));
    }

	/**
	 * Installs the toolbar as the action bar. With gesture navigation it adds 6 dp right and
	 * bottom margins to the list, which relies on the list's parent being a LinearLayout, since
	 * the params are cast.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Begin set icon in actionBar/toolBar 
		Log.i("outliner.OutlineList", "onStart(), enable actionBar/toolBar");
		Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolBar);
		getSupportActionBar();
		if (AppUtil.isGestureNavigation(context) )	{
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) getListView().getLayoutParams();
            p.rightMargin = AppUtil.dpToPx(context, 6);
            p.bottomMargin = AppUtil.dpToPx(context, 6);
            getListView().setLayoutParams(p);
		}
	}

	public DragSortListView getListView() {
        return m_mylist;
    }

	/**
	 * Registers the due, sync and error channels on API 26 and later; due and sync use low
	 * importance and error uses high. The ids must match those passed to
	 * NotificationCompat.Builder in writeNotification and the worker. Both onCreate and
	 * writeNotification call this with the same ids.
	 */
	public static void createNotificationChannels(Context ctx){
		if (Build.VERSION.SDK_INT >= 26) {
			{
				String channelId = "NOTIFICATION_CHANNEL_ID_DUE";
				final String name = ctx.getString(R.string.notificationChannelNameDue);
				final String description = ctx.getString(R.string.notificationChannelDescriptionDue);
				NotificationChannel notificationChannel = NotificationHelper.createChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
				notificationChannel.setDescription(description);

				NotificationManager mNotificationManager = ctx.getSystemService(NotificationManager.class);
				mNotificationManager.createNotificationChannel(notificationChannel);
			}
			{
				String channelId = "NOTIFICATION_CHANNEL_ID_SYNC";
				final String name = ctx.getString(R.string.notificationChannelNameSync);
				final String description = ctx.getString(R.string.notificationChannelDescriptionSync);
				NotificationChannel notificationChannel = NotificationHelper.createChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
				notificationChannel.setDescription(description);

				NotificationManager mNotificationManager = ctx.getSystemService(NotificationManager.class);
				mNotificationManager.createNotificationChannel(notificationChannel);
			}
			{
				String channelId = "NOTIFICATION_CHANNEL_ID_ERROR";
				final String name = ctx.getString(R.string.notificationChannelNameError);
				final String description = ctx.getString(R.string.notificationChannelDescriptionError);
				NotificationChannel notificationChannel = NotificationHelper.createChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH);
				notificationChannel.setDescription(description);

				NotificationManager mNotificationManager = ctx.getSystemService(NotificationManager.class);
				mNotificationManager.createNotificationChannel(notificationChannel);
			}
		}
	}


	/**
	 * The WorkManager job queued by scheduleDueNotifications. It runs writeNotification while
	 * holding AlarmReceiver.lock, so it never overlaps any other holder of that lock, and then
	 * reports success.
	 */
	public static class OutlineListNotificationWorker extends Worker {

		Context context;
		WorkerParameters workerParams;

		public OutlineListNotificationWorker(
				@NonNull Context context, @NonNull WorkerParameters workerParams) {
			super(context, workerParams);
			this.context = context;
			this.workerParams = workerParams;
		}

		@NonNull
		@Override
		public Result doWork() {
			String CHANNEL_ID = "NOTIFICATION_CHANNEL_ID_SYNC";
			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(context, CHANNEL_ID);

			Intent intent = new Intent();
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			mBuilder
					.setContentIntent(pendingIntent)
					.setSmallIcon(R.drawable.ic_format_list_bulleted_white_24dp)
					.setContentInfo("notify dueDate Outliner")
					.setContentText("notify dueDate Outliner")
					.build();
			Log.i("outliner.OutlineList", "OutlineListNotificationWorker started");
			synchronized (AlarmReceiver.lock) {
				writeNotification(context);
			}
			Log.i("outliner.OutlineList", "OutlineListNotificationWorker finished");
			return Result.success();
		}

	}


	/**
	 * Asks for POST_NOTIFICATIONS only on API 33 and later and only when it is not yet granted.
	 * When the system says a rationale should be shown, it returns without asking.
	 */
	private void requestNotificationPermission(Context context){
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			// Android Version smaller Android 13 --> no Permission required
			return;
		}

		if (ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
			// Notification Permission already granted
			return;
		}
		if (ActivityCompat.shouldShowRequestPermissionRationale(this,"android.permission.POST_NOTIFICATIONS"))
		{
			// Permission needs to be granted in settings
			// Usually because of previous denial
			return;
		}
		// Request Permission
		ActivityCompat.requestPermissions(this,new String[]{"android.permission.POST_NOTIFICATIONS"},101);
	}


	    

		/**
		 * Replaces the daily due-notification alarm, and only when verifyPackage passes. The
		 * broadcast to AlarmReceiver is cancelled, then, unless notificationPolicy is "-", it is
		 * set to repeat every 24 hours from 2:00:00 of the next calendar day. A call at 23:30 and
		 * a call at 00:10 both first fire at 2:00 on the following date.
		 */
		public static void setNotificationSchedule(Context context) {
        Calendar nextNotify = Calendar.getInstance();
        nextNotify.setTimeInMillis(System.currentTimeMillis());
	    if (!AppUtil.verifyPackage("at.ff.outliner", context, false)) {
	   	 return;
	    }
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		String notificationPolicy = "-";
		notificationPolicy = sharedPref.getString("notificationPolicy", notificationPolicy);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("at.ff.outliner.NotificationScheduleAction");
        // The fixed request code 0 and action yield the same PendingIntent on each call, so cancel
        // removes the alarm set earlier.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

         // Get the AlarmManager service
        AlarmManager am = (AlarmManager) context.getSystemService(Activity.ALARM_SERVICE);
        am.cancel(sender);
        if (!notificationPolicy.equals("-")) {
	        // Next time at 2 AM, repeat every 1 * 24 Hours
			nextNotify.add(Calendar.DAY_OF_MONTH, 1);
			nextNotify.set(Calendar.HOUR_OF_DAY, 2);
			nextNotify.set(Calendar.MINUTE, 0);
			nextNotify.set(Calendar.SECOND, 0);
			am.setRepeating(AlarmManager.RTC_WAKEUP, nextNotify.getTimeInMillis(), AlarmManager.INTERVAL_DAY, sender);
	    }    
	    Log.i("outliner.OutlineList", "SetNotificationSchedule: " + notificationPolicy + " " +nextNotify.getTime());    

    }    
	    
	/**
	 * Posts one notification per outline listing its due activities, chosen by notificationPolicy;
	 * it does nothing when the policy is "-" or verifyPackage fails. Each notification uses the
	 * outline id as both notification id and PendingIntent request code. A later run therefore
	 * replaces an outline's earlier notification, and each one opens its own outline with list
	 * kind 5.
	 */
	public static void writeNotification(Context context){
		    // create notification, 
            TreepadDatabase dbHelper = new TreepadDatabase(context);
      	    NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
      	    NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle(); 
      	    createNotificationChannels(context);
     	    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		    String notificationPolicy = "-";
     	    notificationPolicy = sharedPref.getString("notificationPolicy", notificationPolicy);

	    	if (notificationPolicy.equals("-")) return;
        
        	// notifications are only supported by the pro version
	    	if (! AppUtil.verifyPackage("at.ff.outliner", context, false)) return;
        
	    	Log.i("outliner.OutlineList", "writeNotification started: " + notificationPolicy);
    
      	    // take due dates from database, compare with given reminderNotification
      	    ArrayList<ActivityItem> dueActivities = dbHelper.fetchActivitiesToNotify(-1, notificationPolicy);
      		
      	    Long currentOutlineId = (long) -1;
      	    String contentTitle = null;
      	    String dueNames = null;
            // Groups consecutive rows by outline id, posting a group when the id changes and the
            // last group after the loop. Trace for [o5:a, o5:b, o7:c]: a opens group 5, b makes
            // the text "a\nb", and c posts 5 and opens group 7 with "c"; the final block then
            // posts 7.
            for (int index = 0; index < dueActivities.size(); index++) {            		
      	    	if (currentOutlineId >= 0 && dueActivities.get(index).getOutlineId() != currentOutlineId) {
       	      	    // Trigger new notification
           	    	Intent intent = new Intent(context,ActivityList.class);
           	    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
           	    	intent.putExtra("outline_id", currentOutlineId.longValue() );
           	    	intent.putExtra("listKindFl", 5);
           	    	PendingIntent pendingIntent = PendingIntent.getActivity(context, currentOutlineId.intValue(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

      	        	String CHANNEL_ID = "NOTIFICATION_CHANNEL_ID_DUE";
          	    	NotificationCompat.Builder mBuilder =
          	    		new NotificationCompat.Builder(context, CHANNEL_ID);

	                Bitmap mLargeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
           	    	// The collapsed view shows only the title; the activity names appear in the
           	    	// expanded BigTextStyle.
           	    	Notification notification = mBuilder.setLargeIcon(mLargeIcon)
 	                  .setPriority(Notification.PRIORITY_MIN)
                      .setContentIntent(pendingIntent)
                      .setSmallIcon(R.drawable.ic_format_list_bulleted_white_24dp)
                      .setContentTitle(contentTitle)
                      .setAutoCancel(true)
					  .setContentText(contentTitle)
					  .setStyle(bigStyle)
                      .build();

      	    		mNotificationManager.notify(currentOutlineId.intValue(), notification);
      	    	        	    		  
      	        } 
      	    	
      	    	if (dueActivities.get(index).getOutlineId() != currentOutlineId) {
                   	// The outline's name forms the title, used both collapsed and as the expanded
                   	// heading.
                   	String outlineName = dbHelper.getOutline(dueActivities.get(index).getOutlineId()).getOutlineName();
          	    	mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                   	contentTitle = context.getString(R.string.dueActivities) + " " + outlineName;
                   	// A fresh style per group keeps the previous outline's activity names out of
                   	// the next notification.
                   	bigStyle = new NotificationCompat.BigTextStyle(); 
                   	bigStyle.setBigContentTitle(contentTitle);
               	    currentOutlineId = dueActivities.get(index).getOutlineId();
               	    dueNames = null;
            	}
                // The expanded text lists every due activity of the group, one per line.
                dueNames = (dueNames == null ? "" : dueNames + "\n") + dueActivities.get(index).getActivityName();
                bigStyle.bigText(dueNames);
            
            }
            
	    	// currentOutlineId is still -1 only when nothing was due, in which case nothing is
	    	// posted.
	    	if (currentOutlineId >= 0) {
       	      	    // Trigger last notification
       	    	Intent intent = new Intent(context,ActivityList.class);
       	    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
       	    	intent.putExtra("outline_id", currentOutlineId.longValue() );
       	    	intent.putExtra("listKindFl", 5);
       	    	PendingIntent pendingIntent = PendingIntent.getActivity(context, currentOutlineId.intValue(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

  	        	String CHANNEL_ID = "NOTIFICATION_CHANNEL_ID_DUE";
 	    	    NotificationCompat.Builder mBuilder =
	     	    	new NotificationCompat.Builder(context, CHANNEL_ID);
	     	    
                Bitmap mLargeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
       	    	Notification notification = mBuilder.setLargeIcon(mLargeIcon)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.ic_format_list_bulleted_white_24dp)
                    .setContentTitle(contentTitle)  
                    .setAutoCancel(true)
                    .setContentText(contentTitle)
					.setStyle(bigStyle)
                    .build();
       	    	               	    	
	    		mNotificationManager.notify(currentOutlineId.intValue(), notification);
	    	}      		  
      		Log.i("outliner.OutlineList", "writeNotification finished: " + notificationPolicy);
	   }	

        
    /**
     * Deletes the remote task list with the given id in the background, and shows a failure Toast
     * when deleteTaskList returns false.
     */
    private class DeleteGoogleTasksTask extends AsyncTask<Void, Void, Boolean> {
     	String googleTasksListId;
     	
     	public DeleteGoogleTasksTask (String googleTasksListId) {
  	   	    this.googleTasksListId = googleTasksListId;
  	   	 
         }
     	
        @Override
        protected void onPreExecute() {       		
        }

        @Override
        protected Boolean doInBackground(Void... pararms) {
   	         return (new GoogleTasksSync(getApplicationContext())).deleteTaskList(googleTasksListId);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
   		    if (!success) {   	         	  	    		
   		    	((Activity) context).runOnUiThread(new Runnable() {
      	  	        public void run() {
     	  	    	  Toast.makeText(context, getText(R.string.googleTasksOutlineDeleteFailed), Toast.LENGTH_LONG).show();
     	  		  	  Toast.makeText(context, getText(R.string.googleTasksOutlineDeleteFailed), Toast.LENGTH_LONG).show();
     	  		    }
   		    	}); 		        	
   		    }
        }    
    }        
}
