/*
 * Mutable record for one speaker package, combining server data with the local download state.
 */
package com.tallatix.android.model;

/**
 * 听书插件/发音人：下载地址、大小与本地下载进度
 */
public class SpeakerInfo {

    private String ID;

    private String name;

    private String downLoadUrl;

    /** 字节数 */
    private long size;

    /** 下载进度 0-100 */
    private int percent;

    /** 是否已开始（或完成）下载 */
    private boolean download;

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDownLoadUrl() {
        return downLoadUrl;
    }

    public void setDownLoadUrl(String downLoadUrl) {
        this.downLoadUrl = downLoadUrl;
    }

    public long getSize() {
        return size;
    }

    /**
     * Size in bytes; a long, so packages above 2 GB still fit.
     */
    public void setSize(long size) {
        this.size = size;
    }

    public int getPercent() {
        return percent;
    }

    /**
     * No range check here; callers keep the value within 0–100.
     */
    public void setPercent(int percent) {
        this.percent = percent;
    }

    public boolean isDownload() {
        return download;
    }

    /**
     * True once a download has started, not only when it has finished.
     */
    public void setDownload(boolean download) {
        this.download = download;
    }
}
