/*
 * Feeds a list view with one row per growth level from a RankGrowthResult, building each row in
 * code instead of inflating it. The constructor turns a null result, a null list or a null current
 * level into an empty list or level 0, so later calls never meet null there. getView reuses rows
 * through a RowHolder kept in the view tag and fills in the level, the required growth value and a
 * reward line. It compares each row's level with the current level both to add the reached marker
 * and to highlight the matching row.
 */
package com.tallatix.android.view.account.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallatix.android.model.json.result.RankGrowthResult;
import com.tallatix.android.model.json.result.RankGrowthResultInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 成长等级列表：每行一个等级，显示所需成长值与升级奖励。用户当前等级高亮，已达到的等级标为“已达成”。
 */
public class GrowthRankAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Never null: when the result or its list is null, an empty list is used and the adapter shows
     * no rows.
     */
    private final List<RankGrowthResultInfo> levels;
    /**
     * The level the user has reached. A null becomes 0, so with no level only rows whose own level
     * is 0 or below count as reached.
     */
    private final int currentLevel;

    public GrowthRankAdapter(Context context, RankGrowthResult growthResult, Integer currentLevel) {
        this.context = context;
        List<RankGrowthResultInfo> list = growthResult == null ? null : growthResult.getLevelList();
        this.levels = list == null ? new ArrayList<RankGrowthResultInfo>() : list;
        this.currentLevel = currentLevel == null ? 0 : currentLevel;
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
        // Rows are recycled. A RowHolder is created only when there is no view to reuse, and it is
        // stored in the tag so later calls reach its TextViews without lookups.
        RowHolder holder;
        if (convertView == null) {
            holder = new RowHolder(context);
            convertView = holder.row;
            convertView.setTag(holder);
        } else {
            holder = (RowHolder) convertView.getTag();
        }

        RankGrowthResultInfo info = levels.get(position);
        // A missing level counts as 0 through valueOf, and that value also drives the reached and
        // highlight checks below.
        int level = valueOf(info.getGrowthLevel());
        holder.levelText.setText("Lv." + level);
        holder.valueText.setText("成长值" + valueOf(info.getGrowthValue()));

        // Present parts are joined with single spaces. For example, tadou 100, points 0 and level
        // 3 with current level 5 gives `100塔豆 已达成`. A part whose value is null or not positive is
        // left out.
        StringBuilder reward = new StringBuilder();
        if (valueOf(info.getTadou()) > 0) {
            reward.append(info.getTadou()).append("塔豆");
        }
        if (valueOf(info.getPoint()) > 0) {
            if (reward.length() > 0) {
                reward.append(" ");
            }
            reward.append(info.getPoint()).append("积分");
        }
        // Every level up to and including the current one is marked reached, not only the current
        // one.
        if (level <= currentLevel) {
            if (reward.length() > 0) {
                reward.append(" ");
            }
            reward.append("已达成");
        }
        holder.rewardText.setText(reward);

        // Only the row whose level equals the current level is highlighted. Both colors are set in
        // either case because a recycled row may still carry the highlight from an earlier
        // position.
        boolean current = level == currentLevel;
        holder.row.setBackgroundColor(current ? 0xFFFFF3E8 : 0xFFFFFFFF);
        holder.levelText.setTextColor(current ? 0xFFF75F1D : 0xFF333333);
        return convertView;
    }

    /**
     * Treats a null Integer from the model as 0.
     */
    private static int valueOf(Integer value) {
        return value == null ? 0 : value;
    }

    /**
     * One row built in code: a horizontal LinearLayout with three TextViews that share the width
     * by weights 1 : 1.5 : 2. Level, value and reward therefore get 2/9, 3/9 and 4/9 of the width
     * left after padding.
     */
    private static class RowHolder {
        final LinearLayout row;
        final TextView levelText;
        final TextView valueText;
        final TextView rewardText;

        RowHolder(Context context) {
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // 12dp converted to pixels for this screen and truncated, for example 36px at density
            // 3.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                    context.getResources().getDisplayMetrics());
            row.setPadding(padding, padding, padding, padding);

            levelText = new TextView(context);
            levelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            row.addView(levelText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            valueText = new TextView(context);
            valueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            valueText.setTextColor(0xFF666666);
            row.addView(valueText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.5f));

            rewardText = new TextView(context);
            rewardText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            rewardText.setTextColor(0xFF976111);
            rewardText.setGravity(Gravity.RIGHT);
            row.addView(rewardText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2f));
        }
    }
}
