/*
 * Renders a five-week calendar for every WidgetCalendar widget as an image. onHandleWork, reached
 * through enqueue, inflates a layout off screen with a weekday header and a 35-cell day grid, and
 * loads the events whose date keys fall in the grid's range. It then passes the layout and each
 * widget's minimum width to BitmapUtils.viewToBitmap and sets the result as that widget's image.
 * Each inner adapter keeps a date cursor that moves one day per newly requested position, so both
 * expect positions to be asked for first in ascending order. The day adapter caches each cell's
 * derived data, so later passes replay it without moving the cursor or the event iterator.
 */
package com.belrafen.celebrate.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;

import com.belrafen.celebrate.ActivityLauncher;
import com.belrafen.celebrate.CelebrateDatabase;
import com.belrafen.celebrate.R;
import com.belrafen.celebrate.model.CalendarCellHolder;
import com.belrafen.celebrate.model.CalendarDay;
import com.belrafen.celebrate.model.Event;
import com.belrafen.celebrate.utils.AppSettings;
import com.belrafen.celebrate.utils.BitmapUtils;
import com.belrafen.celebrate.utils.CalendarHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Work runs on the JobIntentService background thread, so the database query and the off-screen
 * layout stay off the main thread.
 */
public class WidgetCalendarService extends JobIntentService {
    
    
    /**
     * Every refresh from WidgetCalendar comes through here; JobIntentService expects the job id
     * 9080 to stay the same for all work enqueued to this class.
     */
    static void enqueue(Context context, Intent work) {
        enqueueWork(
                context,
                WidgetCalendarService.class,
                9080,
                work
        );
    }
    
    /**
     * Nothing from the intent is read; every run redraws every WidgetCalendar widget.
     */
    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        
        // the calendar grid is laid out off screen and drawn into a bitmap,
        // which is then shown in the widget
        
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        // Only widgets of the WidgetCalendar provider are listed; with none placed the loop below
        // does nothing, though the query and layout still run.
        int[] ids = manager.getAppWidgetIds(
                new ComponentName(this, WidgetCalendar.class)
        );
        AppSettings.loadSettings(this);
        // some params needed for measuring the widget
        Resources res = getResources();
        
