/*
 * Holds one bookmark: the chapter it sits in, the position inside that chapter, the text at that
 * spot and a time, all through plain getters and setters with no checks.
 */
package com.tallatix.android.model;

/**
 * 书签
 */
public class BookMarkInfo {

    /**
     * Zero until set_id is called; nothing here assigns it.
     */
    private int _id;

    /**
     * Set separately from chapterID, and the two are never checked against each other.
     */
    private int chapterNum;

    private String chapterID;

    private String chapterName;

    /** 章节内的位置 */
    private int offset;

    /** 书签处的文字 */
    private String content;

    /**
     * Stored as a string, so its format is whatever the caller passes to setTime.
     */
    private String time;

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public int getChapterNum() {
        return chapterNum;
    }

    public void setChapterNum(int chapterNum) {
        this.chapterNum = chapterNum;
    }

    public String getChapterID() {
        return chapterID;
    }

    public void setChapterID(String chapterID) {
        this.chapterID = chapterID;
    }

    public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
