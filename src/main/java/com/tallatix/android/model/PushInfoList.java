/*
 * Read-only response holder with a status, a message list and the polling interval.
 */
package com.tallatix.android.model;

import java.util.List;

/**
 * 推送消息列表，pushSpaceTime 为下次拉取的间隔（毫秒）
 */
public class PushInfoList {

    private ResponseInfo responseInfo;

    private List<PushInfo> pushInfoList;

    /**
     * In milliseconds; 0 when not set.
     */
    private long pushSpaceTime;

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public List<PushInfo> getPushInfoList() {
        return pushInfoList;
    }

    public long getPushSpaceTime() {
        return pushSpaceTime;
    }
}
