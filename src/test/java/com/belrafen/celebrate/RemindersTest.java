/*
 * Tests that saving an event creates an EventReminder row and a WorkManager job, and that the job
 * later becomes a notification. setUp installs WorkManager with synchronous executors and a
 * scheduler that only records delays, so nothing fires until fire() starts the job. fire() then
 * passes each JobScheduler work item that WorkItemScheduler captured to
 * NotifJobIntentService.onHandleWork. The tests check reminder rows, job states and notifications
 * after saves, moves, deletes, a process restart and reminder-time changes. With default settings
 * the expected trigger is 7:30 on the event's day.
 */
package com.belrafen.celebrate;

import static org.junit.Assert.*;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.work.Configuration;
import androidx.work.RunnableScheduler;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.SynchronousExecutor;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.belrafen.celebrate.model.Event;
import com.belrafen.celebrate.model.EventReminder;
import com.belrafen.celebrate.notifications.NotifJobIntentService;
import com.belrafen.celebrate.utils.CalendarHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Issue 10: event reminders fire as notifications; rescheduling; the reminder settings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RemindersTest.WorkItemScheduler.class)
public class RemindersTest {

    /** Keeps the intents the app hands to JobScheduler, to deliver them as the system would. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class WorkItemScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static because Robolectric creates the shadow instances; setUp and fire() clear it so
         * intents do not leak between tests or calls.
         */
        static final List<Intent> items = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            // The intent is kept before delegating, so the shadow still records the job as
            // scheduled.
            items.add(work.getIntent());
            return super.enqueue(job, work);
        }
    }

    /** Delays WorkManager asked for; its timers never run: fire() starts due work. */
    private final List<Long> delays = new ArrayList<>();
    /**
     * Set in setUp; db is fetched again after the restart in
     * startReschedulesMovesOldDatesShowsMissedAndRenewsJobs.
     */
    private Application app;
    private ActivityCalendar calendar;
    private CelebrateDatabase db;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshProcess();
        // The list is static, so it would otherwise keep intents from an earlier test.
        WorkItemScheduler.items.clear();
        app = RuntimeEnvironment.getApplication();
        // WorkManager set up as its test initializer does (the manifest's start-up provider does not run here).
        RunnableScheduler timers = new RunnableScheduler() {
            // The delay is logged and the runnable dropped, so delayed work never starts on its
            // own; cancel has nothing to remove.
            @Override public void scheduleWithDelay(long delay, Runnable r) { delays.add(delay); }
            @Override public void cancel(Runnable r) { }
        };
        // Synchronous executors run work on the calling thread, so enqueues and state changes are
        // finished when the call returns.
        Configuration config = new Configuration.Builder().setExecutor(new SynchronousExecutor())
                .setTaskExecutor(new SynchronousExecutor()).setRunnableScheduler(timers).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config, new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
        // Started after the delegate is set, so reminders scheduled during start-up reach this
        // WorkManager.
        calendar = AppTestSupport.startCalendar().get();
        db = CelebrateDatabase.getInstance(app);
    }

    /**
     * Epoch millis for hours:minutes:00.000 local time, days from today; at(1, 7, 30) is tomorrow
     * at 07:30.
     */
    private static long at(int days, int hours, int minutes) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, days);
        // Re-setting the already shifted year, month and day keeps the date; millis must be
        // cleared separately because this set leaves them alone.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), hours, minutes, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static int key(int days) {
        // Date key of noon on the given day: key(-1) is yesterday, key(0) today.
        return CalendarHelper.toDateKey(at(days, 12, 0));
    }

    /**
     * Saves an event in category 1 with reminderId 0 and returns its id; right afterwards
     * getReminderForEvent finds a reminder for it.
     */
    private int insert(String title, int dateKey) {
        Event event = new Event();
        event.setTitle(title);
        event.setDateKey(dateKey);
        event.setCategoryId(1);
        event.setReminderId(0);
        return db.insertEvent(calendar, event);
    }

    private WorkInfo.State state(String uuid) throws Exception {
        // get() returns without waiting, since the synchronous executors finish work before this
        // call.
        return WorkManagerImpl.getInstance(app).getWorkInfoById(java.util.UUID.fromString(uuid)).get().getState();
    }

    /** The delay passes: WorkManager runs the job, the system runs the service job it enqueues. */
    private void fire(String uuid) throws Exception {
        // Starts the job directly, so the delay that was recorded never has to pass.
        WorkManagerImpl.getInstance(app).startWork(uuid);
        AppTestSupport.idle();
        NotifJobIntentService service = Robolectric.buildService(NotifJobIntentService.class).create().get();
        // onHandleWork is called through reflection with setAccessible, from outside the service
        // class.
        Method handle = NotifJobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        // Each captured intent is delivered once and then cleared, so a later fire() does not post
        // it again.
        for (Intent item : WorkItemScheduler.items) handle.invoke(service, item);
        WorkItemScheduler.items.clear();
    }

    private List<Notification> notifications() {
        return Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void savedEventWithReminderFiresAsNotificationAndClearsIt() throws Exception {
        ActivityEditEvent edit = Robolectric.buildActivity(ActivityEditEvent.class,
                new Intent(calendar, ActivityEditEvent.class).putExtra("date", key(1))).setup().get();
        ((EditText) edit.findViewById(R.id.name)).setText("Ana");
        ((EditText) edit.findViewById(R.id.notes)).setText("Bring cake");
        edit.findViewById(R.id.button_ok).performClick();
        AppTestSupport.idle();

        // The one saved event; queryEvents(null, 1, 0, "ASC") returns it as the first item.
        Event event = db.queryEvents(null, 1, 0, "ASC").get(0);
        EventReminder reminder = db.getReminder(event.getReminderId());
        assertEquals(event.getId(), reminder.getEventId());
        // The default reminder time puts the trigger at 7:30 on the event's day, tomorrow here.
        assertEquals(at(1, 7, 30), reminder.getTriggerTime());
        assertEquals(WorkInfo.State.ENQUEUED, state(reminder.getUuidString()));
        // The 60000 ms tolerance covers the gap between the clock reading here and the one taken
        // when the job was scheduled.
        assertEquals(at(1, 7, 30) - System.currentTimeMillis(), delays.get(delays.size() - 1), 60000);

        fire(reminder.getUuidString());
        Notification shown = notifications().get(0);
        assertEquals("Ana", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Bring cake", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("CELEBRATE_REMINDER_CHANNEL", shown.getChannelId());
        assertEquals(ActivityLauncher.class.getName(),
                Shadows.shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // Firing leaves the event without a reminder: reminderId 0 and no reminder row.
        assertEquals(0, db.getEvent(event.getId()).getReminderId());
        assertNull(db.getReminderForEvent(event.getId()));

        // A fired reminder (reminderId 0) must not stop its event from being moved to a new date.
        Event fired = db.getEvent(event.getId());
        fired.setDateKey(key(5));
        db.updateEvent(calendar, fired);
        assertEquals(key(5), db.getEvent(event.getId()).getDateKey());
    }

    @Test
    public void startReschedulesMovesOldDatesShowsMissedAndRenewsJobs() throws Exception {
        Calendar lastYear = Calendar.getInstance();
        lastYear.setTimeInMillis(at(5, 12, 0));
        lastYear.add(Calendar.YEAR, -1);
        // Five days ahead but last year, which the restart should move to key(5).
        int old = insert("Old", CalendarHelper.toDateKey(lastYear.getTimeInMillis()));
        int missed = insert("Missed", key(-1));
        int next = insert("Next", key(1));
        // A reminder row kept from schema v1 has no job UUID.
        db.getWritableDatabase().execSQL("UPDATE Reminders SET jobUUID = NULL WHERE eventId = ?", new Object[]{next});

        // A new process start with the same database contents, as after the app is killed.
        AppTestSupport.freshProcess();
        AppTestSupport.startCalendar();
        db = CelebrateDatabase.getInstance(app);

        assertEquals(key(5), db.getEvent(old).getDateKey());
        EventReminder renewed = db.getReminderForEvent(old);
        assertEquals(at(5, 7, 30), renewed.getTriggerTime());
        assertEquals(WorkInfo.State.ENQUEUED, state(renewed.getUuidString()));
        assertEquals(renewed.getId(), db.getEvent(old).getReminderId());

        // Only the missed event posts a notification; its text is the category name because it has
        // no notes.
        assertEquals(1, notifications().size());
        Bundle shown = notifications().get(0).extras;
        assertEquals("Missed", shown.getString(Notification.EXTRA_TITLE));
        assertEquals(db.getEvent(missed).getCategoryName(), shown.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(0, db.getEvent(missed).getReminderId());

        assertEquals(WorkInfo.State.ENQUEUED, state(db.getReminderForEvent(next).getUuidString()));
    }

    @Test
    public void changingAnEventMovesItsJobAndDeletingItCancelsIt() throws Exception {
        int id = insert("Leo", key(1));
        String first = db.getReminderForEvent(id).getUuidString();

        Event event = db.getEvent(id);
        event.setDateKey(key(3));
        db.updateEvent(calendar, event);
        EventReminder moved = db.getReminderForEvent(id);
        // The first UUID's job is cancelled and the reminder now points at a new one, due 7:30
        // three days ahead.
        assertEquals(WorkInfo.State.CANCELLED, state(first));
        assertEquals(WorkInfo.State.ENQUEUED, state(moved.getUuidString()));
        assertEquals(at(3, 7, 30), moved.getTriggerTime());

        ActivityEditEvent edit = Robolectric.buildActivity(ActivityEditEvent.class,
                new Intent(calendar, ActivityEditEvent.class).putExtra("eventId", id)).setup().get();
        edit.findViewById(R.id.delete).performClick();
        AppTestSupport.idle();
        DialogFragment confirm = (DialogFragment) edit.getSupportFragmentManager().findFragmentByTag("DialogConfirmDelete");
        // The event is gone only after the positive button of the confirm dialog is pressed.
        confirm.getDialog().findViewById(R.id.dialog_button_positive).performClick();
        AppTestSupport.idle();
        assertNull(db.getEvent(id));
        assertNull(db.getReminderForEvent(id));
        assertEquals(WorkInfo.State.CANCELLED, state(moved.getUuidString()));
    }

    private DialogFragment openReminderTime(ActivitySettings settings) {
        settings.findViewById(R.id.config_reminder_time).performClick();
        AppTestSupport.idle();
        return (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("DialogReminderTime");
    }

    @Test
    public void reminderTimeMovesPendingRemindersAnd24HourIsStored() throws Exception {
        int id = insert("Mia", key(2));
        String first = db.getReminderForEvent(id).getUuidString();
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        TextView label = settings.findViewById(R.id.config_reminder_time_value);

        DialogFragment dialog = openReminderTime(settings);
        ((EditText) dialog.getDialog().findViewById(R.id.hours)).setText("8");
        ((EditText) dialog.getDialog().findViewById(R.id.mins)).setText("5");
        dialog.getDialog().findViewById(R.id.dialog_button_positive).performClick();
        AppTestSupport.idle();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(8, prefs.getInt("defaultReminderHours", -1));
        assertEquals(5, prefs.getInt("defaultReminderMinutes", -1));
        assertEquals("8:05", label.getText().toString());
        EventReminder moved = db.getReminderForEvent(id);
        assertEquals(at(2, 8, 5), moved.getTriggerTime());
        assertEquals(WorkInfo.State.CANCELLED, state(first));
        assertEquals(WorkInfo.State.ENQUEUED, state(moved.getUuidString()));

        // The toggle writes time24h false (the read default is true), unticks the box and switches
        // the label to "8:05 AM".
        settings.findViewById(R.id.config_reminder_24h).performClick();
        assertFalse(prefs.getBoolean("time24h", true));
        assertFalse(((CheckBox) settings.findViewById(R.id.config_reminder_24_checkbox)).isChecked());
        assertEquals("8:05 AM", label.getText().toString());
    }

    @Test
    public void twelveHourDialogDropsInvalidDigitsAndKeepsNoonAndMidnight() throws Exception {
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        settings.findViewById(R.id.config_reminder_24h).performClick();
        TextView label = settings.findViewById(R.id.config_reminder_time_value);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

        DialogFragment dialog = openReminderTime(settings);
        EditText hours = dialog.getDialog().findViewById(R.id.hours);
        TextView amPm = dialog.getDialog().findViewById(R.id.reminder_time_12h);
        hours.setText("25");
        assertEquals("2", hours.getText().toString());
        hours.setText("18");
        assertEquals("6", hours.getText().toString());
        assertEquals(settings.getString(R.string.time_pm), amPm.getText().toString());
        hours.setText("12");
        ((EditText) dialog.getDialog().findViewById(R.id.mins)).setText("75");
        dialog.getDialog().findViewById(R.id.dialog_button_positive).performClick();
        AppTestSupport.idle();
        // Noon is stored as 12 and shown as "12:07 PM".
        assertEquals(12, prefs.getInt("defaultReminderHours", -1));
        assertEquals(7, prefs.getInt("defaultReminderMinutes", -1));
        assertEquals("12:07 PM", label.getText().toString());

        // The dialog reopens at 12; switching to AM and saving stores hour 0, shown as "12:07 AM".
        dialog = openReminderTime(settings);
        assertEquals("12", ((EditText) dialog.getDialog().findViewById(R.id.hours)).getText().toString());
        dialog.getDialog().findViewById(R.id.reminder_time_12h).performClick();
        dialog.getDialog().findViewById(R.id.dialog_button_positive).performClick();
        AppTestSupport.idle();
        assertEquals(0, prefs.getInt("defaultReminderHours", -1));
        assertEquals("12:07 AM", label.getText().toString());
    }
}
