/*
 * Exercises BackupRestore through the "actionFl" extra with the values "backup", "backup_to" and
 * "restore", working on real files under the outliner/backup folder of AppUtil's storage directory
 * and on the "outliner" database file. The scheduling tests read the alarms AlarmManager holds,
 * deliver their broadcasts to the receiver the manifest names through deliver(), and poll
 * WorkManager's unique work "backupRestoreBackupWorkRequest" until it ends. Toasts and worker
 * results come from background work, so they are awaited with capped Host.idle loops.
 */
package at.outliner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import app.util.AppUtil;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** BackupRestore as the preferences start it ("actionFl"), the backup schedule, AlarmReceiver and BootReceiver. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
    Context context;
    File backupDir;

    @Before
    public void start() {
        context = Host.start();
        // Opening the outline list first gives the database the Tutorial outline that the restore
        // tests expect to find again at id 1.
        Host.open(OutlineList.class, new Intent());
        // The tests write into this folder and list it without creating it, so it must already
        // exist after this setup.
        backupDir = new File(AppUtil.getStorageDirectory(context), "outliner/backup");
    }


    static void awaitToast() {
        // Returns as soon as any toast exists, so a caller that saw an earlier toast must call
        // ShadowToast.reset() first.
        for (int i = 0; i < 40 && ShadowToast.shownToastCount() == 0; i++) {
            Host.idle();
        }
    }

    long addOutline(String name) {
        OutlineSettings settings = new OutlineSettings();
        settings.setOutlineName(name);
        return new TreepadDatabase(context).openDatabase().insertOutline(settings);
    }

    File newestBackup() {
        String[] names = backupDir.list();
        // Names sort by text. Since backup names carry their date and time after "outliner.", the
        // last one is the newest. An empty folder makes the index -1 and throws.
        Arrays.sort(names);
        return new File(backupDir, names[names.length - 1]);
    }

    @Test
    public void backupCopiesTheDatabaseAndDeletesOldGenerations() throws Exception {
        // With 2 generations kept, the three old files plus the new backup make four, so the 2020
        // and 2021 files are deleted and the 2022 file and the new one remain.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("backupGenerations", "2").commit();
        for (String old : new String[] {"outliner.2020-01-01_10-00", "outliner.2021-01-01_10-00", "outliner.2022-01-01_10-00"}) {
            Files.write(new File(backupDir, old).toPath(), new byte[] {1});
        }
        BackupRestore screen = Host.open(BackupRestore.class, new Intent().putExtra("actionFl", "backup"));
        File backup = newestBackup();
        assertTrue(screen.isFinishing());
        assertEquals("Backup successful\n" + backup.getPath(), ShadowToast.getTextOfLatestToast());
        // The backup is a byte-for-byte copy of the database file.
        assertArrayEquals(Files.readAllBytes(context.getDatabasePath("outliner").toPath()), Files.readAllBytes(backup.toPath()));
        String[] kept = backupDir.list();
        Arrays.sort(kept);
        assertArrayEquals(new String[] {"outliner.2022-01-01_10-00", backup.getName()}, kept);
    }

    @Test
    public void backupToAChosenDocument() throws Exception {
        BackupRestore screen = Host.open(BackupRestore.class, new Intent().putExtra("actionFl", "backup_to"));
        Intent create = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        // backup_to first writes a backup into the folder and offers its name as the title of the
        // document to create; the chosen document must then receive the same bytes.
        assertEquals(newestBackup().getName(), create.getStringExtra(Intent.EXTRA_TITLE));
        File chosen = new File(context.getCacheDir(), "chosen");
        shadowOf(screen).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        assertTrue(screen.isFinishing());
        assertArrayEquals(Files.readAllBytes(newestBackup().toPath()), Files.readAllBytes(chosen.toPath()));
    }

    @Test
    public void restoreFromTheListAfterConfirmation() throws Exception {
        Host.open(BackupRestore.class, new Intent().putExtra("actionFl", "backup"));
        // An outline added after the backup lets the restore show its effect: it must be gone
        // afterwards.
        long added = addOutline("Added after the backup");
        // Clears the backup's toast so that awaitToast waits for the restore's own toast.
        ShadowToast.reset();

        BackupRestore screen = Host.open(BackupRestore.class, new Intent().putExtra("actionFl", "restore"));
        AlertDialog list = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The list dialog names the backups in the folder; here it holds only the one just made.
        assertEquals(newestBackup().getName(), list.getListView().getAdapter().getItem(0));
        shadowOf(list).clickOnItem(0);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Do you really want to restore this backup? All current outlines are replaced.\n\n" + newestBackup().getName(),
            shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(screen.isFinishing());
        awaitToast();
        assertEquals("Restore successful\n" + newestBackup().getPath(), ShadowToast.getTextOfLatestToast());
        assertNull(new TreepadDatabase(context).openDatabase().getOutline(added));
        // The restored database has the Tutorial outline back at id 1.
        assertEquals("Tutorial", new TreepadDatabase(context).getOutline(1).getOutlineName());
    }

    @Test
    public void restoreFromAPickedFileCopiesItIntoTheListFirst() throws Exception {
        File picked = new File(context.getCacheDir(), "outliner.fromOtherPhone");
        // The picked file is a copy of the live database, so it is a valid backup, and the outline
        // added after it shows whether the restore took effect.
        Files.copy(context.getDatabasePath("outliner").toPath(), picked.toPath());
        long added = addOutline("Added after the copy");

        BackupRestore screen = Host.open(BackupRestore.class, new Intent().putExtra("actionFl", "restore"));
        AlertDialog list = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The list dialog's positive button opens the system picker instead of restoring from the
        // list.
        list.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent open = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        shadowOf(screen).receiveResult(open, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The picked file is copied into the backup folder under its name plus "_copied" and then
        // shows up in the list; the copy is polled for up to 10 rounds.
        for (int i = 0; i < 10 && list.getListView().getAdapter().getCount() == 0; i++) {
            Host.idle();
        }
        assertEquals("outliner.fromOtherPhone_copied", list.getListView().getAdapter().getItem(0));
        assertTrue(new File(backupDir, "outliner.fromOtherPhone_copied").exists());

        shadowOf(list).clickOnItem(0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitToast();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Restore successful"));
        assertNull(new TreepadDatabase(context).openDatabase().getOutline(added));
    }

    @Test
    public void aPickedFileThatIsNoBackupIsRefusedOrWarnedAbout() throws Exception {
        File notes = new File(context.getCacheDir(), "notes.txt");
        Files.write(notes.toPath(), "text".getBytes());
        BackupRestore screen = Host.open(BackupRestore.class, new Intent().putExtra("actionFl", "restore"));
        AlertDialog list = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        list.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        awaitToast();
        assertEquals("This does not look like a backup file: notes.txt", ShadowToast.getTextOfLatestToast());
        // A picked file that is not a backup is refused with a toast and nothing is added to the
        // list.
        assertEquals(0, list.getListView().getAdapter().getCount());

        // a file named like a backup but not a database: the confirmation warns, Cancel keeps everything
        Files.write(new File(backupDir, "outliner.broken").toPath(), "text".getBytes());
        screen = Host.open(BackupRestore.class, new Intent().putExtra("actionFl", "restore"));
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // A file named like a backup is listed, but the confirmation adds a warning after its name
        // when the content is not a database.
        assertTrue(shadowOf(confirm).getMessage().toString().endsWith("outliner.broken\n\nThis does not look like a backup file"));
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertTrue(screen.isFinishing());
        // Cancel finishes the screen without restoring, so the Tutorial outline is still in place.
        assertEquals("Tutorial", new TreepadDatabase(context).openDatabase().getOutline(1).getOutlineName());
    }

    /** the system's part: hands the broadcast to the receivers the manifest declares for it */
    static void deliver(Context context, Intent intent) throws Exception {
        // Finds receivers through the manifest's intent filters and requires exactly one; it is
        // then built through its no-argument constructor and its onReceive is called directly.
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(context, intent);
        Host.idle();
    }

    static ShadowAlarmManager alarms(Context context) {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void backupScheduleAlarmRunsTheBackupWorker() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("backupSchedule", "day").commit();
        // leaving the settings screen sets the schedules
        Robolectric.buildActivity(PreferencesEdit.class).setup().pause().stop().destroy();
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms(context).getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(AlarmManager.INTERVAL_DAY, scheduled.get(0).interval);
        Intent alarm = shadowOf(scheduled.get(0).operation).getSavedIntent();
        // The alarm's PendingIntent carries the backup action and targets AlarmReceiver, which
        // deliver() then runs.
        assertEquals("at.ff.outliner.BackupScheduleAction", alarm.getAction());
        assertEquals(AlarmReceiver.class.getName(), alarm.getComponent().getClassName());

        assertEquals(0, backupDir.list().length);
        deliver(context, alarm);
        WorkInfo.State state = null;
        for (int i = 0; i < 40 && state != WorkInfo.State.SUCCEEDED; i++) {
            // The state is polled until it reads SUCCEEDED or 40 rounds pass; an empty list before
            // the work is enqueued counts as no state.
            List<WorkInfo> infos = WorkManager.getInstance(context).getWorkInfosForUniqueWork("backupRestoreBackupWorkRequest").get();
            state = infos.isEmpty() ? null : infos.get(0).getState();
            Host.idle();
        }
        assertEquals(WorkInfo.State.SUCCEEDED, state);
        assertEquals(1, backupDir.list().length);
        // The one new file in the folder must be a SQLite database, not just any file.
        assertTrue(AppUtil.isSqliteFile(newestBackup().getPath()));
    }

    @Test
    public void aFailedScheduledBackupFailsTheWorkAndStartsNoUpload() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("backupToDropbox", true).commit();
        // a file in the folder's place: the copy cannot be written
        assertTrue(backupDir.delete());
        Files.write(backupDir.toPath(), new byte[] {1});
        BackupRestore.scheduleBackup(context);
        List<WorkInfo> infos = null;
        for (int i = 0; i < 40 && (infos == null || !infos.stream().allMatch(w -> w.getState().isFinished())); i++) {
            infos = WorkManager.getInstance(context).getWorkInfosForUniqueWork("backupRestoreBackupWorkRequest").get();
            Host.idle();
        }
        // With the upload preference on, two works share the unique name. Both end FAILED, since
        // WorkManager fails a chained work whose prerequisite failed, so the upload never runs.
        assertEquals(2, infos.size());
        for (WorkInfo work : infos) assertEquals(WorkInfo.State.FAILED, work.getState());
    }

    @Test
    public void eachBackupScheduleSetsItsAlarmAndNoneCancelsIt() {
        String[] schedules = {"hour", "day", "week", "month"};
        // A week is 7 days and a month a fixed 28 days of INTERVAL_DAY.
        long[] intervals = {AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY * 7, AlarmManager.INTERVAL_DAY * 28};
        for (int i = 0; i < schedules.length; i++) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("backupSchedule", schedules[i]).commit();
            long before = System.currentTimeMillis();
            BackupRestore.setBackupSchedule(context);
            List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms(context).getScheduledAlarms();
            // Setting a new schedule replaces the previous alarm, so only one is held at a time.
            assertEquals(schedules[i], 1, scheduled.size());
            assertEquals(schedules[i], intervals[i], scheduled.get(0).interval);
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(scheduled.get(0).triggerAtTime);
            // Each first trigger lies in the future and falls on the full hour. Every schedule but
            // "hour" fires at 01:00, "week" on a Sunday and "month" on the first of the month.
            assertTrue(schedules[i], at.getTimeInMillis() > before);
            assertEquals(0, at.get(Calendar.MINUTE));
            assertEquals(0, at.get(Calendar.SECOND));
            if (i > 0) assertEquals(1, at.get(Calendar.HOUR_OF_DAY));
            if (i == 2) assertEquals(Calendar.SUNDAY, at.get(Calendar.DAY_OF_WEEK));
            if (i == 3) assertEquals(1, at.get(Calendar.DAY_OF_MONTH));
        }
        // The value "-" switches scheduled backups off and removes the alarm.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("backupSchedule", "-").commit();
        BackupRestore.setBackupSchedule(context);
        assertTrue(alarms(context).getScheduledAlarms().isEmpty());
    }

    @Test
    public void bootSetsBothSchedulesAgain() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("backupSchedule", "week").putString("notificationPolicy", "notify_due_today").commit();
        deliver(context, new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms(context).getScheduledAlarms();
        assertEquals(2, scheduled.size());
        // The two alarms are read in no fixed order, so both actions are joined and each is looked
        // for in the joined text.
        String actions = shadowOf(scheduled.get(0).operation).getSavedIntent().getAction() + " " + shadowOf(scheduled.get(1).operation).getSavedIntent().getAction();
        assertTrue(actions, actions.contains("at.ff.outliner.BackupScheduleAction"));
        assertTrue(actions, actions.contains("at.ff.outliner.NotificationScheduleAction"));
    }
}
