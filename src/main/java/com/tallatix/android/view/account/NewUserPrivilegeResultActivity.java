package com.tallatix.android.view.account;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.model.UserInfo;
import com.tallatix.android.view.BaseActivity;

import org.greenrobot.eventbus.EventBus;

/**
 * 新用户特权结果：登录、注册或绑定手机后，若服务器为用户开通了免费阅读期，告知天数。
 * extra "isfromreg" 表示来自注册。没有特权可告知时直接关闭。
 * 主页的弹窗队列等待本页关闭，关闭时发送 "event_pop_main_page_next_action" 以继续下一个弹窗。
 */
public class NewUserPrivilegeResultActivity extends BaseActivity {
    public static final String EXTRA_FROM_REG = "isfromreg";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserInfo userInfo = ApplicationData.instance.getUserManager().getUserInfo();
        // 1 means the server asks for the free-period notice.
        if (userInfo == null || userInfo.getIsShowFreePeriodDialog() != 1 || userInfo.getFreePeriodDays() <= 0) {
            finish();
            return;
        }
        boolean isFromReg = getIntent().getBooleanExtra(EXTRA_FROM_REG, false);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(0xFFFFFFFF);
        int padding = AppUtils.dpToPx(24);
        root.setPadding(padding, padding, padding, padding);

        TextView titleText = new TextView(this);
        titleText.setText(isFromReg ? "注册成功" : "登录成功");
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleText.setTextColor(0xFF333333);
        titleText.setGravity(Gravity.CENTER);
        root.addView(titleText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView contentText = new TextView(this);
        contentText.setText("恭喜您获得" + userInfo.getFreePeriodDays() + "天免费阅读特权");
        contentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        contentText.setTextColor(0xFFF75F1D);
        contentText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        contentParams.topMargin = AppUtils.dpToPx(16);
        contentParams.bottomMargin = AppUtils.dpToPx(24);
        root.addView(contentText, contentParams);

        Button confirmButton = new Button(this);
        confirmButton.setText("知道了");
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        root.addView(confirmButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().post("event_pop_main_page_next_action");
    }
}
