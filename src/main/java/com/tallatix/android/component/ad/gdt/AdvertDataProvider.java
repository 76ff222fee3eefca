/*
 * A small observer: listeners join through GdtAdListener.attach, and notifyChanged pushes a single
 * getData value to each of them.
 */
package com.tallatix.android.component.ad.gdt;

import com.tallatix.android.component.debug.log.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 广告数据源：广告状态变化时调用 notifyChanged，把 getData 的结果分发给已绑定的监听
 */
public abstract class AdvertDataProvider {

    private final String name;
    /**
     * The copy-on-write list lets a listener attach or release inside onChanged while
     * notifyChanged is still iterating over its snapshot.
     */
    private final List<GdtAdListener> listeners = new CopyOnWriteArrayList<>();

    public AdvertDataProvider(String name) {
        this.name = name;
    }

    /**
     * @return 当前要分发给监听的数据
     */
    public abstract Object getData();

    public void notifyChanged() {
        // Called once per notification, so every listener receives the same object.
        Object data = getData();
        Logger.info(name + " advert changed, listeners: " + listeners.size());
        for (GdtAdListener listener : listeners) {
            listener.onChanged(data);
        }
    }

    void register(GdtAdListener listener) {
        // Duplicates are rejected, so a listener is called once per change however often it
        // registers.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    void unregister(GdtAdListener listener) {
        listeners.remove(listener);
    }
}
