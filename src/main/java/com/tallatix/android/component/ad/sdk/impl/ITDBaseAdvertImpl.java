/*
 * loadAdvert and reloadAdvert both end in addAdvert by default, so implementing only addAdvert
 * covers all three.
 */
package com.tallatix.android.component.ad.sdk.impl;

/**
 * SDK 广告控制器
 */
public interface ITDBaseAdvertImpl {

    /**
     * 初始化 SDK 与广告请求
     */
    void init();

    /**
     * 开关打开时初始化
     */
    void addAdvert();

    boolean enable();

    String getAppId();

    String getPosId();

    /**
     * 未初始化时先初始化
     */
    default void loadAdvert() {
        addAdvert();
    }

    /**
     * 重新请求广告
     */
    default void reloadAdvert() {
        // Delegates through loadAdvert, so overriding loadAdvert also changes reloads.
        loadAdvert();
    }
}
