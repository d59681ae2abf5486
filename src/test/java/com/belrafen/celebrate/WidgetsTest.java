/*
 * Exercises the event-list and calendar home-screen widgets under Robolectric, with real native
 * drawing so the calendar bitmap can be read pixel by pixel. Each test starts from a fresh
 * process, a launched app and an empty Events table, then stores only its own events. Widgets are
 * placed through the AppWidgetManager shadow. The list is read by building its RemoteViewsFactory
 * and inflating rows. The calendar is read by running the enqueued drawing job's onHandleWork by
 * reflection and scanning cells of the resulting bitmap. The DataChanges shadow records which list
 * widgets were told to reload, so refresh paths can be checked.
 */
package com.belrafen.celebrate;

import static org.junit.Assert.*;

import android.app.Application;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import com.belrafen.celebrate.model.Event;
import com.belrafen.celebrate.utils.CalendarHelper;
import com.belrafen.celebrate.widget.WidgetCalendar;
import com.belrafen.celebrate.widget.WidgetCalendarService;
import com.belrafen.celebrate.widget.WidgetEventList;
import com.belrafen.celebrate.widget.WidgetListService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Issue 11: the list and calendar home-screen widgets. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WidgetsTest.DataChanges.class)
public class WidgetsTest {

    /** Keeps the list widgets the app tells to reload their rows, as the launcher would hear it. */
    @Implements(AppWidgetManager.class)
    public static class DataChanges extends ShadowAppWidgetManager {
        /**
         * Static, so it outlives each test and is shared by all of them; setUp clears it, and
         * tests clear it again before the step they check. An id can appear more than once.
         */
        static final List<Integer> lists = new ArrayList<>();

        @Implementation
        protected void notifyAppWidgetViewDataChanged(int[] ids, int viewId) {
            // Only notifications for the widget_list view are kept; those for any other view id
            // are dropped.
            if (viewId == R.id.widget_list) for (int id : ids) lists.add(id);
        }

        @Implementation
        protected void notifyAppWidgetViewDataChanged(int id, int viewId) {
            // The single-id form goes through the array form, so either call the app makes is
            // recorded the same way.
            notifyAppWidgetViewDataChanged(new int[]{id}, viewId);
        }
    }

