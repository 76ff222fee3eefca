/*
 * Maps a row holding the last time a given request type was made for a given key.
 */
package com.tallatix.android.common.database.ormlite.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 某类请求最近一次发出的时间，按请求类型和对象（书籍id等）各存一行
 */
@DatabaseTable(tableName = "table_request_interval")
public class RequestIntervalModel {

    @DatabaseField(generatedId = true, columnName = "_id")
    private int id;

    /**
     * request_key and request_type form a unique pair, and CacheTimeDao respects it by updating
     * the found row instead of inserting.
     */
    @DatabaseField(columnName = "request_key", uniqueCombo = true)
    private String requestKey;

    @DatabaseField(columnName = "request_type", uniqueCombo = true)
    private String requestType;

    /**
     * Epoch milliseconds; CacheTimeDao writes System.currentTimeMillis() here.
     */
    @DatabaseField(columnName = "save_time")
    private long saveTime;

    public void setRequestKey(String requestKey) {
        this.requestKey = requestKey;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public long getSaveTime() {
        return saveTime;
    }

    public void setSaveTime(long saveTime) {
        this.saveTime = saveTime;
    }
}
