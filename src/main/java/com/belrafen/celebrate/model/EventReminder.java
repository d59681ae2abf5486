package com.belrafen.celebrate.model;

import android.database.Cursor;

import java.util.UUID;

/**
 * A reminder row: an offset amount and unit, a trigger time, flags and an optional UUID string.
 */
public class EventReminder
{
    private int id = 0;
    private int amount = 0;
    private int unit = 0;
    private long triggerTime = 0;
    private int flags = 0;
    /**
     * An empty string means no UUID.
     */
    private String uuidString = "";

    public EventReminder()
    {

    }

    public int getAmount()
    {
        return amount;
    }

    public int getId()
    {
        return id;
    }

    public int getUnit()
    {
        return unit;
    }

    public long getTriggerTime()
    {
        return triggerTime;
    }

    public int getFlags()
    {
        return flags;
    }

    /**
     * UUID.fromString throws IllegalArgumentException on an empty or malformed string, so check
     * hasUuid first.
     */
    public UUID getUuid()
    {
        return UUID.fromString(uuidString);
    }

    public String getUuidString()
    {
        return uuidString;
    }

    public boolean hasUuid()
    {
        return !uuidString.isEmpty();
    }

    public void setAmount(int amount)
    {
        this.amount = amount;
    }

    public void setUnit(int unit)
    {
        this.unit = unit;
    }

    public void setTriggerTime(long triggerTime)
    {
        this.triggerTime = triggerTime;
    }

    public void setUuidString(String uuidString)
    {
        this.uuidString = uuidString;
    }
    
    /**
     * Cursor columns: 0 id, 1 amount, 2 unit, 3 trigger time, 4 flags, 5 UUID. A null UUID column
     * becomes "", so hasUuid never sees null from this path.
     */
    public EventReminder(Cursor cursor)
    {
        id = cursor.getInt(0);
        amount = cursor.getInt(1);
        unit = cursor.getInt(2);
        triggerTime = cursor.getLong(3);
        flags = cursor.getInt(4);
        uuidString = cursor.getString(5);
        if (uuidString == null)
        {
            uuidString = "";
        }
    }
}
