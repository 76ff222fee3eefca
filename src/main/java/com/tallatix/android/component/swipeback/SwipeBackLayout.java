/*
 * Wraps the activity's decor content in a FrameLayout driven by ViewDragHelper. A drag that starts
 * at the left edge moves the content right, onLayout keeps it at the dragged offset, and drawChild
 * darkens the uncovered strip. On release the content settles either back at 0 or fully out, and
 * reaching full width notifies onFinish and finishes the activity without a transition.
 * attachToActivity sets contentView, and until it runs touch handling returns false.
 */
package com.tallatix.android.component.swipeback;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the activity's content and lets it be dragged off to the right from the left edge; once it
 * is out, the listeners get onFinish and the activity is closed.
 */
public class SwipeBackLayout extends FrameLayout {
    /**
     * A release past this share of the width finishes the activity.
     */
    private static final float SCROLL_THRESHOLD = 0.3f;
    /**
     * Converted to pixels with the screen density in the constructor.
     */
    private static final int MIN_FLING_VELOCITY = 400; // dp per second
    /**
     * ARGB with alpha 0x99; only its alpha is scaled by the drag.
     */
    private static final int SCRIM_COLOR = 0x99000000;

    private Activity activity;
    private View contentView;
    private final ViewDragHelper dragHelper;
    private final List<SwipeListener> listeners = new ArrayList<>();

    private boolean enable = true;
    /**
     * True while onLayout places the content, so requestLayout calls made during placement do not
     * start another pass.
     */
    private boolean inLayout;
    /**
     * Current left of the content, kept so a new layout pass does not snap it back to 0 mid-drag.
     */
    private int contentLeft;
    private float scrollPercent;
    private float scrimOpacity;

    public SwipeBackLayout(Context context) {
        this(context, null);
    }

    public SwipeBackLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeBackLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        dragHelper = ViewDragHelper.create(this, new DragCallback());
        float density = getResources().getDisplayMetrics().density;
        // ViewDragHelper reports release velocities below this as 0, and onViewReleased then
        // decides by distance.
        dragHelper.setMinVelocity(MIN_FLING_VELOCITY * density);
        // Drags are only tracked when they begin at the left edge.
        dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
    }

    public void setEnableGesture(boolean enable) {
        this.enable = enable;
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    /**
     * Slides the content out to the right; the activity is finished when it has left the screen.
     */
    public void scrollToFinish() {
        if (contentView == null) {
            return;
        }
        // Settling is advanced by computeScroll, and onViewPositionChanged finishes the activity
        // when the content reaches full width.
        dragHelper.smoothSlideViewTo(contentView, contentView.getWidth(), 0);
        invalidate();
    }

    /**
     * Moves the decor's content into this layout and puts this layout in its place.
     */
    public void attachToActivity(Activity activity) {
        this.activity = activity;
        // Reads the theme's window background resource; 0 means none is set.
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        int background = a.getResourceId(0, 0);
        a.recycle();

        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View decorChild = decor.getChildAt(0);
        // The window itself was made transparent, so the content carries the theme background.
        if (background != 0) {
            decorChild.setBackgroundResource(background);
        }
        // The child must leave the decor before it can be added here; this layout then takes its
        // place as the decor's child.
        decor.removeView(decorChild);
        addView(decorChild);
        contentView = decorChild;
        decor.addView(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!enable || contentView == null) {
            return false;
        }
        try {
            return dragHelper.shouldInterceptTouchEvent(event);
        } catch (ArrayIndexOutOfBoundsException e) {
            // ViewDragHelper can lose track of a pointer during multi-touch.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enable || contentView == null) {
            return false;
        }
        // Returning true keeps the later events of the gesture coming to this view.
        dragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        inLayout = true;
        if (contentView != null) {
            // Placed at contentLeft rather than at the layout bounds, from the top edge, at its
            // measured size.
            contentView.layout(contentLeft, 0, contentLeft + contentView.getMeasuredWidth(), contentView.getMeasuredHeight());
        }
        inLayout = false;
    }

    @Override
    public void requestLayout() {
        if (!inLayout) {
            super.requestLayout();
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean ret = super.drawChild(canvas, child, drawingTime);
        // Drawn only while a drag or settle is in progress.
        if (child == contentView && scrimOpacity > 0 && dragHelper.getViewDragState() != ViewDragHelper.STATE_IDLE) {
            // Darkens the strip the content has uncovered on its left.
            int alpha = (int) (((SCRIM_COLOR & 0xff000000) >>> 24) * scrimOpacity);
            // E.g. alpha 0x99 is 153, and at scrimOpacity 0.5 it becomes 76.
            int color = alpha << 24 | (SCRIM_COLOR & 0xffffff);
            canvas.save();
            canvas.clipRect(0, 0, child.getLeft(), getHeight());
            canvas.drawColor(color);
            canvas.restore();
        }
        return ret;
    }

    @Override
    public void computeScroll() {
        // The scrim fades as the content moves: 30% out gives opacity 0.7.
        scrimOpacity = 1 - scrollPercent;
        // Keeps the animation running frame by frame until the settle ends.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View view, int pointerId) {
            // Edge listeners hear every edge touch, even when no capture follows.
            boolean edge = dragHelper.isEdgeTouched(ViewDragHelper.EDGE_LEFT, pointerId);
            if (edge) {
                for (SwipeListener listener : listeners) {
                    listener.onEdgeTouch();
                }
            }
            return view == contentView && edge;
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            // Any nonzero range lets ViewDragHelper start a drag over clickable children that
            // would otherwise keep the touch.
            return 1;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            super.onViewPositionChanged(changedView, left, top, dx, dy);
            // E.g. width 1080 and left 540 give 0.5.
            scrollPercent = Math.abs((float) left / contentView.getWidth());
            contentLeft = left;
            invalidate();
            for (SwipeListener listener : listeners) {
                listener.onScrollChange(dragHelper.getViewDragState(), scrollPercent);
            }
            if (scrollPercent >= 1) {
                // Iterates over a copy so an onFinish handler may add or remove listeners.
                for (SwipeListener listener : new ArrayList<>(listeners)) {
                    listener.onFinish();
                }
                if (activity != null && !activity.isFinishing()) {
                    activity.finish();
                    // 0, 0 turns off the exit animation, since the content has already slid away.
                    activity.overridePendingTransition(0, 0);
                }
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            int childWidth = releasedChild.getWidth();
            // Any rightward fling finishes and any leftward fling returns; with no usable velocity
            // the content finishes only past 30% of the width, e.g. at 0.35.
            int left = xvel > 0 || (xvel == 0 && scrollPercent > SCROLL_THRESHOLD) ? childWidth : 0;
            dragHelper.settleCapturedViewAt(left, 0);
            invalidate();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // Keeps the content between its resting place and one width to the right.
            return Math.min(child.getWidth(), Math.max(left, 0));
        }

        @Override
        public void onViewDragStateChanged(int state) {
            super.onViewDragStateChanged(state);
            for (SwipeListener listener : listeners) {
                listener.onScrollStateChange(state);
            }
        }
    }

    /**
     * Told of the drag: its state, how far the content has moved, a touch on the edge, and the end
     * of a swipe that closes the screen.
     */
    public interface SwipeListener {
        void onScrollStateChange(int state);

        void onFinish();

        void onEdgeTouch();

        void onScrollChange(int state, float percent);
    }
}
