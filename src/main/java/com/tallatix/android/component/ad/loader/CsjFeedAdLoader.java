/*
 * Same flow as AdLoader; only the count placed in the slot differs.
 */
package com.tallatix.android.component.ad.loader;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.tallatix.android.component.ad.callback.AdvertChangeListener;
import com.tallatix.android.component.ad.callback.AdvertReporter;

/**
 * 阅读页内嵌广告的穿山甲加载：一次取多条，放进待展示队列
 */
public class CsjFeedAdLoader extends AdLoader {

    /**
     * Read through getAdCount when prepare builds the AdSlot, so each loadFeedAd call asks for
     * three ads.
     */
    private static final int FEED_AD_COUNT = 3;

    public CsjFeedAdLoader(AdvertChangeListener callback, Activity activity, AdvertReporter advertView, String codeId, TTAdNative.FeedAdListener listener) {
        super(callback, activity, advertView, codeId, listener);
    }

    @Override
    protected int getAdCount() {
        return FEED_AD_COUNT;
    }
}
