package com.tallatix.android.common.database.ormlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.database.ormlite.columns.CdnBackupColumns;
import com.tallatix.android.common.database.ormlite.table.AdElevenModel;
import com.tallatix.android.common.database.ormlite.table.AdvertModel;
import com.tallatix.android.common.database.ormlite.table.BookShelfOptionModel;
import com.tallatix.android.common.database.ormlite.table.CdnBackupModel;
import com.tallatix.android.common.database.ormlite.table.PopMessageModel;
import com.tallatix.android.common.database.ormlite.table.PreDeleteBookModel;
import com.tallatix.android.common.database.ormlite.table.ReadingHistoryModel;
import com.tallatix.android.common.database.ormlite.table.RedPacketsIndexModel;
import com.tallatix.android.common.database.ormlite.table.RedPaperBitmapModel;
import com.tallatix.android.common.database.ormlite.table.RefreshChapterModel;
import com.tallatix.android.common.database.ormlite.table.RequestIntervalModel;
import com.tallatix.android.common.database.ormlite.table.SettingFontModel;
import com.tallatix.android.component.debug.log.Logger;
import com.tallatix.android.component.sync.SyncAccount;

import java.sql.SQLException;

/**
 * Database helper class used to manage the creation and upgrading of your
 * database. This class also usually provides the DAOs used by the other classes.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	/*
	 *数据库版本号
	 */
	private static final int DATABASE_VERSION = 8;
	/*
	 * 数据库名称
	 */
	private static final String DATABASE_NAME = "tadu_db_v2";
    /***
     * 单例
     */
    private static DatabaseHelper instance;
    /**
     * Kept for createAdvertTable, which passes it to SyncAccount.ensureAccount during both create
     * and upgrade.
     */
    private Context context;

	/***
	 * 构造方法
	 */
	private DatabaseHelper(Context context) {
        // Raising DATABASE_VERSION is what makes onUpgrade run on existing installs, so each bump
        // needs a matching oldVersion step in onUpgrade and the table in onCreate. For example, a
        // database at version 5 runs the <6, <7 and <8 steps, then onCreate.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
	}

    /***
     * 获取单例
     */
    public static synchronized DatabaseHelper getInstance() {
        // The method is already synchronized, so the inner check and lock only repeat that guard.
        // The context read on the first call is kept for the life of the singleton, so
        // ApplicationData.instance must be set before any DAO is built.
        if (null == instance) {
            synchronized (DatabaseHelper.class) {
                if (null == instance) {
                    instance = new DatabaseHelper(ApplicationData.instance);
                }
            }
        }
        return instance;
    }

    /**
     * This is called when the database is first created. Usually you should
     * call createTable statements here to create the tables that will store
     * your data.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        // Every table goes through createTableIfNotExists, so this can run again from onUpgrade on
        // a database that already has some of these tables. A SQLException stops the remaining
        // creations and is only printed.
        try {
            TableUtils.createTableIfNotExists(connectionSource, SettingFontModel.class);//创建字体管理表
            TableUtils.createTableIfNotExists(connectionSource, ReadingHistoryModel.class);//创建阅读历史表
            TableUtils.createTableIfNotExists(connectionSource, PopMessageModel.class);
            TableUtils.createTableIfNotExists(connectionSource, RedPaperBitmapModel.class);//创建红包缓存
            TableUtils.createTableIfNotExists(connectionSource, PreDeleteBookModel.class);
            TableUtils.createTableIfNotExists(connectionSource, CdnBackupModel.class);
            TableUtils.createTableIfNotExists(connectionSource, RequestIntervalModel.class);
            TableUtils.createTableIfNotExists(connectionSource, RedPacketsIndexModel.class);
            TableUtils.createTableIfNotExists(connectionSource, BookShelfOptionModel.class);
            // Besides the table, this also makes sure the sync account exists.
            createAdvertTable(connectionSource);
            createAdElevenTable(connectionSource);
            createRefreshChapterTable(connectionSource);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

	/**
	 * This is called when your application is upgraded and it has a higher version number. This allows you to adjust 更新本地存储,这里修改
	 * the various data to match the new version number.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource database, int oldVersion, int newVersion) {
		try {
			// Steps are cumulative and ordered by version. Each one applies when the stored
			// version is below its number, so an old database runs every later step in turn.
			if (oldVersion < 2) {
				TableUtils.createTableIfNotExists(database, ReadingHistoryModel.class);
                TableUtils.createTableIfNotExists(database, PopMessageModel.class);
                TableUtils.createTableIfNotExists(database, RedPaperBitmapModel.class);
			}
			if (oldVersion < 3) {
				TableUtils.createTableIfNotExists(database, PreDeleteBookModel.class);
			}
			if (oldVersion < 4) {
				TableUtils.createTableIfNotExists(database, CdnBackupModel.class);
                TableUtils.createTableIfNotExists(database, RequestIntervalModel.class);
                TableUtils.createTableIfNotExists(database, RedPacketsIndexModel.class);
			}
            if (oldVersion < 5) {
                // Must come after the version 4 step that creates the CDN backup table, because it
                // alters that table.
                addHttpdnsColumn(sqLiteDatabase);
            }
            if (oldVersion < 6) {
                createAdvertTable(database);
            }
            if (oldVersion < 7) {
                createAdElevenTable(database);
            }
            if (oldVersion < 8) {
                createRefreshChapterTable(database);
            }
			// Runs creation for every table so any table the steps above did not create now
			// exists. Existing tables are left as they are, and ensureAccount runs again on every
			// upgrade.
			onCreate(sqLiteDatabase, database);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * httpdns
	 */
    private void addHttpdnsColumn(SQLiteDatabase sqLiteDatabase) {
        // Failures are logged and swallowed here, so an ALTER that fails, for example because the
        // column already exists, does not abort the later upgrade steps.
        try {
            sqLiteDatabase.execSQL("ALTER TABLE " + CdnBackupColumns.TABLE_NAME +
                    " ADD COLUMN " + CdnBackupColumns.HTTPDNS + " TEXT;");
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("tadu-wenxue", "OrmDBHelper Update from version 5 exception, the message is: " + e.getMessage());
        }
    }

    private void createAdvertTable(ConnectionSource connectionSource) throws SQLException {
        TableUtils.createTableIfNotExists(connectionSource, AdvertModel.class);
        // Runs on every call, including the one from onCreate inside onUpgrade.
        SyncAccount.ensureAccount(context);
    }

    private void createAdElevenTable(ConnectionSource connectionSource) throws SQLException {
        TableUtils.createTableIfNotExists(connectionSource, AdElevenModel.class);
    }

    private void createRefreshChapterTable(ConnectionSource connectionSource) throws SQLException {
        TableUtils.createTableIfNotExists(connectionSource, RefreshChapterModel.class);
    }

    /**
	 * Close the database connections and clear any cached DAOs.
	 */
	@Override
	public void close() {
		super.close();
	}
}
