/*
 * Holds one book row with a cover, name, update hint and check box. Taps on the whole row go to
 * onBookClick and long presses go to onBookLongClick, each with the position stored at the last
 * bind.
 */
package com.tallatix.android.view.homepage.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallatix.android.view.homepage.bookshelf.BookShelfAdapter;
import com.tallatix.xiangcunread.R;

public class BookUpdateViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    public ImageView cover;
    public TextView name;
    public TextView updateHint;
    public CheckBox checkBox;

    private int position;
    private BookShelfAdapter.BookShelfListener listener;

    public BookUpdateViewHolder(View itemView) {
        super(itemView);
        cover = itemView.findViewById(R.id.book_cover);
        name = itemView.findViewById(R.id.book_name);
        updateHint = itemView.findViewById(R.id.has_update);
        checkBox = itemView.findViewById(R.id.book_check_box);
    }


    /**
     * Both handlers report the position stored here, so the row must be bound again whenever its
     * position changes.
     */
    public void bind(int position, BookShelfAdapter.BookShelfListener listener) {
        this.position = position;
        this.listener = listener;
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }


    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onBookClick(position);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (listener != null) {
            listener.onBookLongClick(position);
        }
        // Returning true marks the long press as handled, so the row's click handler does not also
        // run for the same press.
        return true;
    }
}
