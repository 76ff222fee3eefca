/*
 * Read-only push payload about a book update; all fields are read through getters.
 */
package com.tallatix.android.model;

/**
 * 推送的书籍更新：书籍 ID、最新章节与章节总数
 */
public class PushBookUpdateInfo {

    private String bookId;

    private String bookName;

    private String chapterName;

    /**
     * Total chapter count; 0 when not set.
     */
    private int chapterTotalSize;

    public String getBookId() {
        return bookId;
    }

    public String getBookName() {
        return bookName;
    }

    public String getChapterName() {
        return chapterName;
    }

    public int getChapterTotalSize() {
        return chapterTotalSize;
    }
}
