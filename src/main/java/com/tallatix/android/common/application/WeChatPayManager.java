/*
 * Keeps the state of one pending WeChat payment: the callback and a single PayHandler. The handler
 * holds the order value returned on success and the extra value returned on failure or cancel. A
 * caller sets the callback and handler values, then startPay builds a PayReq from the server's
 * order info and hands it to the WeChat app. The result arrives outside this class. getPayHandler
 * and getResult both return the same handler object.
 */
package com.tallatix.android.common.application;

import android.app.Activity;

import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.model.CallBackInterface;
import com.tallatix.android.model.WeChatPayInfo;
import com.tallatix.xiangcunread.AppConstants;
import com.tallatix.xiangcunread.R;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 进行中的微信支付：支付结果回调和回传参数。WXPayEntryActivity 收到结果后读取并清空。
 */
public class WeChatPayManager {
    private CallBackInterface callBack;
    private final PayHandler payHandler = new PayHandler();

    public void setCallback(CallBackInterface callBack) {
        this.callBack = callBack;
    }

    public CallBackInterface getCallBack() {
        return callBack;
    }

    public PayHandler getPayHandler() {
        return payHandler;
    }

    /**
     * 支付成功、失败时回传给回调的参数
     */
    public PayHandler getResult() {
        return payHandler;
    }

    /**
     * Resets the fields to the empty strings they start with, not null, so the getters return ""
     * after a clear.
     */
    public void clear() {
        callBack = null;
        payHandler.orderValue = "";
        payHandler.payExtra = "";
    }

    /**
     * Static nested class, so it has no access to the manager's callback; results are matched with
     * the callback by whoever reads both.
     */
    public static class PayHandler {
        private String orderValue = "";
        private String payExtra = "";

        public void setOrderValue(String orderValue) {
            this.orderValue = orderValue;
        }

        public void setPayExtra(String payExtra) {
            this.payExtra = payExtra;
        }

        /**
         * 支付成功时回传订单值
         */
        public String getSuccessParam() {
            return orderValue;
        }

        /**
         * 取消或失败时回传附加参数
         */
        public String getFailureParam() {
            return payExtra;
        }

        /**
         * 用下单结果调起微信支付，结果由 WXPayEntryActivity 接收
         */
        public void startPay(Activity activity, WeChatPayInfo info) {
            // The API object is created and registered with the app id on every call, before the
            // installation check.
            IWXAPI api = WXAPIFactory.createWXAPI(activity, AppConstants.WX_APP_ID);
            api.registerApp(AppConstants.WX_APP_ID);
            // Without the WeChat app installed, nothing is sent and the stored callback and values
            // are left untouched; only a toast tells the user.
            if (!api.isWXAppInstalled()) {
                AppUtils.showToast(activity.getString(R.string.pay_failed), false);
                return;
            }
            PayReq req = new PayReq();
            req.appId = info.getAppid();
            req.partnerId = info.getPartnerid();
            req.prepayId = info.getPrepayid();
            req.nonceStr = info.getNoncestr();
            req.timeStamp = info.getTimestamp();
            req.packageValue = info.getPackageValue();
            req.sign = info.getSign();
            // false means the request could not be handed to WeChat; true only means it was sent,
            // not that the payment succeeded.
            if (!api.sendReq(req)) {
                AppUtils.showToast(activity.getString(R.string.pay_failed), false);
            }
        }
    }
}
