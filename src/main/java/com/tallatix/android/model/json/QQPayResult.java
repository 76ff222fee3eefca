/*
 * money is only set, for the request, and data is only read, from the reply.
 */
package com.tallatix.android.model.json;

/**
 * QQ 钱包充值下单：money 为充值金额，data 为调起支付的凭据
 */
public class QQPayResult extends BaseBeen {

    private String money;

    private String data;

    public void setMoney(String money) {
        this.money = money;
    }

    public String getData() {
        return data;
    }
}
