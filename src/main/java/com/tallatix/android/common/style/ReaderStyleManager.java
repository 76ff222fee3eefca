/*
 * Resets the reading style in three steps: load the saved settings, set theme 0 with the font and
 * background colors from the first row of ThemeColors.COLORS, line spacing 1 and night mode off,
 * then save them back. The single instance holds no state.
 */
package com.tallatix.android.common.style;

import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.common.util.ThemeColors;
import com.tallatix.android.model.BookSettingInfo;

/**
 * 阅读样式（主题、配色、行距）
 */
public class ReaderStyleManager {
    private static final ReaderStyleManager INSTANCE = new ReaderStyleManager();

    private ReaderStyleManager() {
    }

    public static ReaderStyleManager getInstance() {
        return INSTANCE;
    }

    /**
     * 恢复默认主题与行距，并关闭夜间模式
     */
    public void resetStyle() {
        BookSettingInfo info = PrefUtil.loadSettings();
        info.setTheme(0);
        info.setNightMode(false);
        info.setFontColor(ThemeColors.COLORS[0][1]);
        info.setBgColor(ThemeColors.COLORS[0][2]);
        info.setLineSpace(1);
        PrefUtil.saveSettings(info);
    }
}
