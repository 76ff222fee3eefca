/*
 * Keeps one lazily created NativeUnifiedAD per loader and reuses it. fetchAd builds it on first
 * use and asks for getAdCount ads, and results arrive on listener. Subclasses may change only the
 * count, which is one here. Any exception is logged and becomes false on callback.
 */
package com.tallatix.android.component.ad.gdt.loader;

import android.app.Activity;

import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.tallatix.android.component.ad.callback.AdvertChangeListener;
import com.tallatix.android.component.ad.callback.AdvertReporter;
import com.tallatix.android.component.ad.sdk.config.TDAdvertConstant;
import com.tallatix.android.component.debug.log.Logger;

/**
 * 广点通自渲染广告加载：广告位 ID 取自广告位的 getPlacementId，结果交给 listener；
 * 无法发起请求时 callback 收到 false。
 */
public abstract class GdtAdLoader {

    protected final AdvertChangeListener callback;
    protected final Activity activity;
    protected final AdvertReporter advertView;
    protected final NativeADUnifiedListener listener;
    /**
     * Built once by init, so the placement ID read from advertView is fixed at first use.
     */
    private NativeUnifiedAD nativeAd;

    public GdtAdLoader(AdvertChangeListener callback, Activity activity, AdvertReporter advertView, NativeADUnifiedListener listener) {
        this.callback = callback;
        this.activity = activity;
        this.advertView = advertView;
        this.listener = listener;
    }

    public void init() {
        if (nativeAd == null) {
            nativeAd = new NativeUnifiedAD(activity, TDAdvertConstant.GDT_MEDIA_ID, advertView.getPlacementId(), listener);
        }
    }

    public void fetchAd() {
        try {
            // init sits inside the try, so a failure creating the SDK object is reported like a
            // failed load.
            init();
            nativeAd.loadData(getAdCount());
            Logger.info("Load gdt native advert, count: " + getAdCount());
        } catch (Exception e) {
            Logger.error("Load gdt native advert error, the msg: " + e.getMessage());
            if (callback != null) {
                callback.notifyChanged(false);
            }
        }
    }

    /**
     * @return 每次请求的广告个数
     */
    protected int getAdCount() {
        return 1;
    }
}
