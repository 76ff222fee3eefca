/*
 * Maps a row holding the time one chapter of one book was last clicked.
 */
package com.tallatix.android.common.database.ormlite.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 章节最近一次被点开（刷新缓存）的时间
 */
@DatabaseTable(tableName = "table_refresh_chapter")
public class RefreshChapterModel {

    @DatabaseField(generatedId = true, columnName = "_id")
    private int id;

    /**
     * uniqueCombo on book_id and chapter_id lets each pair appear only once; ChapterCacheDao looks
     * up the same pair before writing.
     */
    @DatabaseField(columnName = "book_id", uniqueCombo = true)
    private String bookId;

    @DatabaseField(columnName = "chapter_id", uniqueCombo = true)
    private int chapterId;

    /**
     * Whatever time the caller of ChapterCacheDao.saveClickTime passes in.
     */
    @DatabaseField(columnName = "click_time")
    private long clickTime;

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setChapterId(int chapterId) {
        this.chapterId = chapterId;
    }

    public long getClickTime() {
        return clickTime;
    }

    public void setClickTime(long clickTime) {
        this.clickTime = clickTime;
    }
}
