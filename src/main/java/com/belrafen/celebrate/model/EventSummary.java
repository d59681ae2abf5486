/*
 * Holds one attachment entry: a uri string, table id, note id, source type, an icon and an
 * optional label. The cursor constructor reads these from a query row. The other constructor takes
 * the values directly and leaves the icon 0 and the label null.
 */
package com.belrafen.celebrate.model;

import android.database.Cursor;
import android.net.Uri;

import com.belrafen.celebrate.R;
import com.belrafen.celebrate.utils.CalendarHelper;

/**
 * A summary of one attached source: uri, table id, note id, source type and an optional label.
 */
public class EventSummary
{
    public static int TYPE_NONE = 0;
    public static int TYPE_DEFAULT = 1;
    public static int TYPE_EVENT = 2;
    private int iconRes;
    private String uri;
    private long noteId;
    private String label;
    private int tableId;
    private int sourceType;

    public EventSummary(String uri, int tableId, long noteId, int sourceType)
    {
        this.uri = uri;
        this.noteId = noteId;
        this.sourceType = sourceType;
        this.tableId = tableId;
    }

    private void applyIcon(int sourceType)
    {
        iconRes = R.drawable.ic_camera;
    }

    public String getFileName()
    {
        return CalendarHelper.extractLastSegment(uri);
    }

    public long getNoteId()
    {
        return noteId;
    }

    public String getLabel()
    {
        return label;
    }

    public int getTableId()
    {
        return tableId;
    }

    public int getIconRes()
    {
        return iconRes;
    }

    public String getUriString()
    {
        return uri;
    }

    /**
     * Parses the stored string again on each call.
     */
    public Uri getUri()
    {
        return Uri.parse(uri);
    }

    public EventSummary(Cursor cursor)
    {
        // Column order: 1 uri, 2 note id, 3 source type, 4 table id. Column 5 is read as the label
        // only when the row has more than five columns; otherwise label stays null.
        cursor.getInt(0);
        uri = cursor.getString(1);
        noteId = cursor.getLong(2);
        sourceType = cursor.getInt(3);
        applyIcon(sourceType);
        tableId = cursor.getInt(4);
        if (cursor.getColumnCount() > 5)
        {
            label = cursor.getString(5);
        }
    }
}
