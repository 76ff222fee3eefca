/*
 * Keeps a row of tab views in sync with a ViewPager. setViewPager builds one tab per adapter page
 * inside TabStrip and subscribes an InternalPageChangeListener to the pager. While the pager
 * scrolls, the listener moves TabStrip's indicator and scrolls the row so the selected tab sits
 * near the centre. On selection it restyles each tab's selected state, text scale and weight. The
 * layout, even-distribution and visible-count setters only affect tabs built or measured
 * afterwards, and pager events are forwarded to an optional outside listener.
 */
package com.tallatix.android.view.bookstore.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * ViewPager 上方的页签栏：每页一个页签（标题取自 adapter），选中页下方画指示线并随滑动移动，
 * 点页签翻到该页。可用自定义的页签布局，可设一屏显示几个页签、未选中页签文字的缩放和选中加粗。
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private final TabStrip tabStrip;
    /**
     * 0 means no custom layout, so populateTabStrip builds plain TextView tabs.
     */
    private int tabViewLayoutId;
    private int tabViewTextViewId;
    private boolean distributeEvenly;
    private float tabTextScale = 1f;
    private boolean textBoldOnSelect;
    /**
     * Zero or less disables fixed tab widths; ignored while distributeEvenly is true.
     */
    private int visibleTabCount;
    private ViewPager viewPager;
    /**
     * Outside listener that receives each pager event after the strip has handled it.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // fillViewport stretches the strip to at least the scroll view's width, so evenly
        // distributed tabs fill the row even when their content is narrower.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * 页签使用的布局和其中显示标题的 TextView 的 id
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    /**
     * 未选中页签文字相对选中页签的缩放比例
     */
    public void setTabTextScale(float scale) {
        tabTextScale = scale;
        updateTabStates();
    }

    public void setSelectedIndicatorColors(int... colors) {
        // Colours are picked by tab position modulo the array length, so one colour serves every
        // tab and two colours alternate.
        tabStrip.indicatorColors = colors;
        tabStrip.invalidate();
    }

    /**
     * true 时所有页签平分宽度
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setIndicatorEnabled(boolean enabled) {
        tabStrip.indicatorEnabled = enabled;
        tabStrip.invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setTextBoldOnSelect(boolean bold) {
        textBoldOnSelect = bold;
        updateTabStates();
    }

    /**
     * 一屏显示的页签数，大于 0 时每个页签宽为本控件宽度除以该数
     */
    public void setVisibleTabCount(int count) {
        visibleTabCount = count;
    }

    public void setViewPager(ViewPager viewPager) {
        // Old tabs are always dropped. The listener is added only when a different, non-null pager
        // is given, so setting the same pager again rebuilds the tabs without doubling events.
        tabStrip.removeAllViews();
        if (this.viewPager != viewPager && viewPager != null) {
            viewPager.addOnPageChangeListener(new InternalPageChangeListener());
        }
        this.viewPager = viewPager;
        if (viewPager != null) {
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        final PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        // The adapter count is read during this call only; later changes to the adapter show up
        // only after setViewPager runs again.
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView;
            TextView titleView;
            if (tabViewLayoutId != 0) {
                tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
                titleView = (TextView) tabView.findViewById(tabViewTextViewId);
            } else {
                titleView = createDefaultTabView(getContext());
                tabView = titleView;
            }
            // When the custom layout lacks the given id but is itself a TextView, the whole tab
            // serves as the title.
            if (titleView == null && tabView instanceof TextView) {
                titleView = (TextView) tabView;
            }
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
            if (lp == null) {
                lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            }
            if (distributeEvenly) {
                lp.width = 0;
                lp.weight = 1;
            }
            tabView.setLayoutParams(lp);
            if (titleView != null) {
                titleView.setText(adapter.getPageTitle(i));
            }
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // The tag holds the title view so updateTabStates can restyle tabs without knowing
            // their layout; it may be null for layouts without a title.
            tabView.setTag(titleView);
            tabStrip.addView(tabView);
        }
        tabStrip.onViewPagerPageChanged(viewPager.getCurrentItem(), 0f);
        updateTabStates();
    }

    private TextView createDefaultTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // 12dp of horizontal padding, converted to pixels by screen density.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, 0, padding, 0);
        return textView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (visibleTabCount > 0 && !distributeEvenly) {
            // A 1080 px wide control with visibleTabCount 4 gives each tab 270 px, so the fifth
            // and later tabs sit off-screen until scrolled.
            int tabWidth = MeasureSpec.getSize(widthMeasureSpec) / visibleTabCount;
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                View tab = tabStrip.getChildAt(i);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tab.getLayoutParams();
                // Layout params are reset only when the width differs, which avoids a layout
                // request on every measure.
                if (lp.width != tabWidth) {
                    lp.width = tabWidth;
                    tab.setLayoutParams(lp);
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void updateTabStates() {
        int selected = viewPager == null ? 0 : viewPager.getCurrentItem();
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            View tab = tabStrip.getChildAt(i);
            boolean isSelected = i == selected;
            tab.setSelected(isSelected);
            TextView titleView = (TextView) tab.getTag();
            if (titleView != null) {
                // The selected tab keeps scale 1 and the others use tabTextScale; with 0.8,
                // unselected titles are drawn at 80% size.
                float scale = isSelected ? 1f : tabTextScale;
                titleView.setScaleX(scale);
                titleView.setScaleY(scale);
                // A null typeface with a style keeps the default family; bold applies only to the
                // selected tab, and only when enabled.
                titleView.setTypeface(null, textBoldOnSelect && isSelected ? Typeface.BOLD : Typeface.NORMAL);
            }
        }
    }

    private void scrollToTab(int tabIndex, float positionOffset) {
        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild == null) {
            return;
        }
        // Follows the indicator: at position 2 with offset 0.5, the target is halfway across tab
        // 2.
        int targetScrollX = selectedChild.getLeft() + Math.round(positionOffset * selectedChild.getWidth());
        // 选中页签尽量居中
        targetScrollX -= (getWidth() - selectedChild.getWidth()) / 2;
        // A tab at left 300 with width 200 in a 1080 px view gives 300 - 440 = -140, which
        // HorizontalScrollView.scrollTo clamps into the scroll range.
        scrollTo(targetScrollX, 0);
    }

    private class InternalPageChangeListener implements ViewPager.OnPageChangeListener {
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Positions outside the tab count, as before the tabs are built, leave the strip
            // untouched but are still forwarded.
            if (position >= 0 && position < tabStrip.getChildCount()) {
                tabStrip.onViewPagerPageChanged(position, positionOffset);
                scrollToTab(position, positionOffset);
            }
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // While the pager is dragging or settling, onPageScrolled already moves the indicator,
            // so it is repositioned here only when the pager is idle.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
            updateTabStates();
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }
    }

    /**
     * 放页签的横向布局，在选中页签下方画指示线
     */
    private static class TabStrip extends LinearLayout {
        private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int indicatorHeight;
        private int[] indicatorColors = new int[]{0xFF33B5E5};
        private boolean indicatorEnabled = true;
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; this line enables the indicator drawing.
            setWillNotDraw(false);
            setOrientation(HORIZONTAL);
            indicatorHeight = (int) (2 * getResources().getDisplayMetrics().density);
        }

        /**
         * position is the left page of the current scroll, and positionOffset is its fraction of
         * the way toward the next page, from 0 up to 1.
         */
        void onViewPagerPageChanged(int position, float positionOffset) {
            selectedPosition = position;
            selectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int childCount = getChildCount();
            // No indicator is drawn while disabled, with no tabs, or when the stored position is
            // past the last tab.
            if (!indicatorEnabled || childCount == 0 || selectedPosition >= childCount) {
                return;
            }
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = indicatorColors[selectedPosition % indicatorColors.length];
            // Between tabs the bar's edges move linearly. At position 1 with offset 0.25, with tab
            // 1 at 100-200 and tab 2 at 200-320, it spans 125 to 230.
            if (selectionOffset > 0f && selectedPosition < childCount - 1) {
                int nextColor = indicatorColors[(selectedPosition + 1) % indicatorColors.length];
                if (color != nextColor) {
                    // Colours blend only when adjacent tabs use different colours; offset 0 gives
                    // the current tab's colour.
                    color = blendColors(nextColor, color, selectionOffset);
                }
                View nextTitle = getChildAt(selectedPosition + 1);
                left = (int) (selectionOffset * nextTitle.getLeft() + (1.0f - selectionOffset) * left);
                right = (int) (selectionOffset * nextTitle.getRight() + (1.0f - selectionOffset) * right);
            }
            indicatorPaint.setColor(color);
            int height = getHeight();
            canvas.drawRect(left, height - indicatorHeight, right, height, indicatorPaint);
        }

        /**
         * Each ARGB channel is mixed as color1*ratio + color2*(1-ratio) and truncated; the
         * unsigned shift keeps the alpha channel from sign-extending.
         */
        private static int blendColors(int color1, int color2, float ratio) {
            final float inverseRation = 1f - ratio;
            float a = ((color1 >>> 24) * ratio) + ((color2 >>> 24) * inverseRation);
            float r = (((color1 >> 16) & 0xFF) * ratio) + (((color2 >> 16) & 0xFF) * inverseRation);
            float g = (((color1 >> 8) & 0xFF) * ratio) + (((color2 >> 8) & 0xFF) * inverseRation);
            float b = ((color1 & 0xFF) * ratio) + ((color2 & 0xFF) * inverseRation);
            return ((int) a << 24) | ((int) r << 16) | ((int) g << 8) | (int) b;
        }
    }
}
