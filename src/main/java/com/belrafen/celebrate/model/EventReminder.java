package com.belrafen.celebrate.model;

import android.database.Cursor;

import java.util.UUID;

/**
 * A reminder row: an event id, a job id, a trigger time, a type and an optional UUID string.
 */
public class EventReminder
{
    private int id = 0;
    private int eventId = 0;
    private int jobId = 0;
    private long triggerTime = 0;
    private int type = 0;
    /**
     * An empty string means no UUID.
     */
    private String uuidString = "";

    public EventReminder()
    {

    }

    public int getEventId()
    {
        return eventId;
    }

    public int getId()
    {
        return id;
    }

    public int getJobId()
    {
        return jobId;
    }

    public long getTriggerTime()
    {
        return triggerTime;
    }

    public int getType()
    {
        return type;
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

    public void setEventId(int eventId)
    {
        this.eventId = eventId;
    }

    public void setJobId(int jobId)
    {
        this.jobId = jobId;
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
     * Cursor columns: 0 id, 1 event id, 2 job id, 3 trigger time, 4 type, 5 UUID. A null UUID column
     * becomes "", so hasUuid never sees null from this path.
     */
    public EventReminder(Cursor cursor)
    {
        id = cursor.getInt(0);
        eventId = cursor.getInt(1);
        jobId = cursor.getInt(2);
        triggerTime = cursor.getLong(3);
        type = cursor.getInt(4);
        uuidString = cursor.getString(5);
        if (uuidString == null)
        {
            uuidString = "";
        }
    }
}
