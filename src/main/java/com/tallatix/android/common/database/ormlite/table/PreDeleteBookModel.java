/*
 * Maps a row for a book removed from the shelf before the removal is reported, holding its id,
 * name and removal time.
 */
package com.tallatix.android.common.database.ormlite.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 已从书架删除、尚未上报服务端的书籍
 */
@DatabaseTable(tableName = "table_pre_delete_book")
public class PreDeleteBookModel {

    @DatabaseField(generatedId = true, columnName = "_id")
    private int id;

    @DatabaseField(columnName = "book_id")
    private String bookId;

    @DatabaseField(columnName = "book_name")
    private String bookName;

    @DatabaseField(columnName = "delete_timestamp")
    private long deleteTimestamp;

    /**
     * ORMLite needs a no-argument constructor to build objects when it reads rows.
     */
    public PreDeleteBookModel() {
    }

    /**
     * The delete time is the moment the model is made.
     */
    public PreDeleteBookModel(String bookId, String bookName) {
        this.bookId = bookId;
        this.bookName = bookName;
        // Milliseconds since the epoch from the system clock.
        this.deleteTimestamp = System.currentTimeMillis();
    }

    public String getBookId() {
        return bookId;
    }
}
