/*
 * Loads a 穿山甲 splash ad into the given container and reports each outcome to the callback.
 * reloadAdvert builds the loader on first use, prepares a five-second countdown and requests the
 * ad with a three-second fetch limit. On load, the ad view replaces the container's children, the
 * SDK countdown is turned off, and this class's timer drives the skip display instead. Errors,
 * fetch timeouts, SDK time-over, countdown end, skip-button taps and clicks other than types 2 and
 * 3 all end in dismiss, which stops the timer and tells the callback to close.
 */
package com.tallatix.android.component.ad.sdk.controller.csj;

import android.app.Activity;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.component.ad.sdk.config.TDAdvertConfig;
import com.tallatix.android.component.ad.sdk.impl.ITDAdvertSplashCallbackImpl;
import com.tallatix.android.component.debug.log.Logger;

/**
 * 开屏广告
 */
public class TDSplashCsjAdvertController extends TDBaseCsjAdvertController implements TTAdNative.SplashAdListener {
    //开屏广告加载超时时间（毫秒）
    private static final int FETCH_DELAY = 3000;
    // 穿山甲开屏广告总开关
    private static final boolean SPLASH_SWITCH = true;
    private ITDAdvertSplashCallbackImpl callback;
    private CountDownTimer mTimer;
    private View skipView;


    /**
     * appId and posId are stored on the base fields that init reads, so they must be set here
     * before any load.
     */
    public TDSplashCsjAdvertController(Activity activity, ViewGroup container, ITDAdvertSplashCallbackImpl callback,String appId,String posId) {
        super(activity, container);
        this.callback = callback;
        this.appId = appId;
        this.posId = posId;
    }

    @Override
    public void init() {
        mTTAdNative = TDAdManagerHolder.getInstance(ApplicationData.instance,getAppId()).createAdNative(activity);

        //step2:创建开屏广告请求参数AdSlot
        adSlot = new AdSlot.Builder()
                .setCodeId(getPosId())
                .setSupportDeepLink(true)
                .setImageAcceptedSize(1080, 1920)
                .build();
    }


    @Override
    public void reloadAdvert() {
        loadAdvert();
        //step3:请求广告，设置超时参数
        initTime();
        // initTime creates the countdown but does not start it; onSplashAdLoad starts it, so this
        // order matters.
        mTTAdNative.loadSplashAd(adSlot, this, FETCH_DELAY);
    }

    /**
     * 未初始化时先初始化广告
     */
    public void loadAdvert() {
        if (mTTAdNative == null) {
            addAdvert();
        }
    }

    public void setSkipView(View skipView) {
        this.skipView = skipView;
    }

    public View getSkipView() {
        return skipView;
    }

    /**
     * 初始化开屏倒计时
     */
    private void initTime() {
        // 5000 ms in 1000 ms steps gives about five onAdSkip ticks, from roughly 5000 down to
        // 1000, before onFinish.
        mTimer = new CountDownTimer(TDAdvertConfig.SPLASH_DURATION_TIME, 1_000) {
            @Override
            public void onTick(long millisUntilFinished) {
                callback.onAdSkip(millisUntilFinished);
            }
            @Override
            public void onFinish() {
                Logger.info("tadu-wenxue", "Splash advert onFinish.");
                // 隐藏跳过按钮
                callback.setSkipViewVisibility(false);
                dismiss();
            }
        };

    }

    /**
     * Needs setSkipView called first, since the click listener goes straight onto skipView.
     */
    private void startTime() {
        mTimer.start();
        skipView.setOnClickListener(v -> {
            // Calling onFinish directly hides the button and dismisses at once; dismiss cancels
            // the running timer, so its own onFinish never follows.
            mTimer.onFinish();
        });
    }


    @Override
    public boolean enable() {
        Logger.info("tadu-wenxue", "Splash Advert csj switch enable: " + SPLASH_SWITCH);
        // 先使用开屏广告总开关直接控制
        return SPLASH_SWITCH;
    }

    @Override
    public String getAppId() {
        return appId;
    }

    @Override
    public String getPosId() {
        return posId;
    }

    @Override
    public void onError(int i, String s) {
        Logger.e("Csj splash advert error : " + i + ", " + s);
        callback.displayFailSplashBehavior();
        dismiss();
    }

    @Override
    public void onTimeout() {
        Logger.info("tadu-wenxue","Csj splash advert time out.");
        callback.displayFailSplashBehavior();
        dismiss();
    }

    @Override
    public void onSplashAdLoad(TTSplashAd ad) {
        Logger.info("tadu-wenxue","Csj splash advert onSplashAdLoad.");
        // 展示跳过按钮
        callback.setSkipViewVisibility(true);
        // 开始倒计时
        startTime();
        View splashView = ad.getSplashView();
        // Removes earlier children so only this splash view is shown.
        viewGroup.removeAllViews();
        //把SplashView 添加到ViewGroup中
        viewGroup.addView(splashView);
        //关闭 SDK 自带倒计时，使用自定义倒计时
        ad.setNotAllowSdkCountdown();
        ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {
                Logger.info("tadu-wenxue", "Csj splash advert onAdClicked, type %d.", type);
                callback.clickSplashBehavior();
                // 类型 2、3 暂停倒计时，其余关闭开屏
                switch (type) {
                    case 2:
                    case 3:
                        // Pausing cancels the timer outright and nothing here restarts it, so the
                        // callback decides what happens next.
                        onPause();
                        break;
                    default:
                        dismiss();
                        break;
                }
            }
            @Override
            public void onAdShow(View view, int type) {
                Logger.info("tadu-wenxue","Csj splash advert onAdShow, type %d.",type);
                callback.displaySuccessSplashBehavior();
            }

            @Override
            public void onAdSkip() {
                Logger.info("tadu-wenxue","Csj splash advert onAdSkip.");
                // Only reports the skip; unlike the other end paths, it does not dismiss.
                callback.skipSplashBehavior();
            }

            @Override
            public void onAdTimeOver() {
                Logger.info("tadu-wenxue","Csj splash advert onAdTimeOver.");
                // Counted as a display failure, the same as an error or fetch timeout.
                callback.displayFailSplashBehavior();
                dismiss();
            }
        });
    }

    /***取消定时器*/
    private void cancelTimer() {
        if (null != mTimer)
            mTimer.cancel();
    }

    /**
     * 关闭开屏广告
     */
    private void dismiss() {
        cancelTimer();
        // The timer is cancelled before the null check, so it stops even when no callback is set.
        if (null == callback)
            return;
        callback.dismiss();
    }


    /**
     * 停止开屏广告
     */
    private void onPause() {
        cancelTimer();
        if (null == callback)
            return;
        callback.onPause();
    }

}
