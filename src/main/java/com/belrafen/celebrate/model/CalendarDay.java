package com.belrafen.celebrate.model;

import java.util.List;

/**
 * One day cell of the calendar grid: its date key, month and day, the ids of that day's events and
 * their sources, and selection and mark flags.
 */
public class CalendarDay
{
    private int dateKey;
    private int month;
    private int day;
    private List<Integer> eventIds;
    private List<Integer> sourceIds;
    private int totalCount;
    private boolean selected = false;
    private boolean marked = false;

    public void set(int dateKey, int month, int day)
    {
        this.dateKey = dateKey;
        this.month = month;
        this.day = day;
    }

    public int getTotalCount()
    {
        return totalCount;
    }

    public int getDateKey()
    {
        return dateKey;
    }

    public int getMonth()
    {
        return month;
    }

    public List<Integer> getEventIds()
    {
        return eventIds;
    }

    public int getDay()
    {
        return day;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public boolean isMarked()
    {
        return marked;
    }

    /**
     * A null list and an empty list both count as having no events.
     */
    public boolean hasEvents()
    {
        return (eventIds != null) && !eventIds.isEmpty();
    }

    public void select()
    {
        // Nothing here clears selected or marked once they are set.
        this.selected = true;
    }

    public void mark()
    {
        marked = true;
    }

    /**
     * The lists are stored by reference. totalCount is kept as passed and is not checked against
     * eventIds.size().
     */
    public void setIds(List<Integer> eventIds, List<Integer> sourceIds, int totalCount)
    {
        this.eventIds = eventIds;
        this.sourceIds = sourceIds;
        this.totalCount = totalCount;
    }

    public List<Integer> getSourceIds()
    {
        return sourceIds;
    }
}
