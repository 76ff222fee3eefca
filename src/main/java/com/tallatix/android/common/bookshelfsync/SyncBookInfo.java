/*
 * Serializable bean holding one book's sync state: book id, chapter id and chapter number, all
 * strings. The helper and manager fill it from stored records or book info, and it is serialized
 * with Gson for upload.
 */
package com.tallatix.android.common.bookshelfsync;

import java.io.Serializable;

/**
 * 书籍信息，用于同步书架
 */

public class SyncBookInfo implements Serializable {
    private String bookId;
    private String chapterId;
    private String chapterNum;

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public String getChapterNum() {
        return chapterNum;
    }

    public void setChapterNum(String chapterNum) {
        this.chapterNum = chapterNum;
    }
}
