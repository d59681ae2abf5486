/*
 * Drives the calendar's home screen end to end under Robolectric. Each test resets the process
 * state, goes through the launcher, stores its events and builds ActivityCalendar, then closes the
 * first-start dialog before checking anything. Helpers find grid cells by their date-key tag and
 * list rows by their name text, and they read started screens and dialogs from the shadows. All
 * dates are offsets from today, so the tests hold whichever day they run.
 */
package com.belrafen.celebrate;

import static org.junit.Assert.*;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.celebrate.model.Event;
import com.belrafen.celebrate.utils.AppSettings;
import com.belrafen.celebrate.utils.CalendarHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Issue 6: the calendar home screen's jobs, from the app's own start (ActivityLauncher). */
@RunWith(RobolectricTestRunner.class)
public class CalendarHomeTest {

    /**
     * Set by start, or directly by tests that bypass it; v, gridCell, row, started and dialog all
     * read the screen through calendar.
     */
    private ActivityController<ActivityCalendar> controller;
    private ActivityCalendar calendar;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshProcess();
    }

    /** Date key of today + days + months. */
    private static int key(int days, int months) {
        // Months are added before days, and the order matters. Example: from Jan 30 in a non-leap
        // year, key(1, 1) gives Feb 28 and then Mar 1; adding the day first would give Jan 31 and
        // then Feb 28.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, months);
        c.add(Calendar.DAY_OF_YEAR, days);
        // The tests read a key's last two digits as the day of the month, and key / 100 as its
        // year and month.
        return CalendarHelper.toDateKey(c.getTimeInMillis());
    }

    /** The launcher seeds the categories, events (date, "name[|notes]", category) are stored, the calendar opens. */
    private void start(Object... events) {
        Intent next = AppTestSupport.launch(null);
        // events is a flat list of triples (date key, text, category id).
        for (int i = 0; i < events.length; i += 3) {
            Event e = new Event();
            e.setDateKey((Integer) events[i]);
            // "Name|notes" becomes a title plus notes; without a "|" the notes are empty.
            String[] text = ((String) events[i + 1]).split("\\|");
            e.setTitle(text[0]);
            e.setNotes(text.length > 1 ? text[1] : "");
            e.setCategoryId((Integer) events[i + 2]);
            // Inserted after the launcher has seeded its data and before the calendar is built, so
            // its first load already includes them.
            CelebrateDatabase.getInstance(RuntimeEnvironment.getApplication()).insertEvent(RuntimeEnvironment.getApplication(), e);
        }
        controller = Robolectric.buildActivity(ActivityCalendar.class, next).setup();
        calendar = controller.get();
        // 200 ms of looper time lets the welcome dialog be added first. The loop below casts every
        // fragment present, so it expects them all to be dialogs.
        wait(200);
        for (Fragment f : calendar.getSupportFragmentManager().getFragments())
            ((DialogFragment) f).dismiss(); // the first-start welcome
        AppTestSupport.idle();
    }

    private static void wait(int ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private <T extends View> T v(int id) {
        return calendar.findViewById(id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private View gridCell(int dateKey) {
        GridView grid = v(R.id.calendar);
        for (int i = 0; i < grid.getChildCount(); i++)
            if (Integer.valueOf(dateKey).equals(grid.getChildAt(i).getTag())) return grid.getChildAt(i);
        throw new AssertionError("no cell " + dateKey);
    }

    private void tap(View cell) {
        GridView grid = v(R.id.calendar);
        // The grid recycles its children, so the adapter position is the child index plus the
        // first visible position.
        grid.performItemClick(cell, grid.indexOfChild(cell) + grid.getFirstVisiblePosition(), 0);
        wait(200);
    }

    /** Names shown in the event list, top to bottom (the add row first). */
    private List<String> listed() {
        RecyclerView list = v(R.id.event_list);
        List<String> names = new ArrayList<>();
        // Rows whose name view is not visible are left out.
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).findViewById(R.id.cell_name).getVisibility() == View.VISIBLE)
                names.add(text(list.getChildAt(i), R.id.cell_name));
        return names;
    }

    private View row(String name) {
        RecyclerView list = v(R.id.event_list);
        for (int i = 0; i < list.getChildCount(); i++)
            if (name.equals(text(list.getChildAt(i), R.id.cell_name))) return list.getChildAt(i);
        throw new AssertionError("no row " + name);
    }

    /** The screen the calendar started last, checked to be of the given class. */
    private Intent started(Class<?> screen) {
        // getNextStartedActivity removes the intent it returns, so each call checks the next
        // screen started.
        Intent intent = Shadows.shadowOf(calendar).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private <T extends DialogFragment> T dialog(String tag) {
        // Idling first lets an asynchronous show commit, so the fragment is in the manager when it
        // is looked up.
        AppTestSupport.idle();
        @SuppressWarnings("unchecked") T d = (T) calendar.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, d);
        return d;
    }

    @Test
    public void gridShowsFourteenWeeksHeaderMonthTodayIconsAndCount() {
        start(key(0, 0), "Today", 1, key(1, 0), "A", 1, key(1, 0), "B", 2, key(1, 0), "C", 3,
                key(2, 0), "D", 1, key(2, 0), "E", 1, key(2, 0), "F", 2, key(2, 0), "G", 3);
        GridView grid = v(R.id.calendar), header = v(R.id.calendar_header);
        // 14 weeks of 7 days gives 98 cells.
        assertEquals(14 * 7, grid.getAdapter().getCount());
        assertEquals(7, header.getChildCount());
        // getFirstDayOfWeek counts from 1 (SUNDAY is 1), while weekdayNames counts from 0.
        assertEquals(CalendarHelper.weekdayNames[Calendar.getInstance().getFirstDayOfWeek() - 1], text(header.getChildAt(0), R.id.date));
        TextView month = v(R.id.calendar_header_month);
        assertEquals(CalendarHelper.formatMonthYear(key(0, 0)), month.getText().toString());
        View today = gridCell(key(0, 0));
        // The date text is the day of the month, the key's last two digits.
        assertEquals(String.valueOf(key(0, 0) % 100), text(today, R.id.date));
        assertEquals(R.drawable.bg_calendar_today, Shadows.shadowOf(today.getBackground()).getCreatedFromResId());
        // Three distinct icons and no count; then a repeated icon: two icons and "+1".
        assertEquals(View.VISIBLE, gridCell(key(1, 0)).findViewById(R.id.icon3).getVisibility());
        assertEquals(View.GONE, gridCell(key(1, 0)).findViewById(R.id.count).getVisibility());
        View withCount = gridCell(key(2, 0));
        assertEquals(View.VISIBLE, withCount.findViewById(R.id.icon2).getVisibility());
        assertEquals(View.GONE, withCount.findViewById(R.id.icon3).getVisibility());
        assertEquals("+1", text(withCount, R.id.count));
        // The month label follows the grid as it scrolls.
        grid.scrollListBy(grid.getHeight() * 2);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) shown.add(CalendarHelper.formatMonthYear((Integer) grid.getChildAt(i).getTag()));
        assertNotEquals(CalendarHelper.formatMonthYear(key(0, 0)), month.getText().toString());
        assertTrue(shown.contains(month.getText().toString()));
    }

    @Test
    public void dayColoursAreTheSameAfterScrollingAwayAndBack() {
        start();
        GridView grid = v(R.id.calendar);
        // Eight half-height scrolls push the first rows off screen, so their cells are recycled;
        // scrolling back until the top row sits at 0 makes them bind again.
        for (int p = 0; p < 8; p++) grid.scrollListBy(grid.getHeight() / 2);
        while (grid.getFirstVisiblePosition() > 0 || grid.getChildAt(0).getTop() < 0) grid.scrollListBy(-grid.getHeight() / 2);
        int today = key(0, 0);
        for (int i = 0; i < grid.getChildCount(); i++) {
            int day = (Integer) grid.getChildAt(i).getTag();
            TextView date = grid.getChildAt(i).findViewById(R.id.date);
            // Expected: today black, other days of today's month the normal colour, days of other
            // months grey; key / 100 compares the year and month together.
            int color = day == today ? R.color.textBlack : day / 100 == today / 100 ? R.color.textNormalOnLight : R.color.colorGris;
            assertEquals("colour of " + day, calendar.getColor(color), date.getCurrentTextColor());
            assertEquals("weight of " + day, day == today, date.getTypeface() != null && date.getTypeface().getStyle() == Typeface.BOLD);
        }
    }

    @Test
    public void listStartsTodayUnderTheAddRow() {
        start(key(-1, 0), "Yesterday", 1, key(0, 0), "Today", 2, key(1, 0), "Tomorrow", 1);
        // Yesterday's event is not among the first three rows: the list opens at today, just under
        // the add row.
        assertEquals(List.of(calendar.getString(R.string.add_event), "Today", "Tomorrow"), listed().subList(0, 3));
        ((RecyclerView) v(R.id.event_list)).getChildAt(0).performClick();
        // The add row starts the editor without an eventId, so a new event is created.
        assertFalse(started(ActivityEditEvent.class).hasExtra("eventId"));
    }

    @Test
    public void dayTapScrollsToItsEventsOrOpensTheEditorForThatDate() {
        start(key(1, 0), "One", 1, key(1, 0), "Two", 2, key(2, 0), "Three", 1);
        tap(gridCell(key(2, 0)));
        assertNull(Shadows.shadowOf(calendar).getNextStartedActivity());
        // Row 0 is the add row, rows 1 and 2 are the two events on day +1, and row 3 is the event
        // of the tapped day.
        assertEquals(3, ((LinearLayoutManager) ((RecyclerView) v(R.id.event_list)).getLayoutManager()).findFirstVisibleItemPosition());
        tap(gridCell(key(3, 0)));
        // A day with no events opens the editor instead, with that day's key as "date".
        assertEquals(key(3, 0), started(ActivityEditEvent.class).getIntExtra("date", 0));
        // A long press on a day with events opens the editor too.
        View cell = gridCell(key(1, 0));
        float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Only a down event is sent; waiting past the long-press timeout is what triggers the long
        // press.
        cell.getRootView().findViewById(R.id.calendar).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        wait(ViewConfiguration.getLongPressTimeout() + 200);
        assertEquals(key(1, 0), started(ActivityEditEvent.class).getIntExtra("date", 0));
    }

    @Test
    public void eventTapShowsItAndLongPressEditsIt() {
        start(key(0, 0), "Party", 1);
        // The id of the single stored event, which both clicks below must pass on.
        int id = CelebrateDatabase.getInstance(calendar).queryEvents(null, 0, 0, "ASC").get(0).getId();
        row("Party").findViewById(R.id.cell_body).performClick();
        assertEquals(id, started(ActivityShowEvent.class).getIntExtra("eventId", -1));
        row("Party").findViewById(R.id.cell_body).performLongClick();
        assertEquals(id, started(ActivityEditEvent.class).getIntExtra("eventId", -1));
    }

    @Test
    public void addButtonOpensTheEditorAndTheSavedEventShowsOnReturn() {
        start();
        v(R.id.button_add).performClick();
        // Taken as a for-result start so the editor's result can be fed back to the calendar
        // below.
        Intent add = Shadows.shadowOf(calendar).getNextStartedActivityForResult().intent;
        assertEquals(ActivityEditEvent.class.getName(), add.getComponent().getClassName());
        // The calendar is paused as if covered by the editor, so the later resume gets it to
        // reload.
        controller.pause();
        ActivityEditEvent editor = Robolectric.buildActivity(ActivityEditEvent.class, add).setup().get();
        ((EditText) editor.findViewById(R.id.name)).setText("Picnic");
        editor.findViewById(R.id.button_ok).performClick();
        AppTestSupport.idle();
        assertTrue(editor.isFinishing());
        // No data is passed back, so the new event has to appear by the calendar reading the
        // database again.
        Shadows.shadowOf(calendar).receiveResult(add, Shadows.shadowOf(editor).getResultCode(), null);
        controller.resume();
        AppTestSupport.idle();
        assertTrue(listed().contains("Picnic"));
        // No date was given to the editor, so the new event lands on today.
        assertEquals(View.VISIBLE, gridCell(key(0, 0)).findViewById(R.id.icon1).getVisibility());
    }

    @Test
    public void filterDialogShowsOnlyTickedCategoriesAndMarksTheIcon() {
        start(key(0, 0), "Personal one", 1, key(0, 0), "Birthday one", 2);
        v(R.id.button_filter).performClick();
        View root = ((CategoryFilterDialog) dialog("DialogFilters")).getDialog().getWindow().getDecorView();
        RecyclerView cats = root.findViewById(R.id.cat_list);
        // The launcher seeds four categories.
        assertEquals(4, cats.getAdapter().getItemCount());
        // Select all unticks everything, then ticks it again; then category 2 is unticked.
        root.findViewById(R.id.select_all).performClick();
        AppTestSupport.idle();
        assertFalse(((CheckBox) cats.getChildAt(0).findViewById(R.id.checkbox)).isChecked());
        root.findViewById(R.id.select_all).performClick();
        AppTestSupport.idle();
        View birthdays = cats.getChildAt(1);
        // Each category row's tag holds its category id.
        assertEquals(2, birthdays.getTag());
        birthdays.performClick();
        assertFalse(((CheckBox) birthdays.findViewById(R.id.checkbox)).isChecked());
        root.findViewById(R.id.dialog_button_positive).performClick();
        AppTestSupport.idle();
        assertTrue(listed().contains("Personal one"));
        assertFalse(listed().contains("Birthday one"));
        assertEquals(R.drawable.ic_filter_on, Shadows.shadowOf(((ImageView) v(R.id.icon_filter)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void unpaidSearchOffersPremium() {
        start();
        v(R.id.button_search).performClick();
        // Without the search purchase, the button opens the premium offer under the
        // "DialogConfirm" tag and the search header stays hidden.
        PremiumDialogFragment premium = dialog("DialogConfirm");
        assertEquals(View.GONE, v(R.id.header_search).getVisibility());
        premium.getDialog().findViewById(R.id.dialog_button_positive).performClick();
        assertTrue(started(ActivityPremium.class).getBooleanExtra("FROM_DIALOG", false));
    }

    @Test
    public void paidSearchFindsByWordsAndByMonth() {
        // The purchase comes before start so the calendar already sees it when it opens.
        AppTestSupport.buyThroughRestore("p_clb_search");
        int later = key(0, 2);
        start(key(0, 0), "Grandma Rosa", 1, key(1, 0), "Tom|Rosaline's day", 2, later, "Trip", 1);
        v(R.id.button_search).performClick();
        assertEquals(View.VISIBLE, v(R.id.header_search).getVisibility());
        EditText box = ((View) v(R.id.text_searchbox)).findViewById(R.id.search_src_text);
        box.setText("Ros");
        AppTestSupport.idle();
        // "Ros" matches the first title and the second event's notes, so both are listed after the
        // leading row and the third event is not.
        assertEquals(List.of("Grandma Rosa", "Tom"), listed().subList(1, listed().size()));
        box.setText("osa");
        AppTestSupport.idle();
        // "osa" sits inside words but starts none of them, and only the leading row remains, so
        // the test expects matches at word starts.
        assertEquals(1, listed().size());
        // Month mode: the month picker lists the twelve months; picking one lists that month's events.
        v(R.id.search_type_button).performClick();
        v(R.id.search_month).performClick();
        RadioGroup options = ((OptionsDialogFragment) dialog("DialogOptions")).getDialog().findViewById(R.id.radio_group);
        assertEquals(12, options.getChildCount());
        // The radio buttons follow month order, so month m is child m - 1.
        options.getChildAt(CalendarHelper.getMonth(later) - 1).performClick();
        AppTestSupport.idle();
        assertEquals(CalendarHelper.monthNames[CalendarHelper.getMonth(later) - 1], text(calendar.getWindow().getDecorView(), R.id.search_month));
        assertTrue(listed().contains("Trip"));
        // Month mode lists only the chosen month: the event two months ahead is listed and
        // tomorrow's is not.
        assertFalse(listed().contains("Tom"));
    }

    @Test
    public void searchLabelsTheSameMonthOfAnotherYearWithItsOwnYear() {
        AppTestSupport.buyThroughRestore("p_clb_search");
        start(key(0, 0), "Rosa", 1, key(0, 12), "Rosa again", 2);
        v(R.id.button_search).performClick();
        ((EditText) ((View) v(R.id.text_searchbox)).findViewById(R.id.search_src_text)).setText("Ros");
        AppTestSupport.idle();
        View second = row("Rosa again");
        // The second match falls in the same month one year later, so its row is labelled with its
        // own month and year.
        assertEquals(View.VISIBLE, second.findViewById(R.id.cell_month).getVisibility());
        assertEquals(CalendarHelper.formatMonthYear(key(0, 12)), text(second, R.id.cell_month));
    }

    @Test
    public void menuButtonOpensTheMenu() {
        start();
        v(R.id.button_config).performClick();
        ActivityMenu menu = Robolectric.buildActivity(ActivityMenu.class, started(ActivityMenu.class)).setup().get();
        assertEquals(menu.getString(R.string.menu), text(menu.getWindow().getDecorView(), R.id.header_title));
    }

    @Test
    public void welcomeShowsOnceOnFirstStart() throws Exception {
        ActivityCalendar first = AppTestSupport.startCalendar().get();
        // The welcome is an InfoDialogFragment tagged "DialogComment".
        assertTrue(first.getSupportFragmentManager().findFragmentByTag("DialogComment") instanceof InfoDialogFragment);
        // freshProcess resets the static fields but leaves the preferences, so the second start
        // sees that the welcome was already shown.
        AppTestSupport.freshProcess();
        assertNull(AppTestSupport.startCalendar().get().getSupportFragmentManager().findFragmentByTag("DialogComment"));
    }

    @Test
    public void duePromptOffersSharingThroughActionSend() throws Exception {
        // Android grants this normal permission from the manifest at install.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE);
        AppTestSupport.startCalendar();
        // The rating date the app stored has come.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("rateDate", key(0, 0)).commit();
        AppTestSupport.freshProcess();
        controller = AppTestSupport.startCalendar();
        calendar = controller.get();
        // Registers an activity that accepts ACTION_SEND with text/plain, so the share intent has
        // something to resolve to.
        ComponentName sharer = new ComponentName("org.example.share", "org.example.share.Send");
        Shadows.shadowOf(calendar.getPackageManager()).addActivityIfNotPresent(sharer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        Shadows.shadowOf(calendar.getPackageManager()).addIntentFilterForActivity(sharer, filter);
        // The prompt is not shown at the first resume after start.
        assertNull(calendar.getSupportFragmentManager().findFragmentByTag("DialogRateApp"));
        controller.pause().resume(); // the prompt shows on the next resume
        View content = ((RateAppDialogFragment) dialog("DialogRateApp")).getDialog().getWindow().getDecorView();
        content.findViewById(R.id.rate_expect_love).performClick();
        content.findViewById(R.id.dialog_feedback_button_share).performClick();
        FeedbackShareDialog share = dialog("DialogOptions");
        ((EditText) share.getDialog().findViewById(R.id.feedback_share_msg)).setText("Try it");
        share.getDialog().findViewById(R.id.dialog_button_positive).performClick();
        Intent send = Shadows.shadowOf(calendar).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The typed message comes first, then a blank line, then text containing the package name.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Try it\n\n"));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(calendar.getPackageName()));
    }

    @Test
    public void sameDayOfTheNextMonthIsItsOwnCellAndRow() {
        // Day 5 of next month and of the month after, nothing in between (both within 14 weeks).
        Calendar c = Calendar.getInstance();
        // Every month has a 5th, so adding months never shifts the day.
        c.set(Calendar.DAY_OF_MONTH, 5);
        c.add(Calendar.MONTH, 1);
        int first = CalendarHelper.toDateKey(c.getTimeInMillis());
        c.add(Calendar.MONTH, 1);
        int second = CalendarHelper.toDateKey(c.getTimeInMillis());
        start(first, "First", 1, second, "Second", 2);
        GridView grid = v(R.id.calendar);
        int found = 0;
        // Scroll the grid down as a finger does until both days have been seen.
        for (int p = 0; p < 40 && found < 2; p++, grid.scrollListBy(grid.getHeight() / 4)) {
            for (int i = 0; i < grid.getChildCount() && found < 2; i++) {
                View cell = grid.getChildAt(i);
                // found == 0 makes the earlier day count only before the later one, so the two
                // cells are seen in order.
                if (Integer.valueOf(first).equals(cell.getTag()) && found == 0) {
                    // That day has a single event, so its second icon stays hidden.
                    assertEquals(View.GONE, cell.findViewById(R.id.icon2).getVisibility());
                    found++;
                } else if (Integer.valueOf(second).equals(cell.getTag()) && found == 1) {
                    assertEquals(View.VISIBLE, cell.findViewById(R.id.icon1).getVisibility());
                    tap(cell); // scrolls the list to its row instead of opening the editor
                    assertNull(Shadows.shadowOf(calendar).getNextStartedActivity());
                    found++;
                }
            }
        }
        assertEquals(2, found);
    }
}
