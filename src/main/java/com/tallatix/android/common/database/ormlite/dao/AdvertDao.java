/*
 * Reads ad records through the raw BaseDao, whose dao the no-arg constructor builds for
 * AdvertModel. Equality filters arrive as a column-to-string map, are joined with AND in map
 * iteration order, and results are sorted by ascending _id. The untyped overrides of save and
 * findFirstByConditions cast or forward to the typed versions. Query errors are logged and yield
 * an empty list, null or no row, depending on the method.
 */
package com.tallatix.android.common.database.ormlite.dao;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.tallatix.android.common.database.ormlite.table.AdvertModel;
import com.tallatix.android.component.debug.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AdvertDao extends BaseDao {

    @Override
    protected void save(Object object) {
        save((AdvertModel) object);
    }

    @Override
    protected Object findFirstByConditions(Map maps) {
        // Forwards to findFirstByConditions2, which expects String keys and String values.
        return findFirstByConditions2(maps);
    }

    public AdvertDao() {
        this(AdvertModel.class);
    }

    /**
     * clazz selects the model class whose Dao BaseDao obtains; the no-arg constructor passes
     * AdvertModel.
     */
    public AdvertDao(Class clazz) {
        super(clazz);
    }

    protected void save(AdvertModel advertModel) {
    }

    @Override
    public List<AdvertModel> queryAll() {
        try {
            return dao.queryBuilder()
                    .orderBy("_id", true)
                    .query();
        } catch (Exception e) {
            Logger.e("Advert dao query all error, the message is: " + e.getMessage());
        }
        return new ArrayList<>();
    }

    public List<AdvertModel> queryByType(int type) {
        // The type is passed as a String, so type 3 becomes the condition type equals "3".
        Map<String, String> map = new HashMap<>(1);
        map.put("type", String.valueOf(type));
        return queryByConditions(map);
    }

    public AdvertModel findFirstByType(int type) {
        Map<String, String> map = new HashMap<>(1);
        map.put("type", String.valueOf(type));
        return findFirstByConditions2(map);
    }

    /**
     * Returns null on error, unlike queryAll, which returns an empty list.
     */
    public List<AdvertModel> queryByConditions(Map<String, String> maps) {
        try {
            Iterator<String> keys = maps.keySet().iterator();

            QueryBuilder<AdvertModel, Integer> advertModelIntegerQueryBuilder = dao.queryBuilder()
                    .orderBy("_id", true);

            Where<AdvertModel, Integer> advertModelIntegerWhere = advertModelIntegerQueryBuilder.where();

            // and() is placed only between keys, so {type=3, id=7} yields type = 3 AND id = 7 with
            // no trailing operator; the order of the keys follows the HashMap.
            while (keys.hasNext()) {
                String key = keys.next();
                advertModelIntegerWhere.eq(key, maps.get(key));
                if (keys.hasNext()) {
                    advertModelIntegerWhere.and();
                }
            }

            return advertModelIntegerQueryBuilder.query();
        } catch (Exception e) {
            Logger.e("Advert dao query by conditions error, the message is: " + e.getMessage());
        }
        return null;
    }

    protected AdvertModel findFirstByConditions2(Map<String, String> maps) {
        try {
            Iterator<String> keys = maps.keySet().iterator();

            QueryBuilder<AdvertModel, Integer> advertModelIntegerQueryBuilder = dao.queryBuilder()
                    .orderBy("_id", true);

            Where<AdvertModel, Integer> advertModelIntegerWhere = advertModelIntegerQueryBuilder.where();

            while (keys.hasNext()) {
                String key = keys.next();
                advertModelIntegerWhere.eq(key, maps.get(key));
                if (keys.hasNext()) {
                    advertModelIntegerWhere.and();
                }
            }
            // With the _id ordering, queryForFirst returns the matching row with the lowest _id,
            // or null when none match or the query fails.
            return advertModelIntegerQueryBuilder.queryForFirst();
        } catch (Exception e) {
            Logger.e("Advert dao query by condition error, the message is: " + e.getMessage());
        }
        return null;
    }
}
