/*
 * Result of asking whether a limited-free chapter can be read: status, the chapter, a readable
 * code and the end time of the free period.
 */
package com.tallatix.android.model;

/**
 * 限免章节是否可读：canRead 为 1 表示可读
 */
public class ChapterCanRead {

    private ResponseInfo responseInfo;

    private ChapterInfo chapterInfo;

    private int canRead;

    /** 限时免费结束时间 */
    private long freeEndTime;

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public ChapterInfo getChapterInfo() {
        return chapterInfo;
    }

    public void setChapterInfo(ChapterInfo chapterInfo) {
        this.chapterInfo = chapterInfo;
    }

    public int getCanRead() {
        return canRead;
    }

    /**
     * Only exactly 1 counts; 0, the unset default, or any other value gives false.
     */
    public boolean isCanRead() {
        return canRead == 1;
    }

    public long getFreeEndTime() {
        return freeEndTime;
    }
}
