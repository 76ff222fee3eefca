/*
 * Shared state for 穿山甲 controllers plus the guarded entry point: addAdvert runs the subclass init
 * only when enable() is true.
 */
package com.tallatix.android.component.ad.sdk.controller.csj;

import android.app.Activity;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.tallatix.android.component.ad.sdk.impl.ITDBaseAdvertImpl;

/**
 * 广告实现类--基类
 */
public abstract class TDBaseCsjAdvertController implements ITDBaseAdvertImpl{

    // 穿山甲广告渲染控制开关
    public static final boolean ENABLE = true;
    // 间隔时间
    public static final int INTERVAL_TIME = 15 * 3;
    protected AdSlot adSlot;
    protected String appId;
    protected String posId;
    protected TTAdNative mTTAdNative;
    protected Activity activity;
    protected ViewGroup viewGroup;

    public TDBaseCsjAdvertController(Activity activity,ViewGroup container){
        this.activity = activity;
        viewGroup = container;
    }


    @Override
    public void addAdvert() {
        // When enable is false, nothing is built and mTTAdNative stays null.
        if(enable()){
            init();
        }
    }
}
