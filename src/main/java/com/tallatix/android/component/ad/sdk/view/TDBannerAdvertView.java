/*
 * Banner advert base that handles only server-delivered direct creatives. Loading starts only when
 * the advert switch is on and the controller holds a non-empty token. SDK strategy entries are
 * ignored, so the SDK hooks here return null or 0, or do nothing.
 */
package com.tallatix.android.component.ad.sdk.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.tallatix.android.component.ad.sdk.config.TDAdvertStatus;
import com.tallatix.android.component.ad.sdk.config.TDAdvertType;
import com.tallatix.android.component.ad.sdk.config.TDBaseStatus;
import com.tallatix.android.component.ad.sdk.controller.TDAdvertManagerController;
import com.tallatix.android.component.ad.sdk.model.TDAdvertStrategyResponse;

public abstract class TDBannerAdvertView extends TDBaseAdvertView {
    public TDBannerAdvertView(Context context) {
        super(context);
    }

    public TDBannerAdvertView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TDBannerAdvertView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void loadAdvert() {
        // Without a token no request is made at all; the completion callback passed to
        // startLoadAdvert is empty.
        if (getAdvertSwitch() && !TextUtils.isEmpty(TDAdvertManagerController.getInstance().getToken())) {
            startLoadAdvert(() -> {

            });
        }
    }

    /**
     * 处理聚合策略数据
     */
    @Override
    protected void handleAdvertResponse(TDAdvertStrategyResponse.TDAdvert data) {
        //判断是否直投广告
        if (data.isDirectAd()) {
            // Non-direct entries are dropped without being stored, so tdAdvert keeps its previous
            // value and no status is reported.
            setTdAdvert(data);
            showAdvert(data.getAd_creativity());
        }
    }

    /**
     * Same reporting as the SDK-capable views, minus the AdvertHelper clearing. The listener
     * closes the banner on any non-success type, and direct ads record a failed display or, for
     * non-preload types, a display.
     */
    @Override
    public void notifyChanged(int type) {
        if (statusListener != null) {
            statusListener.closeAdvert(!TDBaseStatus.success(type));
        }
        if (tdAdvert != null && tdAdvert.isDirectAd()) {
            if (TDAdvertStatus.fail(type)) {
                displayFailedBehavior();
                return;
            }
            if (TDAdvertStatus.success(type) && !TDAdvertType.isPreLoadType(getType())) {
                displayBehavior();
            }
        }
    }

    @Override
    protected String getDefaultSdkMediaId() {
        return null;
    }

    @Override
    protected void onDestroy() {

    }

    @Override
    protected String getDefaultSdkPosId() {
        return null;
    }

    @Override
    protected int getDefaultSdkType() {
        return 0;
    }

    @Override
    protected void setWidgetResource(boolean isAd) {

    }

    @Override
    public int getSdkAdLayout() {
        return 0;
    }
}
