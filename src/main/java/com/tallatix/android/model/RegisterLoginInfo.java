/*
 * Read-only login/registration response holding a status, the user record and the channel list.
 */
package com.tallatix.android.model;

import java.util.List;

/**
 * 注册、登录的应答：用户信息与书城频道列表
 */
public class RegisterLoginInfo {

    private ResponseInfo responseInfo;

    private UserInfo userInfo;

    private List<TabInfo> tabInfoList;

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public List<TabInfo> getTabInfoList() {
        return tabInfoList;
    }
}
