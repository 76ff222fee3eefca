package com.tallatix.android.view.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.tallatix.android.model.CallBackInterface;
import com.tallatix.android.view.account.RechargeMainActivity;

/**
 * 余额不足对话框 shown before a purchase the balance does not cover. "去充值" opens the recharge
 * screen; once the user comes back from it, the callback gets true so the caller tries the purchase
 * again (the server checks the new balance). Cancelling gives false.
 * <p>
 * type: 1 a chapter in the reader, 2 batch download, 3 bulk chapter purchase, 4 the whole book.
 */
public class BuyDialog extends MessageDialog {
    private final Activity activity;
    private final CallBackInterface callback;
    private boolean rechargeOpened;
    private boolean answered;

    public BuyDialog(Activity activity, int type, CallBackInterface callback) {
        this(activity, type, false, callback);
    }

    public BuyDialog(Activity activity, int type, boolean firstRecharge, CallBackInterface callback) {
        super(activity);
        this.activity = activity;
        this.callback = callback;
        setCanceledOnTouchOutside(false);
        setTitle(firstRecharge ? "首充优惠" : "余额不足");
        setMessage(messageFor(type, firstRecharge));
        setNegativeButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        setPositiveButton("去充值", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rechargeOpened = true;
                BuyDialog.this.activity.startActivity(new Intent(BuyDialog.this.activity, RechargeMainActivity.class));
            }
        });
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                answer(false);
            }
        });
    }

    private static String messageFor(int type, boolean firstRecharge) {
        String action;
        switch (type) {
            case 1:
                action = "阅读本章";
                break;
            case 2:
                action = "下载所选章节";
                break;
            case 3:
                action = "购买所选章节";
                break;
            case 4:
                action = "购买全本";
                break;
            default:
                action = "完成购买";
                break;
        }
        return (firstRecharge ? "首次充值享优惠，" : "您的塔豆余额不足，") + "充值后即可" + action + "。";
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus comes back to the dialog when the recharge screen closes.
        if (hasFocus && rechargeOpened) {
            answer(true);
            dismiss();
        }
    }

    private void answer(boolean recharged) {
        if (answered) {
            return;
        }
        answered = true;
        if (callback != null) {
            callback.callBack(recharged);
        }
    }
}
