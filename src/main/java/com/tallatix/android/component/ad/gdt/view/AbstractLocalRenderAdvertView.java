/*
 * Shows one natively rendered advert from either of two SDK sources: a GDT unified native ad,
 * delivered through the NativeADUnifiedListener callbacks, or a CSJ feed ad, delivered through the
 * TTAdNative.FeedAdListener callbacks. Requests go out once per source through advertHelper's
 * requested flags. Each load callback records the response, keeps only the first item, attaches a
 * freshly bound layout through showAdView, and fills title, description, image and click areas in
 * bindGdtAd or bindCsjAd. SDK errors and empty results end in onAdFailed, an empty hook here.
 * Subclasses supply the layout id, the GDT layout spec, the position label, setAdShown and
 * advertLayout, which the base never assigns but both bind paths register as clickable.
 */
package com.tallatix.android.component.ad.gdt.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import io.reactivex.disposables.Disposable;
import com.androidquery.callback.AQuery2;
import com.androidquery.callback.ImageOptions;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.util.AdError;
import com.tallatix.android.component.ad.gdt.AdvertDataProvider;
import com.tallatix.android.component.ad.gdt.loader.GdtAdLoader;
import com.tallatix.android.component.ad.loader.AdLoader;
import com.tallatix.android.component.debug.log.Logger;
import com.tallatix.android.provider.advert.Advert;
import com.tallatix.xiangcunread.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地渲染的广告展示控件，支持广点通与穿山甲。
 */
public abstract class AbstractLocalRenderAdvertView extends LoadAdvertView implements TTAdNative.FeedAdListener, NativeADUnifiedListener {

    /**
     * 广告来源标志：穿山甲、两者混合或广点通。
     */
    protected static class AdStateFlags {

        /**
         * Setters only switch a flag on and nothing clears it, so any combination can be recorded;
         * the reader of the flags decides which one wins.
         */
        private boolean mixed;
        private boolean csj;
        private boolean gdt;

        public void setMixed() {
            mixed = true;
        }

        public void setCsj() {
            csj = true;
        }

        public void setGdt() {
            gdt = true;
        }

        public boolean isMixed() {
            return mixed;
        }

        public boolean isCsj() {
            return csj;
        }

        public boolean isGdt() {
            return gdt;
        }

    }

    /**
     * Size, margins and gravity turned into the FrameLayout params handed to the GDT SDK with the
     * native container; subclasses fill it in pixels.
     */
    protected static class AdLayoutSpec {
        public int width;
        public int height;
        public int marginTop;
        public int marginLeft;
        public int marginRight;
        public int marginBottom;
        public int gravity;
    }

    protected AQuery2 csjQuery;
    /**
     * Current CSJ ad; replaced on each feed load and dropped by clearFeedAd.
     */
    protected TTFeedAd ttFeedAd;
    protected List<Advert> advertList;
    protected com.androidquery.AQuery gdtQuery;
    /**
     * Disposed by cancelTask; nothing in this class assigns it.
     */
    protected Disposable adTask;
    protected View adView;
    protected NativeAdContainer nativeAdContainer;
    protected TextView descText;
    protected TextView titleText;
    protected TextView wordText;
    protected ImageView imageView;
    protected GdtAdLoader gdtLoader;
    protected AdLoader csjLoader;
    protected AdvertDataProvider gdtHelper;
    /**
     * Current GDT ad; destroyed and nulled before a new one is stored, so destroy is never called
     * twice on the same object.
     */
    protected NativeUnifiedADData nativeAdData;
    protected ImageView closeButton;
    protected TextView creativeText;
    /**
     * Never assigned here, yet both bind paths add it to the clickable views, so a subclass sets
     * it once adView has been inflated.
     */
    protected View advertLayout;
    protected View maskView;

    public AbstractLocalRenderAdvertView(Context context) {
        super(context);
    }

    public AbstractLocalRenderAdvertView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbstractLocalRenderAdvertView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initView() {
        super.initView();
        // The view itself hosts the inflated ad until a subclass points container elsewhere;
        // showAdView and the clear routines act on whatever container holds.
        container = this;
    }

