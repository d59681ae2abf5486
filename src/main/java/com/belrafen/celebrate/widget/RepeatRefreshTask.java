package com.belrafen.celebrate.widget;

import android.os.Handler;

import com.belrafen.celebrate.R;

// reset the scroll position to top and do it once more a minute later
class RepeatRefreshTask implements Runnable {
    /**
     * Runs 10 s after UpdateTask. It scrolls the list to the top with a partial update, then
     * schedules one more reset a minute later.
     */
    final UpdateTask updateTask;
    
    RepeatRefreshTask(UpdateTask updateTask) {
        this.updateTask = updateTask;
    }
    
    @Override
    public void run() {
        updateTask.views.setScrollPosition(R.id.widget_list, 0);
        updateTask.manager.partiallyUpdateAppWidget(updateTask.appWidgetId, updateTask.views);
        new Handler().postDelayed(new ScrollResetTask(this), 60000);
    }
}
