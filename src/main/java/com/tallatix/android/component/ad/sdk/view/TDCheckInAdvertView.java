/*
 * Advert for position "74", reporting type 1, with the left-image, right-text native parameters.
 * SDK adverts reuse the base style-1 layout, and image-only adverts use the small image layout. It
 * relies on the base switch alone, with no app-config check.
 */
package com.tallatix.android.component.ad.sdk.view;

import android.content.Context;
import android.util.AttributeSet;

import com.tallatix.android.component.ad.sdk.impl.ITDAdvertStatusListenerImpl;
import com.tallatix.android.component.ad.sdk.model.TDNativeParams;
import com.tallatix.xiangcunread.R;

public class TDCheckInAdvertView extends TDNativeRenderAdvertView {

    /**
     * Use this constructor when building the view in code with a status listener; the XML
     * constructors leave the listener null.
     */
    public TDCheckInAdvertView(Context context, ITDAdvertStatusListenerImpl listener) {
        super(context);
        this.statusListener = listener;
    }

    public TDCheckInAdvertView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TDCheckInAdvertView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected TDNativeParams getNativeParams() {
        return getLeftImgRightTextNativeParams();
    }

    @Override
    protected String getLogName() {
        return "TDCheckInAdvertView";
    }

    /**
     * These three defaults fill the SDK part of the fallback advert the base class builds after a
     * failed load or token fetch.
     */
    @Override
    protected String getDefaultSdkPosId() {
        return "5070069469030055";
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

    @Override
    public String getPosId() {
        return "74";
    }

    @Override
    public int getType() {
        return 1;
    }
}
