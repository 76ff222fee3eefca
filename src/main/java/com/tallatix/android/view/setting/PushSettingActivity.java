package com.tallatix.android.view.setting;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.tallatix.android.common.api.UserService;
import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.customControls.TDToolbarView;
import com.umeng.message.IUmengCallback;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 推送设置：总开关与各类推送（书架更新及其时段、活动、签到、塔券到期）。每次改动都保存到本机并上传服务器；
 * 总开关关闭时其余开关不可改。
 */
public class PushSettingActivity extends BaseActivity {
    private final List<CheckBox> itemBoxes = new ArrayList<>();
    private LinearLayout root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFFFFFF);

        TDToolbarView toolbar = new TDToolbarView(this);
        toolbar.setTitleText("推送设置");
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(48)));

        final CheckBox pushBox = addSwitch("接收推送消息", "isPushOnKey", PrefUtil.defaultPushOn, false);
        addSwitch("书架更新提醒", "isPushBookShelfUpdateOnKey", PrefUtil.defaultPushShelfUpdateOn, true);
        addSwitch("更新提醒 8:00-10:00", "isPushBookShelfUpdateOnKey_8_10", PrefUtil.defaultPushUpdate8To10, true);
        addSwitch("更新提醒 12:00-14:00", "isPushBookShelfUpdateOnKey_12_14", PrefUtil.defaultPushUpdate12To14, true);
        addSwitch("更新提醒 18:00-20:00", "isPushBookShelfUpdateOnKey_18_20", PrefUtil.defaultPushUpdate18To20, true);
        addSwitch("活动消息", "isPushActivityOnKey", PrefUtil.defaultPushActivityOn, true);
        addSwitch("签到提醒", "isPushCheckInOnKey", PrefUtil.defaultPushCheckInOn, true);
        addSwitch("塔券到期提醒", "isPushTaQuanDueOnKey", PrefUtil.defaultPushVoucherOn, true);
        setItemsEnabled(pushBox.isChecked());
        setContentView(root);
    }

    /**
     * @param item true 表示受总开关控制的分项
     */
    private CheckBox addSwitch(String title, final String key, Boolean defaultOn, final boolean item) {
        CheckBox box = new CheckBox(this);
        box.setText(title);
        box.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        box.setTextColor(0xFF333333);
        int padding = AppUtils.dpToPx(16);
        box.setPadding(item ? padding * 2 : padding, 0, padding, 0);
        box.setChecked(PrefUtil.getBoolean(key, defaultOn.booleanValue()));
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefUtil.putBoolean(key, isChecked);
                if (!item) {
                    setItemsEnabled(isChecked);
                    if (isChecked) {
                        enablePush();
                    }
                }
                new UserService().uploadPushSettings(PushSettingActivity.this);
            }
        });
        root.addView(box, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(52)));
        if (item) {
            itemBoxes.add(box);
        }
        return box;
    }

    private void setItemsEnabled(boolean enabled) {
        for (CheckBox box : itemBoxes) {
            box.setEnabled(enabled);
            box.setAlpha(enabled ? 1f : 0.4f);
        }
    }

    private void enablePush() {
        PushAgent.getInstance(ApplicationData.instance).enable(new IUmengCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(String s, String s1) {
                AppUtils.showToast("推送开启失败，请稍后重试", false);
            }
        });
    }
}
