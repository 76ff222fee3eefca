package com.tallatix.android.component.ad.sdk.observer;

/**
 * 开屏广告观察者，状态为 TDSplashAdvertWrapper
 */
public abstract class TDSplashAdvertObserver extends TDAbstractObserver {
}
