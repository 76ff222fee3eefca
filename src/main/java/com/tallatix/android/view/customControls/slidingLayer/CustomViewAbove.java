package com.tallatix.android.view.customControls.slidingLayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * The layer above the sliding menu: it holds the screen's content and is dragged aside to uncover
 * the menu lying behind it. The uncovered part is dimmed by the fade degree while the menu is not
 * fully open.
 */
public class CustomViewAbove extends ViewGroup {
    private static final int MAX_SETTLE_DURATION = 600; // ms
    private static final int MIN_DISTANCE_FOR_FLING = 25; // dp
    private static final int MARGIN_THRESHOLD = 48; // dp

    private static final Interpolator INTERPOLATOR = new Interpolator() {
        @Override
        public float getInterpolation(float t) {
            t -= 1.0f;
            return t * t * t * t * t + 1.0f;
        }
    };

    private View content;
    private final Scroller scroller;
    private VelocityTracker velocityTracker;
    private final int touchSlop;
    private final int minimumVelocity;
    private final int maximumVelocity;
    private final int flingDistance;
    private final int marginThreshold;

    private int mode = SlidingMenu.LEFT;
    private int touchMode = SlidingMenu.TOUCHMODE_MARGIN;
    private int behindWidth;
    private float fadeDegree;
    private final Paint fadePaint = new Paint();
    private boolean enabled = true;

    private boolean menuShowing;
    private boolean beingDragged;
    private boolean unableToDrag;
    private boolean scrolling;
    private float initialMotionX;
    private float lastMotionX;
    private float lastMotionY;

    private OnSlideListener slideListener;
    private SlidingMenu.OnOpenListener openListener;
    private SlidingMenu.OnCloseListener closeListener;

    public CustomViewAbove(Context context) {
        this(context, null);
    }

