/*
 * Configures one check-in banner slot on top of TDBannerAdvertView. It uses position "71" and type
 * 10, shows both SDK and image ads in the check-in image layout, keeps its switch always on and
 * defaults to SDK type 1. Loading follows the base class, except that after the base load it asks
 * the manager singleton for an advert token whenever none is held yet.
 */
package com.tallatix.android.component.ad.sdk.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.tallatix.android.component.ad.sdk.controller.TDAdvertManagerController;
import com.tallatix.android.component.ad.sdk.impl.ITDAdvertStatusListenerImpl;
import com.tallatix.xiangcunread.R;

public class TDCheckInFirstBannerView extends TDBannerAdvertView {

    /**
     * Used when the view is built in code; the two XML-inflation constructors leave statusListener
     * to be supplied later through setListener.
     */
    public TDCheckInFirstBannerView(Context context, ITDAdvertStatusListenerImpl listener) {
        super(context);
        this.statusListener = listener;
    }

    public TDCheckInFirstBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TDCheckInFirstBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setListener(ITDAdvertStatusListenerImpl listener) {
        this.statusListener = listener;
    }

    @Override
    protected void loadAdvert() {
        // The base load always runs first; the token request follows only when getToken() returns
        // null or an empty string, so a token already held is not requested again here.
        super.loadAdvert();
        if (TextUtils.isEmpty(TDAdvertManagerController.getInstance().getToken())) {
            TDAdvertManagerController.getInstance().getAdvertToken();
        }
    }

    @Override
    protected String getLogName() {
        return "TDCheckInBannerView";
    }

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
        return "71";
    }

    @Override
    public int getType() {
        return 10;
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
