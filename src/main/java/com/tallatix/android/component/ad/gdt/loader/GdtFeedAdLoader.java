/*
 * Adds nothing to GdtAdLoader. It inherits the lazily built native ad, the count of one and the
 * false callback on failure.
 */
package com.tallatix.android.component.ad.gdt.loader;

import android.app.Activity;

import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.tallatix.android.component.ad.callback.AdvertChangeListener;
import com.tallatix.android.component.ad.callback.AdvertReporter;

/**
 * 阅读页章节、插屏广告的广点通加载，每次一条
 */
public class GdtFeedAdLoader extends GdtAdLoader {

    public GdtFeedAdLoader(AdvertChangeListener callback, Activity activity, AdvertReporter advertView, NativeADUnifiedListener listener) {
        super(callback, activity, advertView, listener);
    }
}
