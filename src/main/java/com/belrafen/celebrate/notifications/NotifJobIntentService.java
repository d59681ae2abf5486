/*
 * Receives reminder intents from JobReminder on API 26 and later, loads settings and shows the
 * notification for the carried event id on a background thread.
 */
package com.belrafen.celebrate.notifications;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.belrafen.celebrate.utils.AppSettings;

/**
 * Shows the reminder notification for the event id passed with the intent.
 */
public class NotifJobIntentService extends JobIntentService {

    static void enqueueNotification(Context context, Intent pushNotification) {
        // Every enqueue uses the fixed job id 9081, since JobIntentService expects a single id for
        // all work of one service class.
        JobIntentService.enqueueWork(context, NotifJobIntentService.class, 9081, pushNotification);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Intents without the noteId extra are ignored.
        if (intent.hasExtra("noteId")) {
            AppSettings.loadSettings(this);
            ReminderNotifier.showReminder(this, intent.getIntExtra("noteId", -1));
        }
    }
}
