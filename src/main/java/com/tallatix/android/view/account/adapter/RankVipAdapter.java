/*
 * Adapts a list of VIP levels for a list view, one row per RankVipResultInfo. A null list becomes
 * an empty one, so the adapter then shows no rows. getView recycles rows through a RowHolder kept
 * in the view tag. It fills a title line from the VIP level and experience value, with the
 * privilege text on a second line below.
 */
package com.tallatix.android.view.account.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallatix.android.model.json.result.RankVipResultInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * VIP 等级列表：每行一个等级，显示所需经验值与该等级的特权说明
 */
public class RankVipAdapter extends BaseAdapter {
    private final Context context;
    private final List<RankVipResultInfo> levels;

    public RankVipAdapter(Context context, List<RankVipResultInfo> levels) {
        this.context = context;
        this.levels = levels == null ? new ArrayList<RankVipResultInfo>() : levels;
    }

    @Override
    public int getCount() {
        return levels.size();
    }

    @Override
    public Object getItem(int position) {
        return levels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The holder is created together with its row and stored in the row's tag, so a reused
        // convertView already carries its TextViews.
        RowHolder holder;
        if (convertView == null) {
            holder = new RowHolder(context);
            convertView = holder.row;
            convertView.setTag(holder);
        } else {
            holder = (RowHolder) convertView.getTag();
        }
        RankVipResultInfo info = levels.get(position);
        // Level and experience are concatenated as they come. For example, level 2 with experience
        // 500 gives `VIP2  经验值500`.
        holder.titleText.setText("VIP" + info.getVipLevel() + "  经验值" + info.getEmpiricValue());
        // A null privilege is shown as empty text, which also clears whatever a recycled row
        // displayed before.
        holder.privilegeText.setText(info.getPrivilege() == null ? "" : info.getPrivilege());
        return convertView;
    }

    /**
     * Row layout built in code: a vertical LinearLayout with 12dp padding, holding the full-width
     * title above the full-width privilege text.
     */
    private static class RowHolder {
        final LinearLayout row;
        final TextView titleText;
        final TextView privilegeText;

        RowHolder(Context context) {
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                    context.getResources().getDisplayMetrics());
            row.setPadding(padding, padding, padding, padding);

            titleText = new TextView(context);
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            titleText.setTextColor(0xFF333333);
            row.addView(titleText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            privilegeText = new TextView(context);
            privilegeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            privilegeText.setTextColor(0xFF666666);
            row.addView(privilegeText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
