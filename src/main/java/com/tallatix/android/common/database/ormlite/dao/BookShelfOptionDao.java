/*
 * Keeps a local record of bookshelf operations keyed by book id, through an ORMLite Dao for
 * BookShelfOptionModel built from the DatabaseHelper singleton. A list is written inside one
 * callBatchTasks call that walks it synchronously with RxJava and inserts or updates each model.
 * Reads filter by option_type or book_id, and deletes go one book id at a time. Failures are
 * logged and turned into null, an empty list or a zero count instead of being thrown.
 */
package com.tallatix.android.common.database.ormlite.dao;

import android.text.TextUtils;

import io.reactivex.Observable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.tallatix.android.common.database.ormlite.DatabaseHelper;
import com.tallatix.android.common.database.ormlite.columns.BookShelfOptionColumns;
import com.tallatix.android.common.database.ormlite.table.BookShelfOptionModel;
import com.tallatix.android.component.debug.log.Logger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class BookShelfOptionDao {

    /***
     * 本地数据库管理器
     */
    private DatabaseHelper databaseHelper;
    /***
     * 书架操作记录表Dao
     */
    private Dao<BookShelfOptionModel, Integer> dao;

    /***
     * 构造方法
     */
    public BookShelfOptionDao() {
        try {
            databaseHelper = DatabaseHelper.getInstance();
            dao = databaseHelper.getDao(BookShelfOptionModel.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void saveOrUpdateAll(final List<BookShelfOptionModel> list) {
        try {
            // callBatchTasks groups every write into one batch; the success log runs only when no
            // save threw, and a null list fails before the log and is caught below.
            dao.callBatchTasks(() -> saveEach(list));
            Logger.info("syncBookShelf", " insert or update list success . list size:" + list.size());
        } catch (Exception e) {
            Logger.e("syncBookShelf", " insert or update list error, the message is: " + e.getMessage());
        }
    }

    /**
     * blockingForEach runs saveOrUpdateOne for each model, in order, on the calling thread; the
     * first failure stops the rest and surfaces through callBatchTasks. The method returns a Void
     * null because callBatchTasks takes a Callable.
     */
    private Void saveEach(List<BookShelfOptionModel> list) throws Exception {
        Observable.fromIterable(list)
                .blockingForEach(model -> {
                    saveOrUpdateOne(model);
                });
        return null;
    }

    private void saveOrUpdateOne(BookShelfOptionModel model) throws Exception {
        Logger.info("syncBookShelf", " insert or update model.getBookId:" + model.getBookId());
        // createOrUpdate inserts the row, or updates the row that has the same id.
        dao.createOrUpdate(model);
    }


    public List<BookShelfOptionModel> queryAll() {
        try {
            // Returns null on SQLException, whereas queryByType returns an empty list.
            return dao.queryForAll();
        } catch (SQLException e) {
            Logger.e("syncBookShelf", " findAll  error, the message is: " + e.getMessage());
            return null;
        }
    }

    public List<BookShelfOptionModel> queryByType(int optionType) {
        List<BookShelfOptionModel> list = new ArrayList<>();
        try {
            // Rows whose option_type equals the argument; on error the empty list created above is
            // returned.
            list = dao.queryBuilder()
                    .where().eq("option_type", optionType)
                    .query();
            Logger.info("syncBookShelf", " queryListByType  list size:" + list.size());
        } catch (SQLException e) {
            Logger.e("syncBookShelf", " queryListByType  error, the message is: " + e.getMessage());
        }
        return list;
    }

    /**
     * Removes every row with this book_id, not only the first.
     */
    private void deleteByBookId(String bookId) {
        DeleteBuilder<BookShelfOptionModel, Integer> deleteBuilder = dao.deleteBuilder();
        try {
            deleteBuilder.where().eq("book_id", bookId);
            deleteBuilder.delete();
            Logger.info("syncBookShelf", " deleteById  ok");
        } catch (SQLException e) {
            Logger.e("syncBookShelf", " deleteById  error, the message is: " + e.getMessage());
        }
    }

    public void deleteByBookIds(List<BookShelfOptionModel> list) {
        // A null list throws NullPointerException here. Models with a null or empty book id are
        // skipped, and each remaining model issues its own delete, so a repeated id removes
        // nothing the second time.
        if (!list.isEmpty()) {
            for (BookShelfOptionModel model : list) {
                if (!TextUtils.isEmpty(model.getBookId())) {
                    deleteByBookId(model.getBookId());
                }
            }
        }
    }

    /**
     * Counts rows with this book_id; an SQLException yields 0, so existsByBookId then reports
     * false.
     */
    private long countByBookId(String bookId) {
        try {
            QueryBuilder<BookShelfOptionModel, Integer> queryBuilder = dao.queryBuilder();
            Where where = queryBuilder.where();
            where.eq("book_id", bookId);
            return queryBuilder.countOf();
        } catch (SQLException e) {
            Logger.e("syncBookShelf", " getTotalCount  error, the message is: " + e.getMessage());
        }
        return 0;
    }

    public boolean existsByBookId(String bookId) {
        return countByBookId(bookId) > 0;
    }

    public void deleteAll() {
        try {
            DeleteBuilder<BookShelfOptionModel, Integer> deleteBuilder = dao.deleteBuilder();
            // Deletes every row in the table, including rows with a null book_id.
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
