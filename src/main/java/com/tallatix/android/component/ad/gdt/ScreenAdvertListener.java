/*
 * Passes only display parameters for the reader's interstitial on to subclasses.
 */
package com.tallatix.android.component.ad.gdt;

import com.tallatix.android.component.ad.gdt.view.ScreenAdvertView;

/**
 * 阅读页插屏广告监听：数据源给出 ScreenAdvertView.DisplayParams
 */
public abstract class ScreenAdvertListener extends GdtAdListener {

    @Override
    public void onChanged(Object data) {
        // instanceof rejects null, so onDisplayChanged never receives null.
        if (data instanceof ScreenAdvertView.DisplayParams) {
            onDisplayChanged((ScreenAdvertView.DisplayParams) data);
        }
    }

    public abstract void onDisplayChanged(ScreenAdvertView.DisplayParams displayParams);
}
