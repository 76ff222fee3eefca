/*
 * Base for ad views that draw native ads from either SDK's data themselves, without using a
 * ready-made template. Controller setup swaps in native-render controllers whenever none exists or
 * the SDK ids have changed. When ads arrive, handleGdtAd or handleCsjAd keeps the first item and
 * fills title, description, image and an optional icon into the inflated views. It then binds or
 * registers the ad so the SDK can track impressions and clicks. Subclasses supply getNativeParams,
 * which positions the container that NativeUnifiedADData ads are bound into.
 */
package com.tallatix.android.component.ad.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.androidquery.callback.ImageOptions;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTImage;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.tallatix.android.component.ad.sdk.controller.csj.TDNativeRenderCsjAdvertController;
import com.tallatix.android.component.ad.sdk.controller.gdt.TDNativeRenderGdtAdvertController;
import com.tallatix.android.component.ad.sdk.model.TDNativeParams;

import java.util.ArrayList;
import java.util.List;

public abstract class TDNativeRenderAdvertView extends TDAbstractAdvertView {

    public TDNativeRenderAdvertView(Context context) {
        super(context);
    }

    public TDNativeRenderAdvertView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TDNativeRenderAdvertView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initGdtController() {
        super.initGdtController();

        // Super runs first. A new controller is built only when none exists or checkSameSdkInfo
        // reports that the existing one does not match the current ids. mContext must be an
        // Activity for the cast to succeed.
        if (gdtController == null || !checkSameSdkInfo(gdtController)) {
            gdtController = new TDNativeRenderGdtAdvertController((Activity) mContext, this, this,
                    getSdkAppId(), getSdkPosId());
        }
    }

    @Override
    protected void initCsjController() {
        super.initCsjController();
        if (csjController == null || !checkSameSdkInfo(csjController)) {
            csjController = new TDNativeRenderCsjAdvertController((Activity) mContext, this, this,
                    getSdkAppId(), getSdkPosId());
        }
    }

    @Override
    protected void handleGdtAd(List<NativeUnifiedADData> datas) {
        // Clears the previous ad state before adData is replaced.
        resetNativeUnifiedADData();
        // Only the first ad of the list is shown; an empty list throws IndexOutOfBoundsException
        // here.
        this.adData = datas.get(0);
        exposureGdt(adData);
    }

    @Override
    protected void handleCsjAd(List<TTFeedAd> ts) {
        // The view is added and the old feed reset before the new ad is stored and bound to
        // adLayout.
        addAdvertView();
        resetFeed();
        this.ttFeedAd = ts.get(0);
        exposureCsj(adLayout, ttFeedAd);
    }

    protected void exposureCsj(View view, TTFeedAd ttFeedAd) {
        fillCsjData(ttFeedAd.getDescription(), ttFeedAd.getTitle());

        // Only the first image is loaded, and only when the list is non-empty and that image is
        // valid; otherwise advertImg is left as it was.
        if (ttFeedAd.getImageList() != null && !ttFeedAd.getImageList().isEmpty()) {
            TTImage image = ttFeedAd.getImageList().get(0);
            if (image != null && image.isValid()) {
                ImageOptions options = new ImageOptions();
                mCQuery.id(advertImg).image(image.getImageUrl(), options);
            }
        }

        // Some layouts have no advertLogo, so the icon logic runs only when it exists.
        if (advertLogo != null) {
            // interaction type 4: download ad
            if (ttFeedAd.getIcon() != null && !TextUtils.isEmpty(ttFeedAd.getIcon().getImageUrl()) && 4 == ttFeedAd.getInteractionType()) {
                advertLogo.setVisibility(VISIBLE);
                ImageOptions options = new ImageOptions();
                mCQuery.id(advertLogo).image(ttFeedAd.getIcon().getImageUrl(), options);
            } else {
                // Hidden whenever the icon URL is missing or the ad is not of interaction type 4,
                // so an icon from an earlier ad does not stay visible.
                advertLogo.setVisibility(GONE);
            }
        }

        // Registration comes after all content is filled, with the view that should receive the
        // interaction.
        registerCsj(ttFeedAd, view);
    }

    protected void fillCsjData(String desc, String title) {
        mCQuery.id(advertTitle).text(desc);
        mCQuery.id(advertDesc).text(title);
    }

    protected void fillGdtData(String desc, String title) {
        mGQuery.id(advertTitle).text(desc);
        mGQuery.id(advertDesc).text(title);
    }

    /**
     * 广点通自渲染广告曝光
     */
    protected void exposureGdt(NativeUnifiedADData ad) {
        // The ad view is added before anything is filled, because the following steps write into
        // its child views.
        addAdvertView();

        fillGdtData(ad.getDesc(), ad.getTitle());

        mGQuery.id(advertImg).image(ad.getImgUrl());

        if (advertLogo != null) {
            // The icon appears only for app ads that have a non-empty icon URL; otherwise it is
            // hidden.
            if (!TextUtils.isEmpty(ad.getIconUrl()) && ad.isAppAd()) {
                advertLogo.setVisibility(VISIBLE);
                mGQuery.id(advertLogo).image(ad.getIconUrl());
            } else {
                advertLogo.setVisibility(GONE);
            }
        }

        TDNativeParams nativeParams = getNativeParams();

        List<View> clickViews = new ArrayList<>();
        // adLayout is the only view registered as clickable, so the whole ad area takes the click.
        clickViews.add(adLayout);

        setAdLogo(true);

        // The WRAP_CONTENT sizes are replaced at once by the subclass's values. For example,
        // TDReaderBottomAdvertView anchors the container at bottom-left with a 5 dp bottom margin.
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.width = nativeParams.width;
        params.height = nativeParams.height;
        params.gravity = nativeParams.gravity;
        params.setMargins(nativeParams.left, nativeParams.top, nativeParams.right, nativeParams.bottom);
        ad.bindAdToView(getContext(), adContainer, params, clickViews);

        // Registration follows binding, once the ad is attached to adContainer.
        registerGdt(ad);
    }

    @Override
    protected void setWidgetResource(boolean isNight) {
        // The isNight flag is ignored here; only the extra advert view is set up.
        initExtraAdvertView();
    }

    @Override
    protected void setNightMode() {
    }
}
