/*
 * Creates, schedules, uploads and restores copies of the app's single database file. The activity
 * reads an action string from its saved state or launch intent and then runs a local backup, a
 * backup followed by a Dropbox upload, a backup followed by a save to a user-chosen document, or a
 * restore chosen from a list of local backups or from the system file picker. The static backup
 * and backupToDropbox methods are shared with two WorkManager workers that scheduleBackup chains
 * together, and setBackupSchedule re-arms a repeating alarm. The static paths, timestamp, adapter
 * and retry counter are filled by initPaths, so it must run before any backup, restore or worker
 * step that reads them.
 */
package at.outliner;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkContinuation;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.util.AppUtil;
import app.util.DocumentFileHelper;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

/**
 * Besides the activity flow, the static members form a toolkit that other code and the workers
 * call without creating this activity; they rely on the static state written by initPaths.
 */
public class BackupRestore extends Activity {
    /**
     * Kept as a field so the anonymous listeners and inner tasks can reach this activity as a
     * Context.
     */
    private Context context = this;

    /**
     * Set to true at the end of every backup call, on success and on the early failure return
     * alike; it is never set back to false in this class.
     */
    public static boolean backupFinished = false;
    /**
     * Reset in onCreate and set to true only once the user confirms a restore.
     */
    public static boolean restoreStarted = false;

    /**
     * The launch action, e.g. "backup", "backup_npv", "backup_to" or "restore"; onCreate takes it
     * from saved state first and from the intent extras second.
     */
    static String action;
    static File databaseFile;
    static File backupFile;
    static String backupDirPath;
    static String timestamp;
    /**
     * Counts Dropbox worker retries; initPaths and scheduleBackup reset it, and it lives only in
     * memory, so a new process starts again from zero.
     */
    static int retryCount;
    /**
     * One adapter shared by the restore dialog and CopyFromFilePickerTask, so a file copied from
     * the picker shows up in the list that is already open.
     */
    private static ArrayAdapter backupFileAdapter;

    /**
     * Restores the database from the given backup file
     * 
     * @return success
     */
    public boolean restore(File restoreFile) {
        // The helper is opened and closed before the copy and opened again afterwards on both the
        // success and the failure path, so the app has a usable database whatever the outcome.
        TreepadDatabase db = new TreepadDatabase(this);
        boolean ok = false;

        // Uses the same lock as backup, so within this process a restore and a backup never copy
        // the database file at the same time.
        synchronized (ActivityList.classLock) {
            db.openDatabase();
            db.close();
            try {
                // Overwrites the live database file with the chosen backup; ok becomes true only
                // when the copy completes without an IOException.
                AppUtil.copyFile(restoreFile, databaseFile);
                ok = true;
            } catch (final IOException e) {
                // On failure the database is reopened on the file that was there before, which may
                // already have been partly overwritten by the failed copy.
                db.openDatabase();
                Log.e("outliner.BackupRestore", "restore failed ("+restoreFile.getPath()+")");
                e.printStackTrace();
            } // try
            if (ok) {
                Log.i("outliner.BackupRestore", "restore successful ("+restoreFile.getPath()+")");
                db.openDatabase();
            }
        } // synchronized
        // The caller (RestoreTask) turns this flag into the success or failure toast.
        return ok;
    } // restore

