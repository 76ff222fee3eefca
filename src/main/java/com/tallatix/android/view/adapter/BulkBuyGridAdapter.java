/*
 * Grid adapter for bulk-buy options. Each cell shows an option's text and, when present, a
 * secondary label, and the cell at selectedPosition gets the highlighted border and text colour.
 * Callers move the highlight with setSelectedPosition, which redraws the grid.
 */
package com.tallatix.android.view.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tallatix.android.model.json.BookBulkBuyButtonInfo;
import com.tallatix.android.view.customControls.RoteTextView;
import com.tallatix.xiangcunread.R;

import java.util.ArrayList;
import java.util.List;

public class BulkBuyGridAdapter extends BaseAdapter {
    /**
     * Defaults to 0, so the first cell is highlighted until setSelectedPosition is called.
     */
    private int selectedPosition;
    private List<BookBulkBuyButtonInfo> items = new ArrayList<BookBulkBuyButtonInfo>();
    private LayoutInflater inflater;
    private Context context;

    /**
     * The given list replaces the field's initial empty list, so it can be null. In that case
     * getCount's catch reports 0.
     */
    public BulkBuyGridAdapter(Context cxt, List<BookBulkBuyButtonInfo> items) {
        super();
        this.context = cxt;
        this.inflater = LayoutInflater.from(cxt);
        this.items = items;
    }

    @Override
    public int getCount() {
        // Any exception from size(), including one from a null list, is turned into a count of 0.
        try {
            return items.size();
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Unlike getCount this has no guard, so an out-of-range position throws from List.get.
     */
    public BookBulkBuyButtonInfo getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // A new cell is inflated only when none is passed in for reuse, and the ViewHolder tag
        // avoids repeated findViewById calls.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.dialog_bookbulkbuy_grid_item, null);
            holder.button = (TextView) convertView.findViewById(R.id.dialog_book_bulkbuy_grid_item_btn);
            holder.subtitle = (RoteTextView) convertView.findViewById(R.id.dialog_book_bulkbuy_grid_item_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        BookBulkBuyButtonInfo item = items.get(position);
        // A null entry returns the cell unchanged, so it can still show a reused option's content.
        if (item == null) {
            return convertView;
        }

        if (position == selectedPosition) {
            holder.button.setBackgroundResource(R.drawable.bookbulkbuy_button_border);
            holder.button.setTextColor(context.getResources().getColor(R.color.comm_color));
        } else {
            holder.button.setBackgroundResource(R.drawable.dialog_bookbulkbuy_num_border);
            holder.button.setTextColor(context.getResources().getColor(R.color.comm_text_h1_color));
        }

        holder.button.setText(item.getText());
        // Empty or null sup text hides the label, so a reused cell does not keep showing an old
        // value.
        if (TextUtils.isEmpty(item.getSupText())) {
            holder.subtitle.setVisibility(View.GONE);
        } else {
            holder.subtitle.setVisibility(View.VISIBLE);
            holder.subtitle.setText(item.getSupText());
        }
        return convertView;
    }

    /**
     * notifyDataSetChanged makes the grid rebind its visible cells, which moves the highlight.
     */
    public void setSelectedPosition(int setSelectedPosition) {
        this.selectedPosition = setSelectedPosition;
        notifyDataSetChanged();
    }

    private class ViewHolder {
        TextView button;
        RoteTextView subtitle;
    }
}
