/*
 * Result of binding a phone number: the server status and the account's user info, with getters
 * only.
 */
package com.tallatix.android.model;

/**
 * 绑定手机号的应答
 */
public class BoundPhoneInfo {

    private ResponseInfo responseInfo;

    private UserInfo userInfo;

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }
}
