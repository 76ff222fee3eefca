/*
 * Narrows the generic provider data to AdvertState values for subclasses.
 */
package com.tallatix.android.component.ad.gdt;

/**
 * 横幅广告监听：数据源给出 AdvertState
 */
public abstract class AdvertBinder extends GdtAdListener {

    @Override
    public void onChanged(Object data) {
        // Any other data, including null, is ignored without a call.
        if (data instanceof AdvertState) {
            onStateChanged((AdvertState) data);
        }
    }

    public abstract void onStateChanged(AdvertState state);
}
