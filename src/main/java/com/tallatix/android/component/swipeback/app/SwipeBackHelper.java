/*
 * Holds the swipe-back layout for one activity. init clears the window and decor-view backgrounds
 * and inflates the layout with no parent; attachToActivity later hands the activity to that
 * layout, so init must run first.
 */
package com.tallatix.android.component.swipeback.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;

import com.tallatix.android.component.swipeback.SwipeBackLayout;
import com.tallatix.xiangcunread.R;

public class SwipeBackHelper {
    private Activity activity;
    /**
     * Null until init runs; attachToActivity throws before then, while findViewById returns null.
     */
    private SwipeBackLayout swipeBackLayout;

    public SwipeBackHelper(Activity activity) {
        this.activity = activity;
    }

    public void init() {
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        activity.getWindow().getDecorView().setBackgroundDrawable(null);
        swipeBackLayout = (SwipeBackLayout) LayoutInflater.from(activity).inflate(R.layout.swipeback_layout, null);
    }

    public void attachToActivity() {
        swipeBackLayout.attachToActivity(activity);
    }

    public View findViewById(int id) {
        return swipeBackLayout != null ?
                swipeBackLayout.findViewById(id) : null;
    }

    public SwipeBackLayout getSwipeBackLayout() {
        return swipeBackLayout;
    }
}
