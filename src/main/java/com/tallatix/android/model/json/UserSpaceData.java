/*
 * Wraps the user map together with the addresses of the comments and favorites pages. All three
 * are read-only and null if absent.
 */
package com.tallatix.android.model.json;

/**
 * 个人空间：用户资料与我的书评、我的收藏页地址
 */
public class UserSpaceData {

    private UserSpaceMap userMap;

    private String myCommentsUrl;

    private String myFavoriteUrl;

    public UserSpaceMap getUserMap() {
        return userMap;
    }

    public String getMyCommentsUrl() {
        return myCommentsUrl;
    }

    public String getMyFavoriteUrl() {
        return myFavoriteUrl;
    }
}
