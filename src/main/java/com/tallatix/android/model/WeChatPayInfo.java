/*
 * Read-only payment order response: the order id plus the parameters for starting the payment, all
 * kept as strings.
 */
package com.tallatix.android.model;

/**
 * 微信支付下单的应答：订单号与调起支付所需的参数
 */
public class WeChatPayInfo {

    private ResponseInfo responseInfo;

    private String orderid;

    private String appid;

    private String partnerid;

    private String prepayid;

    private String noncestr;

    private String timestamp;

    /**
     * Named packageValue because package is a reserved word in Java.
     */
    private String packageValue;

    /**
     * Signature sent by the server, passed on unchanged.
     */
    private String sign;

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public String getOrderid() {
        return orderid;
    }

    public String getAppid() {
        return appid;
    }

    public String getPartnerid() {
        return partnerid;
    }

    public String getPrepayid() {
        return prepayid;
    }

    public String getNoncestr() {
        return noncestr;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getPackageValue() {
        return packageValue;
    }

    public String getSign() {
        return sign;
    }
}