    protected void bindViews() {
        // Inflated without attaching: showAdView adds it later. Each call builds a new tree and
        // replaces every child reference below, so references taken from an earlier tree go stale.
        adView = LayoutInflater.from(mContext).inflate(getLayoutId(), this, false);
        nativeAdContainer = adView.findViewById(R.id.native_ad_container);
        descText = adView.findViewById(R.id.tv_native_ad_desc);
        creativeText = adView.findViewById(R.id.advert_creative);
        titleText = adView.findViewById(R.id.tv_native_ad_title);
        wordText = adView.findViewById(R.id.tv_advert_word);
        maskView = adView.findViewById(R.id.advert_mask);
        imageView = adView.findViewById(R.id.advert_img);
        closeButton = adView.findViewById(R.id.advert_close);
    }

    protected abstract int getLayoutId();

    protected void setLogoVisibility(boolean isLogoGdt) {
        View gdtLogo = adView.findViewById(R.id.advert_logo_gdt);
        View csjLogo = adView.findViewById(R.id.advert_logo_csj);
        // Alpha rather than visibility keeps both logos taking up layout space.
        gdtLogo.setAlpha(0);

        // The CSJ logo is opaque only when the argument is false, which is what bindCsjAd passes.
        csjLogo.setAlpha(isLogoGdt ? 0 : 1);
    }

    public void showAdView() {
        // The subclass hook runs before the add, so if it re-inflates adView, the new tree is the
        // one attached; removeAllViews keeps at most one ad tree in the container.
        setAdShown(true);
        container.removeAllViews();
        container.addView(adView);
    }

    protected void initAdImage() {
        bindViews();
    }

    protected void createGdtQuery() {
        gdtQuery = new com.androidquery.AQuery(this);
    }

    protected void createCsjQuery() {
        csjQuery = new AQuery2(this);
    }

    protected abstract void setAdShown(boolean shown);

    /**
     * 请求广点通广告
     */
    protected void requestGdtAd() {
        // The flag is marked before fetching, so repeated calls issue no second request until
        // advertHelper resets it.
        if (!advertHelper.isGdtRequested()) {
            advertHelper.markGdtRequested();
            gdtLoader.fetchAd();
        }
    }

    /**
     * 请求穿山甲广告
     */
    protected void requestCsjAd() {
        if (!advertHelper.isCsjRequested()) {
            advertHelper.markCsjRequested();
            csjLoader.requestAd();
        }
    }

    /**
     * 广点通有广告返回时调用
     */
    @Override
    public void onADLoaded(List<NativeUnifiedADData> adList) {
        try {
            Logger.info("On " + getAdPosition() + " advert onADLoaded.");
            // The response is recorded before the list is inspected, so the in-flight state ends
            // even when the result is unusable.
            advertHelper.onGdtResponded();
            // Only the first element is used. An empty list or a null head counts as a failure; a
            // null list throws and is treated as a failure below.
            if (adList.isEmpty() || adList.get(0) == null) {
                Logger.info("On " + getAdPosition() + " advert NativeUnifiedADData, List is empty.");
                onAdFailed();
            } else {
                // When GDT is disabled the result is discarded silently: no failure hook runs and
                // any previously shown ad stays.
                if (advertHelper.isGdtDisabled()) {
                    return;
                }

                // 停止上次负载的广告
                clearGdtAd();
                nativeAdData = adList.get(0);
                // 绑定广告数据到View上
                bindGdtAd(nativeAdData);

                Logger.info("On " + getAdPosition() + " advert NativeUnifiedADData, List size: " + adList.size());
            }
        } catch (Exception e) {
            // Errors here are logged and onAdFailed is called, as on the csj path.
            onAdFailed();
            Logger.error("load " + getAdPosition() + " NativeUnifiedADData advert error, the message is: " + e.getMessage());
        }
    }

    @Override
    public void onNoAD(AdError adError) {
        if (adError != null) {
            Logger.info("On " + getAdPosition() + " gdt advert onNoAD, " + adError.getErrorMsg() + " " + adError.getErrorCode());
        }
        // The 1 matches every other GDT callback's report calls, while the CSJ paths pass 2.
        reportNoAd(1);
        advertHelper.onGdtResponded();
        onAdFailed();
    }

    @Override
    public void onError(int code, String message) {
        Logger.error("load " + getAdPosition() + " advert error : " + code + ", " + message);
        // This is the CSJ error callback, so it closes the CSJ request, not the GDT one.
        advertHelper.onCsjResponded();
        reportNoAd(2);
        onAdFailed();
    }

