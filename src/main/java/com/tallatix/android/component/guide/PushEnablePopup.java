/*
 * Asks the user to turn on push messages in a MessageDialog with two buttons. Either button tracks
 * an event and cancels the dialog, and the dismiss listener ends the action. Before that, the
 * enable button writes the push switches held in PrefUtil into stored preferences and enables the
 * push agent. Showing the dialog also stores is_show_open_push_dialog as false, whatever the user
 * then picks.
 */
package com.tallatix.android.component.guide;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.component.action.Action;
import com.tallatix.android.component.action.GuideAction;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.view.dialog.MessageDialog;
import com.umeng.message.IUmengCallback;
import com.umeng.message.PushAgent;

/**
 * 引导开启消息推送的对话框
 */
public class PushEnablePopup extends Action<String> {

    public PushEnablePopup(Context context, String data) {
        super(context, data);
    }

    @Override
    public GuideAction createConfig() {
        return null;
    }

    @Override
    public void onAction() {
        MessageDialog dialog = new MessageDialog(getMContext());
        dialog.setMessage("开启消息推送功能，精彩活动不再错过！");
        dialog.setPositiveButton("立即开启",
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        EventTracker.track("EnablePush_Popup_enable");
                        enablePushOnKeys();
                        // cancel also dismisses the dialog, so the dismiss listener still ends the
                        // action.
                        dialog.cancel();
                    }
                });
        dialog.setNegativeButton("以后再说", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EventTracker.track("EnablePush_Popup_later");
                dialog.cancel();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                getListener().onActionFinish();
            }
        });

        EventTracker.track("EnablePush_Popup");
        // The flag below is written right after show, so it is set whether the user enables push,
        // declines or leaves.
        dialog.show();
        // 标志已弹出对话框，下次不再弹出
        PrefUtil.putBoolean("is_show_open_push_dialog", false);
    }

    /**
     * 重置推送开关并开启推送服务
     */
    private void enablePushOnKeys() {
        // 重新设置本地保存配置
        PrefUtil.putBoolean("isPushOnKey", PrefUtil.pushOnKey);
        // Each stored key takes the matching static value from PrefUtil, so those fields decide
        // which push types end up on.
        PrefUtil.putBoolean("isPushBookShelfUpdateOnKey", PrefUtil.pushBookShelfUpdateOnKey);
        PrefUtil.putBoolean("isPushActivityOnKey", PrefUtil.pushActivityOnKey);
        PrefUtil.putBoolean("isPushCheckInOnKey", PrefUtil.pushCheckInOnKey);
        PrefUtil.putBoolean("isPushTaQuanDueOnKey", PrefUtil.pushTaQuanDueOnKey);

        // 打开推送服务
        PushAgent.getInstance(ApplicationData.instance).enable(new IUmengCallback() {

            // Both results are ignored. The stored switches are already written whether enabling
            // succeeds or fails.
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure(String arg0, String arg1) {

            }
        });
    }


    @Override
    public void onDestroy() {

    }

    @Override
    public int createId() {
        // Id returned for this action, distinct from the other popups here.
        return 20480;
    }

}
