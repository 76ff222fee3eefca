/*
 * Base view for native feed adverts that come either as a server-delivered creative or from one of
 * two SDKs, GDT (NativeUnifiedADData) or CSJ (TTFeedAd). handleAdvertResponse stores the strategy
 * entry, then either shows the creative or asks the matching controller to reload. SDK answers
 * arrive through the listener callbacks implemented here, which record the response in
 * AdvertHelper and pass non-empty results to the subclass's handleGdtAd or handleCsjAd. Subclasses
 * then call registerGdt or registerCsj to wire up exposure and click reporting. notifyChanged
 * reports success or failure to the status listener and, for direct ads, records the display
 * behaviours.
 */
package com.tallatix.android.component.ad.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AQuery2;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.comm.util.AdError;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.component.ad.gdt.AdvertHelper;
import com.tallatix.android.component.ad.sdk.config.TDAdvertStatus;
import com.tallatix.android.component.ad.sdk.config.TDAdvertType;
import com.tallatix.android.component.ad.sdk.config.TDBaseStatus;
import com.tallatix.android.component.ad.sdk.controller.csj.TDAbstractCsjAdvertController;
import com.tallatix.android.component.ad.sdk.controller.gdt.TDAbstractGdtAdvertController;
import com.tallatix.android.component.ad.sdk.impl.ITDBaseAdvertImpl;
import com.tallatix.android.component.ad.sdk.model.TDAdvertStrategyResponse;
import com.tallatix.android.component.ad.sdk.model.TDNativeParams;
import com.tallatix.android.component.debug.log.Logger;
import com.tallatix.xiangcunread.R;

import java.util.ArrayList;
import java.util.List;

public abstract class TDAbstractAdvertView extends TDBaseAdvertView implements NativeADUnifiedListener, TTAdNative.FeedAdListener {
    protected NativeUnifiedADData adData;
    protected TTFeedAd ttFeedAd;
    protected TDAbstractCsjAdvertController csjController;
    protected TDAbstractGdtAdvertController gdtController;
    protected AQuery mGQuery;
    protected AQuery2 mCQuery;
    /**
     * Holds per-SDK request and response state. It is created in initView and cleared on every
     * notifyChanged.
     */
    protected AdvertHelper advertWrapperMap;

    public TDAbstractAdvertView(Context context) {
        super(context);
    }

    public TDAbstractAdvertView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TDAbstractAdvertView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void initView() {
        super.initView();
        advertWrapperMap = new AdvertHelper();
        //默认父布局分配，只要改布局类型即可
        this.advertLayout = this;
    }

    /**
     * Only creates the AQuery helper bound to this view. gdtController itself must already be
     * assigned by the subclass, because showGdtAdvert calls reloadAdvert on it.
     */
    protected void initGdtController() {
        if (null == mGQuery) {
            mGQuery = new AQuery(this);
        }
    }

    protected void initCsjController() {
        if (null == mCQuery) {
            mCQuery = new AQuery2(this);
        }
    }

    /**
     * Marks the request in advertWrapperMap before the reload, so the mark exists before any
     * listener callback runs.
     */
    protected void showGdtAdvert() {
        advertWrapperMap.markGdtRequested();
        initGdtController();
        gdtController.reloadAdvert();
    }

    protected void showCsjAdvert() {
        advertWrapperMap.markCsjRequested();
        initCsjController();
        csjController.reloadAdvert();
    }

    /**
     * True only when both objects exist, the current entry is an SDK ad with SDK info, and its
     * position id equals the given one. A null position_id in the stored entry throws.
     */
    protected boolean checkSameSdkInfo(ITDBaseAdvertImpl sdkInfo) {
        return sdkInfo != null && tdAdvert != null && tdAdvert.isSdkAd() && tdAdvert.getAd_sdk() != null && tdAdvert.getAd_sdk().getPosition_id().equals(sdkInfo.getPosId());
    }


    @Override
    protected void handleAdvertResponse(TDAdvertStrategyResponse.TDAdvert data) {
        setTdAdvert(data);
        // SDK entries go to loadThirdAdvert; all other entries are rendered from their creative.
        if (data.isSdkAd()) {
            loadThirdAdvert(data);
        } else {
            showAdvert(data.getAd_creativity());
        }
    }

    protected void loadThirdAdvert(TDAdvertStrategyResponse.TDAdvert data) {
        if (data.getAd_sdk() != null) {
            // Any SDK entry that is not GDT is treated as CSJ. An entry without ad_sdk loads
            // nothing and reports nothing.
            if (data.getAd_sdk().isGdt()) {
                showGdtAdvert();
            } else {
                showCsjAdvert();
            }
        }
    }


