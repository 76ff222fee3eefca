/*
 * Holder for a chapter text response. Only responseInfo, bookInfo and chapterInfo can be replaced
 * through setters; every other field is read-only.
 */
package com.tallatix.android.model;

/**
 * 章节正文请求的应答：书籍、章节、相邻章节 ID 与章节前后的广告
 */
public class TextResponseInfo {

    private ResponseInfo responseInfo;

    private BookInfo bookInfo;

    private ChapterInfo chapterInfo;

    /**
     * Neighbouring chapter ids are kept as text.
     */
    private String preChapterID;

    private String nextChapterID;

    /** 章节开头、末尾广告的地址 */
    private String chapterPreAdURL;

    /**
     * Same kind of value as chapterPreAdURL, for the end of the chapter.
     */
    private String chapterEndAdURL;

    /**
     * Id of the ad, kept as text.
     */
    private String adID;

    /** 是否已去广告 */
    private boolean isCleanAD;

    /** 书末页信息，读到最后一章时才有 */
    private String bookEndInfo;

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setResponseInfo(ResponseInfo responseInfo) {
        this.responseInfo = responseInfo;
    }

    public BookInfo getBookInfo() {
        return bookInfo;
    }

    public void setBookInfo(BookInfo bookInfo) {
        this.bookInfo = bookInfo;
    }

    public ChapterInfo getChapterInfo() {
        return chapterInfo;
    }

    public void setChapterInfo(ChapterInfo chapterInfo) {
        this.chapterInfo = chapterInfo;
    }

    public String getPreChapterID() {
        return preChapterID;
    }

    public String getNextChapterID() {
        return nextChapterID;
    }

    public String getChapterPreAdURL() {
        return chapterPreAdURL;
    }

    public String getChapterEndAdURL() {
        return chapterEndAdURL;
    }

    public String getAdID() {
        return adID;
    }

    /**
     * Uses a get prefix, matching the field name isCleanAD.
     */
    public boolean getIsCleanAD() {
        return isCleanAD;
    }

    /**
     * Expected to be null before the last chapter.
     */
    public String getBookEndInfo() {
        return bookEndInfo;
    }
}
