/*
 * Feeds a list with one row per HostBean, showing its host text and its code. getView inflates a
 * row once, keeps its two TextViews in a holder stored as the view's tag, and reuses both when a
 * row is recycled. A row's host gets a "(Current)" suffix when it equals the server IP that the
 * application's host resolver returns for the host part of the bookBarAddress string. A null or
 * empty host shows a fixed placeholder instead. getCount and getItem swallow exceptions, so a null
 * list counts as empty.
 */
package com.tallatix.android.view.setting.host;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.model.json.HostBean;
import com.tallatix.xiangcunread.R;

import java.util.List;

/**
 * 书吧hostadapter
 */
public class BookBarHostAdapter extends BaseAdapter{
    
    private Context context;
    private List<HostBean> hosts;
    private LayoutInflater inflater;
    
    public BookBarHostAdapter(Context context, List<HostBean> hosts) {
        super();
        this.context = context;
        // The list is held by reference and read on every call, so later edits the caller makes to
        // it show up the next time the view queries the adapter.
        this.hosts = hosts;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        try {
            return hosts.size();
        } catch (Exception e) {
            
        }
        // Reached when hosts is null, so a missing list shows zero rows instead of crashing the
        // view.
        return 0;
    }

    @Override
    public Object getItem(int position) {
        try {
            return hosts.get(position);
        } catch (Exception e) {
        }
        
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BookBarHostViewHolder holder = null;
        View view = null;
        if(convertView == null){
            holder = new BookBarHostViewHolder();
            view = inflater.inflate(R.layout.webworkdebug_bookbarhost_item, null);
            holder.hostText = (TextView) view.findViewById(R.id.tv_webworkdebug_bookbarhost);
            holder.stateText = (TextView) view.findViewById(R.id.tv_webworkdebug_bookbarhost_state);
            view.setTag(holder);
        }else{
            view = convertView;
            holder = (BookBarHostViewHolder) view.getTag();
        }
        // Unlike getItem this read is not guarded, so position must be below getCount() and the
        // element must not be null.
        HostBean host = hosts.get(position);
        if (!TextUtils.isEmpty(host.getHost())) {
            // A host is marked "(Current)" when it equals the address now used for the host of the
            // bookBarAddress string.
            if (ApplicationData.instance.getHostResolver().getServerIp(AppUtils.getHostFromUrl(AppUtils.getStringRes(R.string.bookBarAddress))).equals(host.getHost())) {
                holder.hostText.setText(host.getHost() + "(Current)");
            } else {
                holder.hostText.setText(host.getHost());
            }
        }else{
            holder.hostText.setText("空");
        }
        holder.stateText.setText(host.getCode() + "");
        return view;
    }

    private class BookBarHostViewHolder{
        TextView hostText;
        TextView stateText;
        
    }
}
