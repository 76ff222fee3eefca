/*
 * Ties the shared CSJ feed loader to one fixed code ID constant. Callers pass only the callback,
 * activity, reporter and listener.
 */
package com.tallatix.android.component.ad.csj;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.tallatix.android.component.ad.callback.AdvertChangeListener;
import com.tallatix.android.component.ad.callback.AdvertReporter;
import com.tallatix.android.component.ad.loader.AdLoader;
import com.tallatix.android.component.ad.sdk.config.TDAdvertConstant;

/**
 * 阅读页横幅广告的穿山甲加载，使用横幅广告位
 */
public class CmsAdLoader extends AdLoader {

    public CmsAdLoader(AdvertChangeListener callback, Activity activity, AdvertReporter advertView, TTAdNative.FeedAdListener listener) {
        // The code ID is fixed here. CsjAdLoader and CsjFeedAdLoader take it from the caller
        // instead.
        super(callback, activity, advertView, TDAdvertConstant.CSJ_AP_POS_ID_BANNER, listener);
    }
}
