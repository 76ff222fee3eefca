/*
 * Maps one row naming a chapter of a book that has a red packet, and whether that packet can still
 * be claimed.
 */
package com.tallatix.android.common.database.ormlite.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 书中带红包的章节，由服务端下发并按书保存
 */
@DatabaseTable(tableName = "table_red_packets_index")
public class RedPacketsIndexModel {

    /**
     * Generated on insert. RedPacketsIndexDao deletes and recreates a book's rows on each save, so
     * the ids change with every replacement.
     */
    @DatabaseField(generatedId = true, columnName = "_id")
    private int id;

    /**
     * RedPacketsIndexDao.saveAll sets this on every model, overwriting whatever the model carried.
     */
    @DatabaseField(columnName = "book_id")
    private String bookId;

    @DatabaseField(columnName = "chapter_num")
    private int chapterNum;

    /**
     * 该章红包是否还能领取
     */
    @DatabaseField(columnName = "valid")
    private boolean valid;

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public int getChapterNum() {
        return chapterNum;
    }

    public boolean isValid() {
        return valid;
    }
}
