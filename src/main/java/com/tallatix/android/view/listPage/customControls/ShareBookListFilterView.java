/*
 * Builds a vertical stack of horizontally scrolling rows of text options, one row per filter type.
 * Each row is created on first use and rebuilt in place by later calls. Each row remembers its
 * selected index and colors that item. Tapping another item moves the selection and reports the
 * row type, with the item's id and name, to the listener. setFilters never notifies, while
 * setFilterData rebuilds the label row with a leading id-0 entry and reports it. Rows are inserted
 * in ascending type order, whatever order they are first set in.
 */
package com.tallatix.android.view.listPage.customControls;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallatix.android.model.json.ShareBookListFilter;
import com.tallatix.android.model.json.ShareBookListFilterBean;
import com.tallatix.xiangcunread.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 书单广场的筛选栏：每种筛选（1 排序，2 分类，3 标签）一行可横向滑动的选项，每行选中一项。
 * 点选项时通知 OnFilterSelectedListener。setFilterData 放入某分类下的标签（前面加“全部”），
 * 并选中“全部”。
 */
public class ShareBookListFilterView extends LinearLayout {

    public interface OnFilterSelectedListener {
        void onFilterSelected(int sortorCategory, int sortTypeOrLabel, String title);
    }

    private static final int TYPE_LABEL = 3;

    /**
     * Rows keyed by filter type; each type's row and its views are made once and reused by every
     * later setFilters call.
     */
    private final SparseArray<FilterRow> rows = new SparseArray<>();
    private OnFilterSelectedListener listener;

    public ShareBookListFilterView(Context context) {
        this(context, null);
    }

    public ShareBookListFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setOnFilterSelectedListener(OnFilterSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * 放入一行 type 类的选项，选中第 selectedIndex 项（不通知）
     */
    public void setFilters(List<ShareBookListFilterBean> filters, int type, int selectedIndex) {
        FilterRow row = rows.get(type);
        if (row == null) {
            row = new FilterRow(type);
            rows.put(type, row);
            // The row is already in the map here, but addRowView only looks at larger types, so it
            // never compares the row against itself.
            addRowView(row);
        }
        row.bind(filters, selectedIndex);
    }

    /**
     * 分类下的标签：第一项为“全部”（id 0），选中它并通知
     */
    public void setFilterData(ShareBookListFilter filter) {
        List<ShareBookListFilterBean> labels = new ArrayList<>();
        labels.add(new ShareBookListFilterBean(0, "全部"));
        if (filter != null && filter.getLabels() != null) {
            labels.addAll(filter.getLabels());
        }
        setFilters(labels, TYPE_LABEL, 0);
        // Unlike setFilters, this reports the reset, so the listener learns that label 0 is
        // selected without a tap.
        if (listener != null) {
            listener.onFilterSelected(TYPE_LABEL, 0, "全部");
        }
    }

    private void addRowView(FilterRow row) {
        // 标签行总在分类行下面
        int index = getChildCount();
        // Example: rows for types 1 and 3 are shown and type 2 is added; index starts at the child
        // count 2, row 3 sits at child 1 with a larger type, so row 2 goes in at 1, between them.
        for (int i = 0; i < rows.size(); i++) {
            // Only rows whose scroll view is already a child of this layout count, since
            // indexOfChild returns -1 for any other view.
            if (rows.keyAt(i) > row.type && rows.valueAt(i).scrollView.getParent() == this) {
                index = Math.min(index, indexOfChild(rows.valueAt(i).scrollView));
            }
        }
        addView(row.scrollView, index, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private class FilterRow {
        final int type;
        final HorizontalScrollView scrollView;
        final LinearLayout container;
        final List<ShareBookListFilterBean> filters = new ArrayList<>();
        /**
         * Index into filters of the highlighted item; a value outside the list leaves no item
         * highlighted.
         */
        int selected;

        FilterRow(int type) {
            this.type = type;
            scrollView = new HorizontalScrollView(getContext());
            scrollView.setHorizontalScrollBarEnabled(false);
            container = new LinearLayout(getContext());
            container.setOrientation(HORIZONTAL);
            container.setGravity(Gravity.CENTER_VERTICAL);
            int padding = dp(8);
            container.setPadding(padding, padding, padding, padding);
            scrollView.addView(container);
        }

        void bind(List<ShareBookListFilterBean> data, int selectedIndex) {
            filters.clear();
            if (data != null) {
                filters.addAll(data);
            }
            // The selection is taken as given and is not checked against the list size.
            selected = selectedIndex;
            container.removeAllViews();
            for (int i = 0; i < filters.size(); i++) {
                // Copied into a final local so each click handler keeps its own index.
                final int position = i;
                TextView item = new TextView(getContext());
                item.setText(filters.get(i).getName());
                item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                item.setPadding(dp(12), dp(6), dp(12), dp(6));
                item.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onItemClick(position);
                    }
                });
                container.addView(item);
            }
            updateColors();
        }

        void onItemClick(int position) {
            // A tap on the item already selected does nothing, so the listener hears only changes.
            if (position == selected) {
                return;
            }
            selected = position;
            updateColors();
            if (listener != null) {
                ShareBookListFilterBean bean = filters.get(position);
                listener.onFilterSelected(type, bean.getId(), bean.getName());
            }
        }

        void updateColors() {
            // Child order matches filters order because bind adds exactly one TextView per entry.
            for (int i = 0; i < container.getChildCount(); i++) {
                ((TextView) container.getChildAt(i)).setTextColor(getResources().getColor(
                        i == selected ? R.color.comm_color : R.color.comm_text_h2_color));
            }
        }
    }

    /**
     * Converts dp to pixels, truncating: at density 2.75, dp(12) is 33 and dp(6) is 16, with 16.5
     * cut down.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
