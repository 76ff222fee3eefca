/*
 * Binds an ad-state observer to at most one observable at a time: initialize detaches it from any
 * previous observable before attaching it to the new one, and subclasses receive each state
 * through onChanged.
 */
package com.tallatix.android.component.ad.sdk.observer;

/**
 * 广告状态观察者：initialize 注册到广告视图的被观察者，unRegisterAdvertObserver 解除
 */
public abstract class TDAbstractObserver {

    private TDAdvertAbstractObservable observable;

    public void initialize(TDAdvertAbstractObservable observable) {
        // Runs first, so re-initializing never leaves this observer registered on two observables
        // and notified twice; passing null simply detaches it.
        unRegisterAdvertObserver();
        this.observable = observable;
        if (observable != null) {
            observable.registerObserver(this);
        }
    }

    public void unRegisterAdvertObserver() {
        if (observable != null) {
            observable.unregisterObserver(this);
            observable = null;
        }
    }

    /**
     * @param info 被观察者 getInfo 的结果
     */
    public abstract void onChanged(Object info);
}
