package com.belrafen.celebrate.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.belrafen.celebrate.ActivityLauncher;
import com.belrafen.celebrate.CelebrateDatabase;
import com.belrafen.celebrate.R;
import com.belrafen.celebrate.utils.AppSettings;
import com.belrafen.celebrate.utils.CalendarHelper;

/**
 * List widget. Its rows come from WidgetListService through the remote adapter.
 */
public class WidgetEventList extends AppWidgetProvider {
    
    private static int lastUpdate;
    
    protected static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // create the intent that is bound to the RemoteViews service
        Intent intent = new Intent(context, WidgetListService.class);
        // add needed extras
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // put the intent's URI into its data so that each widget gets its own intent,
        // since extras are not compared when intents are matched
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        // Set after the data URI was built, so the action is not part of that URI.
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_list);
        views.setRemoteAdapter(R.id.widget_list, intent);
        views.setEmptyView(R.id.widget_list, R.id.widget_empty);
        // pending intent template for an item click action for the RemoteViews collection
        Intent mainIntent = new Intent(context, ActivityLauncher.class);
        // Request code 500 keeps this PendingIntent apart from the calendar widget's, which uses 0
        // for the same activity.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 500, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setPendingIntentTemplate(R.id.widget_list, pendingIntent);
        // ask the list to reload its data
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_list);
        // push the views after a delay; the follow-up tasks reset the scroll position to the top
        try {
            // Timeline: full update at 5 s, scroll reset at 15 s, and again at 75 s.
            new Handler().postDelayed(new UpdateTask(appWidgetManager, appWidgetId, views), 5000);
        } catch (RuntimeException ignore) {
            // no Handler can be created on this thread
        }
    }
    
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        updateWidget(context, appWidgetManager, appWidgetId);
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null && action.equals("MidnightAlarm")) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] ids = appWidgetManager.getAppWidgetIds(
                    new ComponentName(context, WidgetEventList.class)
            );
            for (int id : ids) {
                updateWidget(context, appWidgetManager, id);
            }
        } else {
            super.onReceive(context, intent);
        }
    }
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Every widget given is refreshed, so one placed later in the day gets its rows too.
        // Reminders are rescheduled only once per key from toDateKey(0), stored under
        // "WidgetListUpDate". The midnight alarm and option changes always refresh.
        for (int id : appWidgetIds) {
            updateWidget(context, appWidgetManager, id);
        }
        if (appWidgetIds.length > 0) {
            // Zero means the stored key has not been read in this process yet.
            if (lastUpdate == 0) {
                lastUpdate = PreferenceManager.getDefaultSharedPreferences(context).getInt("WidgetListUpDate", 0);
            }
            int todayKey = CalendarHelper.toDateKey(0);
            if (todayKey > lastUpdate) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putInt("WidgetListUpDate", todayKey);
                editor.apply();
                lastUpdate = todayKey;
                
                AppSettings.loadSettings(context);
                CelebrateDatabase.getInstance(context)
                        .rescheduleReminders(context);
            }
        }
    }
}
