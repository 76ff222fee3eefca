/*
 * Maps a saved font key to a font ID by scanning the font list held by FontDataManager.
 */
package com.tallatix.android.common.util;

import android.text.TextUtils;

import com.tallatix.android.common.database.ormlite.table.SettingFontModel;
import com.tallatix.android.common.font.FontDataManager;

/**
 * 字体
 */
public class FontUtils {

    /**
     * 按保存的字体标识找到字体列表中的字体 id，系统字体或找不到时为 -1
     */
    public static int getFontIndex(String fontKey) {
        // An empty key or "default" means the system font, and skips the scan.
        if (TextUtils.isEmpty(fontKey) || "default".equals(fontKey)) {
            return -1;
        }
        FontDataManager manager = FontDataManager.getInstance();
        for (int i = 0; i < manager.getCount(); i++) {
            SettingFontModel font = manager.getFont(i);
            if (fontKey.equals(font.getHashFontName())) {
                // This returns the font's own ID, not its position i in the list.
                return font.getFontId();
            }
        }
        return -1;
    }
}
