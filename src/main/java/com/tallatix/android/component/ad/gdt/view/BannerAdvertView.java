/*
 * Rotates banner adverts on the reading screen, mixing CMS image adverts with two SDK feed
 * sources. Loaded CMS rows arrive in showAdverts, and an RxJava interval timer then shows a random
 * row on each tick; when no rows exist, each tick requests an SDK ad from the source chosen by
 * useFirstSource. SDK and CMS results end in setState, which stores the AdvertState and notifies
 * the AdvertDataProvider that an attached AdvertBinder reads. The close button and SDK failures
 * both go through onAdFailed, which hides the banner and clears both held feed ads.
 */
package com.tallatix.android.component.ad.gdt.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.ThemeColors;
import com.tallatix.android.component.ad.csj.CmsAdLoader;
import com.tallatix.android.component.ad.gdt.AdvertBinder;
import com.tallatix.android.component.ad.gdt.AdvertDataProvider;
import com.tallatix.android.component.ad.gdt.AdvertState;
import com.tallatix.android.component.ad.gdt.loader.GdtNativeAdLoader;
import com.tallatix.android.component.debug.log.Logger;
import com.tallatix.android.provider.advert.Advert;
import com.tallatix.android.provider.advert.AdvertType;
import com.tallatix.android.view.reader.BookActivity;
import com.tallatix.xiangcunread.R;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class BannerAdvertView extends AbstractLocalRenderAdvertView {
    /**
     * First page position seen by onIndexChanged, -1 until then; it is never moved afterwards, so
     * source parity is always measured from that first position.
     */
    private int previousIndex = -1;
    private int currentIndex = -1;
    /**
     * Picks the SDK source for the next request: true calls requestGdtAd and false calls
     * requestCsjAd; it flips on every fallback and is recomputed on page changes.
     */
    private boolean useFirstSource = true;
    /**
     * Starts hidden; only setState changes it, and each change is pushed to gdtHelper's listeners.
     */
    private AdvertState state = AdvertState.HIDE;

    public BannerAdvertView(Context context) {
        super(context);
    }

    public BannerAdvertView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BannerAdvertView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The ad image and its close listener are set up before the loaders, and both loaders must
     * exist because requestNextAd does nothing while either is null.
     */
    @Override
    protected void initView() {
        super.initView();
        advertHelper.init();
        initAdImage();
        // 创建广点通请求对象
        createGdtQuery();
        // 创建头条请求对象
        createCsjQuery();
    }

    @Override
    public void initAdImage() {
        super.initAdImage();
        closeButton.setOnClickListener(this::onCloseClick);
        advertLayout = adView.findViewById(R.id.banner_layout);
    }

    private void onCloseClick(View view) {
        onAdFailed();
    }

    @Override
    protected void createGdtQuery() {
        super.createGdtQuery();

        gdtLoader = new GdtNativeAdLoader(this::onGdtAdResult, (Activity) mContext, this, this);
    }

    /**
     * A failed GDT load calls switchAndRefresh, which first requests from the source
     * useFirstSource currently names and only then flips the flag.
     */
    private void onGdtAdResult(boolean result) {
        if (!result) {
            switchAndRefresh();
        }
    }

    @Override
    protected void createCsjQuery() {
        super.createCsjQuery();

        csjLoader = new CmsAdLoader(this::onCmsAdResult, (Activity) mContext, this, this);
        csjLoader.prepare();
    }

    /**
     * Despite the method name, cancelGdtRequest() calls fetchAd() on gdtLoader, so a failed CSJ
     * result falls back to GDT.
     */
    private void onCmsAdResult(boolean result) {
        if (!result) {
            cancelGdtRequest();
        }
    }

    @Override
    protected void bindCsjAd(View view, TTFeedAd ad) {
        super.bindCsjAd(view, ad);
        // A bound SDK feed ad counts as shown, so SHOW is pushed to the provider; bindGdtAd below
        // does the same.
        setState(AdvertState.SHOW);
    }

    @Override
    protected void bindGdtAd(NativeUnifiedADData adData) {
        super.bindGdtAd(adData);
        setState(AdvertState.SHOW);
    }

    /**
     * Replaces the inherited initData, so no advert query starts here; loading happens through
     * bindAdvertBinder with forceRefresh or through onIndexChanged, which both call
     * super.initData.
     */
    @Override
    protected void initData() {
        this.gdtHelper = new AdvertDataProvider("BannerAdvert") {
            @Override
            public Object getData() {
                return getAdvertState();
            }

            public AdvertState getAdvertState() {
                return BannerAdvertView.this.getState();
            }
        };
    }

    @Override
    protected void showAdverts(List<Advert> list) {
        // A null or empty list still starts the timer, so its ticks fall through to SDK requests;
        // one row is shown once without rotation, and two or more rotate on the timer.
        if (list != null && list.size() > 0) {
            setListener(this::onCmsAdvertResult);
            this.advertList = list;
            if (advertList.size() > 1) {
                refreshAdvert();
            } else {
                showAdvert(list.get(randomIndex(list.size())));
            }
        } else {
            restartRefresh();
        }
    }

    /**
     * true means the CMS image loaded and its uuid matched requestKey; false, from a failed image
     * load, falls back to a GDT fetch through cancelGdtRequest.
     */
    private void onCmsAdvertResult(boolean isShow) {
        if (isShow) {
            setState(AdvertState.SHOW);
        } else {
            cancelGdtRequest();
        }
    }

    private void restartRefresh() {
        refreshAdvert();
    }

    /**
     * With forceRefresh the parent's initData runs directly, skipping this class's override that
     * only rebuilds gdtHelper.
     */
    public void bindAdvertBinder(AdvertBinder binder, boolean forceRefresh, int refreshType) {
        binder.attach(gdtHelper);
        // 当需重新请求数据时，强制刷新
        if (forceRefresh) {
            super.initData();
        }
    }

    public void cancelGdtRequest() {
        if (gdtLoader != null) {
            gdtLoader.fetchAd();
        }
    }

    /**
     * Throttled by shouldRequest. Example: a first position of 3 sets previousIndex to 3; a later
     * position of 6 gives |6 - 3| % 2 = 1, so useFirstSource becomes false and CSJ is asked next,
     * while position 7 gives 4 % 2 = 0 and GDT.
     */
    public void onIndexChanged(int position) {
        if (shouldRequest()) {
            lastRequestTime = AppUtils.getCurrentTimeMillis();
            if (previousIndex == -1) {
                previousIndex = position;
            } else {
                useFirstSource = Math.abs(position - previousIndex) % 2 == 0;
            }
            currentIndex = position;
            super.initData();
        }
    }

    /**
     * With CMS rows loaded the current view is only redrawn; otherwise just the theme and
     * background are reapplied, without re-inflating the ad image.
     */
    public void refreshAdView() {
        if (hasAdverts()) {
            advertView.invalidate();
        } else {
            setAdShown(false);
        }
    }

    @Override
    public void setAdShown(boolean isNeedRequestAd) {
        // The context must be a BookActivity or this cast throws ClassCastException.
        BookActivity activity = (BookActivity) getContext();
        int theme;
        // Night mode forces theme row 6 over the saved theme; the chosen index drives applyTheme
        // and supplies the background from column 0 of that ThemeColors row.
        if (activity.getSettingInfo().isNightMode()) {
            theme = 6;
        } else {
            theme = activity.getSettingInfo().getTheme();
        }
        if (isNeedRequestAd) {
            initAdImage();
        }
        applyTheme(theme);
        adView.setBackgroundColor(ThemeColors.THEME_COLORS[theme][0]);
    }

    @Override
    protected AdLayoutSpec createLayoutSpec() {
        AdLayoutSpec info = new AdLayoutSpec();

        Drawable drawable = getResources().getDrawable(R.drawable.ad_type_gdt_temp);

        int drawableWidth =  drawable.getIntrinsicWidth();
        int maxWidth = AppUtils.dpToPx(60.0F);
        // The right edge of the badge always lands 70dp from the left: if dpToPx(60) is 120,
        // dpToPx(10) is 20 and the drawable is 80 px wide, marginLeft = 120 - 80 + 20 = 60.
        int marginLeft = maxWidth - drawableWidth + AppUtils.dpToPx(10.0F);

        info.width = drawable.getIntrinsicWidth();
        info.height = drawable.getIntrinsicHeight();
        info.marginTop = 0;
        info.marginRight = 0;
        info.marginLeft = marginLeft;
        info.marginBottom = AppUtils.dpToPx(5.0F);
        info.gravity = Gravity.BOTTOM | Gravity.LEFT;
        return info;
    }

    private void startIntervalTimer() {
        // Observable.interval emits at once and then every getRefreshInterval() seconds on an
        // RxJava background scheduler, which is why each tick posts its work to container's UI
        // thread.
        adTask = Observable.interval(0L, getRefreshInterval(), TimeUnit.SECONDS)
                .doOnNext((Consumer<Long>) this::onIntervalTick)
                .subscribe();
    }

    private void onIntervalTick(Long count) throws Exception {
        if (hasAdverts() && advertList != null && advertList.size() > 0) {
            container.post(this::showNextAdvert);
        } else {
            container.post(this::switchAndRefresh);
        }
    }

    private void showNextAdvert() {
        showAdvert(advertList.get(randomIndex(advertList.size())));
    }

    /**
     * The flag flips even when requestNextAd returned early because a request was in flight.
     */
    private void switchAndRefresh() {
        requestNextAd();

        useFirstSource = !useFirstSource;
    }

    public void requestNextAd() {
        if (gdtLoader != null && csjLoader != null) {
            // 若请求中，则不走轮播刷新
            if (advertHelper.isRequesting()) {
                Logger.info("On banner advert has request, so return.");
                return;
            }

            if (useFirstSource) {
                requestGdtAd();
            } else {
                requestCsjAd();
            }
        }
    }

    public int getRefreshInterval() {
        // Seconds between ticks; 45 is kept whenever reading the ad config throws.
        int interval = 45;
        try {
            interval = ApplicationData.instance.getAdConfig().getBannerInterval();
        } catch (Exception e) {
            Logger.error("Banner ad get interval error, the msg: " + e.getMessage());
        }
        return interval;
    }

    /**
     * Rotation restarts only if showAdverts has already stored a list; a view that never received
     * rows stays idle.
     */
    public void restart() {
        super.resetState();
        if (advertList != null) {
            refreshAdvert();
        }
    }

    private void refreshAdvert() {
        // The old interval goes through cancelTask before adTask is replaced by a new
        // subscription.
        cancelTask();
        startIntervalTimer();
    }

    @Override
    public void onAdFailed() {
        setState(AdvertState.HIDE);

        clearFeedAd();
        clearGdtAd();
    }

    /**
     * Every call, even with an unchanged value, notifies gdtHelper, so initData must have created
     * it before any state change.
     */
    private void setState(AdvertState state) {
        this.state = state;
        gdtHelper.notifyChanged();
    }

    private AdvertState getState() {
        return state;
    }

    @Override
    public int getAdvertType() {
        return AdvertType.getCode(AdvertType.BANNER);
    }

    @Override
    public View createView() {
        return LayoutInflater.from(mContext).inflate(R.layout.view_banner_advert, null, false);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_banner_native_advert;
    }

    @Override
    protected String getAdPosition() {
        return "banner";
    }

    @Override
    public void setClosed(boolean close) {

    }

    @Override
    public String getPlacementId() {
        return "GDT_BANNER_POS_ID";
    }
}
