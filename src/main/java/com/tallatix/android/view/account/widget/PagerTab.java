/*
 * Draws a tab strip for a ViewPager. setViewPager registers an internal page listener and builds
 * one equal-width FrameLayout tab per adapter page, each holding a title and a hidden dot. The
 * internal listener keeps selectedPosition, scrollPosition and scrollOffset in step with the
 * pager, recolors titles on selection, redraws, and forwards each event to the optional outside
 * listener. dispatchDraw reads the scroll state to paint the indicator under the tabs, sliding it
 * between neighbouring tabs as pages move. buildTabs runs only from setViewPager, so the tabs
 * reflect the adapter as it was at that call.
 */
package com.tallatix.android.view.account.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * ViewPager 的页签栏：每页一个等宽页签（标题取自适配器的 getPageTitle），选中页签用选中色，
 * 下方指示条随页面滑动；每个页签右上角可显示红点。
 */
public class PagerTab extends LinearLayout {
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * titles and redDots are parallel lists indexed by tab position. They are refilled together in
     * buildTabs; titles drive recoloring and redDots the dot setters.
     */
    private final List<TextView> titles = new ArrayList<>();
    private final List<View> redDots = new ArrayList<>();
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Height of the indicator bar: 2dp in pixels, fixed at construction.
     */
    private final int indicatorHeight;
    private int selectedColor = 0xFFF75F1D;
    private int normalColor = 0xFF222222;
    /**
     * selectedPosition decides the title colors. scrollPosition and scrollOffset, which runs from
     * 0 to 1 toward the next page, decide where the indicator is drawn.
     */
    private int selectedPosition = 0;
    private int scrollPosition = 0;
    private float scrollOffset = 0f;

    private final ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Stores the drag state and redraws, so the indicator follows the pages on every
            // scroll callback.
            scrollPosition = position;
            scrollOffset = positionOffset;
            invalidate();
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            selectedPosition = position;
            // Resets the scroll state so the indicator sits fully under the newly selected tab.
            scrollPosition = position;
            scrollOffset = 0f;
            updateTitleColors();
            invalidate();
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }
    };

    public PagerTab(Context context) {
        this(context, null);
    }

    public PagerTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
        indicatorHeight = dp(2);
        // The indicator starts in the default selected color. setTabTextColors does not change it;
        // only setIndicatorColor does.
        indicatorPaint.setColor(selectedColor);
    }

    /**
     * @param selectedColor 选中页签的文字颜色
     * @param normalColor   其他页签的文字颜色
     */
    public void setTabTextColors(int selectedColor, int normalColor) {
        this.selectedColor = selectedColor;
        this.normalColor = normalColor;
        // Applied at once to the tabs already built.
        updateTitleColors();
    }

    public void setIndicatorColor(int color) {
        indicatorPaint.setColor(color);
        invalidate();
    }

    /**
     * 按 ViewPager 当前的适配器建立页签。适配器须已设置。
     */
    public void setViewPager(ViewPager pager) {
        // Detaches from the previous pager so its scrolling no longer moves this strip.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pagerListener);
        }
        viewPager = pager;
        // A null pager throws NullPointerException here.
        viewPager.addOnPageChangeListener(pagerListener);
        // With no adapter set yet, buildTabs creates zero tabs.
        buildTabs();
    }

    /**
     * 页面切换事件在页签自身处理后转给此监听
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void showRedDots() {
        for (int i = 0; i < redDots.size(); i++) {
            setTabRedDot(i, true);
        }
    }

    public void hideRedDots() {
        for (int i = 0; i < redDots.size(); i++) {
            setTabRedDot(i, false);
        }
    }

    /**
     * Convenience setters for positions 0, 1 and 2. When the strip has fewer tabs, they do nothing
     * because of the range check in setTabRedDot.
     */
    public void setFirstTabMark(boolean show) {
        setTabRedDot(0, show);
    }

    public void setSecondTabMark(boolean show) {
        setTabRedDot(1, show);
    }

    public void setThirdTabMark(boolean show) {
        setTabRedDot(2, show);
    }

    /**
     * 位置超出页签范围时不做处理
     */
    public void setTabRedDot(int position, boolean show) {
        if (position < 0 || position >= redDots.size()) {
            return;
        }
        redDots.get(position).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void buildTabs() {
        // Starts from empty so that repeated setViewPager calls neither stack old tabs nor leave
        // stale entries in titles and redDots.
        removeAllViews();
        titles.clear();
        redDots.clear();
        PagerAdapter adapter = viewPager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            // Copied into a final local so the click listener jumps to its own tab's page.
            final int position = i;
            FrameLayout tab = new FrameLayout(getContext());
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });

            TextView title = new TextView(getContext());
            title.setText(adapter.getPageTitle(i));
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            title.setGravity(Gravity.CENTER);
            title.setPadding(dp(8), dp(12), dp(8), dp(12));
            tab.addView(title, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

            View dot = new View(getContext());
            GradientDrawable dotShape = new GradientDrawable();
            dotShape.setShape(GradientDrawable.OVAL);
            dotShape.setColor(0xFFF44336);
            dot.setBackgroundDrawable(dotShape);
            dot.setVisibility(View.GONE);
            // A 7dp circle pinned to the tab's top-right corner, 8dp down from the top and 16dp in
            // from the right edge.
            FrameLayout.LayoutParams dotParams = new FrameLayout.LayoutParams(dp(7), dp(7), Gravity.TOP | Gravity.RIGHT);
            dotParams.topMargin = dp(8);
            dotParams.rightMargin = dp(16);
            tab.addView(dot, dotParams);

            // Zero width with weight 1 gives every tab an equal share of the strip, for example
            // 360px each for 3 tabs on 1080px.
            addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            titles.add(title);
            redDots.add(dot);
        }
        // Uses the pager's current page, so colors and indicator match even when the pager is not
        // on page 0.
        selectedPosition = viewPager.getCurrentItem();
        scrollPosition = selectedPosition;
        scrollOffset = 0f;
        updateTitleColors();
        invalidate();
    }

    private void updateTitleColors() {
        for (int i = 0; i < titles.size(); i++) {
            titles.get(i).setTextColor(i == selectedPosition ? selectedColor : normalColor);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Nothing is drawn when there are no tabs or the position lies past the last tab.
        if (scrollPosition < 0 || scrollPosition >= getChildCount()) {
            return;
        }
        // The bar sits under the middle half of the tab and moves toward the next tab while the
        // pages scroll.
        View current = getChildAt(scrollPosition);
        float left = current.getLeft();
        float right = current.getRight();
        if (scrollOffset > 0f && scrollPosition + 1 < getChildCount()) {
            View next = getChildAt(scrollPosition + 1);
            // Linear blend toward the next tab. With tabs at 0–360 and 360–720 and an offset of
            // 0.5, the bar spans 180–540 before the inset.
            left += (next.getLeft() - left) * scrollOffset;
            right += (next.getRight() - right) * scrollOffset;
        }
        // A quarter of the width is cut from each side, so the bar covers the middle half: 180–540
        // becomes 270–450.
        float inset = (right - left) / 4f;
        // Drawn after the children, along the bottom edge and over them.
        canvas.drawRect(left + inset, getHeight() - indicatorHeight, right - inset, getHeight(), indicatorPaint);
    }

    private int dp(float value) {
        // The cast truncates, so 2dp at density 1.5 gives 3px and 7dp gives 10px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
