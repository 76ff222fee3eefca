/*
 * Read-only purchase response; rechargeUrl and tip are plain text passed on from the server.
 */
package com.tallatix.android.model;

/**
 * 订阅（购买）章节的应答，余额不足时 rechargeUrl 为充值地址
 */
public class SubscribeInfo {

    private ResponseInfo responseInfo;

    private BookInfo bookInfo;

    private String rechargeUrl;

    private String tip;

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public BookInfo getBookInfo() {
        return bookInfo;
    }

    public String getRechargeUrl() {
        return rechargeUrl;
    }

    public String getTip() {
        return tip;
    }
}