    @Override
    public void onADLoaded(List<NativeUnifiedADData> list) {
        try {
            Logger.info("On " + getLogName() + " advert onADLoaded.");
            // The response is recorded before the checks, so an empty or failing result still
            // counts as answered.
            advertWrapperMap.onGdtResponded();
            // A null list throws here, and the catch block reports it as no ad with
            // notifyChanged(2).
            if (list.size() == 0 || null == list.get(0)) {
                Logger.info("On " + getLogName() + " advert NativeUnifiedADData, List is empty.");
                //无广告可用时
                notifyChanged(2);
                return;
            }

            // A disabled GDT slot returns without calling notifyChanged, unlike the empty case
            // above and unlike the CSJ path, which reports 2.
            if (advertWrapperMap.isGdtDisabled()) {
                return;
            }

            handleGdtAd(list);

            Logger.info("On " + getLogName() + " advert NativeUnifiedADData, List size: " + list.size());
        } catch (Exception e) {
            // Exceptions while handling the result are logged and reported as no ad.
            notifyChanged(2);
            Logger.error("load " + getLogName() + " NativeUnifiedADData advert error, the message is: " + e.getMessage());
        }
    }

    @Override
    public void onNoAD(AdError error) {
        if (error != null) {
            Logger.info("On " + getLogName() + " gdt advert onNoAD, " + error.getErrorMsg() + " " + error.getErrorCode());
        }
        // Failure here is recorded through displayFailedBehavior only; notifyChanged is not
        // called, so the status listener hears nothing on this path.
        displayFailedBehavior();
        advertWrapperMap.onGdtResponded();
    }

    @Override
    public void onError(int code, String message) {
        Logger.error("load " + getLogName() + " advert error : " + code + ", " + message);
        // Same handling as onNoAD, but the CSJ response is recorded before the failed display
        // rather than after.
        advertWrapperMap.onCsjResponded();
        displayFailedBehavior();
    }

    @Override
    public void onFeedAdLoad(List<TTFeedAd> list) {
        try {
            advertWrapperMap.onCsjResponded();
            // A disabled CSJ slot is treated like an empty list and reported with
            // notifyChanged(2).
            if (list.size() == 0 || list.get(0) == null || advertWrapperMap.isCsjDisabled()) {
                Logger.info("On " + getLogName() + " advert onFeedAdLoad, List is empty.");
                //无广告可用时
                notifyChanged(2);
                return;
            }
            Logger.info("On " + getLogName() + " advert onFeedAdLoad.");
            handleCsjAd(list);
        } catch (Exception e) {
            notifyChanged(2);
            Logger.error("load " + getLogName() + " advert error, the message is: " + e.getMessage());
        }
    }

    /**
     * Maps GDT exposure to displayBehavior, clicks to clickBehavior and ad errors to
     * displayFailedBehavior. It then reports success with notifyChanged(1) at once, before any
     * exposure has happened.
     */
    protected void registerGdt(NativeUnifiedADData adData) {
        adData.setNativeAdEventListener(new NativeADEventListener() {
            @Override
            public void onADExposed() {
                displayBehavior();
                Logger.info("On " + getLogName() + " advert onADExposed");
            }

            @Override
            public void onADStatusChanged() {

            }

            @Override
            public void onADClicked() {
                clickBehavior();
                Logger.info("On " + getLogName() + " gdt advert onADClicked");
            }

            @Override
            public void onADError(AdError error) {
                displayFailedBehavior();
                Logger.info("On " + getLogName() + " gdt advert onADError error code :" + error.getErrorCode() + "  error msg: " + error.getErrorMsg());
            }
        });

        notifyChanged(1);
    }

    /**
     * Sets the call-to-action label from the CSJ interaction type. Download and dial types get
     * fixed texts, browser and landing-page types share the default string resource, and any other
     * type hides the label. For downloads the context is handed to the SDK only when it is an
     * Activity.
     */
    protected void changeCreativeStatus(TTFeedAd ad, TextView label) {
        switch (ad.getInteractionType()) {
            case TTAdConstant.INTERACTION_TYPE_DOWNLOAD:
                if (mContext instanceof Activity) {
                    ad.setActivityForDownloadApp((Activity) mContext);
                }
                label.setText("立即下载");
                label.setVisibility(VISIBLE);
                break;
            case TTAdConstant.INTERACTION_TYPE_DIAL:
                label.setText("立即拨打");
                label.setVisibility(VISIBLE);
                break;
            case TTAdConstant.INTERACTION_TYPE_BROWSER:
            case TTAdConstant.INTERACTION_TYPE_LANDING_PAGE:
                label.setVisibility(VISIBLE);
                label.setText(AppUtils.getStringRes(R.string.advert_click_creative_def));
                break;
            default:
                label.setVisibility(GONE);
                Logger.info("On " + getLogName() + " advert 交互类型异常");
                break;
        }
        Logger.info("On " + getLogName() + " advert interaction type(%d)", ad.getInteractionType());
    }

