package com.tallatix.android.view.customControls;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView that reports how far its content has scrolled: the scroll offset in pixels, whether
 * it is the first move of a gesture, whether a finger is on the list, and the direction. Item
 * heights are remembered as items pass, so the offset is exact for items already seen.
 */
public class ObservableListView extends ListView {
    private OnScrollListener scrollListener;
    private final SparseIntArray childrenHeights = new SparseIntArray();
    private int prevFirstVisiblePosition;
    private int prevFirstVisibleChildHeight = -1;
    private int prevScrolledChildrenHeight;
    private int prevScrollY;
    private int scrollY;
    private ScrollCallback scrollState = ScrollCallback.STOP;
    private boolean firstScroll;
    private boolean dragging;

    public ObservableListView(Context context) {
        super(context);
    }

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollListener(OnScrollListener listener) {
        scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // AbsListView calls this each time its items move.
        onItemsScrolled();
    }

    private void onItemsScrolled() {
        if (scrollListener == null || getChildCount() == 0) {
            return;
        }
        int firstVisiblePosition = getFirstVisiblePosition();
        for (int i = firstVisiblePosition, j = 0; i <= getLastVisiblePosition() && j < getChildCount(); i++, j++) {
            childrenHeights.put(i, getChildAt(j).getHeight());
        }
        View firstVisibleChild = getChildAt(0);
        if (prevFirstVisiblePosition < firstVisiblePosition) {
            // Scrolled down: add the heights of the items that went past.
            int skippedChildrenHeight = 0;
            if (firstVisiblePosition - prevFirstVisiblePosition != 1) {
                for (int i = firstVisiblePosition - 1; i > prevFirstVisiblePosition; i--) {
                    skippedChildrenHeight += childrenHeights.get(i, firstVisibleChild.getHeight());
                }
            }
            prevScrolledChildrenHeight += Math.max(prevFirstVisibleChildHeight, 0) + skippedChildrenHeight;
            prevFirstVisibleChildHeight = firstVisibleChild.getHeight();
        } else if (firstVisiblePosition < prevFirstVisiblePosition) {
            // Scrolled up: take away the heights of the items that came back.
            int skippedChildrenHeight = 0;
            if (prevFirstVisiblePosition - firstVisiblePosition != 1) {
                for (int i = prevFirstVisiblePosition - 1; i > firstVisiblePosition; i--) {
                    skippedChildrenHeight += childrenHeights.get(i, firstVisibleChild.getHeight());
                }
            }
            prevScrolledChildrenHeight -= firstVisibleChild.getHeight() + skippedChildrenHeight;
            prevFirstVisibleChildHeight = firstVisibleChild.getHeight();
        } else if (firstVisiblePosition == 0) {
            prevFirstVisibleChildHeight = firstVisibleChild.getHeight();
            prevScrolledChildrenHeight = 0;
        }
        if (prevFirstVisibleChildHeight < 0) {
            prevFirstVisibleChildHeight = 0;
        }
        scrollY = prevScrolledChildrenHeight - firstVisibleChild.getTop() + getPaddingTop();
        prevFirstVisiblePosition = firstVisiblePosition;

        if (prevScrollY < scrollY) {
            scrollState = ScrollCallback.UP;
        } else if (scrollY < prevScrollY) {
            scrollState = ScrollCallback.DOWN;
        }
        if (scrollY != prevScrollY) {
            scrollListener.onScrollChanged(scrollY, firstScroll, dragging, scrollState);
            firstScroll = false;
        }
        prevScrollY = scrollY;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (scrollListener != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // A new gesture: the next reported move is its first.
            firstScroll = dragging = true;
            scrollState = ScrollCallback.STOP;
            scrollListener.onDownMotionEvent();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (scrollListener != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    firstScroll = dragging = false;
                    scrollListener.onUpOrCancelMotionEvent(scrollState);
                    break;
                default:
                    break;
            }
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Which way the content last moved: UP when it scrolled further into the list, DOWN when it
     * came back toward the top.
     */
    public enum ScrollCallback {
        STOP, UP, DOWN
    }

    public interface OnScrollListener {
        void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging, ScrollCallback scrollState);

        void onDownMotionEvent();

        void onUpOrCancelMotionEvent(ScrollCallback scrollState);
    }
}
