/*
 * Holds the views of one event row: an optional month header with its accent, a top border, the
 * date, the category icon, the name and a notes marker. The widget list sets views with the same
 * ids through RemoteViews.
 */
package com.belrafen.celebrate.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.celebrate.R;

public class EventViewHolder extends RecyclerView.ViewHolder
{
    public final View monthAccent;
    public final TextView monthText;
    public final View borderTop;
    public final View body;
    public final TextView dateText;
    public final ImageView icon;
    public final TextView nameText;
    public final View notes;
    public final View view;
    /**
     * Not final and not set in the constructor, so it is 0 until the binding code assigns it.
     */
    public int position;

    public EventViewHolder(View view)
    {
        super(view);
        this.view = view;
        monthAccent = view.findViewById(R.id.cell_month_accent);
        monthText = view.findViewById(R.id.cell_month);
        borderTop = view.findViewById(R.id.cell_border_top);
        body = view.findViewById(R.id.cell_body);
        dateText = view.findViewById(R.id.cell_date);
        icon = view.findViewById(R.id.cell_icon);
        nameText = view.findViewById(R.id.cell_name);
        notes = view.findViewById(R.id.cell_notes);
    }
}
