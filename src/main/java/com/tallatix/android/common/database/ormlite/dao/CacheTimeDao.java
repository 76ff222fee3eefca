/*
 * Records, for each key and request type, the time a request was last made, so callers can tell
 * how long ago it happened. The constructor takes the ORMLite dao from the shared DatabaseHelper,
 * and both reading and saving go through find, which matches a row on key and type together.
 * saveTime updates the matched row or creates a new one, and the int-id methods reuse the string
 * methods by passing the id as decimal text.
 */
package com.tallatix.android.common.database.ormlite.dao;

import com.j256.ormlite.dao.Dao;
import com.tallatix.android.common.database.ormlite.DatabaseHelper;
import com.tallatix.android.common.database.ormlite.table.RequestIntervalModel;

import java.sql.SQLException;

/**
 * 请求时间记录：按对象（书籍id或固定id）和请求类型保存最近一次请求的时间
 */
public class CacheTimeDao {

    private DatabaseHelper databaseHelper;
    private Dao<RequestIntervalModel, Integer> dao;

    public CacheTimeDao() {
        try {
            databaseHelper = DatabaseHelper.getInstance();
            dao = databaseHelper.getDao(RequestIntervalModel.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 0 when nothing was saved for this book and type, or the query fails.
     */
    public long getSaveTime(String bookId, String type) {
        RequestIntervalModel model = find(bookId, type);
        return model == null ? 0 : model.getSaveTime();
    }

    /**
     * Saves the current time for this book and type.
     */
    public void saveTime(String bookId, String type) {
        try {
            // Reusing the found row keeps its _id, so createOrUpdate updates it instead of adding
            // a second row for the same key and type.
            RequestIntervalModel model = find(bookId, type);
            if (model == null) {
                model = new RequestIntervalModel();
                model.setRequestKey(bookId);
                model.setRequestType(type);
            }
            // Wall-clock milliseconds since the epoch, the same value getSaveTime hands back.
            model.setSaveTime(System.currentTimeMillis());
            dao.createOrUpdate(model);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public long getSaveTimeById(int id, String type) {
        // Id 42 is stored under the key "42", so it shares its row with getSaveTime("42", type).
        return getSaveTime(String.valueOf(id), type);
    }

    public void saveTimeById(int id, String type) {
        saveTime(String.valueOf(id), type);
    }

    /**
     * Both columns must match, so a row with the same key but another type is a separate record.
     * Any error returns null, which callers treat as nothing saved.
     */
    private RequestIntervalModel find(String key, String type) {
        try {
            return dao.queryBuilder()
                    .where()
                    .eq("request_key", key)
                    .and()
                    .eq("request_type", type)
                    .queryForFirst();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
