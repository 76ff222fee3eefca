/*
 * Tracks the pager's scroll state through its own page-change listener, so callers can ask whether
 * an adapter is set and no swipe or settle is in progress.
 */
package com.tallatix.android.view.bookstore.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.tallatix.android.view.customControls.TDInterceptViewPager;

/**
 * 主页面的 ViewPager：可关闭滑动翻页；isReady 表示页面已设好且没有在翻页中。
 */
public class TDMainRootViewPager extends TDInterceptViewPager {

    private int scrollState = ViewPager.SCROLL_STATE_IDLE;

    public TDMainRootViewPager(Context context) {
        this(context, null);
    }

    public TDMainRootViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registered in the constructor so every instance records each scroll-state change; the
        // one-argument constructor routes here too.
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                scrollState = state;
            }
        });
    }

    public void setScrollEnabled(boolean enabled) {
        setInterceptEnabled(enabled);
    }

    public boolean isReady() {
        return getAdapter() != null && scrollState == ViewPager.SCROLL_STATE_IDLE;
    }
}
