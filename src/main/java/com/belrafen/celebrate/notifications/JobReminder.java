package com.belrafen.celebrate.notifications;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.belrafen.celebrate.model.EventReminder;
import com.belrafen.celebrate.utils.AppSettings;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Worker that fires one event reminder. The static helpers below schedule and cancel it, so
 * callers never hold a worker instance.
 */
public class JobReminder extends Worker {

    public JobReminder(Context appContext, WorkerParameters params) {
        super(appContext, params);
    }

    /**
     * Enqueues a one-shot job for the event and returns its work id. Callers keep that id to
     * cancel or replace the job later. A reminder time already in the past still runs, after the
     * 300 ms floor.
     */
    public static UUID enqueueReminder(int eventId, long reminderTime) {

        //Set Input Data
        WorkRequest.Builder<OneTimeWorkRequest.Builder, OneTimeWorkRequest> workBuilder =
                new OneTimeWorkRequest.Builder(JobReminder.class);
        Data.Builder inputData = new Data.Builder();
        inputData.putInt("eventId", eventId);

        //Create the work request, delayed until the reminder time (at least 300 ms)
        workBuilder.setInputData(inputData.build());
        // The delay is measured from the current wall clock. A reminderTime 10 000 ms ahead gives a 10
        // 000 ms delay, and one 5 s in the past becomes 300.
        long current = new Date().getTime();
        long delay = reminderTime - current;
        if (delay < 300) {
            delay = 300;
        }
        workBuilder.setInitialDelay(delay, TimeUnit.MILLISECONDS);
        WorkRequest request = workBuilder.build();
        WorkManager.getInstance().enqueue(request);
        return request.getId();
    }

    @Override
    public ListenableWorker.Result doWork() {
        int eventId = getInputData().getInt("eventId", -1);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent pushNotification = new Intent(getApplicationContext(), NotifJobIntentService.class);
            pushNotification.putExtra("noteId", eventId);
            NotifJobIntentService.enqueueNotification(getApplicationContext(), pushNotification);
        }
        else {
            //load settings
            AppSettings.loadSettings(getApplicationContext());
            ReminderNotifier.showReminder(getApplicationContext(), eventId);
        }
        return ListenableWorker.Result.success();
    }

    public static void cancelReminder(UUID id) {
        WorkManager.getInstance().cancelWorkById(id);
    }

    /**
     * Cancels the stored job first (if any: rows from schema v1 have none) so rescheduling does
     * not leave the old one pending. The returned id replaces the stored one.
     */
    public static UUID scheduleForEvent(EventReminder reminder) {
        if (reminder.hasUuid()) cancelReminder(reminder.getUuid());
        return enqueueReminder(reminder.getEventId(), reminder.getTriggerTime());
    }

}
