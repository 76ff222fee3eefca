/*
 * Holds one folder row with its name and update hint. Taps go to onFolderClick and long presses go
 * to onFolderLongClick on the shelf listener, each with the position stored at the last bind.
 */
package com.tallatix.android.view.homepage.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tallatix.android.view.homepage.bookshelf.BookShelfAdapter;
import com.tallatix.xiangcunread.R;

public class FolderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{

    public TextView updateHint;
    public TextView folderName;
    public FrameLayout folderLayout;

    private int position;
    private BookShelfAdapter.BookShelfListener listener;

    public FolderViewHolder(View itemView) {
        super(itemView);
        folderLayout = itemView.findViewById(R.id.folder_layout);
        updateHint = itemView.findViewById(R.id.has_update);
        folderName = itemView.findViewById(R.id.folder_name);
    }


    public void bind(int position, BookShelfAdapter.BookShelfListener listener) {
        this.position = position;
        this.listener = listener;
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // With no listener bound, taps are ignored.
        if (listener != null) {
            listener.onFolderClick(position);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (listener != null) {
            listener.onFolderLongClick(position);
        }
        // Consuming the long press means it produces onFolderLongClick alone and not onFolderClick
        // as well.
        return true;
    }
}
