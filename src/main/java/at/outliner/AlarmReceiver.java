/*
 * Reacts to two custom alarm broadcasts, chosen by their action string: one schedules the backup
 * worker, the other schedules the due-notification worker; any other action does nothing.
 */
package at.outliner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {
	public static final OutlineList.SyncLock lock = new OutlineList.SyncLock();
	
	@Override
	public void onReceive(Context context, Intent intent) {
 		final String action = intent.getAction();
        if(action.equals("at.ff.outliner.BackupScheduleAction")) {
      		BackupRestore.scheduleBackup(context);
      		Log.i("outliner.AlarmReceiver", "AlarmReceiver.onReceive(): BackupRestoreBackupWorker scheduled via AlarmReceiver");
        }
        // A separate if rather than else-if; since the two action strings differ, at most one
        // branch runs per broadcast.
        if(action.equals("at.ff.outliner.NotificationScheduleAction")) {
      		OutlineList.scheduleDueNotifications(context);
      		Log.i("outliner.AlarmReceiver", "AlarmReceiver.onReceive(): OutlineListNotificationWorker scheduled via AlarmReceiver");
        }
	}
}
