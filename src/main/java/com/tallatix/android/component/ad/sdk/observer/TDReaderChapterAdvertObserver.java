package com.tallatix.android.component.ad.sdk.observer;

/**
 * 章间广告观察者，状态为 TDReaderChapterStatus
 */
public abstract class TDReaderChapterAdvertObserver extends TDAbstractObserver {
}
