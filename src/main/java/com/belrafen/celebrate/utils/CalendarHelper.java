/*
 * Converts between int date keys in yyyyMMdd form (20240315 is 15 March 2024), Calendar fields,
 * millisecond times and display text, and resolves "month-week-weekday" repeat specs to concrete
 * dates; it also holds URI, file-name, view-id and font helpers. Every date method works on the
 * one static calendar, so each call overwrites fields that the previous call left set. The
 * formatters are created by initFormatters and the name arrays by initNames, which reads two of
 * those formatters, so initFormatters has to run first; only toDateKey creates compactDateFormat
 * by itself when it is still null.
 */
package com.belrafen.celebrate.utils;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.belrafen.celebrate.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class CalendarHelper {

    /**
     * Pattern yyyyMMdd: formatting a time with it and parsing the digits gives the int date keys
     * used throughout, and parsing a key with it gives local midnight of that day.
     */
    public static SimpleDateFormat compactDateFormat;
    public static String[] weekdayNames = null;
    public static String[] monthNames;
    private static Calendar calendar = Calendar.getInstance();
    private static SimpleDateFormat monthDayFormat;
    private static SimpleDateFormat monthFormat;
    private static SimpleDateFormat yearMonthFormat;
    private static SimpleDateFormat weekdayMonthFormat;
    private static SimpleDateFormat weekdayFormat;
    private static SimpleDateFormat longMonthDayFormat;
    private static SimpleDateFormat fullWeekdayMonthFormat;
    /**
     * Fallback view ID counter; it counts down from 0xFFFFFF, the largest value whose high byte is
     * zero.
     */
    private static final AtomicInteger nextViewId = new AtomicInteger(16777215); // 2^24 - 1
    /**
     * Keys "0" to "5" are the built-in font choices filled by initFontCache; any other key is a
     * font resource name added by getTypeface.
     */
    private static HashMap<String, Typeface> typefaceCache = new HashMap<>();

    /**
     * A zero time means now. Example: noon on 15 March 2024 in the default time zone gives
     * 20240315.
     */
    public static int toDateKey(long timeMillis) {
        if (timeMillis == 0) {
            timeMillis = new Date().getTime();
        }

        if (compactDateFormat == null) {
            compactDateFormat = new SimpleDateFormat("yyyyMMdd");
        }

        return Integer.parseInt(compactDateFormat.format(timeMillis));
    }

    /**
     * Builds the repeat spec for a key as month-week-weekday, with the month 1-based, the week as
     * (day - 1) / 7 + 1 and the weekday 0 for Sunday. Example: 20240315, a Friday, gives month 3,
     * week 14 / 7 + 1 = 3 and weekday 6 - 1 = 5, so "3-3-5".
     */
    public static String formatMonthWeekDay(int dateKey) {
        String key = String.valueOf(dateKey);
        int year = Integer.parseInt(key.substring(0, 4));
        int month = Integer.parseInt(key.substring(4, 6)) - 1; // 0 is January
        int day = Integer.parseInt(key.substring(6, 8));

        calendar.set(year, month, day);

        return String.valueOf(month + 1) + "-" + String.valueOf((day - 1) / 7 + 1) + "-" + (calendar.get(Calendar.DAY_OF_WEEK) - 1);
    }

    /**
     * Full month name and day, with the year in brackets when it is not AppSettings.currentYear,
     * e.g. 20231225 gives "December 25 (2023)" while 2024 is current. Needs initFormatters first.
     */
    public static String formatLongDate(int dateKey) {
        String date = longMonthDayFormat.format(dateKeyToMillis(dateKey));
        int year = Integer.parseInt(String.valueOf(dateKey).substring(0, 4));

        if (year != AppSettings.currentYear) {
            date += " (" + year + ")";
        }

        return date;
    }

    /**
     * Line one is the ordinal of the week, the weekday, AppSettings.dayOfText and the month; line
     * two holds the month and day in brackets. The weekday and month come from splitting the "EEEE
     * MMMM" text on its one space.
     */
    public static String formatWeekTitle(int dateKey) {
        String key = String.valueOf(dateKey);
        int year = Integer.parseInt(key.substring(0, 4));
        int month = Integer.parseInt(key.substring(4, 6)) - 1;
        int day = Integer.parseInt(key.substring(6, 8));

        calendar.set(year, month, day);

        // Zero-based week within the month, 0 for days 1-7 up to 4 for days 29-31, used as the
        // index into AppSettings.ordinalNames.
        int weekOfMonth = (day - 1) / 7;
        String yearText = year != AppSettings.currentYear ? year + "" : "";

        String[] split = fullWeekdayMonthFormat.format(calendar.getTime()).split(" ");
        return AppSettings.ordinalNames[weekOfMonth]
                + " " + split[0] + " "
                + AppSettings.dayOfText + " " + split[1]
                + "\n(" + yearText + longMonthDayFormat.format(calendar.getTime()) + ")";
    }

    /**
     * Runs once, guarded by monthDayFormat; it replaces any compactDateFormat that toDateKey may
     * already have created.
     */
    static void initFormatters() {
        if (monthDayFormat == null) {
            Locale locale = Locale.getDefault();

            // Any non-English default locale falls back to US, so all month and weekday text is
            // English.
            if (!locale.getLanguage().equalsIgnoreCase("en")) {
                locale = Locale.US;
            }

            monthDayFormat = new SimpleDateFormat("MMM d", locale);
            monthFormat = new SimpleDateFormat("MMM", locale);
            compactDateFormat = new SimpleDateFormat("yyyyMMdd", locale);
            yearMonthFormat = new SimpleDateFormat("yyyy MMM", locale);
            weekdayMonthFormat = new SimpleDateFormat("E MMM", locale);
            weekdayFormat = new SimpleDateFormat("E", locale);
            longMonthDayFormat = new SimpleDateFormat("MMMM d", locale);
            fullWeekdayMonthFormat = new SimpleDateFormat("EEEE MMMM", locale);
        }
    }

    /**
     * Same day as the key but at the default reminder time from AppSettings, with seconds and
     * milliseconds cleared.
     */
    public static long dateKeyToMillisAtTime(int dateKey) {
        String key = String.valueOf(dateKey);
        int year = Integer.parseInt(key.substring(0, 4));
        int month = Integer.parseInt(key.substring(4, 6)) - 1; // 0 is January
        int day = Integer.parseInt(key.substring(6, 8));

        calendar.set(year, month, day);
        calendar.set(Calendar.HOUR_OF_DAY, AppSettings.defaultReminderHours);
        calendar.set(Calendar.MINUTE, AppSettings.defaultReminderMinutes);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();
    }

    /**
     * Like formatLongDate but with the short month, e.g. 20240315 gives "Mar 15" in the current
     * year.
     */
    public static String formatShortDate(int dateKey) {
        String date = monthDayFormat.format(dateKeyToMillis(dateKey));
        int year = Integer.parseInt(String.valueOf(dateKey).substring(0, 4));

        if (year != AppSettings.currentYear) {
            date += " (" + year + ")";
        }

        return date;
    }

    public static String formatMonthYear(int dateKey) {
        String key = String.valueOf(dateKey);
        int year = Integer.parseInt(key.substring(0, 4));
        int month = Integer.parseInt(key.substring(4, 6)) - 1; // 0 is January

        // The key's day is ignored and day 1 is used, so 20240315 gives "2024 Mar".
        calendar.set(year, month, 1);

        return yearMonthFormat.format(calendar.getTimeInMillis());
    }

    /**
     * Parsing with compactDateFormat yields local midnight of the key's day. When parsing fails,
     * the key is split into fields instead, and that path keeps whatever time of day the shared
     * calendar last held. compactDateFormat must already exist.
     */
    public static long dateKeyToMillis(int dateKey) {
        Long millis = null;

        try {
            calendar.setTime(compactDateFormat.parse(String.valueOf(dateKey)));
            millis = calendar.getTimeInMillis();
        } catch (ParseException ex) {
            ex.printStackTrace();
        }

        if (millis == null) {
            String key = String.valueOf(dateKey);
            int year = Integer.parseInt(key.substring(0, 4));
            int month = Integer.parseInt(key.substring(4, 6)) - 1; // 0 is January
            int day = Integer.parseInt(key.substring(6, 8));

            calendar.set(year, month, day);

            millis = calendar.getTimeInMillis();
        }

        return millis;
    }

    public static String formatMonth(Calendar monthCalendar) {
        return monthFormat.format(monthCalendar.getTime());
    }

    /**
     * Zero means now; the time is cut back to local midnight, e.g. 15 March 2024 14:30 gives 15
     * March 2024 00:00.
     */
    public static long startOfDay(long millis) {
        long dayMillis = 0L == millis ? new Date().getTime() : millis;

        calendar.setTimeInMillis(dayMillis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();
    }

    public static String formatMonthDay(Calendar monthDayCalendar) {
        return monthDayFormat.format(monthDayCalendar.getTime());
    }

    public static int getCurrentYear() {
        calendar.setTime(new Date());
        return calendar.get(Calendar.YEAR);
    }

    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }

    /**
     * The result is a full day key, not just a month: the same day one month back, with Calendar
     * clamping to the month's last day, so 20240331 gives 20240229.
     */
    public static int getPreviousMonthKey() {
        calendar.setTime(new Date());
        calendar.add(Calendar.MONTH, -1);
        return Integer.parseInt(compactDateFormat.format(calendar.getTimeInMillis()));
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Zero-based, 0 for January, unlike getMonth.
     */
    public static int getCurrentMonth() {
        calendar.setTime(new Date());
        return calendar.get(Calendar.MONTH);
    }

    /**
     * Short one-line form of formatWeekTitle: ordinal, short weekday and month, then the short
     * month and day in brackets, with the year before them when it is not the current one.
     */
    public static String formatWeekdayLabel(int dateKey) {
        String key = String.valueOf(dateKey);
        int year = Integer.parseInt(key.substring(0, 4));
        int month = Integer.parseInt(key.substring(4, 6)) - 1;
        int day = Integer.parseInt(key.substring(6, 8));

        calendar.set(year, month, day);
        int weekOfMonth = (day - 1) / 7;

        String yearText = year != AppSettings.currentYear ? year + "" : "";

        return AppSettings.ordinalNames[weekOfMonth] + " "
                + weekdayMonthFormat.format(calendar.getTime())
                + " (" + yearText + monthDayFormat.format(calendar.getTime()) + ")";
    }

    /**
     * Reduces a path or URI to its last name. Example:
     * ".../document/primary%3APictures%2Fcake.jpg" takes the segment after the last slash, decodes
     * it to "primary:Pictures/cake.jpg", keeps what follows the last colon and then the last
     * slash, and returns "cake.jpg".
     */
    public static String extractLastSegment(String path) {
        // Without this a trailing slash would leave an empty last segment.
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }

        path = path.substring(path.lastIndexOf("/") + 1);

        try {
            path = URLDecoder.decode(path, "UTF-8");
            if (path.contains(":")) {
                path = path.substring(path.lastIndexOf(":") + 1);
            }
            if (path.contains("/")) {
                path = path.substring(path.lastIndexOf("/") + 1);
            }
        } catch (UnsupportedEncodingException ex) {
            // Java always supports UTF-8, so this manual branch handles just %20 and an encoded
            // slash.
            path = path.replace("%20", " ");
            if (path.contains("%2F")) {
                path = path.substring(path.lastIndexOf("%2F") + 3);
            }
        }

        return path;
    }

    /**
     * Start of the day that lies the given number of days and months from today.
     *
     * @param dayOffset   days to add
     * @param monthOffset months to add
     * @return long
     */
    public static long getMillisOffsetFromToday(int dayOffset, int monthOffset) {
        // Months are added before days. From 30 January 2024 with 1 day and 1 month this gives 29
        // February and then 1 March; days first would give 31 January and then 29 February.
        calendar.setTime(new Date());
        calendar.add(Calendar.MONTH, monthOffset);
        calendar.add(Calendar.DAY_OF_YEAR, dayOffset);

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();
    }

    public static boolean isContentUri(String path) {
        return path.startsWith("content://");
    }

    /**
     * Needs initFormatters first, since it reads weekdayFormat and monthFormat. Index 0 of
     * weekdayNames is Sunday, matching the weekday numbers of repeat specs.
     */
    public static void initNames() {
        if (weekdayNames == null) {
            weekdayNames = new String[7];
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            for (int i = 0; i < 7; i++) {
                weekdayNames[i] = weekdayFormat.format(calendar.getTime());
                calendar.add(Calendar.DAY_OF_WEEK, 1);
            }

            monthNames = new String[12];
            // Calendar.add clamps the day of month, so stepping from a late day such as the 31st
            // still lands in each following month and all twelve names come out once each.
            calendar.set(Calendar.MONTH, Calendar.JANUARY);
            for (int i = 0; i < 12; i++) {
                monthNames[i] = monthFormat.format(calendar.getTime());
                calendar.add(Calendar.MONTH, 1);
            }
        }
    }

    /**
     * Day of month from the key, e.g. 20240315 gives 15.
     */
    public static int getDay(int dateKey) {
        return Integer.parseInt(String.valueOf(dateKey).substring(6, 8));
    }

    /**
     * Also matches the percent-encoded form of the same prefix, as when a media URI is nested
     * inside another URI.
     */
    public static boolean isMediaUri(String path) {
        return path.startsWith("content://media")
                || path.contains("content%3A%2F%2Fmedia");
    }

    /**
     * Month is 1-based here, e.g. 20240315 gives 3.
     */
    public static int getMonth(int dateKey) {
        return Integer.parseInt(String.valueOf(dateKey).substring(4, 6));
    }

    /**
     * A zero date means today. Months are added before days, as in getMillisOffsetFromToday, so
     * 20240130 with 1 day and 1 month gives 20240301.
     */
    public static int addDateKeyOffset(int storedDate, int dayOffset, int monthOffset) {
        if (storedDate == 0) {
            storedDate = toDateKey(0);
        }

        String dateString = String.valueOf(storedDate);

        int year = Integer.parseInt(dateString.substring(0, 4));
        int month = Integer.parseInt(dateString.substring(4, 6)) - 1; // 0 is January
        int day = Integer.parseInt(dateString.substring(6, 8));

        calendar.set(year, month, day);

        calendar.add(Calendar.MONTH, monthOffset);
        calendar.add(Calendar.DAY_OF_YEAR, dayOffset);

        return Integer.parseInt(compactDateFormat.format(calendar.getTimeInMillis()));
    }

    /**
     * Get formatted date from a recurring repeat spec ("month-week-weekday").
     * The next year is appended when the month has already passed.
     *
     * @param repeatSpec the repeat spec
     * @return a String with the formatted date
     */
    public static String formatDateSpec(String repeatSpec) {
        int yearOverflow = 0;
        // Fills the weekday and month name arrays on first use.
        initNames();
        String spec = repeatSpec;

        // Drop everything from '<' on
        if (spec.contains("<")) {
            spec = spec.substring(0, spec.indexOf("<"));
        }

        // Drop everything from '>' on
        if (spec.contains(">")) {
            spec = spec.substring(0, spec.indexOf(">"));
        }

        String[] split = spec.split("-");
        int monthIndex = Integer.parseInt(split[0]) - 1;

        // monthIndex is zero-based here. Example: "3-2-0" while currentMonth is 5 and currentYear
        // is 2024 gives ordinalNames[1], then "Sun Mar (2025)".
        if (monthIndex < AppSettings.currentMonth) {
            yearOverflow = AppSettings.currentYear + 1;
        }

        String addYear = "";
        if (yearOverflow != 0) {
            addYear = " (" + yearOverflow + ")";
        }

        // Week 1-5 maps to ordinalNames 0-4, and weekday 0 picks Sunday from weekdayNames.
        int weekOfMonth = Integer.parseInt(split[1]) - 1;
        int dayOfWeek = Integer.parseInt(split[2]);

        return AppSettings.ordinalNames[weekOfMonth]
                + " " + weekdayNames[dayOfWeek]
                + " " + monthNames[monthIndex]
                + addYear;
    }

    public static boolean isDownloadsUri(String path) {
        return isMediaUri(path) || path.startsWith("content://com.android.providers.downloads");
    }

    /**
     * Generate a value suitable for use in setId(). This value will not collide with ID values generated at build time by aapt for R.id instances.
     *
     * @return int
     */
    public static int generateViewId() {
        // View.generateViewId exists from API 17, the first level above JELLY_BEAN.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            return View.generateViewId();
        } else {
            for (; ; ) {
                // The first call returns 0xFFFFFE; reaching 0 resets the counter and the loop
                // draws again, so 0 is never returned.
                final int result = nextViewId.decrementAndGet();
                // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
                if (result == 0) {
                    nextViewId.set(0x00FFFFFF); // wrap around.
                } else {
                    return result;
                }
            }
        }
    }

    /**
     * Resolve the next date of a recurring entry.
     *
     * @param month      month number, 1 is January
     * @param day        day of month, or empty to use the repeat spec
     * @param repeatSpec "month-week-weekday" spec, optionally followed by '<' or '>' and a day of month
     * @return date key as a String
     */
    public static String resolveRecurringDate(String month, String day, String repeatSpec) {
        // Starts from today. Only a month strictly before the current one moves to next year; the
        // current month stays in this year even when its day has passed.
        calendar.setTime(new Date());

        int monthInt = Integer.parseInt(month) - 1;

        if (monthInt < calendar.get(Calendar.MONTH)) {
            calendar.add(Calendar.YEAR, 1);
        }

        // Day 1 first, so that today's 29th-31st can't roll a shorter month over into the next.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, monthInt);

        // If a day is set, life is good.
        if (!day.isEmpty()) {
            calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
        }
        // Otherwise we have some more work to do.
        else {
            int thresholdDay = 0;
            boolean beforePreference = true;
            String specs = repeatSpec;

            // '<' sets the threshold and makes beforePreference false; '>' sets it and leaves
            // beforePreference true.
            if (specs.contains("<")) {
                thresholdDay = Integer.parseInt(specs.substring(specs.indexOf("<") + 1));
                specs = specs.substring(0, specs.indexOf("<"));
                beforePreference = false;
            }

            if (specs.contains(">")) {
                thresholdDay = Integer.parseInt(specs.substring(specs.indexOf(">") + 1));
                specs = specs.substring(0, specs.indexOf(">"));
            }

            String[] specArray = specs.split("-");

            // Kept to detect a step past the end of the month in the steps below.
            int monthNumber = calendar.get(Calendar.MONTH);

            calendar.set(Calendar.DAY_OF_MONTH, 1);
            // Calendar numbers Sunday as 1, so spec weekday 0 is matched as 1; the loop stops on
            // the first such weekday, within days 1-7.
            while (calendar.get(Calendar.DAY_OF_WEEK) != (Integer.parseInt(specArray[2]) + 1)) {
                calendar.add(Calendar.DAY_OF_YEAR, 1);
            }

            int weekOfMonth = Integer.parseInt(specArray[1]) - 1;

            // Weeks 1-4 add whole weeks; week 5 or higher adds 28 days, and the check below pulls
            // it back a week when that leaves the month, giving the last such weekday. Example:
            // "5-5-1" in May 2024 starts on Monday 6 May, adds 28 to reach 3 June, and steps back
            // to 27 May.
            if (weekOfMonth < 4) {
                calendar.add(Calendar.DAY_OF_YEAR, weekOfMonth * 7);
            }
            // Get last week of month
            else {
                calendar.add(Calendar.DAY_OF_YEAR, 28);
            }

            if (calendar.get(Calendar.MONTH) != monthNumber) {
                calendar.add(Calendar.DAY_OF_YEAR, -7);
            }

            // With '>' a date before the threshold day moves a week later, and with '<' a date
            // after it moves a week earlier. Example: "5-1-1>8" in May 2024 finds Monday 6 May,
            // which is before 8, so it returns 20240513.
            if (thresholdDay != 0) {
                if (beforePreference && calendar.get(Calendar.DAY_OF_MONTH) < thresholdDay) {
                    calendar.add(Calendar.DAY_OF_YEAR, 7);
                } else if (!beforePreference && calendar.get(Calendar.DAY_OF_MONTH) > thresholdDay) {
                    calendar.add(Calendar.DAY_OF_YEAR, -7);
                }
            }
        }

        // Needs compactDateFormat to exist; the result is the key as text, e.g. "20240527".
        return compactDateFormat.format(calendar.getTime());
    }

    /**
     * Display name of a content URI taken from its provider, falling back to the last segment of
     * the URI text.
     */
    public static String getDisplayName(Context context, Uri uri) {
        String[] columns;

        // From API 29 the "_data" column is left out; on older levels it is tried first and holds
        // a file path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // 29
            columns = new String[]{
                    "_display_name",
                    "title",
            };
        } else {
            columns = new String[]{
                    "_data",
                    "_display_name",
                    "title",
            };
        }

        Cursor cursor = null;
        try {
            // An unknown URI or a missing permission leaves cursor null, which takes the fallback
            // below.
            cursor = context.getContentResolver().query(uri, columns, null, null, null);
        } catch (IllegalArgumentException ex) {
            // Unknown URI
        } catch (SecurityException ex) {
            // If we don't have permission
        }

        String name = null;

        if (cursor != null && cursor.moveToFirst()) {
            // Columns are tried in order and the first non-empty value wins; a value with a slash
            // is cut down to its last segment.
            for (String column : columns) {
                int colIndex = cursor.getColumnIndex(column);

                if (colIndex > -1) {
                    name = cursor.getString(colIndex);

                    if (name != null && name.contains("/")) {
                        name = extractLastSegment(name);
                    }
                }

                if (name != null && !name.isEmpty()) {
                    break;
                }
            }

            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }

        // When no row or column gave a name, the URI text is used, e.g.
        // ".../document/primary%3APictures%2Fcake.jpg" gives "cake.jpg".
        if (name == null || name.isEmpty()) {
            name = extractLastSegment(uri.toString());
        }

        return name;
    }

    /**
     * Strips each listed character with no replacement, e.g. "Mom's b-day: 50%" gives "Moms b-day
     * 50"; a name made only of these characters becomes empty.
     */
    public static String sanitizeFileName(String name) {
        return name
                .replace("/", "")
                .replace("<", "")
                .replace(">", "")
                .replace(":", "")
                .replace("\"", "")
                .replace("\\", "")
                .replace("|", "")
                .replace("?", "")
                .replace("*", "")
                .replace("#", "")
                .replace("%", "")
                .replace("$", "")
                .replace("&", "")
                .replace("'", "")
                .replace("{", "")
                .replace("}", "")
                .replace("@", "")
                ;
    }

    /**
     * An empty style returns at once and leaves the view as it was. Otherwise index 0 is the font
     * key, 1 the size step, 2 the color index and 4 the style passed to setTypeface.
     */
    public static void applyTextStyle(Context context, String style, TextView targetView) {
        if (style.isEmpty()) {
            return;
        }

        // Style pieces: font|size|color|...|text style
        String[] stylePieces = style.split("\\|");
        String font = stylePieces[0];
        int textSize = Integer.parseInt(stylePieces[1]);
        // Size in pixels is textSizeUnit times (step + 17), so step 3 gives 20 units.
        targetView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.textSizeUnit * (textSize + 17));
        targetView.setTextColor(ColorPalette.getCustomColor(Integer.parseInt(stylePieces[2])));
        int textStyle = Integer.parseInt(stylePieces[4]);
        targetView.setTypeface(getTypeface(context, font), textStyle);
    }

    /**
     * Keys 0-2 are the platform families; keys 3-5 are read from TextViews in an inflated layout,
     * where those fonts are set.
     */
    static void initFontCache(Context context) {
        if (typefaceCache.isEmpty()) {
            typefaceCache.put("0", Typeface.SANS_SERIF);
            typefaceCache.put("1", Typeface.SERIF);
            typefaceCache.put("2", Typeface.MONOSPACE);
            View view = View.inflate(context, R.layout.absurd_text_font, null);
            typefaceCache.put("3", ((TextView)view.findViewById(R.id.font_serif_mono)).getTypeface());
            typefaceCache.put("4", ((TextView)view.findViewById(R.id.font_casual)).getTypeface());
            typefaceCache.put("5", ((TextView)view.findViewById(R.id.font_cursive)).getTypeface());
        }
    }

    public static Typeface getTypeface(Context context, String name) {
        // A call made before initFontCache has run fills the cache first.
        if (typefaceCache.isEmpty()) {
            initFontCache(context);
        }

        Typeface typeface = typefaceCache.get(name);

        // Any other name is looked up as a font resource of the app package; a name with no such
        // resource lands in the catch and falls back to sans serif. The result, fallback included,
        // is cached, so each name is resolved once.
        if (typeface == null) {
            try {
                typeface = ResourcesCompat.getFont(context, context.getResources().getIdentifier(name, "font", context.getPackageName()));
            } catch (Resources.NotFoundException | NullPointerException ex) {
                typeface = Typeface.SANS_SERIF;
            }

            typefaceCache.put(name, typeface);
        }

        return typeface;
    }
}
