package com.tallatix.android.common.database.ormlite.dao;

import com.j256.ormlite.dao.Dao;
import com.tallatix.android.common.database.ormlite.DatabaseHelper;
import com.tallatix.android.common.database.ormlite.table.RedPaperBitmapModel;

import java.sql.SQLException;

/**
 * 书籍红包图片Dao，一本书一行
 */
public class RedPaperBitmapDao {

    private DatabaseHelper databaseHelper;
    private Dao<RedPaperBitmapModel, Integer> dao;

    public RedPaperBitmapDao() {
        try {
            databaseHelper = DatabaseHelper.getInstance();
            dao = databaseHelper.getDao(RedPaperBitmapModel.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null when the book has no stored model or the query fails.
     */
    public RedPaperBitmapModel findByBookId(String bookId) {
        try {
            return dao.queryBuilder()
                    .where()
                    .eq("book_id", bookId)
                    .queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The model must carry its book id; it takes the place of the book's stored model.
     */
    public void save(RedPaperBitmapModel model) {
        try {
            RedPaperBitmapModel saved = findByBookId(model.getBookId());
            if (saved != null) {
                model.setId(saved.getId());
            }
            dao.createOrUpdate(model);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
