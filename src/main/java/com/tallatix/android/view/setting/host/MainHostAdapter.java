/*
 * Backs a list of HostBean rows, each showing a host and its code, and recycles row views through
 * a holder kept in the view tag. For each row with a non-empty host, the resolver's server IP for
 * AppUtils.getHost2() is looked up again and compared with the host by equals. Rows with a null or
 * empty host show a fixed placeholder instead. A null list gives zero rows and getItem returns
 * null on any exception, but getView reads the list directly.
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
 * Lists main hosts with their codes. It works like BookBarHostAdapter but compares each host
 * against the address now used for the main host.
 */
public class MainHostAdapter extends BaseAdapter{
    private Context context;
    private List<HostBean> hosts;
    private LayoutInflater inflater;
    
    public MainHostAdapter(Context context, List<HostBean> hosts) {
        super();
        this.context = context;
        this.hosts = hosts;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        try {
            return hosts.size();
        } catch (Exception e) {
            
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        try {
            return hosts.get(position);
        } catch (Exception e) {
        }
        
        // Covers both an index outside the list and a null list.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MainHostViewHolder holder = null;
        View view = null;
        if(convertView == null){
            holder = new MainHostViewHolder();
            // With a null root, layout parameters declared on the item layout's root element are
            // not applied.
            view = inflater.inflate(R.layout.webworkdebug_mainhost_item, null);
            holder.hostText = (TextView) view.findViewById(R.id.tv_webworkdebug_mainhost);
            holder.stateText = (TextView) view.findViewById(R.id.tv_webworkdebug_mainhost_state);
            // Storing the holder as the tag lets the recycled branch below skip findViewById.
            view.setTag(holder);
        }else{
            view = convertView;
            holder = (MainHostViewHolder) view.getTag();
        }

        HostBean host = hosts.get(position);
        if (!TextUtils.isEmpty(host.getHost())) {
            // The entry matching the address now used for the main host gets the "(Current)" suffix.
            if (ApplicationData.instance.getHostResolver().getServerIp(AppUtils.getHost2()).equals(host.getHost())) {
                holder.hostText.setText(host.getHost() + "(Current)");
            } else {
                holder.hostText.setText(host.getHost());
            }
        }else{
            holder.hostText.setText("空");
        }
        // String concatenation turns the code into text; the code is shown for every row, even
        // when the host is empty.
        holder.stateText.setText(host.getCode() + "");
        
        return view;
    }

    private class MainHostViewHolder{
        TextView hostText;
        TextView stateText;
        
    }
}
