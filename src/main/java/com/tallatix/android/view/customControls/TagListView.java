/*
 * Shows a list of tags as rounded text chips that wrap into rows. setTags replaces all children
 * with one TextView per tag, and each chip's tap passes its Tag to the listener. onMeasure and
 * onLayout walk the children with the same row-breaking rule, so the measured height matches where
 * the chips are placed. The spacing field is used both between chips in a row and between rows.
 */
package com.tallatix.android.view.customControls;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 标签云: tags laid in rows from left to right, a new row when one is full; a tap on a tag goes to
 * the listener.
 */
public class TagListView extends ViewGroup {
    /**
     * Set to 10dp in pixels; for example, at density 3 it is 30px.
     */
    private final int spacing;
    private OnTagClickListener onTagClickListener;

    public TagListView(Context context) {
        this(context, null);
    }

    public TagListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TagListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        spacing = (int) (10 * getResources().getDisplayMetrics().density);
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        onTagClickListener = listener;
    }

    /**
     * Removes the old chips first, so each call replaces the whole set, and null just clears it.
     * The loop runs over a copy of the list. The listener is read when a chip is tapped, so it can
     * be set before or after this call.
     */
    public void setTags(List<Tag> tags) {
        removeAllViews();
        if (tags == null) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        for (final Tag tag : new ArrayList<>(tags)) {
            TextView view = new TextView(getContext());
            view.setText(tag.getName());
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            view.setTextColor(0xff666666);
            view.setSingleLine(true);
            // The padding is 12dp at the sides and 6dp at the top and bottom; for example, at
            // density 2 that is 24px and 12px.
            view.setPadding((int) (12 * density), (int) (6 * density), (int) (12 * density), (int) (6 * density));
            GradientDrawable background = new GradientDrawable();
            background.setColor(0xfff2f2f2);
            background.setCornerRadius(14 * density);
            view.setBackgroundDrawable(background);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onTagClickListener != null) {
                        onTagClickListener.onTagClick(tag);
                    }
                }
            });
            addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is the spec's size whatever its mode, and the padding is taken off to get the
        // row width.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int available = width - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Measuring AT_MOST the row width means a chip wider than a row is capped at that
            // width. It is single-line, so it does not grow taller.
            child.measure(MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // A row breaks only when x > 0, so the first chip of a row is always placed there,
            // even if it is too wide. x already includes the spacing after the previous chip. For
            // example, with a row width of 300 and spacing of 20, three chips 120 wide go to x =
            // 140, then 140 + 120 = 260 fits, leaving x = 280, and then 280 + 120 = 400 > 300
            // wraps to a new row.
            if (x > 0 && x + child.getMeasuredWidth() > available) {
                x = 0;
                y += rowHeight + spacing;
                rowHeight = 0;
            }
            x += child.getMeasuredWidth() + spacing;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        // The height is the last row's top plus its height and the vertical padding, with no
        // spacing below. resolveSize then keeps it within the parent's limit.
        int height = y + rowHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Uses the real bounds and the sizes from onMeasure, and repeats its break rule step for
        // step. The two must stay in step, or the chips would land outside the measured height.
        int available = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x > 0 && x + child.getMeasuredWidth() > available) {
                x = 0;
                y += rowHeight + spacing;
                rowHeight = 0;
            }
            int left = getPaddingLeft() + x;
            int top = getPaddingTop() + y;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            x += child.getMeasuredWidth() + spacing;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
    }

    /**
     * One tag: its word and its kind (1 author, 2 label, 3 search word, 5 category).
     */
    public static class Tag {
        private String name;
        private int type;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getType() {
            return type;
        }
    }

    public interface OnTagClickListener {
        void onTagClick(Tag tag);
    }
}
