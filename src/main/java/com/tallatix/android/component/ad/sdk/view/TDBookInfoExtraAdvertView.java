/*
 * Advert for position "67", reporting type 9, with the left-image, right-text native parameters.
 * SDK adverts reuse the base style-1 layout, and image-only adverts use the small image layout. As
 * with position "66", the app config must enable adverts before the base switch is checked.
 */
package com.tallatix.android.component.ad.sdk.view;

import android.content.Context;
import android.util.AttributeSet;

import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.component.ad.sdk.impl.ITDAdvertStatusListenerImpl;
import com.tallatix.android.component.ad.sdk.model.TDNativeParams;
import com.tallatix.xiangcunread.R;

public class TDBookInfoExtraAdvertView extends TDNativeRenderAdvertView {

    /**
     * Use this constructor when building the view in code with a status listener; the XML
     * constructors leave the listener null.
     */
    public TDBookInfoExtraAdvertView(Context context, ITDAdvertStatusListenerImpl listener) {
        super(context);
        this.statusListener = listener;
    }

    public TDBookInfoExtraAdvertView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TDBookInfoExtraAdvertView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected TDNativeParams getNativeParams() {
        return getLeftImgRightTextNativeParams();
    }

    @Override
    protected String getLogName() {
        return "TDBookInfoExtraAdvertView";
    }

    /**
     * These three defaults fill the SDK part of the fallback advert the base class builds after a
     * failed load or token fetch.
     */
    @Override
    protected String getDefaultSdkPosId() {
        return "83030064941918307";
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
     * SDK adverts share the layout the base class maps to creative style 1.
     */
    @Override
    public int getSdkAdLayout() {
        return getLeftImgRightTextAdLayout();
    }

    @Override
    public int getImgAdLayout() {
        return R.layout.view_img_small_advert;
    }

    /**
     * When config disables adverts, this returns false without calling the base check, so no load,
     * token fetch or callback happens.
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
        return "67";
    }

    @Override
    public int getType() {
        return 9;
    }
}
