/*
 * Unlike the local-render variant, it keeps the base default ad count and only fills in the app
 * and position IDs after super runs.
 */
package com.tallatix.android.component.ad.sdk.controller.gdt;

import android.app.Activity;
import android.view.ViewGroup;

import com.qq.e.ads.nativ.NativeADUnifiedListener;

/**
 * 自渲染广告位（书籍详情、书尾、签到、搜索、阅读页底部与章间）的广点通广告，每次一条
 */
public class TDNativeRenderGdtAdvertController extends TDAbstractGdtAdvertController {

    public TDNativeRenderGdtAdvertController(Activity activity, ViewGroup viewGroup, NativeADUnifiedListener adListener,
                                             String appId, String posId) {
        super(activity, viewGroup, adListener);
        this.appId = appId;
        this.posId = posId;
    }
}
