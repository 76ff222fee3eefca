/*
 * Mutable holder filled through setters and read back later to repeat a chapter request with the
 * same book, chapter and flags.
 */
package com.tallatix.android.model;

/**
 * 最近一次章节正文请求的参数，用于购买后重新加载
 */
public class GetTextInfo {

    private BookInfo bookInfo;

    private ChapterInfo chapterInfo;

    /**
     * Like isNextChapter and isFinishActivity, this is false until its setter is called.
     */
    private boolean composeDir;

    private boolean isNextChapter;

    private boolean isFinishActivity;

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

    /**
     * Uses a get prefix rather than is, the same as the other two flag getters.
     */
    public boolean getComposeDir() {
        return composeDir;
    }

    public void setComposeDir(boolean composeDir) {
        this.composeDir = composeDir;
    }

    public boolean getIsNextChapter() {
        return isNextChapter;
    }

    public void setIsNextChapter(boolean isNextChapter) {
        this.isNextChapter = isNextChapter;
    }

    public boolean getIsFinishActivity() {
        return isFinishActivity;
    }

    public void setIsFinishActivity(boolean isFinishActivity) {
        this.isFinishActivity = isFinishActivity;
    }
}
