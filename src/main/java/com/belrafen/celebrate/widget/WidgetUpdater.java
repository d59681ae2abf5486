/*
 * Pushes fresh data to every placed widget of both kinds. For list widgets it first marks the
 * widget_list data as changed, which makes each list's factory run onDataSetChanged, then redraws
 * each widget. Calendar widgets are refreshed with one call, and only when at least one is placed.
 */
package com.belrafen.celebrate.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import com.belrafen.celebrate.R;

public class WidgetUpdater
{
    public static void updateAll(Context context)
    {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName component = new ComponentName(context, WidgetEventList.class);
        int[] widgetIds = manager.getAppWidgetIds(component);
        manager.notifyAppWidgetViewDataChanged(widgetIds, R.id.widget_list);
        for (int widgetId : widgetIds)
        {
            WidgetEventList.updateWidget(context, manager, widgetId);
        }

        ComponentName calendarComponent = new ComponentName(context, WidgetCalendar.class);
        int[] calendarIds = manager.getAppWidgetIds(calendarComponent);
        if (calendarIds.length > 0)
        {
            WidgetCalendar.refresh(context, false);
        }
    }
}