    public CustomViewAbove(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomViewAbove(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        scroller = new Scroller(context, INTERPOLATOR);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minimumVelocity = configuration.getScaledMinimumFlingVelocity();
        maximumVelocity = configuration.getScaledMaximumFlingVelocity();
        float density = context.getResources().getDisplayMetrics().density;
        flingDistance = (int) (MIN_DISTANCE_FOR_FLING * density);
        marginThreshold = (int) (MARGIN_THRESHOLD * density);
        fadePaint.setColor(Color.BLACK);
    }

    public void setContent(View view) {
        if (content != null) {
            removeView(content);
        }
        content = view;
        addView(content);
    }

    void setMode(int mode) {
        this.mode = mode;
    }

    void setTouchMode(int touchMode) {
        this.touchMode = touchMode;
    }

    void setBehindWidth(int behindWidth) {
        this.behindWidth = behindWidth;
        if (menuShowing) {
            scrollTo(getMenuX(), 0);
        }
    }

    void setFadeDegree(float fadeDegree) {
        this.fadeDegree = fadeDegree;
    }

    void setSlidingEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setOnSlideListener(OnSlideListener listener) {
        slideListener = listener;
    }

    void setOnOpenListener(SlidingMenu.OnOpenListener listener) {
        openListener = listener;
    }

    void setOnCloseListener(SlidingMenu.OnCloseListener listener) {
        closeListener = listener;
    }

    boolean isMenuShowing() {
        return menuShowing;
    }

    /**
     * Scroll position at which the menu is fully shown: the content moves right for a left menu.
     */
    private int getMenuX() {
        return mode == SlidingMenu.RIGHT ? behindWidth : -behindWidth;
    }

    /**
     * Moves the content to the open or closed position, animated or at once.
     */
    void setMenuShowing(boolean show, boolean smooth) {
        int x = show ? getMenuX() : 0;
        if (smooth) {
            smoothScrollTo(x, 0);
        } else {
            scroller.abortAnimation();
            scrollTo(x, 0);
            completeScroll();
        }
    }

    private void smoothScrollTo(int x, int velocity) {
        int sx = getScrollX();
        int dx = x - sx;
        if (dx == 0) {
            completeScroll();
            return;
        }
        scrolling = true;
        int duration;
        velocity = Math.abs(velocity);
        if (velocity > 0) {
            duration = 4 * Math.round(1000 * Math.abs((float) dx / velocity));
        } else {
            duration = (int) ((Math.abs(dx) / (float) Math.max(behindWidth, 1) + 1) * 100);
        }
        duration = Math.min(duration, MAX_SETTLE_DURATION);
        scroller.startScroll(sx, 0, dx, 0, duration);
        invalidate();
    }

    /**
     * Ends a settle and tells the listeners when the menu changed between shown and hidden.
     */
    private void completeScroll() {
        scrolling = false;
        boolean showing = getScrollX() != 0;
        if (showing != menuShowing) {
            menuShowing = showing;
            if (showing) {
                if (openListener != null) {
                    openListener.onOpen();
                }
            } else if (closeListener != null) {
                closeListener.onClose();
            }
        }
    }

    @Override
    public void computeScroll() {
        if (!scroller.isFinished() && scroller.computeScrollOffset()) {
            int x = scroller.getCurrX();
            if (x != getScrollX()) {
                scrollTo(x, 0);
            }
            invalidate();
            return;
        }
        if (scrolling) {
            completeScroll();
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (slideListener != null) {
            // Pixels the menu is still covered by: the behind width when closed, 0 when open.
            slideListener.onSlide(behindWidth - Math.abs(l));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        if (content != null) {
            content.measure(getChildMeasureSpec(widthMeasureSpec, 0, width),
                    getChildMeasureSpec(heightMeasureSpec, 0, height));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (content != null) {
            content.layout(0, 0, r - l, b - t);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        scroller.abortAnimation();
        scrollTo(menuShowing ? getMenuX() : 0, 0);
    }

    private boolean inContent(float x) {
        // x is in this view's coordinates; the content sits at -scrollX.
        float left = -getScrollX();
        return x >= left && x <= left + getWidth();
    }

    private boolean canStartDrag(float x) {
        if (menuShowing) {
            return inContent(x);
        }
        switch (touchMode) {
            case SlidingMenu.TOUCHMODE_FULLSCREEN:
                return true;
            case SlidingMenu.TOUCHMODE_NONE:
                return false;
            default:
                return mode == SlidingMenu.RIGHT ? x >= getWidth() - marginThreshold : x <= marginThreshold;
        }
    }

    /**
     * True when a horizontal move of dx goes the way that opens the closed menu or closes the open
     * one.
     */
    private boolean isAllowedDirection(float dx) {
        boolean opens = mode == SlidingMenu.RIGHT ? dx < 0 : dx > 0;
        return menuShowing != opens;
    }

    /**
     * Whether a view under (x, y), in v's coordinates, can itself scroll sideways by dx, such as a
     * pager that is not on its first page; then the drag is left to it.
     */
    private boolean canScroll(View v, int dx, int x, int y) {
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            int scrollX = v.getScrollX();
            int scrollY = v.getScrollY();
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (child.getVisibility() == View.VISIBLE
                        && x + scrollX >= child.getLeft() && x + scrollX < child.getRight()
                        && y + scrollY >= child.getTop() && y + scrollY < child.getBottom()
                        && canScroll(child, dx, x + scrollX - child.getLeft(), y + scrollY - child.getTop())) {
                    return true;
                }
            }
        }
        return v.canScrollHorizontally(-dx);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!enabled) {
            return false;
        }
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            endDrag();
            return false;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                initialMotionX = lastMotionX = ev.getX();
                lastMotionY = ev.getY();
                unableToDrag = !canStartDrag(ev.getX());
                if (menuShowing && inContent(ev.getX())) {
                    // A touch on the uncovered content while the menu is open belongs to the menu.
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (unableToDrag) {
                    break;
                }
                float x = ev.getX();
                float dx = x - lastMotionX;
                float dy = Math.abs(ev.getY() - lastMotionY);
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > dy && isAllowedDirection(dx)
                        && !(content != null && canScroll(content, (int) dx, (int) (x + getScrollX()), (int) ev.getY()))) {
                    beingDragged = true;
                    lastMotionX = x;
                    getParent().requestDisallowInterceptTouchEvent(true);
                } else if (dy > touchSlop) {
                    unableToDrag = true;
                }
                break;
            default:
                break;
        }
        if (beingDragged) {
            obtainVelocityTracker().addMovement(ev);
        }
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!enabled) {
            return false;
        }
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && !beingDragged && !(menuShowing && inContent(ev.getX()))) {
            if (!canStartDrag(ev.getX())) {
                return false;
            }
        }
        obtainVelocityTracker().addMovement(ev);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                scroller.abortAnimation();
                initialMotionX = lastMotionX = ev.getX();
                lastMotionY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float x = ev.getX();
                if (!beingDragged) {
                    float dx = x - lastMotionX;
                    if (Math.abs(dx) > touchSlop && isAllowedDirection(dx)) {
                        beingDragged = true;
                        lastMotionX = x;
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (beingDragged) {
                    float delta = lastMotionX - x;
                    lastMotionX = x;
                    int target = (int) (getScrollX() + delta);
                    int menuX = getMenuX();
                    int min = Math.min(0, menuX);
                    int max = Math.max(0, menuX);
                    scrollTo(Math.max(min, Math.min(max, target)), 0);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (beingDragged) {
                    VelocityTracker tracker = velocityTracker;
                    tracker.computeCurrentVelocity(1000, maximumVelocity);
                    int velocity = (int) tracker.getXVelocity();
                    float totalDelta = ev.getX() - initialMotionX;
                    boolean open;
                    if (Math.abs(totalDelta) > flingDistance && Math.abs(velocity) > minimumVelocity) {
                        open = mode == SlidingMenu.RIGHT ? velocity < 0 : velocity > 0;
                    } else {
                        open = Math.abs(getScrollX()) > behindWidth / 2;
                    }
                    smoothScrollTo(open ? getMenuX() : 0, velocity);
                } else if (menuShowing && inContent(ev.getX())) {
                    // A tap on the uncovered content closes the menu.
                    smoothScrollTo(0, 0);
                }
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (beingDragged) {
                    smoothScrollTo(menuShowing ? getMenuX() : 0, 0);
                }
                endDrag();
                break;
            default:
                break;
        }
        return true;
    }

    private VelocityTracker obtainVelocityTracker() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        return velocityTracker;
    }

    private void endDrag() {
        beingDragged = false;
        unableToDrag = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int scrollX = getScrollX();
        if (fadeDegree > 0 && scrollX != 0 && behindWidth > 0) {
            // Dims the uncovered menu, fully by fadeDegree at the start and not at all when open.
            float openPercent = Math.abs(scrollX) / (float) behindWidth;
            fadePaint.setAlpha((int) (fadeDegree * 255 * (1 - openPercent)));
            int width = getWidth();
            if (mode == SlidingMenu.RIGHT) {
                canvas.drawRect(width, 0, width + behindWidth, getHeight(), fadePaint);
            } else {
                canvas.drawRect(-behindWidth, 0, 0, getHeight(), fadePaint);
            }
        }
    }

    /**
     * Told while the content slides, with the distance by which the menu is still covered.
     */
    public interface OnSlideListener {
        void onSlide(float offset);
    }
}