    /**
     * Creates a backup of the database and, if enabled in the preferences,
     * copies it to the documents directory
     * 
     * @param lockUI true to close and reopen the database, show the result and
     *            delete old backups
     * @return success
     */
    public static boolean backup(final File backupFile, final Context context, Boolean lockUI) {
        // ok starts as true and only the copy failure changes it, because that path returns at
        // once; a failed copy to the documents directory later on still leaves the result true.
        TreepadDatabase db = new TreepadDatabase(context);
        boolean ok = true;

        Log.i("outliner.BackupRestore", "backup starting ("+backupFile.getPath()+")");
        synchronized (ActivityList.classLock) {
            // Only the interactive mode closes the helper around the copy; the mode without UI
            // (the "backup_npv" action) copies the file while it stays in use.
            if (lockUI) {
                db.openDatabase();
                db.close();
            }
            try {
                // Copies the live database file to the timestamped backup path computed by
                // initPaths, e.g. ".../outliner/backup/outliner.<yyyy-MM-dd_HH-mm>".
                AppUtil.copyFile(databaseFile, backupFile);
            } catch (final IOException e) {
                ok = false;
                Log.e("outliner.BackupRestore", "backup failed ("+backupFile.getPath()+")");
                if(lockUI) {
                    db.openDatabase();
                    // The path is copied into a final local so the Runnable below can capture it.
                    final String finalBackupFilePath = backupFile.getPath();

                    // When context is not an Activity, such as the application context a worker
                    // passes in, the cast throws ClassCastException; it is caught, so the toast is
                    // skipped and the notification below still appears.
                    try {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(context, context.getText(R.string.backupFailed) + "\n" + finalBackupFilePath, Toast.LENGTH_LONG).show();
                            }
                        });
                    } catch (Exception e1) { Log.i("outliner.BackupRestore", "Toast (backup failed) crashing because of missing activity context");
                    }

                    // Error notification on the error channel; tapping it opens OutlineList with
                    // CLEAR_TOP. Every notification in this class uses id -1, so each new one
                    // replaces the one before.
                    NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context, "NOTIFICATION_CHANNEL_ID_ERROR");
                    Intent resultIntent = new Intent(context, OutlineList.class);
                    resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Notification notification = mBuilder
                        .setContentIntent(PendingIntent.getActivity(
                            context,
                            0,
                            resultIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                        .setSmallIcon(R.drawable.ic_format_list_bulleted_white_24dp)
                        .setTicker(context.getString(R.string.backupFailed) + "\n"  + backupFile.getPath())
                        .setAutoCancel(true)
                        .setContentTitle(context.getString(R.string.backupFailed) + "\n"  + backupFile.getPath())
                        .setContentText(context.getString(R.string.backupFailed) + "\n"  + backupFile.getPath())
                        .build();
                    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(-1, notification);
                }
                e.printStackTrace();
                // The flag is set even on failure, so a caller that polls it can tell that the
                // attempt is over, not that it succeeded.
                backupFinished = true;
                return false;
            }
            Log.i("outliner.BackupRestore", "backup successful ("+backupFile.getPath()+")");
            // Interactive mode only: report success, prune old backups, then reopen the database
            // the helper closed before the copy.
            if (lockUI) {
                final String finalBackupFilePath = backupFile.getPath();

                try {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(context, context.getText(R.string.backupSuccessful) + "\n" + finalBackupFilePath, Toast.LENGTH_LONG).show();
                        }
                    });
                } catch (Exception e) { Log.i("outliner.BackupRestore", "Toast (backup successful) crashing because of missing activity context");
                }

                // Runs after the new file exists, so the fresh backup is counted among the
                // generations that are kept.
                deleteOldBackups(context);

                db.openDatabase();
            }

            // Backup to documents directory.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // The documents-directory copy runs in both modes, after the local copy has succeeded,
            // and its result never changes the returned value.
            boolean useDocumentsDirectory = prefs.getBoolean(    "useDocumentsDirectory", false);
            String  uriString             = prefs.getString(   "documentsDirectoryUri", null);
            if (useDocumentsDirectory) {
                Uri dirUri = Uri.parse(uriString);
                DocumentFileHelper documentFileHelper = new DocumentFileHelper(context, dirUri);

                // The target name drops the date and carries the device model with spaces removed,
                // e.g. model "A B" gives "outliner.backup.AB", so each backup replaces that
                // device's previous copy under outliner/backup.
                String targetSubDir = "outliner/backup";

                // Backup to documents directory.
                final String targetFilename = ("outliner." + " back up." + android.os.Build.MODEL).replace(" ", "");
                // Copies through the helper built on the user's chosen directory URI; a false
                // return leads to a failure toast and an error notification.
                if (documentFileHelper.copyFileToDocument(backupFile, targetSubDir, targetFilename)) {
                    Log.i("outliner.BackupRestore", "backup(): Backup to documents directory successful: "+targetFilename);
                    try {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(context, context.getText(R.string.backupToDocumentsDirectorySuccessful) + "\n" + targetFilename, Toast.LENGTH_LONG).show();
                            }
                        });
                    } catch (Exception e) { }
                } else {
                    Log.e("outliner.BackupRestore", "backup(): Backup to documents directory failed: "+targetFilename);
                    try {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(context, context.getText(R.string.backupToDocumentsDirectoryFailed) + "\n" + targetFilename, Toast.LENGTH_LONG).show();
                            }
                        });
                    } catch (Exception e) { }
                    // The failure is also posted as a notification because no toast can appear
                    // when context is not an Activity.
                    AppUtil.showNotification(
                        context, "NOTIFICATION_CHANNEL_ID_ERROR", -1,
                        context.getString(R.string.backup),
                        context.getString(R.string.backupToDocumentsDirectoryFailed) + "\n" + targetFilename,
                        true, false, -1);
                }
            } // if have documents directory
        } // synchronized

        // Reached only after a successful local copy, because the failure path returned earlier.
        backupFinished = true;
        return ok;
    } // end backup

    /**
     * Creates a backup on Dropbox (replaces existing backup)
     */
    public static boolean backupToDropbox(final File backupFile, boolean firstTry, boolean firstChecks, final Context context) {
        // appPath goes to AppUtil.uploadToDropbox; appName appears only in the toast, which shows
        // the upload path as Apps/outliner/backup/<name>.
        final String appPath = "at.ff.outliner";
        final String appName = "outliner";
        boolean ok = true;
        String message = "";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean backupToDropboxPref = prefs.getBoolean("backupToDropbox", false);
        // A disabled preference counts as success, so a caller or worker sees true and does not
        // retry.
        if(backupToDropboxPref == false) {
            Log.i("outliner.BackupRestore", "backupToDropbox ignored, not set in preferences");
            return true;
        }
        // Only interactive callers pass firstTry as true; they get a single 5-second grace period
        // for the network to come up. The Dropbox worker passes false because its WorkManager
        // constraint already requires a connection.
        if(firstTry && !AppUtil.isNetworkConnected(context)) {
            // no network at first try, wait 5 secs and retry
            Log.e("outliner.BackupRestore", "backupToDropbox failed, no network connection, first try");
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // A second failed check gives up; message then holds the text for both the toast and
            // the error notification further down.
            if(!AppUtil.isNetworkConnected(context)) {
                // no network at second try, give up
                Log.e("outliner.BackupRestore", "backupToDropbox failed, no network connection, second try, we give up");
                message = context.getText(R.string.backupToDropboxFailed) + " no network connection";
                ok = false;
            }
        }  // if firstTry
        // Skipped when the first check failed so the network message is kept; with Data Saver
        // active the upload is not attempted and counts as a failure.
        if(ok && AppUtil.isDataSaverActive(context)) {
            Log.i("outliner.BackupRestore", "backupToDropbox ignored, data save mode");
            message = context.getText(R.string.backupToDropboxFailed) + " data save mode enabled";
            ok = false;
        }
        // Built the same way as the documents-directory name in backup, e.g. model "A B" gives
        // "outliner.backup.AB"; the upload uses "overwrite", so each device keeps one Dropbox
        // copy.
        final String targetFilename = ("outliner." + " back up." + android.os.Build.MODEL).replace(" ","");
        try {
            if (ok) {
                // A null return from uploadToDropbox is read as the app not being connected to
                // Dropbox, which gets its own message text.
                if(AppUtil.uploadToDropbox(context, appPath, "backup",
                    targetFilename,
                    backupFile, null, "overwrite") == null)
                {
                    Log.e("outliner.BackupRestore", "backup to Dropbox failed, not connected to Dropbox ("+backupFile.getPath()+")");
                    message = context.getText(R.string.backupToDropboxFailedNoDropbox) + "\n" + backupFile.getPath();
                    ok = false;
                }
            }
        } catch (Exception e) {
            // Any exception thrown by the upload is turned into a false result with a generic
            // failure message, so workers get a result and never see the exception.
            ok = false;
            Log.e("outliner.BackupRestore", "backup to Dropbox failed ("+backupFile.getPath()+")" , e);
            message = context.getText(R.string.backupToDropboxFailed) + "\n" + backupFile.getPath();
        }
        // Success is toasted when context is an Activity; either way a success notification is
        // built on the sync channel.
        if(ok) {
            Log.i("outliner.BackupRestore", "backup to Dropbox successful ("+backupFile.getPath()+" targetFilename: "+targetFilename+")");
            try {
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(context, context.getText(R.string.backupToDropboxSuccessful) + "\nApps/" + appName + "/backup/" + targetFilename, Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) { Log.i("outliner.BackupRestore", "Toast (Backup to dropbox successful) crashing because of missing activity context");
            }
            NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "NOTIFICATION_CHANNEL_ID_SYNC");
            Intent resultIntent = new Intent(context, OutlineList.class);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Notification notification = mBuilder
                .setContentIntent(PendingIntent.getActivity(
                    context,
                    0,
                    resultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setSmallIcon(R.drawable.ic_format_list_bulleted_white_24dp)
                .setTicker(context.getText(R.string.backupToDropboxSuccessful))
                .setAutoCancel(true)
                .setContentTitle(context.getText(R.string.backupToDropboxSuccessful))
                .setContentText(context.getText(R.string.backupToDropboxSuccessful))
                .build();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
            notificationManager.notify(-1, notification);
            notificationManager.cancel(-1);
        } else {
            // Copied into a final local so the Runnable and the notification builder can use it.
            final String finalErrorMessage = message;
            try {
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(context, finalErrorMessage, Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) { Log.i("outliner.BackupRestore", "Toast (backup to Dropbox failed) crashing because of missing activity context");
            }
            NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "NOTIFICATION_CHANNEL_ID_ERROR");
            Intent resultIntent = new Intent(context, OutlineList.class);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Notification notification = mBuilder
                .setContentIntent(PendingIntent.getActivity(
                    context,
                    0,
                    resultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setSmallIcon(R.drawable.ic_format_list_bulleted_white_24dp)
                .setTicker(finalErrorMessage)
                .setAutoCancel(true)
                .setContentTitle(context.getText(R.string.backupToDropboxFailed))
                .setContentText(finalErrorMessage)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(finalErrorMessage))
                .build();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
            notificationManager.notify(-1, notification);
            // the error notification is only kept when requested
            if (!firstChecks) {
                notificationManager.cancel(-1);
            }
        } // if ok
        return ok;
    } // backupToDropbox

    /**
     * Runs one immediate local backup through WorkManager, chains the Dropbox upload when that
     * preference is on, and re-arms the alarm for the next scheduled run. It always returns true.
     */
    public static boolean scheduleBackup(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean backupToDropboxPref = prefs.getBoolean("backupToDropbox", false);

        // Each new schedule starts the Dropbox retry budget at zero.
        retryCount = 0;
        Log.i("outliner.BackupRestore", "automatic Database backup scheduled via workManager, backupToDropboxPref "+backupToDropboxPref);

        OneTimeWorkRequest backupWorkRequest =
            new OneTimeWorkRequest.Builder(BackupRestoreBackupWorker.class)
            .build();

        // The upload only runs with a connected network; on Result.retry() WorkManager waits with
        // exponential backoff starting at 10 seconds, roughly 10 s, 20 s, 40 s and so on between
        // attempts.
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        OneTimeWorkRequest backupToDropboxWorkerRequest =
            new OneTimeWorkRequest.Builder(BackupRestoreBackupToDropboxWorker.class)
            .setConstraints(constraints)
            .setBackoffCriteria(
            BackoffPolicy.EXPONENTIAL,
            10000,
            TimeUnit.MILLISECONDS
            )
            .build();

        // WorkManager, chain the Dropbox upload after the local backup if enabled
        WorkManager workManager = WorkManager.getInstance(context);
        // A unique name with REPLACE means a new call supersedes a chain that has not finished,
        // instead of queueing a second one.
        WorkContinuation workContinuation = workManager
            .beginUniqueWork(
            "backupRestoreBackupWorkRequest",
            ExistingWorkPolicy.REPLACE,
            backupWorkRequest);
        // The upload runs only after the local backup worker returns success, because a failed
        // step stops the steps chained after it.
        if(backupToDropboxPref) {
            workContinuation = workContinuation
                .then(backupToDropboxWorkerRequest);
        }
        // Cancels any earlier chain under the same name before the new one is enqueued.
        workManager.cancelUniqueWork("backupRestoreBackupWorkRequest");
        workContinuation.enqueue();
        // Re-arms the alarm from the current time each time a backup is scheduled.
        setBackupSchedule(context);

        return true;
    } // scheduleBackup

    /**
     * Keeps the newest N files in the backup directory whose names start with "outliner." and
     * deletes the rest, where N comes from the "backupGenerations" preference (default "2").
     */
    public static void deleteOldBackups(Context context) {
        SharedPreferences localPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference is stored as a string; a value that is not an integer makes the
        // constructor throw NumberFormatException.
        Integer backupGenerations = new Integer(localPrefs.getString("backupGenerations", "2"));

        File backupDir = new File(backupDirPath);
        final ArrayList<String> backupFiles = new ArrayList<String>();

        // The filter records each matching path and returns false, so listFiles returns an empty
        // array that is ignored; the list is built only through this side effect. Names copied
        // from the picker, such as "outliner.X_copied", also match.
        backupDir.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                if(pathname.getName().matches("^outliner\\..*")) {
                    backupFiles.add(pathname.getPath());
                }
                return false;
            }
        });
        // newest backups first
        Collections.sort(backupFiles, new Comparator() {
            // Descending order. All paths share the same directory, and the yyyy-MM-dd_HH-mm
            // timestamp sorts like a string, so the newest backup ends up at index 0.
            public int compareNames(String obj1, String obj2) {
                return obj2.compareTo(obj1);
            }
            public int compare(Object obj1, Object obj2) {
                return compareNames(((String) obj1),((String) obj2));
            }
        });
        // Deletes from index N on. With N = 2 and five files, indices 2, 3 and 4 are removed and
        // the two newest stay; with N larger than the count, nothing is deleted.
        for(int i = backupGenerations; i < backupFiles.size(); i++) {
            File oldBackupFile = new File(backupFiles.get(i));
            boolean ok = oldBackupFile.delete();
            Log.i("outliner.BackupRestore", "deleted old backup "+oldBackupFile.getPath()+" ok: "+ok);
        }
    } // deleteOldBackups

    /**
     * Cancels the alarm and, for the schedules "hour", "day", "week" or "month", sets a repeating
     * RTC_WAKEUP alarm that sends the BackupScheduleAction broadcast to AlarmReceiver.
     */
    public static void setBackupSchedule(Context context) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        String packagePath = "at.ff.outliner";
        // When the package check fails the method returns before cancelling, so any alarm already
        // set stays in place.
        if(!AppUtil.verifyPackage(packagePath, context, false)) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String backupSchedule = prefs.getString("backupSchedule", "-");

        // Action, receiver and request code 0 stay the same on every call, so cancel matches the
        // PendingIntent from an earlier call and at most one schedule alarm exists.
        Intent intentAlarm = new Intent(context, AlarmReceiver.class);
        String alarmAction = "at.ff.outliner.BackupScheduleAction";
        intentAlarm.setAction(alarmAction);
        PendingIntent pIntent =
            PendingIntent.getBroadcast(
            context,
            0,
            intentAlarm,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // delete all alarms before setting new one
        alarmManager.cancel(pIntent);

        // Example: at 14:37 the hour is advanced to 15:37 and minutes and seconds are cleared, so
        // the first alarm fires at 15:00 and then every hour.
        if(backupSchedule.equals("hour")) {
            // alarm every full hour
            calendar.add(Calendar.HOUR_OF_DAY, 1);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_HOUR, pIntent);
        }
        // Example: any time today gives a first alarm tomorrow at 01:00:00, repeated every 24
        // hours.
        if(backupSchedule.equals("day")) {
            // alarm at 1 am on the next day
            calendar.add(Calendar.DATE, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 1);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, pIntent);
        }
        // Setting DAY_OF_WEEK to Sunday, with Sunday as the first day of the week, moves to the
        // start of the week that contains now plus 7 days. From a Wednesday that is the Sunday
        // four days later; from a Sunday it is seven days later.
        if(backupSchedule.equals("week")) {
            // alarm at 1 am on sunday
            calendar.setFirstDayOfWeek(Calendar.SUNDAY);
            calendar.add(Calendar.DATE, 7);
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            calendar.set(Calendar.HOUR_OF_DAY, 1);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY * 7, pIntent);
        }
        // Example: any day of one month gives a first alarm on the 1st of the next month at 01:00;
        // later alarms follow every 28 days and drift away from the 1st.
        if(backupSchedule.equals("month")) {
            // alarm at 1 am in the next month, repeated every 28 days
            calendar.add(Calendar.MONTH, 1);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 1);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY * 28, pIntent);
        }
        // For any other value, such as the default "-", the method has only cancelled the alarm,
        // and the log shows the current time.
        Log.i("outliner.BackupRestore", "setBackupSchedule: "+backupSchedule+" "+calendar.getTime());
    } // setBackupSchedule

    /**
     * Uploads the database backup to Dropbox in a background thread.
     */
    private class BackupToDropboxTask extends AsyncTask<File, Boolean, Boolean> {
        /**
         * Kept so the result handler could name the file; the upload runs off the main thread
         * because backupToDropbox can sleep and do network I/O.
         */
        File backupFile;

        @Override
        protected Boolean doInBackground(File... backupParams) {
            backupFile = backupParams[0];
            boolean firstTry = true;
            boolean firstChecks = true;
            // Passing firstTry and firstChecks as true gives the 5-second network grace period and
            // keeps the error notification visible.
            return backupToDropbox(backupFile, firstTry, firstChecks, context);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread, even when the activity has already called finish after
            // starting the task.
            showBackupToDropboxResult(result);
        }

        @Override
        protected void onPreExecute() {
            Log.i("outliner.BackupRestore", "BackupToDropboxTask started");
            // The progress indicator is switched off again in showBackupToDropboxResult.
            setProgressBarIndeterminateVisibility(true);
        }

        /**
         * Logs the result after backup to dropbox is finished
         * 
         * @param success
         */
        private void showBackupToDropboxResult(boolean success) {
            // Only logs the outcome; the toasts and notifications come from backupToDropbox
            // itself.
            setProgressBarIndeterminateVisibility(false);

            if (success) {
                Log.i("outliner.BackupRestore", "BackupToDropboxTask finished successfully");
            } else {
                Log.e("outliner.BackupRestore", "BackupToDropboxTask failed");
            }
        } // showBackupToDropboxResult
    } // end class

    /**
     * Creates a private class to perform the database restore in a background
     * thread.
     */
    private class RestoreTask extends AsyncTask<File, Boolean, Boolean> {
        /**
         * Stored in doInBackground so showRestoreResult can name the file in its toast.
         */
        File backupFile;

        @Override
        protected Boolean doInBackground(File... backupParams) {
            // The 500 ms pause runs before the copy, after the confirming click has already called
            // finish.
            backupFile = backupParams[0];
            try {
                // short delay before restoring
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // restore holds ActivityList.classLock for the whole copy, so a backup running at the
            // same time waits.
            return restore(backupFile);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showRestoreResult(result);
        }

        @Override
        protected void onPreExecute() {
            Log.i("outliner.BackupRestore", "restoreTask started");
            setProgressBarIndeterminateVisibility(true);
        }

        /**
         * Shows status messages to user after restore is finished
         * 
         * @param success
         */
        private void showRestoreResult(boolean success) {
            setProgressBarIndeterminateVisibility(false);
            if (success) {
                Log.i("outliner.BackupRestore", "restoreTask finished successfully");
                // The toasts use the application context because the activity has normally already
                // been finished when this runs.
                Toast.makeText(getApplicationContext(), getText(R.string.restoreSuccessful) + "\n" + backupFile.getPath(), Toast.LENGTH_LONG).show();
            } else {
                Log.e("outliner.BackupRestore", "restoreTask failed");
                Toast.makeText(getApplicationContext(), getText(R.string.restoreFailed) + "\n" + backupFile.getPath(), Toast.LENGTH_LONG).show();
            }
        }
    } // end class

    /**
     * Copies a file picked through the system picker into the local backup directory under a
     * "_copied" name, so it can be picked from the restore list like any local backup.
     */
    private class CopyFromFilePickerTask extends AsyncTask<Uri, Boolean, Boolean> {
        Uri    uri;
        File   copiedFile;

        @Override
        protected Boolean doInBackground(Uri... copyParams) {
            uri = copyParams[0];
            // For file URIs the display name is the last element of the path; content URIs are
            // overwritten below with the provider's display name.
            String copyFromFilePickerPath = uri.getPath();
            String fileName = new File(copyFromFilePickerPath).getName();
            // Content URIs rarely carry a usable file name in their path, so the provider's
            // OpenableColumns.DISPLAY_NAME is queried instead.
            if ("content".equalsIgnoreCase(uri.getScheme())){
                Cursor returnCursor;
                try {
                    returnCursor = getContentResolver().query(uri, null, null, null, null);
                } catch(Exception e) {
                    Log.e("outliner.BackupRestore", "ContentResolver: query failed", e);
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), "ContentResolver: query failed", Toast.LENGTH_LONG).show();
                            Toast.makeText(getApplicationContext(), "ContentResolver: query failed", Toast.LENGTH_LONG).show();
                        }
                    });
                    return false;
                }
                // A null cursor falls back to the URI's last path segment.
                if(returnCursor == null) {
                    fileName = uri.getLastPathSegment();
                } else {
                    int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                    // A missing name column gives index -1, and getString then throws; that path
                    // and an empty cursor end in the catch, and the cursor is closed in finally in
                    // every case.
                    returnCursor.moveToFirst();
                    try {
                        fileName = returnCursor.getString(nameIndex);
                    } catch(Exception e) {
                        Log.e("outliner.BackupRestore", "ContentResolver: getFilename failed", e);
                        ((Activity) context).runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), "ContentResolver: getFilename failed", Toast.LENGTH_LONG).show();
                                Toast.makeText(getApplicationContext(), "ContentResolver: getFilename failed", Toast.LENGTH_LONG).show();
                            }
                        });
                        return false;
                    } finally {
                        returnCursor.close();
                    }
                }
            }
            // Keeps only the final name element, so a display name containing "/" cannot place the
            // copy outside the backup directory.
            fileName = new File(fileName).getName();
            // Only a name starting with "outliner" is accepted (no dot needed, unlike
            // deleteOldBackups); other files are refused with a toast before any copy is made.
            if(!fileName.matches("^outliner.*")) {
                Log.e("outliner.BackupRestore", "CopyFromFilePickerTask(), Chosen source file may not be an Outliner Backup file: "+fileName);
                final String finalFileName = fileName;
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(),
                            getText(R.string.restoreNoBackupFile) + ": " + finalFileName,
                            Toast.LENGTH_LONG).show();
                        Toast.makeText(getApplicationContext(),
                            getText(R.string.restoreNoBackupFile) + ": " + finalFileName,
                            Toast.LENGTH_LONG).show();
                    }
                });
                return false;
            } // if fileName has no outliner prefix

            // Example: "outliner.X" becomes backupDirPath + "outliner.X_copied"; the suffix keeps
            // the copy from overwriting a local backup with the same name.
            String copiedFilePath = backupDirPath + fileName + "_copied";
            copiedFile = new File(copiedFilePath);
            Log.i("outliner.BackupRestore", "CopyFromFilePickerTask(), copy backupFile from uri: "+copyFromFilePickerPath+" -> "+copiedFilePath);
            try {
                // A failed copy ends the task with false, so nothing is added to the list.
                AppUtil.copyUriToFile(context, uri, copiedFile);
            } catch (IOException e) {
                Log.e("outliner.BackupRestore", "CopyFromFilePickerTask(), copy backupFile from uri failed", e);
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Copy Backup from filePicker failed", Toast.LENGTH_LONG).show();
                        Toast.makeText(getApplicationContext(), "Copy Backup from filePicker failed", Toast.LENGTH_LONG).show();
                    }
                });
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showCopyResult(result);
        }

        @Override
        protected void onPreExecute() {
            Log.i("outliner.BackupRestore", "CopyFromFilePickerTask started");
            setProgressBarIndeterminateVisibility(true);
        }

        private void showCopyResult(boolean success) {
            setProgressBarIndeterminateVisibility(false);
            if (success) {
                // Adds the new name to the adapter of the restore dialog, which stays open while
                // the picker runs, so the user can select the copy at once.
                backupFileAdapter.add(copiedFile.getName());
                backupFileAdapter.notifyDataSetChanged();
                Log.i("outliner.BackupRestore", "CopyFromFilePickerTask finished successfully");
            } else {
                Log.e("outliner.BackupRestore", "CopyFromFilePickerTask failed");
            }
        }

    } // end class

    /**
     * Initialize paths and create backup file adapter.
     */
    public static void initPaths(Context context) {
        // The file the database helper opens ("outliner"): backup copies from it and restore overwrites it.
        databaseFile    = context.getDatabasePath("outliner");
        // Backups live in <storage dir>/outliner/backup/; the trailing slash lets the code
        // elsewhere append file names directly.
        backupDirPath   = AppUtil.getStorageDirectory(context).getAbsolutePath() + "/outliner/backup/";
        // Minute resolution: two calls in the same minute produce the same name, so the second
        // backup overwrites the first.
        timestamp       = new SimpleDateFormat("yyyy-MM-dd_HH-mm").format(AppUtil.now());
        // Every call makes a fresh adapter and a fresh backup path, so work that runs later reads
        // whatever the most recent call set.
        backupFile      = new File(backupDirPath + "outliner." + timestamp);
        backupFileAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
        // Resets the Dropbox retry budget; the backup worker calls this before each run.
        retryCount = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the window the activity creates.
        setTheme(R.style.LightThemeSelector);
        super.onCreate(savedInstanceState);
        AppUtil.applyLanguage(context);

        // Must run before the branches below, which all use backupFile, backupDirPath or
        // backupFileAdapter.
        initPaths(context);
        OutlineList.createNotificationChannels(context);

        // The saved-state value wins over the launch extra, so a recreated activity keeps the
        // action it started with.
        restoreStarted = false;
        action = (savedInstanceState == null) ? null : (String) savedInstanceState.getSerializable("actionFl");
        if (action == null) {
            Bundle extras = getIntent().getExtras();
            action = extras != null ? extras.getString("actionFl") : null;
        }

        setTitle(R.string.backupRestore);

        // "backup_npv" skips the package check and goes straight to a backup without UI; every
        // other action needs verifyPackage to pass, otherwise the user sees a toast and the
        // activity finishes.
        if (action.equals("backup_npv") || AppUtil.verifyPackage("at.ff.outliner", context, false)) {
            if (action.equals("backup")) {
                // The Dropbox upload starts only after a successful local copy, and finish runs
                // right away while the task keeps running in the background.
                if(backup(backupFile, this, true)) {
                    new BackupToDropboxTask().execute(backupFile);
                }
                finish();
            } else if (action.equals("backup_npv")) {
                // lockUI false means no database close/reopen, no toasts and no pruning of old
                // generations.
                backup(backupFile, this, false);
                finish();
            } else if (action.equals("backup_to")) {
                // After a successful backup the activity stays open for the create-document
                // picker; the answer comes back in onActivityResult with request code 1.
                if(backup(backupFile, this, true)) {
                    // let the user choose where to store a copy of the backup
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("application/" + timestamp);
                    // The suggested document name is the timestamped backup name, e.g.
                    // "outliner.<yyyy-MM-dd_HH-mm>".
                    intent.putExtra(Intent.EXTRA_TITLE, backupFile.getName());
                    startActivityForResult(intent, 1);
                }
            } else if (action.equals("restore")) {
                // Cleared first because the adapter is static and may still hold names from an
                // earlier use.
                backupFileAdapter.clear();
                File backupDir = new File(backupDirPath);
                // As in deleteOldBackups, the filter fills the adapter as a side effect and
                // returns false. The prefix here is "outliner" without the dot.
                backupDir.listFiles(new FileFilter() {
                    public boolean accept(File file) {
                        if(file.getName().matches("^outliner.*")) {
                            backupFileAdapter.add(file.getName());
                        }
                        return false;
                    }
                });
                // Ascending order, so with timestamp names the oldest backup comes first and the
                // newest last.
                backupFileAdapter.sort(new Comparator() {
                    public int compareNames(String obj1, String obj2) {
                        return obj1.compareTo(obj2);
                    }
                    public int compare(Object obj1, Object obj2) {
                        return compareNames(((String) obj1),((String) obj2));
                    }
                });
                AlertDialog backupFileDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.restore)
                    .setAdapter(backupFileAdapter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The chosen name is joined with the directory again; this local
                            // shadows the static backupFile field.
                            final File backupFile = new File(backupDirPath + backupFileAdapter.getItem(which));
                            AlertDialog alert = new AlertDialog.Builder(context).create();
                            alert.setTitle(R.string.restore);
                            String messageText = getText(R.string.dialog_reallyRestore) + "\n\n" + backupFile.getName();
                            // A file that fails the SQLite check only gets an extra warning in the
                            // message; the user can still confirm the restore.
                            if(AppUtil.isSqliteFile(backupFile.getPath())) {
                                alert.setMessage(messageText);
                            } else {
                                alert.setMessage(
                                    messageText + "\n\n" + getText(R.string.restoreNoBackupFile));
                            }
                            alert.setButton(Dialog.BUTTON_NEGATIVE, getText(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                } // onClick
                            } // OnClickListener
                            ); // alert.setButton
                            alert.setButton(Dialog.BUTTON_POSITIVE, getText(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The task is started before finish, so the restore continues
                                    // after the activity closes; restoreStarted is set so that
                                    // other code can see a restore is running.
                                    new RestoreTask().execute(backupFile);
                                    restoreStarted = true;
                                    finish();
                                } // onClick
                            } // OnClickListener
                            ); // alert.setButton
                            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface arg0) {
                                    finish();
                                } // onCancel
                            });
                            alert.show();
                        } // onClick
                    }) // adapter, OnClickListener
                .create();
                backupFileDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface arg0) {
                        finish();
                    } // onCancel
                });
                backupFileDialog.setButton(Dialog.BUTTON_NEGATIVE, getText(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    } // onClick
                } // OnClickListener
                ); // backupFileDialog.setButton
                // Pick other dialog
                backupFileDialog.setButton(Dialog.BUTTON_POSITIVE, getText(R.string.restorePickOther), new DialogInterface.OnClickListener() {
                    // A dialog button closes the dialog before its listener runs, so this one
                    // stays empty and is replaced after show below.
                    public void onClick(DialogInterface dialog, int which) {
                    } // onClick
                } // OnClickListener
                ); // backupFileDialog.setButton
                backupFileDialog.show();
                // replace the listener so the dialog stays open while picking another file
                backupFileDialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // ACTION_OPEN_DOCUMENT accepts any MIME type; the name prefix is checked
                        // later in CopyFromFilePickerTask.
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        String restorePathUri = "file://"+backupDirPath;
                        Uri uri = Uri.parse(restorePathUri);
                        intent.setType("*/*");
                        try {
                            // The chosen file is copied in onActivityResult
                            startActivityForResult(intent, 0);
                        } catch(ActivityNotFoundException e) {
                            Toast.makeText(getBaseContext(), getString(R.string.noFileManagerFound), Toast.LENGTH_LONG).show();
                            Toast.makeText(getBaseContext(), getString(R.string.noFileManagerFound), Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    } // onClick
                }
                );
            } // if action restore
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.onlyInProVersion), Toast.LENGTH_LONG).show();
            finish();
        }
    } // onCreate

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
      // Request code 0 is the restore picker. A cancelled pick or missing data does nothing, so
      // the restore dialog stays open.
      if (requestCode == 0) {
        if (resultCode == Activity.RESULT_OK) {
            if(resultData != null && resultData.getData() != null) {
                Uri restoreFileFromFilePickerUri = resultData.getData();
                new CopyFromFilePickerTask().execute(restoreFileFromFilePickerUri);
            }
        } // if RESULT_OK
      } else if (requestCode == 1) {
        // Request code 1 is the document chosen for "backup_to"; the backup made in onCreate is
        // copied into it and the activity finishes on success or failure.
        if (resultCode == Activity.RESULT_OK) {
            if(resultData != null && resultData.getData() != null) {
                Uri backupFileFromFilePickerUri = resultData.getData();
                try {
                    AppUtil.copyFileToUri(context, backupFile, backupFileFromFilePickerUri);
                    Log.i("outliner.BackupRestore", "onActivityResult(), backup to chosen directory successful.");
                } catch (IOException e) {
                    Log.e("outliner.BackupRestore", "backup to user chosen file failed", e);
                    Toast.makeText(getBaseContext(), getString(R.string.backupFailed), Toast.LENGTH_LONG).show();
                }
                finish();
            } // if resultData sensible
        } // if RESULT_OK
      }
    } //onActivityResult

    /**
     * First step of the chain built by scheduleBackup: makes a new local backup so the Dropbox
     * step can upload it.
     */
    public static class BackupRestoreBackupWorker extends Worker {
        Context context;
        WorkerParameters workerParams;

        public BackupRestoreBackupWorker(
            @NonNull Context context,
            @NonNull WorkerParameters workerParams) {
            super(context, workerParams);
            this.context = context;
            this.workerParams = workerParams;
        }
        @NonNull
        @Override
        public Result doWork() {
            NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "NOTIFICATION_CHANNEL_ID_SYNC");
            Intent resultIntent = new Intent();
            PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                context,
                0,
                resultIntent ,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            mBuilder.setContentIntent(resultPendingIntent);
            mBuilder
                .setSmallIcon(R.drawable.ic_format_list_bulleted_white_24dp)
                .setContentTitle("backup Outliner")
                .setContentText("backup Outliner")
                .build();

            Log.i("outliner.BackupRestore", "BackupRestoreBackupWorker started");
            // Recomputes the paths and the timestamp, so each run writes a new file and sets the
            // static backupFile that the Dropbox worker reads next.
            initPaths(context);

            // Lock order is AlarmReceiver.lock first, then ActivityList.classLock inside backup.
            // Code that takes the two locks in the opposite order can deadlock against this
            // worker.
            boolean copied;
            synchronized(AlarmReceiver.lock) {
                copied = backup(backupFile, context, true);
            }
            Log.i("outliner.BackupRestore", "BackupRestoreBackupWorker finished");
            // A failed copy fails the work, so the chained Dropbox upload does not start.
            return copied ? Result.success() : Result.failure();
        } // doWork
    } // class BackupRestoreBackupWorker

    /**
     * Second step of the chain: uploads the file in the static backupFile, retrying through
     * WorkManager's backoff until the retry limit.
     */
    public static class BackupRestoreBackupToDropboxWorker extends Worker {
        Context context;
        WorkerParameters workerParams;

        public BackupRestoreBackupToDropboxWorker(
            @NonNull Context context,
            @NonNull WorkerParameters workerParams) {
            super(context, workerParams);
            this.context = context;
            this.workerParams = workerParams;
        }
        @NonNull
        @Override
        public Result doWork() {
            Log.i("outliner.BackupRestore", "BackupRestoreBackupToDropboxWorker started");
            // backupFile is static and set only by initPaths; in a fresh process where the backup
            // worker has not run, it is null and the work fails without retrying.
            if(backupFile == null) {
                Log.e("outliner.BackupRestore", "BackupRestoreBackupToDropboxWorker: backupToDropbox failed. backupFile == null");
                return Result.failure();
            }

            // Passing false skips the in-method network wait, since the WorkManager constraint
            // already requires a connection, and makes backupToDropbox remove its error
            // notification at once, so only the final notification below stays.
            boolean firstTry = false;
            boolean firstChecks = false;
            boolean ok = BackupRestore.backupToDropbox(backupFile, firstTry, firstChecks, getApplicationContext());
            Log.i("outliner.BackupRestore", "BackupRestoreBackupToDropboxWorker finished");
            if(!ok) {
                // Retries while retryCount is 0 to 9, each failure adding one, so there are at
                // most ten retries; the next failure posts this notification and ends the work as
                // failed.
                if(retryCount >= 10) {
                    Log.e("outliner.BackupRestore", "BackupRestoreBackupToDropboxWorker: backupToDropbox failed. Max Number of retries reached.");
                    NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context, "NOTIFICATION_CHANNEL_ID_SYNC");
                    Intent resultIntent = new Intent();
                    PendingIntent resultPendingIntent =
                        PendingIntent.getActivity(
                        context,
                        0,
                        resultIntent ,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    mBuilder.setContentIntent(resultPendingIntent);
                    Notification notification = mBuilder
                        .setSmallIcon(R.drawable.ic_format_list_bulleted_white_24dp)
                        .setContentTitle("backup Outliner to Dropbox")
                        .setContentText(context.getText(R.string.backupToDropboxFailed) + " " + "no network connection after several tries")
                        .build();

                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                        Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(-1, notification);
                    return Result.failure();
                }
                // The counter lives in static memory, so a process restart between attempts starts
                // it again from zero.
                retryCount++;
                Log.w("outliner.BackupRestore", "BackupRestoreBackupToDropboxWorker: backupToDropbox failed. Start Retry Nr.: "+retryCount);
                return Result.retry();
            }
            return Result.success();
        } // doWork
    } // class BackupRestoreBackupToDropboxWorker

} // BackupRestore
