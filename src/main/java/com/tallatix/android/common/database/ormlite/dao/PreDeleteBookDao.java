/*
 * Queues books awaiting deletion through an ORMLite Dao from the DatabaseHelper singleton. Rows
 * are added one at a time or in a batch and read back as the oldest 100 by delete_timestamp.
 * deleteBatch's subquery picks the same oldest rows by book id, so reading a batch and then
 * calling deleteBatch removes what was read unless older-stamped rows arrive in between. Write
 * errors are printed, and read errors reach the Observable's subscriber.
 */
package com.tallatix.android.common.database.ormlite.dao;

import io.reactivex.Observable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.tallatix.android.common.database.ormlite.DatabaseHelper;
import com.tallatix.android.common.database.ormlite.table.PreDeleteBookModel;

import java.sql.SQLException;
import java.util.List;

public class PreDeleteBookDao {
    /**
     * One batch size shared by queryOldestBatch and deleteBatch's subquery, so the rows read and
     * the rows deleted line up.
     */
    private static final long BATCH_LIMIT = 100;

    /***
     * 本地数据库管理器
     */
    private DatabaseHelper databaseHelper;

    /***
     * Dao
     */
    private Dao<PreDeleteBookModel, Integer> dao;

    /***
     * 构造方法
     */
    public PreDeleteBookDao() {
        try {
            databaseHelper = DatabaseHelper.getInstance();
            dao = databaseHelper.getDao(PreDeleteBookModel.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ascending delete_timestamp puts the earliest-queued rows first; with 250 rows, this returns
     * the oldest 100.
     */
    private List<PreDeleteBookModel> queryOldestBatch() throws Exception {
        return dao.queryBuilder()
                .orderBy("delete_timestamp", true)
                .limit(BATCH_LIMIT)
                .query();
    }

    public Observable<List<PreDeleteBookModel>> observeBatch() {
        // fromCallable defers the query until subscription and runs it on the subscribing thread;
        // a thrown exception goes to the subscriber's onError.
        return Observable.fromCallable(this::queryOldestBatch);
    }

    public void saveAll(final List<PreDeleteBookModel> preDeleteBookModelList) {
        try {
            // All saves run in one callBatchTasks call; an exception from any save stops the rest
            // and is printed here.
            dao.callBatchTasks(() -> saveEach(preDeleteBookModelList));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Void saveEach(List<PreDeleteBookModel> preDeleteBookModelList) throws Exception {
        Observable.fromIterable(preDeleteBookModelList)
                .blockingForEach(this::saveOne);
        return null;
    }

    private void saveOne(PreDeleteBookModel model) throws Exception {
        dao.createOrUpdate(model);
    }

    /**
     * 保存待删除书籍到本地
     */
    public void save(PreDeleteBookModel preDeleteBookModel) {
        try {
            dao.createOrUpdate(preDeleteBookModel);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every row with this book_id.
     */
    public void deleteByBookId(String bookId) {
        try {
            DeleteBuilder<PreDeleteBookModel, Integer> deleteBuilder = dao.deleteBuilder();
            deleteBuilder
                    .where()
                    .eq("book_id", bookId);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void deleteBatch() {
        try {
            DeleteBuilder<PreDeleteBookModel, Integer> deleteBuilder = dao.deleteBuilder();
            // Subquery of the oldest 100 book_ids. The delete removes every row whose book_id is
            // in that set, so a book id held by several rows loses all of them. With 250 queued
            // rows and distinct ids, one call leaves 150.
            QueryBuilder<PreDeleteBookModel, Integer> selectBuilder = dao.queryBuilder()
                    .selectColumns("book_id")
                    .orderBy("delete_timestamp", true)
                    .limit(BATCH_LIMIT);
            deleteBuilder
                    .where()
                    .in("book_id", selectBuilder);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
