/*
 * Maps a row of table_advert: one locally saved advert with its image, link and time window. It is
 * a plain ORMLite data holder whose accessors contain no logic.
 */
package com.tallatix.android.common.database.ormlite.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 本地保存的自有广告，type为广告位类型
 */
@DatabaseTable(tableName = "table_advert")
public class AdvertModel {

    /**
     * Generated by the database on insert; this class has no getter or setter for it.
     */
    @DatabaseField(generatedId = true, columnName = "_id")
    private int id;

    @DatabaseField(columnName = "advertId")
    private String advertId;

    /**
     * Ad position type as an int; its values are not defined in this class.
     */
    @DatabaseField(columnName = "type")
    private int type;

    @DatabaseField(columnName = "imageUrl")
    private String imageUrl;

    @DatabaseField(columnName = "linkUrl")
    private String linkUrl;

    /**
     * startTime and endTime both default to 0, and nothing here checks that they are set or that
     * the start comes before the end.
     */
    @DatabaseField(columnName = "startTime")
    private long startTime;

    @DatabaseField(columnName = "endTime")
    private long endTime;

    public String getAdvertId() {
        return advertId;
    }

    public void setAdvertId(String advertId) {
        this.advertId = advertId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
