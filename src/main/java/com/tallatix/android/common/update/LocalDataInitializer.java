/*
 * Runs the directory and database setup, then marks the preset data as done so initPresetData will
 * not add the default entry.
 */
package com.tallatix.android.common.update;

import com.tallatix.android.common.util.PrefUtil;

/**
 * 只用本机已有数据的初始化：建立目录与数据库，不写预置数据
 */
public class LocalDataInitializer {

    public static void init() {
        DataInitializer.init();
        PrefUtil.putBoolean(DataInitializer.KEY_PRESET_DATA, true);
    }
}
