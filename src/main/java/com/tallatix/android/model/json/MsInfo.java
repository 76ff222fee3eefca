/*
 * A message with a title and a target address. Both are read-only and null if absent.
 */
package com.tallatix.android.model.json;

/**
 * 运营位消息：标题与跳转地址
 */
public class MsInfo {

    private String msTitle;

    private String msUrl;

    public String getMsTitle() {
        return msTitle;
    }

    public String getMsUrl() {
        return msUrl;
    }
}
