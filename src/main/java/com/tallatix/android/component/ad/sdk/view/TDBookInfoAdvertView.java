/*
 * Advert for position "66", reporting type 2, with the text-image-first native parameters. SDK
 * adverts reuse the base style-3 layout, and image-only adverts use the large image layout.
 * Loading needs the app config to enable adverts before the base switch is consulted.
 */
package com.tallatix.android.component.ad.sdk.view;

import android.content.Context;
import android.util.AttributeSet;

import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.component.ad.sdk.impl.ITDAdvertStatusListenerImpl;
import com.tallatix.android.component.ad.sdk.model.TDNativeParams;
import com.tallatix.xiangcunread.R;

public class TDBookInfoAdvertView extends TDNativeRenderAdvertView {

    /**
     * Use this constructor when building the view in code with a status listener; the XML
     * constructors leave the listener null.
     */
    public TDBookInfoAdvertView(Context context, ITDAdvertStatusListenerImpl listener) {
        super(context);
        this.statusListener = listener;
    }

    public TDBookInfoAdvertView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TDBookInfoAdvertView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected TDNativeParams getNativeParams() {
        return getTextImgFirstNativeParams();
    }

    @Override
    protected String getLogName() {
        return "TDBookInfoAdvertView";
    }

    /**
     * These three defaults fill the SDK part of the fallback advert the base class builds after a
     * failed load or token fetch.
     */
    @Override
    protected String getDefaultSdkPosId() {
        return "5010468981010358";
    }

    @Override
    protected String getDefaultSdkMediaId() {
        return "1107765785";
    }

    @Override
    protected int getDefaultSdkType() {
        return 1;
    }

    /**
     * SDK adverts share the layout the base class maps to creative style 3.
     */
    @Override
    public int getSdkAdLayout() {
        return getTextImgFirstAdLayout();
    }

    @Override
    public int getImgAdLayout() {
        return R.layout.view_img_large_advert;
    }

    /**
     * When config disables adverts, this returns false without calling the base check, so
     * loadAdvert does nothing and its callback never runs.
     */
    @Override
    public boolean getAdvertSwitch() {
        if (ApplicationData.instance.getConfig().isAdvertEnabled()) {
            return super.getAdvertSwitch();
        } else {
            return false;
        }
    }

    @Override
    public String getPosId() {
        return "66";
    }

    @Override
    public int getType() {
        return 2;
    }
}
