/*
 * Represents one dated entry, filled either from a database cursor or through setters. The date
 * key is read as digits, and its first four give the year. setDateKey splits the key into month
 * and day through CalendarHelper, while the cursor constructor takes month and day from their own
 * columns and moves an unmatched 29 February to 1 March. Colour and icon fall back to the linked
 * Category, so that object must be non-null when it is used. Display helpers build a title with an
 * age, the date text and a file name from these fields.
 */
package com.belrafen.celebrate.model;

import android.database.Cursor;

import com.belrafen.celebrate.utils.AppSettings;
import com.belrafen.celebrate.utils.CalendarHelper;
import com.belrafen.celebrate.utils.CategoryPanel;
import com.belrafen.celebrate.utils.ColorPalette;

public class Event
{
    public static int TYPE_BIRTHDAY = 0;
    public static int TYPE_ANNIVERSARY = 1;

    private int id = -1;
    private int dateKey;
    private int month;
    private int day;
    private String recurringSpec = "";
    /**
     * 99999 means no birth year; hasBirthYear and getDisplayTitle test for it.
     */
    private int birthYear = 99999;

    private boolean birthday = false;

    private String title;
    private String notes = "";

    private int categoryId;
    private Category category;
    private int colorIndex = -1;
    private int reminderId = -1;

    private int type = 0;
    private EventReminder reminder = null;
    /**
     * 0 means not yet computed; getYear fills it and setDateKey clears it.
     */
    private int cachedYear = 0;
    private String uri = "";
    private int mediaType = -1;
    private String uriFileName;
    private String link = "";
    private String titleFont = "";
    private String textFont = "";
    private String titleListFont = "";

    public Event()
    {

    }

    private void adjustLeapDay()
    {
        String dateKeyString = String.valueOf(dateKey);
        // substring(4) takes the digits after the year. A key ending 0301 with month 2 and day 29
        // from the columns becomes month 3, day 1, while a key ending 0229 is left alone. The key
        // needs at least four digits or substring throws.
        if (month == 2 && day == 29 && !dateKeyString.substring(4).equals("0229"))
        {
            month = 3;
            day = 1;
        }
    }

    public String getTitleListFont()
    {
        return titleListFont;
    }

    public String getTitleFont()
    {
        return titleFont;
    }

    public int getType()
    {
        return type;
    }

    public int getBirthYear()
    {
        return birthYear;
    }

    public boolean hasUri()
    {
        return (uri != null) && !uri.isEmpty();
    }

    public boolean hasLink()
    {
        return (link != null) && !link.isEmpty();
    }

    public boolean hasTitle()
    {
        return (title != null) && !title.isEmpty();
    }

    public boolean hasNotes()
    {
        return (notes != null) && !notes.isEmpty();
    }

    public boolean hasReminder()
    {
        return reminderId > -1;
    }

    public boolean isSpecial()
    {
        return false;
    }

    public boolean isRecurring()
    {
        return !recurringSpec.isEmpty();
    }

    public boolean hasBirthYear()
    {
        return birthYear != 99999;
    }

    public boolean isBirthday()
    {
        return birthday;
    }

    public boolean hasAttachments()
    {
        return hasNotes() || hasUri() || hasLink();
    }

    public int getBirthdayValue()
    {
        return birthday ? 1 : 0;
    }

    public void setCategoryId(int categoryId)
    {
        this.categoryId = categoryId;
    }

    public Category getCategory()
    {
        return category;
    }

    public void setColorIndex(int colorIndex)
    {
        this.colorIndex = colorIndex;
    }

    public void setUri(String uri)
    {
        this.uri = uri;
    }

    public int getCategoryId()
    {
        return categoryId;
    }

    public void setDateKey(int dateKey)
    {
        this.dateKey = dateKey;
        this.month = CalendarHelper.getMonth(dateKey);
        this.day = CalendarHelper.getDay(dateKey);
        // The cached year belongs to the old key.
        this.cachedYear = 0;
    }

    public void setLink(String link)
    {
        this.link = link;
    }

