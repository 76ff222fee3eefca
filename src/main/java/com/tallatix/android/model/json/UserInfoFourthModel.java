/*
 * Holds the time of the newest unread message as a long, which is 0 when absent.
 */
package com.tallatix.android.model.json;

/**
 * 个人中心的未读消息：最新一条未读消息的时间
 */
public class UserInfoFourthModel {

    private long lastUnreadMessageTime;

    public long getLastUnreadMessageTime() {
        return lastUnreadMessageTime;
    }
}
