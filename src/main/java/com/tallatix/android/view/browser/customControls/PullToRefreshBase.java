/*
 * A vertical LinearLayout that puts a LoadingLayout header above a content view supplied by the
 * subclass, hides the header with negative top padding, and shows it by scrolling the whole layout
 * when the user drags down while the content is ready. onInterceptTouchEvent decides when a
 * downward drag starts. onTouchEvent then turns finger travel into a scroll offset through
 * handlePullMove, which moves the state between reset and pull-to-refresh around the header
 * height. Releasing past that height holds the header in view and calls onRefresh, and callers end
 * the cycle with onRefreshComplete. Animated scrolls are SmoothScroller frames posted on the
 * shared handler.
 */
package com.tallatix.android.view.browser.customControls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.util.AndroidRuntimeException;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import com.tallatix.android.common.log.ExceptionLogger;
import com.tallatix.xiangcunread.R;

/**
 * 下拉刷新控件基类
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
    // ===========================================================
    // Constants
    // ===========================================================

    public static final int MODE_PULL_FROM_START = 0x1;

    /**
     * The code compares modes with equality, not as bit masks. With this mode, canStartPull also
     * accepts isReadyForPullEnd, but a drag still only begins on a downward pull.
     */
    public static final int MODE_BOTH = 0x3;

    /**
     * Finger travel is divided by this to give the scroll offset, so a 300 px drag moves the
     * header 150 px.
     */
    private final static float FRICTION = 2.0f;

    // ===========================================================
    // Fields
    // ===========================================================
    private final static int STATE_RESET = 0;
    /**
     * Set once the pull offset exceeds headerHeight, so that releasing the finger starts a
     * refresh.
     */
    private final static int STATE_PULL_TO_REFRESH = 1;
    private final static int STATE_REFRESHING = 2;
    /**
     * Set only by refresh(). isRefreshing treats it the same as STATE_REFRESHING.
     */
    private final static int STATE_OVERSCROLL = 3;

    /**
     * The animation in flight, if any. smoothScrollTo cancels it before starting another.
     */
    private PullToRefreshBase<T>.SmoothScroller scroller;
    protected LoadingLayout headerLayout;
    private boolean isDragging = false;
    /**
     * Y of the touch-down. handlePullMove measures the pull from this value and not from lastY.
     */
    private float initialY;
    private float initialX;
    private float lastY;
    /**
     * Only MODE_PULL_FROM_START makes showHeaderForRefresh scroll to a negative offset and makes
     * handlePullMove update the header labels.
     */
    private int pullDirection;
    private int state = STATE_RESET;
    private int touchSlop;
    /**
     * Measured once in init. It is both the release threshold and the offset at which the header
     * rests while refreshing.
     */
    private int headerHeight;
    private int mode = MODE_PULL_FROM_START;
    private boolean pullEnabled = true;
    private boolean touchEnabled = true;
    private PageListener listener;
    protected T contentView;

    public PullToRefreshBase(Context context) {
        super(context);
        init(context, null);
    }

    /**
     * The mode is set before init, so the header is built for it. attrs is null here, so no styled
     * attribute can replace it.
     */
    public PullToRefreshBase(Context context, int mode) {
        super(context);
        this.mode = mode;
        init(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * 获取内容View
     */
    public final T getContentView() {
        return contentView;
    }

    public final boolean isTouchEnabled() {
        return touchEnabled;
    }

    /**
     * 刷新过程中是否拦截触摸事件
     */
    public final boolean isPullEnabled() {
        return pullEnabled;
    }

    public final void setPullEnabled(boolean b) {
        pullEnabled = b;
    }

    public final boolean isRefreshing() {
        return state == STATE_REFRESHING || state == STATE_OVERSCROLL;
    }

    public void setPullLabel(String s) {
        if (s != null) {
            headerLayout.setPullLabel(s);
        }
    }

    private boolean flag = false;

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    /**
     * Starts a refresh from code. The header scrolls into view, showHeaderForRefresh sets
     * REFRESHING, and that is then overwritten with OVERSCROLL. The listener gets onPrepare, not
     * onRefresh.
     */
    public final void refresh() {
        if (!isRefreshing()) {
            pullDirection = MODE_PULL_FROM_START;
            showHeaderForRefresh(true);
            state = STATE_OVERSCROLL;
            listener.onPrepare();
        }
    }

    /**
     * 刷新完成，重置header状态
     */
    public final void onRefreshComplete() {
        // Does nothing when the header is already reset, so repeated calls are harmless.
        if (state != STATE_RESET) {
            resetHeader();
        }
    }

    @Override
    public void setLongClickable(boolean flag) {
        // Forwards the flag to the content view. The container's own long-click setting is left
        // unchanged.
        getContentView().setLongClickable(flag);
    }

    /**
     * 设置Listener
     */
    public final void setListener(PageListener l) {
        this.listener = l;
    }

    /**
     * 设置是否响应触摸事件
     */
    public final void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    /**
     * 正在刷新时的label
     */
    public void setRefreshingLabel(String s) {
        if (headerLayout != null)
        headerLayout.setRefreshingLabel(s);
    }

    /**
     * 松开刷新时的label
     */
    public void setReleaseLabel(String s) {
        if (headerLayout != null)
            headerLayout.setReleaseLabel(s);
    }

    public void setLoadingLabel(String s) {
        if (headerLayout != null)
            headerLayout.setLoadingLabel(s);
    }

    // ===========================================================
    // Abstract Methods
    // ===========================================================

    /**
     * 是否满足header显示条件
     */
    protected abstract boolean isReadyForPullStart();

    /**
     * 同上
     */
    protected abstract boolean isReadyForPullEnd();

    /**
     * 创建contentView
     */
    protected abstract T createContentView(Context context, AttributeSet attrs);

    // ===========================================================
    // Methods
    // ===========================================================


    /**
     * 重置刷新状态
     */
    protected void resetHeader() {
        /*
        * 在非UI线程调用时会抛出异常，此时改为post到UI线程执行
        * */
        try {
        state = STATE_RESET;
        isDragging = false;

        if (null != headerLayout) {
            headerLayout.reset();
        }

        // Scrolling back to 0 puts the header behind the negative top padding again.
        smoothScrollTo(0);

        } catch (AndroidRuntimeException e) {
           try {
               // The posted Runnable repeats the same reset steps on the thread that owns the
               // view.
               post(new Runnable() {
                   @Override
                   public void run() {
                       state = STATE_RESET;
                       isDragging = false;

                       if (null != headerLayout) {
                           headerLayout.reset();
                       }

                       smoothScrollTo(0);
                   }
               });

           } catch (Exception e1) {
               e1.printStackTrace();
           }
        }
    }

    protected void showHeaderForRefresh(boolean smoothScroll) {
        state = STATE_REFRESHING;

        if (null != headerLayout) {
            headerLayout.refreshing();
        }

        if (smoothScroll) {
            // A negative target scrolls the content down by exactly the header height, so the
            // whole header is visible.
            smoothScrollTo(pullDirection == MODE_PULL_FROM_START ? -headerHeight : headerHeight);
        }
    }

    protected final void setHeaderScroll(int y) {
        scrollTo(0, y);
    }

    /**
     * A running scroller is cancelled first so that two animations never write scrollY at the same
     * time. If the view is already at y, nothing is posted.
     */
    private final void smoothScrollTo(int y) {
        if (null != scroller) {
            scroller.cancel();
        }

        if (getScrollY() != y) {
            scroller = new SmoothScroller(handler, getScrollY(), y);
            handler.post(scroller);
        }
    }

    /**
     * Created at construction, so it uses the looper of the thread that builds the view.
     */
    private final Handler handler = new Handler();

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled)
            return false;

        // While refreshing with pullEnabled, every touch is consumed, so the content cannot be
        // scrolled.
        if (isRefreshing() && pullEnabled == true) {
            return true;
        }

        // A touch-down that starts on a screen edge is left to other handlers.
        if (event.getAction() == MotionEvent.ACTION_DOWN && event.getEdgeFlags() != 0) {
            return false;
        }

        switch (event.getAction()) {

            case MotionEvent.ACTION_MOVE:
                if (isDragging) {
                    lastY = event.getY();
                    handlePullMove();
                    return true;
                }
                break;
            case MotionEvent.ACTION_DOWN:
                // Returning true keeps later move events coming to this view. initialX is reset
                // only in onInterceptTouchEvent.
                if (canStartPull()) {

                    // Like the UP branch, this call checks for a null listener.
                    if (listener != null) {
                        listener.onPrepare();
                    }

                    lastY = initialY = event.getY();

                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Cancel is handled like up, so a cancelled gesture past the threshold still
                // refreshes. Without a listener, the header springs back instead.
                if (isDragging) {
                    isDragging = false;
                    if (state == STATE_PULL_TO_REFRESH && listener != null) {
                        showHeaderForRefresh(true);
                        listener.onRefresh();
                    } else {
                        smoothScrollTo(0);
                        state = STATE_RESET;
                    }
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!touchEnabled)
            return false;

        // While refreshing, every event is taken from the content view and sent to onTouchEvent.
        if (isRefreshing() && pullEnabled) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // The gesture is over, so the next down must start the drag detection again.
                isDragging = false;
                return false;

            case MotionEvent.ACTION_MOVE:
                if (isDragging)
                    return true;

                if (canStartPull()) {
                    final float y = event.getY(), x = event.getX();
                    final float diff, oppositeDiff, absDiff;
                    // Vertical travel is measured from lastY and horizontal travel from initialX.
                    diff = y - lastY;
                    oppositeDiff = x - initialX;
                    absDiff = Math.abs(diff);
                    // The move must pass touchSlop and be more vertical than horizontal. For
                    // example, with a slop of 8, dy=+20 and dx=5 qualifies. An upward move
                    // (negative diff) never starts a drag.
                    if (absDiff > touchSlop && absDiff > Math.abs(oppositeDiff)) {
                        if ((mode == MODE_PULL_FROM_START || mode == MODE_BOTH)
                                && diff >= 0.0001f && isReadyForPullStart()) {
                            // handlePullMove still measures from initialY, so the slop distance
                            // already travelled counts toward the pull.
                            lastY = y;
                            isDragging = true;
                            if (mode == MODE_BOTH) {
                                pullDirection = MODE_PULL_FROM_START;
                            }
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_DOWN:
                if (canStartPull()) {
                    lastY = initialY = event.getY();
                    initialX = event.getX();
                    isDragging = false;
                    if (listener != null) {
                        listener.onPrepare();
                    }

                }
                break;
        }
        // Once this returns true, the rest of the gesture goes to onTouchEvent.
        return isDragging;
    }

    /**
     * 将contentView加入view
     */
    protected void attachContentView(Context context, T contentView) {
        // Height 0 with weight 1 makes the content fill all the space below the header.
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0, 1);
        addView(contentView, lp);
    }

    protected final int getPullDirection() {
        return pullDirection;
    }

    protected final LoadingLayout getHeaderLayout() {
        return headerLayout;
    }

    protected final int getHeaderHeight() {
        return headerHeight;
    }

    protected final int getMode() {
        return mode;
    }

    /**
     * Only downward travel counts, because min(diff, 0) drops upward movement. Example with
     * headerHeight 120: initialY 100 and lastY 400 give diff -300, so the offset is -150. Since
     * 150 > 120, the state becomes PULL_TO_REFRESH with the release label. Moving back to lastY
     * 300 gives -100, which returns the state to RESET with the pull label.
     */
    private boolean handlePullMove() {
        boolean b = false;
        int scrollY = getScrollY();
        int direction = pullDirection;
        float initialMotionValue, lastMotionValue;
        initialMotionValue = initialY;
        lastMotionValue = lastY;
        final float diff = initialMotionValue - lastMotionValue;
        final int newScrollValue = Math.round(Math.min(diff, 0.0f) / FRICTION);

        setHeaderScroll(newScrollValue);

        if (newScrollValue != 0) {
            if (state == STATE_RESET && headerHeight < Math.abs(newScrollValue)) {
                state = STATE_PULL_TO_REFRESH;
                if (pullDirection == MODE_PULL_FROM_START) {
                    headerLayout.releaseToRefresh();
                }
                b = true;
            } else if (state == STATE_PULL_TO_REFRESH && headerHeight >= Math.abs(newScrollValue)) {
                state = STATE_RESET;
                if (pullDirection == MODE_PULL_FROM_START) {
                    headerLayout.pullToRefresh();
                }
                b = true;
            }
        }

        // Returns true when the state changed or the scroll position moved.
        return b || scrollY != newScrollValue;
    }


    /**
     * Any other mode value returns false, so no pull can start.
     */
    private final boolean canStartPull() {

        switch (mode) {
            case MODE_PULL_FROM_START:
                return isReadyForPullStart();
            case MODE_BOTH:
                return isReadyForPullEnd() || isReadyForPullStart();

            default:
                return false;

        }
    }

    /**
     * The order matters. The mode is read from the attributes before the content and header are
     * built. The content view is added first, and the header is then inserted at index 0 so it
     * sits above. Any exception is logged, which can leave the view only partly built.
     */
    private void init(Context context, AttributeSet attrs) {
        try {
            setOrientation(VERTICAL);
            touchSlop = ViewConfiguration.getTouchSlop();
            // 样式属性下标: 0 内容背景, 1 控件背景, 2 文字颜色, 3 模式
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Z);

            if (a.hasValue(3)) {
                mode = a.getInteger(3, MODE_PULL_FROM_START);
            }
            contentView = createContentView(context, attrs);

            attachContentView(context, contentView);
            final String pullLabel = context.getString(R.string.pull_to_refresh_pull_label);
            final String refreshingLabel = context
                    .getString(R.string.pull_to_refresh_refreshing_label);
            final String releaseLabel = context.getString(R.string.pull_to_refresh_release_label);

            if (mode == MODE_PULL_FROM_START || mode == MODE_BOTH) {
                headerLayout = new LoadingLayout(context, MODE_PULL_FROM_START, releaseLabel, pullLabel, refreshingLabel);
                addView(headerLayout, 0, new LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                // The header is measured before layout so its height is known for the padding and
                // the threshold.
                measureHeader(headerLayout);
                headerHeight = headerLayout.getMeasuredHeight();
            }

            if (a.hasValue(2)) {
                /** loading view 文字颜色 */
                final int c = a.getColor(2, Color.BLACK);
                if (null != headerLayout)
                    headerLayout.setTextColor(c);
            }

            if (a.hasValue(1)) {
                /** 控件背景 */
                int bgResId = a.getResourceId(
                        1,
                        -1);
                setBackgroundResource(bgResId);

            }

            if (a.hasValue(0)) {
                /** content view 背景 */
                int bgResId = a.getResourceId(
                        0,
                        -1);
                contentView.setBackgroundResource(bgResId);
            }

            // Recycled only after the last attribute read.
            a.recycle();

            if (mode != MODE_BOTH) {
            // Negative top padding hides the header above the visible area. MODE_BOTH adds no
            // footer, so its bottom is not padded either.
            setPadding(0, -headerHeight, 0, 0);
            } else {
                setPadding(0, -headerHeight, 0, 0);
            }

            if (mode != MODE_BOTH) {
                // In MODE_BOTH, pullDirection stays 0 until an intercepted drag sets it.
                pullDirection = mode;
            }
        } catch (Exception e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
        }
    }

    /**
     * Measures the header outside layout. A positive fixed height is measured exactly.
     * WRAP_CONTENT and FILL_PARENT are negative constants, so they fall through to UNSPECIFIED and
     * the header gets its natural height.
     */
    private void measureHeader(View child) {
        final ViewGroup.LayoutParams lp = child.getLayoutParams();
        final ViewGroup.LayoutParams actualLp;
        if (lp != null) {
            actualLp = lp;
        } else {
            actualLp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        final int lpWidth = actualLp.width;
        final int widthMeasureSpec = ViewGroup.getChildMeasureSpec(0, 0, lpWidth);
        final int heightMeasureSpec;

        if (actualLp.height > 0) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(actualLp.height, MeasureSpec.EXACTLY);
        } else {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }

        child.measure(widthMeasureSpec, heightMeasureSpec);
    }

    // ===========================================================
    // Inner, Anonymous Classes, and Enumerations
    // ===========================================================

    private final class SmoothScroller implements Runnable {

        /**
         * Length of one scroll animation, in milliseconds.
         */
        static final int DURATION = 190;

        /**
         * Integer division gives 16 ms between frames.
         */
        static final int FRAME_DELAY = 1000 / 60;

        static final int MICROSEC_ONESECOND = 1000;


        private final Interpolator interpolator;

        private final int toY;

        private final int fromY;

        private final Handler handler;

        private boolean running = true;

        private long startTime = -1;

        /**
         * Stays -1 until the first frame is computed. The first run only records startTime and
         * posts again.
         */
        private int currentY = -1;

        public SmoothScroller(Handler handler, int fromY, int toY) {
            this.handler = handler;
            this.fromY = fromY;
            this.toY = toY;
            this.interpolator = new AccelerateDecelerateInterpolator();
        }

        @Override
        public void run() {

            /**
             * Only set startTime if this is the first time we're starting,
             * else actually calculate the Y delta
             */
            if (startTime == -1) {
                startTime = System.currentTimeMillis();
            } else {

                /**
                 * We do do all calculations in long to reduce software float
                 * calculations. We use 1000 as it gives us good accuracy and
                 * small rounding errors
                 */
                long normalizedTime = (MICROSEC_ONESECOND * (System.currentTimeMillis() - startTime)) / DURATION;
                // Clamping to 1000 makes the last frame land exactly on toY, and the loop then
                // stops.
                normalizedTime = Math.max(Math.min(normalizedTime, MICROSEC_ONESECOND), 0);

                // Example: 95 ms after the start, normalizedTime is 1000*95/190 = 500. The
                // interpolator gives 0.5 at the midpoint, so scrolling from -120 to 0 gives deltaY
                // -60 and currentY -60.
                final int deltaY = Math.round((fromY - toY)
                        * interpolator.getInterpolation(normalizedTime / ((float) MICROSEC_ONESECOND)));
                currentY = fromY - deltaY;
                setHeaderScroll(currentY);
            }

            // If we're not at the target Y, keep going...
            if (running && toY != currentY) {
                handler.postDelayed(this, FRAME_DELAY);
            }
        }

        /**
         * Clearing running also stops a run that is already executing from posting itself again.
         */
        public void cancel() {
            this.running = false;
            this.handler.removeCallbacks(this);
        }
    }
}
