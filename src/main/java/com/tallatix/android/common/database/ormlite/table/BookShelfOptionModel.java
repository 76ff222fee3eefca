/*
 * Maps a row of a pending bookshelf-operation table whose table and column names come from
 * BookShelfOptionColumns. Each row records a book, the kind of operation and the chapter reached,
 * given as an id and a number string.
 */
package com.tallatix.android.common.database.ormlite.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.tallatix.android.common.database.ormlite.columns.BookShelfOptionColumns;

/**
 * 尚未同步到云书架的书架操作（更新或删除）
 */
@DatabaseTable(tableName = BookShelfOptionColumns.TABLE_NAME)
public class BookShelfOptionModel {

    /**
     * Database-generated key with no accessor in this class.
     */
    @DatabaseField(generatedId = true, columnName = "_id")
    private int id;

    @DatabaseField(columnName = BookShelfOptionColumns.BOOK_ID)
    private String bookId;

    /**
     * The operation kind has a setter but no getter here.
     */
    @DatabaseField(columnName = BookShelfOptionColumns.OPTION_TYPE)
    private int optionType;

    @DatabaseField(columnName = BookShelfOptionColumns.CHAPTER_ID)
    private String chapterId;

    /**
     * The chapter number is kept as a string, like the chapter id, not as an int.
     */
    @DatabaseField(columnName = BookShelfOptionColumns.CHAPTER_NUM)
    private String chapterNum;

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setOptionType(int optionType) {
        this.optionType = optionType;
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