    /**
     * App ads get the download text and all others the default string; the label's visibility is
     * left unchanged.
     */
    protected void changeGdtCreativeStatus(NativeUnifiedADData ad, TextView label) {
        if (ad.isAppAd()) {
            label.setText("立即下载");
        } else {
            label.setText(AppUtils.getStringRes(R.string.advert_click_creative_def));
        }
    }

    protected void registerCsj(TTFeedAd feedAd, View rootView) {
        // With false, the GDT logo is hidden and the CSJ logo stays opaque.
        setAdLogo(false);
        List<View> clickViews = new ArrayList<>();
        // The whole ad layout is the normal click area. When a creative button exists it becomes
        // the creative click target; otherwise adLayout fills both roles.
        clickViews.add(adLayout);

        List<View> creativeViews = new ArrayList<>();
        if (creative != null) {
            changeCreativeStatus(feedAd, creative);
            //向SDK注册可点击上报的按钮控件
            creativeViews.add(creative);
        } else {
            creativeViews.add(adLayout);
        }
        // rootView must be a ViewGroup, or the cast throws.
        feedAd.registerViewForInteraction((ViewGroup) rootView, clickViews, creativeViews, new TTNativeAd.AdInteractionListener() {
            @Override
            public void onAdClicked(View view, TTNativeAd ad) {
                Logger.info("On " + getLogName() + " advert onAdClicked");
                clickBehavior();
            }

            @Override
            public void onAdCreativeClick(View view, TTNativeAd ad) {
                Logger.info("On " + getLogName() + " advert onAdCreativeClick");
                clickBehavior();
            }

            @Override
            public void onAdShow(TTNativeAd ad) {
                Logger.info("On " + getLogName() + " advert onAdShow");
                displayBehavior();
            }
        });

        // Success is reported as soon as the views are registered; the display itself is recorded
        // later, in onAdShow.
        notifyChanged(1);
    }

    /**
     * 添加广告控件
     */
    public void addAdvertView() {
        //重新写入广告资源
        setWidgetResource(true);
        // Widget resources are written before re-adding so the attached root shows current
        // content. removeAllViews also detaches advertRoot if it already sat in advertLayout, so
        // addView does not meet an existing parent there.
        advertLayout.removeAllViews();
        advertLayout.addView(advertRoot);
    }

    /**
     * 设置不同sdk的广告logo
     */
    protected void setAdLogo(boolean isCsj) {
        // Logos are hidden through alpha, not visibility, so both keep their layout space. The GDT
        // logo always gets alpha 0, and the CSJ logo is opaque only when isCsj is false. Both ids
        // must exist in advertRoot.
        View gdtLogo = advertRoot.findViewById(R.id.advert_logo_gdt);
        View csjLogo = advertRoot.findViewById(R.id.advert_logo_csj);
        gdtLogo.setAlpha(0f);
        csjLogo.setAlpha(isCsj ? 0f : 1f);
    }

    /**
     * 重置广点通的广告信息
     */
    protected void resetNativeUnifiedADData() {
        if (null != adData) {
            // Nulling after destroy lets resume and a second destroy skip the released object.
            adData.destroy();
            adData = null;
        }
    }

    /**
     * 释放资源
     */
    protected void destroy() {
        //资源释放
        resetNativeUnifiedADData();
        resetFeed();
        //布局处理
        if (null != advertLayout && advertLayout.getChildCount() > 0) {
            advertLayout.removeAllViews();
        }
    }

    protected void resetFeed() {
        // Only the reference is dropped; no SDK release call is made for the CSJ ad.
        if (null != ttFeedAd) {
            ttFeedAd = null;
        }
    }

    protected void initExtraAdvertView() {
        initAdvertView();
    }

    /**
     * 获取广告多布局
     */
    protected abstract TDNativeParams getNativeParams();

