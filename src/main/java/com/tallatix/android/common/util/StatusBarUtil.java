/*
 * Sets the status bar colour and icon contrast on an activity's window, with each call gated by
 * API level. setStatusBarColor reads night mode from PrefUtil and pairs a background colour with
 * the matching icon style. setTransparent instead lets the content draw beneath the bar.
 */
package com.tallatix.android.common.util;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * 状态栏颜色与图标深浅
 */
public class StatusBarUtil {

    /**
     * 按日夜间模式设置状态栏颜色：日间白底深色图标，夜间黑底浅色图标
     */
    public static void setStatusBarColor(Activity activity) {
        if (PrefUtil.isNightMode()) {
            // In night mode the bar gets a black background with light icons; otherwise it gets
            // white with dark icons.
            setColor(activity, Color.BLACK);
            setDarkStatusBar(activity);
        } else {
            setColor(activity, Color.WHITE);
            setLightStatusBar(activity);
        }
    }

    /**
     * 浅色状态栏：深色图标
     */
    public static void setLightStatusBar(Activity activity) {
        // The light-status-bar flag exists from API 23; on older versions this call changes
        // nothing. The OR keeps every other visibility flag already set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = activity.getWindow().getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * 深色状态栏：浅色图标
     */
    public static void setDarkStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = activity.getWindow().getDecorView();
            // Only the light-status-bar bit is cleared, and the other flags are kept.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * 透明状态栏，内容延伸到状态栏下
     */
    public static void setTransparent(Activity activity) {
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The translucent flag is cleared and the bar-background flag added because
            // setStatusBarColor has no effect without both.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // This replaces the whole visibility value, dropping any LIGHT_STATUS_BAR set earlier.
            // To keep dark icons, call setLightStatusBar after this.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else {
            // Before API 21 only the translucent flag is available, so the bar cannot be fully
            // transparent there.
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    private static void setColor(Activity activity, int color) {
        // Below API 21 no colour is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }
}
