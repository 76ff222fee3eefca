/*
 * Stores bookshelf entries in one SQLite table, one row per book, and rebuilds BookInfo objects
 * with their ChapterInfo from those rows. Write methods call DatabaseManager.acquire, open a
 * writable handle and run their statements inside one transaction. In finally they pass the handle
 * to releaseDatabase and then call release. Most read methods instead sit between beginRead and
 * endRead on the readable handle. Saving matches a book to an existing row by its bookPath when it
 * has one and by its bookId otherwise, overwrites that row only when the caller's flag allows it,
 * and inserts when nothing matches. Booleans are written as the text "true" or "false" and numbers
 * often as decimal text, and the readers parse them back, so writers and readers must keep the
 * same formats.
 */
package com.tallatix.android.common.database;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.log.ExceptionLogger;
import com.tallatix.android.common.util.FileUtil;
import com.tallatix.android.model.BookInfo;
import com.tallatix.android.model.BookShelfFolderInfo;
import com.tallatix.android.model.BookShelfItemInfo;
import com.tallatix.android.model.ChapterInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 书架Dao类
 */
@SuppressLint("NewApi")
public class BookShelfDao {

    /**
     * Table that every statement in this class targets. It is concatenated straight into the SQL
     * text rather than bound, so it must remain a plain table identifier.
     */
    public static String		TABLE_NAME		= "t_history";
    /**
     * Column definitions written in the form used between the parentheses of a CREATE TABLE
     * statement. Flag columns such as bookStatus, isSerial, isSingleBook, isDownloadFinish and
     * isSerialDownload are text holding "true" or "false". bookDownloadSize and
     * bookDownloadPercent hold decimal strings. The column named chapterId holds the chapter
     * number and chapterNum holds the chapter id; writers and readers swap them the same way.
     * bookIndex becomes -1 when an insert leaves it out. updataChaperTime is written only by
     * updateChapterTime.
     */
    public static String		TABLE_COLUMNS	= "_id integer primary key autoincrement," +
														"bookId varchar(200)," +
														"bookPath varchar(200)," +
														"bookName varchar(200)," +
														"bookAuthor varchar(200)," +
														"bookCopyrightOwner varchar(200)," +
														"bookCoverUrl varchar(200)," +
														"bookStatus varchar(200)," +
														"isSerial varchar(200)," +
														"chapterName varchar(200)," +
														"chapterId varchar(200)," +
														"chapterNum varchar(200)," +
														"lineText varchar(200)," +
														"offset numeric," +
														"chapterAbsoluteOffset numeric," +
														"time varchar(200)," +
														"totalSize integer(11)," +
														"chapterTotalSize integer(11)," +
														"username varchar(200)," +
														"bookCoverPageUrl varchar(200)," +
														"isSingleBook varchar(200)," +
														"isSerialDownload varchar(200)," +
														"isDownloadFinish varchar(200)," +
														"classify varchar(200)," +
														"bookDownloadUrl varchar(200)," +
														"bookDownloadSize varchar(200)," +
														"bookDownloadPercent varchar(200)," +
														"bookADType1 varchar(200)," +
														"bookADType2 varchar(200)," +
														"musicID varchar(200)," +
														"position integer(11)," +
														"folderId integer(11)," +
														"canRead integer(2)," +
														"bookIndex integer(11) NOT NULL DEFAULT -1," +
														"updataChaperTime varchar(200)," +
														"chapterStatus integer(11)";

    /**
     * Sets bookCoverPageUrl on every row with the given bookId in one transaction; when no row
     * matches, nothing changes and no error is raised. It uses the write pattern shared by the
     * other writers: acquire first, then a writable handle and a transaction, then releaseDatabase
     * and release in nested finally blocks.
     */
    public void updateBookCoverPageUrl(String bookId, String bookCoverPageUrl) {
        // Called before the try block, so the release in the finally block always has a matching
        // acquire, even when opening the database or starting the transaction fails.
        DatabaseManager.acquire();
        String updateSql = "UPDATE " + TABLE_NAME + " SET bookCoverPageUrl=? WHERE bookId=?";
        Object[] args = new Object[] { bookCoverPageUrl, bookId };
        SQLiteDatabase database = null;
        try {
            database = DatabaseManager.getInstance().getWritableDatabase();
            DatabaseManager.beginTransaction(database);
            try {
                // Both values are bound rather than concatenated. A null bookId binds SQL NULL,
                // and bookId=NULL is never true, so no row is touched.
                database.execSQL(updateSql, args);
                // Reached only when execSQL returned normally. If it is skipped, endTransaction
                // rolls the update back instead of committing it.
                database.setTransactionSuccessful();
            } catch (Exception e) {
                ExceptionLogger.log(e);
                e.printStackTrace();
            } finally {
                // Runs whether or not the statement failed, closing the transaction opened by
                // DatabaseManager.beginTransaction. Any exception thrown here falls to the outer
                // catch and is logged there.
                database.endTransaction();
            }
        } catch (Exception e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
        } finally {
            try {
                // The nested try/finally makes release run even when releaseDatabase throws, so
                // every acquire above is matched by exactly one release.
                releaseDatabase(database);
            } finally {
                DatabaseManager.release();
            }
        }
    }

    /**
     * Moves every row stored under DatabaseManager.DEFAULT_USERNAME to the given username in one
     * transaction. The insert paths in this class store that default when the current user's name
     * is null or empty, so this call hands such rows to a named user. Rows already stored under
     * another name keep it.
     */
    public void updateUsername(String username) {
        DatabaseManager.acquire();
        // The default name is placed in the SQL as a quoted literal rather than bound, so it must
        // not contain a single quote. Only the new username is a bind argument.
        String updateSql = "UPDATE " + TABLE_NAME + " SET username=? WHERE username='" + DatabaseManager.DEFAULT_USERNAME + "'";
        Object[] args = new Object[] { username };
        SQLiteDatabase database = null;
        try {
            database = DatabaseManager.getInstance().getWritableDatabase();
            DatabaseManager.beginTransaction(database);
            try {
                database.execSQL(updateSql, args);
                database.setTransactionSuccessful();
            } catch (Exception e) {
                ExceptionLogger.log(e);
                e.printStackTrace();
            } finally {
                database.endTransaction();
            }
        } catch (Exception e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
        } finally {
            try {
                releaseDatabase(database);
            } finally {
                DatabaseManager.release();
            }
        }
    }

    /**
     * Reports whether the first row with the given bookId has isSingleBook text that
     * Boolean.valueOf reads as true, meaning "true" in any letter case. No matching row, a null
     * value, or a failed query all give false. It runs between beginRead and endRead and does not
     * call acquire.
     */
    public boolean isSingleBook(String bookId) {
        DatabaseManager.getInstance().beginRead();
        try {
            SQLiteDatabase readableDatabase = DatabaseManager.getInstance().getReadableDatabase();
            String sql = "SELECT isSingleBook FROM " + TABLE_NAME + " WHERE bookId=? ";
            String[] args = new String[] { bookId };
            Cursor cursor = null;
            try {
                cursor = readableDatabase.rawQuery(sql, args);
            } catch (Exception e) {
                ExceptionLogger.log(e);
                e.printStackTrace();
            }
            // moveToFirst returns false for an empty result, so only the first row is checked when
            // several rows share the id.
            if (cursor != null && cursor.moveToFirst()) {
                // Example: the stored text "true" gives true, while "false", "yes" or NULL give
                // false, because Boolean.valueOf accepts only "true" in any letter case.
                boolean result = Boolean.valueOf(cursor.getString(0));
                cursor.close();
                return result;
            }
            // Covers the empty-result case. The success branch above has already closed its cursor
            // before returning.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            return false;

        } catch (Exception e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
            return false;
        } finally {
            // endRead sits in finally, so it pairs with the beginRead above on the normal return,
            // the empty return and the error return.
            DatabaseManager.getInstance().endRead();

        }
    }

    /**
     * 批量保存书籍列表
     *
     * @param bookList
     */
    public void saveBookShelfItems(List<BookShelfItemInfo> bookList, boolean isOffLine) {
        // Writes every item of the shelf in one transaction. A plain BookInfo goes straight to
        // upsertBookInfo, a folder contributes each book it holds, and any other item type is
        // skipped. isOffLine is passed on as upsertBookInfo's lastAddFault flag, which decides
        // whether rows already stored are overwritten. An exception from any book rolls back the
        // whole batch.
        DatabaseManager.acquire();
        SQLiteDatabase database = null;
        try {
            // Inserted rows store the current user's name. A null or empty name becomes
            // DEFAULT_USERNAME, which updateUsername can later replace with a real name.
            String username = ApplicationData.instance.getUserManager().getUserInfo().getUsername();
            if (username == null || "".equals(username)) {
                username = DatabaseManager.DEFAULT_USERNAME;
            }
            database = DatabaseManager.getInstance().getWritableDatabase();
            DatabaseManager.beginTransaction(database);
            try {
                // A null bookList, or a folder whose book list is null, throws here inside the
                // inner try. The inner catch logs it and the transaction ends without commit, so
                // nothing from this call is stored.
                for (int i = 0; i < bookList.size(); i++) {
                    BookShelfItemInfo os = bookList.get(i);
                    if (os instanceof BookInfo) {
                        BookInfo book = (BookInfo) os;
                        // Each book supplies its own ChapterInfo. A book whose ChapterInfo is null
                        // throws once a statement for it is built, which rolls back the batch.
                        upsertBookInfo(database, book, book.getChapterInfo(), username, isOffLine);
                    } else if (os instanceof BookShelfFolderInfo) {
                        BookShelfFolderInfo bookShelfFolder = (BookShelfFolderInfo) os;
                        List<BookInfo> bookInfos = bookShelfFolder.getBookInfos();
                        for (int j = 0; j < bookInfos.size(); j++) {
                            BookInfo book = bookInfos.get(j);
                            upsertBookInfo(database, book, book.getChapterInfo(), username, isOffLine);
                        }
                    }
                }
                // Marked successful only after every item has been written. Any exception skips
                // this line, and endTransaction then discards all rows written earlier in the
                // batch.
                database.setTransactionSuccessful();
            } catch (Exception e) {
                ExceptionLogger.log(e);
                e.printStackTrace();
            } finally {
                database.endTransaction();
            }
        } catch (Exception e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
        } finally {
            try {
                releaseDatabase(database);
            } finally {
                DatabaseManager.release();
            }
        }
    }