    /**
     * 图片在左，文字在右的布局
     */
    protected TDNativeParams getLeftImgRightTextNativeParams() {
        TDNativeParams params = new TDNativeParams();
        Drawable imgDrawable = getResources().getDrawable(R.drawable.ad_type_gdt_temp);
        int width = imgDrawable.getIntrinsicWidth();
        // The left margin is 135dp minus the image width, so the image's right edge sits 135dp
        // from the left. For example, at 3x density with a 60px image, left = 405 - 60 = 345px.
        int width_temp = AppUtils.dpToPx(135) - width;
        params.width = imgDrawable.getIntrinsicWidth();
        params.height = imgDrawable.getIntrinsicHeight();

        params.bottom = AppUtils.dpToPx(10);
        params.top = 0;
        params.right = 0;
        params.left = width_temp;
        params.gravity = Gravity.BOTTOM | Gravity.LEFT;
        return params;
    }

    /**
     * 文字在上，图片在下的布局，两者间距10dp
     */
    protected TDNativeParams getImgTextNativeParams() {
        TDNativeParams params = new TDNativeParams();
        Drawable imgDrawable = getResources().getDrawable(R.drawable.ad_type_gdt_temp);

        TextPaint textPaint = advertTitle.getPaint();
        int spac = AppUtils.getScreenWidth() - AppUtils.dpToPx(30);
        // Wraps the title at screen width minus 30dp to measure its height, so advertTitle must
        // already hold its text. Example at 3x density: a 100px title gives 100 + 108 = 208px, and
        // bottom becomes 208 + 45 = 253px.
        StaticLayout layout = new StaticLayout(advertTitle.getText().toString(), textPaint, spac, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
        int height = layout.getHeight() + AppUtils.dpToPx(26 + 10);
        params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        params.bottom = height + AppUtils.dpToPx(15);
        params.right = AppUtils.dpToPx(15);
        params.width = imgDrawable.getIntrinsicWidth();
        params.height = imgDrawable.getIntrinsicHeight();
        return params;
    }

    /**
     * 文字在上，图片在下的布局，两者紧贴
     */
    protected TDNativeParams getTextImgFirstNativeParams() {
        TDNativeParams params = new TDNativeParams();
        Drawable imgDrawable = getResources().getDrawable(R.drawable.ad_type_gdt_temp);

        // Fixed offset that does not depend on the title: bottom is 26dp + 15dp = 41dp, and right
        // is 15dp.
        int height = AppUtils.dpToPx(26);
        params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        params.bottom = height + AppUtils.dpToPx(15);
        params.right = AppUtils.dpToPx(15);
        params.width = imgDrawable.getIntrinsicWidth();
        params.height = imgDrawable.getIntrinsicHeight();
        return params;
    }


    /**
     * Only the GDT ad data is resumed; the CSJ ad gets no call here.
     */
    public void resume() {
        if (null != adData) {
            adData.resume();
        }
    }

    @Override
    public void onDestroy() {
        // Releases the SDK objects and empties advertLayout, then removes this view's own
        // children, which covers the default case where advertLayout is this view.
        destroy();
        removeAllViews();
    }

    @Override
    public void notifyChanged(int type) {
        // The listener is told to close the advert whenever type is not a success according to
        // TDBaseStatus. In this class, 2 is passed on no-ad paths and 1 after registration.
        if (statusListener != null) {
            statusListener.closeAdvert(!TDBaseStatus.success(type));
        }
        // Helper state is cleared on every notification, success or failure.
        if (advertWrapperMap != null) {
            advertWrapperMap.clearWrapper();
        }
        // Only direct ads record behaviour here. A failure records a failed display and stops; a
        // success records a display unless the view type is a preload type.
        if (null != tdAdvert && tdAdvert.isDirectAd()) {
            if (TDAdvertStatus.fail(type)) {
                displayFailedBehavior();
                return;
            }
            if (TDAdvertStatus.success(type) && !TDAdvertType.isPreLoadType(getType())) {
                displayBehavior();
            }
        }
    }

    /**
     * Both getters assume tdAdvert and its ad_sdk are set, as they are after an SDK entry was
     * stored; otherwise they throw NullPointerException.
     */
    protected String getSdkAppId() {
        return tdAdvert.getAd_sdk().getMedia_id();
    }

    protected String getSdkPosId() {
        return tdAdvert.getAd_sdk().getPosition_id();
    }


    /**
     * 设置广告皮肤模式
     */
    protected abstract void setNightMode();

    /**
     * 处理穿山甲第三方广告结果
     */
    protected abstract void handleCsjAd(List<TTFeedAd> list);

    /**
     * 处理广点通第三方广告结果
     */
    protected abstract void handleGdtAd(List<NativeUnifiedADData> list);
}
