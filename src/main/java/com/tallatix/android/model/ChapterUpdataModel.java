/*
 * Names one changed chapter by book ID and part ID, readable through getters only.
 */
package com.tallatix.android.model;

/**
 * 内容有变更、需重新下载的章节
 */
public class ChapterUpdataModel {

    private String bookId;

    private int partId;

    public String getBookId() {
        return bookId;
    }

    public int getPartId() {
        return partId;
    }
}
