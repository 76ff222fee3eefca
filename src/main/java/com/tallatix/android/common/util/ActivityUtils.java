/*
 * Reads three window attributes from the activity's theme and reports true when the window is
 * translucent or floating. Swipe-to-dismiss counts as translucent only when windowIsTranslucent is
 * not set at all. The TypedArray is recycled in finally.
 */
package com.tallatix.android.common.util;

import android.app.Activity;
import android.content.res.TypedArray;

public class ActivityUtils {

    /**
     * 窗口主题是否为透明或浮动窗口。Android 8.0 不允许这类界面固定方向。
     */
    public static boolean isTranslucentOrFloating(Activity activity) {
        TypedArray ta = activity.obtainStyledAttributes(new int[]{
                android.R.attr.windowIsTranslucent,
                android.R.attr.windowIsFloating,
                android.R.attr.windowSwipeToDismiss});
        try {
            return ta.getBoolean(0, false) || ta.getBoolean(1, false)
                    || (!ta.hasValue(0) && ta.getBoolean(2, false));
        } finally {
            ta.recycle();
        }
    }
}
