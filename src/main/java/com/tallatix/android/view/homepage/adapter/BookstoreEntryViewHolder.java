/*
 * Holds the bookstore entry row. A tap reports the bound position to the shelf listener and then
 * asks the adapter to redraw the whole list, but only when the Boolean tag on the store icon is
 * false.
 */
package com.tallatix.android.view.homepage.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.tallatix.android.view.homepage.bookshelf.BookShelfAdapter;
import com.tallatix.xiangcunread.R;

public class BookstoreEntryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public ImageView storeIcon;
    private int position;
    private BookShelfAdapter.BookShelfListener listener;
    private BookShelfAdapter adapter;

    public BookstoreEntryViewHolder(View itemView) {
        super(itemView);
        storeIcon = (ImageView) itemView.findViewById(R.id.bookshelf_into_store);
    }


    /**
     * The adapter is used only on a tap that has a listener, after the bookstore callback.
     */
    public void bind(int position, BookShelfAdapter.BookShelfListener listener, BookShelfAdapter adapter) {
        this.position = position;
        this.listener = listener;
        this.adapter = adapter;
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onBookStoreClick(position);
            // The icon's tag must hold a Boolean before any tap, since it is unboxed here. For
            // example, a tag of false leads to notifyDataSetChanged, while true leaves the list as
            // it is.
            final boolean newIconVisible = (Boolean) storeIcon.getTag();
            if (!newIconVisible) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
