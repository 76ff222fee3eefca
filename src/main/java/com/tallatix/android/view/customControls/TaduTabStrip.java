/*
 * Draws a tab row for a ViewPager. setViewPager registers a page-change listener and builds one
 * TextView per adapter page in a LinearLayout inside this horizontal scroll view. During a swipe,
 * the listener records the page and offset, scrolls the row to centre that tab, and asks for a
 * redraw so onDraw can place the underline between the tab and the next one. Selecting a page
 * recolours the tabs. Each event is also passed on to the listener given to
 * setOnPageChangeListener. Tabs are built only inside setViewPager, so the pager needs its adapter
 * before that call.
 */
package com.tallatix.android.view.customControls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallatix.xiangcunread.R;

/**
 * 页签栏 over a ViewPager: one tab per page titled by the adapter, a line under the page in front
 * that follows the swipe, and a tap on a tab turns to its page. Tabs share the width when they fit.
 */
public class TaduTabStrip extends HorizontalScrollView {
    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int indicatorHeight;
    private final int selectedColor;
    private final int normalColor;
    private ViewPager pager;
    /**
     * May be set before or after setViewPager, since it is read on each event.
     */
    private ViewPager.OnPageChangeListener delegateListener;
    /**
     * The left page of the swipe and the fraction from 0 to 1 toward the next page, as ViewPager
     * reports them; onDraw reads both.
     */
    private int currentPosition;
    private float currentOffset;

    public TaduTabStrip(Context context) {
        this(context, null);
    }

    public TaduTabStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TaduTabStrip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Stretches the container to the strip's width when the tabs are narrower, so the weighted
        // tabs can split that width.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        // Makes sure onDraw runs, because that is where the underline is drawn.
        setWillNotDraw(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // 2 dp in pixels, truncated: at density 3.0 this is 6 px, and at 1.5 it is 3 px.
        indicatorHeight = (int) (2 * getResources().getDisplayMetrics().density);
        selectedColor = ContextCompat.getColor(context, R.color.comm_color);
        normalColor = ContextCompat.getColor(context, R.color.comm_text_h1_color);
        indicatorPaint.setColor(selectedColor);
    }

    public void setViewPager(ViewPager viewPager) {
        pager = viewPager;
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // For example, position 1 with offset 0.5 means the pages are halfway between tab
                // 1 and tab 2.
                currentPosition = position;
                currentOffset = positionOffset;
                scrollToTab(position, positionOffset);
                invalidate();
                if (delegateListener != null) {
                    delegateListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                updateTabColors(position);
                if (delegateListener != null) {
                    delegateListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (delegateListener != null) {
                    delegateListener.onPageScrollStateChanged(state);
                }
            }
        });
        // Builds the tabs at once from the adapter the pager holds now.
        notifyDataSetChanged();
    }

    /**
     * Also told of the pager's page changes.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        delegateListener = listener;
    }

    private void notifyDataSetChanged() {
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        // Without an adapter no tabs are made, and onDraw then finds no child and draws no line.
        int count = adapter == null ? 0 : adapter.getCount();
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < count; i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tab.setPadding(padding, 0, padding, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        // Sets the position from the pager, so colours and underline match its page before any
        // scroll event arrives.
        currentPosition = pager.getCurrentItem();
        updateTabColors(currentPosition);
    }

    private void updateTabColors(int selected) {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            ((TextView) tabsContainer.getChildAt(i)).setTextColor(i == selected ? selectedColor : normalColor);
        }
    }

    private void scrollToTab(int position, float offset) {
        View tab = tabsContainer.getChildAt(position);
        if (tab == null) {
            return;
        }
        // Centres the moving point of the tab. With left 300, width 100, offset 0.5 and a strip
        // 400 wide: 300 + 50 - 150 = 200. A negative result is raised to 0; HorizontalScrollView's
        // scrollTo limits the right end.
        int target = tab.getLeft() + (int) (offset * tab.getWidth()) - (getWidth() - tab.getWidth()) / 2;
        scrollTo(Math.max(0, target), 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View tab = tabsContainer.getChildAt(currentPosition);
        if (tab == null) {
            return;
        }
        float left = tab.getLeft();
        float right = tab.getRight();
        View next = tabsContainer.getChildAt(currentPosition + 1);
        // On the last tab there is no next view, so the line stays under it.
        if (next != null && currentOffset > 0) {
            // The line slides toward the next tab as the pages move.
            left += (next.getLeft() - left) * currentOffset;
            // With a tab at 0..100, the next at 100..250 and offset 0.4, the line runs from 40 to
            // 160.
            right += (next.getRight() - right) * currentOffset;
        }
        int height = getHeight();
        // The bar is indicatorHeight tall and sits along the strip's bottom edge.
        canvas.drawRect(left, height - indicatorHeight, right, height, indicatorPaint);
    }
}
