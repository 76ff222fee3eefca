package com.tallatix.android.view.customControls.slidingLayer;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * A menu lying behind the screen's content; dragging the content aside (or showMenu) uncovers it.
 */
public class SlidingMenu extends RelativeLayout {
    public static final int LEFT = 0;
    public static final int RIGHT = 1;

    /**
     * The content can be dragged from its edge only.
     */
    public static final int TOUCHMODE_MARGIN = 0;
    /**
     * The content can be dragged from anywhere.
     */
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    private final FrameLayout viewBehind;
    private final CustomViewAbove viewAbove;
    private OnInsetsListener insetsListener;

    public SlidingMenu(Context context) {
        this(context, null);
    }

    public SlidingMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        viewBehind = new FrameLayout(context);
        addView(viewBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        viewAbove = new CustomViewAbove(context);
        addView(viewAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The screen's content, lying above the menu.
     */
    public void setContent(View view) {
        viewAbove.setContent(view);
    }

    /**
     * The menu's view, lying behind the content.
     */
    public void setMenu(View view) {
        viewBehind.removeAllViews();
        viewBehind.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setBehindWidth(int width) {
        LayoutParams params = (LayoutParams) viewBehind.getLayoutParams();
        params.width = width;
        viewBehind.setLayoutParams(params);
        viewAbove.setBehindWidth(width);
    }

    /**
     * LEFT puts the menu at the left edge, RIGHT at the right edge.
     */
    public void setMode(int mode) {
        if (mode != LEFT && mode != RIGHT) {
            throw new IllegalStateException("SlidingMenu mode must be LEFT or RIGHT");
        }
        LayoutParams params = (LayoutParams) viewBehind.getLayoutParams();
        params.addRule(mode == RIGHT ? ALIGN_PARENT_RIGHT : ALIGN_PARENT_LEFT);
        params.removeRule(mode == RIGHT ? ALIGN_PARENT_LEFT : ALIGN_PARENT_RIGHT);
        viewBehind.setLayoutParams(params);
        viewAbove.setMode(mode);
    }

    /**
     * Where the content can be dragged from: TOUCHMODE_MARGIN, TOUCHMODE_FULLSCREEN or
     * TOUCHMODE_NONE.
     */
    public void setTouchModeAbove(int touchMode) {
        viewAbove.setTouchMode(touchMode);
    }

    /**
     * How dark the uncovered menu starts, from 0 (not dimmed) to 1 (black).
     */
    public void setFadeDegree(float degree) {
        if (degree > 1.0f || degree < 0.0f) {
            throw new IllegalStateException("The FadeDegree must be between 0.0f and 1.0f");
        }
        viewAbove.setFadeDegree(degree);
    }

    public void setSlidingEnabled(boolean enabled) {
        viewAbove.setSlidingEnabled(enabled);
    }

    public void setOnSlideListener(CustomViewAbove.OnSlideListener listener) {
        viewAbove.setOnSlideListener(listener);
    }

    public void setOnOpenListener(OnOpenListener listener) {
        viewAbove.setOnOpenListener(listener);
    }

    public void setOnCloseListener(OnCloseListener listener) {
        viewAbove.setOnCloseListener(listener);
    }

    public void setOnInsetsListener(OnInsetsListener listener) {
        insetsListener = listener;
    }

    public boolean isMenuShowing() {
        return viewAbove.isMenuShowing();
    }

    public void showMenu() {
        viewAbove.setMenuShowing(true, true);
    }

    public void showContent() {
        viewAbove.setMenuShowing(false, true);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The window's insets are handed to the listener, which pads the content and the menu
        // itself, so the screen can draw under the status bar.
        if (insetsListener != null) {
            insetsListener.onInsetsChanged(insets);
            return true;
        }
        return super.fitSystemWindows(insets);
    }

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnCloseListener {
        void onClose();
    }

    public interface OnInsetsListener {
        void onInsetsChanged(Rect insets);
    }
}
