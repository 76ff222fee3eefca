/*
 * Holds the sealed and opened pictures of a book's red-packet popup plus an optional link and its
 * text, one row per book. Equality and hash use only the two pictures, so models for different
 * books or with different links are equal when they show the same images.
 */
package com.tallatix.android.common.database.ormlite.table;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 红包弹窗的图片（未拆开、已拆开）和可选的链接，随机红包存在偏好里，书籍红包按书存在本表
 */
@DatabaseTable(tableName = "table_red_paper_bitmap")
public class RedPaperBitmapModel {

    @DatabaseField(generatedId = true, columnName = "_id")
    private int id;

    @DatabaseField(columnName = "book_id")
    private String bookId;

    @DatabaseField(columnName = "seal_pic")
    private String sealPic;

    @DatabaseField(columnName = "open_pic")
    private String openPic;

    @DatabaseField(columnName = "href")
    private String href;

    @DatabaseField(columnName = "href_text")
    private String hrefText;

    public int getId() {
        return id;
    }

    /**
     * RedPaperBitmapDao.save copies a stored row's id in here, so createOrUpdate overwrites that
     * row.
     */
    public void setId(int id) {
        this.id = id;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getSealPic() {
        return sealPic;
    }

    public String getOpenPic() {
        return openPic;
    }

    public String getHref() {
        return href;
    }

    public String getHrefText() {
        return hrefText;
    }

    /**
     * True only for a non-empty href; TextUtils.isEmpty counts null as empty.
     */
    public boolean haseUrl() {
        return !TextUtils.isEmpty(href);
    }

    /**
     * Two models are equal when they show the same two pictures.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RedPaperBitmapModel)) {
            return false;
        }
        RedPaperBitmapModel other = (RedPaperBitmapModel) o;
        // TextUtils.equals treats two nulls as equal, so two models with no pictures are equal.
        return TextUtils.equals(sealPic, other.sealPic) && TextUtils.equals(openPic, other.openPic);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, with null counting as 0, so equal models share a
        // hash; with both pictures null the hash is 0.
        return 31 * (sealPic == null ? 0 : sealPic.hashCode()) + (openPic == null ? 0 : openPic.hashCode());
    }
}
