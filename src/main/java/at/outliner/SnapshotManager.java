/*
 * Keeps an in-memory undo history of activity lists, oldest first. Each entry holds clones of the
 * items, a timestamp and an action title. takeSnapshot appends an entry and, when asked, drops the
 * oldest once the count passes the maxNrOfSnapshots preference. popSnapshotActivities removes an
 * entry by index and returns its list. Indexes follow the order of getSnapshotTitles, so any
 * titles read earlier are out of date after a pop or delete.
 */
package at.outliner;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

import app.util.AppUtil;

/** 
 * Manages snapshots, implements standard snapshot functionality
 * 
 * usage:
 * - takeSnapshot(..), take a snapshot of a activity list
 * - popSnapshotActivities(..), return & delete a snapshot, i.e. for undo 
 *
 */
public class SnapshotManager {

   /**
    * Holds SnapshotEntry objects, with index 0 the oldest.
    */
   @SuppressWarnings("rawtypes")
   private ArrayList snapshots = new ArrayList();
   
   @SuppressWarnings("unused")
   private class SnapshotEntry {
      Date date;
      String title;
      ArrayList activities;
   }
   
   Context context;
   private int maxSnapshots = 5;
   private boolean enabled = false;
   
   public SnapshotManager(Context context) {
      this.context = context;
      // takeSnapshot records nothing unless this check returned true.
      enabled = AppUtil.verifyPackage("at.ff.outliner", context, false);
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);   
      // The preference is stored as a string, so a non-numeric value throws NumberFormatException
      // here.
      maxSnapshots = Integer.valueOf(preferences.getString("maxNrOfSnapshots", "5"));    
   }
   
   @SuppressWarnings("unchecked")
   public boolean takeSnapshot(ArrayList fullList, boolean clean, int action) {
      
      // A limit of zero disables history. A negative limit still records snapshots but never trims
      // them.
      if (maxSnapshots == 0 || enabled == false) {
         Log.i("outliner.snapshotMgr","maxNrOfSnapshots == 0 or no PRO version");
         return false;
      }
      if (fullList == null || fullList.size() == 0) {
         Log.i("outliner.snapshotMgr","empty fullList");
         return false;
      }
         
      Log.i("outliner.snapshotMgr","takeSnapshot() started");
      String actionStr = "";
      // Codes not listed here leave the title empty.
      switch (action) {
         case 9: actionStr = "Sort"; break;
         case 3: actionStr = context.getString(R.string.dialog_deleteActivity); break;
         case 5: actionStr = context.getString(R.string.uncheckAll); break;
         case 6: actionStr = context.getString(R.string.deleteFinished); break;
         case 4: actionStr = context.getString(R.string.importOutline); break;
         case 13: actionStr = "Drag & Drop"; break;
         case 7: actionStr = "Cut"; break;
         case 10: actionStr = "Revert Snapshot"; break;
         case 8: actionStr = "Paste"; break;
         case 12: actionStr = context.getString(R.string.menu_insert_activity); break;
         case 1: actionStr = context.getString(R.string.menu_move); break;
         case 11: actionStr = context.getString(R.string.edit); break;
      }
      
      SnapshotEntry snapshotEntry = new SnapshotEntry();
      snapshotEntry.activities = new ArrayList();
      // Items are stored as clones, not the live objects. A single clone failure abandons the
      // whole snapshot, so no partial entry is added.
      for (Object o : fullList) {
         ActivityItem orig = (ActivityItem)o;
         try {
            snapshotEntry.activities.add(orig.clone());
         }
         catch (CloneNotSupportedException ex) {
            Log.i("outliner.snapshotMgr","takeSnapshot() cloning activity failed");
            return false;
         }
      }
      snapshotEntry.date = AppUtil.now();
      snapshotEntry.title = actionStr;
      snapshots.add(snapshotEntry);
      
      // Removes one entry per call, so after calls with clean false the list can stay above the
      // limit. Example: with a limit of 5, a sixth snapshot taken with clean true drops index 0,
      // leaving 5.
      if (clean && snapshots.size() > maxSnapshots && maxSnapshots > 0)
         snapshots.remove(0);
      
      Log.i("outliner.snapshotMgr","takeSnapshot() finished " + snapshotEntry.title);
      return true;
   }
   
   /**
    * Removes the newest entry; does nothing when the list is empty.
    */
   public void deleteRecentSnapshot() {
      if (snapshots.size() > 0) {
         Log.i("outliner.snapshotMgr","deleteRecentSnapshot()");
         snapshots.remove(snapshots.size()-1);
      }      
   }
   
   public CharSequence[] getSnapshotTitles(Context context) {
      ArrayList<String> titles = new ArrayList<String>();
      
      for (Object o: snapshots) {
         SnapshotEntry snapshot = (SnapshotEntry)o;
         titles.add(AppUtil.getDateTimeFormat(context, AppUtil.DISPLAY_SHORT).format(snapshot.date) + 
                    " " + snapshot.title);
      }
      return titles.toArray(new CharSequence[titles.size()]); 
   }

   @SuppressWarnings("unchecked")
   public ArrayList popSnapshotActivities(int snapshotPos) {
      // An out-of-range index returns null. After a removal, every later entry shifts down by one
      // index.
      if (snapshotPos < 0 || snapshotPos >= snapshots.size())
         return null;      
      ArrayList activities = ((SnapshotEntry)snapshots.get(snapshotPos)).activities;
      snapshots.remove(snapshotPos);
      Log.i("outliner.snapshotMgr","getSnapshotActivityList()");
      return activities;
   }
   
}
