/*
 * Reads and writes reading-history rows through an ORMLite Dao, looked up by book id. Both save
 * methods start from findOrCreate, change the fields they own and write back with createOrUpdate.
 * saveBookInfo sets only name, author and cover. saveProgress also sets the chapter fields and the
 * read time. SQL errors are printed and turned into null results or a skipped write.
 */
package com.tallatix.android.common.database.ormlite.dao;

import com.j256.ormlite.dao.Dao;
import com.tallatix.android.common.database.ormlite.DatabaseHelper;
import com.tallatix.android.common.database.ormlite.table.ReadingHistoryModel;
import com.tallatix.android.model.BookInfo;
import com.tallatix.android.model.ChapterInfo;
import com.tallatix.android.model.json.result.BookInfoDetail;
import com.tallatix.android.view.reader.session.ReaderSession;

import java.sql.SQLException;
import java.util.List;

/**
 * 阅读历史Dao：书籍详情页写入书籍信息，阅读页写入阅读进度
 */
public class BookInfoDao {

    private DatabaseHelper databaseHelper;
    private Dao<ReadingHistoryModel, Integer> dao;

    public BookInfoDao() {
        try {
            databaseHelper = DatabaseHelper.getInstance();
            dao = databaseHelper.getDao(ReadingHistoryModel.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null when the book has no history or the query fails.
     */
    public ReadingHistoryModel getReadingHistory(String bookId) {
        try {
            // queryForFirst returns the first row whose book_id equals the id, or null when none
            // matches.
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
     * All history rows, most recently read first; null when the query fails.
     */
    public List<ReadingHistoryModel> getReadingHistoryList() {
        try {
            return dao.queryBuilder()
                    .orderBy("latest_read_time", false)
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Stores the book's name, author and cover; a stored reading position is kept.
     */
    public void saveBookInfo(BookInfoDetail bookInfoDetail) {
        if (bookInfoDetail == null) {
            return;
        }
        try {
            // Loading the existing row first is what keeps its chapter and time fields, since only
            // three setters run before the write.
            ReadingHistoryModel model = findOrCreate(bookInfoDetail.getId());
            model.setBookName(bookInfoDetail.getTitle());
            model.setBookAuthor(bookInfoDetail.getAuthors());
            model.setBookCoverUrl(bookInfoDetail.getCoverImage());
            dao.createOrUpdate(model);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the session's book and current chapter with the current time.
     */
    public void saveProgress(ReaderSession readerSession) {
        if (readerSession == null || readerSession.getBookInfo() == null) {
            return;
        }
        try {
            BookInfo book = readerSession.getBookInfo();
            ReadingHistoryModel model = findOrCreate(book.getBookId());
            model.setBookName(book.getBookName());
            model.setBookAuthor(book.getBookAuthor());
            model.setBookCoverUrl(book.getBookCoverPicUrl());
            ChapterInfo chapter = readerSession.getCurrentChapter();
            // Without a current chapter, the stored chapter fields keep their earlier values while
            // book details and time are still refreshed.
            if (chapter != null) {
                model.setBookChapterId(chapter.getChapterId());
                model.setBookChapterNum(chapter.getChapterNum());
                model.setBookChapterName(chapter.getChapterName());
            }
            // Milliseconds since the epoch, taken at the moment of saving.
            model.setLatestReadTime(System.currentTimeMillis());
            dao.createOrUpdate(model);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A new model carries only the book id, so a first saveBookInfo writes a row with no chapter
     * or read time set.
     */
    private ReadingHistoryModel findOrCreate(String bookId) {
        ReadingHistoryModel model = getReadingHistory(bookId);
        if (model == null) {
            model = new ReadingHistoryModel();
            model.setBookId(bookId);
        }
        return model;
    }
}
