/*
 * Turns a due reminder into a system notification. showReminder looks up the event and its
 * reminder in CelebrateDatabase and detaches the reminder. It then builds a notification on the
 * reminder channel that opens ActivityLauncher, posts it, and writes the notification id back into
 * the reminder row. Nothing is shown when either the event or its reminder is missing.
 */
package com.belrafen.celebrate.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.belrafen.celebrate.ActivityLauncher;
import com.belrafen.celebrate.CelebrateDatabase;
import com.belrafen.celebrate.R;
import com.belrafen.celebrate.model.Event;
import com.belrafen.celebrate.model.EventReminder;
import com.belrafen.celebrate.utils.AppSettings;
import com.belrafen.celebrate.utils.CalendarHelper;

public class ReminderNotifier {
    
    public static void showReminder(Context context, int eventId) {
        
        CelebrateDatabase db = CelebrateDatabase.getInstance(context);
        Event event = db.getEvent(eventId);
        if (event != null) {
            // The id is drawn before the reminder lookup and is later stored on the reminder as
            // its job id.
            int notificationId = AppSettings.nextNotificationId(context);
            //set up PendingIntent and reminder

            EventReminder reminder = db.getReminderForEvent(eventId);
            if ( reminder != null ) {
                // The reminder is detached from the event before the notification is built, but
                // the same reminder object is still updated and saved at the end.
                db.detachReminder(reminder.getId(), eventId);

                Intent launchIntent = new Intent(context, ActivityLauncher.class);
                // The request code is the event id offset by 1000, so event 42 gives 1042. Each
                // event therefore gets its own PendingIntent, and FLAG_UPDATE_CURRENT refreshes an
                // existing one for the same event.
                int requestCode = eventId % Integer.MAX_VALUE + 1000;
                PendingIntent resultPendingIntent = PendingIntent.getActivity(
                        context,
                        requestCode,
                        launchIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                String title = event.getTitle();
                // The summary falls back to the category name when the event has no notes or empty
                // notes. An empty category name leaves the notification without content text or
                // big-text style.
                String summary = (event.hasNotes())? event.getNotes() : "";
                if (summary.isEmpty())
                    summary = event.getCategory().getName();
                String backgroundChannelId = "";
                // Channels exist only from API 26. Below that, backgroundChannelId stays empty and
                // the builder keeps the id passed to its constructor.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationManager nm =
                            context.getSystemService(NotificationManager.class);
                    if (nm != null) {
                        // The channel is created only on first use; later calls read back the id
                        // of the channel already registered.
                        if (nm.getNotificationChannel("CELEBRATE_REMINDER_CHANNEL") == null) {
                            String channelId = "CELEBRATE_REMINDER_CHANNEL";
                            CharSequence channelName = context.getString(R.string.channel_reminder);
                            String channelDescription = context.getString(R.string.channel_reminder_description);
                            int channelImportance = NotificationManager.IMPORTANCE_DEFAULT;
                            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, channelImportance);
                            notificationChannel.setDescription(channelDescription);
                            // Register the channel with the system
                            nm.createNotificationChannel(notificationChannel);
                            backgroundChannelId = notificationChannel.getId();
                        }
                        else {
                            backgroundChannelId = nm.getNotificationChannel(
                                    "CELEBRATE_REMINDER_CHANNEL").getId();
                        }
                    }
                }
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "CELEBRATE_REMINDER_CHANNEL");
                // The shown time is the event's date key converted to milliseconds, not the moment
                // the notification fires.
                builder.setWhen(CalendarHelper.dateKeyToMillisAtTime(event.getDateKey()));
                builder.setShowWhen(true);
                builder.setSmallIcon(R.drawable.ic_notif_reminder);
                builder.setContentTitle(title);
                builder.setDefaults(NotificationCompat.DEFAULT_ALL);
                builder.setContentIntent(resultPendingIntent);
                builder.setGroup("CELEBRATE_REMINDER_CHANNEL");
                builder.setAutoCancel(true);
                if( !summary.isEmpty() ) {
                    builder.setContentText(summary);
                    NotificationCompat.BigTextStyle bigText =
                            new NotificationCompat.BigTextStyle();
                    bigText.bigText(summary);
                    builder.setStyle(bigText);
                }
                if (!backgroundChannelId.isEmpty())
                    builder.setChannelId(backgroundChannelId);
                // This priority affects devices below API 26; on newer ones the channel's default
                // importance governs.
                builder.setPriority(NotificationCompat.PRIORITY_LOW);

                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                if (notificationManager != null) {
                    notificationManager.notify(notificationId, builder.build());
                }

                //store the shown notification id with the reminder
                reminder.setUuidString("");
                // Together with the blanked uuid string above, this records the notification id in
                // place of the work id. The reminder is then persisted through a fresh database
                // instance lookup.
                reminder.setJobId(notificationId);
                CelebrateDatabase.getInstance(context).updateReminder(reminder);
            }
        }
    }
}
