package com.tallatix.android.network.client;

import com.tallatix.android.common.util.AppUtils;

/**
 * Describes this client to the server: the User-Agent of API requests and the client string sent
 * with web pages and feedback.
 */
public class ClientInfo {

    public static String getUserAgent() {
        return "xiangcunread/" + AppUtils.getVersionName() + " (Android " + AppUtils.getOsVersion() + "; "
                + AppUtils.getDeviceModel() + ")";
    }

    /**
     * For example "android|13|Pixel 7|1.8.5.1001|1080x2400": system, system version, device
     * model, app version label (platform.version.channel) and screen size.
     */
    public static String getInfo() {
        return "android|" + AppUtils.getOsVersion() + "|" + AppUtils.getDeviceModel() + "|"
                + AppUtils.getVersionLabel() + "|" + AppUtils.getScreenWidth() + "x" + AppUtils.getScreenHeight();
    }
}
