/*
 * Answers layout questions about the status bar. Three of the answers come from one reflective
 * read of the system property "ro.miui.notch"; the other two check the platform version and the
 * window flags.
 */
package com.tallatix.android.common.util;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

import java.lang.reflect.Method;

/**
 * 状态栏在不同机型上的表现（刘海屏全屏时仍占用状态栏区域）
 */
public class DeviceUtil2 {

    /**
     * 全屏阅读时是否仍要留出状态栏高度
     */
    public static boolean shouldReserveStatusBar() {
        return hasNotch();
    }

    /**
     * 显示状态栏时，全屏后状态栏区域是否仍保留
     */
    public static boolean keepsStatusBarInFullScreen() {
        return hasNotch();
    }

    /**
     * 状态栏是否覆盖在内容之上
     */
    public static boolean isStatusBarOverlay() {
        // This is true on API 19 (KITKAT) and above.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * 隐藏状态栏后是否不再占用其区域
     */
    public static boolean hidesStatusBarSpace() {
        return !hasNotch();
    }

    public static boolean isStatusBarHidden(Activity activity) {
        int flags = activity.getWindow().getAttributes().flags;
        return (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    private static boolean hasNotch() {
        return "1".equals(getSystemProperty("ro.miui.notch"));
    }

    /**
     * The property is read through the non-public SystemProperties class via reflection. Any
     * failure returns null, which hasNotch treats as false.
     */
    private static String getSystemProperty(String key) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            return (String) get.invoke(null, key);
        } catch (Throwable e) {
            return null;
        }
    }
}
