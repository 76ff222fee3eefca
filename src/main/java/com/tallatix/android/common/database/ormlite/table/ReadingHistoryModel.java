/*
 * Maps one reading-history row per book, kept to one per book by a unique book_id column. Besides
 * the book's name, author and cover, it holds the last chapter read as an id, a number and a name,
 * plus the time of that read. ORMLite fills the fields through the annotations, and the accessors
 * are plain.
 */
package com.tallatix.android.common.database.ormlite.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 阅读历史：看过详情或读过的书，一本书一行。只看过详情的书没有章节信息
 */
@DatabaseTable(tableName = "table_reading_history")
public class ReadingHistoryModel {

    @DatabaseField(generatedId = true, columnName = "_id")
    private int id;

    /**
     * unique = true makes the database reject a second row with the same book id, so an update
     * must reuse the existing row rather than insert a new one.
     */
    @DatabaseField(columnName = "book_id", unique = true)
    private String bookId;

    @DatabaseField(columnName = "book_name")
    private String bookName;

    @DatabaseField(columnName = "book_author")
    private String bookAuthor;

    /**
     * The cover url has a setter but no getter in this class.
     */
    @DatabaseField(columnName = "book_cover_url")
    private String bookCoverUrl;

    /**
     * The chapter fields stay null, or 0 for the number, for a book whose details were only
     * viewed.
     */
    @DatabaseField(columnName = "book_chapter_id")
    private String bookChapterId;

    /**
     * Stored as an int, and 0 until it is set.
     */
    @DatabaseField(columnName = "book_chapter_num")
    private int bookChapterNum;

    @DatabaseField(columnName = "book_chapter_name")
    private String bookChapterName;

    /**
     * 最近一次阅读的时间，只看过详情时为0
     */
    @DatabaseField(columnName = "latest_read_time")
    private long latestReadTime;

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getBookAuthor() {
        return bookAuthor;
    }

    public void setBookAuthor(String bookAuthor) {
        this.bookAuthor = bookAuthor;
    }

    public void setBookCoverUrl(String bookCoverUrl) {
        this.bookCoverUrl = bookCoverUrl;
    }

    public String getBookChapterId() {
        return bookChapterId;
    }

    public void setBookChapterId(String bookChapterId) {
        this.bookChapterId = bookChapterId;
    }

    public void setBookChapterNum(int bookChapterNum) {
        this.bookChapterNum = bookChapterNum;
    }

    public String getBookChapterName() {
        return bookChapterName;
    }

    public void setBookChapterName(String bookChapterName) {
        this.bookChapterName = bookChapterName;
    }

    public long getLatestReadTime() {
        return latestReadTime;
    }

    public void setLatestReadTime(long latestReadTime) {
        this.latestReadTime = latestReadTime;
    }
}
