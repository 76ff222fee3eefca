/*
 * Builds a fresh NativeExpressAD on each request call, full parent width with wrapping height, and
 * loads one ad for posId. Results go straight to the ExpressAdListener, and nothing is kept
 * between calls. When the SDK throws, the error is logged and callback, if set, gets false.
 */
package com.tallatix.android.component.ad.gdt.loader;

import android.app.Activity;
import android.view.ViewGroup;

import com.qq.e.ads.cfg.BrowserType;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.tallatix.android.component.ad.callback.AdvertChangeListener;
import com.tallatix.android.component.ad.callback.AdvertReporter;
import com.tallatix.android.component.ad.callback.ExpressAdListener;
import com.tallatix.android.component.ad.sdk.config.TDAdvertConstant;
import com.tallatix.android.component.debug.log.Logger;
import com.tallatix.android.provider.advert.AdvertType;

/**
 * 广点通模板广告加载：每次请求一条，结果交给 listener；无法发起请求时 callback 收到 false。
 */
public class GdtExpressAdLoader {

    private final String posId;
    private final AdvertChangeListener callback;
    private final Activity activity;
    private final AdvertReporter advertView;
    private final ExpressAdListener listener;

    public GdtExpressAdLoader(String posId, AdvertChangeListener callback, Activity activity, AdvertReporter advertView, ExpressAdListener listener) {
        this.posId = posId;
        this.callback = callback;
        this.activity = activity;
        this.advertView = advertView;
        this.listener = listener;
    }

    public void request() {
        try {
            // A new SDK object per call means repeated requests share no state; advertView is read
            // only for the log line.
            NativeExpressAD expressAD = new NativeExpressAD(activity,
                    new ADSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
                    TDAdvertConstant.GDT_MEDIA_ID, posId, listener);
            // Ad clicks open in the SDK's in-app browser type.
            expressAD.setBrowserType(BrowserType.Inner);
            expressAD.loadAD(1);
            Logger.info("Load " + AdvertType.nameOf(advertView.getAdvertType()) + " gdt express advert.");
        } catch (Exception e) {
            Logger.error("Load gdt express advert error, the msg: " + e.getMessage());
            if (callback != null) {
                callback.notifyChanged(false);
            }
        }
    }
}
