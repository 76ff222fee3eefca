/*
 * A plain AdLoader with a caller-given code ID. It has no overrides, so each slot requests one ad
 * and failures go to callback.
 */
package com.tallatix.android.component.ad.loader;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.tallatix.android.component.ad.callback.AdvertChangeListener;
import com.tallatix.android.component.ad.callback.AdvertReporter;

/**
 * 阅读页章节、插屏广告的穿山甲加载，每次一条
 */
public class CsjAdLoader extends AdLoader {

    public CsjAdLoader(AdvertChangeListener callback, Activity activity, AdvertReporter advertView, String codeId, TTAdNative.FeedAdListener listener) {
        super(callback, activity, advertView, codeId, listener);
    }
}
