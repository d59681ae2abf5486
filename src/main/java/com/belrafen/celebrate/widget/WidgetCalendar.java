package com.belrafen.celebrate.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.belrafen.celebrate.CelebrateDatabase;
import com.belrafen.celebrate.utils.AppSettings;
import com.belrafen.celebrate.utils.CalendarHelper;

/**
 * Home screen calendar widget. Every entry point goes through refresh, which hands the drawing to
 * WidgetCalendarService.
 */
public class WidgetCalendar extends AppWidgetProvider {
    
    private static int lastUpdate;
    
    /**
     * Always redraws. When first is true (onUpdate), it also reschedules reminders at most once per
     * key from toDateKey(0), and stores that key under "WidgetUpDate". Other callers never
     * reschedule.
     */
    protected static synchronized void refresh(Context context, boolean first) {
        boolean reschedule = true;
        if (first) {
            // Zero means the key has not been read in this process yet. The stored value survives
            // process restarts.
            if (lastUpdate == 0) {
                lastUpdate = PreferenceManager.getDefaultSharedPreferences(context).getInt("WidgetUpDate", 0);
            }
            int todayKey = CalendarHelper.toDateKey(0);
            if (todayKey <= lastUpdate) {
                reschedule = false;
            }
            if (reschedule) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putInt("WidgetUpDate", todayKey);
                editor.apply();
                lastUpdate = todayKey;
            }
        } else {
            // Records the key, so an onUpdate with the same key afterwards skips the reschedule.
            lastUpdate = CalendarHelper.toDateKey(0);
        }
        // A widget placed after the day's first update gets its drawing here too.
        WidgetCalendarService.enqueue(context, new Intent(context, WidgetCalendarService.class));
        if (reschedule && first) {
            AppSettings.loadSettings(context);
            CelebrateDatabase.getInstance(context).rescheduleReminders(context);
        }
    }
    
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        refresh(context, false);
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("MidnightAlarm".equals(intent.getAction())) {
            refresh(context, false);
        } else {
            super.onReceive(context, intent);
        }
    }
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        refresh(context, true);
    }
}
