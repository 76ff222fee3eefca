/*
 * Holds one advert row in the bookshelf grid. It passes taps on the whole row to the shelf
 * listener with the position from the last bind, and it can collapse or restore the row's space in
 * the layout.
 */
package com.tallatix.android.view.homepage.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import com.tallatix.android.view.homepage.bookshelf.BookShelfAdapter;
import com.tallatix.xiangcunread.R;

public class AdvertViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


    public FrameLayout advertLayout;

    private int position;
    private BookShelfAdapter.BookShelfListener listener;

    public AdvertViewHolder(View itemView) {
        super(itemView);
        advertLayout = itemView.findViewById(R.id.book_shelf_advert);
    }


    public void bind(int position, BookShelfAdapter.BookShelfListener listener) {
        this.position = position;
        this.listener = listener;
        itemView.setOnClickListener(this);
    }

    /**
     * Forwards the position from the last bind to onBannerClick.
     */
    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onBannerClick(position);
        }
    }

    /**
     * Hiding sets GONE and a width and height of 0, so the row leaves no gap in the grid. Showing
     * restores -2 (WRAP_CONTENT) height and -1 (MATCH_PARENT) width. The cast expects the item
     * view to carry RecyclerView layout params.
     */
    public void setAdvertVisible(boolean visible) {
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
        if (visible) {
            params.height = -2;
            params.width = -1;
            itemView.setVisibility(View.VISIBLE);
        } else {
            itemView.setVisibility(View.GONE);
            params.height = 0;
            params.width = 0;
        }
        itemView.setLayoutParams(params);
    }
}
