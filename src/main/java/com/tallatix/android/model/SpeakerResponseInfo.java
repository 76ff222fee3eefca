/*
 * Read-only response holder with a status and a speaker list.
 */
package com.tallatix.android.model;

import java.util.List;

/**
 * 听书发音人列表
 */
public class SpeakerResponseInfo {

    private ResponseInfo responseInfo;

    private List<SpeakerInfo> speakerInfoList;

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public List<SpeakerInfo> getSpeakerInfoList() {
        return speakerInfoList;
    }
}