        // inflate the calendar layout that is rendered off screen
        LinearLayout calendarContent = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.widget_calendar_content, null);
        // The default locale's first day of week decides which weekday fills the grid's first
        // column.
        Calendar cal = new GregorianCalendar(Locale.getDefault());
        int todayKey = CalendarHelper.toDateKey(0);
        // today day of month
        int today = cal.get(Calendar.DAY_OF_MONTH);
        int currentMonth = cal.get(Calendar.MONTH);
        // day of week of today
        int weekDay = cal.get(Calendar.DAY_OF_WEEK);
        // offset for grid
        int offset = weekDay - cal.getFirstDayOfWeek();
        // Wraps the difference into 0..6: with Monday first (2) and today a Sunday (1), -1 becomes
        // 6, so the grid starts six days back, on Monday.
        offset = offset < 0 ? 7 + offset : offset;
        cal.add(Calendar.DAY_OF_YEAR, -offset);
        int firstGridDayId = CalendarHelper.toDateKey(cal.getTimeInMillis());
        cal.add(Calendar.DAY_OF_YEAR, 5 * 7); // 5 weeks
        // After the 35-day step this is the key of the date 35 days past the first cell, while the
        // cells themselves cover days 0 to 34.
        int lastGridDayId = CalendarHelper.toDateKey(cal.getTimeInMillis());
        
        // load the events shown in the grid from the DB
        List<String> monthFilter = new ArrayList<>(1);
        monthFilter.add("date BETWEEN " + firstGridDayId + " AND " + lastGridDayId);
        // The day adapter matches these events to cells by walking forward only, so it needs them
        // sorted by date.
        List<Event> monthEvents = CelebrateDatabase.getInstance(this).queryEvents(monthFilter, 0, 0, "ASC");
        
        GridView headerGrid = (GridView) calendarContent.findViewById(R.id.calendar_header);
        GridView calendarGrid = (GridView) calendarContent.findViewById(R.id.calendar);
        headerGrid.setAdapter(new WeekdayHeaderAdapter(this));
        // The adapter works out its own grid start from the current time with the same offset
        // rule, so its cells line up with the query range above.
        CalendarDayAdapter dayAdapter = new CalendarDayAdapter(this,
                5,
                today,
                currentMonth);
        // Must run before the grid asks for any view, since setEvents primes the iterator that
        // getView consumes.
        dayAdapter.setEvents(monthEvents);
        calendarGrid.setAdapter(dayAdapter);
        
        // One RemoteViews instance is refilled for each widget; every setter below runs again per
        // widget before updateAppWidget sends it.
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_calendar);
        
        for (int id : ids) {
            Bundle options = manager.getAppWidgetOptions(id);
            // The option is in dp; it is converted to pixels for this display and widened by
            // widget_d1 before rendering.
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            minWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, minWidth, res.getDisplayMetrics());
            minWidth += getResources().getDimension(R.dimen.widget_d1);
            // update widget
            views.setTextViewText(R.id.widget_month, getString(R.string.celebrations) + " " + CalendarHelper.formatMonthYear(todayKey));
            // All widgets share the same laid-out views and adapters, so renders after the first
            // can be served from the day adapter's cache.
            views.setImageViewBitmap(R.id.widget_calendar_img, BitmapUtils.viewToBitmap(calendarContent, minWidth));
            // Tapping the image opens ActivityLauncher; request code 0 with FLAG_UPDATE_CURRENT
            // gives every widget the same PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, ActivityLauncher.class), PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.widget_calendar_img, pendingIntent);
            manager.updateAppWidget(id, views);
        }
    }
    
    /**
     * Fills the day cells. cursor holds the date of the next position not yet computed, and
     * currentEvent the next unmatched event; both move only when a position is computed for the
     * first time.
     */
    public class CalendarDayAdapter extends BaseAdapter {
        
        Context context;
        int weekCount;
        /**
         * Day of month of today, checked only for cells in currentMonth.
         */
        int todayDay;
        /**
         * 0-based Calendar month of today, compared with each cell's month.
         */
        int currentMonth;
        List<Event> events;
        Event currentEvent = null;
        Iterator<Event> eventIterator = null;
        Calendar cursor;
        /**
         * Keyed by grid position; keeps each computed day, its border flags and icons, so repeated
         * getView calls for a position draw the same cell.
         */
        SparseArray<CalendarDay> cache;
        // colors
        int lightGrayColor;
        int darkColor;
        int grayColor;
        
        CalendarDayAdapter(Context context,
                           int weekCount,
                           int todayDay,
                           int currentMonth) {
            super();
            this.context = context;
            this.weekCount = weekCount;
            this.todayDay = todayDay;
            this.currentMonth = currentMonth;
            
            grayColor = ContextCompat.getColor(context, R.color.colorWidgetGray);
            lightGrayColor = ContextCompat.getColor(context, R.color.colorWidgetLightGray);
            darkColor = ContextCompat.getColor(context, R.color.colorWidgetDark);
            
            cursor = new GregorianCalendar(Locale.getDefault());
            // offset for grid
            int weekDay = cursor.get(Calendar.DAY_OF_WEEK);
            int offset = weekDay - cursor.getFirstDayOfWeek();
            offset = offset < 0 ? 7 + offset : offset;
            // Same wrap as in onHandleWork, leaving cursor on the first cell's date, the first day
            // of the current week.
            cursor.add(Calendar.DAY_OF_YEAR, -offset);
            cache = new SparseArray<>(weekCount * 7);
        }
        
        void setEvents(List<Event> events) {
            this.events = events;
            // With an empty list currentEvent stays null, so no cell shows icons.
            if (!this.events.isEmpty()) {
                eventIterator = this.events.iterator();
                currentEvent = eventIterator.next();
            }
        }
        
        @Override
        public int getCount() {
            // weekCount rows of seven days, 35 cells for the five weeks used here.
            return weekCount * 7;
        }
        
        @Override
        public Object getItem(int position) {
            // Cells are drawn from cache and cursor state, so no item object or stable id is
            // supplied.
            return null;
        }
        
        @Override
        public long getItemId(int position) {
            return 0;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.cell_calendar, parent, false);
            }
            CalendarCellHolder v = new CalendarCellHolder(convertView);
            // reuse stored result
            boolean isCached = true;
            // A hit means this position was computed before; its stored day is used and cursor is
            // left alone.
            CalendarDay calendarDay = cache.get(position);
            if (calendarDay == null) {
                isCached = false;
                calendarDay = new CalendarDay();
            }
            int day, month, dateKey;
            if (isCached) {
                day = calendarDay.getDay();
                month = calendarDay.getMonth();
                dateKey = calendarDay.getDateKey();
            } else {
                // The date comes from cursor, which is right only if positions are first requested
                // in order 0, 1, 2 and so on.
                day = cursor.get(Calendar.DAY_OF_MONTH);
                month = cursor.get(Calendar.MONTH);
                dateKey = CalendarHelper.toDateKey(cursor.getTimeInMillis());
                // cache the result
                calendarDay.set(dateKey, month, day);
            }
            
            convertView.setTag(dateKey);
            // background drawable
            int background = R.drawable.bg_calendar_odd_widget;
            // Months alternate backgrounds by parity: with currentMonth 0 (January), December (11)
            // and February (1) both get the odd drawable, setting the current month apart from its
            // neighbours.
            if (month % 2 == currentMonth % 2) {
                background = R.drawable.bg_calendar_even_widget;
            }
            // text
            v.dateText.setText(String.valueOf(day));
            // Months are 0-based Calendar values; only cells of the current month can be styled as
            // today.
            if (month != currentMonth) {
                // grey color for other months
                v.dateText.setTextColor(grayColor);
                v.dateText.setTypeface(v.dateText.getTypeface(), Typeface.NORMAL);
            } else {
                if (day == todayDay) {
                    v.dateText.setTextColor(darkColor);
                    v.dateText.setTypeface(v.dateText.getTypeface(), Typeface.BOLD);
                    background = R.drawable.bg_calendar_today_widget;
                }
            }
            // Cached cells replay the border flags found when the cell was first computed.
            if (isCached) {
                // bottom line is dark where the month ends below the cell
                if (calendarDay.monthEndsBelow()) {
                    v.bottomBorder.setBackgroundColor(darkColor);
                } else {
                    v.bottomBorder.setBackgroundColor(lightGrayColor);
                }
                // right line is dark where the month ends after the cell
                if (calendarDay.monthEndsAfter()) {
                    v.rightBorder.setBackgroundColor(darkColor);
                } else {
                    v.rightBorder.setBackgroundColor(lightGrayColor);
                }
            } else {
                // right line is dark when the next day belongs to another month
                if ((position + 1) % 7 > 0) {
                    // Peeks at the next day and steps back, so cursor stays on this cell's date.
                    // Example: Jan 31 at position 3 peeks Feb 1, so its right border turns dark.
                    // The last column (positions 6, 13, ...) skips this.
                    cursor.add(Calendar.DAY_OF_MONTH, 1);
                    if (cursor.get(Calendar.MONTH) != month) {
                        v.rightBorder.setBackgroundColor(darkColor);
                        // cache item
                        calendarDay.setMonthEndsAfter();
                    } else {
                        v.rightBorder.setBackgroundColor(lightGrayColor);
                    }
                    cursor.add(Calendar.DAY_OF_MONTH, -1);
                } else {
                    v.rightBorder.setBackgroundColor(lightGrayColor);
                }
                // bottom line is dark when the day a week later belongs to another month
                if (position < ((weekCount - 1) * 7)) {
                    // Same peek seven days ahead, skipped for the last row (positions 28 and up
                    // with five weeks), since no cell lies below it.
                    cursor.add(Calendar.DAY_OF_MONTH, 7);
                    if (cursor.get(Calendar.MONTH) != month) {
                        v.bottomBorder.setBackgroundColor(darkColor);
                        calendarDay.setMonthEndsBelow();
                    } else {
                        v.bottomBorder.setBackgroundColor(lightGrayColor);
                    }
                    cursor.add(Calendar.DAY_OF_MONTH, -7);
                } else {
                    v.bottomBorder.setBackgroundColor(lightGrayColor);
                }
            }
            v.view.setBackground(ContextCompat.getDrawable(context, background));
            // reset icon
            v.icon1.setVisibility(View.GONE);
            // Every slot is hidden first because a recycled convertView may still show another
            // day's icons.
            v.icon2.setVisibility(View.GONE);
            v.icon3.setVisibility(View.GONE);
            v.countText.setVisibility(View.GONE);
            // Cached cells replay the icons, colors and overflow count stored by setIcons.
            if (isCached) {
                if (calendarDay.hasEvents()) {
                    List<Integer> icons = calendarDay.getIcons();
                    List<Integer> colors = calendarDay.getColors();
                    int overflow = calendarDay.getExtraCount();
                    
                    // first icon is always shown
                    v.icon1.setImageResource(icons.get(0));
                    v.icon1.setColorFilter(colors.get(0));
                    v.icon1.setVisibility(View.VISIBLE);
                    
                    if (icons.size() > 1) {
                        v.icon2.setImageResource(icons.get(1));
                        v.icon2.setColorFilter(colors.get(1));
                        v.icon2.setVisibility(View.VISIBLE);
                    }
                    
                    // When overflow is above zero the third slot gives way to the count text, so
                    // then at most two icons show.
                    if (overflow == 0) {
                        if (icons.size() > 2) {
                            v.icon3.setImageResource(icons.get(2));
                            v.icon3.setColorFilter(colors.get(2));
                            v.icon3.setVisibility(View.VISIBLE);
                        }
                    }
                    if (overflow > 0) {
                        v.countText.setText(String.format(Locale.getDefault(), "+%1d", overflow));
                        v.countText.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // Moves cursor to the next cell's date, once per newly computed position; the code
                // below uses only the saved day, month and dateKey.
                cursor.add(Calendar.DAY_OF_MONTH, 1);
                // collect the icons of this day's events, the rest is counted as overflow
                if (currentEvent != null && currentEvent.getDay() == day && currentEvent.getMonth() == month + 1) {
                    // Events are compared with month + 1, so Event.getMonth() is 1-based: a March
                    // cell (2) matches an event with month 3. The loop below then checks the full
                    // dateKey.
                    List<Integer> icons = new ArrayList<>(3);
                    List<Integer> colors = new ArrayList<>(3);
                    icons.add(currentEvent.getIconRes());
                    colors.add(currentEvent.getPlainColor());
                    int overflow = 0;
                    // Consumes events while they stay on this day (same date key, not just the
                    // same day number). The first event of a later day is left in currentEvent
                    // for a later cell.
                    while (eventIterator.hasNext() && currentEvent.getDateKey() == dateKey) {
                        // A fetched event of a later day ends the loop and stays in currentEvent;
                        // when the list runs out, the last event stays there but matches no later
                        // cell in the 35 days.
                        currentEvent = eventIterator.next();
                        if (currentEvent.getDateKey() == dateKey) {
                            // Example: cake, cake, gift on one day give icons cake and gift with
                            // overflow 1, because a repeated icon counts as overflow; any distinct
                            // icon beyond three also adds to overflow.
                            if (!icons.contains(currentEvent.getIconRes()) && icons.size() < 3) {
                                icons.add(currentEvent.getIconRes());
                                colors.add(currentEvent.getPlainColor());
                            } else {
                                ++overflow;
                            }
                        }
                    }
                    // first icon is always shown
                    v.icon1.setImageResource(icons.get(0));
                    v.icon1.setColorFilter(colors.get(0));
                    v.icon1.setVisibility(View.VISIBLE);
                    
                    if (icons.size() > 1) {
                        v.icon2.setImageResource(icons.get(1));
                        v.icon2.setColorFilter(colors.get(1));
                        v.icon2.setVisibility(View.VISIBLE);
                    }
                    
                    if (overflow == 0) {
                        if (icons.size() > 2) {
                            v.icon3.setImageResource(icons.get(2));
                            v.icon3.setColorFilter(colors.get(2));
                            v.icon3.setVisibility(View.VISIBLE);
                        }
                    }
                    if (overflow > 0) {
                        v.countText.setText(String.format(Locale.getDefault(), "+%1d", overflow));
                        v.countText.setVisibility(View.VISIBLE);
                    } else {
                        v.countText.setVisibility(View.GONE);
                    }
                    
                    // Stored so later calls for this position redraw the same icons, since the
                    // iterator has already moved past these events.
                    calendarDay.setIcons(icons, colors, overflow);
                }
            }
            if (!isCached) {
                // Only newly computed days are stored; a cached entry is not changed by this call.
                cache.put(position, calendarDay);
            }
            return convertView;
        }
    }
    
    /**
     * Fills seven weekday names from the locale's first day of week, moving cursor one day per new
     * position.
     */
    public class WeekdayHeaderAdapter extends BaseAdapter {
        
        Calendar cursor;
        Context context;
        /**
         * E gives the short weekday name in the default locale.
         */
        SimpleDateFormat dayFormat = new SimpleDateFormat("E", Locale.getDefault());
        int lastPosition;
        // colors
        int redColor;
        
        WeekdayHeaderAdapter(Context context) {
            super();
            this.context = context;
            redColor = ContextCompat.getColor(context, R.color.colorRedWidget);
            
            cursor = new GregorianCalendar(Locale.getDefault());
            // day of week of today
            int weekDay = cursor.get(Calendar.DAY_OF_WEEK);
            // offset for grid
            int offset = weekDay - cursor.getFirstDayOfWeek();
            // The offset is not wrapped here, so a negative value moves cursor forward; the
            // weekday reached is the first day of the week either way, and only the weekday is
            // read.
            cursor.add(Calendar.DAY_OF_YEAR, -offset);
            
            // -1 means no position has been shown yet, so position 0 counts as new.
            lastPosition = -1;
        }
        
        @Override
        public int getCount() {
            return 7;
        }
        
        @Override
        public Object getItem(int position) {
            return null;
        }
        
        @Override
        public long getItemId(int position) {
            return 0;
        }
        
        /**
         * Moves cursor only for a position above any seen before, so repeated layout passes over
         * the same cells skip no days; this assumes positions first arrive in order 0 to 6.
         */
        private void advanceTo(int position) {
            if (position > lastPosition) {
                cursor.add(Calendar.DAY_OF_YEAR, 1);
                lastPosition = position;
            }
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.cell_calendar_header_widget, parent, false);
            }
            // header is only set once
            if (position > lastPosition) {
                TextView cell = (TextView) convertView.findViewById(R.id.date);
                //  set header item date
                cell.setText(dayFormat.format(cursor.getTime()));
                // Sundays in red
                if (cursor.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                    // Only Sundays get a color set; other weekdays keep the layout's text color.
                    cell.setTextColor(redColor);
                }
            }
            // move the cursor on only once per new position
            advanceTo(position);
            return convertView;
        }
        
    }
}