    /**
     * Inserts or updates one book on the caller's database, inside the caller's transaction. A
     * book with an empty bookPath is matched by bookId. A book with a path is matched by that path
     * or by FileUtil's alternate form of it. A matched row is overwritten with all book and
     * chapter fields only when lastAddFault is true; otherwise it is left alone. An unmatched book
     * is inserted with the given username. The updates never change username or updataChaperTime.
     */
    private void upsertBookInfo(SQLiteDatabase database, BookInfo book, ChapterInfo chapterInfo, String username, boolean lastAddFault) {

        boolean insert = false;
        // TextUtils.isEmpty treats null and "" the same, so a book with either kind of path is
        // matched by bookId.
        if (TextUtils.isEmpty(book.getBookPath())) {
            boolean bookIdExists = existsByBookId(database, book.getBookId());
            // Example: path "" and bookId "b7" with no stored row gives bookIdExists false and
            // insert true. The same book with a stored row and lastAddFault false gives no update
            // and no insert, so nothing is written.
            insert = !bookIdExists;
            if (bookIdExists) {
                // The UPDATE runs only for a non-empty bookId, so a book whose id is null or empty
                // never overwrites rows, even when lastAddFault is true.
                if (lastAddFault && book.getBookId() != null && book.getBookId().length() > 0) {
                    String updateSql = "UPDATE " + TABLE_NAME + " SET classify=?," +
                            "bookId=?, " +
                            "bookPath=?," +
                            "bookName=?," +
                            "bookStatus=?," +
                            "chapterName=?, " +
                            "chapterId=?, " +
                            "bookCoverUrl=?," +
                            "bookCoverPageUrl=?," +
                            "lineText=?, " +
                            "isSerial=?, " +
                            "time=?, " +
                            "offset=?," +
                            "totalSize=?," +
                            "chapterTotalSize=?," +
                            "bookAuthor=?," +
                            "bookCopyrightOwner=?," +
                            "chapterAbsoluteOffset=?," +
                            "bookDownloadUrl=?," +
                            "bookDownloadSize=?," +
                            "bookDownloadPercent=?," +
                            "isDownloadFinish=?," +
                            "isSerialDownload=?," +
                            "isSingleBook=?," +
                            "chapterNum=?," +
                            "bookADType1=?," +
                            "bookADType2=?," +
                            "position=?," +
                            "folderId=?," +
                            "canRead=?," +
                            "bookIndex=?," +
                            "chapterStatus=? " +
                            "WHERE bookId=?";
                    // Bind values follow the SET list one for one, with the key last for the WHERE
                    // clause. A new column must be added in both places in the same position.
                    // getChapterNum goes into chapterId and getChapterId into chapterNum, matching
                    // the readers. chapterAbsoluteOffset is stored as twice the chapter offset,
                    // for example offset 1200 becomes 2400. Flags are stored as String.valueOf
                    // text.
                    Object[] args = new Object[] {
                            book.getClassify(),
                            book.getBookId(),
                            book.getBookPath(),
                            book.getBookName(),
                            String.valueOf(book.isBookStatus()),
                            chapterInfo.getChapterName(),
                            chapterInfo.getChapterNum(),
                            book.getBookCoverPicUrl(),
                            book.getBookCoverPageUrl(),
                            book.getLineText(),
                            String.valueOf(book.isSerial()),
                            book.getTimeStamp(),
                            chapterInfo.getChapterOffset(),
                            book.getBookTotalSize(),
                            book.getChapterTotalSize(),
                            book.getBookAuthor(),
                            book.getBookCopyrightOwner(),
                            chapterInfo.getChapterOffset() * 2,
                            book.getBookDownloadUrl(),
                            String.valueOf(book.getBookDownloadSize()),
                            String.valueOf(book.getBookDownloadPercent()),
                            String.valueOf(book.getDownloadFinishFlag()),
                            String.valueOf(book.getSerialDownloadFlag()),
                            String.valueOf(book.isSingleBook()),
                            chapterInfo.getChapterId(),
                            book.getADType1(),
                            book.getADType2(),
                            book.getPosition(),
                            book.getFolderId(),
                            book.getCanRead(),
                            book.getBookIndex(),
                            chapterInfo.getChapterStatus(),
                            book.getBookId()
                    };
                    // Rewrites every row with this bookId. The bookId column is set to the same
                    // value it is matched on, so the key does not change.
                    database.execSQL(updateSql, args);
                }
            }
        } else {
            // The existence check goes through existsByBookPath, so a row stored under either the
            // given path or its alternate form counts as existing and prevents an insert.
            boolean bookIdExists = existsByBookPath(database, book.getBookPath());
            insert = !bookIdExists;
            if (bookIdExists) {
                // The path is already known to be non-empty here, so in practice lastAddFault
                // alone decides whether the stored row is overwritten.
                if (lastAddFault && book.getBookPath() != null && book.getBookPath().length() > 0) {
                    String updateSql = "UPDATE " + TABLE_NAME + " SET classify=?," +
                            "bookId=?, " +
                            "bookPath=?," +
                            "bookName=?," +
                            "bookStatus=?," +
                            "chapterName=?, " +
                            "chapterId=?, " +
                            "bookCoverUrl=?," +
                            "bookCoverPageUrl=?," +
                            "lineText=?, " +
                            "isSerial=?, " +
                            "time=?, " +
                            "offset=?," +
                            "totalSize=?," +
                            "chapterTotalSize=?," +
                            "bookAuthor=?," +
                            "bookCopyrightOwner=?," +
                            "chapterAbsoluteOffset=?," +
                            "bookDownloadUrl=?," +
                            "bookDownloadSize=?," +
                            "bookDownloadPercent=?," +
                            "isDownloadFinish=?," +
                            "isSerialDownload=?," +
                            "isSingleBook=?," +
                            "chapterNum=?," +
                            "bookADType1=?," +
                            "bookADType2=?," +
                            "position=?," +
                            "folderId=?," +
                            "canRead=?," +
                            "bookIndex=?," +
                            "chapterStatus = ? " +
                            "WHERE bookPath=?";
                    // Same bind order as the bookId update above, with the path as the final WHERE
                    // argument.
                    Object[] args = new Object[] {
                            book.getClassify(),
                            book.getBookId(),
                            book.getBookPath(),
                            book.getBookName(),
                            String.valueOf(book.isBookStatus()),
                            chapterInfo.getChapterName(),
                            chapterInfo.getChapterNum(),
                            book.getBookCoverPicUrl(),
                            book.getBookCoverPageUrl(),
                            book.getLineText(),
                            String.valueOf(book.isSerial()),
                            book.getTimeStamp(),
                            chapterInfo.getChapterOffset(),
                            book.getBookTotalSize(),
                            book.getChapterTotalSize(),
                            book.getBookAuthor(),
                            book.getBookCopyrightOwner(),
                            chapterInfo.getChapterOffset() * 2,
                            book.getBookDownloadUrl(),
                            String.valueOf(book.getBookDownloadSize()),
                            String.valueOf(book.getBookDownloadPercent()),
                            String.valueOf(book.getDownloadFinishFlag()),
                            String.valueOf(book.getSerialDownloadFlag()),
                            String.valueOf(book.isSingleBook()),
                            chapterInfo.getChapterId(),
                            book.getADType1(),
                            book.getADType2(),
                            book.getPosition(),
                            book.getFolderId(),
                            book.getCanRead(),
                            book.getBookIndex(),
                            chapterInfo.getChapterStatus(),
                            book.getBookPath()
                    };
                    database.execSQL(updateSql, args);
                }
            }

        }
        // insert is true only when the chosen key found no stored row. A matched row with
        // lastAddFault false ends with no statement at all.
        if (insert) {
            // The column list, the placeholder list and the args array below must stay equal in
            // length and order. updataChaperTime is not listed, so new rows start with it null.
            String insertSql = "INSERT INTO " + TABLE_NAME + "(" +
                    "classify," +
                    "bookId," +
                    "bookPath," +
                    "bookName," +
                    "bookStatus," +
                    "chapterName," +
                    "chapterId, " +
                    "bookCoverUrl," +
                    "bookCoverPageUrl," +
                    "lineText, " +
                    "isSerial," +
                    "time," +
                    "offset," +
                    "totalSize," +
                    "chapterTotalSize," +
                    "bookAuthor," +
                    "bookCopyrightOwner," +
                    "chapterAbsoluteOffset," +
                    "username," +
                    "bookDownloadUrl," +
                    "bookDownloadSize," +
                    "bookDownloadPercent," +
                    "isDownloadFinish," +
                    "isSerialDownload," +
                    "isSingleBook," +
                    "chapterNum," +
                    "bookADType1," +
                    "bookADType2," +
                    "position," +
                    "folderId," +
                    "canRead," +
                    "bookIndex," +
                    "chapterStatus) " +
                    "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            // username here is the name resolved by the caller, not the book's own userName field.
            // The other values match the update's order, with username placed after
            // chapterAbsoluteOffset.
            Object[] args = new Object[] {
                    book.getClassify(),
                    book.getBookId(),
                    book.getBookPath(),
                    book.getBookName(),
                    String.valueOf(book.isBookStatus()),
                    chapterInfo.getChapterName(),
                    chapterInfo.getChapterNum(),
                    book.getBookCoverPicUrl(),
                    book.getBookCoverPageUrl(),
                    book.getLineText(),
                    String.valueOf(book.isSerial()),
                    book.getTimeStamp(),
                    chapterInfo.getChapterOffset(),
                    book.getBookTotalSize(),
                    book.getChapterTotalSize(),
                    book.getBookAuthor(),
                    book.getBookCopyrightOwner(),
                    chapterInfo.getChapterOffset() * 2,
                    username,
                    book.getBookDownloadUrl(),
                    String.valueOf(book.getBookDownloadSize()),
                    String.valueOf(book.getBookDownloadPercent()),
                    String.valueOf(book.getDownloadFinishFlag()),
                    String.valueOf(book.getSerialDownloadFlag()),
                    String.valueOf(book.isSingleBook()),
                    chapterInfo.getChapterId(),
                    book.getADType1(),
                    book.getADType2(),
                    book.getPosition(),
                    book.getFolderId(),
                    book.getCanRead(),
                    book.getBookIndex(),
                    chapterInfo.getChapterStatus()
            };
            // A failure here is not caught in this method. It propagates to the caller, whose
            // transaction is then rolled back.
            database.execSQL(insertSql, args);
        }
    }

