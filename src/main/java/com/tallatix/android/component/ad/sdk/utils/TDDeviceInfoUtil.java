/*
 * Gathers device facts for ad requests and behavior logs. Most methods pass values straight
 * through from AppUtils, NetworkUtil or android.os.Build. The ID getters turn null into an empty
 * string, and getDeviceType maps the screen-size class to a phone or tablet code.
 */
package com.tallatix.android.component.ad.sdk.utils;

import android.content.res.Configuration;
import android.os.Build;

import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.NetworkUtil;

/**
 * 广告请求与行为日志所需的设备信息
 */
public class TDDeviceInfoUtil {

    /***设备类型 手机*/
    public static final int DEVICE_PHONE = 1;
    /***设备类型 平板*/
    public static final int DEVICE_TABLET = 2;

    public static int getScreenWidth() {
        return AppUtils.getScreenWidth();
    }

    public static int getScreenHeight() {
        return AppUtils.getScreenHeight();
    }

    public static String getVersionName() {
        return AppUtils.getVersionName();
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getSDKVersionName() {
        return Build.VERSION.RELEASE;
    }

    public static String getIMEI() {
        String imei = AppUtils.getDeviceId();
        // A missing device ID becomes "" so callers can put it into request parameters without a
        // null check.
        return imei == null ? "" : imei;
    }

    public static String getAndroidID() {
        String androidId = AppUtils.getAndroidId();
        // Likewise, a null Android ID becomes "".
        return androidId == null ? "" : androidId;
    }

    /**
     * @return NetworkUtil 的网络类型：0 无网络，1 WiFi，2 2G，3 3G，4 4G，5 其他移动网络
     */
    public static int getNetworkType() {
        return NetworkUtil.getNetworkType();
    }

    /**
     * @return 屏幕为大屏及以上时为平板，否则为手机
     */
    public static int getDeviceType() {
        // Masking screenLayout keeps only the size class, which is small (1), normal (2), large
        // (3) or xlarge (4).
        int size = ApplicationData.instance.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // For example, a normal-sized screen gives 2, which is below large (3), so the result is
        // DEVICE_PHONE; both large and xlarge give DEVICE_TABLET.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? DEVICE_TABLET : DEVICE_PHONE;
    }
}
