/*
 * Hands the listener to the GDT base controller, then sets the inherited IDs. It overrides
 * getDefaultAdCount to three for local rendering.
 */
package com.tallatix.android.component.ad.sdk.controller.gdt;

import android.app.Activity;
import android.view.ViewGroup;

import com.qq.e.ads.nativ.NativeADUnifiedListener;

/**
 * 阅读页内嵌（本地绘制）广告的广点通广告：一次取多条，放进待展示队列
 */
public class TDLocalRenderGdtAdvertController extends TDAbstractGdtAdvertController {

    private static final int LOCAL_RENDER_AD_COUNT = 3;

    public TDLocalRenderGdtAdvertController(Activity activity, ViewGroup viewGroup, NativeADUnifiedListener adListener,
                                            String appId, String posId) {
        super(activity, viewGroup, adListener);
        // Set after super returns, so the base constructor sees neither ID.
        this.appId = appId;
        this.posId = posId;
    }

    @Override
    protected int getDefaultAdCount() {
        return LOCAL_RENDER_AD_COUNT;
    }
}
