/*
 * Base for the table DAOs: the constructor fetches the DatabaseHelper singleton and an ORMLite Dao
 * with Integer ids for the given model class, and subclasses use both through the protected
 * fields.
 */
package com.tallatix.android.common.database.ormlite.dao;

import com.j256.ormlite.dao.Dao;
import com.tallatix.android.common.database.ormlite.DatabaseHelper;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public abstract class BaseDao<T> {
    protected DatabaseHelper databaseHelper;
    protected Dao<T, Integer> dao;

    /**
     * On SQLException the trace is printed and dao stays null.
     */
    public BaseDao(Class<T> clazz) {
        try {
            databaseHelper = DatabaseHelper.getInstance();
            dao = databaseHelper.getDao(clazz);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    protected abstract void save(T t);

    protected abstract T findFirstByConditions(Map<String, String> maps);

    protected abstract List<T> queryAll();

    public void deleteAll() {
        try {
            // A DeleteBuilder with no where clause deletes every row of the table.
            dao.deleteBuilder().delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
