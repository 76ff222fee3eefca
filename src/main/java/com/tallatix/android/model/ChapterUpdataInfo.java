/*
 * Result of checking a book for changed chapters, wrapping one ChapterChange with the pull time, a
 * switch to clear the whole book's cache and the changed chapters.
 */
package com.tallatix.android.model;

import java.util.List;

/**
 * 书籍章节变更
 */
public class ChapterUpdataInfo {

    private ChapterChange chapterChange;

    public ChapterChange getChapterChange() {
        return chapterChange;
    }

    /**
     * Static nested class, so it can be built without an outer ChapterUpdataInfo.
     */
    public static class ChapterChange {

        /** 本次拉取时间，下次请求时带上 */
        private long pullDate;

        /** 为 true 时清空全书章节缓存 */
        private boolean deleteAllChapterCache;

        /**
         * Null unless filled, so an empty result and a missing list look different to callers.
         */
        private List<ChapterUpdataModel> chapterChanges;

        public long getPullDate() {
            return pullDate;
        }

        public boolean isDeleteAllChapterCache() {
            return deleteAllChapterCache;
        }

        public List<ChapterUpdataModel> getChapterChanges() {
            return chapterChanges;
        }
    }
}
