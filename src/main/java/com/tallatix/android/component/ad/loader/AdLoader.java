/*
 * Runs the CSJ feed request in two steps. prepare gets a TTAdNative from the shared manager and
 * builds one AdSlot. requestAd reuses both on every call and prepares on demand. Subclasses supply
 * the code ID and may override getAdCount.
 */
package com.tallatix.android.component.ad.loader;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.tallatix.android.component.ad.callback.AdvertChangeListener;
import com.tallatix.android.component.ad.callback.AdvertReporter;
import com.tallatix.android.component.ad.sdk.config.TDAdvertConstant;
import com.tallatix.android.component.ad.sdk.controller.csj.TDAdManagerHolder;
import com.tallatix.android.component.debug.log.Logger;
import com.tallatix.android.provider.advert.AdvertType;

/**
 * 穿山甲信息流广告加载：prepare 初始化 SDK 并建立请求参数，requestAd 发起请求，结果交给 listener；
 * 无法发起请求时 callback 收到 false。
 */
public abstract class AdLoader {

    protected final AdvertChangeListener callback;
    protected final Activity activity;
    protected final AdvertReporter advertView;
    protected final String codeId;
    protected final TTAdNative.FeedAdListener listener;
    private TTAdNative adNative;
    /**
     * Built once in prepare, so its code ID and ad count stay fixed for the loader's life.
     */
    private AdSlot adSlot;

    public AdLoader(AdvertChangeListener callback, Activity activity, AdvertReporter advertView, String codeId, TTAdNative.FeedAdListener listener) {
        this.callback = callback;
        this.activity = activity;
        this.advertView = advertView;
        this.codeId = codeId;
        this.listener = listener;
    }

    public void prepare() {
        try {
            // If the manager or createAdNative throws, adNative stays null and the next requestAd
            // tries prepare again.
            adNative = TDAdManagerHolder.getInstance(activity.getApplicationContext(), TDAdvertConstant.CSJ_MEDIA_ID).createAdNative(activity);
            // getAdCount is read once here; for example, CsjFeedAdLoader's slot asks for three
            // ads.
            adSlot = new AdSlot.Builder()
                    .setCodeId(codeId)
                    .setSupportDeepLink(true)
                    .setImageAcceptedSize(640, 320)
                    .setAdCount(getAdCount())
                    .build();
        } catch (Exception e) {
            Logger.error("Init csj advert error, the msg: " + e.getMessage());
            notifyUnavailable();
        }
    }

    public void requestAd() {
        if (adNative == null) {
            prepare();
        }
        // Needed because prepare catches its own exception and has already sent false to callback;
        // returning avoids a second notification.
        if (adNative == null) {
            return;
        }
        try {
            // Results and SDK-side errors arrive on listener; only exceptions thrown by this call
            // reach callback.
            adNative.loadFeedAd(adSlot, listener);
            Logger.info("Load " + AdvertType.nameOf(advertView.getAdvertType()) + " csj feed advert, count: " + getAdCount());
        } catch (Exception e) {
            Logger.error("Load csj feed advert error, the msg: " + e.getMessage());
            notifyUnavailable();
        }
    }

    private void notifyUnavailable() {
        if (callback != null) {
            callback.notifyChanged(false);
        }
    }

    /**
     * @return 每次请求的广告个数
     */
    protected int getAdCount() {
        return 1;
    }
}
