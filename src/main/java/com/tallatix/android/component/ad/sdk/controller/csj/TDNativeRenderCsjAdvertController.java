/*
 * Fills the inherited listener, app ID and position ID after the base constructor and keeps the
 * base advert count.
 */
package com.tallatix.android.component.ad.sdk.controller.csj;

import android.app.Activity;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.TTAdNative;

/**
 * 自渲染广告位的穿山甲信息流广告，每次一条
 */
public class TDNativeRenderCsjAdvertController extends TDAbstractCsjAdvertController {

    public TDNativeRenderCsjAdvertController(Activity activity, ViewGroup container, TTAdNative.FeedAdListener adListener,
                                             String appId, String posId) {
        super(activity, container);
        // Assigned after super, so the base constructor cannot read these fields.
        this.adListener = adListener;
        this.appId = appId;
        this.posId = posId;
    }

    @Override
    public boolean enable() {
        return ENABLE;
    }
}
