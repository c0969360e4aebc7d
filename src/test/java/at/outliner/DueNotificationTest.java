/*
 * Checks the due-date notifications end to end. Leaving the preferences screen schedules a daily
 * alarm; delivering its intent enqueues unique notification work, which posts one notification per
 * outline with due rows. A tap on that notification opens the outline's list. The tests also check
 * which rows each notificationPolicy selects, that the "-" policy removes the alarm and posts
 * nothing, and that the three notification channels exist. Outlines are built through
 * ImportExportTest.outline, with dates relative to now.
 */
package at.outliner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** The notificationPolicy preference, the daily alarm, the notification worker and the notifications it posts. */
@RunWith(RobolectricTestRunner.class)
public class DueNotificationTest {
    Context context;

    @Before
    public void start() {
        context = Host.start();
        Host.open(OutlineList.class, new Intent());
    }


    /**
     * Shifts the current time by whole calendar days and keeps the time of day, so 0 is today and
     * -2 is two days ago.
     */
    static Date daysFromNow(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return c.getTime();
    }

    NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void dailyAlarmRunsTheWorkerThatPostsOneNotificationPerOutline() throws Exception {
        // "Done" differs from the other rows only by true in its fourth value, and it is left out
        // of the notification text below.
        long home = ImportExportTest.outline(context, "Home", new Object[][] {
            {"Water plants", 1, null, false, daysFromNow(0)}, {"Pay rent", 1, null, false, daysFromNow(0)}, {"Done", 1, null, true, daysFromNow(0)}});
        long work = ImportExportTest.outline(context, "Work", new Object[][] {{"Report", 1, null, false, daysFromNow(0)}});
        // Due in three days, so under notify_due_today this outline gets no notification; that
        // leaves two posted.
        ImportExportTest.outline(context, "Later", new Object[][] {{"Trip", 1, null, false, daysFromNow(3)}});
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("notificationPolicy", "notify_due_today").commit();
        // leaving the settings screen sets the schedule (and writes the notifications once)
        Robolectric.buildActivity(PreferencesEdit.class).setup().pause().stop().destroy();
        // Clears what leaving the settings wrote, so the count below holds only what the worker
        // posts.
        notifications().cancelAll();

        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.get(0).interval);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms.get(0).triggerAtTime);
        // The daily alarm fires at hour 2 of the day.
        assertEquals(2, at.get(Calendar.HOUR_OF_DAY));
        Intent alarm = shadowOf(alarms.get(0).operation).getSavedIntent();
        assertEquals("at.ff.outliner.NotificationScheduleAction", alarm.getAction());

        BackupRestoreTest.deliver(context, alarm);
        WorkInfo.State state = null;
        // Polls the unique work up to 40 times, idling between polls, until it has succeeded.
        for (int i = 0; i < 40 && state != WorkInfo.State.SUCCEEDED; i++) {
            List<WorkInfo> infos = WorkManager.getInstance(context).getWorkInfosForUniqueWork("outlineListNotificationWorkRequest").get();
            state = infos.isEmpty() ? null : infos.get(0).getState();
            Host.idle();
        }
        assertEquals(WorkInfo.State.SUCCEEDED, state);

        List<Notification> posted = shadowOf(notifications()).getAllNotifications();
        assertEquals(2, posted.size());
        // Each outline's notification uses the outline id, cast to int, as its notification id.
        Notification homeNote = shadowOf(notifications()).getNotification((int) home);
        assertEquals("Due activities: Home", homeNote.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Water plants\nPay rent", homeNote.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("NOTIFICATION_CHANNEL_ID_DUE", homeNote.getChannelId());
        assertEquals("Due activities: Work", shadowOf(notifications()).getNotification((int) work).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // the tap opens the outline's due-ordered list
        Intent tap = shadowOf(homeNote.contentIntent).getSavedIntent();
        assertEquals(home, tap.getLongExtra("outline_id", -1));
        assertEquals(5, tap.getIntExtra("listKindFl", -1));
        ActivityList list = Host.open(ActivityList.class, tap);
        assertTrue(list.buildTitle().endsWith("Home"));
    }

    @Test
    public void policiesChooseTheDueItemsAndNoneCancelsTheAlarm() {
        ImportExportTest.outline(context, "Dates", new Object[][] {
            {"Past", 1, null, false, daysFromNow(-2)}, {"Today", 1, null, false, daysFromNow(0)}, {"Future", 1, null, false, daysFromNow(2)}});
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("notificationPolicy", "notify_due_past").commit();
        // notify_due_past picks the past and today rows but not the future one.
        OutlineList.writeNotification(context);
        Notification note = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Past\nToday", note.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        notifications().cancelAll();

        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("notificationPolicy", "notify_due_today").commit();
        // The same data gives one row for notify_due_today and two for notify_due_past.
        assertEquals(1, new TreepadDatabase(context).openDatabase().fetchActivitiesToNotify(-1, "notify_due_today").size());
        assertEquals(2, new TreepadDatabase(context).fetchActivitiesToNotify(-1, "notify_due_past").size());

        OutlineList.setNotificationSchedule(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("notificationPolicy", "-").commit();
        // With the "-" policy, scheduling again removes the alarm set two lines earlier, and
        // writing notifications posts none.
        OutlineList.setNotificationSchedule(context);
        OutlineList.writeNotification(context);
        assertTrue(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void theThreeChannelsExist() {
        OutlineList.createNotificationChannels(context);
        for (String id : new String[] {"NOTIFICATION_CHANNEL_ID_DUE", "NOTIFICATION_CHANNEL_ID_SYNC", "NOTIFICATION_CHANNEL_ID_ERROR"}) {
            assertNotNull(id, notifications().getNotificationChannel(id));
        }
        // The error channel alone is checked for high importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications().getNotificationChannel("NOTIFICATION_CHANNEL_ID_ERROR").getImportance());
    }
}