    /**
     * 批量保存书籍
     *
     * @param bookList
     */
    public void saveBooks(List<BookInfo> bookList, boolean lastAddFault) {
        // Saves a list of books in one transaction, checking each book against stored rows by
        // bookId and by bookPath. The stored bookIds are looked up once for the whole list, before
        // the transaction starts. Path existence is checked per book inside the loop, so it also
        // sees rows inserted earlier in the same batch. lastAddFault allows matched rows to be
        // overwritten, and new rows store the current user's name.
        DatabaseManager.acquire();
        SQLiteDatabase database = null;
        try {
            String username = ApplicationData.instance.getUserManager().getUserInfo().getUsername();
            if (username == null || "".equals(username)) {
                username = DatabaseManager.DEFAULT_USERNAME;
            }

            // The ids are collected in list order for a single IN query. A null id stays in the
            // list and becomes the text null in that query.
            List<String> bookIds = new ArrayList<String>();
            for (int i = 0; i < bookList.size(); i++) {
                bookIds.add(bookList.get(i).getBookId());
            }

            database = DatabaseManager.getInstance().getWritableDatabase();
            // This set is a snapshot taken before any write. A bookId that appears twice in
            // bookList and is not yet stored is therefore seen as new for both entries.
            Set<String> existsBought = queryExistingBookIds(database, bookIds);
            DatabaseManager.beginTransaction(database);
            try {
                for (int i = 0; i < bookList.size(); i++) {
                    BookInfo book = bookList.get(i);
                    ChapterInfo chapterInfo = book.getChapterInfo();
                    // Checked before either update for this book runs, so the insert decision
                    // below uses the path state from the start of this book's turn.
                    boolean bookPathExists = existsByBookPath(database, book.getBookPath());
                    boolean isExistsBought = existsBought.contains(book.getBookId());
                    // A bookId found in the snapshot is overwritten by bookId, but only when
                    // lastAddFault is true and the id is non-empty.
                    if (isExistsBought) {
                        if (lastAddFault && book.getBookId() != null && book.getBookId().length() > 0) {
                            String updateSql = "UPDATE " + TABLE_NAME + " SET classify=?," +
                                    "bookId=?, " +
                                    "bookPath=?," +
                                    "bookName=?," +
                                    "bookStatus=?," +
                                    "chapterName=?, " +
                                    "chapterId=?, " +
                                    "bookCoverUrl=?," +
                                    "bookCoverPageUrl=?," +
                                    "lineText=?, " +
                                    "isSerial=?, " +
                                    "time=?, " +
                                    "offset=?," +
                                    "totalSize=?," +
                                    "chapterTotalSize=?," +
                                    "bookAuthor=?," +
                                    "bookCopyrightOwner=?," +
                                    "chapterAbsoluteOffset=?," +
                                    "bookDownloadUrl=?," +
                                    "bookDownloadSize=?," +
                                    "bookDownloadPercent=?," +
                                    "isDownloadFinish=?," +
                                    "isSerialDownload=?," +
                                    "isSingleBook=?," +
                                    "chapterNum=?," +
                                    "bookADType1=?," +
                                    "bookADType2=?," +
                                    "position=?," +
                                    "folderId=?," +
                                    "canRead=?," +
                                    "bookIndex=?," +
                                    "chapterStatus=? " +
                                    "WHERE bookId=?";
                            Object[] args = new Object[] {
                                    book.getClassify(),
                                    book.getBookId(),
                                    book.getBookPath(),
                                    book.getBookName(),
                                    String.valueOf(book.isBookStatus()),
                                    chapterInfo.getChapterName(),
                                    chapterInfo.getChapterNum(),
                                    book.getBookCoverPicUrl(),
                                    book.getBookCoverPageUrl(),
                                    book.getLineText(),
                                    String.valueOf(book.isSerial()),
                                    book.getTimeStamp(),
                                    chapterInfo.getChapterOffset(),
                                    book.getBookTotalSize(),
                                    book.getChapterTotalSize(),
                                    book.getBookAuthor(),
                                    book.getBookCopyrightOwner(),
                                    chapterInfo.getChapterOffset() * 2,
                                    book.getBookDownloadUrl(),
                                    String.valueOf(book.getBookDownloadSize()),
                                    String.valueOf(book.getBookDownloadPercent()),
                                    String.valueOf(book.getDownloadFinishFlag()),
                                    String.valueOf(book.getSerialDownloadFlag()),
                                    String.valueOf(book.isSingleBook()),
                                    chapterInfo.getChapterId(),
                                    book.getADType1(),
                                    book.getADType2(),
                                    book.getPosition(),
                                    book.getFolderId(),
                                    book.getCanRead(),
                                    book.getBookIndex(),
                                    chapterInfo.getChapterStatus(),
                                    book.getBookId()
                            };
                            database.execSQL(updateSql, args);
                        }
                    }

                    // Independent of the bookId branch above: a non-empty path that already exists
                    // is overwritten by path, so one book can trigger both updates.
                    if (!TextUtils.isEmpty(book.getBookPath()) && bookPathExists) {
                        if (lastAddFault && book.getBookPath() != null && book.getBookPath().length() > 0) {
                            String updateSql = "UPDATE " + TABLE_NAME + " SET classify=?," +
                                    "bookId=?, " +
                                    "bookPath=?," +
                                    "bookName=?," +
                                    "bookStatus=?," +
                                    "chapterName=?, " +
                                    "chapterId=?, " +
                                    "bookCoverUrl=?," +
                                    "bookCoverPageUrl=?," +
                                    "lineText=?, " +
                                    "isSerial=?, " +
                                    "time=?, " +
                                    "offset=?," +
                                    "totalSize=?," +
                                    "chapterTotalSize=?," +
                                    "bookAuthor=?," +
                                    "bookCopyrightOwner=?," +
                                    "chapterAbsoluteOffset=?," +
                                    "bookDownloadUrl=?," +
                                    "bookDownloadSize=?," +
                                    "bookDownloadPercent=?," +
                                    "isDownloadFinish=?," +
                                    "isSerialDownload=?," +
                                    "isSingleBook=?," +
                                    "chapterNum=?," +
                                    "bookADType1=?," +
                                    "bookADType2=?," +
                                    "position=?," +
                                    "folderId=?," +
                                    "canRead=?," +
                                    "bookIndex=?," +
                                    "chapterStatus =? " +
                                    "WHERE bookPath=?";
                            Object[] args = new Object[] {
                                    book.getClassify(),
                                    book.getBookId(),
                                    book.getBookPath(),
                                    book.getBookName(),
                                    String.valueOf(book.isBookStatus()),
                                    chapterInfo.getChapterName(),
                                    chapterInfo.getChapterNum(),
                                    book.getBookCoverPicUrl(),
                                    book.getBookCoverPageUrl(),
                                    book.getLineText(),
                                    String.valueOf(book.isSerial()),
                                    book.getTimeStamp(),
                                    chapterInfo.getChapterOffset(),
                                    book.getBookTotalSize(),
                                    book.getChapterTotalSize(),
                                    book.getBookAuthor(),
                                    book.getBookCopyrightOwner(),
                                    chapterInfo.getChapterOffset() * 2,
                                    book.getBookDownloadUrl(),
                                    String.valueOf(book.getBookDownloadSize()),
                                    String.valueOf(book.getBookDownloadPercent()),
                                    String.valueOf(book.getDownloadFinishFlag()),
                                    String.valueOf(book.getSerialDownloadFlag()),
                                    String.valueOf(book.isSingleBook()),
                                    chapterInfo.getChapterId(),
                                    book.getADType1(),
                                    book.getADType2(),
                                    book.getPosition(),
                                    book.getFolderId(),
                                    book.getCanRead(),
                                    book.getBookIndex(),
                                    chapterInfo.getChapterStatus(),
                                    book.getBookPath()
                            };
                            database.execSQL(updateSql, args);
                        }
                    }

                    // A row is inserted when the bookId was not stored, or when the book has a
                    // path that is not stored yet. Example: id "b1" stored with path "/s/x.txt"
                    // absent inserts; id "b2" absent with path "" inserts; id "b1" stored with
                    // path "" does not insert.
                    boolean shouldInsertBook = !isExistsBought || (!TextUtils.isEmpty(book.getBookPath()) && !bookPathExists);
                    if (shouldInsertBook) {
                        String insertSql = "INSERT INTO " + TABLE_NAME + "(" +
                                "classify," +
                                "bookId," +
                                "bookPath," +
                                "bookName," +
                                "bookStatus," +
                                "chapterName," +
                                "chapterId, " +
                                "bookCoverUrl," +
                                "bookCoverPageUrl," +
                                "lineText, " +
                                "isSerial," +
                                "time," +
                                "offset," +
                                "totalSize," +
                                "chapterTotalSize," +
                                "bookAuthor," +
                                "bookCopyrightOwner," +
                                "chapterAbsoluteOffset," +
                                "username," +
                                "bookDownloadUrl," +
                                "bookDownloadSize," +
                                "bookDownloadPercent," +
                                "isDownloadFinish," +
                                "isSerialDownload," +
                                "isSingleBook," +
                                "chapterNum," +
                                "bookADType1," +
                                "bookADType2," +
                                "position," +
                                "folderId," +
                                "canRead," +
                                "bookIndex," +
                                "chapterStatus) " +
                                "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                        // Same bind order as upsertBookInfo's insert, with username taken from the
                        // resolved current user.
                        Object[] args = new Object[] {
                                book.getClassify(),
                                book.getBookId(),
                                book.getBookPath(),
                                book.getBookName(),
                                String.valueOf(book.isBookStatus()),
                                chapterInfo.getChapterName(),
                                chapterInfo.getChapterNum(),
                                book.getBookCoverPicUrl(),
                                book.getBookCoverPageUrl(),
                                book.getLineText(),
                                String.valueOf(book.isSerial()),
                                book.getTimeStamp(),
                                chapterInfo.getChapterOffset(),
                                book.getBookTotalSize(),
                                book.getChapterTotalSize(),
                                book.getBookAuthor(),
                                book.getBookCopyrightOwner(),
                                chapterInfo.getChapterOffset() * 2,
                                username,
                                book.getBookDownloadUrl(),
                                String.valueOf(book.getBookDownloadSize()),
                                String.valueOf(book.getBookDownloadPercent()),
                                String.valueOf(book.getDownloadFinishFlag()),
                                String.valueOf(book.getSerialDownloadFlag()),
                                String.valueOf(book.isSingleBook()),
                                chapterInfo.getChapterId(),
                                book.getADType1(),
                                book.getADType2(),
                                book.getPosition(),
                                book.getFolderId(),
                                book.getCanRead(),
                                book.getBookIndex(),
                                chapterInfo.getChapterStatus()
                        };
                        database.execSQL(insertSql, args);
                    }
                }
                // Commits only after every book has been handled. A single failing book rolls back
                // the updates and inserts of the whole list.
                database.setTransactionSuccessful();
            } catch (Exception e) {
                ExceptionLogger.log(e);
                e.printStackTrace();
            } finally {
                database.endTransaction();
            }
        } catch (Exception e) {
            // The outer catch covers failures outside the transaction, such as resolving the user
            // name or opening the writable database.
            e.printStackTrace();
            ExceptionLogger.log(e);
        } finally {
            try {
                releaseDatabase(database);
            } finally {
                DatabaseManager.release();
            }
        }
    }

