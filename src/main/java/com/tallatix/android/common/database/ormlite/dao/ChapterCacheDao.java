/*
 * Keeps the time each chapter of a book was last clicked, so callers can decide whether its cached
 * copy needs refreshing. The constructor takes the dao from the shared DatabaseHelper. Reads and
 * writes locate the row through find, saveClickTime updates the found row or creates one, and
 * clearRecords empties the table. Errors are printed and swallowed, so reads fall back to 0 and
 * failed writes return without storing anything.
 */
package com.tallatix.android.common.database.ormlite.dao;

import com.j256.ormlite.dao.Dao;
import com.tallatix.android.common.database.ormlite.DatabaseHelper;
import com.tallatix.android.common.database.ormlite.table.RefreshChapterModel;

import java.sql.SQLException;

/**
 * 章节点击时间记录，用于判断章节缓存是否需要刷新
 */
public class ChapterCacheDao {

    private DatabaseHelper databaseHelper;
    private Dao<RefreshChapterModel, Integer> dao;

    public ChapterCacheDao() {
        try {
            databaseHelper = DatabaseHelper.getInstance();
            dao = databaseHelper.getDao(RefreshChapterModel.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 0 when no click is recorded for the chapter or the query fails.
     */
    public long getClickTime(String bookId, int chapterId) {
        RefreshChapterModel model = find(bookId, chapterId);
        return model == null ? 0 : model.getClickTime();
    }

    /**
     * The caller supplies the time. A found row keeps its _id, so createOrUpdate updates it rather
     * than adding a duplicate for the same book and chapter.
     */
    public void saveClickTime(String bookId, int chapterId, long clickTime) {
        try {
            RefreshChapterModel model = find(bookId, chapterId);
            if (model == null) {
                model = new RefreshChapterModel();
                model.setBookId(bookId);
                model.setChapterId(chapterId);
            }
            model.setClickTime(clickTime);
            dao.createOrUpdate(model);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every chapter's click record.
     */
    public void clearRecords() {
        try {
            // A delete builder with no where clause matches every row.
            dao.deleteBuilder().delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first row matching both book id and chapter id, or null when none matches or the
     * query throws.
     */
    private RefreshChapterModel find(String bookId, int chapterId) {
        try {
            return dao.queryBuilder()
                    .where()
                    .eq("book_id", bookId)
                    .and()
                    .eq("chapter_id", chapterId)
                    .queryForFirst();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
