/*
 * Stores bookmarks in one table keyed by an autoincrement _id and linked to a book by bookId, or
 * by bookPath for deletes. getBookmarks reads under DatabaseManager's shared read lock. Every
 * write goes through DatabaseManager.execute, which runs a single statement in its own transaction
 * under the write lock. Errors are logged, not thrown, so callers get an empty list or no change
 * instead of an exception.
 */
package com.tallatix.android.common.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tallatix.android.common.log.ExceptionLogger;
import com.tallatix.android.model.BookMarkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 书签Dao类
 */
public class BookMarkDao {

    public static String TABLE_NAME = "t_bookmark";

    public static String TABLE_COLUMNS = "_id integer primary key autoincrement,"
            + "bookId varchar(200),"
            + "bookPath varchar(200),"
            + "chapterNum integer(11),"
            + "chapterId varchar(200),"
            + "chapterName varchar(200),"
            + "offset integer(11),"
            + "content varchar(200),"
            + "time varchar(200)";

    /**
     * 获取某本书的书签，新的在前
     */
    public List<BookMarkInfo> getBookmarks(String bookId) {
        List<BookMarkInfo> bookmarks = new ArrayList<BookMarkInfo>();
        DatabaseManager.getInstance().beginRead();
        try {
            // The cursor below reads columns by index 0 to 6 in this select order, so a change to
            // this list needs the same change to the getters. Newest first follows from _id being
            // autoincrement.
            String sql = "SELECT _id,chapterNum,chapterId,chapterName,offset,content,time FROM " + TABLE_NAME
                    + " WHERE bookId=? ORDER BY _id DESC";
            SQLiteDatabase db = DatabaseManager.getInstance().getReadableDatabase();
            // bookId is bound as an argument, not concatenated into the SQL.
            Cursor cursor = db.rawQuery(sql, new String[] { bookId });
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    BookMarkInfo bookmark = new BookMarkInfo();
                    bookmark.set_id(cursor.getInt(0));
                    bookmark.setChapterNum(cursor.getInt(1));
                    bookmark.setChapterID(cursor.getString(2));
                    bookmark.setChapterName(cursor.getString(3));
                    bookmark.setOffset(cursor.getInt(4));
                    bookmark.setContent(cursor.getString(5));
                    bookmark.setTime(cursor.getString(6));
                    bookmarks.add(bookmark);
                }
                cursor.close();
            }
        } catch (Exception e) {
            // If reading fails partway, the bookmarks already collected are still returned, so the
            // list can be partial.
            e.printStackTrace();
            ExceptionLogger.log(e);
        } finally {
            // The read lock is released in finally, so a failed query cannot keep writers waiting.
            DatabaseManager.getInstance().endRead();
        }
        return bookmarks;
    }

    /**
     * 添加一条书签
     */
    public void insert(String bookId, BookMarkInfo bookmark) {
        // Values are bound in the same order as the column list; the autoincrement _id is assigned
        // by the database.
        DatabaseManager.execute("INSERT INTO " + TABLE_NAME + " (bookId,chapterNum,chapterId,chapterName,offset,content,time)"
                + " VALUES (?,?,?,?,?,?,?)", new Object[] { bookId, bookmark.getChapterNum(), bookmark.getChapterID(),
                bookmark.getChapterName(), bookmark.getOffset(), bookmark.getContent(), bookmark.getTime() });
    }

    /**
     * 删除一条书签
     */
    public void delete(int id) {
        DatabaseManager.execute("DELETE FROM " + TABLE_NAME + " WHERE _id=?", new Object[] { id });
    }

    /**
     * 删除某本书的全部书签
     */
    public void deleteAll(String bookId) {
        DatabaseManager.execute("DELETE FROM " + TABLE_NAME + " WHERE bookId=?", new Object[] { bookId });
    }

    public void deleteByBookPath(String bookPath) {
        DatabaseManager.execute("DELETE FROM " + TABLE_NAME + " WHERE bookPath=?", new Object[] { bookPath });
    }

    /**
     * bookIds is a comma-separated list whose entries may be wrapped in single quotes, with inner
     * quotes doubled, e.g. "'12','34'". Each id is bound as its own argument.
     */
    public void deleteByBookIds(String bookIds) {
        List<Object> args = new ArrayList<Object>();
        StringBuilder placeholders = new StringBuilder();
        if (bookIds != null) {
            // Example: "'12', 'a''b',,34" splits into four parts that become 12, a'b, an empty
            // part that is skipped, and 34. That gives placeholders "?,?,?" and three bound args.
            for (String part : bookIds.split(",")) {
                String id = part.trim();
                // The length check keeps a lone quote from counting as both the opening and the
                // closing quote, which would make substring(1, 0) throw.
                if (id.length() >= 2 && id.startsWith("'") && id.endsWith("'")) {
                    id = id.substring(1, id.length() - 1).replace("''", "'");
                }
                // Empty entries, including a quoted empty value '', add no placeholder.
                if (id.length() == 0) {
                    continue;
                }
                if (placeholders.length() > 0) {
                    placeholders.append(",");
                }
                placeholders.append("?");
                args.add(id);
            }
        }
        // Null or all-empty input returns without touching the database.
        if (args.isEmpty()) {
            return;
        }
        // Only the generated ? list is concatenated; every id goes in as a bound value.
        DatabaseManager.execute("DELETE FROM " + TABLE_NAME + " WHERE bookId in (" + placeholders + ")", args.toArray());
    }
}
