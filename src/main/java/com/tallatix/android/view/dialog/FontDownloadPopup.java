package com.tallatix.android.view.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

/**
 * 字体下载弹窗. Mode 1 asks to pay the font's price and download it (result 2); mode 2 tells the
 * balance is short and offers to recharge (result 3). Cancelling gives result 1.
 */
public class FontDownloadPopup extends MessageDialog {
    private static final int MODE_DOWNLOAD = 1;
    private static final int MODE_RECHARGE = 2;
    private static final int RESULT_CANCEL = 1;
    private static final int RESULT_DOWNLOAD = 2;
    private static final int RESULT_RECHARGE = 3;

    private int mode = MODE_DOWNLOAD;
    private int price;
    private String trafficAmount;
    private ResultListener resultListener;

    public FontDownloadPopup(Context context) {
        super(context);
        setCanceledOnTouchOutside(true);
        setNegativeButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish(RESULT_CANCEL);
            }
        });
    }

    /**
     * 1 from a tap on a font, 2 after a purchase refused for a short balance.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * The font's price in 塔豆.
     */
    public void showPrice(int price) {
        this.price = price;
    }

    /**
     * The font file's size, which a download over mobile data uses up.
     */
    public void setTrafficAmount(String trafficAmount) {
        this.trafficAmount = trafficAmount;
    }

    public void setResultListener(ResultListener listener) {
        resultListener = listener;
    }

    public void showDialog() {
        if (mode == MODE_RECHARGE) {
            setTitle("塔豆余额不足");
            setMessage("下载该字体需要" + price + "塔豆，您的余额不足，请先充值。");
            setPositiveButtonText("去充值");
        } else {
            setTitle("下载字体");
            String message = "下载该字体需要" + price + "塔豆";
            if (!TextUtils.isEmpty(trafficAmount)) {
                message += "\n字体大小" + trafficAmount + "，非WiFi网络下会消耗流量";
            }
            setMessage(message);
            setPositiveButtonText("确定下载");
        }
        show();
    }

    public void dismissAll() {
        if (isShowing()) {
            dismiss();
        }
    }

    private void setPositiveButtonText(String text) {
        setPositiveButton(text, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish(mode == MODE_RECHARGE ? RESULT_RECHARGE : RESULT_DOWNLOAD);
            }
        });
    }

    private void finish(int result) {
        dismiss();
        if (resultListener != null) {
            resultListener.onResult(result);
        }
    }

    public interface ResultListener {
        void onResult(int result);
    }
}
