/*
 * Maps one row of table_ad_eleven: for an ad position, where its latest ad came from, its sale
 * type and when it was loaded. ORMLite fills the fields through the annotations.
 */
package com.tallatix.android.common.database.ormlite.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 广告位最近一次加载的来源记录：adSource为1表示SDK广告，saleType为1表示CPT广告
 */
@DatabaseTable(tableName = "table_ad_eleven")
public class AdElevenModel {

    /**
     * Assigned by the database on insert and 0 until then; this class has no accessor for it.
     */
    @DatabaseField(generatedId = true, columnName = "_id")
    private int id;

    /**
     * No uniqueness is declared, so several rows may share a position.
     */
    @DatabaseField(columnName = "posId")
    private String posId;

    @DatabaseField(columnName = "adSource")
    private int adSource;

    @DatabaseField(columnName = "saleType")
    private int saleType;

    @DatabaseField(columnName = "latestTimestamp")
    private long latestTimestamp;

    public String getPosId() {
        return posId;
    }

    public void setPosId(String posId) {
        this.posId = posId;
    }

    public int getAdSource() {
        return adSource;
    }

    public void setAdSource(int adSource) {
        this.adSource = adSource;
    }

    public void setSaleType(int saleType) {
        this.saleType = saleType;
    }

    public void setLatestTimestamp(long latestTimestamp) {
        this.latestTimestamp = latestTimestamp;
    }
}
