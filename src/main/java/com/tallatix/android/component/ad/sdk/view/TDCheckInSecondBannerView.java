/*
 * Configures the second check-in banner slot on TDBannerAdvertView with position "72" and type 11.
 * Both SDK and image ads use the same check-in image layout, the switch stays on and the default
 * SDK type is 1. Unlike the first check-in slot, it adds nothing to the inherited load flow and
 * makes no token request.
 */
package com.tallatix.android.component.ad.sdk.view;

import android.content.Context;
import android.util.AttributeSet;

import com.tallatix.android.component.ad.sdk.impl.ITDAdvertStatusListenerImpl;
import com.tallatix.xiangcunread.R;

public class TDCheckInSecondBannerView extends TDBannerAdvertView {

    /**
     * Used when the view is built in code and takes the listener up front; views inflated from XML
     * get theirs later through setListener.
     */
    public TDCheckInSecondBannerView(Context context, ITDAdvertStatusListenerImpl listener) {
        super(context);
        this.statusListener = listener;
    }

    public TDCheckInSecondBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TDCheckInSecondBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setListener(ITDAdvertStatusListenerImpl listener) {
        this.statusListener = listener;
    }

    @Override
    protected String getLogName() {
        return "TDCheckInBannerView";
    }

    /**
     * Both layout getters return the same resource, so SDK ads and image ads render in identical
     * frames in this slot.
     */
    @Override
    public int getSdkAdLayout() {
        return R.layout.view_img_checkin_advert;
    }

    @Override
    public int getImgAdLayout() {
        return R.layout.view_img_checkin_advert;
    }

    @Override
    public String getPosId() {
        return "72";
    }

    @Override
    public int getType() {
        return 11;
    }

    @Override
    public boolean getAdvertSwitch() {
        return true;
    }

    @Override
    protected String getDefaultSdkMediaId() {
        return "YOUR_GDT_APP_ID";
    }

    @Override
    protected String getDefaultSdkPosId() {
        return "YOUR_GDT_POS_ID";
    }

    @Override
    protected int getDefaultSdkType() {
        return 1;
    }
}
