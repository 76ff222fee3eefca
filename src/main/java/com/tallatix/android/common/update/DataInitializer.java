/*
 * Prepares local storage. init makes the app directories under the storage root and opens and
 * closes a writable database. initPresetData runs init and then, while the preset flag is unset,
 * adds a default speech plugin entry if the speaker table is empty. It then sets the flag, so
 * later calls do only init. The remaining methods put preset books on the shelf through
 * BookShelfDao.
 */
package com.tallatix.android.common.update;

import android.database.sqlite.SQLiteDatabase;

import com.tallatix.android.common.database.BookShelfDao;
import com.tallatix.android.common.database.DatabaseManager;
import com.tallatix.android.common.database.SpeakerDao;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.font.AppPaths;
import com.tallatix.android.model.BookInfo;
import com.tallatix.android.model.SpeakerInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 应用数据的准备：目录与数据库，首次安装或升级后的预置数据，以及预置书籍入书架
 */
public class DataInitializer {
    /**
     * 启动页在首次安装或升级后把它置为 false
     */
    static final String KEY_PRESET_DATA = "isInitPresetData";

    /**
     * 建立应用目录并打开数据库，缺少的表随之建立
     */
    public static void init() {
        String root = AppUtils.getStorageRoot();
        String[] dirs = {AppPaths.APP_DIR, AppPaths.bookDir, AppPaths.coverDir, AppPaths.loadingLogoDir,
                AppPaths.DATA_DIR, AppPaths.READ_PLUGIN_DIR};
        for (String dir : dirs) {
            File file = new File(root + dir);
            if (!file.exists()) {
                file.mkdirs();
            }
        }
        // These are called only for their side effects, and the returned values are discarded.
        AppPaths.getDownloadDir();
        AppPaths.getTempPath();
        AppPaths.getFontDir();
        // Acquiring before opening and releasing in finally keeps the acquire/release pair
        // balanced even when opening the database throws.
        DatabaseManager.acquire();
        try {
            SQLiteDatabase database = DatabaseManager.getInstance().getWritableDatabase();
            DatabaseManager.getInstance().closeDatabase(database);
        } finally {
            DatabaseManager.release();
        }
    }

    /**
     * init，并在需要时写入预置数据：听书插件的默认条目
     */
    public static void initPresetData() {
        init();
        // Once the flag is true, this method does nothing beyond init.
        if (PrefUtil.getBoolean(KEY_PRESET_DATA, false)) {
            return;
        }
        SpeakerDao speakerDao = new SpeakerDao();
        // Seeding only when the table is empty leaves any existing speaker rows untouched.
        if (speakerDao.queryAll().isEmpty()) {
            SpeakerInfo info = new SpeakerInfo();
            info.setID("1");
            info.setName("听书插件");
            info.setSize(17530880L);
            info.setDownLoadUrl(AppUtils.getMediaAddressOrDefault() + "read_plugin/readPlugXunfeiNew.zip");
            List<SpeakerInfo> speakers = new ArrayList<>();
            speakers.add(info);
            speakerDao.saveSpeakers(speakers);
        }
        // The flag is set even when speakers already existed, so the speaker table is not queried
        // again on later calls.
        PrefUtil.putBoolean(KEY_PRESET_DATA, true);
    }

    /**
     * 首次安装时服务器下发的预置书籍，直接插入当前用户的书架
     */
    public static void insertBooks(List<BookInfo> books) {
        // Here the database is obtained before DatabaseManager.acquire, and only releasing it is
        // wrapped in the acquire/release pair.
        SQLiteDatabase database = DatabaseManager.getInstance().getWritableDatabase();
        BookShelfDao dao = new BookShelfDao();
        dao.insertBooksWithUsername(database, books);
        DatabaseManager.acquire();
        try {
            dao.releaseDatabase(database);
        } finally {
            DatabaseManager.release();
        }
    }

    /**
     * 预置书籍并入书架，已有的书按 id 更新
     */
    public static void saveBookInfos(List<BookInfo> books) {
        new BookShelfDao().saveBooks(books, false);
    }
}
