/*
 * Stores the chapters of a book that carry red packets, and returns them per book. queryByBookId
 * reads every row for a book. saveAll runs replaceForBook inside ORMLite's callBatchTasks, which
 * deletes the book's old rows and inserts the new ones as one batch. Each model is given the book
 * id before it is inserted, so the stored rows belong to the book that was passed in.
 */
package com.tallatix.android.common.database.ormlite.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.tallatix.android.common.database.ormlite.DatabaseHelper;
import com.tallatix.android.common.database.ormlite.table.RedPacketsIndexModel;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 章节红包索引Dao，按书保存服务端下发的红包章节
 */
public class RedPacketsIndexDao {

    private DatabaseHelper databaseHelper;
    private Dao<RedPacketsIndexModel, Integer> dao;

    public RedPacketsIndexDao() {
        try {
            databaseHelper = DatabaseHelper.getInstance();
            dao = databaseHelper.getDao(RedPacketsIndexModel.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty list when the book has none or the query fails.
     */
    public List<RedPacketsIndexModel> queryByBookId(String bookId) {
        try {
            return dao.queryBuilder()
                    .where()
                    .eq("book_id", bookId)
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Replaces the book's stored indexes with the given list in one batch.
     */
    public void saveAll(final List<RedPacketsIndexModel> list, final String bookId) {
        try {
            // callBatchTasks runs the delete and the inserts together; an exception from either is
            // caught here and printed.
            dao.callBatchTasks(() -> replaceForBook(list, bookId));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns Void only to fit the Callable that callBatchTasks takes.
     */
    private Void replaceForBook(List<RedPacketsIndexModel> list, String bookId) throws SQLException {
        DeleteBuilder<RedPacketsIndexModel, Integer> deleteBuilder = dao.deleteBuilder();
        // Deleting first means chapters missing from the new list do not remain; a null list
        // leaves the book with no rows.
        deleteBuilder.where().eq("book_id", bookId);
        deleteBuilder.delete();
        if (list != null) {
            for (RedPacketsIndexModel model : list) {
                // Overwrites any book id the model arrived with.
                model.setBookId(bookId);
                dao.create(model);
            }
        }
        return null;
    }
}
