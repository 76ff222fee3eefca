/*
 * Holds the ad module's fixed settings: endpoint path suffixes, splash display length, numeric
 * codes for ad source, SDK network, purchase type and layout style, and a reload interval. Its
 * only logic reads the ad service address from a string resource and appends paths to it.
 */
package com.tallatix.android.component.ad.sdk.config;

import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.component.debug.log.Logger;
import com.tallatix.xiangcunread.R;

import java.util.concurrent.TimeUnit;

/**
 * 广告配置类
 */
public class TDAdvertConfig {
    /***广告接口路径*/
    public static final String ADVERT_ELEVEN = "/eleven";
    public static final String ADVERT_UPLOAD = "/upload";
    public static final String ADVERT_TOKEN = "/token";

    /***开屏内容展示时长*/
    public static final long SPLASH_DURATION_TIME = 5_000L;

    /***广告数据源类型 直接广告*/
    public static final int DIRECT_SOURCE = 0;
    /***广告数据源类型 SDK */
    public static final int SDK_SOURCE = 1;

    /***广告类型 优量汇 */
    public static final int SDK_TYPE_GDT = 1;
    /***广告类型 穿山甲 */
    public static final int SDK_TYPE_CSJ = 2;

    /***广告类型 CPT */
    public static final int AD_TYPE_CPT = 1;
    /***广告类型 PDB */
    public static final int AD_TYPE_PDB = 2;
    /***广告类型 PD */
    public static final int AD_TYPE_PD = 3;

    /**
     * 获取广告地址
     *
     * @return advertAddress（广告地址），获取失败时返回空字符串
     */
    public static String getAdvertAddress() {
        try {
            // Any exception here, for instance a null application instance or a missing resource,
            // is logged and becomes an empty string instead of propagating.
            return ApplicationData.instance.getString(R.string.advertAddress);
        } catch (Exception e) {
            Logger.e("TD advert get address error.");
            return "";
        }
    }

    /**
     * 获取上报广告动作地址
     *
     * @return 广告地址 + 上报路径
     */
    public static String getAdvertUpload() {
        // When the address lookup fails, the result is just the suffix, "/upload", with no host.
        return getAdvertAddress() + ADVERT_UPLOAD;
    }

    /**
     * 直接 CPT 广告 样式
     */
    public static final int STYLE_LEFT_IMG_RIGHT_TEXT = 1;
    public static final int STYLE_TOP_IMG_BOTTOM_TEXT = 2;
    public static final int STYLE_TEXT_IMG_TEXT_FIRST = 3;
    public static final int STYLE_TEXT_IMG_TEXT_SECOND = 4;
    public static final int STYLE_IMG = 5;
    /**
     * Splash is 0, outside the 1 to 5 range used by the list styles above.
     */
    public static final int STYLE_SPLASH = 0;

    /**
     * 加载SDK 或 CPT 广告间隔时间
     */
    public static final long LOAD_SDK_OR_CPT_ADVERT_INTERVAL = TimeUnit.MINUTES.toMillis(5);
}
