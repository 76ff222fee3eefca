/*
 * List adapter that shows each string of an array as one text row, reusing rows through a
 * ViewHolder. It keeps no selection state.
 */
package com.tallatix.android.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tallatix.xiangcunread.R;

public class StringListAdapter extends BaseAdapter {
    private String[] items;
    private LayoutInflater inflater;

    public StringListAdapter(Context cxt, String[] items) {
        super();
        this.inflater = LayoutInflater.from(cxt);
        this.items = items;
    }

    @Override
    public int getCount() {
        // Both arguments are the same, so the count is items.length.
        return Math.min(items.length, items.length);
    }

    @Override
    public Object getItem(int position) {
        // The modulo wraps the position; for example, position 4 with 3 items returns items[1].
        return items[position % items.length];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A row is inflated only when none is passed in for reuse, and the holder keeps its label
        // view for later binds.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.dialog_listview_adapter, null);
            holder.label = (TextView) convertView.findViewById(R.id.dialog_listview_adapter_tv_setting);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.label.setText(items[position]);
        convertView.setTag(holder);
        return convertView;
    }

    private class ViewHolder {
        TextView label;
    }
}
