/*
 * Initialises the 穿山甲 SDK on first use and hands out its manager. Whichever context and app ID
 * reach getInstance first are the ones the SDK is set up with.
 */
package com.tallatix.android.component.ad.sdk.controller.csj;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.tallatix.xiangcunread.R;

/**
 * 保存TTAdManager单例类
 */
public class TDAdManagerHolder {
    /**
     * Set only after TTAdSdk.init returns, so if init throws, the flag stays false and the next
     * call tries again.
     */
    private static boolean sInit;


    public static TTAdManager getInstance(Context context,String appId) {
        if (!sInit) {
            init(context,appId);
        }
        // Later calls return the same SDK manager regardless of the context or app ID passed.
        return TTAdSdk.getAdManager();
    }

    //step1:穿山甲广告sdk的初始化操作
    public static void init(Context context,String appId) {
        doInit(context,appId);
    }

    private static void doInit(Context context,String appId) {
        if (!sInit) {
            TTAdSdk.init(context,buildConfig(context,appId));
            sInit = true;
        }
    }

    private static TTAdConfig buildConfig(Context context,String appId) {
        return new TTAdConfig.Builder()
                .appId(appId)
                .useTextureView(true) //使用TextureView控件播放视频,默认为SurfaceView,当有SurfaceView冲突的场景，可以使用TextureView
                .appName(context.getString(R.string.app_name))
                .titleBarTheme(-1)
                .allowShowNotify(true) //是否允许sdk展示通知栏提示
                .allowShowPageWhenScreenLock(true) //是否在锁屏场景支持展示广告落地页
                //允许直接下载的网络状态集合
                .directDownloadNetworkType(4, 5, 3)
                .supportMultiProcess(false)//是否支持多进程，true支持
                .build();
    }
}
