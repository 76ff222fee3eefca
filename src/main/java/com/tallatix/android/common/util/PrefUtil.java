/*
 * Wraps the app's default SharedPreferences with typed getters and setters, and each setter opens
 * its own editor and applies it asynchronously. Reader settings are not stored field by field:
 * they live as one Gson JSON string under a single key. Every setter for them therefore loads the
 * whole object, changes one field and writes it all back. Per-book flags join a fixed prefix with
 * the book id, and userKey appends the current user id from UserManager. Public constants hold
 * default values, and isNightMode reads with DEFAULT_APP_NIGHT.
 */
package com.tallatix.android.common.util;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.model.BookSettingInfo;

import java.util.Map;

/**
 * 应用的 SharedPreferences 读写。按用户区分的键用 userKey 等方法生成，阅读设置整体以 JSON 保存。
 */
public class PrefUtil {
    /**
     * These are boxed Boolean defaults. Passing DEFAULT_APP_NIGHT to getBoolean unboxes it, so
     * night mode reads false until it is set.
     */
    public static final Boolean DEFAULT_APP_NIGHT = Boolean.FALSE;
    public static final Boolean DEFAULT_OPEN_APP_NIGHT = Boolean.FALSE;
    public static final Boolean DEFAULT_OPEN_BOOK_NIGHT = Boolean.FALSE;
    public static final Boolean DEFAULT_OFF_BOOKMARK = Boolean.FALSE;
    public static final Boolean nightModeDefault = Boolean.FALSE;

    /**
     * 各类推送默认开启
     */
    public static final boolean PUSH_DEFAULT = true;
    public static final boolean PUSH_ACTIVITY_DEFAULT = true;
    public static final boolean PUSH_BOOKSHELF_UPDATE_DEFAULT = true;
    public static final boolean PUSH_CHECK_IN_DEFAULT = true;
    public static final boolean PUSH_TAQUAN_DUE_DEFAULT = true;
    /**
     * These are boxed counterparts of the primitive push defaults above, and every one of them is
     * true.
     */
    public static final Boolean defaultPushOn = Boolean.TRUE;
    public static final Boolean defaultPushActivityOn = Boolean.TRUE;
    public static final Boolean defaultPushShelfUpdateOn = Boolean.TRUE;
    public static final Boolean defaultPushCheckInOn = Boolean.TRUE;
    public static final Boolean defaultPushVoucherOn = Boolean.TRUE;
    public static final Boolean defaultPushUpdate8To10 = Boolean.TRUE;
    public static final Boolean defaultPushUpdate12To14 = Boolean.TRUE;
    public static final Boolean defaultPushUpdate18To20 = Boolean.TRUE;
    public static final boolean defaultBookShelfPush = true;
    public static final boolean defaultActivityPush = true;
    public static final boolean defaultCheckInPush = true;
    public static final boolean defaultTaQuanPush = true;
    /**
     * 打开推送时写入的值
     */
    public static final boolean pushOnKey = true;
    public static final boolean pushActivityOnKey = true;
    public static final boolean pushBookShelfUpdateOnKey = true;
    public static final boolean pushCheckInOnKey = true;
    public static final boolean pushTaQuanDueOnKey = true;

    /**
     * These public keys are meant for the generic get and put methods. They are stored once for
     * the whole device unless the caller wraps them with userKey.
     */
    public static final String KEY_TASK_CHECK_DATE = "task_check_date";
    public static final String KEY_TASK_TAB0_SEEN = "task_tab0_seen";
    public static final String KEY_TASK_TAB1_SEEN = "task_tab1_seen";
    public static final String KEY_TASK_TAB2_SEEN = "task_tab2_seen";
    public static final String KEY_TASK_ALL_TABS_SEEN = "task_all_tabs_seen";

    private static final String KEY_BOOK_SETTING = "book_setting_info";
    private static final String KEY_NIGHT_MODE = "isNightMode";
    private static final String KEY_NIGHT_MODE_UPDATED = "isNightModeUpdated";
    private static final String KEY_NAVIGATION_BAR_COLOR = "navigationBarColor";
    private static final String KEY_SCREEN_ORIENTATION = "screenOrientation";
    private static final String KEY_PARAGRAPH_SPACING = "paragraphSpacing";
    private static final String KEY_SHOW_PROGRESS = "showProgress";
    private static final String KEY_TYPESET_MODE = "typesetMode";
    /**
     * The prefix is joined straight to the book id: "autoBuy_" plus "123" gives "autoBuy_123", and
     * a null id gives "autoBuy_null".
     */
    private static final String PREFIX_AUTO_BUY = "autoBuy_";
    private static final String PREFIX_AUTO_BUY_NEXT = "autoBuyNext_";
    private static final String PREFIX_ORDER_MODE = "orderMode_";
    private static final String PREFIX_BOOK_UPDATE = "bookUpdate_";

    /**
     * One shared Gson instance serves loadSettings and saveSettings. Gson instances are
     * thread-safe, so sharing is allowed.
     */
    private static final Gson GSON = new Gson();

