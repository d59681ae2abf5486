/*
 * Stores the app's events, categories, reminders and kept uri permissions in one SQLite database,
 * reached through a single shared helper from getInstance. Event writes also keep each category's
 * numTotal count in step. They keep Reminders rows in step with the jobs that JobReminder
 * enqueues, since an event links to its reminder row through its reminderId column. Each method
 * reassigns the shared database field before use, and a few methods (the two CSV imports,
 * rescheduleReminders, detachReminder, updateReminderJobs) write through whatever handle that
 * field already holds. Most writing methods are synchronized on the instance, while the read
 * methods are not.
 */
package com.belrafen.celebrate;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;

import com.belrafen.celebrate.model.Category;
import com.belrafen.celebrate.model.Event;
import com.belrafen.celebrate.model.EventReminder;
import com.belrafen.celebrate.model.EventSummary;
import com.belrafen.celebrate.notifications.JobReminder;
import com.belrafen.celebrate.notifications.ReminderNotifier;
import com.belrafen.celebrate.utils.AppSettings;
import com.belrafen.celebrate.utils.CalendarHelper;
import com.belrafen.celebrate.utils.CategoryPanel;
import com.belrafen.celebrate.utils.FileStorage;
import com.belrafen.celebrate.utils.SqlQueryBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CelebrateDatabase extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the old number, so every
     * schema change needs a matching oldVersion block there as well as new entries in the column
     * arrays.
     */
    private static final int SCHEMA_VERSION = 3;
    /**
     * Lazily created by getInstance; once set it is returned for the life of the process.
     */
    private static CelebrateDatabase instance;
    /**
     * A handle that almost every method reassigns from getReadableDatabase or getWritableDatabase,
     * so its value depends on the last call made on this instance.
     */
    private SQLiteDatabase database = null;

    private String eventsTable = "Events";
    /**
     * The importers address columns by index here (eventColumns[1] is date, [9] is name, [19] is
     * titleListStyle), so reordering or inserting entries shifts what they write.
     */
    private String[] eventColumns = new String[]{"_id", "date", "month", "day", "formula", "year", "isBday", "catId", "color", "name", "notes", "type", "reminderId", "imgPath", "mediaType", "mediaName", "link", "titleStyle", "textStyle", "titleListStyle"};
    /**
     * Parallel to eventColumns: each entry ends with a comma except the last, so onCreate can join
     * name and type pairs directly; the two arrays must stay the same length.
     */
    private String[] eventColumnTypes = new String[]{" INTEGER PRIMARY KEY AUTOINCREMENT, ", " INTEGER, ", " INTEGER, ", " INTEGER, ", " TEXT, ", " TEXT, ", " INTEGER DEFAULT 0, ", " INTEGER DEFAULT 1, ", " INTEGER, ", " TEXT NOT NULL, ", " TEXT, ", " INTEGER DEFAULT 1, ", " INTEGER DEFAULT -1, ", " TEXT, ", " INTEGER, ", " TEXT, ", " TEXT, ", " TEXT, ", " TEXT, ", " TEXT "};

    private String catsTable = "Cats";
    /**
     * The type column stores a category's sort order and also marks purchased categories through
     * Category.SKU_TYPE.
     */
    private String[] catColumns = new String[]{"_id", "name", "iconName", "numTotal", "colorId", "type", "sku"};
    /**
     * Parallel to catColumns, with the same trailing-comma rule as the event type array.
     */
    private String[] catColumnTypes = new String[]{" INTEGER PRIMARY KEY AUTOINCREMENT, ", " TEXT NOT NULL, ", " INTEGER, ", " INTEGER DEFAULT 0, ", " INTEGER, ", " INTEGER, ", " TEXT "};

    /**
     * Reminders columns; milis is the trigger time in milliseconds and jobUUID the id of the
     * enqueued job, which was added in schema version 2.
     */
    private final String[] reminderColumns = new String[]{"_id", "eventId", "jobId", "milis", "type", "jobUUID"};
    private final String[] reminderColumnTypes = new String[]{" INTEGER PRIMARY KEY AUTOINCREMENT, ", " INTEGER, ", " INTEGER, ", " INTEGER, ", " INTEGER, ", " TEXT "};

    /**
     * UriPermissions columns; noteId holds the id of the row the uri belongs to, matched against
     * Events._id in getUriEventSummaries.
     */
    private final String[] uriColumns = new String[]{"_id", "uri", "noteId", "type", "tableId"};
    private final String[] uriColumnTypes = new String[]{" INTEGER PRIMARY KEY AUTOINCREMENT, ", " TEXT, ", " INTEGER, ", " INTEGER, ", " INTEGER "};

    /**
     * Single-column projection for counting queries, whose result is always read as column 0.
     */
    private final String[] countColumns = new String[]{"COUNT(*)"};
    private final String[] skuColumns = new String[]{"sku"};

    /**
     * Projection for refreshOldEventDates, which reads the columns by position: 0 id, 1 month, 2
     * day, 3 formula.
     */
    private String[] monthDayColumns = new String[]{"_id", "month", "day", "formula"};
    /**
     * The u and n prefixes are the table aliases set up in getUriEventSummaries' join.
     */
    private final String[] joinColumns = new String[]{"u.*", "n.name"};

    /**
     * The file name and SCHEMA_VERSION are passed to SQLiteOpenHelper, which opens or creates the
     * file lazily on the first getReadableDatabase or getWritableDatabase call.
     */
    private CelebrateDatabase(final Context context) {
        super(context, "celebrate.db", null, SCHEMA_VERSION);
    }

    /**
     * Synchronized so two threads cannot create two helpers; only the first caller's context is
     * used, later context arguments are ignored.
     */
    public static synchronized CelebrateDatabase getInstance(final Context context) {
        if (instance == null) {
            instance = new CelebrateDatabase(context);
        }
        return instance;
    }

    /**
     * The row is read first so its job can be cancelled; if no row exists, nothing is cancelled
     * and the delete removes nothing.
     */
    private synchronized void deleteReminder(final int reminderId) {
        EventReminder reminder = getReminder(reminderId);
        if (reminder != null && reminder.hasUuid()) {
            JobReminder.cancelReminder(reminder.getUuid());
        }
        database = getWritableDatabase();
        database.delete("Reminders", "_id = ?", new String[]{String.valueOf(reminderId)});
    }

    /**
     * Returns the new row id for a new category (id -1), or -1 when the category already exists
     * and only its count was raised. SQLiteDatabase.insert also returns -1 if the insert fails.
     */
    public synchronized int saveCategory(final Category category) {
        database = getWritableDatabase();
        int id = -1;
        final ContentValues values = new ContentValues();
        if (category.getId() > -1) {
            // The count is raised in SQL, since a ContentValues value would be stored as text.
            database.execSQL("UPDATE " + catsTable + " SET numTotal = numTotal + 1 WHERE _id = ?",
                    new Object[]{category.getId()});
        } else {
            values.put("name", category.getName());
            // An empty icon name falls back to the icon of CategoryPanel's category 1.
            if (category.getIconName().isEmpty()) {
                values.put("iconName", CategoryPanel.getCategory(1).getIconName());
            } else {
                values.put("iconName", category.getIconName());
            }
            // A negative color index leaves colorId unset, so the column stays NULL.
            if (category.getColorIndex() > -1) {
                values.put("colorId", category.getColorIndex());
            }
            values.put("type", category.getSortOrder());
            values.put("sku", category.getTags());
            id = (int) database.insert(catsTable, null, values);
        }
        return id;
    }

    /**
     * Negative ids are new and go through saveCategory. For an existing id, a null name deletes
     * the category with its events and reminders; otherwise name, color and icon are overwritten.
     * The returned id is the existing one even after a delete.
     */
    synchronized long upsertCategory(final Category cat) {
        long catId;
        if (cat.getId() < 0) {
            catId = saveCategory(cat);
        } else {
            catId = cat.getId();
            database = getWritableDatabase();
            final ContentValues values = new ContentValues();
            if (cat.getName() == null) {
                deleteCategory(cat.getId());
            } else {
                values.put("name", cat.getName());
                values.put("colorId", cat.getColorIndex());
                values.put("iconName", cat.getIconName());
                database.update(catsTable, values, "_id = ?", new String[]{String.valueOf(cat.getId())});
            }
        }
        return catId;
    }

    /**
     * Reads the first Reminders row for the event, or returns null when none exists; additional
     * rows for the same event are ignored.
     */
    public EventReminder getReminderForEvent(final int eventId) {
        EventReminder reminder = null;
        SqlQueryBuilder queryBuilder = new SqlQueryBuilder(reminderColumns, "Reminders");
        queryBuilder.addWhere("eventId = " + eventId);
        database = getReadableDatabase();
        Cursor cursor = database.rawQuery(queryBuilder.getQuery(), null);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            reminder = new EventReminder(cursor);
        }
        cursor.close();
        return reminder;
    }

    /**
     * True when the Cats table has at least one row.
     */
    boolean hasCategories() {
        int count = 0;
        database = getReadableDatabase();
        SqlQueryBuilder queryBuilder = new SqlQueryBuilder(countColumns, catsTable);
        Cursor cursor = database.rawQuery(queryBuilder.getQuery(), null);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count != 0;
    }

    @Override
    public void onCreate(final SQLiteDatabase database) {
        // Each table's statement is built by joining name and type pairs, for example "CREATE
        // TABLE Cats ( _id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, ... sku TEXT
        // );".
        StringBuilder buffer = new StringBuilder("CREATE TABLE " + eventsTable + " ( ");
        for (int i = 0; i < eventColumns.length; i++) {
            buffer.append(eventColumns[i]).append(eventColumnTypes[i]);
        }
        buffer.append(");");
        database.execSQL(buffer.toString());

        buffer = new StringBuilder("CREATE TABLE " + catsTable + " ( ");
        for (int i = 0; i < catColumns.length; i++) {
            buffer.append(catColumns[i]).append(catColumnTypes[i]);
        }
        buffer.append(");");
        database.execSQL(buffer.toString());

        // This statement is built the same way as the Events and Cats ones; the UriPermissions
        // table that follows is also created by the version-3 upgrade step, so both places use
        // uriColumns.
        buffer = new StringBuilder("CREATE TABLE Reminders ( ");
        for (int i = 0; i < reminderColumns.length; i++) {
            buffer.append(reminderColumns[i]).append(reminderColumnTypes[i]);
        }
        buffer.append(");");
        database.execSQL(buffer.toString());

        buffer = new StringBuilder("CREATE TABLE UriPermissions ( ");
        for (int i = 0; i < uriColumns.length; i++) {
            buffer.append(uriColumns[i]).append(uriColumnTypes[i]);
        }
        buffer.append(");");
        database.execSQL(buffer.toString());
    }

    @Override
    public void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
        // The steps are cumulative: a version-1 database runs both blocks in order, while a
        // version-2 database runs only the second.
        if (oldVersion < 2) {
            database.execSQL("ALTER TABLE Reminders ADD COLUMN jobUUID TEXT;");
        }
        if (oldVersion < 3) {
            database.execSQL("ALTER TABLE " + eventsTable + " ADD COLUMN imgPath TEXT;");
            database.execSQL("ALTER TABLE " + eventsTable + " ADD COLUMN mediaType INTEGER;");
            database.execSQL("ALTER TABLE " + eventsTable + " ADD COLUMN mediaName TEXT;");
            database.execSQL("ALTER TABLE " + eventsTable + " ADD COLUMN link TEXT;");
            database.execSQL("ALTER TABLE " + eventsTable + " ADD COLUMN titleStyle TEXT;");
            database.execSQL("ALTER TABLE " + eventsTable + " ADD COLUMN textStyle TEXT;");
            database.execSQL("ALTER TABLE " + eventsTable + " ADD COLUMN titleListStyle TEXT;");
            // Existing rows get empty strings rather than NULL in the new text columns; mediaType
            // and mediaName are not filled.
            database.execSQL("UPDATE " + eventsTable + " SET imgPath = ''");
            database.execSQL("UPDATE " + eventsTable + " SET link = ''");
            database.execSQL("UPDATE " + eventsTable + " SET titleStyle = ''");
            database.execSQL("UPDATE " + eventsTable + " SET textStyle = ''");
            database.execSQL("UPDATE " + eventsTable + " SET titleListStyle = ''");
            StringBuilder buffer = new StringBuilder("CREATE TABLE UriPermissions ( ");
            for (int i = 0; i < uriColumns.length; i++) {
                buffer.append(uriColumns[i]).append(uriColumnTypes[i]);
            }
            buffer.append(");");
            database.execSQL(buffer.toString());
        }
    }

    /**
     * The lookup goes through queryEvents, which always adds AppSettings' category filter, so an
     * event whose category is filtered out comes back as null.
     */
    public Event getEvent(final int eventId) {
        List<String> whereList = new ArrayList<>(1);
        whereList.add("_id = " + eventId);
        List<Event> events = queryEvents(whereList, 1, 0, "DESC");
        return events != null && !events.isEmpty() ? events.get(0) : null;
    }

    /**
     * Counts by the type column equal to Event.TYPE_BIRTHDAY, not by the isBday flag. Unlike
     * queryEvents, no category filter is applied.
     */
    public int countBirthdays() {
        int count = 0;
        database = getReadableDatabase();
        SqlQueryBuilder queryBuilder = new SqlQueryBuilder(countColumns, eventsTable);
        queryBuilder.addWhere("type = " + Event.TYPE_BIRTHDAY);
        Cursor cursor = database.rawQuery(queryBuilder.getQuery(), null);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    /**
     * Collects the sku text of every category whose type column equals Category.SKU_TYPE, in table
     * order; the list is empty when none match.
     */
    public List<String> getPurchasedSkus() {
        List<String> skus = new ArrayList<>();
        database = getReadableDatabase();
        SqlQueryBuilder queryBuilder = new SqlQueryBuilder(skuColumns, catsTable);
        queryBuilder.addWhere("type = " + Category.SKU_TYPE);
        Cursor cursor = database.rawQuery(queryBuilder.getQuery(), null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            skus.add(cursor.getString(0));
            cursor.moveToNext();
        }
        cursor.close();
        return skus;
    }

    /**
     * Counts every Events row, without the category filter that queryEvents applies.
     */
    public int countEvents() {
        int count = 0;
        database = getReadableDatabase();
        SqlQueryBuilder queryBuilder = new SqlQueryBuilder(countColumns, eventsTable);
        Cursor cursor = database.rawQuery(queryBuilder.getQuery(), null);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    /**
     * Reads the stored copy first, because the category and reminder steps below compare old and
     * new values after the row has been overwritten.
     */
    synchronized void updateEvent(final Context context, final Event event) {
        final Event dbEvent = getEvent(event.getId());
        database = getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put("date", event.getDateKey());
        values.put("month", event.getMonth());
        values.put("day", event.getDay());
        values.put("formula", event.getRecurringSpec());
        // Without a birth year the column gets an empty string, not NULL.
        if (event.hasBirthYear()) {
            values.put("year", event.getBirthYear());
        } else {
            values.put("year", "");
        }
        values.put("isBday", event.isBirthday());
        values.put("catId", event.getCategoryId());
        values.put("color", event.getColorIndex());
        values.put("name", event.getTitle());
        values.put("notes", event.getNotes());
        values.put("type", event.getType());
        values.put("reminderId", event.getReminderId());
        values.put("imgPath", event.getUri());
        values.put("mediaType", event.getMediaType());
        values.put("mediaName", event.getUriFileName());
        values.put("link", event.getLink());
        values.put("titleStyle", event.getTitleFont());
        values.put("textStyle", event.getTextFont());
        // titleListStyle is not in the value set, so its stored value is kept as it is.
        database.update(eventsTable, values, "_id = ?", new String[]{String.valueOf(event.getId())});

        // The old category loses one and the new one gains one, both in the table and in
        // CategoryPanel's in-memory counts, so the two stay equal. For example, moving an event
        // from category 3 to 5 turns counts 4 and 1 into 3 and 2.
        if (dbEvent != null && dbEvent.getCategoryId() != event.getCategoryId()) {
            String query = "UPDATE " + catsTable + " SET numTotal = numTotal - 1 WHERE _id = " + dbEvent.getCategoryId() + ";";
            database.execSQL(query);
            query = "UPDATE " + catsTable + " SET numTotal = numTotal + 1 WHERE _id = " + event.getCategoryId() + ";";
            database.execSQL(query);
            CategoryPanel.incrementCount(event.getCategoryId());
            CategoryPanel.decrementCount(dbEvent.getCategoryId());

        }

        // This handles three cases. If the reminder was removed, its row and job are dropped. If
        // one was added, a job is enqueued and a new row is linked. If the date changed, the old
        // job is cancelled and the row gets the new job's UUID and time.
        if (dbEvent != null && dbEvent.hasReminder() && !event.hasReminder()) {
            deleteReminder(dbEvent.getReminderId());
        } else if (dbEvent != null && !dbEvent.hasReminder() && event.hasReminder()) {
            // The reminder time is derived from the new date key through
            // CalendarHelper.dateKeyToMillisAtTime.
            final long millis = CalendarHelper.dateKeyToMillisAtTime(event.getDateKey());
            final int eventId = event.getId();

            final String uuid = JobReminder.enqueueReminder(eventId, millis).toString();
            EventReminder reminder = event.getReminder();
            if (reminder == null) {
                reminder = new EventReminder();
                reminder.setEventId(eventId);
                reminder.setTriggerTime(millis);
            }
            reminder.setUuidString(uuid);
            // The id returned by insert is written into the event row so later lookups by
            // reminderId find this reminder.
            long reminderId = insertReminder(reminder);
            String query = "UPDATE " + eventsTable + " SET reminderId = " + reminderId + " WHERE _id = " + eventId + ";";
            database.execSQL(query);
        } else if (dbEvent != null && dbEvent.hasReminder() && event.hasReminder() && dbEvent.getDateKey() != event.getDateKey()) {
            final EventReminder reminder = getReminder(dbEvent.getReminderId());
            if (reminder != null && reminder.hasUuid()) {
                JobReminder.cancelReminder(reminder.getUuid());
            }
            final long millis = CalendarHelper.dateKeyToMillisAtTime(event.getDateKey());

            String query = "UPDATE Reminders SET jobUUID = \"" + JobReminder.enqueueReminder(event.getId(), millis).toString()
                    + "\", milis = " + millis + " WHERE _id = " + dbEvent.getReminderId() + ";";
            database.execSQL(query);
        }
        // When the event's date key equals CalendarHelper.toDateKey(0L), the notifier is shown at
        // once, in addition to any job enqueued above.
        if (event.hasReminder() && event.getDateKey() == CalendarHelper.toDateKey(0L)) {
            ReminderNotifier.showReminder(context, event.getId());
        }
    }

    /**
     * A null or empty list returns every category.
     */
    public List<Category> getCategories(final List<String> whereConditions) {
        List<Category> categories = new ArrayList<>();
        // Sorted by type, then most-used first by numTotal, with the row id as the final
        // tie-breaker.
        Cursor cursor = queryCategories(whereConditions, "type ASC, numTotal DESC, _id ASC");
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            categories.add(new Category(cursor));
            cursor.moveToNext();
        }

        cursor.close();
        return categories;
    }

    /**
     * An empty where clause makes the update touch every Events row, so the named column becomes
     * an empty string everywhere.
     */
    void clearColumn(final String columnName) {
        database = getWritableDatabase();
        ContentValues cv = new ContentValues(1);
        cv.put(columnName, "");
        database.update(eventsTable, cv, "", null);
    }

    /**
     * Escaping the uri through DatabaseUtils.sqlEscapeString quotes it as an SQL string literal
     * before it is joined into the query. Any count of zero means no stored permission names this
     * uri.
     */
    boolean isUriUnused(final String uriString) {
        int count = 0;
        database = getReadableDatabase();
        SqlQueryBuilder queryBuilder = new SqlQueryBuilder(countColumns, "UriPermissions");
        queryBuilder.addWhere("uri = " + DatabaseUtils.sqlEscapeString(uriString));
        Cursor cursor = database.rawQuery(queryBuilder.getQuery(), null);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count == 0;
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    private Cursor queryCategories(final List<String> whereConditions, final String orderBy) {
        database = getReadableDatabase();
        SqlQueryBuilder queryBuilder = new SqlQueryBuilder(catColumns, catsTable);
        if (whereConditions != null && !whereConditions.isEmpty()) {
            for (String condition : whereConditions) {
                queryBuilder.addWhere(condition);
            }
        }
        queryBuilder.addOrderBy(orderBy);
        return database.rawQuery(queryBuilder.getQuery(), null);
    }

    /**
     * Returns the new row id. A reminder is created only when the incoming event has reminderId 0;
     * otherwise reminderId is left out and takes the column default of -1.
     */
    public synchronized int insertEvent(final Context context, final Event event) {
        database = getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put("date", event.getDateKey());
        values.put("month", event.getMonth());
        values.put("day", event.getDay());
        values.put("formula", event.getRecurringSpec());
        if (event.hasBirthYear()) {
            values.put("year", event.getBirthYear());
        } else {
            values.put("year", "");
        }
        values.put("isBday", event.isBirthday());
        values.put("catId", event.getCategoryId());
        values.put("color", event.getColorIndex());
        values.put("name", event.getTitle());
        values.put("notes", event.getNotes());
        values.put("type", event.getType());
        values.put("imgPath", event.getUri());
        values.put("mediaType", event.getMediaType());
        values.put("mediaName", event.getUriFileName());
        values.put("link", event.getLink());
        values.put("titleStyle", event.getTitleFont());
        values.put("textStyle", event.getTextFont());

        // The id is needed before the reminder is made, because both the job and the Reminders row
        // refer to it.
        final int eventId = (int) database.insert(eventsTable, null, values);

        // The job is enqueued first so its UUID can be stored in the reminder row, and then the
        // row id is linked back to the event.
        if (event.getReminderId() == 0) {
            final long millis = CalendarHelper.dateKeyToMillisAtTime(event.getDateKey());
            final String uuid = JobReminder.enqueueReminder(eventId, millis).toString();
            final ContentValues reminderValues = new ContentValues();
            reminderValues.put("eventId", eventId);
            reminderValues.put("jobId", 0);
            reminderValues.put("milis", millis);
            reminderValues.put("type", 0);
            reminderValues.put("jobUUID", uuid);

            long reminderId = database.insert("Reminders", null, reminderValues);
            String query = "UPDATE " + eventsTable + " SET reminderId = " + reminderId + " WHERE _id = " + eventId + ";";
            database.execSQL(query);
        }

        // Only the table count is raised here; CategoryPanel's in-memory counts are not touched.
        String query = "UPDATE " + catsTable + " SET numTotal = numTotal + 1 WHERE _id = " + event.getCategoryId() + ";";
        database.execSQL(query);
        return eventId;
    }

    /**
     * Records a kept uri permission: tableId is the kind of row (EventSummary.TYPE_EVENT), noteId
     * its id and type the media type, as getUriEventSummaries reads them back.
     */
    synchronized void insertUriPermission(final String uri, final int tableId, final int noteId, final int type) {
        // Values are bound as arguments, so the uri text is not joined into the SQL string.
        database = getWritableDatabase();
        database.execSQL("INSERT INTO UriPermissions (uri, noteId, type, tableId) VALUES (?, ?, ?, ?)",
                new Object[]{uri, noteId, type, tableId});
    }

    /**
     * Conditions are joined to the query as given, and the category filter is always added. The
     * sort direction applies to date and _id, while type always sorts ascending. A numItems of
     * zero or less returns all rows and ignores startAt; for example, numItems 20 with startAt 40
     * returns the third page of twenty.
     */
    public List<Event> queryEvents(final List<String> whereConditions, final int numItems, final int startAt, final String sortType) {
        List<Event> allEvents = new ArrayList<>();
        SqlQueryBuilder queryBuilder = new SqlQueryBuilder(eventColumns, eventsTable);
        List<String> dbConditions = whereConditions;
        // Null is treated as no conditions.
        if (dbConditions == null) {
            dbConditions = new ArrayList<>(1);
        }

        for (String condition : dbConditions) {
            queryBuilder.addWhere(condition);
        }

        queryBuilder.addWhere(AppSettings.buildCategoryFilter());
        queryBuilder.addOrderBy("date " + sortType + ", type ASC, _id " + sortType);
        if (numItems > 0) {
            queryBuilder.addLimit(numItems);
            queryBuilder.addOffset(startAt);
        }
        database = getReadableDatabase();
        final Cursor cursor = database.rawQuery(queryBuilder.getQuery(), null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            allEvents.add(new Event(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return allEvents;
    }

    /**
     * getEvent may return null, for example when the category filter hides the row, and
     * deleteEvent then does nothing.
     */
    public synchronized void deleteEventById(final int eventId) {
        database = getReadableDatabase();
        final Event event = getEvent(eventId);
        deleteEvent(event);
    }

    /**
     * Stores every field except the id, which SQLite assigns. It returns the new row id, or -1 if
     * the insert fails.
     */
    private long insertReminder(final EventReminder reminder) {
        database = getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put("eventId", reminder.getEventId());
        values.put("jobId", reminder.getJobId());
        values.put("milis", reminder.getTriggerTime());
        values.put("type", reminder.getType());
        values.put("jobUUID", reminder.getUuidString());
        return database.insert("Reminders", null, values);
    }

    /**
     * The event row goes first, then its category count drops by one, then its reminder row is
     * removed and its job cancelled.
     */
    public synchronized void deleteEvent(final Event event) {
        if (event != null) {
            database = getWritableDatabase();
            database.delete(eventsTable, "_id = ?", new String[]{String.valueOf(event.getId())});

            String query = "UPDATE " + catsTable + " SET numTotal = numTotal - 1 WHERE _id = " + event.getCategoryId() + ";";
            database.execSQL(query);
            if (event.hasReminder()) {
                deleteReminder(event.getReminderId());
            }
        }
    }

    /**
     * Events whose date key is earlier than the previous-month key get a new date computed from
     * their stored month, day and formula.
     */
    public void refreshOldEventDates() {
        int dateAMonthAgo = CalendarHelper.getPreviousMonthKey();
        SparseArray<String> idDateMap = new SparseArray<>();
        SqlQueryBuilder queryBuilder = new SqlQueryBuilder(monthDayColumns, eventsTable);
        queryBuilder.addWhere("date < " + dateAMonthAgo);
        database = getReadableDatabase();

        // Ids and new dates are all collected before any update runs, so the updates come only
        // after the whole result has been read.
        Cursor cursor = database.rawQuery(queryBuilder.getQuery(), null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int eventId = cursor.getInt(0);
            String date = CalendarHelper.resolveRecurringDate(cursor.getString(1), cursor.getString(2), cursor.getString(3));
            idDateMap.put(eventId, date);
            cursor.moveToNext();
        }
        for (int i = 0; i < idDateMap.size(); i++) {
            // The resolved date string is inserted unquoted, so it must be numeric text for the
            // statement to parse.
            String query = "UPDATE " + eventsTable + " SET date = " + idDateMap.valueAt(i) + " WHERE _id = " + idDateMap.keyAt(i) + ";";
            database.execSQL(query);
        }
        cursor.close();
    }

    /**
     * Returns null when no Reminders row has this id.
     */
    public EventReminder getReminder(final long reminderId) {
        EventReminder reminder = null;
        SqlQueryBuilder queryBuilder = new SqlQueryBuilder(reminderColumns, "Reminders");
        queryBuilder.addWhere("_id = " + reminderId);
        database = getReadableDatabase();
        Cursor cursor = database.rawQuery(queryBuilder.getQuery(), null);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            reminder = new EventReminder(cursor);
        }
        cursor.close();
        return reminder;
    }

    /**
     * Finds the row by the reminder's id; eventId is not rewritten.
     */
    public synchronized void updateReminder(final EventReminder reminder) {
        database = getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put("jobId", reminder.getJobId());
        values.put("milis", reminder.getTriggerTime());
        values.put("type", reminder.getType());
        values.put("jobUUID", reminder.getUuidString());
        database.update("Reminders", values, "_id = ?", new String[]{String.valueOf(reminder.getId())});
    }

    /**
     * Each non-empty line holds a category tag, month, day, formula, year, isBday flag, name and
     * optional notes, separated by semicolons. Every row gets type TYPE_ANNIVERSARY, no color and
     * reminderId -1. The method opens no handle itself, so the database field must already hold
     * one.
     */
    public void importEventsCsv(final Context context, final String fileName) {
        List<String> lines = FileStorage.readAssetLines(context, fileName + ".csv");
        if (lines.isEmpty()) {
            Log.e("CelebrateDB", "No such asset: " + fileName);
        } else {
            final int type = Event.TYPE_ANNIVERSARY;
            final Map<Integer, Integer> catMap = new HashMap<>();
            try {
                // All inserts share one transaction; an exception such as a line with too few
                // fields skips setTransactionSuccessful, so endTransaction rolls every insert
                // back.
                database.beginTransaction();
                for (final String entry : lines) {
                    if (!entry.isEmpty()) {
                        final ContentValues values = new ContentValues(19);
                        // String.split drops trailing empty fields, so "tag;3;;;;0;Name;" yields
                        // seven fields and notes falls back to an empty string below.
                        final String[] columns = entry.split(";");
                        final int catId = CategoryPanel.getTagId(columns[0]);
                        // Lines whose tag CategoryPanel cannot resolve (id -1) are skipped and not
                        // counted.
                        if (catId > -1) {
                            final String date = CalendarHelper.resolveRecurringDate(columns[1], columns[2], columns[3]);
                            values.put(eventColumns[1], date);
                            values.put(eventColumns[2], columns[1]);
                            String day = columns[2];
                            // An empty day is taken from characters 6 and 7 of the resolved date,
                            // with one leading zero removed, so "05" becomes "5" and "12" stays
                            // "12".
                            if (day.isEmpty()) {
                                day = date.substring(6, 8);
                                if (day.charAt(0) == '0') {
                                    day = day.substring(1);
                                }
                            }
                            values.put(eventColumns[3], day);
                            values.put(eventColumns[4], columns[3]);    // formula
                            values.put(eventColumns[5], columns[4]);
                            values.put(eventColumns[6], columns[5]);
                            values.put(eventColumns[7], catId);             // category id
                            values.put(eventColumns[8], -1);                // color id
                            values.put(eventColumns[9], columns[6]);        // name
                            final String notes = columns.length > 7 ? columns[7] : "";
                            values.put(eventColumns[10], notes);
                            values.put(eventColumns[11], type);             // event type
                            values.put(eventColumns[12], -1);               // reminder id
                            values.put(eventColumns[13], "");               // img path
                            values.put(eventColumns[14], -1);               // media type
                            values.put(eventColumns[15], "");               // media name
                            values.put(eventColumns[16], "");               // link
                            values.put(eventColumns[17], "");               // title style
                            values.put(eventColumns[18], "");               // text style
                            values.put(eventColumns[19], "");               // title list style
                            database.insert(eventsTable, null, values);
                            // Per-category counts are tallied in memory so each category gets a
                            // single update after the loop; three rows for category 4 add 3 to its
                            // numTotal.
                            int currentCount = 0;
                            if (catMap.containsKey(catId)) {
                                currentCount = catMap.get(catId);
                            }
                            catMap.put(catId, currentCount + 1);
                        }
                    }
                }
                database.setTransactionSuccessful();

                // These count updates still run before endTransaction, inside the same transaction
                // as the inserts.
                for (int key : catMap.keySet()) {
                    String query = "UPDATE " + catsTable + " SET numTotal = numTotal + "
                            + catMap.get(key) + " WHERE _id = " + key + ";";
                    database.execSQL(query);
                }
                // The panel is rebuilt so it picks up the new counts.
                CategoryPanel.initialize(context);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * After the reminder row and its job are gone, the event's reminderId becomes 0. The update
     * uses the writable handle that deleteReminder just set.
     */
    public synchronized void detachReminder(final int reminderId, final int eventId) {
        deleteReminder(reminderId);
        String query = "UPDATE " + eventsTable + " SET reminderId = 0 WHERE _id = " + eventId + ";";
        database.execSQL(query);
    }

    /**
     * In the first pass, each event with reminderId above 0 is checked. A missing row resets the
     * link to 0. A future trigger gets a new job, and a trigger later than
     * CalendarHelper.getMillisOffsetFromToday(-3, 0) is shown now. Anything older is deleted and
     * unlinked. In the second pass, events with reminderId 0 whose date key falls strictly inside
     * the range below get new reminders. Events left at the default of -1 are skipped by both
     * passes.
     */
    public void rescheduleReminders(final Context context) {
        List<String> whereConditions = new ArrayList<>(1);
        whereConditions.add("reminderId > 0");
        List<Event> events = queryEvents(whereConditions, -1, 0, "ASC");
        ContentValues values;
        for (Event event : events) {
            EventReminder reminder = getReminder(event.getReminderId());
            if (reminder == null) {
                values = new ContentValues();
                values.put("reminderId", 0);
                database.update(eventsTable, values, "_id = ?", new String[]{String.valueOf(event.getId())});
            } else {
                long now = new Date().getTime();
                // Only the job UUID changes here; the stored trigger time is reused.
                if (reminder.getTriggerTime() > now) {
                    String uuid = JobReminder.scheduleForEvent(reminder).toString();
                    values = new ContentValues();
                    values.put("jobUUID", uuid);
                    database.update("Reminders", values, "_id = ?", new String[]{String.valueOf(reminder.getId())});
                } else if (reminder.getTriggerTime() > CalendarHelper.getMillisOffsetFromToday(-3, 0)) {
                    ReminderNotifier.showReminder(context, event.getId());
                } else {
                    // The link is reset to 0, so the second pass may give this event a new
                    // reminder if its date key lies in the range.
                    database.delete("Reminders", "_id = ?", new String[]{String.valueOf(reminder.getId())});
                    values = new ContentValues();
                    values.put("reminderId", 0);
                    database.update(eventsTable, values, "_id = ?", new String[]{String.valueOf(event.getId())});
                }
            }
        }

        whereConditions = new ArrayList<>(1);
        whereConditions.add("reminderId == 0");
        int dateFrom = CalendarHelper.toDateKey(0L);
        // The bounds are exclusive at both ends: the key from CalendarHelper.toDateKey(0L) and the
        // key CalendarHelper.addDateKeyOffset gives for an offset of 15 are themselves left out.
        whereConditions.add("date > " + dateFrom + " AND date < " + CalendarHelper.addDateKeyOffset(dateFrom, 15, 0));
        events = queryEvents(whereConditions, -1, 0, "ASC");
        for (Event event : events) {
            long time = CalendarHelper.dateKeyToMillisAtTime(event.getDateKey());
            int eventId = event.getId();
            String uuid = JobReminder.enqueueReminder(eventId, time).toString();

            values = new ContentValues();
            values.put("eventId", eventId);
            values.put("jobId", 0);
            values.put("milis", time);
            values.put("type", 0);
            values.put("jobUUID", uuid);
            int reminderId = (int) database.insert("Reminders", null, values);
            String query = "UPDATE " + eventsTable + " SET reminderId = " + reminderId + " WHERE _id = " + eventId + ";";
            database.execSQL(query);
        }
    }

    /**
     * Every linked reminder gets its old job cancelled and a new one enqueued. Both the UUID and
     * milis are rewritten from the event's current date key. Reminder rows that are missing are
     * still given a job, but the update matches no row.
     */
    void updateReminderJobs() {
        List<String> whereConditions = new ArrayList<>(1);
        whereConditions.add("reminderId > 0");
        List<Event> events = queryEvents(whereConditions, -1, 0, "ASC");
        for (Event event : events) {
            if (event != null) {
                EventReminder reminder = getReminder(event.getReminderId());
                if (reminder != null && reminder.hasUuid()) {
                    JobReminder.cancelReminder(reminder.getUuid());
                }

                long time = CalendarHelper.dateKeyToMillisAtTime(event.getDateKey());
                String query = "UPDATE Reminders SET jobUUID = \"" + JobReminder.enqueueReminder(event.getId(), time).toString()
                        + "\", milis = " + time + " WHERE _id = " + event.getReminderId() + ";";
                database.execSQL(query);
            }
        }
    }

    /**
     * All four tables are dropped and rebuilt, and then AppSettings adds the default categories
     * back through this helper.
     */
    public void resetDatabase(final Context context) {
        database = getWritableDatabase();
        // A failed drop is only logged, so onCreate still runs afterwards.
        try {
            database.execSQL("DROP TABLE " + eventsTable);
            database.execSQL("DROP TABLE Reminders");
            database.execSQL("DROP TABLE " + catsTable);
            database.execSQL("DROP TABLE UriPermissions");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        onCreate(database);
        AppSettings.addDefaultCategories(context, this);
    }

    /**
     * True only when exactly one category has this sku, so a count of two or more also gives
     * false.
     */
    public boolean hasSku(final String sku) {
        boolean has = false;
        database = getReadableDatabase();
        SqlQueryBuilder queryBuilder = new SqlQueryBuilder(countColumns, catsTable);
        queryBuilder.addWhere("sku = " + DatabaseUtils.sqlEscapeString(sku));
        Cursor cursor = database.rawQuery(queryBuilder.getQuery(), null);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            has = cursor.getInt(0) == 1;
        }
        cursor.close();
        return has;
    }

    /**
     * The first line is the category header: its name, tags and two integers passed to the
     * Category constructor. Event lines follow, with month, day, formula, year, isBday, name and
     * optional notes. Only the first twelve event columns are set, so the others take their table
     * defaults.
     */
    public void importCategory(final Context context, final String fileName) {
        List<String> lines = FileStorage.readAssetLines(context, fileName + ".csv");
        if (lines.isEmpty()) {
            Log.e("CelebrateDB", "No such asset: " + fileName);
        } else {
            String[] catProps = lines.get(0).split(";");
            int type = Event.TYPE_ANNIVERSARY;
            int catId;
            // The "cumples" asset creates no category. Its rows go into category 2 with
            // TYPE_BIRTHDAY.
            if (fileName.equals("cumples")) {
                type = Event.TYPE_BIRTHDAY;
                catId = 2;
            } else {
                // saveCategory also reassigns the database field to a writable handle, which the
                // transaction below uses; the "cumples" path relies on a handle set earlier.
                Category category = new Category(catProps[0], Integer.parseInt(catProps[2]), Integer.parseInt(catProps[3]));
                category.setTags(catProps[1]);
                category.setIconName(fileName);
                catId = saveCategory(category);
            }
            // The header is removed so the loop sees only event lines.
            lines.remove(0);
            int catSize = 0;
            try {
                database.beginTransaction();
                for (final String entry : lines) {
                    if (!entry.isEmpty()) {
                        final ContentValues values = new ContentValues(12);
                        final String[] columns = entry.split(";");
                        // The day fallback below is the same as in importEventsCsv, with every
                        // field one position lower because there is no tag column.
                        final String date = CalendarHelper.resolveRecurringDate(columns[0], columns[1], columns[2]);
                        values.put(eventColumns[1], date);
                        values.put(eventColumns[2], columns[0]);
                        String day = columns[1];
                        if (day.isEmpty()) {
                            day = date.substring(6, 8);
                            if (day.charAt(0) == '0') {
                                day = day.substring(1);
                            }
                        }
                        values.put(eventColumns[3], day);
                        values.put(eventColumns[4], columns[2]);    // formula
                        values.put(eventColumns[5], columns[3]);
                        values.put(eventColumns[6], columns[4]);
                        values.put(eventColumns[7], catId);         // category id
                        values.put(eventColumns[8], -1);            // color id
                        values.put(eventColumns[9], columns[5]);    // name
                        final String notes = columns.length > 6 ? columns[6] : "";
                        values.put(eventColumns[10], notes);
                        values.put(eventColumns[11], type);             // event type
                        values.put(eventColumns[12], -1);          // reminder id
                        database.insert(eventsTable, null, values);
                        ++catSize;
                    }
                }
                database.setTransactionSuccessful();

                // numTotal is set, not added to, so for "cumples" category 2's earlier count is
                // replaced; a file with ten non-empty event lines leaves it at 10.
                String query = "UPDATE " + catsTable + " SET numTotal = " + catSize + " WHERE _id = " + catId + ";";
                database.execSQL(query);
                CategoryPanel.initialize(context);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * Removes the category's reminders and their jobs and its events. Categories with id above 1
     * are deleted. Ids 0 and 1 are kept with their count reset to 0.
     */
    public void deleteCategory(final int catId) {
        database = getWritableDatabase();
        // The subquery picks reminders whose ids are linked from events in this category, so
        // reminders must be deleted before the events that the subquery reads.
        String query = "_id IN (SELECT reminderId FROM " + eventsTable + " WHERE catId = ?)";
        // Their scheduled jobs are cancelled first, as deleteReminder does.
        Cursor cursor = database.query("Reminders", reminderColumns, query, new String[]{String.valueOf(catId)}, null, null, null);
        // moveToNext from the initial position before the first row visits every row, and an empty
        // result skips the loop.
        while (cursor.moveToNext()) {
            EventReminder reminder = new EventReminder(cursor);
            if (reminder.hasUuid()) {
                JobReminder.cancelReminder(reminder.getUuid());
            }
        }
        cursor.close();
        database.delete("Reminders", query, new String[]{String.valueOf(catId)});
        database.delete(eventsTable, "catId = ?", new String[]{String.valueOf(catId)});
        if (catId > 1) {
            database.delete(catsTable, "_id = ?", new String[]{String.valueOf(catId)});
        } else {
            database.execSQL("UPDATE " + catsTable + " SET numTotal = 0 WHERE _id = " + catId + ";");
        }
    }

    /**
     * Stored permissions are released only when isInvalid is set and the API level is KITKAT or
     * higher. The rows are deleted in every case.
     */
    void clearUriPermissions(final Context context, final boolean isInvalid) {
        database = getWritableDatabase();
        if (isInvalid && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            SqlQueryBuilder queryBuilder = new SqlQueryBuilder(new String[]{"uri"}, "UriPermissions");
            Cursor cursor = database.rawQuery(queryBuilder.getQuery(), null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                final String stringUri = cursor.getString(0);
                try {
                    // A SecurityException, for example for a permission no longer held, is ignored
                    // so that the remaining uris are still released.
                    context.getContentResolver().releasePersistableUriPermission(Uri.parse(stringUri), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } catch (SecurityException ignored) {
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        database.execSQL("DELETE FROM UriPermissions");
    }

    /**
     * The where text is appended as given, and each row pairs the permission columns with the
     * linked event's name. Rows without a matching event are left out by the inner join.
     */
    List<EventSummary> getUriEventSummaries(String where, String orderby) {
        List<EventSummary> summaries = new ArrayList<>();
        SqlQueryBuilder queryBuilder = new SqlQueryBuilder(joinColumns, "UriPermissions u JOIN Events n ON u.noteId = n._id");
        queryBuilder.addWhere(where);
        database = getReadableDatabase();
        Cursor cursor = database.rawQuery(queryBuilder.getQuery(), null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            summaries.add(new EventSummary(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return summaries;
    }
}
