/*
 * Shows an advert among search results on TDNativeRenderAdvertView, and only supplies
 * configuration. That configuration covers the layouts, position id, type, SDK defaults and
 * image-text native params. One constructor also stores a status listener. setNightMode has an
 * empty body, so this view gets no night-mode styling.
 */
package com.tallatix.android.component.ad.sdk.view;

import android.content.Context;
import android.util.AttributeSet;

import com.tallatix.android.component.ad.sdk.impl.ITDAdvertStatusListenerImpl;
import com.tallatix.android.component.ad.sdk.model.TDNativeParams;
import com.tallatix.xiangcunread.R;

public class TDSearchAdvertView extends TDNativeRenderAdvertView {

    public TDSearchAdvertView(Context context) {
        super(context);
    }

    public TDSearchAdvertView(Context context, ITDAdvertStatusListenerImpl statusListener) {
        super(context);
        // The listener is assigned only after super(context) returns, so any work the base
        // constructor does runs before it is set.
        this.statusListener = statusListener;
    }

    public TDSearchAdvertView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TDSearchAdvertView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected TDNativeParams getNativeParams() {
        // Reuses the base class's image-text placement rather than computing its own.
        return getImgTextNativeParams();
    }

    @Override
    protected void setNightMode() {

    }

    @Override
    protected String getDefaultSdkMediaId() {
        return "1107765785";
    }

    @Override
    protected String getDefaultSdkPosId() {
        return "8080562489636142";
    }

    @Override
    protected int getDefaultSdkType() {
        return 1;
    }

    @Override
    protected String getLogName() {
        return "TDSearchAdvertView";
    }

    @Override
    public int getSdkAdLayout() {
        return R.layout.view_img_text_advert;
    }

    @Override
    public int getImgAdLayout() {
        return R.layout.view_img_large_advert;
    }

    @Override
    public String getPosId() {
        return "75";
    }

    @Override
    public int getType() {
        return 4;
    }
}
