/*
 * Read-only push message whose fields are all kept as text.
 */
package com.tallatix.android.model;

/**
 * 一条推送消息，pushType 为 public 或 private
 */
public class PushInfo {

    private String pushType;

    /**
     * The time stays as a string and is not parsed here.
     */
    private String pushTime;

    private String pushTitle;

    /**
     * Message body; it has the same name as the class.
     */
    private String pushInfo;

    private String pushUrl;

    public String getPushType() {
        return pushType;
    }

    public String getPushTime() {
        return pushTime;
    }

    public String getPushTitle() {
        return pushTitle;
    }

    public String getPushInfo() {
        return pushInfo;
    }

    public String getPushUrl() {
        return pushUrl;
    }
}
