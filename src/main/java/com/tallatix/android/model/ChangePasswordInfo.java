/*
 * Result of changing the password: server status plus whether the account is bound to a phone,
 * with getters only.
 */
package com.tallatix.android.model;

/**
 * 修改密码的应答，isBinding 表示账号是否已绑定手机号
 */
public class ChangePasswordInfo {

    private ResponseInfo responseInfo;

    private boolean isBinding;

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public boolean getIsBinding() {
        return isBinding;
    }
}
