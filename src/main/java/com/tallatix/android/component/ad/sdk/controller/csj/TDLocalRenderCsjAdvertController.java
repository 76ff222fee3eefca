/*
 * Sets up the shared CSJ controller for locally drawn in-reader ads. The constructor fills the
 * inherited listener, app ID and position fields, and the controller raises the batch size.
 */
package com.tallatix.android.component.ad.sdk.controller.csj;

import android.app.Activity;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.TTAdNative;

/**
 * 阅读页内嵌（本地绘制）广告的穿山甲信息流广告：一次取多条，放进待展示队列
 */
public class TDLocalRenderCsjAdvertController extends TDAbstractCsjAdvertController {

    /**
     * Returned by getAdvertCount in place of the inherited count.
     */
    private static final int LOCAL_RENDER_AD_COUNT = 3;

    public TDLocalRenderCsjAdvertController(Activity activity, ViewGroup container, TTAdNative.FeedAdListener adListener,
                                            String appId, String posId) {
        super(activity, container);
        // Assigned after super returns, so the base constructor sees none of these three values.
        this.adListener = adListener;
        this.appId = appId;
        this.posId = posId;
    }

    @Override
    public boolean enable() {
        return ENABLE;
    }

    @Override
    protected int getAdvertCount() {
        return LOCAL_RENDER_AD_COUNT;
    }
}