    @Override
    public void onFeedAdLoad(List<TTFeedAd> ads) {
        try {
            advertHelper.onCsjResponded();
            // Only the first ad is used. An empty or null list throws and lands in the catch.
            // Unlike the GDT path, a disabled CSJ source also counts as a failure.
            if (ads.get(0) == null || advertHelper.isCsjDisabled()) {
                onAdFailed();
                return;
            }


            Logger.info("On " + getAdPosition() + " advert onFeedAdLoad.");
            // The layout is attached, and possibly re-inflated, before binding so the texts and
            // listeners go onto the views actually on screen; clearFeedAd only drops the old
            // reference.
            showAdView();
            clearFeedAd();
            ttFeedAd = ads.get(0);
            bindCsjAd(advertLayout, ttFeedAd);
        } catch (Exception e) {
            onAdFailed();
            Logger.error("load " + getAdPosition() + " advert error, the message is: " + e.getMessage());
        }
    }

    /**
     * 绑定广点通广告数据
     *
     * @param adData 广点通广告数据
     */
    protected void bindGdtAd(NativeUnifiedADData adData) {
        // The spec is taken before showAdView so subclass sizing does not depend on the
        // re-inflated tree.
        AdLayoutSpec layoutSpec = createLayoutSpec();

        showAdView();
        gdtQuery.id(imageView).image(adData.getImgUrl()); // 异步加载图片
        gdtQuery.id(titleText).text(adData.getTitle());
        gdtQuery.id(descText).text(adData.getDesc());
        // Called after the description text is set, so a subclass hook can measure it.
        onInteractionChanged(1);

        // register clickable Views
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(advertLayout);
        setLogoVisibility(true);

        // The WRAP_CONTENT values are overwritten at once by the spec's width and height.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.width = layoutSpec.width;
        layoutParams.height = layoutSpec.height;
        layoutParams.gravity = layoutSpec.gravity;
        layoutParams.setMargins(layoutSpec.marginLeft, layoutSpec.marginTop, layoutSpec.marginRight, layoutSpec.marginBottom);


        adData.bindAdToView(getContext(), nativeAdContainer, layoutParams, clickableViews);
        // Exposure, click and error are reported with source 1; status changes are ignored.
        adData.setNativeAdEventListener(new NativeADEventListener() {
            @Override
            public void onADExposed() {
                reportRender(1);
                Logger.info("On " + getAdPosition() + " advert onADExposed");
            }

            @Override
            public void onADStatusChanged() {
            }

            @Override
            public void onADClicked() {
                reportClick(1);
                Logger.info("On " + getAdPosition() + " gdt advert onADClicked");
            }

            @Override
            public void onADError(AdError adError) {
                reportNoAd(1);
                Logger.info("On " + getAdPosition() + " gdt advert onADError error code :" + adError.getErrorCode() + "  error msg: " + adError.getErrorMsg());
            }
        });
    }

    /**
     * Hook called with 1 after a GDT bind and 2 after a CSJ bind; no-op by default.
     */
    protected void onInteractionChanged(int interactionType) {
    }

    protected abstract AdLayoutSpec createLayoutSpec();

    /**
     * Maps the SDK interaction type to a call-to-action label: 5 is call, 2 or 3 is view details,
     * 4 is download, and also hands over the Activity the download needs when mContext is one. Any
     * other value hides the label.
     */
    private void setInteractionText(TTFeedAd ttFeedAd, TextView creativeText) {
        switch (ttFeedAd.getInteractionType()) {
            case 5:
                creativeText.setText("立即拨打");
                creativeText.setVisibility(VISIBLE);
                break;
            case 2:
            case 3:
                creativeText.setVisibility(VISIBLE);
                creativeText.setText("查看详情");
                break;
            case 4:
                if (mContext instanceof Activity) {
                    ttFeedAd.setActivityForDownloadApp((Activity) mContext);
                }
                creativeText.setText("立即下载");
                creativeText.setVisibility(VISIBLE);
                break;
            default:
                creativeText.setVisibility(GONE);
                Logger.info("On " + getAdPosition() + " advert 交互类型异常");
        }
        Logger.info("On " + getAdPosition() + " advert interaction type(%d)", ttFeedAd.getInteractionType());
    }

