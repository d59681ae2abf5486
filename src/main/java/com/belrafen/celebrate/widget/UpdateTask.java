/*
 * Pushes the full RemoteViews to one widget, then starts RepeatRefreshTask ten seconds later; that
 * task and ScrollResetTask read these three fields to scroll the list back to the top twice.
 */
package com.belrafen.celebrate.widget;

import android.appwidget.AppWidgetManager;
import android.os.Handler;
import android.widget.RemoteViews;

final class UpdateTask implements Runnable {
    
    final RemoteViews views;
    final int appWidgetId;
    final AppWidgetManager manager;
    
    UpdateTask(AppWidgetManager manager, int appWidgetId, RemoteViews views) {
        this.manager = manager;
        this.appWidgetId = appWidgetId;
        this.views = views;
    }
    
    @Override
    public void run() {
        manager.updateAppWidget(appWidgetId, views);
        new Handler().postDelayed(new RepeatRefreshTask(this), 10000);
    }
}
