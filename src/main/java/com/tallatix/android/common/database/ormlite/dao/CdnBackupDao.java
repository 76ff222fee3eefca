/*
 * Stores CDN backup entries through the raw BaseDao built for CdnBackupModel. save stamps the
 * update time and inserts with create. Lookups go through findFirstByConditions3, which matches
 * the CDN URL by substring and other columns exactly, and returns the row with the lowest _id.
 * Errors are logged and yield null.
 */
package com.tallatix.android.common.database.ormlite.dao;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.tallatix.android.common.database.ormlite.columns.CdnBackupColumns;
import com.tallatix.android.common.database.ormlite.table.CdnBackupModel;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.component.debug.log.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CdnBackupDao extends BaseDao {
    @Override
    public void save(Object object) {
        // Casts to CdnBackupModel and calls the typed save below; any other type throws
        // ClassCastException.
        save((CdnBackupModel) object);
    }

    @Override
    protected Object findFirstByConditions(Map maps) {
        return findFirstByConditions3(maps);
    }

    public CdnBackupDao() {
        this(CdnBackupModel.class);
    }

    public CdnBackupDao(Class clazz) {
        super(clazz);
    }

    public void save(CdnBackupModel cdnBackup) {
        try {
            // updateTime is set just before create, which inserts instead of updating, so saving
            // the same URL twice can leave two rows and findByCdnUrl then returns the older one.
            cdnBackup.setUpdateTime(AppUtils.getCurrentTimeMillis());
            dao.create(cdnBackup);
        } catch (Exception e) {
            Logger.e("Cdn back up dao insert or update list error, the message is: " + e.getMessage());
        }
    }

    @Override
    public List<CdnBackupModel> queryAll() {
        // Rows in ascending _id order, or null on error.
        try {
            return dao.queryBuilder()
                    .orderBy("_id", true)
                    .query();
        } catch (Exception e) {
            Logger.e("Cdn back up dao query all error, the message is: " + e.getMessage());
        }
        return null;
    }

    protected CdnBackupModel findFirstByConditions3(Map<String, String> maps) {
        try {
            Iterator<String> keys = maps.keySet().iterator();

            QueryBuilder<CdnBackupModel, Integer> queryBuilder = dao.queryBuilder()
                    .orderBy("_id", true);

            Where where = queryBuilder.where();

            while (keys.hasNext()) {
                String key = keys.next();
                if (CdnBackupColumns.CDN_URL.equals(key)) {
                    where.like(key, "%" + maps.get(key) + "%");
                } else {
                    where.eq(key, maps.get(key));
                }
                if (keys.hasNext()) {
                    where.and();
                }
            }
            // Lowest-_id match, or null when none match or the query fails.
            return queryBuilder.queryForFirst();
        } catch (Exception e) {
            Logger.e("Cdn back up dao query by condition error, the message is: " + e.getMessage());
        }
        return null;
    }

    public CdnBackupModel findByCdnType(String cdnType) {
        Map<String, String> map = new HashMap<>();
        map.put(CdnBackupColumns.CDN_TYPE, cdnType);
        return findFirstByConditions3(map);
    }

    public CdnBackupModel findByCdnUrl(String cdnUrl) {
        Map<String, String> map = new HashMap<>();
        map.put(CdnBackupColumns.CDN_URL, cdnUrl);
        return findFirstByConditions3(map);
    }

    /**
     * The row with the lowest _id, whatever it contains; null when the table is empty or on error.
     */
    public CdnBackupModel findFirst() {
        try {
            return (CdnBackupModel) dao.queryBuilder()
                    .orderBy("_id", true)
                    .queryForFirst();
        } catch (Exception e) {
            Logger.e("Cdn back up dao query first error, the message is: " + e.getMessage());
        }
        return null;
    }
}
