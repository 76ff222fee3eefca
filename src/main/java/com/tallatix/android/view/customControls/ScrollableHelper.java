package com.tallatix.android.view.customControls;

import android.view.View;

/**
 * Tells ScrollableLayout whether the scrolling view of the page now in front is at its top.
 */
public class ScrollableHelper {
    private ScrollableContainer currentContainer;

    public void setCurrentScrollableContainer(ScrollableContainer container) {
        currentContainer = container;
    }

    /**
     * True when the current page's scrolling view cannot scroll further up, or there is none.
     */
    public boolean isTop() {
        View view = currentContainer == null ? null : currentContainer.getScrollableView();
        return view == null || !view.canScrollVertically(-1);
    }

    /**
     * A page inside ScrollableLayout, giving the view that scrolls its content.
     */
    public interface ScrollableContainer {
        View getScrollableView();
    }
}
