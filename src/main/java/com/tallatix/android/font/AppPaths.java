/*
 * Builds the app's storage paths. The constants hold two absolute roots, read once at class load,
 * and relative folders under "/tadu/", many under several alias names with identical values. The
 * get methods prefix AppUtils.getStorageRoot() to a relative folder, and seven of the twelve also
 * create that folder before returning it.
 */
package com.tallatix.android.font;

import android.os.Environment;

import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.util.AppUtils;

import java.io.File;

/**
 * 应用在存储上的目录。
 * 以 "/" 开头的相对目录接在存储根目录（AppUtils.getStorageRoot()）之后使用；get 开头的方法返回绝对路径。
 * 书籍章节等文件可能在外置存储或内部存储两个根目录下。
 */
public class AppPaths {
    /**
     * 外置存储根目录
     */
    public static final String EXTERNAL_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * 内部存储根目录
     */
    public static final String INTERNAL_ROOT = ApplicationData.instance != null
            ? ApplicationData.instance.getFilesDir().getAbsolutePath()
            : "/data/data/com.tallatix.xiangcunread/files";

    /**
     * These six names are aliases: three carry the external root and three the internal root, so
     * changing a root changes all of its aliases.
     */
    public static final String sdRoot = EXTERNAL_ROOT;
    public static final String dataRoot = INTERNAL_ROOT;
    public static final String PRIMARY_DIR = EXTERNAL_ROOT;
    public static final String SECONDARY_DIR = INTERNAL_ROOT;
    public static final String TADU_DOWNLOAD_PATH = EXTERNAL_ROOT;
    public static final String LOCAL_DOWNLOAD_PATH = INTERNAL_ROOT;

    /**
     * 应用目录
     */
    public static final String DEFAULT_DIR = "/tadu/";
    public static final String APP_DIR = DEFAULT_DIR;
    public static final String APP_FOLDER = APP_DIR;

    /**
     * 书籍章节目录，每本书一个子目录
     */
    public static final String bookDir = APP_DIR + "book/";
    /**
     * Four aliases of bookDir; with storage root R, getBookDir gives R + "/tadu/book/".
     */
    public static final String BOOK_DIR = bookDir;
    public static final String BOOK_SUB_DIR = bookDir;
    public static final String BOOK_FOLDER = bookDir;
    public static final String chapterDir = bookDir;

    /**
     * 书籍封面
     */
    public static final String coverDir = APP_DIR + "cover/";
    public static final String BOOK_COVER_DIR = coverDir;
    /**
     * 启动页图片
     */
    public static final String loadingLogoDir = APP_DIR + "logo/";
    /**
     * 用户数据及缓存的对象
     */
    public static final String DATA_DIR = APP_DIR + "data/";
    /**
     * Six names share one value, so user data and cache sit in the same "/tadu/data/" folder.
     */
    public static final String DATA_PATH = DATA_DIR;
    public static final String USER_DATA_PATH = DATA_DIR;
    public static final String userDataPath = DATA_DIR;
    public static final String CACHE_DIR = DATA_DIR;
    public static final String cacheDir = DATA_DIR;
    /**
     * 朗读插件
     */
    public static final String READ_PLUGIN_DIR = APP_DIR + "plugin/";

    public static String getRootPath() {
        return mkdirs(AppUtils.getStorageRoot() + APP_DIR);
    }

    /**
     * Builds the path without creating it; getDownloadPath is the creating variant of the same
     * folder.
     */
    public static String getBookDir() {
        return AppUtils.getStorageRoot() + bookDir;
    }

    public static String getDownloadPath() {
        return mkdirs(getBookDir());
    }

    /**
     * 下载文件默认保存目录
     */
    public static String getDownloadDir() {
        return mkdirs(AppUtils.getStorageRoot() + APP_DIR + "download/");
    }

    /**
     * 待下载章节列表等临时文件
     */
    public static String getTempPath() {
        return mkdirs(AppUtils.getStorageRoot() + APP_DIR + "temp/");
    }

    public static String getFontDir() {
        return mkdirs(AppUtils.getStorageRoot() + APP_DIR + "font/");
    }

    /**
     * Not created here, nor by getVoiceResourceDir, which appends "voice/" to it.
     */
    public static String getPluginDir() {
        return AppUtils.getStorageRoot() + READ_PLUGIN_DIR;
    }

    public static String getVoiceResourceDir() {
        return getPluginDir() + "voice/";
    }

    public static String getLoadingLogoPath() {
        return mkdirs(AppUtils.getStorageRoot() + loadingLogoDir);
    }

    public static String getScreenshotPath() {
        return mkdirs(AppUtils.getStorageRoot() + APP_DIR + "screenshot/");
    }

    /**
     * 测试环境的服务器配置文件
     */
    public static String getVmConfigPath() {
        // A file path, not a folder, so it is not passed to mkdirs.
        return AppUtils.getStorageRoot() + APP_DIR + "vm.config";
    }

    /**
     * 旧版本留下的数据目录
     */
    public static String getOldDataPath() {
        // Sits directly under the storage root rather than under APP_DIR.
        return AppUtils.getStorageRoot() + "/TaduData/";
    }

    /**
     * Creates the folder and any missing parents only when absent, and returns the given path
     * unchanged whether or not mkdirs succeeded.
     */
    private static String mkdirs(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return path;
    }
}