    /**
     * Each call fetches the default preferences for the application context. Android caches that
     * object, so all methods here work on the same in-memory map.
     */
    public static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationData.instance);
    }

    // ---- 按用户区分的键 ----

    /**
     * 当前用户的键：键名后接用户名
     */
    public static String userKey(String key) {
        // With user id "alice", "passwordSet" becomes "passwordSet_alice". When no user name is
        // saved, getUserId returns "", which gives "passwordSet_".
        return key + "_" + ApplicationData.instance.getUserManager().getUserId();
    }

    // ---- 读 ----

    public static String getString(String key) {
        // A missing key yields "" rather than null. Likewise, getInt falls back to 0 and getLong
        // to 0L.
        return getString(key, "");
    }

    public static String getString(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    public static int getInt(String key) {
        return getInt(key, 0);
    }

    public static int getInt(String key, int defValue) {
        return getPreferences().getInt(key, defValue);
    }

    /**
     * The result is a boxed Long autoboxed from the primitive read, so it is never null.
     */
    public static Long getLong(String key) {
        return getLong(key, 0L);
    }

    public static Long getLong(String key, long defValue) {
        return getPreferences().getLong(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return getPreferences().getBoolean(key, defValue);
    }

    // ---- 写 ----

    public static void putString(String key, String value) {
        // apply() updates the in-memory map at once and writes to disk later, so a read straight
        // after this already sees the new value.
        getPreferences().edit().putString(key, value).apply();
    }

    /**
     * All entries go through one editor and are applied together. A null map throws, and a null
     * value removes its key, as Editor.putString defines.
     */
    public static void putStrings(Map<String, String> values) {
        SharedPreferences.Editor editor = getPreferences().edit();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.apply();
    }

    public static void putInt(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    public static void putLong(String key, long value) {
        getPreferences().edit().putLong(key, value).apply();
    }

    public static void putBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    /**
     * 按值的类型保存 String、Boolean、Integer、Long、Float
     */
    public static void put(String key, Object value) {
        // Types are checked in order: Boolean, Integer, Long and Float use their typed puts, and
        // null removes the key. Anything else is stored as text, so a Double 1.5 becomes the
        // string "1.5".
        SharedPreferences.Editor editor = getPreferences().edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value.toString());
        }
        editor.apply();
    }

    public static void remove(String key) {
        getPreferences().edit().remove(key).apply();
    }

    /**
     * 把尚未写入的修改立即写入文件
     */
    public static void commit() {
        // commit() runs on the calling thread and blocks until the disk write finishes; its
        // success flag is ignored here.
        getPreferences().edit().commit();
    }

    // ---- 夜间模式、导航栏 ----

    public static boolean isNightMode() {
        return getBoolean(KEY_NIGHT_MODE, DEFAULT_APP_NIGHT);
    }

    public static void setNightMode(boolean nightMode) {
        putBoolean(KEY_NIGHT_MODE, nightMode);
    }

    public static void setNightModeUpdated(boolean updated) {
        putBoolean(KEY_NIGHT_MODE_UPDATED, updated);
    }

    public static int getNavigationBarColor() {
        // An unset colour reads as Color.WHITE.
        return getInt(KEY_NAVIGATION_BAR_COLOR, Color.WHITE);
    }

    public static void saveNavigationBarColor(int color) {
        putInt(KEY_NAVIGATION_BAR_COLOR, color);
    }

    // ---- 阅读设置 ----

    public static BookSettingInfo loadSettings() {
        // A missing or empty string, JSON that fails to parse, or JSON that parses to null all
        // yield a fresh BookSettingInfo, so callers never get null. Nothing is cached, so each
        // call parses the stored string again.
        String json = getString(KEY_BOOK_SETTING, "");
        BookSettingInfo info = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                info = GSON.fromJson(json, BookSettingInfo.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return info != null ? info : new BookSettingInfo();
    }

    public static void saveSettings(BookSettingInfo info) {
        // A null argument is ignored, leaving the stored settings as they were.
        if (info != null) {
            putString(KEY_BOOK_SETTING, GSON.toJson(info));
        }
    }

    public static void setFontSize(int fontSize) {
        // Like every reader-setting setter below, this one reloads the stored object before
        // changing one field. Values saved earlier by other setters are therefore kept.
        BookSettingInfo info = loadSettings();
        info.setFontSize(fontSize);
        saveSettings(info);
    }

    /**
     * 字体标识，系统字体为 "default"
     */
    public static String getFontId() {
        return loadSettings().getFontStyle();
    }

    public static void setFontId(String fontId) {
        BookSettingInfo info = loadSettings();
        info.setFontStyle(fontId);
        saveSettings(info);
    }

    public static void setFontName(String fontName) {
        BookSettingInfo info = loadSettings();
        info.setFontName(fontName);
        saveSettings(info);
    }

    public static int getKeepScreenOnTime() {
        return loadSettings().getKeepScreenOnTime();
    }

    public static void setKeepScreenOnTime(int minutes) {
        BookSettingInfo info = loadSettings();
        info.setKeepScreenOnTime(minutes);
        saveSettings(info);
    }

    public static boolean isLeftFlipPageMode() {
        return loadSettings().isLeftFlipPageMode();
    }

    public static void setLeftFlipPageMode(boolean leftFlip) {
        BookSettingInfo info = loadSettings();
        info.setLeftFlipPageMode(leftFlip);
        saveSettings(info);
    }

    public static boolean isVolumeFlip() {
        return loadSettings().isFilpVolume();
    }

    public static void setVolumeFlip(boolean volumeFlip) {
        BookSettingInfo info = loadSettings();
        info.setFilpVolume(volumeFlip);
        saveSettings(info);
    }

    public static boolean isShowStatusBar() {
        return loadSettings().isStatebar();
    }

    public static void setShowStatusBar(boolean show) {
        BookSettingInfo info = loadSettings();
        info.setStatebar(show);
        saveSettings(info);
    }

    /**
     * 亮度，-1 表示跟随系统
     */
    public static void setBrightness(int brightness) {
        // A negative value also turns on follow-system, and a value of zero or more turns it off.
        // For example, -1 gives true and 120 gives false.
        BookSettingInfo info = loadSettings();
        info.setBrightness(brightness);
        info.setCheckFollowSystem(brightness < 0);
        saveSettings(info);
    }

    /**
     * Unlike setBrightness, this stores the level without touching the follow-system flag.
     */
    public static void saveBrightness(int brightness) {
        BookSettingInfo info = loadSettings();
        info.setBrightness(brightness);
        saveSettings(info);
    }

    public static void saveFollowSystem(Boolean followSystem) {
        BookSettingInfo info = loadSettings();
        // A null argument counts as false.
        info.setCheckFollowSystem(followSystem != null && followSystem);
        saveSettings(info);
    }

    public static void setAutoFlipSpeed(int speed) {
        BookSettingInfo info = loadSettings();
        info.setAutoSpeed(speed);
        saveSettings(info);
    }

    public static void putSpeakSpeed(int speed) {
        BookSettingInfo info = loadSettings();
        info.setSpeakeSpeed(speed);
        saveSettings(info);
    }

    /**
     * These layout values sit under their own keys rather than inside the JSON settings, so
     * loadSettings never returns them.
     */
    public static void setScreenOrientation(int orientation) {
        putInt(KEY_SCREEN_ORIENTATION, orientation);
    }

    public static void setParagraphSpacing(int spacing) {
        putInt(KEY_PARAGRAPH_SPACING, spacing);
    }

    public static void setShowProgress(boolean show) {
        putBoolean(KEY_SHOW_PROGRESS, show);
    }

    public static void setTypesetMode(String mode) {
        putString(KEY_TYPESET_MODE, mode);
    }

    // ---- 按书保存的购买、更新记录 ----

    public static boolean isAutoBuy(String bookId) {
        // A book with no record reads false, and the same holds for isAutoBuyNext and
        // isFixedPrice.
        return getBoolean(PREFIX_AUTO_BUY + bookId, false);
    }

    public static void setAutoBuy(String bookId, boolean autoBuy) {
        putBoolean(PREFIX_AUTO_BUY + bookId, autoBuy);
    }

    public static boolean isAutoBuyNext(String bookId) {
        return getBoolean(PREFIX_AUTO_BUY_NEXT + bookId, false);
    }

    public static void setAutoBuyNext(String bookId, boolean autoBuyNext) {
        putBoolean(PREFIX_AUTO_BUY_NEXT + bookId, autoBuyNext);
    }

    /**
     * 记录该书最近一次订阅是否为按章订阅
     */
    public static void putOrderMode(String bookId, boolean orderChapter) {
        putBoolean(PREFIX_ORDER_MODE + bookId, orderChapter);
    }

    /**
     * 该书是否按章订阅（取章节时以此说明购买方式）
     */
    public static boolean isFixedPrice(String bookId) {
        // This reads the same "orderMode_" key that putOrderMode writes.
        return getBoolean(PREFIX_ORDER_MODE + bookId, false);
    }

    public static void setBookUpdated(String bookId, boolean updated) {
        putBoolean(PREFIX_BOOK_UPDATE + bookId, updated);
    }

    public static void setBookUpdateFlag(String bookId, boolean updated) {
        setBookUpdated(bookId, updated);
    }

    public static void removeBookRecord(String bookId) {
        // Both auto-buy keys are removed in one apply. The order-mode and update flags are cleared
        // by the two methods below, not by this one.
        getPreferences().edit().remove(PREFIX_AUTO_BUY + bookId).remove(PREFIX_AUTO_BUY_NEXT + bookId).apply();
    }

    public static void removeChapterRecord(String bookId) {
        remove(PREFIX_ORDER_MODE + bookId);
    }

    public static void removeUpdateRecord(String bookId) {
        remove(PREFIX_BOOK_UPDATE + bookId);
    }
}
