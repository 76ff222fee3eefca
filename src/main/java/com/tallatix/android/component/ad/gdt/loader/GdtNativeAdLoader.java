/*
 * A subclass of GdtAdLoader with no overrides. The placement comes from the reporter's
 * getPlacementId, and each fetch asks for one ad.
 */
package com.tallatix.android.component.ad.gdt.loader;

import android.app.Activity;

import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.tallatix.android.component.ad.callback.AdvertChangeListener;
import com.tallatix.android.component.ad.callback.AdvertReporter;

/**
 * 横幅与阅读页内嵌广告的广点通加载
 */
public class GdtNativeAdLoader extends GdtAdLoader {

    public GdtNativeAdLoader(AdvertChangeListener callback, Activity activity, AdvertReporter advertView, NativeADUnifiedListener listener) {
        super(callback, activity, advertView, listener);
    }
}
