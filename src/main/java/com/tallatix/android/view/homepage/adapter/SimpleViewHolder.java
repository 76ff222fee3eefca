package com.tallatix.android.view.homepage.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.tallatix.android.view.homepage.bookshelf.BookShelfAdapter;

/**
 * Row with no child views of its own. Any tap on it reports the bound position through
 * onNewFolderClick.
 */
public class SimpleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private int position;
    private BookShelfAdapter.BookShelfListener listener;

    public SimpleViewHolder(View itemView) {
        super(itemView);
    }


    /**
     * A null listener is allowed, and taps are then ignored.
     */
    public void bind(int position, BookShelfAdapter.BookShelfListener listener) {
        this.position = position;
        this.listener = listener;
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onNewFolderClick(position);
        }
    }
}
