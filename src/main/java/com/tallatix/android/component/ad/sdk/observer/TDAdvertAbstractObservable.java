/*
 * Keeps a list of observers and, on notifyChanged, reads the current state once through getInfo
 * and hands that same object to every registered observer. Registration is package-private, so
 * observers join and leave only through TDAbstractObserver.initialize and
 * unRegisterAdvertObserver.
 */
package com.tallatix.android.component.ad.sdk.observer;

import com.tallatix.android.component.debug.log.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 广告状态被观察者：notifyChanged 把 getInfo 的结果分发给已注册的观察者
 */
public abstract class TDAdvertAbstractObservable {

    private final String name;
    /**
     * A copy-on-write list lets an observer unregister inside onChanged without breaking the loop
     * in notifyChanged, because iteration runs over a snapshot.
     */
    private final List<TDAbstractObserver> observers = new CopyOnWriteArrayList<>();

    public TDAdvertAbstractObservable(String name) {
        this.name = name;
    }

    /**
     * @return 当前广告状态
     */
    public abstract Object getInfo();

    public void notifyChanged() {
        // getInfo is called once before the loop, so all observers in one notification see the
        // same state object.
        Object info = getInfo();
        Logger.info(name + " advert notify changed, observers: " + observers.size());
        for (TDAbstractObserver observer : observers) {
            observer.onChanged(info);
        }
    }

    void registerObserver(TDAbstractObserver observer) {
        // The contains check keeps an observer from being listed twice and then notified twice per
        // change.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    void unregisterObserver(TDAbstractObserver observer) {
        observers.remove(observer);
    }
}
