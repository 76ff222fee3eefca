/*
 * One table-of-contents entry holding a chapter's ID, number and name, readable through getters
 * only; nothing here sets them.
 */
package com.tallatix.android.model;

/**
 * 目录中的一章
 */
public class BookDirectoryInfo {

    private String chapterId;

    private int chapterNum;

    private String chapterName;

    public String getChapterId() {
        return chapterId;
    }

    public int getChapterNum() {
        return chapterNum;
    }

    public String getChapterName() {
        return chapterName;
    }
}
