/*
 * Builds a stable device identifier by hashing system identifiers together.
 */
package com.tallatix.android.common.util;

import android.os.Build;
import android.text.TextUtils;

/**
 * 设备标识
 */
public class DeviceUtils {

    /**
     * 由 ANDROID_ID 和设备型号得出的设备标识，同一设备上不变
     */
    public static String getHardwareId() {
        String androidId = AppUtils.getAndroidId();
        // A null ID is replaced with an empty string, so the text "null" does not enter the hash.
        if (TextUtils.isEmpty(androidId)) {
            androidId = "";
        }
        return AppUtils.md5(androidId + Build.MANUFACTURER + Build.MODEL + Build.BOARD);
    }
}
