/*
 * Holds one theme table exposed under three field names that all point to the same array object.
 * Rows mix drawable resource ids and ARGB ints in column 0, so a caller must know by row which
 * kind it reads.
 */
package com.tallatix.android.common.util;

import com.tallatix.xiangcunread.R;

/**
 * 阅读主题配色，按主题序号取一行：0 背景（主题 1 到 3 为背景图资源，其余为颜色），1 文字颜色，2 背景颜色。
 * 序号 5 为自定义主题的默认色，6 为夜间模式。
 */
public class ThemeColors {
    public static final int[][] COLORS = {
            {0xFFF6F1E7, 0xFF333333, 0xFFF6F1E7},
            {R.drawable.read_bg_y, 0xFF3E2D1C, 0xFFF3E3C0},
            {R.drawable.read_bg_g_upanddown, 0xFF2B3A2B, 0xFFCDE5CC},
            {R.drawable.read_bg_p_upanddown, 0xFF4A3038, 0xFFF4DCE0},
            {0xFFDDE3EA, 0xFF2F3338, 0xFFDDE3EA},
            {0xEF282828, 0xFFDDDDDD, 0xEF282828},
            {0xFF181818, 0xFF5F5F5F, 0xFF181818},
    };
    /**
     * These are aliases rather than copies, so a change made through any of the three names shows
     * through the others.
     */
    public static final int[][] THEME_COLORS = COLORS;
    public static final int[][] colors = COLORS;
}
