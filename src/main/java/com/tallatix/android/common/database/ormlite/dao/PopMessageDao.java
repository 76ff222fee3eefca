/*
 * Stores pop-up message records through an ORMLite Dao obtained from the DatabaseHelper singleton.
 * Rows are saved with a local insert time and looked up by unique_id, or by show_position and
 * user_name. recordShown reads a row by unique id before writing its new show count and time. SQL
 * errors are printed, and lookups then return null.
 */
package com.tallatix.android.common.database.ormlite.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.tallatix.android.common.database.ormlite.DatabaseHelper;
import com.tallatix.android.common.database.ormlite.table.PopMessageModel;

import java.sql.SQLException;

public class PopMessageDao {

    private DatabaseHelper databaseHelper;
    private Dao<PopMessageModel, Integer> dao;

    public PopMessageDao() {
        try {
            databaseHelper = DatabaseHelper.getInstance();
            dao = databaseHelper.getDao(PopMessageModel.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * First row with this unique_id, or null when none exists or the query fails.
     */
    public PopMessageModel findByUniqueId(String uniqueId) {
        QueryBuilder<PopMessageModel, Integer> queryBuilder = dao.queryBuilder();
        PopMessageModel result = null;
        try {
            result = queryBuilder
                    .where()
                    .eq("unique_id", uniqueId)
                    .queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    public PopMessageModel findByPositionAndUser(int position, String userName) {
        QueryBuilder<PopMessageModel, Integer> queryBuilder = dao.queryBuilder();
        PopMessageModel result = null;
        try {
            // Sorting local_insert_date descending makes this the most recently saved message for
            // the position and user.
            result = queryBuilder
                    .orderBy("local_insert_date", false)
                    .where()
                    .eq("show_position", position)
                    .and()
                    .eq("user_name", userName)
                    .queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    public void deleteByPositionAndUser(int position, String userName) {
        // Removes every row that matches both the position and the user name.
        DeleteBuilder<PopMessageModel, Integer> deleteBuilder = dao.deleteBuilder();
        try {
            deleteBuilder
                    .where()
                    .eq("show_position", position)
                    .and()
                    .eq("user_name", userName);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void save(PopMessageModel popMessage, String uniqueId) {
        try {
            // createUniqueId runs before createOrUpdate; the insert time set next is the value
            // findByPositionAndUser sorts on.
            popMessage.createUniqueId(uniqueId);
            popMessage.setLocalInsertDate(System.currentTimeMillis());
            dao.createOrUpdate(popMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void recordShown(String uniqueId, int previousShownTimes) {
        try {
            // If no row has this unique id, popMessage is null; the NullPointerException is caught
            // and printed, and nothing is written.
            PopMessageModel popMessage = findByUniqueId(uniqueId);
            // The new count comes from the caller's value, not the stored one: previousShownTimes
            // 2 stores 3.
            popMessage.setLocalShownTimes(previousShownTimes + 1);
            popMessage.setLocalLatestShowDate(System.currentTimeMillis());
            dao.createOrUpdate(popMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
