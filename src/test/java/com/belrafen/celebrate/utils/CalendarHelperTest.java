/*
 * Checks the date rules the event editor uses: yyyyMMdd date keys and local-midnight millis in
 * both directions, "month-week-weekday" recurring codes resolved to this or next year's date, and
 * the year, age and form-state behaviour of ActivityEditEvent. Every test starts from a fresh
 * process and a launched app, so settings and categories exist before events are stored or the
 * editor opens.
 */
package com.belrafen.celebrate.utils;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.belrafen.celebrate.ActivityEditEvent;
import com.belrafen.celebrate.AppTestSupport;
import com.belrafen.celebrate.CelebrateDatabase;
import com.belrafen.celebrate.R;
import com.belrafen.celebrate.model.Event;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;

/** Issue 7: the rules the event editor rests on. */
@RunWith(RobolectricTestRunner.class)
public class CalendarHelperTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshProcess();
        // The app's own start loads the settings and seeds the categories.
        AppTestSupport.launch(null);
    }

    private static int key(LocalDate date) {
        // BASIC_ISO_DATE gives yyyyMMdd, so 15 December 2026 becomes 20261215.
        return Integer.parseInt(date.format(DateTimeFormatter.BASIC_ISO_DATE));
    }

    @Test
    public void dateKeysAndMillisConvertBothWaysAtLocalMidnight() {
        // A leap day, a year's last day and the next year's first day.
        for (LocalDate date : new LocalDate[]{LocalDate.of(2024, 2, 29), LocalDate.of(2026, 12, 31), LocalDate.of(2027, 1, 1)}) {
            long millis = date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
            assertEquals(millis, CalendarHelper.dateKeyToMillis(key(date)));
            // Twenty-three hours after midnight is still the same local date, so toDateKey takes
            // the local calendar day.
            assertEquals(key(date), CalendarHelper.toDateKey(millis + 23 * 3600_000L));
        }
        // Without an explicit time, the key is converted at the default reminder hour and minute
        // from AppSettings.
        assertEquals(LocalDate.of(2027, 3, 9).atTime(AppSettings.defaultReminderHours, AppSettings.defaultReminderMinutes)
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), CalendarHelper.dateKeyToMillisAtTime(20270309));
        assertEquals(3, CalendarHelper.getMonth(20270309));
        assertEquals(9, CalendarHelper.getDay(20270309));
    }

    @Test
    public void variableDateIsTheNthWeekdayOfItsMonth() {
        // Code "month-week-weekday": the 15th of December 2026 is the third Tuesday (weekday 2).
        assertEquals("12-3-2", CalendarHelper.formatMonthWeekDay(20261215));
        // 31 May 2027 is a Monday (weekday 1, Sunday being 0), and days 29 to 31 fall in week 5.
        assertEquals("5-5-1", CalendarHelper.formatMonthWeekDay(20270531));

        LocalDate today = LocalDate.now();
        // Months before this one fall in the next year.
        int mayYear = today.getMonthValue() > 5 ? today.getYear() + 1 : today.getYear();
        LocalDate may = LocalDate.of(mayYear, 5, 1);
        // The resolved date comes back as a string holding a yyyyMMdd key.
        assertEquals(key(may.with(TemporalAdjusters.dayOfWeekInMonth(2, DayOfWeek.SUNDAY))),
                Integer.parseInt(CalendarHelper.resolveRecurringDate("5", "", "5-2-0")));
        // Week 5 is the last such weekday, also in a month with only four of them.
        assertEquals(key(may.with(TemporalAdjusters.lastInMonth(DayOfWeek.MONDAY))),
                Integer.parseInt(CalendarHelper.resolveRecurringDate("5", "", "5-5-1")));
        int febYear = today.getMonthValue() > 2 ? today.getYear() + 1 : today.getYear();
        assertEquals(key(LocalDate.of(febYear, 2, 1).with(TemporalAdjusters.lastInMonth(DayOfWeek.SATURDAY))),
                Integer.parseInt(CalendarHelper.resolveRecurringDate("2", "", "2-5-6")));
        // ">8": the first Sunday on or after the 8th.
        LocalDate june = LocalDate.of(today.getMonthValue() > 6 ? today.getYear() + 1 : today.getYear(), 6, 8);
        // If 8 June is itself a Sunday, nextOrSame keeps that day.
        assertEquals(key(june.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY))),
                Integer.parseInt(CalendarHelper.resolveRecurringDate("6", "", "6-1-0>8")));
        // A year in parentheses is appended only when the date falls in the next year.
        assertEquals("Second Sun May" + (today.getMonthValue() > 5 ? " (" + (today.getYear() + 1) + ")" : ""),
                CalendarHelper.formatDateSpec("5-2-0"));
    }

    private ActivityEditEvent openEditor(Intent intent) {
        ActivityEditEvent editor = Robolectric.buildActivity(ActivityEditEvent.class, intent).setup().get();
        // Lets the editor's posted work finish before fields are read.
        AppTestSupport.idle();
        return editor;
    }

    @Test
    public void yearAndAgeCountFromTheEventsYearAndNeverGoNegative() {
        Event event = new Event();
        event.setDateKey(20300610);
        event.setTitle("Ana");
        event.setCategoryId(1);
        // Event year 2030 minus birth year 2000 gives 30, whatever the current year is.
        event.setBirthYear(2000);
        event.setReminderId(-1);
        CelebrateDatabase db = CelebrateDatabase.getInstance(RuntimeEnvironment.getApplication());
        int id = db.insertEvent(RuntimeEnvironment.getApplication(), event);
        assertEquals("Ana (30)", db.getEvent(id).getDisplayTitle());

        ActivityEditEvent editor = openEditor(new Intent(RuntimeEnvironment.getApplication(), ActivityEditEvent.class).putExtra("eventId", id));
        TextView age = editor.findViewById(R.id.age_field);
        EditText year = editor.findViewById(R.id.year);
        assertEquals("2000", year.getText().toString());
        assertEquals("30", age.getText().toString());
        year.setText("2040");
        // A birth year after the event's year shows 0 instead of -10.
        assertEquals("0", age.getText().toString());
        year.setText("");
        // Clearing the year also clears the age.
        assertEquals("", age.getText().toString());
    }

    @Test
    public void theNameCheckHoldsAfterRecreationAndANewEventStartsEmpty() {
        Intent add = new Intent(RuntimeEnvironment.getApplication(), ActivityEditEvent.class).putExtra("date", 20300610);
        ActivityController<ActivityEditEvent> controller = Robolectric.buildActivity(ActivityEditEvent.class, add).setup();
        AppTestSupport.idle();
        ((EditText) controller.get().findViewById(R.id.notes)).setText("Cake");
        // Notes typed before the activity is recreated must still be there afterwards.
        controller.recreate();
        AppTestSupport.idle();
        ActivityEditEvent editor = controller.get();
        assertEquals("Cake", ((EditText) editor.findViewById(R.id.notes)).getText().toString());
        editor.findViewById(R.id.button_ok).performClick();
        // With no name, OK keeps the editor open and stores no event.
        assertFalse(editor.isFinishing());
        assertEquals(0, CelebrateDatabase.getInstance(editor).countEvents());

        // Back with the name field focused leaves the form snapshot behind; the next new event
        // must not start from it.
        editor.findViewById(R.id.name).requestFocus();
        editor.onBackPressed();
        // Opened with neither an event id nor a date, its notes must start empty and not hold
        // "Cake".
        editor = openEditor(new Intent(RuntimeEnvironment.getApplication(), ActivityEditEvent.class));
        assertEquals("", ((EditText) editor.findViewById(R.id.notes)).getText().toString());
    }
}
