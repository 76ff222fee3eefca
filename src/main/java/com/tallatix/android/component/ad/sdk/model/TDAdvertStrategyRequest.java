/*
 * Builds the device and app report sent to the advert strategy endpoint. The caller passes the
 * media, app and slot IDs, and every other field is read from the device when the object is
 * constructed.
 */
package com.tallatix.android.component.ad.sdk.model;

import com.tallatix.android.component.ad.sdk.utils.TDDeviceInfoUtil;

/**
 * 广告信息请求
 */
public class TDAdvertStrategyRequest {

    /**
     * 媒体ID
     */
    private String sspid;
    /**
     * 媒体的APPID
     */
    private String appid;
    /**
     * 广告位ID
     */
    private String adspotid;
    /**
     * App包名
     */
    private String packagename;
    /**
     * 屏幕尺寸
     */
    private String screensize;
    /**
     * App版本
     */
    private String appver;
    /**
     * 当前时间戳
     */
    private String time;
    /**
     * 手机生产商
     */
    private String make;
    /**
     * 操作系统版本
     */
    private String osv;
    /**
     * 设备类型
     */
    private int devicetype;
    /**
     * IMEI
     */
    private String imei;
    /**
     * android id
     */
    private String androidid;
    /**
     * 网络类型
     */
    private int network;

    /**
     * Values are captured once here and the class has no setters, so an older request keeps its
     * old timestamp and network type; time is epoch milliseconds as a string, and screensize joins
     * width and height with '*', for example 1080*1920.
     */
    public TDAdvertStrategyRequest(String sspid, String appid, String adspotid) {
        this.sspid = sspid;
        this.appid = appid;
        this.adspotid = adspotid;
        this.packagename = "xiangcun";
        this.screensize = TDDeviceInfoUtil.getScreenWidth() + "*" + TDDeviceInfoUtil.getScreenHeight();
        this.appver = TDDeviceInfoUtil.getVersionName();
        this.time = String.valueOf(System.currentTimeMillis());
        this.make = TDDeviceInfoUtil.getManufacturer();
        this.osv = TDDeviceInfoUtil.getSDKVersionName();
        this.imei = TDDeviceInfoUtil.getIMEI();
        this.androidid = TDDeviceInfoUtil.getAndroidID();
        this.network = TDDeviceInfoUtil.getNetworkType();
        this.devicetype = TDDeviceInfoUtil.getDeviceType();
    }
}
