package com.tallatix.android.common.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.log.ExceptionLogger;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 本地数据库管理器：建表，并用一把读写锁协调各Dao对数据库的读写
 */
public class DatabaseManager extends SQLiteOpenHelper {

    /**
     * 未登录时书架记录使用的用户名
     */
    public static final String DEFAULT_USERNAME = "default_username";
    /**
     * 未登录时章节记录使用的用户名
     */
    public static final String GUEST_USERNAME = "guest_username";

    private static final String DATABASE_NAME = "tadu_db";
    private static final int DATABASE_VERSION = 1;

    private static DatabaseManager instance;

    /**
     * Writers (acquire/beginWrite) take the write lock, readers (beginRead) the read lock. The lock
     * is reentrant, so a writer may also take the read lock.
     */
    private static final ReentrantReadWriteLock LOCK = new ReentrantReadWriteLock();

    private DatabaseManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            instance = new DatabaseManager(ApplicationData.instance);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db, BookShelfDao.TABLE_NAME, BookShelfDao.TABLE_COLUMNS);
        createTable(db, ChapterDao.TABLE_NAME, ChapterDao.TABLE_COLUMNS);
        createTable(db, AdTableDao.TABLE_NAME, AdTableDao.TABLE_SCHEMA);
        createTable(db, BookMarkDao.TABLE_NAME, BookMarkDao.TABLE_COLUMNS);
        createTable(db, FolderDatabase.TABLE_NAME, FolderDatabase.TABLE_COLUMNS);
        createTable(db, SpeakerDao.TABLE_NAME, SpeakerDao.TABLE_COLUMNS);
        createTable(db, YuTangButtonDao.BUTTON_TABLE_NAME, YuTangButtonDao.BUTTON_TABLE_COLUMNS);
        createTable(db, YuTangButtonDao.LABEL_TABLE_NAME, YuTangButtonDao.LABEL_TABLE_COLUMNS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Tables are created with IF NOT EXISTS, so this only adds the missing ones.
        onCreate(db);
    }

    private void createTable(SQLiteDatabase db, String tableName, String columns) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (" + columns + ")");
    }

    public static void acquire() {
        LOCK.writeLock().lock();
    }

    public static void release() {
        LOCK.writeLock().unlock();
    }

    public static void beginWrite() {
        LOCK.writeLock().lock();
    }

    public static void endWrite() {
        LOCK.writeLock().unlock();
    }

    public void beginRead() {
        LOCK.readLock().lock();
    }

    public void endRead() {
        LOCK.readLock().unlock();
    }

    public static void beginTransaction(SQLiteDatabase db) {
        db.beginTransaction();
    }

    /**
     * Handles given out and not yet handed back. The shared connection is closed only when the last
     * one comes back, so no thread loses a handle it still uses; the next get opens it again.
     */
    private int openHandles;

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        openHandles++;
        return super.getWritableDatabase();
    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        openHandles++;
        return super.getReadableDatabase();
    }

    public synchronized void closeDatabase(SQLiteDatabase db) {
        if (openHandles > 0) {
            openHandles--;
        }
        if (openHandles == 0 && db != null && db.isOpen() && !db.inTransaction()) {
            db.close();
        }
    }

    /** Runs one write statement with its values in a transaction, under the write lock. */
    public static void execute(String sql, Object[] args) {
        beginWrite();
        try {
            SQLiteDatabase db = null;
            try {
                db = getInstance().getWritableDatabase();
                beginTransaction(db);
                try {
                    db.execSQL(sql, args);
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionLogger.log(e);
                } finally {
                    db.endTransaction();
                }
            } catch (Exception e) {
                e.printStackTrace();
                ExceptionLogger.log(e);
            } finally {
                getInstance().closeDatabase(db);
            }
        } finally {
            endWrite();
        }
    }
}
