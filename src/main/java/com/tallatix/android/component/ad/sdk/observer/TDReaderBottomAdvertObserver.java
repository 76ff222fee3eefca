package com.tallatix.android.component.ad.sdk.observer;

/**
 * 阅读页底部广告观察者，状态为 Integer：1 展示，2 关闭
 */
public abstract class TDReaderBottomAdvertObserver extends TDAbstractObserver {
}
