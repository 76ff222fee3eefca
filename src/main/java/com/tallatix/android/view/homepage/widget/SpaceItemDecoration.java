/*
 * Adds a bottom gap below every RecyclerView item, sized from the book_list_space dimension, and
 * no gap on the other sides.
 */
package com.tallatix.android.view.homepage.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.tallatix.xiangcunread.R;

/**
 * 书架item之间的间距
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private int spacing;

    public SpaceItemDecoration(Context context) {
        spacing = context.getResources().getDimensionPixelSize(R.dimen.book_list_space);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        // The last item gets the gap as well.
        outRect.bottom = spacing;
    }
}
