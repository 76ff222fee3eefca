package com.tallatix.android.view.customControls.pulltorefresh;

import android.view.View;
import android.widget.AbsListView;

/**
 * The usual test for PtrHandler.checkCanDoRefresh: the content can be pulled down when it cannot
 * scroll up any more.
 */
public class PtrHelper {

    public static boolean checkContentCanBePulledDown(PtrFrameLayout frame, View content, View header) {
        return !canChildScrollUp(content);
    }

    private static boolean canChildScrollUp(View view) {
        if (view == null) {
            return false;
        }
        if (view instanceof AbsListView) {
            AbsListView listView = (AbsListView) view;
            return listView.getChildCount() > 0
                    && (listView.getFirstVisiblePosition() > 0
                    || listView.getChildAt(0).getTop() < listView.getPaddingTop());
        }
        return view.canScrollVertically(-1);
    }
}
