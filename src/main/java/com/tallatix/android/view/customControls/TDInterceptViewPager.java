/*
 * Wraps ViewPager with one flag that is checked on every touch. When the flag is false, both touch
 * methods return false without calling ViewPager's code, so the pager neither takes a swipe from
 * its pages nor turns.
 */
package com.tallatix.android.view.customControls;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose paging by swipe can be turned off; its pages then get every touch.
 */
public class TDInterceptViewPager extends ViewPager {
    private boolean interceptEnabled = true;

    public TDInterceptViewPager(Context context) {
        super(context);
    }

    public TDInterceptViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterceptEnabled(boolean enabled) {
        interceptEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The && stops before super, so with the flag off ViewPager sees no part of the gesture,
        // not even the down event.
        return interceptEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return interceptEnabled && super.onTouchEvent(ev);
    }
}
