/*
 * Partially updates the widget with the list scrolled back to the top, using the UpdateTask
 * reached through the RepeatRefreshTask that posts it a minute later.
 */
package com.belrafen.celebrate.widget;

import com.belrafen.celebrate.R;

// reset the scroll position to top
class ScrollResetTask implements Runnable {
    private final RepeatRefreshTask repeatTask;
    
    ScrollResetTask(RepeatRefreshTask repeatTask) {
        this.repeatTask = repeatTask;
    }
    
    @Override
    public void run() {
        repeatTask.updateTask.views.setScrollPosition(R.id.widget_list, 0);
        repeatTask.updateTask.manager.partiallyUpdateAppWidget(repeatTask.updateTask.appWidgetId, repeatTask.updateTask.views);
    }
}
