/*
 * Describes one event category: its id, name, icon, colour index, sort order, count and tags. It
 * is built either from a database cursor or from a name, colour index and sort order. In the
 * cursor path a non-empty icon name is turned into a drawable id through CategoryPanel. The stored
 * colour index is only an index: the three colour getters turn it into palette shades from
 * ColorPalette and read the dark-mode flag at each call.
 */
package com.belrafen.celebrate.model;

import android.database.Cursor;

import com.belrafen.celebrate.R;
import com.belrafen.celebrate.utils.AppSettings;
import com.belrafen.celebrate.utils.CalendarHelper;
import com.belrafen.celebrate.utils.CategoryPanel;
import com.belrafen.celebrate.utils.ColorPalette;

public class Category
{
    public static int TYPE_DEFAULT = 1;
    public static int SKU_TYPE = 3;
    /**
     * Stays -1 unless the cursor or setId supplies an id.
     */
    private int id = -1;
    private int iconResId = R.drawable.ic_date;
    private int colorIndex = 0;
    private int sortOrder = 0;
    private String name;
    private String iconName = "";
    private int count = 0;
    private String tags = "";

    /**
     * Cursor columns are expected in this order: 0 id, 1 name, 2 icon name, 3 count, 4 colour
     * index, 5 sort order (type), 6 tags (sku). Column 2 must be non-null; an empty icon name keeps ic_date.
     */
    public Category(Cursor cursor)
    {
        id = cursor.getInt(0);
        name = cursor.getString(1);
        iconName = cursor.getString(2);
        if (!iconName.isEmpty())
        {
            // Only the name is mapped here. setIconName does not update iconResId, so callers that
            // change the name must also call setIconResId.
            iconResId = CategoryPanel.getIconResId(iconName);
        }
        count = cursor.getInt(3);
        colorIndex = cursor.getInt(4);
        sortOrder = cursor.getInt(5);
        tags = cursor.getString(6);
    }

    /**
     * Leaves id at -1, the icon at ic_date, and the icon name and tags empty.
     */
    public Category(String name, int colorIndex, int sortOrder)
    {
        this.name = name;
        this.colorIndex = colorIndex;
        this.sortOrder = sortOrder;
    }

    public int getBackgroundColor()
    {
        // The lightest of the three shades (100). getFillColor uses 150 and getAccentColor uses
        // 400, all from the same index.
        return ColorPalette.getColor100(colorIndex, AppSettings.isDarkMode);
    }

    public void setColorIndex(int colorIndex)
    {
        this.colorIndex = colorIndex;
    }

    public void setIconName(String iconName)
    {
        this.iconName = iconName;
    }

    public int getColorIndex()
    {
        return colorIndex;
    }

    public void setIconResId(int iconResId)
    {
        this.iconResId = iconResId;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getIconResId()
    {
        return iconResId;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public void setTags(String tags)
    {
        this.tags = tags;
    }

    public String getIconName()
    {
        return iconName;
    }

    public void setSortOrder(int sortOrder)
    {
        this.sortOrder = sortOrder;
    }

    public int getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public int getSortOrder()
    {
        return sortOrder;
    }

    public String getTags()
    {
        return tags;
    }

    public int getAccentColor()
    {
        return ColorPalette.getColor400(colorIndex, AppSettings.isDarkMode);
    }

    public int getFillColor()
    {
        return ColorPalette.getColor150(colorIndex, AppSettings.isDarkMode);
    }

    public int getCount()
    {
        return count;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    public boolean hasIcon()
    {
        // Either a positive resource id or a non-empty icon name counts as an icon.
        return (iconResId > 0) || !iconName.isEmpty();
    }

    public boolean hasTags()
    {
        return CalendarHelper.isNotEmpty(tags);
    }
}
