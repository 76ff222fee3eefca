/*
 * Base for the listeners here. Each listener holds at most one provider, and subclasses decide how
 * to read the data.
 */
package com.tallatix.android.component.ad.gdt;

/**
 * 广告数据监听：attach 绑定一个数据源，release 解除绑定
 */
public abstract class GdtAdListener {

    private AdvertDataProvider provider;

    public void attach(AdvertDataProvider provider) {
        // Releasing first keeps the listener on a single provider; attach(null) just detaches.
        release();
        this.provider = provider;
        if (provider != null) {
            provider.register(this);
        }
    }

    public void release() {
        if (provider != null) {
            provider.unregister(this);
            provider = null;
        }
    }

    /**
     * @param data 数据源 getData 的结果
     */
    public abstract void onChanged(Object data);
}
