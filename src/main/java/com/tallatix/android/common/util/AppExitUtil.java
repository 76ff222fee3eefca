/*
 * Closes every activity in the stack, then kills the current process.
 */
package com.tallatix.android.common.util;

/**
 * 退出应用
 */
public class AppExitUtil {

    public static void exitApp() {
        ActivityStackUtil.finishAll();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
