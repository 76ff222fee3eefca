/*
 * Adds R.dimen.spacing_normal to the right of every RecyclerView item and also to the left of the
 * item at adapter position 0, so with spacing s the first item has s before it and each item has s
 * after it.
 */
package com.tallatix.android.view.reader;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.tallatix.xiangcunread.R;

class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int spacing;

    public SpacingItemDecoration(Context context) {
        spacing = context.getResources().getDimensionPixelSize(R.dimen.spacing_normal);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        outRect.right = spacing;
        if(parent.getChildAdapterPosition(view) == 0){
            outRect.left = spacing;
        }
    }
}