    /**
     * 绑定穿山甲广告数据
     *
     * @param view     穿山甲广告父view
     * @param ttFeedAd 穿山甲广告数据
     */
    protected void bindCsjAd(final View view, final TTFeedAd ttFeedAd) {
        csjQuery.id(titleText).text(ttFeedAd.getTitle());
        csjQuery.id(descText).text(ttFeedAd.getDescription());
        // Only the first image is used, and only if it is valid; otherwise imageView keeps
        // whatever the layout gave it.
        if (ttFeedAd.getImageList() != null && !ttFeedAd.getImageList().isEmpty()) {
            Logger.info("On " + getAdPosition() + " advert getImageMode(%d)", ttFeedAd.getImageMode());
            TTImage image = ttFeedAd.getImageList().get(0);
            if (image != null && image.isValid()) {
                ImageOptions options = new ImageOptions();
                csjQuery.id(imageView).image(image.getImageUrl(), options);
            }
        }
        setLogoVisibility(false);
        onInteractionChanged(2);

        List<View> clickViewList = new ArrayList<>();
        clickViewList.add(advertLayout);
        List<View> creativeViewList = new ArrayList<>();
        // Without a creative label in the layout, the whole advertLayout doubles as the creative
        // area, so it appears in both lists.
        if (creativeText != null) {
            setInteractionText(ttFeedAd, creativeText);
            creativeViewList.add(creativeText);
        } else {
            creativeViewList.add(advertLayout);
        }

        // The cast requires a ViewGroup; onFeedAdLoad passes advertLayout, and a failed cast is
        // caught there as a load failure.
        ttFeedAd.registerViewForInteraction((ViewGroup) view, clickViewList, creativeViewList, new TTNativeAd.AdInteractionListener() {
            @Override
            public void onAdClicked(View view, TTNativeAd ad) {
                Logger.info("On " + getAdPosition() + " advert onAdClicked");
                reportClick(2);
            }

            @Override
            public void onAdCreativeClick(View view, TTNativeAd ad) {
                Logger.info("On " + getAdPosition() + " advert onAdCreativeClick");
                reportClick(2);
            }

            @Override
            public void onAdShow(TTNativeAd ad) {
                Logger.info("On " + getAdPosition() + " advert onAdShow");
                reportRender(2);
            }
        });
    }

    /**
     * Hook run on every failure path and from releaseAds; empty here.
     */
    protected void onAdFailed() {
    }


    protected void applyTheme(int theme) {
        int titleColor;
        int descColor;
        int wordColor;
        int wordBackground;
        int drawable;
        // Theme 6 picks the night colours, drawables and visible mask; every other value uses the
        // day set.
        if (theme == 6) {
            titleColor = R.color.advert_night_banner_title;
            descColor = R.color.advert_night_banner_desc;
            wordColor = R.color.advert_night_ad;
            wordBackground = R.drawable.shape_advert_night_shadow;
            drawable = R.drawable.icon_advert_close_night;

        } else {
            titleColor = R.color.comm_text_h2_color;
            descColor = R.color.comm_text_h1_color;
            wordColor = R.color.white;
            wordBackground = R.drawable.shape_advert_shadow;
            drawable = R.drawable.icon_advert_close;
        }
        titleText.setTextColor(getResources().getColor(titleColor));
        descText.setTextColor(getResources().getColor(descColor));
        wordText.setTextColor(getResources().getColor(wordColor));
        wordText.setBackground(getResources().getDrawable(wordBackground));
        maskView.setVisibility(theme == 6 ? VISIBLE : GONE);
        closeButton.setImageResource(drawable);
    }

    /**
     * Same teardown as clearGdtAd; subclasses may extend this one.
     */
    protected void destroyGdtAd() {
        if (nativeAdData != null) {
            nativeAdData.destroy();
            nativeAdData = null;
        }
    }

    /**
     * 恢复广点通广告
     */
    public void resumeGdtAd() {
        if (nativeAdData != null) {
            nativeAdData.resume();
        }
    }

    /**
     * 释放广告
     */
    public void releaseAds() {
        // Teardown first, then the failure hook, then mContext is nulled, after which inflating
        // views or casting the context has nothing to work with.
        destroyGdtAd();
        cancelTask();
        onAdFailed();
        mContext = null;
    }

    /**
     * 取消任务
     */
    public void cancelTask() {
        // A task that is already disposed keeps its reference here.
        if (adTask != null && !adTask.isDisposed()) {
            adTask.dispose();
            adTask = null;
        }
    }

    protected abstract String getAdPosition();

    protected void clearFeedAd() {
        // Only drops the reference; the CSJ ad gets no teardown call.
        if (ttFeedAd != null) {
            ttFeedAd = null;
        }
    }

    protected void clearGdtAd() {
        if (nativeAdData != null) {
            nativeAdData.destroy();
            nativeAdData = null;
        }
    }
}
