/*
 * Holds the page callback for a pending QQ wallet payment, together with one PayClient that keeps
 * the pay type and the JavaScript callback name. Callers set the callback and fill in the client,
 * then call pay. pay only shows the pay-failed toast and drops the stored callback, so within this
 * class the callback is never invoked.
 */
package com.tallatix.android.common.application;

import android.app.Activity;

import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.model.CallBackInterface;
import com.tallatix.xiangcunread.R;

/**
 * 进行中的QQ钱包支付：页面回调和支付参数
 */
public class QQPayManager {
    private CallBackInterface callBack;
    private final PayClient payClient = new PayClient();

    public void setCallBack(CallBackInterface callBack) {
        this.callBack = callBack;
    }

    public PayClient getPayClient() {
        return payClient;
    }

    /**
     * Inner (non-static) class, so pay can reach and clear the outer callBack field.
     */
    public class PayClient {
        private String payTypeId;
        private String callBackJavascript;

        public void setPayTypeId(String payTypeId) {
            this.payTypeId = payTypeId;
        }

        public void setCallBackJavascript(String callBackJavascript) {
            this.callBackJavascript = callBackJavascript;
        }

        /**
         * 本应用未集成QQ钱包SDK，无法调起QQ钱包，按支付失败处理
         */
        public void pay(Activity activity, Object orderData) {
            AppUtils.showToast(activity.getString(R.string.pay_failed), false);
            callBack = null;
        }
    }
}
