/*
 * One chapter: id, name and number.
 */
package com.tallatix.android.model.json.result;

/**
 * 目录中的一章
 */
public class DirectoryResultInfo {

    private String chapterId;

    /**
     * An Integer, so it is null when absent; null-check it before unboxing or sorting by it.
     */
    private Integer chapterNum;

    private String chapterName;

    public String getChapterId() {
        return chapterId;
    }

    public Integer getChapterNum() {
        return chapterNum;
    }

    public String getChapterName() {
        return chapterName;
    }
}
