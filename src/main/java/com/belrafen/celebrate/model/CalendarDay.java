package com.belrafen.celebrate.model;

import java.util.List;

/**
 * One day cell of the calendar grid: its date key, month and day, the icons and colours of that
 * day's events with the count of extras, and whether the month ends below or after it.
 */
public class CalendarDay
{
    private int dateKey;
    private int month;
    private int day;
    private List<Integer> icons;
    private List<Integer> colors;
    private int extraCount;
    private boolean monthEndsBelow = false;
    private boolean monthEndsAfter = false;

    public void set(int dateKey, int month, int day)
    {
        this.dateKey = dateKey;
        this.month = month;
        this.day = day;
    }

    public int getExtraCount()
    {
        return extraCount;
    }

    public int getDateKey()
    {
        return dateKey;
    }

    public int getMonth()
    {
        return month;
    }

    public List<Integer> getIcons()
    {
        return icons;
    }

    public int getDay()
    {
        return day;
    }

    public boolean monthEndsBelow()
    {
        return monthEndsBelow;
    }

    public boolean monthEndsAfter()
    {
        return monthEndsAfter;
    }

    /**
     * A null list and an empty list both count as having no events.
     */
    public boolean hasEvents()
    {
        return (icons != null) && !icons.isEmpty();
    }

    public void setMonthEndsBelow()
    {
        // Nothing here clears monthEndsBelow or monthEndsAfter once they are set.
        this.monthEndsBelow = true;
    }

    public void setMonthEndsAfter()
    {
        monthEndsAfter = true;
    }

    /**
     * The lists are stored by reference. extraCount is kept as passed and is not checked against
     * icons.size().
     */
    public void setIcons(List<Integer> icons, List<Integer> colors, int extraCount)
    {
        this.icons = icons;
        this.colors = colors;
        this.extraCount = extraCount;
    }

    public List<Integer> getColors()
    {
        return colors;
    }
}
