/*
 * Holds the icon, name and checkbox of one category row, found once by id in the row layout, so a
 * RecyclerView adapter can rebind recycled rows without repeated lookups.
 */
package com.belrafen.celebrate.model;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.celebrate.R;

public class CategoryViewHolder extends RecyclerView.ViewHolder
{
    public final View view;
    public final ImageView icon;
    public final TextView name;
    public final CheckBox checkBox;

    public CategoryViewHolder(View view)
    {
        super(view);
        this.view = view;
        icon = view.findViewById(R.id.icon);
        name = view.findViewById(R.id.name);
        checkBox = view.findViewById(R.id.checkbox);
    }
}
