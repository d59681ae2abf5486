/*
 * Holds the views of one calendar grid cell, looked up once by id from the inflated cell layout.
 * An adapter can then set the date, up to three event icons, a count of further events and the
 * bottom and right border lines without searching the view tree on every bind.
 */
package com.belrafen.celebrate.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.celebrate.R;

public class CalendarCellHolder extends RecyclerView.ViewHolder
{
    public final View view;
    public final TextView dateText;
    public final ImageView icon1;
    public final ImageView icon2;
    public final ImageView icon3;
    public final TextView countText;
    public final View bottomBorder;
    public final View rightBorder;

    public CalendarCellHolder(View itemView)
    {
        super(itemView);
        view = itemView;
        dateText = itemView.findViewById(R.id.date);
        icon1 = itemView.findViewById(R.id.icon1);
        icon2 = itemView.findViewById(R.id.icon2);
        icon3 = itemView.findViewById(R.id.icon3);
        countText = itemView.findViewById(R.id.count);
        bottomBorder = itemView.findViewById(R.id.border_btm);
        rightBorder = itemView.findViewById(R.id.border_rt);
    }
}
