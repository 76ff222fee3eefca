/*
 * Sorts the active connection from ConnectivityManager into one of six int codes and turns codes
 * or the live connection into text. getNetworkType uses the application context from
 * ApplicationData, while getNetworkDescription takes the caller's context. Both reach the system
 * through getActiveNetwork, which gives null rather than throwing when the service is absent.
 */
package com.tallatix.android.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.tallatix.android.common.application.ApplicationData;

/**
 * 当前网络类型
 */
public class NetworkUtil {
    /**
     * These are the codes getNetworkType returns, and getNetworkTypeName maps each one back to a
     * label.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_2G = 2;
    public static final int TYPE_3G = 3;
    public static final int TYPE_4G = 4;
    public static final int TYPE_MOBILE = 5;

    public static int getNetworkType() {
        NetworkInfo info = getActiveNetwork(ApplicationData.instance);
        // No active network, or one that is still connecting, counts as TYPE_NONE.
        if (info == null || !info.isConnected()) {
            return TYPE_NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return TYPE_WIFI;
        }
        // Any connected type that is neither Wi-Fi nor mobile, such as Ethernet, also lands in
        // TYPE_MOBILE.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return TYPE_MOBILE;
        }
        // Mobile subtypes are grouped by generation. For example, NETWORK_TYPE_HSPAP gives
        // TYPE_3G, and a subtype not listed here, including an unknown one, falls to TYPE_MOBILE.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return TYPE_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return TYPE_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return TYPE_4G;
            default:
                return TYPE_MOBILE;
        }
    }

    public static String getNetworkTypeName(int type) {
        switch (type) {
            case TYPE_WIFI:
                return "WIFI";
            case TYPE_2G:
                return "2G";
            case TYPE_3G:
                return "3G";
            case TYPE_4G:
                return "4G";
            case TYPE_MOBILE:
                return "MOBILE";
            default:
                // TYPE_NONE and any int outside the six codes both read as "NONE".
                return "NONE";
        }
    }

    /**
     * 网络的说明，如 "WIFI" 或 "MOBILE(LTE)"
     */
    public static String getNetworkDescription(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // Unlike getNetworkType, this does not require the network to be connected. A null or
        // empty subtype name leaves off the brackets, so Wi-Fi prints as just "WIFI".
        if (info == null) {
            return "NONE";
        }
        String subtype = info.getSubtypeName();
        return info.getTypeName() + (subtype == null || subtype.length() == 0 ? "" : "(" + subtype + ")");
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
