/*
 * Stores and reads ad records through an ORMLite Dao that the constructor obtains from the
 * DatabaseHelper singleton. Writes use createOrUpdate and deletes filter on posId. Both queries
 * share one time window from getLoadThreshold: a row qualifies only when its latestTimestamp lies
 * between now minus TDAdvertConfig.LOAD_SDK_OR_CPT_ADVERT_INTERVAL and now. Errors are logged
 * rather than thrown, so callers get null or an empty list instead.
 */
package com.tallatix.android.common.database.ormlite.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.tallatix.android.common.database.ormlite.DatabaseHelper;
import com.tallatix.android.common.database.ormlite.table.AdElevenModel;
import com.tallatix.android.component.ad.sdk.config.TDAdvertConfig;
import com.tallatix.android.component.debug.log.Logger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AdElevenDao {

    private static final String TAG = "AdElevenDao";
        /**
         * The queries below match adSource against SOURCE_SDK and saleType against SOURCE_CPT;
         * both hold 1.
         */
        private static final int SOURCE_NONE = 0;
    private static final int SOURCE_SDK  = 1;
    private static final int SOURCE_CPT  = 1;

    /***
     * 本地数据库管理器
     */
    private DatabaseHelper databaseHelper;
    /***
     * Dao
     */
    private Dao<AdElevenModel, Integer> dao;

    /**
     * If getDao throws, the stack trace is printed and dao stays null, so every later call fails
     * inside or past its own try block.
     */
    public AdElevenDao() {
        try {
            databaseHelper = DatabaseHelper.getInstance();
            dao = databaseHelper.getDao(AdElevenModel.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts the row, or updates the row with the same id, and returns the same model instance;
     * any exception is logged and null is returned.
     */
    public AdElevenModel saveOrUpdate(AdElevenModel model) {
        try {
            dao.createOrUpdate(model);
            Logger.info(TAG, "insert or update success.");
            return model;
        } catch (Exception e) {
            Logger.e(TAG, "insert or update  error, the message is: " + e.getMessage());
        }
        return null;
    }

    public void deleteByPosId(String posId) {
        try {
            DeleteBuilder<AdElevenModel, Integer> deleteBuilder = dao.deleteBuilder();
            deleteBuilder.where().eq("posId", posId);
            // The delete runs while this log message is built, so removing the log line would also
            // remove the delete; the logged value is the number of rows with this posId that were
            // removed.
            Logger.info(TAG, "td advert delete by pos" + posId + ", the result " + deleteBuilder.delete());
        } catch (Exception e) {
            Logger.e(TAG, "td advert delete error, the message is: " + e.getMessage());
        }
    }

    /**
     * 查询sdk/cpt 广告列表
     */
    public List<AdElevenModel> queryListOfSdkOrCptEleven() {
        List<AdElevenModel> list = new ArrayList<>();
        try {
            // ORMLite joins the chained or()/and() left to right, giving (adSource = 1 OR saleType
            // = 1) AND latestTimestamp BETWEEN threshold AND now, inclusive at both ends; on
            // SQLException the empty list created above is returned.
            list = dao.queryBuilder()
                    .where().eq("adSource", SOURCE_SDK)
                    .or().eq("saleType", SOURCE_CPT)
                    .and().between("latestTimestamp", getLoadThreshold(), System.currentTimeMillis())
                    .query();
            Logger.info(TAG, "queryListOfSdkOrCptEleven  list size:" + list.size());
        } catch (SQLException e) {
            Logger.e(TAG, "queryListOfSdkOrCptEleven  error, the message is: " + e.getMessage());
        }
        return list;
    }

    /**
     * Lower bound of the freshness window; for example, with an interval of 60000 ms and now =
     * 1000000, rows stamped 940000 through 1000000 qualify. The upper bound is a separate
     * currentTimeMillis read, so it can be slightly later.
     */
    private long getLoadThreshold() {
        return System.currentTimeMillis() - TDAdvertConfig.LOAD_SDK_OR_CPT_ADVERT_INTERVAL ;
    }

    /**
     * 根据posId查询sdk/cpt 广告
     */
    public AdElevenModel findSdkOrCptElevenByPosId(String posId) {
        List<AdElevenModel> list = new ArrayList<>();
        try {
            // eq(posId) and eq(adSource) are pushed without a join; or() joins adSource with
            // saleType, and() adds the time window, and and(2) joins the last two clauses, giving
            // posId = ? AND ((adSource = 1 OR saleType = 1) AND latestTimestamp in window).
            list = dao.queryBuilder()
                    .where().eq("posId", posId)
                    .eq("adSource", SOURCE_SDK)
                    .or().eq("saleType", SOURCE_CPT)
                    .and().between("latestTimestamp", getLoadThreshold(), System.currentTimeMillis())
                    .and(2)
                    .query();
            Logger.info(TAG, "findSdkOrCptElevenByPosId   size:" + list.size());
        } catch (SQLException e) {
            Logger.e(TAG, "findSdkOrCptElevenByPosId  error, the message is: " + e.getMessage());
        }
        // Returns the first row the query yields (no ordering is applied), or null when nothing
        // matches or the query failed.
        return list.isEmpty() ? null : list.get(0);
    }
}
