/*
 * The single INSTANCE passes each read and write to PrefUtil, so both share the same stored
 * values.
 */
package com.tallatix.android.common.util;

/**
 * 以对象方式读写应用的 SharedPreferences（与 PrefUtil 为同一份数据）
 */
public final class AppPrefs {
    public static final AppPrefs INSTANCE = new AppPrefs();

    private AppPrefs() {
    }

    public String getString(String key) {
        // A missing key reads as "" here and as 0 in getLong, because neither method lets the
        // caller pass a default.
        return PrefUtil.getString(key, "");
    }

    public int getInt(String key, int defValue) {
        return PrefUtil.getInt(key, defValue);
    }

    public long getLong(String key) {
        return PrefUtil.getLong(key, 0L);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return PrefUtil.getBoolean(key, defValue);
    }

    /**
     * 按值的类型保存
     */
    public void put(String key, Object value) {
        PrefUtil.put(key, value);
    }
}
