package com.tallatix.android.component.swipeback.app;

import com.tallatix.android.component.swipeback.SwipeBackLayout;

/**
 * A screen that can be closed by swiping from its left edge.
 */
public interface SwipeBackCapable {
    SwipeBackLayout getSwipeBackLayout();

    void setSwipeBackEnable(boolean enable);

    void scrollToFinishActivity();
}
