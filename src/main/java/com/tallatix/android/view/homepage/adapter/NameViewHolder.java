/*
 * Holds a row that shows a single name text. Any tap on the row reports the position from the last
 * bind to the shelf listener's onAdClick.
 */
package com.tallatix.android.view.homepage.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.tallatix.android.view.homepage.bookshelf.BookShelfAdapter;
import com.tallatix.xiangcunread.R;

public class NameViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


    public TextView name;

    private int position;
    private BookShelfAdapter.BookShelfListener listener;

    public NameViewHolder(View itemView) {
        super(itemView);
        name = itemView.findViewById(R.id.name);
    }


    /**
     * Nothing is reported until bind sets a listener; while the listener is null, taps are
     * ignored.
     */
    public void bind(int position, BookShelfAdapter.BookShelfListener listener) {
        this.position = position;
        this.listener = listener;
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onAdClick(position);
        }
    }
}
