/*
 * Keeps the shelf's folders as id and name pairs. Reads take DatabaseManager's read lock and hand
 * the connection back with closeDatabase. Batch inserts take the write lock and run in one
 * transaction. Rename and delete go through DatabaseManager.execute. Failures are logged, not
 * thrown.
 */
package com.tallatix.android.common.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tallatix.android.common.log.ExceptionLogger;
import com.tallatix.android.model.FolderInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 书架文件夹Dao类
 */
public class FolderDatabase {

    public static String TABLE_NAME = "t_folder";

    public static String TABLE_COLUMNS = "_id integer primary key autoincrement,"
            + "folderId integer(11),"
            + "folderName varchar(200)";

    /**
     * 获取全部文件夹，按folderId升序；没有记录或出错时返回空列表
     */
    public List<FolderInfo> getAllFolders() {
        List<FolderInfo> folders = new ArrayList<FolderInfo>();
        DatabaseManager.getInstance().beginRead();
        SQLiteDatabase db = null;
        try {
            db = DatabaseManager.getInstance().getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT folderId,folderName FROM " + TABLE_NAME + " ORDER BY folderId ASC", null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    FolderInfo folder = new FolderInfo();
                    folder.setFolderId(cursor.getInt(0));
                    folder.setFolderName(cursor.getString(1));
                    folders.add(folder);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionLogger.log(e);
        } finally {
            // If getting the database threw, db is still null here; closeDatabase still lowers the
            // handle count that call raised and closes the connection only when no handles remain.
            DatabaseManager.getInstance().closeDatabase(db);
            DatabaseManager.getInstance().endRead();
        }
        return folders;
    }

    /**
     * Wraps the single folder in a list so that one insert uses the batch path with its lock and
     * transaction.
     */
    public void insertFolder(FolderInfo folder) {
        List<FolderInfo> folders = new ArrayList<FolderInfo>();
        folders.add(folder);
        insertFolders(folders);
    }

    /**
     * 批量插入文件夹，同一事务
     */
    public void insertFolders(List<FolderInfo> folders) {
        DatabaseManager.beginWrite();
        try {
            SQLiteDatabase db = null;
            try {
                db = DatabaseManager.getInstance().getWritableDatabase();
                DatabaseManager.beginTransaction(db);
                try {
                    // A failing insert skips setTransactionSuccessful, so endTransaction rolls
                    // back the whole batch, including the rows inserted before it.
                    for (FolderInfo folder : folders) {
                        db.execSQL("INSERT INTO " + TABLE_NAME + "(folderId,folderName) VALUES (?,?)",
                                new Object[] { folder.getFolderId(), folder.getFolderName() });
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionLogger.log(e);
                } finally {
                    // Ending the transaction in this inner finally comes before closeDatabase,
                    // which will not close a connection that is still in a transaction.
                    db.endTransaction();
                }
            } catch (Exception e) {
                e.printStackTrace();
                ExceptionLogger.log(e);
            } finally {
                DatabaseManager.getInstance().closeDatabase(db);
            }
        } finally {
            DatabaseManager.endWrite();
        }
    }

    /**
     * 更新文件夹名称
     */
    public void updateFolder(FolderInfo folder) {
        // Rows are matched by folderId, not by the autoincrement _id; the schema does not make
        // folderId unique, so every row with that id is renamed.
        DatabaseManager.execute("UPDATE " + TABLE_NAME + " SET folderName=? WHERE folderId=?",
                new Object[] { folder.getFolderName(), folder.getFolderId() });
    }

    /**
     * Deletes every row carrying this folderId, through a single transaction under the write lock.
     */
    public void deleteFolder(int folderId) {
        DatabaseManager.execute("DELETE FROM " + TABLE_NAME + " WHERE folderId=?", new Object[] { folderId });
    }
}