    /**
     * Inserts every book as a new row, with no duplicate check, on a handle the caller supplies
     * and in its own transaction. It calls neither acquire nor releaseDatabase, so the caller owns
     * the handle. Each row keeps the book's own userName. chapterStatus and updataChaperTime are
     * not written. Calling it twice with the same list stores each book twice.
     */
    public void insertBooks(SQLiteDatabase database, List<BookInfo> bookList) {
        try {
            // beginTransaction runs in the outer try. If it throws, the inner finally with
            // endTransaction is never entered.
            DatabaseManager.beginTransaction(database);
            try {
                for (int i = 0; i < bookList.size(); i++) {
                    BookInfo book = bookList.get(i);
                    ChapterInfo chapterInfo = book.getChapterInfo();
                    String sql = "INSERT INTO " + TABLE_NAME + "(" +
                            "classify," +
                            "bookId," +
                            "bookPath," +
                            "bookName," +
                            "bookStatus," +
                            "chapterName," +
                            "chapterId, " +
                            "bookCoverUrl," +
                            "bookCoverPageUrl," +
                            "lineText, " +
                            "isSerial," +
                            "time," +
                            "offset," +
                            "totalSize," +
                            "chapterTotalSize," +
                            "bookAuthor," +
                            "bookCopyrightOwner," +
                            "chapterAbsoluteOffset," +
                            "username," +
                            "bookDownloadUrl," +
                            "bookDownloadSize," +
                            "bookDownloadPercent," +
                            "isDownloadFinish," +
                            "isSerialDownload," +
                            "isSingleBook," +
                            "chapterNum," +
                            "bookADType1," +
                            "bookADType2," +
                            "position," +
                            "folderId," +
                            "canRead," +
                            "bookIndex) " +
                            "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                    // book.getUserName() takes the place of the resolved current user that the
                    // other inserts use. It pairs with getBooksOrderedByUser, the only reader in
                    // this class that fills userName.
                    Object[] args = new Object[] {
                            book.getClassify(),
                            book.getBookId(),
                            book.getBookPath(),
                            book.getBookName(),
                            String.valueOf(book.isBookStatus()),
                            chapterInfo.getChapterName(),
                            chapterInfo.getChapterNum(),
                            book.getBookCoverPicUrl(),
                            book.getBookCoverPageUrl(),
                            book.getLineText(),
                            String.valueOf(book.isSerial()),
                            book.getTimeStamp(),
                            chapterInfo.getChapterOffset(),
                            book.getBookTotalSize(),
                            book.getChapterTotalSize(),
                            book.getBookAuthor(),
                            book.getBookCopyrightOwner(),
                            chapterInfo.getChapterOffset() * 2,
                            book.getUserName(),
                            book.getBookDownloadUrl(),
                            String.valueOf(book.getBookDownloadSize()),
                            String.valueOf(book.getBookDownloadPercent()),
                            String.valueOf(book.getDownloadFinishFlag()),
                            String.valueOf(book.getSerialDownloadFlag()),
                            String.valueOf(book.isSingleBook()),
                            chapterInfo.getChapterId(),
                            book.getADType1(),
                            book.getADType2(),
                            book.getPosition(),
                            book.getFolderId(),
                            book.getCanRead(),
                            book.getBookIndex()
                    };
                    database.execSQL(sql, args);
                }
                // Committed only when all books were inserted. Otherwise endTransaction discards
                // every row from this call.
                database.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                ExceptionLogger.log(e);
            } finally {
                database.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionLogger.log(e);
        }
    }

    /**
     * Same unconditional insert as insertBooks, but every row stores the current user's name, or
     * DEFAULT_USERNAME when that name is empty. The work sits between acquire and release, while
     * the caller's handle is not passed to releaseDatabase. chapterStatus is not written here
     * either.
     */
    public void insertBooksWithUsername(SQLiteDatabase database, List<BookInfo> bookList) {
        DatabaseManager.acquire();
        try {
            // Resolved once for the whole list, so every inserted row gets the same username.
            String username = ApplicationData.instance.getUserManager().getUserInfo().getUsername();
            if (username == null || "".equals(username)) {
                username = DatabaseManager.DEFAULT_USERNAME;
            }
            DatabaseManager.beginTransaction(database);
            try {
                for (int i = 0; i < bookList.size(); i++) {
                    BookInfo book = bookList.get(i);
                    ChapterInfo chapterInfo = book.getChapterInfo();
                    String sql = "INSERT INTO " + TABLE_NAME + "(" +
                            "classify," +
                            "bookId," +
                            "bookPath," +
                            "bookName," +
                            "bookStatus," +
                            "chapterName," +
                            "chapterId, " +
                            "bookCoverUrl," +
                            "bookCoverPageUrl," +
                            "lineText, " +
                            "isSerial," +
                            "time," +
                            "offset," +
                            "totalSize," +
                            "chapterTotalSize," +
                            "bookAuthor," +
                            "bookCopyrightOwner," +
                            "chapterAbsoluteOffset," +
                            "username," +
                            "bookDownloadUrl," +
                            "bookDownloadSize," +
                            "bookDownloadPercent," +
                            "isDownloadFinish," +
                            "isSerialDownload," +
                            "isSingleBook," +
                            "chapterNum," +
                            "bookADType1," +
                            "bookADType2," +
                            "position," +
                            "folderId," +
                            "canRead," +
                            "bookIndex) " +
                            "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                    Object[] args = new Object[] {
                            book.getClassify(),
                            book.getBookId(),
                            book.getBookPath(),
                            book.getBookName(),
                            String.valueOf(book.isBookStatus()),
                            chapterInfo.getChapterName(),
                            chapterInfo.getChapterNum(),
                            book.getBookCoverPicUrl(),
                            book.getBookCoverPageUrl(),
                            book.getLineText(),
                            String.valueOf(book.isSerial()),
                            book.getTimeStamp(),
                            chapterInfo.getChapterOffset(),
                            book.getBookTotalSize(),
                            book.getChapterTotalSize(),
                            book.getBookAuthor(),
                            book.getBookCopyrightOwner(),
                            chapterInfo.getChapterOffset() * 2,
                            username,
                            book.getBookDownloadUrl(),
                            String.valueOf(book.getBookDownloadSize()),
                            String.valueOf(book.getBookDownloadPercent()),
                            String.valueOf(book.getDownloadFinishFlag()),
                            String.valueOf(book.getSerialDownloadFlag()),
                            String.valueOf(book.isSingleBook()),
                            chapterInfo.getChapterId(),
                            book.getADType1(),
                            book.getADType2(),
                            book.getPosition(),
                            book.getFolderId(),
                            book.getCanRead(),
                            book.getBookIndex()
                    };
                    database.execSQL(sql, args);
                }
                database.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                ExceptionLogger.log(e);
            } finally {
                database.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionLogger.log(e);
        } finally {
            DatabaseManager.release();
        }
    }

    /**
     * count(*) always returns exactly one row, so moveToFirst succeeds and the count alone decides
     * the answer. A failed query is logged and reported as false, which upsertBookInfo treats as
     * absent and answers with an insert.
     */
    private boolean existsByBookId(SQLiteDatabase database, String bookId) {
        try {
            Cursor cursor = database.rawQuery("SELECT count(*) FROM " + TABLE_NAME + " WHERE bookId=?", new String[] { bookId });
            if (cursor != null) {
                cursor.moveToFirst();
                long count = cursor.getLong(0);
                cursor.close();
                return count > 0;
            }
        } catch (Exception e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the subset of the given ids that are already stored, using one SELECT with an inline
     * IN list of quoted literals instead of bind arguments. Example: ids a1 and o'b build IN
     * ('a1','o''b'). Any failure is logged and leaves the set empty, which makes saveBooks treat
     * every book as new.
     */
    private Set<String> queryExistingBookIds(SQLiteDatabase database, List<String> ids) {
        Set<String> existingMap = new HashSet<String>();

        try {
            String querySql = "SELECT bookId FROM " + TABLE_NAME + " WHERE bookId in (%1$s) ";

            StringBuilder inSql = new StringBuilder();

            for (int i = 0; i < ids.size(); i++) {
                String id = ids.get(i);

                // quotes inside an id are doubled so it stays one SQL literal
                inSql.append("'");
                // String.valueOf turns a null id into the text null, so it can only match a stored
                // bookId holding exactly that text.
                inSql.append(String.valueOf(id).replace("'", "''"));
                inSql.append("'");
                // A comma goes only between items, so three ids give 'x','y','z' with no trailing
                // comma.
                if (i != ids.size() - 1) {
                    inSql.append(",");
                }
            }

            // %1$s is replaced by the first format argument, the joined list of literals.
            querySql = String.format(querySql, inSql.toString());

            Cursor cursor = database.rawQuery(querySql, null);
            try {
                // Every returned bookId is added to the set, and ids stored on several rows
                // collapse into one entry.
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        String existsBoughtId = cursor.getString(0);
                        existingMap.add(existsBoughtId);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
                ExceptionLogger.log(e);
            } finally {
                // The cursor is closed in finally, even when reading a row throws.
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionLogger.log(e);
        }
        return existingMap;
    }

    /**
     * Counts rows whose bookPath equals the given path or FileUtil.getAlternatePath of it, so a
     * book is found under either form. A failure is printed but not passed to ExceptionLogger, and
     * the method reports false.
     */
    private boolean existsByBookPath(SQLiteDatabase database, String path) {
        try {
            Cursor cursor = database.rawQuery("SELECT count(*) FROM " + TABLE_NAME + " WHERE (bookPath=? or bookPath=?)", new String[] { path, FileUtil.getAlternatePath(path) });
            if (cursor != null) {
                cursor.moveToFirst();
                long count = cursor.getLong(0);
                cursor.close();
                return count > 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds one BookInfo with its ChapterInfo from the first row for bookId whose bookName is
     * neither null nor empty. It returns null when no row matches or when anything fails. It takes
     * both acquire and beginRead and gives them back in reverse order. bookPath and username are
     * not copied into the result.
     */
    public BookInfo getBookById(String bookId) {
        DatabaseManager.acquire();
        try {
            DatabaseManager.getInstance().beginRead();
            // The name filter means a row stored without a name is invisible to this lookup,
            // although getBookByPath would still return it.
            String sql = "SELECT * FROM " + TABLE_NAME + " WHERE " + "(bookName is not null and bookName is not '') and bookId=?";
            String[] args = new String[] { bookId };

            SQLiteDatabase readableDatabase = DatabaseManager.getInstance().getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = readableDatabase.rawQuery(sql, args);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cursor != null && cursor.moveToFirst()) {
                BookInfo book = new BookInfo();
                ChapterInfo chapterInfo = new ChapterInfo();
                book.setBookId(cursor.getString(cursor.getColumnIndex("bookId")));
                book.setBookIndex(cursor.getLong(cursor.getColumnIndex("bookIndex")));
                book.setBookName(cursor.getString(cursor.getColumnIndex("bookName")));
                book.setBookStatus(Boolean.valueOf(cursor.getString(cursor.getColumnIndex("bookStatus"))));
                chapterInfo.setChapterName(cursor.getString(cursor.getColumnIndex("chapterName")));
                // The chapterId column holds the chapter number. It is trimmed and parsed, and a
                // null value throws, which makes the whole lookup return null.
                chapterInfo.setChapterNum(Integer.valueOf(cursor.getString(
                        cursor.getColumnIndex("chapterId")).trim()));
                book.setBookCoverPicUrl(cursor.getString(cursor.getColumnIndex("bookCoverUrl")));
                book.setBookCoverPageUrl(cursor.getString(cursor.getColumnIndex("bookCoverPageUrl")));
                book.setLineText(cursor.getString(cursor.getColumnIndex("lineText")));
                book.setSerial(Boolean.valueOf(cursor.getString(cursor.getColumnIndex("isSerial"))));
                book.setTimeStamp(cursor.getString(cursor.getColumnIndex("time")));
                // offset, totalSize, chapterTotalSize and chapterAbsoluteOffset are parsed with no
                // fallback. A null or non-numeric value ends in the outer catch and the method
                // returns null.
                chapterInfo.setChapterOffset(Integer.valueOf(cursor.getString(cursor.getColumnIndex("offset"))));
                book.setBookTotalSize(Integer.valueOf(cursor.getString(cursor.getColumnIndex("totalSize"))));
                book.setChapterTotalSize(Integer.valueOf(cursor.getString(cursor.getColumnIndex("chapterTotalSize"))));
                book.setBookAuthor(cursor.getString(cursor.getColumnIndex("bookAuthor")));
                book.setBookCopyrightOwner(cursor.getString(cursor.getColumnIndex("bookCopyrightOwner")));
                // The stored chapterAbsoluteOffset, which writers set to twice the chapter offset,
                // becomes the chapter's book offset.
                chapterInfo.setBookOffset(Integer.valueOf(cursor.getString(cursor.getColumnIndex("chapterAbsoluteOffset"))));
                book.setBookDownloadUrl(cursor.getString(cursor.getColumnIndex("bookDownloadUrl")));

                // An empty or null download size falls back to 0. Otherwise the text is trimmed
                // and parsed as a long, so " 2048" becomes 2048.
                String downloadSize = cursor.getString(cursor.getColumnIndex("bookDownloadSize"));
                if (downloadSize != null && downloadSize.length() != 0) {
                    book.setBookDownloadSize(Long.valueOf(downloadSize.trim()));
                } else {
                    book.setBookDownloadSize(0L);
                }

                // The percentage follows the same rule: empty or null gives 0, otherwise the
                // trimmed text is parsed as an int, so "37" becomes 37.
                String bookDownloadPercent = cursor.getString(cursor.getColumnIndex("bookDownloadPercent"));
                if (bookDownloadPercent != null && bookDownloadPercent.length() != 0) {
                    book.setBookDownloadPercent(Integer.valueOf(bookDownloadPercent.trim()));
                } else {
                    book.setBookDownloadPercent(0);
                }

                // An empty or null flag falls back to false. Otherwise "true" in any letter case
                // gives true and any other text gives false.
                String downloadFinishFlag = cursor.getString(cursor.getColumnIndex("isDownloadFinish"));
                if (downloadFinishFlag != null && downloadFinishFlag.length() != 0) {
                    book.setDownloadFinishFlag(Boolean.valueOf(downloadFinishFlag.trim()));
                } else {
                    book.setDownloadFinishFlag(false);
                }

                String serialDownloadFlag = cursor.getString(cursor.getColumnIndex("isSerialDownload"));
                if (serialDownloadFlag != null && serialDownloadFlag.length() != 0) {
                    book.setSerialDownloadFlag(Boolean.valueOf(serialDownloadFlag.trim()));
                } else {
                    book.setSerialDownloadFlag(false);
                }
                // The chapterNum column carries the chapter id, the reverse of the swap used on
                // write.
                chapterInfo.setChapterId(cursor.getString(cursor.getColumnIndex("chapterNum")));
                book.setADType1(cursor.getString(cursor.getColumnIndex("bookADType1")));
                book.setADType2(cursor.getString(cursor.getColumnIndex("bookADType2")));
                book.setPosition(Integer.valueOf(cursor.getString(cursor.getColumnIndex("position"))));
                book.setFolderId(Integer.valueOf(cursor.getString(cursor.getColumnIndex("folderId"))));
                // canRead falls back to 0 for non-numeric text and for null, because
                // Integer.valueOf(null) also throws NumberFormatException.
                try {
                    book.setCanRead(Integer.valueOf(cursor.getString(cursor.getColumnIndex("canRead"))));
                } catch (NumberFormatException n) {
                    book.setCanRead(0);
                }
                book.setClassify(cursor.getString(cursor.getColumnIndex("classify")));

                try {
                    // updataChaperTime is written only by updateChapterTime, so rows it never
                    // touched hold null and read back as 0.
                    book.setUpdataChaperTime(Long.valueOf(cursor.getString(cursor.getColumnIndex("updataChaperTime"))));
                } catch (NumberFormatException n) {
                    book.setUpdataChaperTime(0L);
                }

                try {
                    // A null or non-numeric chapterStatus is printed and skipped, so the
                    // ChapterInfo keeps its own default value.
                    chapterInfo.setChapterStatus(Integer.valueOf(cursor.getString(cursor.getColumnIndex("chapterStatus"))));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                // Closed before returning the book. The error paths never reach this line.
                cursor.close();
                book.setChapterInfo(chapterInfo);

                return book;
            }
            // Closes the cursor in the no-match case before returning null.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // endRead and release each sit in their own finally, undoing beginRead and acquire in
            // reverse order.
            try {
                DatabaseManager.getInstance().endRead();
            } finally {
                DatabaseManager.release();
            }
        }
    }

    /**
     * Same mapping as getBookById, but rows are matched on bookPath against the path and its
     * FileUtil alternate form. No bookName filter is applied, and bookPath is copied into the
     * result. Only beginRead and endRead guard it. When both path forms are stored, the first row
     * returned wins. updataChaperTime is not read.
     */
    public BookInfo getBookByPath(String path) {
        DatabaseManager.getInstance().beginRead();
        try {
            String sql = "SELECT * FROM " + TABLE_NAME + " WHERE (bookPath=? or bookPath=?)";
            String[] args = new String[] { path, FileUtil.getAlternatePath(path) };

            SQLiteDatabase readableDatabase = DatabaseManager.getInstance().getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = readableDatabase.rawQuery(sql, args);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cursor != null && cursor.moveToFirst()) {
                BookInfo book = new BookInfo();
                ChapterInfo chapterInfo = new ChapterInfo();
                book.setBookId(cursor.getString(cursor.getColumnIndex("bookId")));
                book.setBookIndex(cursor.getLong(cursor.getColumnIndex("bookIndex")));
                book.setBookName(cursor.getString(cursor.getColumnIndex("bookName")));
                book.setBookStatus(Boolean.valueOf(cursor.getString(cursor.getColumnIndex("bookStatus"))));
                chapterInfo.setChapterName(cursor.getString(cursor.getColumnIndex("chapterName")));
                chapterInfo.setChapterNum(Integer.valueOf(cursor.getString(
                        cursor.getColumnIndex("chapterId")).trim()));
                book.setBookCoverPicUrl(cursor.getString(cursor.getColumnIndex("bookCoverUrl")));
                book.setBookCoverPageUrl(cursor.getString(cursor.getColumnIndex("bookCoverPageUrl")));
                book.setLineText(cursor.getString(cursor.getColumnIndex("lineText")));
                book.setSerial(Boolean.valueOf(cursor.getString(cursor.getColumnIndex("isSerial"))));
                book.setTimeStamp(cursor.getString(cursor.getColumnIndex("time")));
                chapterInfo.setChapterOffset(Integer.valueOf(cursor.getString(cursor.getColumnIndex("offset"))));
                book.setBookTotalSize(Integer.valueOf(cursor.getString(cursor.getColumnIndex("totalSize"))));
                book.setChapterTotalSize(Integer.valueOf(cursor.getString(cursor.getColumnIndex("chapterTotalSize"))));
                book.setBookAuthor(cursor.getString(cursor.getColumnIndex("bookAuthor")));
                book.setBookCopyrightOwner(cursor.getString(cursor.getColumnIndex("bookCopyrightOwner")));
                chapterInfo.setBookOffset(Integer.valueOf(cursor.getString(cursor.getColumnIndex("chapterAbsoluteOffset"))));
                book.setBookDownloadUrl(cursor.getString(cursor.getColumnIndex("bookDownloadUrl")));

                String downloadSize = cursor.getString(cursor.getColumnIndex("bookDownloadSize"));
                if (downloadSize != null && downloadSize.length() != 0) {
                    book.setBookDownloadSize(Long.valueOf(downloadSize.trim()));
                } else {
                    book.setBookDownloadSize(0L);
                }

                String bookDownloadPercent = cursor.getString(cursor.getColumnIndex("bookDownloadPercent"));
                if (bookDownloadPercent != null && bookDownloadPercent.length() != 0) {
                    book.setBookDownloadPercent(Integer.valueOf(bookDownloadPercent.trim()));
                } else {
                    book.setBookDownloadPercent(0);
                }

                String downloadFinishFlag = cursor.getString(cursor.getColumnIndex("isDownloadFinish"));
                if (downloadFinishFlag != null && downloadFinishFlag.length() != 0) {
                    book.setDownloadFinishFlag(Boolean.valueOf(downloadFinishFlag.trim()));
                } else {
                    book.setDownloadFinishFlag(false);
                }

                String serialDownloadFlag = cursor.getString(cursor.getColumnIndex("isSerialDownload"));
                if (serialDownloadFlag != null && serialDownloadFlag.length() != 0) {
                    book.setSerialDownloadFlag(Boolean.valueOf(serialDownloadFlag.trim()));
                } else {
                    book.setSerialDownloadFlag(false);
                }
                chapterInfo.setChapterId(cursor.getString(cursor.getColumnIndex("chapterNum")));
                book.setADType1(cursor.getString(cursor.getColumnIndex("bookADType1")));
                book.setADType2(cursor.getString(cursor.getColumnIndex("bookADType2")));
                book.setPosition(Integer.valueOf(cursor.getString(cursor.getColumnIndex("position"))));
                book.setFolderId(Integer.valueOf(cursor.getString(cursor.getColumnIndex("folderId"))));
                try {
                    book.setCanRead(Integer.valueOf(cursor.getString(cursor.getColumnIndex("canRead"))));
                } catch (NumberFormatException n) {
                    book.setCanRead(0);
                }
                book.setClassify(cursor.getString(cursor.getColumnIndex("classify")));
                // The stored path is returned as is, which may be the alternate form rather than
                // the argument.
                book.setBookPath(cursor.getString(cursor.getColumnIndex("bookPath")));

                try {
                    chapterInfo.setChapterStatus(Integer.valueOf(cursor.getString(cursor.getColumnIndex("chapterStatus"))));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                cursor.close();
                book.setChapterInfo(chapterInfo);

                return book;
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            DatabaseManager.getInstance().endRead();

        }
    }

    /**
     * Passes null so the overload below opens the readable database itself.
     */
    public List<BookInfo> getAllBooks() {
        return getAllBooks(null);
    }

    /**
     * Returns every named book, most recent time first, or null on any error, including a single
     * row that fails to parse. A handle supplied by the caller is used as is; with null, the
     * readable database is opened.
     */
    public List<BookInfo> getAllBooks(SQLiteDatabase database) {
        DatabaseManager.getInstance().beginRead();
        try {
            List<BookInfo> allBooks = new ArrayList<BookInfo>();
            // time is a text column, so descending order compares characters, putting "9" ahead of
            // "10".
            String sql = "SELECT * FROM " + TABLE_NAME +
                    " where (bookName is not null and bookName is not '') order by time desc";

            if (database == null) {
                database = DatabaseManager.getInstance().getReadableDatabase();
            }

            Cursor cursor = null;
            try {
                cursor = database.rawQuery(sql, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cursor != null) {
                // The loop ends when moveToNext steps past the last row and the position equals
                // the row count. With no rows, moveToFirst already leaves the position there.
                cursor.moveToFirst();
                while (cursor.getPosition() != cursor.getCount()) {
                    BookInfo book = new BookInfo();
                    ChapterInfo chapterInfo = new ChapterInfo();
                    book.setBookId(cursor.getString(cursor.getColumnIndex("bookId")));
                    book.setBookIndex(cursor.getLong(cursor.getColumnIndex("bookIndex")));
                    book.setBookName(cursor.getString(cursor.getColumnIndex("bookName")));
                    book.setBookStatus(Boolean.valueOf(cursor.getString(cursor.getColumnIndex("bookStatus"))));
                    chapterInfo.setChapterName(cursor.getString(cursor.getColumnIndex("chapterName")));
                    chapterInfo.setChapterNum(Integer.valueOf(cursor.getString(
                            cursor.getColumnIndex("chapterId")).trim()));
                    book.setBookCoverPicUrl(cursor.getString(cursor.getColumnIndex("bookCoverUrl")));
                    book.setBookCoverPageUrl(cursor.getString(cursor.getColumnIndex("bookCoverPageUrl")));
                    book.setLineText(cursor.getString(cursor.getColumnIndex("lineText")));
                    book.setSerial(Boolean.valueOf(cursor.getString(cursor.getColumnIndex("isSerial"))));
                    book.setTimeStamp(cursor.getString(cursor.getColumnIndex("time")));
                    chapterInfo.setChapterOffset(Integer.valueOf(cursor.getString(cursor.getColumnIndex("offset"))));
                    book.setBookTotalSize(Integer.valueOf(cursor.getString(cursor.getColumnIndex("totalSize"))));
                    book.setChapterTotalSize(Integer.valueOf(cursor.getString(cursor.getColumnIndex("chapterTotalSize"))));
                    book.setBookAuthor(cursor.getString(cursor.getColumnIndex("bookAuthor")));
                    book.setBookCopyrightOwner(cursor.getString(cursor.getColumnIndex("bookCopyrightOwner")));
                    chapterInfo.setBookOffset(Integer.valueOf(cursor.getString(cursor.getColumnIndex("chapterAbsoluteOffset"))));
                    book.setBookDownloadUrl(cursor.getString(cursor.getColumnIndex("bookDownloadUrl")));

                    String downloadSize = cursor.getString(cursor.getColumnIndex("bookDownloadSize"));
                    if (downloadSize != null && downloadSize.length() != 0) {
                        book.setBookDownloadSize(Long.valueOf(downloadSize.trim()));
                    } else {
                        book.setBookDownloadSize(0L);
                    }

                    String bookDownloadPercent = cursor.getString(cursor.getColumnIndex("bookDownloadPercent"));
                    if (bookDownloadPercent != null && bookDownloadPercent.length() != 0) {
                        book.setBookDownloadPercent(Integer.valueOf(bookDownloadPercent.trim()));
                    } else {
                        book.setBookDownloadPercent(0);
                    }

                    String downloadFinishFlag = cursor.getString(cursor.getColumnIndex("isDownloadFinish"));
                    if (downloadFinishFlag != null && downloadFinishFlag.length() != 0) {
                        book.setDownloadFinishFlag(Boolean.valueOf(downloadFinishFlag.trim()));
                    } else {
                        book.setDownloadFinishFlag(false);
                    }

                    String serialDownloadFlag = cursor.getString(cursor.getColumnIndex("isSerialDownload"));
                    if (serialDownloadFlag != null && serialDownloadFlag.length() != 0) {
                        book.setSerialDownloadFlag(Boolean.valueOf(serialDownloadFlag.trim()));
                    } else {
                        book.setSerialDownloadFlag(false);
                    }
                    chapterInfo.setChapterId(cursor.getString(cursor.getColumnIndex("chapterNum")));
                    try {
                        chapterInfo.setChapterStatus(Integer.valueOf(cursor.getString(cursor.getColumnIndex("chapterStatus"))));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    book.setADType1(cursor.getString(cursor.getColumnIndex("bookADType1")));
                    book.setADType2(cursor.getString(cursor.getColumnIndex("bookADType2")));
                    book.setBookPath(cursor.getString(cursor.getColumnIndex("bookPath")));
                    book.setPosition(Integer.valueOf(cursor.getString(cursor.getColumnIndex("position"))));
                    book.setFolderId(Integer.valueOf(cursor.getString(cursor.getColumnIndex("folderId"))));
                    book.setChapterInfo(chapterInfo);
                    // canRead is read with getInt here instead of being parsed from text, so this
                    // reader has no fallback branch for it.
                    book.setCanRead(cursor.getInt(cursor.getColumnIndex("canRead")));
                    book.setClassify(cursor.getString(cursor.getColumnIndex("classify")));
                    // Repeats the SQL name filter. Every row reaching this point already has a
                    // non-empty name.
                    if (!TextUtils.isEmpty(book.getBookName())) {
                        allBooks.add(book);
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }
            return allBooks;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            DatabaseManager.getInstance().endRead();
        }
    }

    /**
     * Returns the books that have no bookPath, ordered by position, or null on error. When
     * updateFinishTime is given, only rows whose time is greater than it are included. Path-less
     * rows are the ones upsertBookInfo matches by bookId.
     */
    public List<BookInfo> getUnsyncedBooksSince(String updateFinishTime) {
        DatabaseManager.getInstance().beginRead();
        try {
            List<BookInfo> allBooks = new ArrayList<BookInfo>();
            String sql = "";
            String[] args = null;
            if (updateFinishTime != "" && updateFinishTime != null) {
                // The comparison is textual, because time is a text column and the argument is
                // bound as a string, so "20" counts as greater than "100".
                sql = "select * from " + TABLE_NAME + " where time >? and ( bookPath is null or bookPath='') order by position asc ";
                args = new String[] { updateFinishTime };
            } else {
                sql = "select * from " + TABLE_NAME + " where ( bookPath is null or bookPath='') order by position asc ";
            }

            SQLiteDatabase readableDatabase = DatabaseManager.getInstance().getReadableDatabase();

            Cursor cursor = null;
            try {
                // args is null in the branch without a time, matching a statement that has no
                // placeholders.
                cursor = readableDatabase.rawQuery(sql, args);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cursor != null) {
                cursor.moveToFirst();
                while (cursor.getPosition() != cursor.getCount()) {

                    BookInfo book = new BookInfo();
                    ChapterInfo chapterInfo = new ChapterInfo();
                    book.setBookId(cursor.getString(cursor.getColumnIndex("bookId")));
                    book.setBookIndex(cursor.getLong(cursor.getColumnIndex("bookIndex")));
                    book.setBookName(cursor.getString(cursor.getColumnIndex("bookName")));
                    book.setBookStatus(Boolean.valueOf(cursor.getString(cursor
                            .getColumnIndex("bookStatus"))));
                    chapterInfo.setChapterName(cursor.getString(cursor.getColumnIndex("chapterName")));
                    chapterInfo.setChapterNum(Integer.valueOf(cursor.getString(
                            cursor.getColumnIndex("chapterId")).trim()));
                    book.setBookCoverPicUrl(cursor.getString(cursor.getColumnIndex("bookCoverUrl")));
                    book.setBookCoverPageUrl(cursor.getString(cursor.getColumnIndex("bookCoverPageUrl")));
                    book.setLineText(cursor.getString(cursor.getColumnIndex("lineText")));
                    book.setSerial(Boolean.valueOf(cursor.getString(cursor.getColumnIndex("isSerial"))));
                    book.setTimeStamp(cursor.getString(cursor.getColumnIndex("time")));
                    chapterInfo.setChapterOffset(Integer.valueOf(cursor.getString(cursor
                            .getColumnIndex("offset"))));
                    book.setBookTotalSize(Integer.valueOf(cursor.getString(cursor
                            .getColumnIndex("totalSize"))));
                    book.setChapterTotalSize(Integer.valueOf(cursor.getString(cursor
                            .getColumnIndex("chapterTotalSize"))));
                    book.setBookAuthor(cursor.getString(cursor.getColumnIndex("bookAuthor")));
                    book.setBookCopyrightOwner(cursor.getString(cursor
                            .getColumnIndex("bookCopyrightOwner")));
                    chapterInfo.setBookOffset(Integer.valueOf(cursor.getString(cursor
                            .getColumnIndex("chapterAbsoluteOffset"))));
                    book.setBookDownloadUrl(cursor.getString(cursor.getColumnIndex("bookDownloadUrl")));

                    String downloadSize = cursor.getString(cursor.getColumnIndex("bookDownloadSize"));
                    if (downloadSize != null && downloadSize.length() != 0) {
                        book.setBookDownloadSize(Long.valueOf(downloadSize.trim()));
                    } else {
                        book.setBookDownloadSize(0L);
                    }

                    String bookDownloadPercent = cursor.getString(cursor.getColumnIndex("bookDownloadPercent"));
                    if (bookDownloadPercent != null && bookDownloadPercent.length() != 0) {
                        book.setBookDownloadPercent(Integer.valueOf(bookDownloadPercent.trim()));
                    } else {
                        book.setBookDownloadPercent(0);
                    }

                    String downloadFinishFlag = cursor.getString(cursor.getColumnIndex("isDownloadFinish"));
                    if (downloadFinishFlag != null && downloadFinishFlag.length() != 0) {
                        book.setDownloadFinishFlag(Boolean.valueOf(downloadFinishFlag.trim()));
                    } else {
                        book.setDownloadFinishFlag(false);
                    }

                    String serialDownloadFlag = cursor.getString(cursor.getColumnIndex("isSerialDownload"));
                    if (serialDownloadFlag != null && serialDownloadFlag.length() != 0) {
                        book.setSerialDownloadFlag(Boolean.valueOf(serialDownloadFlag.trim()));
                    } else {
                        book.setSerialDownloadFlag(false);
                    }
                    chapterInfo.setChapterId(cursor.getString(cursor.getColumnIndex("chapterNum")));
                    try {
                        chapterInfo.setChapterStatus(Integer.valueOf(cursor.getString(cursor.getColumnIndex("chapterStatus"))));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    book.setADType1(cursor.getString(cursor.getColumnIndex("bookADType1")));
                    book.setADType2(cursor.getString(cursor.getColumnIndex("bookADType2")));
                    book.setBookPath(cursor.getString(cursor.getColumnIndex("bookPath")));
                    book.setPosition(Integer.valueOf(cursor.getString(cursor.getColumnIndex("position"))));
                    book.setFolderId(Integer.valueOf(cursor.getString(cursor.getColumnIndex("folderId"))));
                    book.setChapterInfo(chapterInfo);
                    try {
                        book.setCanRead(Integer.valueOf(cursor.getString(cursor.getColumnIndex("canRead"))));
                    } catch (NumberFormatException n) {
                        book.setCanRead(0);
                    }
                    book.setClassify(cursor.getString(cursor.getColumnIndex("classify")));
                    // There is no name check here, so path-less rows with an empty bookName are
                    // included too.
                    allBooks.add(book);
                    cursor.moveToNext();
                }
                cursor.close();
            }
            return allBooks;
        } catch (Exception e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
            return null;
        } finally {
            DatabaseManager.getInstance().endRead();

        }
    }

    /**
     * Reads all rows on the caller's handle with no read guard or acquire of its own, and is the
     * only reader that fills userName. Rows of the current user and of DEFAULT_USERNAME come
     * first, then other users grouped by name, each group ordered by position. It returns null on
     * any error.
     */
    public List<BookInfo> getBooksOrderedByUser(SQLiteDatabase database) {
        try {
            String curUsername = ApplicationData.instance.getUserManager().getUserInfo().getUsername();
            List<BookInfo> allBooks = new ArrayList<BookInfo>();
            String sql = "SELECT * FROM " + TABLE_NAME +
                    " order by case " +
                    "when username is ? or username is ? then 1" +
                    "  else username end , position asc ";
            // With a null current username, "username is ?" also matches rows whose username is
            // NULL, because IS treats two NULLs as equal.
            String[] args = new String[] { curUsername, DatabaseManager.DEFAULT_USERNAME };
            Cursor cursor = null;
            try {
                cursor = database.rawQuery(sql, args);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cursor != null) {
                cursor.moveToFirst();
                while (cursor.getPosition() != cursor.getCount()) {
                    BookInfo book = new BookInfo();
                    ChapterInfo chapterInfo = new ChapterInfo();
                    book.setBookId(cursor.getString(cursor.getColumnIndex("bookId")));
                    book.setBookIndex(cursor.getLong(cursor.getColumnIndex("bookIndex")));
                    book.setBookName(cursor.getString(cursor.getColumnIndex("bookName")));
                    book.setBookStatus(Boolean.valueOf(cursor.getString(cursor.getColumnIndex("bookStatus"))));
                    chapterInfo.setChapterName(cursor.getString(cursor.getColumnIndex("chapterName")));
                    chapterInfo.setChapterNum(Integer.valueOf(cursor.getString(
                            cursor.getColumnIndex("chapterId")).trim()));
                    book.setBookCoverPicUrl(cursor.getString(cursor.getColumnIndex("bookCoverUrl")));
                    book.setBookCoverPageUrl(cursor.getString(cursor.getColumnIndex("bookCoverPageUrl")));
                    book.setLineText(cursor.getString(cursor.getColumnIndex("lineText")));
                    book.setSerial(Boolean.valueOf(cursor.getString(cursor.getColumnIndex("isSerial"))));
                    book.setTimeStamp(cursor.getString(cursor.getColumnIndex("time")));
                    chapterInfo.setChapterOffset(Integer.valueOf(cursor.getString(cursor.getColumnIndex("offset"))));
                    book.setBookTotalSize(Integer.valueOf(cursor.getString(cursor.getColumnIndex("totalSize"))));
                    book.setChapterTotalSize(Integer.valueOf(cursor.getString(cursor
                            .getColumnIndex("chapterTotalSize"))));
                    book.setBookAuthor(cursor.getString(cursor.getColumnIndex("bookAuthor")));
                    book.setBookCopyrightOwner(cursor.getString(cursor.getColumnIndex("bookCopyrightOwner")));
                    chapterInfo.setBookOffset(Integer.valueOf(cursor.getString(cursor
                            .getColumnIndex("chapterAbsoluteOffset"))));
                    book.setBookDownloadUrl(cursor.getString(cursor.getColumnIndex("bookDownloadUrl")));
                    book.setUserName(cursor.getString(cursor.getColumnIndex("username")));

                    String downloadSize = cursor.getString(cursor.getColumnIndex("bookDownloadSize"));
                    if (downloadSize != null && downloadSize.length() != 0) {
                        book.setBookDownloadSize(Long.valueOf(downloadSize.trim()));
                    } else {
                        book.setBookDownloadSize(0L);
                    }

                    String bookDownloadPercent = cursor.getString(cursor.getColumnIndex("bookDownloadPercent"));
                    if (bookDownloadPercent != null && bookDownloadPercent.length() != 0) {
                        book.setBookDownloadPercent(Integer.valueOf(bookDownloadPercent.trim()));
                    } else {
                        book.setBookDownloadPercent(0);
                    }

                    String downloadFinishFlag = cursor.getString(cursor.getColumnIndex("isDownloadFinish"));
                    if (downloadFinishFlag != null && downloadFinishFlag.length() != 0) {
                        book.setDownloadFinishFlag(Boolean.valueOf(downloadFinishFlag.trim()));
                    } else {
                        book.setDownloadFinishFlag(false);
                    }

                    String serialDownloadFlag = cursor.getString(cursor.getColumnIndex("isSerialDownload"));
                    if (serialDownloadFlag != null && serialDownloadFlag.length() != 0) {
                        book.setSerialDownloadFlag(Boolean.valueOf(serialDownloadFlag.trim()));
                    } else {
                        book.setSerialDownloadFlag(false);
                    }
                    chapterInfo.setChapterId(cursor.getString(cursor.getColumnIndex("chapterNum")));
                    try {
                        chapterInfo.setChapterStatus(Integer.valueOf(cursor.getString(cursor.getColumnIndex("chapterStatus"))));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    book.setADType1(cursor.getString(cursor.getColumnIndex("bookADType1")));
                    book.setADType2(cursor.getString(cursor.getColumnIndex("bookADType2")));
                    book.setBookPath(cursor.getString(cursor.getColumnIndex("bookPath")));
                    book.setPosition(Integer.valueOf(cursor.getString(cursor.getColumnIndex("position"))));
                    book.setFolderId(Integer.valueOf(cursor.getString(cursor.getColumnIndex("folderId"))));
                    book.setChapterInfo(chapterInfo);
                    try {
                        book.setCanRead(Integer.valueOf(cursor.getString(cursor.getColumnIndex("canRead"))));
                    } catch (NumberFormatException n) {
                        book.setCanRead(0);
                    }
                    book.setClassify(cursor.getString(cursor.getColumnIndex("classify")));
                    allBooks.add(book);
                    cursor.moveToNext();
                }
                cursor.close();
            }
            return allBooks;
        } catch (Exception e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns every named book ordered by position ascending, or null on any error. It uses the
     * same field mapping as getAllBooks, with canRead falling back to 0 when it cannot be parsed.
     */
    public List<BookInfo> getBooksByPosition() {
        DatabaseManager.getInstance().beginRead();
        try {
            List<BookInfo> allBooks = new ArrayList<BookInfo>();
            String sql = "SELECT * FROM " + TABLE_NAME +
                    " " +
                    "where (bookName is not null and bookName is not '') " +
                    "order by position asc ";

            SQLiteDatabase database = DatabaseManager.getInstance().getReadableDatabase();

            Cursor cursor = null;
            try {
                cursor = database.rawQuery(sql, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cursor != null) {
                cursor.moveToFirst();
                while (cursor.getPosition() != cursor.getCount()) {
                    BookInfo book = new BookInfo();
                    ChapterInfo chapterInfo = new ChapterInfo();
                    book.setBookId(cursor.getString(cursor.getColumnIndex("bookId")));
                    book.setBookIndex(cursor.getLong(cursor.getColumnIndex("bookIndex")));
                    book.setBookName(cursor.getString(cursor.getColumnIndex("bookName")));
                    book.setBookStatus(Boolean.valueOf(cursor.getString(cursor.getColumnIndex("bookStatus"))));
                    chapterInfo.setChapterName(cursor.getString(cursor.getColumnIndex("chapterName")));
                    chapterInfo.setChapterNum(Integer.valueOf(cursor.getString(
                            cursor.getColumnIndex("chapterId")).trim()));
                    book.setBookCoverPicUrl(cursor.getString(cursor.getColumnIndex("bookCoverUrl")));
                    book.setBookCoverPageUrl(cursor.getString(cursor.getColumnIndex("bookCoverPageUrl")));
                    book.setLineText(cursor.getString(cursor.getColumnIndex("lineText")));
                    book.setSerial(Boolean.valueOf(cursor.getString(cursor.getColumnIndex("isSerial"))));
                    book.setTimeStamp(cursor.getString(cursor.getColumnIndex("time")));
                    chapterInfo.setChapterOffset(Integer.valueOf(cursor.getString(cursor.getColumnIndex("offset"))));
                    book.setBookTotalSize(Integer.valueOf(cursor.getString(cursor.getColumnIndex("totalSize"))));
                    book.setChapterTotalSize(Integer.valueOf(cursor.getString(cursor
                            .getColumnIndex("chapterTotalSize"))));
                    book.setBookAuthor(cursor.getString(cursor.getColumnIndex("bookAuthor")));
                    book.setBookCopyrightOwner(cursor.getString(cursor.getColumnIndex("bookCopyrightOwner")));
                    chapterInfo.setBookOffset(Integer.valueOf(cursor.getString(cursor
                            .getColumnIndex("chapterAbsoluteOffset"))));
                    book.setBookDownloadUrl(cursor.getString(cursor.getColumnIndex("bookDownloadUrl")));

                    String downloadSize = cursor.getString(cursor.getColumnIndex("bookDownloadSize"));
                    if (downloadSize != null && downloadSize.length() != 0) {
                        book.setBookDownloadSize(Long.valueOf(downloadSize.trim()));
                    } else {
                        book.setBookDownloadSize(0L);
                    }

                    String bookDownloadPercent = cursor.getString(cursor.getColumnIndex("bookDownloadPercent"));
                    if (bookDownloadPercent != null && bookDownloadPercent.length() != 0) {
                        book.setBookDownloadPercent(Integer.valueOf(bookDownloadPercent.trim()));
                    } else {
                        book.setBookDownloadPercent(0);
                    }

                    String downloadFinishFlag = cursor.getString(cursor.getColumnIndex("isDownloadFinish"));
                    if (downloadFinishFlag != null && downloadFinishFlag.length() != 0) {
                        book.setDownloadFinishFlag(Boolean.valueOf(downloadFinishFlag.trim()));
                    } else {
                        book.setDownloadFinishFlag(false);
                    }

                    String serialDownloadFlag = cursor.getString(cursor.getColumnIndex("isSerialDownload"));
                    if (serialDownloadFlag != null && serialDownloadFlag.length() != 0) {
                        book.setSerialDownloadFlag(Boolean.valueOf(serialDownloadFlag.trim()));
                    } else {
                        book.setSerialDownloadFlag(false);
                    }

                    try {
                        chapterInfo.setChapterStatus(Integer.valueOf(cursor.getString(cursor
                                .getColumnIndex("chapterStatus"))));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    chapterInfo.setChapterId(cursor.getString(cursor.getColumnIndex("chapterNum")));
                    book.setADType1(cursor.getString(cursor.getColumnIndex("bookADType1")));
                    book.setADType2(cursor.getString(cursor.getColumnIndex("bookADType2")));
                    book.setBookPath(cursor.getString(cursor.getColumnIndex("bookPath")));
                    book.setPosition(Integer.valueOf(cursor.getString(cursor.getColumnIndex("position"))));
                    book.setFolderId(Integer.valueOf(cursor.getString(cursor.getColumnIndex("folderId"))));
                    book.setChapterInfo(chapterInfo);
                    try {
                        book.setCanRead(Integer.valueOf(cursor.getString(cursor.getColumnIndex("canRead"))));
                    } catch (NumberFormatException n) {
                        book.setCanRead(0);
                    }
                    book.setClassify(cursor.getString(cursor.getColumnIndex("classify")));
                    if (!TextUtils.isEmpty(book.getBookName())) {
                        allBooks.add(book);
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }
            return allBooks;
        } catch (Exception e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
            return null;
        } finally {
            DatabaseManager.getInstance().endRead();
        }
    }

    /**
     * Reads the row whose position is 0. With no such row, moveToFirst fails, the next getString
     * throws, and the outer catch returns null. With several such rows, the first one returned is
     * used.
     */
    public BookInfo getFirstBook() {
        DatabaseManager.getInstance().beginRead();
        BookInfo book = null;
        try {
            String sql = "SELECT * FROM " + TABLE_NAME + " WHERE position=0";
            SQLiteDatabase database = DatabaseManager.getInstance().getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = database.rawQuery(sql, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cursor != null) {
                cursor.moveToFirst();
                book = new BookInfo();
                ChapterInfo chapterInfo = new ChapterInfo();
                book.setBookId(cursor.getString(cursor.getColumnIndex("bookId")));
                book.setBookIndex(cursor.getLong(cursor.getColumnIndex("bookIndex")));
                book.setBookName(cursor.getString(cursor.getColumnIndex("bookName")));
                book.setBookStatus(Boolean.valueOf(cursor.getString(cursor.getColumnIndex("bookStatus"))));
                chapterInfo.setChapterName(cursor.getString(cursor.getColumnIndex("chapterName")));
                chapterInfo.setChapterNum(Integer.valueOf(cursor.getString(
                        cursor.getColumnIndex("chapterId")).trim()));
                book.setBookCoverPicUrl(cursor.getString(cursor.getColumnIndex("bookCoverUrl")));
                book.setBookCoverPageUrl(cursor.getString(cursor.getColumnIndex("bookCoverPageUrl")));
                book.setLineText(cursor.getString(cursor.getColumnIndex("lineText")));
                book.setSerial(Boolean.valueOf(cursor.getString(cursor.getColumnIndex("isSerial"))));
                book.setTimeStamp(cursor.getString(cursor.getColumnIndex("time")));
                chapterInfo.setChapterOffset(Integer.valueOf(cursor.getString(cursor.getColumnIndex("offset"))));
                book.setBookTotalSize(Integer.valueOf(cursor.getString(cursor.getColumnIndex("totalSize"))));
                book.setChapterTotalSize(Integer.valueOf(cursor.getString(cursor.getColumnIndex("chapterTotalSize"))));
                book.setBookAuthor(cursor.getString(cursor.getColumnIndex("bookAuthor")));
                book.setBookCopyrightOwner(cursor.getString(cursor.getColumnIndex("bookCopyrightOwner")));
                chapterInfo.setBookOffset(Integer.valueOf(cursor.getString(cursor.getColumnIndex("chapterAbsoluteOffset"))));
                book.setBookDownloadUrl(cursor.getString(cursor.getColumnIndex("bookDownloadUrl")));

                String downloadSize = cursor.getString(cursor.getColumnIndex("bookDownloadSize"));
                if (downloadSize != null && downloadSize.length() != 0) {
                    book.setBookDownloadSize(Long.valueOf(downloadSize.trim()));
                } else {
                    book.setBookDownloadSize(0L);
                }

                String bookDownloadPercent = cursor.getString(cursor.getColumnIndex("bookDownloadPercent"));
                if (bookDownloadPercent != null && bookDownloadPercent.length() != 0) {
                    book.setBookDownloadPercent(Integer.valueOf(bookDownloadPercent.trim()));
                } else {
                    book.setBookDownloadPercent(0);
                }

                String downloadFinishFlag = cursor.getString(cursor.getColumnIndex("isDownloadFinish"));
                if (downloadFinishFlag != null && downloadFinishFlag.length() != 0) {
                    book.setDownloadFinishFlag(Boolean.valueOf(downloadFinishFlag.trim()));
                } else {
                    book.setDownloadFinishFlag(false);
                }

                String serialDownloadFlag = cursor.getString(cursor.getColumnIndex("isSerialDownload"));
                if (serialDownloadFlag != null && serialDownloadFlag.length() != 0) {
                    book.setSerialDownloadFlag(Boolean.valueOf(serialDownloadFlag.trim()));
                } else {
                    book.setSerialDownloadFlag(false);
                }

                try {
                    chapterInfo.setChapterStatus(Integer.valueOf(cursor.getString(cursor.getColumnIndex("chapterStatus"))));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                chapterInfo.setChapterId(cursor.getString(cursor.getColumnIndex("chapterNum")));
                book.setADType1(cursor.getString(cursor.getColumnIndex("bookADType1")));
                book.setADType2(cursor.getString(cursor.getColumnIndex("bookADType2")));
                book.setBookPath(cursor.getString(cursor.getColumnIndex("bookPath")));
                book.setPosition(Integer.valueOf(cursor.getString(cursor.getColumnIndex("position"))));
                book.setFolderId(Integer.valueOf(cursor.getString(cursor.getColumnIndex("folderId"))));
                book.setChapterInfo(chapterInfo);
                try {
                    book.setCanRead(Integer.valueOf(cursor.getString(cursor.getColumnIndex("canRead"))));
                } catch (NumberFormatException n) {
                    book.setCanRead(0);
                }
                book.setClassify(cursor.getString(cursor.getColumnIndex("classify")));
                cursor.close();
            }
            return book;
        } catch (Exception e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
            return null;
        } finally {
            DatabaseManager.getInstance().endRead();

        }
    }

    /**
     * Walks named books from the latest time down and returns the first one whose lineText and
     * time are not the empty string. It returns null when none qualifies or on any error. Download
     * percentage and the download flags are not read here.
     */
    public BookInfo getLatestReadBook() {
        DatabaseManager.getInstance().beginRead();
        try {
            String sql = "SELECT * FROM " + TABLE_NAME +
                    " where (bookName is not null and bookName is not '') order by time desc";

            SQLiteDatabase database = DatabaseManager.getInstance().getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = database.rawQuery(sql, null);
            } catch (Exception e) {
                ExceptionLogger.log(e);
                e.printStackTrace();
            }
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (cursor.getPosition() != cursor.getCount()) {
                    // Only the exact empty string is rejected. A NULL lineText or time passes,
                    // because "".equals(null) is false.
                    if (!"".equals(cursor.getString(cursor.getColumnIndex("lineText")))
                            && !"".equals(cursor.getString(cursor.getColumnIndex("time")))) {
                        BookInfo book = new BookInfo();
                        ChapterInfo chapterInfo = new ChapterInfo();
                        book.setBookId(cursor.getString(cursor.getColumnIndex("bookId")));
                        book.setBookIndex(cursor.getLong(cursor.getColumnIndex("bookIndex")));
                        book.setBookName(cursor.getString(cursor.getColumnIndex("bookName")));
                        book.setBookStatus(Boolean.valueOf(cursor.getString(cursor
                                .getColumnIndex("bookStatus"))));
                        chapterInfo.setChapterName(cursor.getString(cursor.getColumnIndex("chapterName")));
                        chapterInfo.setChapterNum(Integer.valueOf(cursor.getString(
                                cursor.getColumnIndex("chapterId")).trim()));
                        book.setBookCoverPicUrl(cursor.getString(cursor.getColumnIndex("bookCoverUrl")));
                        book.setBookCoverPageUrl(cursor.getString(cursor.getColumnIndex("bookCoverPageUrl")));
                        book.setLineText(cursor.getString(cursor.getColumnIndex("lineText")));
                        book.setSerial(Boolean.valueOf(cursor.getString(cursor.getColumnIndex("isSerial"))));
                        book.setTimeStamp(cursor.getString(cursor.getColumnIndex("time")));
                        chapterInfo.setChapterOffset(Integer.valueOf(cursor.getString(cursor
                                .getColumnIndex("offset"))));
                        book.setBookTotalSize(Integer.valueOf(cursor.getString(cursor
                                .getColumnIndex("totalSize"))));
                        book.setChapterTotalSize(Integer.valueOf(cursor.getString(cursor
                                .getColumnIndex("chapterTotalSize"))));
                        book.setBookAuthor(cursor.getString(cursor.getColumnIndex("bookAuthor")));
                        book.setBookCopyrightOwner(cursor
                                .getString(cursor.getColumnIndex("bookCopyrightOwner")));
                        chapterInfo.setBookOffset(Integer.valueOf(cursor.getString(cursor
                                .getColumnIndex("chapterAbsoluteOffset"))));
                        chapterInfo.setChapterId(cursor.getString(cursor.getColumnIndex("chapterNum")));
                        try {
                            chapterInfo.setChapterStatus(Integer.valueOf(cursor.getString(cursor.getColumnIndex("chapterStatus"))));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        book.setADType1(cursor.getString(cursor.getColumnIndex("bookADType1")));
                        book.setADType2(cursor.getString(cursor.getColumnIndex("bookADType2")));
                        book.setBookPath(cursor.getString(cursor.getColumnIndex("bookPath")));
                        // Parsed as an int with no empty check, unlike the other readers. An empty
                        // or null size makes this throw, and the method returns null.
                        book.setBookDownloadSize(Integer.valueOf(cursor.getString(
                                cursor.getColumnIndex("bookDownloadSize"))).intValue());
                        book.setPosition(Integer.valueOf(cursor.getString(cursor.getColumnIndex("position"))));
                        book.setFolderId(Integer.valueOf(cursor.getString(cursor.getColumnIndex("folderId"))));
                        book.setChapterInfo(chapterInfo);
                        try {
                            book.setCanRead(Integer.valueOf(cursor.getString(cursor.getColumnIndex("canRead"))));
                        } catch (NumberFormatException n) {
                            book.setCanRead(0);
                        }
                        book.setClassify(cursor.getString(cursor.getColumnIndex("classify")));
                        cursor.close();
                        return book;
                    }
                    cursor.moveToNext();
                }
                cursor.close();

            }
            return null;
        } catch (Exception e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
            return null;
        } finally {
            DatabaseManager.getInstance().endRead();
        }
    }

    /**
     * Collects every non-empty bookPath in table order. Because the list is created before the
     * try, an error returns the paths gathered so far instead of null.
     */
    public List<String> getAllBookPaths() {
        DatabaseManager.getInstance().beginRead();
        List<String> allBooks = new ArrayList<String>();
        try {
            String sql = "SELECT bookPath FROM " +
                    TABLE_NAME;
            SQLiteDatabase database = DatabaseManager.getInstance().getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = database.rawQuery(sql, null);
            } catch (Exception e) {
                ExceptionLogger.log(e);
                e.printStackTrace();
            }
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (cursor.getPosition() != cursor.getCount()) {
                    String bookPath = new String();
                    bookPath = cursor.getString(0);
                    if (!TextUtils.isEmpty(bookPath)) {

                        allBooks.add(bookPath);
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }

        } catch (Exception e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().endRead();
        }
        return allBooks;
    }

    /**
     * Deletes every row with the given bookId in one transaction. A null id binds NULL and deletes
     * nothing.
     */
    public void deleteByBookId(String bookId) {
        DatabaseManager.acquire();
        String sql = "DELETE FROM " + TABLE_NAME + " WHERE bookId=? ";
        Object[] args = new Object[] { bookId };
        SQLiteDatabase database = null;
        try {
            database = DatabaseManager.getInstance().getWritableDatabase();
            DatabaseManager.beginTransaction(database);
            try {
                database.execSQL(sql, args);
                database.setTransactionSuccessful();
            } catch (Exception e) {
                ExceptionLogger.log(e);
                e.printStackTrace();
            } finally {
                database.endTransaction();
            }
        } catch (Exception e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
        } finally {
            try {
                releaseDatabase(database);
            } finally {
                DatabaseManager.release();
            }
        }
    }

    /**
     * Deletes rows whose bookPath equals the argument exactly. Unlike the lookups, it does not
     * also try FileUtil's alternate path form.
     */
    public void deleteByBookPath(String bookPath) {
        DatabaseManager.acquire();
        String sql = "DELETE FROM " + TABLE_NAME + " WHERE bookPath=?";
        Object[] args = new Object[] { bookPath };
        SQLiteDatabase database = null;
        try {
            database = DatabaseManager.getInstance().getWritableDatabase();
            DatabaseManager.beginTransaction(database);
            try {
                database.execSQL(sql, args);
                database.setTransactionSuccessful();
            } catch (Exception e) {
                ExceptionLogger.log(e);
                e.printStackTrace();
            } finally {
                database.endTransaction();
            }
        } catch (Exception e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
        } finally {
            try {
                releaseDatabase(database);
            } finally {
                DatabaseManager.release();
            }
        }
    }

    /**
     * Deletes the rows whose bookId appears in a comma-separated list, binding each id to its own
     * placeholder. Example: "'a1', b2" yields "?,?" bound to a1 and b2.
     */
    public void deleteByBookIds(String bookIds) {
        DatabaseManager.acquire();
        String[] idArgs = splitBookIds(bookIds);
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < idArgs.length; i++) {
            if (i > 0) {
                placeholders.append(",");
            }
            placeholders.append("?");
        }
        String sql = String.format("DELETE FROM " + TABLE_NAME + " WHERE bookId" +
                " in (%1$s)", placeholders.toString());
        SQLiteDatabase database = null;
        try {
            database = DatabaseManager.getInstance().getWritableDatabase();
            try {
                // beginTransaction sits inside the inner try here, so the inner finally calls
                // endTransaction even when beginning the transaction throws.
                DatabaseManager.beginTransaction(database);
                database.execSQL(sql, idArgs);
                database.setTransactionSuccessful();
            } catch (Exception e) {
                ExceptionLogger.log(e);
                e.printStackTrace();
            } finally {
                database.endTransaction();
            }
        } catch (Exception e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
        } finally {
            try {
                releaseDatabase(database);
            } finally {
                DatabaseManager.release();
            }
        }
    }

    /**
     * Splits on commas, trims each part and drops empty ones. A part fully wrapped in single
     * quotes is unwrapped with doubled quotes collapsed, and double quotes are handled the same
     * way. Splitting happens before unwrapping, so a comma always separates ids. Example: " 'a',
     * \"b\"\"c\", d ,," gives a, b"c and d. A null input gives an empty array.
     */
    private static String[] splitBookIds(String bookIds) {
        List<String> ids = new ArrayList<String>();
        if (bookIds != null) {
            for (String part : bookIds.split(",")) {
                String id = part.trim();
                if (id.length() == 0) {
                    continue;
                }
                if (id.length() >= 2 && id.startsWith("'") && id.endsWith("'")) {
                    id = id.substring(1, id.length() - 1).replace("''", "'");
                } else if (id.length() >= 2 && id.startsWith("\"") && id.endsWith("\"")) {
                    id = id.substring(1, id.length() - 1).replace("\"\"", "\"");
                }
                ids.add(id);
            }
        }
        return ids.toArray(new String[ids.size()]);
    }

    /**
     * Empties the table through a handle the caller supplies, inside acquire and release. That
     * handle is then passed to releaseDatabase, so the caller should not rely on it afterwards.
     */
    public void deleteAll(SQLiteDatabase database) {
        DatabaseManager.acquire();
        String sql = "DELETE FROM " + TABLE_NAME;
        try {
            DatabaseManager.beginTransaction(database);
            try {
                database.execSQL(sql);
                database.setTransactionSuccessful();
            } catch (Exception e) {
                ExceptionLogger.log(e);
                e.printStackTrace();
            } finally {
                database.endTransaction();
            }
        } catch (Exception e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
        } finally {
            try {
                releaseDatabase(database);
            } finally {
                DatabaseManager.release();
            }
        }
    }

    /**
     * Stores time as decimal text on every row with the given bookId, for example 1500 becomes
     * "1500". getBookById parses it back with Long.valueOf.
     */
    public void updateChapterTime(String bookId, long time) {
        DatabaseManager.acquire();
        String updateSql = "UPDATE " + TABLE_NAME + " SET updataChaperTime=? WHERE bookId=?";
        Object[] args = new Object[] { time + "", bookId };

        SQLiteDatabase database = null;
        try {
            database = DatabaseManager.getInstance().getWritableDatabase();
            DatabaseManager.beginTransaction(database);
            try {
                database.execSQL(updateSql, args);
                database.setTransactionSuccessful();
            } catch (Exception e) {
                ExceptionLogger.log(e);
                e.printStackTrace();
            } finally {
                database.endTransaction();
            }
        } catch (Exception e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
        } finally {
            try {
                releaseDatabase(database);
            } finally {
                DatabaseManager.release();
            }
        }
    }

    /**
     * Hands the handle to DatabaseManager.closeDatabase. Every writer except insertBooks and
     * insertBooksWithUsername calls this in its finally block.
     */
    public void releaseDatabase(SQLiteDatabase database) {
        DatabaseManager.getInstance().closeDatabase(database);
    }
}
