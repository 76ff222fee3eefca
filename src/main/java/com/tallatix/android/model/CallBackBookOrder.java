/*
 * Callback base carrying a chapter set before the call, so the subclass's callBack can read it
 * back.
 */
package com.tallatix.android.model;

/**
 * 章节加载完成的回调，记住发起加载的章节
 */
public abstract class CallBackBookOrder implements CallBackInterface {

    private ChapterInfo chapterInfo;

    public ChapterInfo getChapterInfo() {
        return chapterInfo;
    }

    public void setChapterInfo(ChapterInfo chapterInfo) {
        this.chapterInfo = chapterInfo;
    }
}
