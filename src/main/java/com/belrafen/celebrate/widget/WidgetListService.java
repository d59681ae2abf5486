/*
 * Feeds the rows of the event-list home-screen widget. On each data refresh the factory asks the
 * database for events from today to eight weeks ahead and marks which rows begin a new day or a
 * new month. getViewAt turns one event into a cell_event row, showing the month header and date
 * only on those first rows, tinting the category icon and attaching the event id for a tap.
 * Settings are loaded into AppSettings before any event is built, because Event reads its default
 * fonts from there.
 */
package com.belrafen.celebrate.widget;

import android.content.Context;
import android.content.Intent;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.belrafen.celebrate.CelebrateDatabase;
import com.belrafen.celebrate.R;
import com.belrafen.celebrate.model.Event;
import com.belrafen.celebrate.utils.AppSettings;
import com.belrafen.celebrate.utils.BitmapUtils;
import com.belrafen.celebrate.utils.CalendarHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class WidgetListService extends RemoteViewsService
{
    /**
     * Eight weeks add 56 days to today for the end key; Calendar carries that day count across
     * month and year ends.
     */
    int weeksAhead = 8;

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent)
    {
        WidgetListFactory factory = new WidgetListFactory(getApplicationContext());

        // Only the presence of the extra is checked, not its value.
        if (intent.hasExtra("dark"))
        {
            factory.reset();
        }

        return factory;
    }

    private class WidgetListFactory implements RemoteViewsFactory
    {
        private Context context;
        List<Event> events;
        CelebrateDatabase database;
        SparseIntArray cellIndexes;
        SparseBooleanArray dayStart;
        SparseBooleanArray monthStart;
        int todayKey;
        int currentMonth;

        WidgetListFactory(Context context)
        {
            this.context = context;
            this.database = CelebrateDatabase.getInstance(context);

            AppSettings.loadSettings(context);
        }

        @Override
        public void onCreate()
        {

        }

        void reset()
        {

        }

        @Override
        public void onDataSetChanged()
        {
            Calendar calendar = new GregorianCalendar(Locale.getDefault());
            todayKey = CalendarHelper.toDateKey(0L);

            // Calendar.MONTH counts from 0. It is used only for the parity test that colours month
            // headers.
            currentMonth = calendar.get(Calendar.MONTH);

            int startKey = CalendarHelper.toDateKey(calendar.getTimeInMillis());
            calendar.add(Calendar.DAY_OF_YEAR, weeksAhead * 7);
            int endKey = CalendarHelper.toDateKey(calendar.getTimeInMillis());
            List<String> conditions = new ArrayList<>(1);
            // BETWEEN includes both ends, so events on the last day are listed too.
            conditions.add("date BETWEEN " + startKey + " AND " + endKey);

            // assignHeaders compares each event with the one before it, so the flags are right
            // only when events with the same date key sit next to each other.
            events = database.queryEvents(conditions, 0, 0, "ASC");

            // New arrays on every refresh, so no flag from an earlier list survives, and
            // cellIndexes starts empty so numbering restarts at 1.
            cellIndexes = new SparseIntArray(events.size());
            dayStart = new SparseBooleanArray(events.size());
            monthStart = new SparseBooleanArray(events.size());
            // -1 matches no real key or month, so the first event always opens a day and a month.
            assignHeaders(events, -1, -1);
        }

        /**
         * dayStart flags each event whose date key differs from the previous event's (the full
         * key, so the same day number in the next month still shows its date). monthStart flags
         * each change of month.
         */
        void assignHeaders(List<Event> events, int lastDateKey, int lastMonth)
        {
            // pos counts every event, so cellIndexes maps each date key to the 1-based row of its
            // first event. For example, keys A, A, B give dayStart true, false, true and map A to
            // 1 and B to 3. dayStart and monthStart are keyed by list index from 0.
            int pos = cellIndexes.size();

            for (int idx = 0; idx < events.size(); idx++)
            {
                boolean newDay = (events.get(idx).getDateKey() != lastDateKey);
                dayStart.put(idx, newDay);
                if (newDay)
                {
                    cellIndexes.put(events.get(idx).getDateKey(), ++pos);
                }
                else
                {
                    pos++;
                }
                lastDateKey = events.get(idx).getDateKey();

                // Only the month number is compared. Within the 56-day window, two neighbouring
                // events cannot share a month number in different years.
                boolean newMonth = (events.get(idx).getMonth() != lastMonth);
                monthStart.put(idx, newMonth);
                if (newMonth)
                {
                    lastMonth = events.get(idx).getMonth();
                }
            }
        }

        @Override
        public void onDestroy()
        {

        }

        @Override
        public int getCount()
        {
            // 0 before the first onDataSetChanged, while events is still null.
            return (events != null) ? events.size() : 0;
        }

        @Override
        public RemoteViews getViewAt(int position)
        {
            int eventId = -1;
            RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.cell_event);
            // A position past the list hides the body, and the tap intent then carries eventId -1.
            if (position < events.size())
            {
                Event event = events.get(position);
                eventId = event.getId();
                if (monthStart.get(position))
                {
                    row.setViewVisibility(R.id.cell_month, View.VISIBLE);
                    row.setTextViewText(R.id.cell_month, CalendarHelper.formatMonthYear(event.getDateKey()));
                    // Compares parities, so neighbouring months alternate colours. Event month 5
                    // with currentMonth 3 uses colorCalendarOdd; month 6 uses colorCalendarEven.
                    boolean rowEven = (event.getMonth() % 2 == currentMonth % 2);
                    int colorId = (rowEven) ? R.color.colorCalendarOdd : R.color.colorCalendarEven;
                    row.setInt(R.id.cell_month, "setBackgroundResource", colorId);
                }
                else
                {
                    row.setViewVisibility(R.id.cell_month, View.GONE);
                }
                row.setViewVisibility(R.id.cell_month_accent, View.GONE);
                if (dayStart.get(position))
                {
                    // Today's date is drawn in black, other dates in dark grey: the widget's
                    // background stays light whatever the dark-mode setting.
                    if (event.getDateKey() == todayKey)
                    {
                        row.setTextColor(R.id.cell_date, androidx.core.content.ContextCompat.getColor(context, R.color.textBlackOnLight));
                    }
                    else
                    {
                        row.setTextColor(R.id.cell_date, androidx.core.content.ContextCompat.getColor(context, R.color.textNormalOnLight));
                    }
                    row.setViewVisibility(R.id.cell_date, View.VISIBLE);
                    row.setTextViewText(R.id.cell_date, String.format(Locale.getDefault(), "%1$d:", event.getDay()));
                    row.setViewVisibility(R.id.cell_border_top, View.VISIBLE);
                }
                else
                {
                    // INVISIBLE keeps the date's width, so titles on later rows of the same day
                    // line up with the first; the border is removed entirely.
                    row.setViewVisibility(R.id.cell_date, View.INVISIBLE);
                    row.setViewVisibility(R.id.cell_border_top, View.GONE);
                }
                // create returns null if the drawable cannot be loaded, and the tint is then
                // skipped. getIconRes needs the event's category to be non-null.
                VectorDrawableCompat icon = VectorDrawableCompat.create(context.getResources(), event.getIconRes(), context.getTheme());
                if (icon != null)
                {
                    icon.setTint(event.getPlainColor());
                }
                row.setImageViewBitmap(R.id.cell_icon, BitmapUtils.toBitmap(icon));
                row.setTextViewText(R.id.cell_name, event.getDisplayTitle());
            }
            else
            {
                row.setViewVisibility(R.id.cell_body, View.GONE);
            }
            Intent fillInIntent = new Intent();
            fillInIntent.putExtra("eventId", eventId);
            fillInIntent.putExtra("fromWidget", true);
            // The system merges these extras into the list's pending-intent template when the row
            // body is tapped.
            row.setOnClickFillInIntent(R.id.cell_body, fillInIntent);

            return row;
        }

        @Override
        public RemoteViews getLoadingView()
        {
            // null lets the system use its default loading row.
            return null;
        }

        @Override
        public int getViewTypeCount()
        {
            return 1;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public boolean hasStableIds()
        {
            return true;
        }
    }
}
