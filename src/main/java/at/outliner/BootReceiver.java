/*
 * On any broadcast it receives, re-creates the backup schedule and then the notification schedule.
 */
package at.outliner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		BackupRestore.setBackupSchedule(context);
		OutlineList.setNotificationSchedule(context);

	}
}