    public String getCategoryName()
    {
        String categoryName;
        if (category == null)
        {
            if (categoryId <= 0)
            {
                // Writes the fallback back into categoryId, so an id of 0 or less also reads as 1
                // from later getCategoryId calls.
                categoryId = 1;
            }
            categoryName = CategoryPanel.getCategoryName(categoryId);
        }
        else
        {
            categoryName = category.getName();
        }
        return categoryName;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public int getColorIndex()
    {
        return colorIndex;
    }

    public void setMediaType(int mediaType)
    {
        this.mediaType = mediaType;
    }

    public void setNotes(String notes)
    {
        this.notes = notes;
    }

    public int getDateKey()
    {
        return dateKey;
    }

    public void setReminderId(int reminderId)
    {
        this.reminderId = reminderId;
    }

    public void setTextFont(String textFont)
    {
        this.textFont = textFont;
    }

    public int getYear()
    {
        if (cachedYear == 0)
        {
            // Takes the first four characters of the key's decimal form, so a key whose digits
            // begin 2024 gives 2024. A parsed year of 0 is never cached and is parsed again on
            // every call.
            cachedYear = Integer.parseInt(String.valueOf(dateKey).substring(0, 4));
        }
        return cachedYear;
    }

    public void setBirthYear(int birthYear)
    {
        this.birthYear = birthYear;
    }

    public void setTitleFont(String titleFont)
    {
        this.titleFont = titleFont;
    }

    public int getDay()
    {
        return day;
    }

    public String getRecurringSpec()
    {
        return recurringSpec;
    }

    public int getIconRes()
    {
        return category.getIconResId();
    }

    public int getId()
    {
        return id;
    }

    public String getUri()
    {
        return uri;
    }

    public String getLink()
    {
        return link;
    }

    public String getDisplayDate()
    {
        return recurringSpec.isEmpty() ? CalendarHelper.formatLongDate(dateKey) : CalendarHelper.formatWeekTitle(dateKey);
    }

    public String getUriFileName()
    {
        return uriFileName;
    }

    public int getMediaType()
    {
        return mediaType;
    }

    public int getMonth()
    {
        return month;
    }

    public String getTitle()
    {
        return title;
    }

    public String getDisplayTitle()
    {
        if ((type == TYPE_BIRTHDAY) && hasBirthYear())
        {
            // Only type TYPE_BIRTHDAY adds an age, not the birthday flag. The age is the key's
            // year minus birthYear: year 2024 and birth year 1990 give "title (34)".
            return title + " (" + (getYear() - birthYear) + ")";
        }
        else
        {
            return title;
        }
    }

    public String getNotes()
    {
        return notes;
    }

    public EventReminder getReminder()
    {
        return reminder;
    }

    public int getReminderId()
    {
        return reminderId;
    }

    public String getSafeFileName()
    {
        // Runs of non-word characters become one underscore. A result of 20 or more characters is
        // cut to 16, so 19 characters stay 19 but 20 drop to 16, before CalendarHelper cleans it.
        // title must not be null.
        String safeTitle = title.replaceAll("\\W+", "_");
        if (safeTitle.length() >= 20)
        {
            safeTitle = safeTitle.substring(0, 16);
        }
        return CalendarHelper.sanitizeFileName(safeTitle);
    }

    public int getThemeColor()
    {
        // A colorIndex of -1 takes the category's index, shown in the 400 shade for the current
        // dark-mode flag.
        int idx = (colorIndex == -1) ? category.getColorIndex() : colorIndex;
        return ColorPalette.getColor400(idx, AppSettings.isDarkMode);
    }

    public int getPlainColor()
    {
        int idx = (colorIndex == -1) ? category.getColorIndex() : colorIndex;
        // Passes false for dark mode, so the colour is the same whichever theme is set; the widget
        // list tints its icons with this one.
        return ColorPalette.getColor400(idx, false);
    }

    public String getTextFont()
    {
        return textFont;
    }

    public void setRecurringSpec(String recurringSpec)
    {
        this.recurringSpec = recurringSpec;
    }

    public void setBirthday(boolean birthday)
    {
        this.birthday = birthday;
    }

    /**
     * Cursor columns: 0 id, 1 date key, 2 month, 3 day, 4 recurring spec, 5 birth year as text
     * (empty means none), 6 birthday flag (1 means true), 7 category id, 8 colour index, 9 title, 10
     * notes, 11 type, 12 reminder id, 13 uri, 14 media type, 15 uri file name, 16 link, 17 to 19
     * fonts.
     */
    public Event(Cursor cursor)
    {
        id = cursor.getInt(0);
        dateKey = cursor.getInt(1);
        month = cursor.getInt(2);
        day = cursor.getInt(3);
        // Must run after the date key, month and day are read, and before anything uses month or
        // day.
        adjustLeapDay();
        recurringSpec = cursor.getString(4);
        String dbBirthYear = cursor.getString(5);
        // The column must not be null, and a non-numeric value throws NumberFormatException.
        if (!dbBirthYear.isEmpty())
        {
            birthYear = Integer.parseInt(dbBirthYear);
        }
        birthday = cursor.getInt(6) == 1;
        categoryId = cursor.getInt(7);
        // The category is looked up once here; getCategoryName, getIconRes and the colour getters
        // use this cached object.
        category = CategoryPanel.getCategory(categoryId);
        colorIndex = cursor.getInt(8);
        title = cursor.getString(9);
        notes = cursor.getString(10);
        // The regex matches a backslash followed by n, so those two stored characters become a
        // real line break. notes must not be null.
        notes = notes.replaceAll("\\\\n","\n");
        type = cursor.getInt(11);
        reminderId = cursor.getInt(12);
        uri = cursor.getString(13);
        // Columns 14 and 15 are read only when a uri exists. Otherwise mediaType stays -1 and
        // uriFileName stays null.
        if (hasUri())
        {
            mediaType = cursor.getInt(14);
            uriFileName = cursor.getString(15);
            if ((uriFileName == null) || uriFileName.isEmpty())
            {
                // Keeps the text after the last slash: a uri ending in /pictures/cake.jpg gives
                // cake.jpg. A uri with no slash is kept whole, since lastIndexOf returns -1.
                uriFileName = uri.substring(uri.lastIndexOf("/") + 1);
            }
        }
        link = cursor.getString(16);
        titleFont = cursor.getString(17);
        // An empty font column takes the default style held in AppSettings at construction time.
        if (CalendarHelper.isEmpty(titleFont))
        {
            titleFont = AppSettings.defaultTitleStyle;
        }
        textFont = cursor.getString(18);
        if (CalendarHelper.isEmpty(textFont))
        {
            textFont = AppSettings.defaultTextStyle;
        }
        titleListFont = cursor.getString(19);
        if (CalendarHelper.isEmpty(titleListFont))
        {
            titleListFont =  AppSettings.defaultTitleListStyle;
        }
    }
}
