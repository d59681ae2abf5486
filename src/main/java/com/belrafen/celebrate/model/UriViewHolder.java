/*
 * Holds the icon, note title, file name and preview views of one attachment row, found once by id
 * so a RecyclerView adapter can rebind recycled rows cheaply. Unlike the other holders, it keeps
 * no reference to the root view.
 */
package com.belrafen.celebrate.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.celebrate.R;

public class UriViewHolder extends RecyclerView.ViewHolder
{
    public final ImageView uriIcon;
    public final TextView noteTitle;
    public final TextView fileName;
    public final View preview;

    public UriViewHolder(View itemView)
    {
        super(itemView);
        uriIcon = itemView.findViewById(R.id.uri_icon);
        noteTitle = itemView.findViewById(R.id.note_title);
        fileName = itemView.findViewById(R.id.file_name);
        preview = itemView.findViewById(R.id.uri_preview);
    }
}
