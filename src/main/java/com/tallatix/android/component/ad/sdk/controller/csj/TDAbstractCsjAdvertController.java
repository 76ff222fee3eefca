/*
 * Base for 穿山甲 feed ads: init gets the SDK manager, creates the loader, asks for permissions and
 * builds a request for getAdvertCount ads at 640x320. reloadAdvert builds all this on first use
 * and then requests ads with adListener, a protected field this class never assigns.
 */
package com.tallatix.android.component.ad.sdk.controller.csj;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.tallatix.android.component.debug.log.Logger;

/**
 * 广告抽象类--信息流广告
 */
public abstract class TDAbstractCsjAdvertController extends TDBaseCsjAdvertController{

    // 广告默认个数
    public static final int DEFAULT_ADVERT_COUNT = 1;
    protected TTAdNative.FeedAdListener adListener;


    public TDAbstractCsjAdvertController(Activity activity,ViewGroup container){
        super(activity,container);
    }


    @Override
    public void init() {
        //step1:初始化sdk
        Context context = activity.getApplicationContext();
        // The holder initialises the SDK only on its first call, so a different app ID passed
        // later is ignored.
        mTTAdNative = TDAdManagerHolder.getInstance(context,getAppId()).createAdNative(activity);
        //step2:申请部分权限
        TDAdManagerHolder.getInstance(context,getAppId()).requestPermissionIfNecessary(activity);
        //step3:创建信息流广告请求参数AdSlot
        adSlot = new AdSlot.Builder()
                .setCodeId(getPosId())
                .setSupportDeepLink(true)
                .setImageAcceptedSize(640, 320)
                .setAdCount(getAdvertCount())
                .build();
    }

    @Override
    public void reloadAdvert() {
        // Builds only while mTTAdNative is null, so later reloads reuse the same loader and
        // request.
        loadAdvert();
        //step4:请求信息流广告
        mTTAdNative.loadFeedAd(adSlot, adListener);
        Logger.info("Load native csj advert.");
    }

    @Override
    public void loadAdvert() {
        if(mTTAdNative==null){
            addAdvert();
        }
    }

    @Override
    public String getAppId() {
        return appId;
    }

    @Override
    public String getPosId() {
        return posId;
    }

    /**
     * @return 设置组数  子类可以重写选择
     */
    protected int getAdvertCount() {
        // Read by init through setAdCount, so an override takes effect when the request is built.
        return DEFAULT_ADVERT_COUNT;
    }
}
