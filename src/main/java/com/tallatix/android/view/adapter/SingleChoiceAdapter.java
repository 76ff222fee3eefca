/*
 * List adapter for a single-choice dialog over a String array. Each row shows one string and an
 * icon, using the selected image only for the row matching the position given to the constructor.
 * Rows are reused through a ViewHolder.
 */
package com.tallatix.android.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallatix.xiangcunread.R;

public class SingleChoiceAdapter extends BaseAdapter {
    private String[] items;
    /**
     * Set only in the constructor and changed by no method, so the marked row stays fixed for the
     * life of this adapter.
     */
    private int selectedPosition = 0;
    private LayoutInflater inflater;

    public SingleChoiceAdapter(Context cxt, String[] items, int pos) {
        super();
        this.inflater = LayoutInflater.from(cxt);
        this.items = items;
        selectedPosition = pos;
    }

    @Override
    public int getCount() {
        // Both arguments are the same, so the count is simply items.length.
        return Math.min(items.length, items.length);
    }

    @Override
    public Object getItem(int position) {
        // The modulo keeps any non-negative position in range; for example, position 5 with 3
        // items returns items[2].
        return items[position % items.length];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A new row is inflated only when none is passed in for reuse; otherwise the holder comes
        // back from the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.dialog_listview_single_adapter, null);
            holder.label = (TextView) convertView.findViewById(R.id.dialog_listview_single_adapter_tv_setting);
            holder.icon = (ImageView) convertView.findViewById(R.id.dialog_listview_single_adapter_iv_setting);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.label.setText(items[position]);
        // Every row is assigned one of the two images, so a reused row never keeps a stale icon.
        if (selectedPosition == position) {
            holder.icon.setImageResource(R.drawable.singlebutton_h_w);
        } else {
            holder.icon.setImageResource(R.drawable.singlebutton);
        }
        convertView.setTag(holder);
        return convertView;
    }

    private class ViewHolder {
        TextView label;
        ImageView icon;
    }
}