    private Application app;
    /**
     * Lets a test create widgets and read back the views the app last pushed to a widget id.
     */
    private ShadowAppWidgetManager widgets;
    private CelebrateDatabase db;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshProcess();
        // Cleared here because the list is static and would otherwise carry ids from an earlier
        // test.
        DataChanges.lists.clear();
        app = RuntimeEnvironment.getApplication();
        widgets = Shadows.shadowOf(AppWidgetManager.getInstance(app));
        AppTestSupport.launch(null);
        db = CelebrateDatabase.getInstance(app);
        db.getWritableDatabase().execSQL("DELETE FROM Events"); // no events but those a test stores
    }

    /**
     * Works on a clone, so the caller's calendar is unchanged. Months are added before days, and
     * adding a month clamps the day: from 31 January, months=1 gives 28 February (29 in a leap
     * year) before any days are added.
     */
    private static int key(Calendar c, int days, int months) {
        Calendar d = (Calendar) c.clone();
        d.add(Calendar.MONTH, months);
        d.add(Calendar.DAY_OF_YEAR, days);
        return CalendarHelper.toDateKey(d.getTimeInMillis());
    }

    /**
     * A birthYear of 0 or less stores no birth year. Returns the id insertEvent gives, which tests
     * use with getEvent to read the stored colour.
     */
    private int insert(int date, String name, int catId, int birthYear) {
        Event e = new Event();
        e.setDateKey(date);
        e.setTitle(name);
        e.setCategoryId(catId);
        if (birthYear > 0) e.setBirthYear(birthYear);
        return db.insertEvent(app, e);
    }

    private View row(RemoteViewsFactory rows, int position, ViewGroup parent) {
        RemoteViews views = rows.getViewAt(position);
        views.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD); // as the launcher's list adapter marks its rows
        // Inflates the row under the given parent, so it gets that parent's layout params.
        return views.apply(app, parent);
    }

    /** A widget placed as a launcher does: added, then sized (280 dp wide). */
    private int place(Class<? extends android.appwidget.AppWidgetProvider> provider, int layout) {
        // The options update after createWidget is what tells the provider the widget's size;
        // widgetsPlacedAfterTodaysRefreshAreDrawnToo places widgets without it.
        int id = widgets.createWidget(provider, layout);
        Bundle size = new Bundle();
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 280);
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, size);
        return id;
    }

    private int placeCalendar() {
        return place(WidgetCalendar.class, R.layout.widget_calendar);
    }

    /** The system runs the drawing job the app enqueued; returns the picture shown by widget id. */
    private Bitmap runCalendarJob(int id) throws Exception {
        // Fails unless a job with id 9080 is pending, so every call needs a newly enqueued job.
        // Cancelling it leaves nothing pending until the app enqueues again. onHandleWork is not
        // public, so it is called through reflection with an empty Intent. The bitmap is read from
        // the views the app last pushed for this widget id.
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        assertNotNull("drawing job enqueued", jobs.getPendingJob(9080));
        jobs.cancel(9080);
        WidgetCalendarService service = Robolectric.buildService(WidgetCalendarService.class).create().get();
        Method work = WidgetCalendarService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(service, new Intent());
        ImageView img = widgets.getViewFor(id).findViewById(R.id.widget_calendar_img);
        return ((BitmapDrawable) img.getDrawable()).getBitmap();
    }

    /** Whether the grid cell at index (0 = first day of this week) holds a pixel of the colour. */
    private boolean cellHas(Bitmap grid, int index, int color) {
        // Rows are 52 dp in pixels, and the five week rows are counted up from the bitmap's
        // bottom, so whatever is drawn above them does not matter. With density 1, a height of 300
        // and index 9 (row 1, column 2), rowH is 52 and top is 300 - 260 + 52 = 92, and columns
        // run from 2 * cellW to 3 * cellW.
        int rowH = Math.round(52 * app.getResources().getDisplayMetrics().density);
        int cellW = grid.getWidth() / 7;
        int top = grid.getHeight() - 5 * rowH + index / 7 * rowH;
        // Every pixel of the cell is scanned, and it needs an exact ARGB match, so an anti-aliased
        // shade does not count.
        for (int x = index % 7 * cellW; x < (index % 7 + 1) * cellW; x++)
            for (int y = top; y < top + rowH; y++) if (grid.getPixel(x, y) == color) return true;
        return false;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int gridIndex(Calendar day) {
        // Column of the day counted from the locale's first weekday. Wednesday (4) with Sunday (1)
        // first gives 3. Sunday with Monday (2) first gives (1 - 2 + 7) % 7 = 6; the +7 keeps the
        // result non-negative.
        return (day.get(Calendar.DAY_OF_WEEK) - day.getFirstDayOfWeek() + 7) % 7;
    }

    @Test
    public void listWidgetShowsComingEventsByMonthAndDayAndOpensTappedOne() throws Exception {
        int id = place(WidgetEventList.class, R.layout.widget_list);
        // Runs what the provider posted to the main looper, so the widget's views are in place
        // before they are read.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        ListView list = widgets.getViewFor(id).findViewById(R.id.widget_list);
        Intent bind = new Intent(app, WidgetListService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // The factory is bound as a launcher would, with the widget id in the intent. onCreate
        // must come before onDataSetChanged, which loads the rows.
        RemoteViewsFactory rows = Robolectric.buildService(WidgetListService.class, bind).create().get().onGetViewFactory(bind);
        rows.onCreate();
        rows.onDataSetChanged();
        assertEquals(0, rows.getCount());
        assertEquals(R.id.widget_empty, list.getEmptyView().getId());
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());

        Calendar base = Calendar.getInstance();
        // Moves past days 29 to 31 so that the same day number exists in the next month: 30
        // January becomes 3 February, and one month on is 3 March instead of a clamped 28
        // February.
        if (base.get(Calendar.DAY_OF_MONTH) > 28) base.add(Calendar.DAY_OF_YEAR, 4);
        // A birth year 30 years back gives the "Ana (30)" title checked below.
        int ana = insert(key(base, 0, 0), "Ana", 2, base.get(Calendar.YEAR) - 30);
        insert(key(base, 0, 0), "Bo", 1, 0);
        insert(key(base, 0, 1), "Leo", 1, 0); // same day of the next month
        // Sixty days ahead: the count of 3 shows that this event is left out of the list.
        insert(key(Calendar.getInstance(), 60, 0), "Far", 1, 0);
        rows.onDataSetChanged();
        assertEquals(3, rows.getCount());
        // Day cells show the day number followed by a colon, for example "7:".
        String day = base.get(Calendar.DAY_OF_MONTH) + ":";

        View first = row(rows, 0, list);
        assertEquals(CalendarHelper.formatMonthYear(key(base, 0, 0)), text(first, R.id.cell_month));
        assertEquals(day, text(first, R.id.cell_date));
        assertEquals("Ana (30)", text(first, R.id.cell_name));
        Bitmap icon = ((BitmapDrawable) ((ImageView) first.findViewById(R.id.cell_icon)).getDrawable()).getBitmap();
        // The centre pixel of the icon must equal the event's plain colour.
        assertEquals(db.getEvent(ana).getPlainColor(), icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));

        View second = row(rows, 1, list);
        // A second event on the same day has no month header, and its date is hidden but still
        // takes space.
        assertEquals(View.GONE, second.findViewById(R.id.cell_month).getVisibility());
        assertEquals(View.INVISIBLE, second.findViewById(R.id.cell_date).getVisibility());
        assertEquals("Bo", text(second, R.id.cell_name));

        // Next month, same day number: its own month header and its own day.
        View third = row(rows, 2, list);
        assertEquals(CalendarHelper.formatMonthYear(key(base, 0, 1)), text(third, R.id.cell_month));
        assertEquals(View.VISIBLE, third.findViewById(R.id.cell_date).getVisibility());
        assertEquals(day, text(third, R.id.cell_date));
        // In dark mode the widget keeps its light background, so its dates stay dark.
        RuntimeEnvironment.setQualifiers("+night");
        for (int position : new int[]{0, 2}) {
            int color = ((TextView) row(rows, position, list).findViewById(R.id.cell_date)).getCurrentTextColor();
            // The three channels must sum to less than 384, so the average is under 128: black (0)
            // passes and white (765) fails. The hex colour is the failure message.
            assertTrue(Integer.toHexString(color), Color.red(color) + Color.green(color) + Color.blue(color) < 3 * 0x80);
        }
        // Restores day mode so the later steps use the default resources.
        RuntimeEnvironment.setQualifiers("+notnight");

        // The launcher shows the rows in the list and the user taps Leo.
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return rows.getCount(); }
            public Object getItem(int p) { return null; }
            public long getItemId(int p) { return p; }
            public View getView(int p, View convert, ViewGroup parent) { return row(rows, p, parent); }
        });
        int exactly = View.MeasureSpec.EXACTLY;
        list.measure(View.MeasureSpec.makeMeasureSpec(400, exactly), View.MeasureSpec.makeMeasureSpec(800, exactly));
        list.layout(0, 0, 400, 800);
        list.getChildAt(2).findViewById(R.id.cell_body).performClick();
        Intent screen = AppTestSupport.launch(Shadows.shadowOf(app).getNextStartedActivity());
        assertEquals(ActivityEditEvent.class.getName(), screen.getComponent().getClassName());
        ActivityEditEvent edit = Robolectric.buildActivity(ActivityEditEvent.class, screen).setup().get();
        assertEquals("Leo", ((EditText) edit.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void calendarWidgetDrawsFiveWeeksWithTodayAndIconsAndOpensApp() throws Exception {
        Calendar today = Calendar.getInstance();
        // Stored before the widget is placed, so the first drawing already includes Ana.
        int ana = insert(key(today, 0, 0), "Ana", 2, 0);
        int id = placeCalendar();
        Bitmap grid = runCalendarJob(id);

        View widget = widgets.getViewFor(id);
        assertEquals(app.getString(R.string.celebrations) + " " + CalendarHelper.formatMonthYear(key(today, 0, 0)),
                text(widget, R.id.widget_month));
        float density = app.getResources().getDisplayMetrics().density;
        // Compared with a delta of 1 pixel to allow for rounding when dp is converted to pixels.
        assertEquals(Math.round(288 * density), grid.getWidth(), 1);
        // The bitmap must be taller than five rows, since cellHas places the rows from the bottom
        // edge.
        assertTrue("all five weeks drawn", grid.getHeight() > 5 * 52 * density);
        int index = gridIndex(today);
        // Today's cell is marked with this exact opaque amber.
        assertTrue("today marked", cellHas(grid, index, 0xFFFFE082));
        assertTrue("icon in its colour", cellHas(grid, index, db.getEvent(ana).getPlainColor()));

        widget.findViewById(R.id.widget_calendar_img).performClick();
        Intent screen = AppTestSupport.launch(Shadows.shadowOf(app).getNextStartedActivity());
        assertEquals(ActivityCalendar.class.getName(), screen.getComponent().getClassName());
    }

    @Test
    public void bothRefreshWhenAnEventIsSavedAndOnTheNextDay() throws Exception {
        int list = place(WidgetEventList.class, R.layout.widget_list);
        int calendar = placeCalendar();
        // Runs the job enqueued at placement, so the later runCalendarJob needs a job enqueued by
        // the save itself.
        runCalendarJob(calendar);
        DataChanges.lists.clear();
        Calendar today = Calendar.getInstance();
        ActivityEditEvent edit = Robolectric.buildActivity(ActivityEditEvent.class,
                new Intent(app, ActivityEditEvent.class).putExtra("date", key(today, 0, 0))).setup().get();
        ((EditText) edit.findViewById(R.id.name)).setText("Ana");
        edit.findViewById(R.id.button_ok).performClick();
        AppTestSupport.idle();
        assertTrue(DataChanges.lists.contains(list));
        // Only one event exists after setUp emptied the table, so the first result is the one just
        // saved.
        Event saved = db.queryEvents(null, 1, 0, "ASC").get(0);
        assertTrue(cellHas(runCalendarJob(calendar), gridIndex(today), saved.getPlainColor()));

        // The last daily refresh was yesterday's, as in the widgets' process the morning after.
        DataChanges.lists.clear();
        int yesterday = key(today, -1, 0);
        for (Class<?> provider : new Class<?>[]{WidgetEventList.class, WidgetCalendar.class}) {
            // lastUpdate is read as a static int on each provider (set with a null target) and
            // holds a date key.
            Field last = provider.getDeclaredField("lastUpdate");
            last.setAccessible(true);
            last.setInt(null, yesterday);
        }
        // The update period passes: the system sends its update to each provider.
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // The same Intent is reused; the second putExtra replaces the ids before WidgetCalendar
        // receives it.
        new WidgetEventList().onReceive(app, update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{list}));
        new WidgetCalendar().onReceive(app, update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{calendar}));
        AppTestSupport.idle();
        assertTrue(DataChanges.lists.contains(list));
        assertNotNull(runCalendarJob(calendar));
        // The list's refresh stores today's date key under this preference.
        assertEquals(key(today, 0, 0), PreferenceManager.getDefaultSharedPreferences(app).getInt("WidgetListUpDate", 0));
    }

    @Test
    public void calendarKeepsSameDayNumberOfNextMonthInItsOwnCell() throws Exception {
        Calendar start = Calendar.getInstance();
        // Steps back to the grid's first cell, so this day has index 0.
        start.add(Calendar.DAY_OF_YEAR, -gridIndex(start)); // first cell of the grid
        int a = insert(key(start, 0, 0), "Ana", 1, 0);
        int b = insert(key(start, 0, 1), "Leo", 2, 0);
        Calendar later = (Calendar) start.clone();
        later.add(Calendar.MONTH, 1);
        // The millisecond gap is rounded to whole days, so a 23- or 25-hour day at a clock change
        // still counts as one. Both dates clamp the same way, and a month has at most 31 days, so
        // the index stays within the 35 cells.
        int laterIndex = (int) Math.round((later.getTimeInMillis() - start.getTimeInMillis()) / 86400000.0);

        Bitmap grid = runCalendarJob(placeCalendar());
        int leoColor = db.getEvent(b).getPlainColor();
        assertTrue(cellHas(grid, 0, db.getEvent(a).getPlainColor()));
        assertFalse("next month's event not on this cell", cellHas(grid, 0, leoColor));
        assertTrue(cellHas(grid, laterIndex, leoColor));
    }

    @Test
    public void widgetsPlacedAfterTodaysRefreshAreDrawnToo() throws Exception {
        // Added by a launcher that sends no size: only the system's update reaches the provider.
        runCalendarJob(placeCalendar());
        // Created without sizing, yet a new drawing job must be pending for it.
        assertNotNull("second calendar drawn", runCalendarJob(widgets.createWidget(WidgetCalendar.class, R.layout.widget_calendar)));

        place(WidgetEventList.class, R.layout.widget_list);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        int another = widgets.createWidget(WidgetEventList.class, R.layout.widget_list);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // The second list was told to reload although it also received no size.
        assertTrue(DataChanges.lists.contains(another));
        ListView list = widgets.getViewFor(another).findViewById(R.id.widget_list);
        assertNotNull("second list bound to its rows", list.getEmptyView());
    }
}
