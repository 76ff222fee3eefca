package com.tallatix.android.view.account.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallatix.android.model.json.result.DailySignModel;
import com.tallatix.android.view.account.CheckInActivity;
import com.tallatix.android.view.account.checkin.CheckInDialogHelper;
import com.tallatix.xiangcunread.R;

import java.util.List;

/**
 * 签到日历：第一格是今天，其后是之后几天。每格显示日期、礼品图标和礼品数量。
 * 礼品图标状态由 CheckInDialogHelper 设置：0-2 塔券，3-5 成长值，6-8 积分，9、16、17 大礼包；
 * 其中 1、4、7、16 为今天未签到，2、5、8、17 为今天已签到。
 */
public class CheckInCalendarAdapter extends RecyclerView.Adapter<CheckInCalendarAdapter.DayHolder> {
    private List<DailySignModel> signModels;
    private int signState;

    public CheckInCalendarAdapter(List<DailySignModel> signModels, int signState) {
        this.signModels = signModels;
        this.signState = signState;
    }

    /**
     * 签到成功后更新今天的礼品图标状态
     */
    public void setTodayGiftState(int giftIconState) {
        if (signModels == null || signModels.isEmpty()) {
            return;
        }
        signModels.get(0).setGiftIconState(giftIconState);
        signState = CheckInActivity.STATE_SIGNED;
        notifyItemChanged(0);
    }

    /**
     * 页面销毁时释放数据
     */
    public void release() {
        signModels = null;
    }

    @Override
    public int getItemCount() {
        return signModels == null ? 0 : signModels.size();
    }

    @Override
    public DayHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LinearLayout cell = new LinearLayout(context);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = dp(context, 4);
        cell.setPadding(0, padding, 0, padding);
        cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView dayText = new TextView(context);
        dayText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        dayText.setGravity(Gravity.CENTER);
        cell.addView(dayText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView giftIcon = new ImageView(context);
        int iconSize = dp(context, 28);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconParams.topMargin = padding;
        iconParams.bottomMargin = padding;
        cell.addView(giftIcon, iconParams);

        TextView countText = new TextView(context);
        countText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        countText.setGravity(Gravity.CENTER);
        cell.addView(countText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new DayHolder(cell, dayText, giftIcon, countText);
    }

    @Override
    public void onBindViewHolder(DayHolder holder, int position) {
        DailySignModel day = signModels.get(position);
        int state = day.getGiftIconState();
        boolean today = position == 0;
        boolean received = state == 2 || state == 5 || state == 8 || state == 17;

        if (today) {
            holder.dayText.setText(signState == CheckInActivity.STATE_SIGNED ? "已签到" : "今天");
        } else {
            holder.dayText.setText(day.getDayStr());
        }
        int textColor = today ? 0xFFF75F1D : 0xFF666666;
        holder.dayText.setTextColor(textColor);
        holder.countText.setTextColor(textColor);

        holder.giftIcon.setImageResource(iconOf(state));
        // A received gift is dimmed, so the day reads as done.
        holder.giftIcon.setAlpha(received ? 0.4f : 1f);
        holder.countText.setText(received ? "已领取" : countOf(day));
    }

    private static int iconOf(int state) {
        switch (state) {
            case 3:
            case 4:
            case 5:
                return R.drawable.checkin_ok_growth;
            case 6:
            case 7:
            case 8:
                return R.drawable.checkin_ok_score;
            case 9:
            case 16:
            case 17:
                return R.drawable.checkin_checkfull_gift;
            default:
                return R.drawable.checkin_ok_quan;
        }
    }

    private static String countOf(DailySignModel day) {
        Integer giftType = day.getGiftType();
        int type = giftType == null ? CheckInDialogHelper.TYPE_TAQUAN : giftType;
        switch (type) {
            case CheckInDialogHelper.TYPE_SCORE:
                return day.getScore() + CheckInDialogHelper.SCORE;
            case CheckInDialogHelper.TYPE_GROWTH:
                return day.getGrowth() + CheckInDialogHelper.GROWTH;
            case CheckInDialogHelper.TYPE_BIG_GIFT:
                return CheckInDialogHelper.BIG_GIFT;
            default:
                return day.getTaquan() + CheckInDialogHelper.TAQUAN;
        }
    }

    private static int dp(Context context, float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }

    static class DayHolder extends RecyclerView.ViewHolder {
        final TextView dayText;
        final ImageView giftIcon;
        final TextView countText;

        DayHolder(LinearLayout cell, TextView dayText, ImageView giftIcon, TextView countText) {
            super(cell);
            this.dayText = dayText;
            this.giftIcon = giftIcon;
            this.countText = countText;
        }
    }
}
