/*
 * Splits splash callbacks into flow control (skip countdown, skip view, dismiss, pause) and four
 * behaviour reports for display, failure, click and skip.
 */
package com.tallatix.android.component.ad.sdk.impl;

/**
 * 开屏广告控制器回调
 */
public interface ITDAdvertSplashCallbackImpl {

    /**
     * @param millisUntilFinished 广告还将展示的毫秒数
     */
    void onAdSkip(long millisUntilFinished);

    void setSkipViewVisibility(boolean visible);

    /**
     * 开屏结束（展示完、跳过、失败或超时）
     */
    void dismiss();

    /**
     * 开屏暂停：点击后打开了落地页，返回时再结束
     */
    void onPause();

    void displaySuccessSplashBehavior();

    void displayFailSplashBehavior();

    void clickSplashBehavior();

    void skipSplashBehavior();
}
