/*
 * Reader-page chapter advert built on the local-render base. initData wires the continue and close
 * controls to reloadAd, inflates the native layout, lets the subclass flags choose CSJ, mixed or
 * GDT in advertHelper, and creates loaders only for enabled sources. loadAd reads local adverts
 * from the database when none are cached; otherwise it sends at most one pending request, CSJ
 * before GDT, and only then falls through to showAdverts. That method shows a random configured
 * advert or falls back to an SDK ad. Every reload or failure passes through onAdFailed, which
 * tears down both SDK ads and resets advertHelper's loading state, and the theme comes from the
 * hosting BookActivity's settings.
 */
package com.tallatix.android.component.ad.gdt.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qq.e.comm.util.AdError;
import com.tallatix.android.common.database.ormlite.dao.AdvertDao;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.ThemeColors;
import com.tallatix.android.component.ad.base.AdView;
import com.tallatix.android.component.ad.gdt.AdvertDataProvider;
import com.tallatix.android.component.ad.gdt.GdtAdListener;
import com.tallatix.android.component.ad.gdt.loader.GdtFeedAdLoader;
import com.tallatix.android.component.ad.loader.CsjAdLoader;
import com.tallatix.android.component.debug.log.Logger;
import com.tallatix.android.provider.advert.Advert;
import com.tallatix.android.view.reader.BookActivity;
import com.tallatix.xiangcunread.R;

import java.util.List;
import java.util.UUID;

/**
 * 阅读页广告展示控件
 */
public abstract class AbstractReadAdvertView extends AbstractLocalRenderAdvertView implements AdView {

    protected boolean loading;
    protected TextView flipFreeView;
    protected AdvertDataProvider adapter;
    /**
     * Set through the listener installed in showRandomAdvert and cleared by onAdFailed; while
     * true, no other configured advert is picked.
     */
    protected boolean adShown = false;
    protected TextView chapterTitleView;

    private TextView adContinueText;
    private AdvertDao advertDbHelper;

    public AbstractReadAdvertView(Context context) {
        super(context);
    }

    public AbstractReadAdvertView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbstractReadAdvertView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initView() {
        super.initView();
        setLayoutParams(params);
        // applyTheme paints mRoot's background, so it has to exist before any theme is applied.
        mRoot = LayoutInflater.from(mContext).inflate(R.layout.view_chapter_advert_layout, null, false);
    }

    @Override
    protected void initData() {
        // Moves the host from the view itself to the chapter advert area, so showing and clearing
        // touch only that area.
        container = findViewById(R.id.chapter_advert);
        chapterTitleView = findViewById(R.id.chapter_title);
        flipFreeView = (TextView) findView(R.id.advert_flip_free);
        adContinueText = (TextView) findView(R.id.ad_continue);

        findViewById(R.id.chapter_continue).setOnClickListener(v -> {
            reloadAd(false);
        });
        findViewById(R.id.chapter_advert).setOnClickListener(v -> reloadAd(false));

        // The layout is inflated first, then the settings, then the source selection, which is
        // written before the enabled checks below read advertHelper.
        initAdImage();
        initAdSettings();
        updateAdStatus();

        // Each SDK's query object and loader are created only when that source is enabled.
        if (advertHelper.isGdtEnabled()) {
            advertHelper.selectGdt();
            createGdtQuery();
        }

        if (advertHelper.isCsjEnabled()) {
            createCsjQuery();
        }
    }


    @Override
    protected int getLayoutId() {
        return R.layout.view_chapter_native_advert;
    }

    protected abstract void initAdSettings();

    @Override
    public void initAdImage() {
        // Called again by setAdShown, so every show re-inflates the tree and rewires the close
        // button and advertLayout from it.
        super.initAdImage();
        closeButton.setOnClickListener(view -> reloadAd(false));
        advertLayout = adView.findViewById(R.id.advert_layout);
    }

    public void attachListener(GdtAdListener listener) {
        // The listener is attached to the adapter before loading starts.
        listener.attach(adapter);
        loadAd();
    }


    private void updateAdStatus() {
        AdStateFlags adStateFlags = createStateFlags();
        // Csj takes precedence over mixed; with neither set, gdt is used.
        if (adStateFlags.isCsj()) {
            advertHelper.useCsj();
        } else if (adStateFlags.isMixed()) {
            advertHelper.useMixed();
        } else {
            advertHelper.useGdt();
        }
    }

    @Override
    public void setClosed(boolean closed) {

    }

    @Override
    protected void createGdtQuery() {
        super.createGdtQuery();
        // mContext must be an Activity or the cast throws; this view serves as both listeners and
        // the callback does nothing.
        gdtLoader = new GdtFeedAdLoader(AbstractReadAdvertView::onGdtAdCallback, (Activity) mContext, this, this);
    }

    @Override
    protected void createCsjQuery() {
        super.createCsjQuery();
        csjLoader = new CsjAdLoader(AbstractReadAdvertView::onCsjAdCallback, (Activity) mContext, this, getUnitId(), this);
        // The CSJ loader is prepared as soon as it is built.
        csjLoader.prepare();
    }

    @Override
    protected AdLayoutSpec createLayoutSpec() {
        // The GDT container takes the intrinsic size of the ad_type_gdt_temp drawable and sits
        // bottom-right, 15 dp from the right and 45 dp from the bottom.
        Drawable closeDrawable = getResources().getDrawable(R.drawable.ad_type_gdt_temp);
        int marginBottom = AppUtils.dpToPx(45);
        AdLayoutSpec layoutSpec = new AdLayoutSpec();
        layoutSpec.width = closeDrawable.getIntrinsicWidth();
        layoutSpec.height = closeDrawable.getIntrinsicHeight();
        layoutSpec.marginTop = 0;
        layoutSpec.marginLeft = 0;
        layoutSpec.marginRight = AppUtils.dpToPx(15);
        layoutSpec.marginBottom = marginBottom;
        layoutSpec.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        return layoutSpec;
    }

    @Override
    protected void onInteractionChanged(int interactionType) {

        // Places the night mask below the description. The text is wrapped to screen width minus
        // 70 dp minus the close icon width, and the mask's top margin is text height plus 15 dp
        // plus icon height. For example, a 1080 px screen where 70 dp is 210 px and a 48 px icon
        // gives a 822 px wrap width. Any exception leaves the mask where it was.
        try {
            if (adView != null) {
                Drawable closeDrawable = getResources().getDrawable(R.drawable.icon_advert_close_night);
                TextPaint textPaint = descText.getPaint();
                int statusBarMargin = AppUtils.dpToPx(70);

                int maxContentWidth = (AppUtils.getScreenWidth() - statusBarMargin) - closeDrawable.getIntrinsicWidth();
                StaticLayout st = new StaticLayout(descText.getText().toString(), textPaint, maxContentWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F,
                        0.0F, true);
                int height = st.getHeight() + AppUtils.dpToPx(15) + closeDrawable.getIntrinsicHeight();
                FrameLayout.LayoutParams maskView1 = (FrameLayout.LayoutParams) maskView.getLayoutParams();
                maskView1.topMargin = height;

                maskView.setLayoutParams(maskView1);
            }
        } catch (Exception e) {

        }
    }

    private static void onGdtAdCallback(boolean isAdSdkError) {

    }

    private static void onCsjAdCallback(boolean isAdSdkError) {

    }

    protected abstract AdStateFlags createStateFlags();

    @Override
    protected abstract String getAdPosition();

    @Override
    protected void showAdverts(List<Advert> adverts) {
        // A null or empty list is not an error; it hands over to the SDK fallback.
        if (adverts != null && adverts.size() > 0) {
            showRandomAdvert(adverts);
        } else {
            showFallback();
        }
    }

    private void showRandomAdvert(List<Advert> adverts) {
        // While an advert counts as shown, a refresh keeps it instead of picking again.
        if (!adShown) {
            setListener(this::setAdShownFlag);

            // 支持多个广告，随机取一个
            Advert adData = adverts.get(randomIndex(adverts.size()));
            // A fresh UUID per display becomes the request key, so each pick is tracked on its
            // own.
            adData.uuid = UUID.randomUUID().toString();
            requestKey = adData.uuid;
            showAdvert(adData);
        }
    }

    private void setAdShownFlag(boolean isAdSdkError) {
        // adShown takes whatever boolean the listener reports.
        adShown = isAdSdkError;
    }

    protected void showFallback() {
        // In mixed mode GDT is used when advertHelper has it; otherwise GDT is used when enabled.
        // In both cases CSJ is the remaining choice.
        if (advertHelper.isMixedEnabled()) {
            if (advertHelper.hasGdt()) {
                loadGdtAd();
            } else {
                loadCsjAd();
            }
        } else {
            if (advertHelper.isGdtEnabled()) {
                loadGdtAd();
            } else {
                loadCsjAd();
            }
        }
    }

    @Override
    protected void setAdShown(boolean shown) {
        // The argument is ignored: each show re-inflates the layout and reapplies the current
        // theme.
        initAdImage();
        applyTheme(getThemeMode());
    }

    public void refreshAd(int theme) {
        refreshAdWithState(theme, true);
    }

    public void refreshAdWithState(int theme, boolean loading) {
        this.loading = loading;
        applyTheme(theme);
        showAdverts(getAdverts());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch that reaches this view, so it is not passed back up to ancestors.
        return true;
    }

    public boolean hasAdLoaded() {
        // Either SDK ad held, or configured adverts present with one marked shown.
        return ttFeedAd != null || nativeAdData != null || (hasAdverts() && adShown);
    }

    public void loadAd() {
        // No cached list means local adverts are read first. After that, each enabled source is
        // requested at most once until the flags reset, CSJ before GDT, and only when both are
        // done are the configured adverts shown.
        if (getAdverts() == null) {
            loadLocalAd();
        } else {
            if (advertHelper.isRequesting()) {
                Logger.info("On " + getAdPosition() + " advert has request, so return.");
                return;
            }

            if (advertHelper.isCsjEnabled() && !advertHelper.isCsjRequested()) {
                loadCsjAd();
                return;
            }

            if (advertHelper.isGdtEnabled() && !advertHelper.isGdtRequested()) {
                loadGdtAd();
                return;
            }

            showAdverts(getAdverts());
        }
    }

    private int getThemeMode() {
        BookActivity activity = (BookActivity) getContext();
        // The context must be a BookActivity; night mode maps to 6, the night branch of
        // applyTheme.
        return activity.getSettingInfo().isNightMode() ? 6 : activity.getSettingInfo().getTheme();
    }

    protected void loadGdtAd() {
        advertHelper.selectGdt();
        // An ad already held only gets the theme reapplied; once requested and still empty,
        // nothing happens.
        if (nativeAdData != null) {
            applyTheme(getThemeMode());
        } else {
            if (!advertHelper.isGdtRequested()) {
                advertHelper.markGdtRequested();
                gdtLoader.fetchAd();
                return;
            }
        }
    }

    protected void loadCsjAd() {
        advertHelper.selectCsj();
        if (ttFeedAd != null) {
            applyTheme(getThemeMode());
        } else {
            if (!advertHelper.isCsjRequested()) {
                advertHelper.markCsjRequested();
                csjLoader.requestAd();
                return;
            }
        }
    }

    protected void loadLocalAd() {
        if (isLoaderStarted()) {
            // Reads stored adverts of this view's type and shows them, which falls back to an SDK
            // ad when none exist.
            showAdverts(Advert.from(getDbHelper().queryByType(getAdvertType())));
        } else {
            // Until the advert loader has started, the base initialisation starts it instead.
            super.initData();
        }
    }

    private AdvertDao getDbHelper() {
        // Created on first use.
        if (advertDbHelper == null) {
            advertDbHelper = new AdvertDao();
        }
        return advertDbHelper;
    }

    public void reloadAd(boolean is) {
        // Always notifies the adapter.
        updateAdState(is, true);
    }

    public void updateAdState(boolean is, boolean refresh) {
        loading = is;
        if (refresh) {
            adapter.notifyChanged();
        }
        // Loading flags are reset and both SDK ads torn down before showing again, and since
        // onAdFailed clears adShown, a new random advert can be picked.
        resetAdLoading();

        onAdFailed();

        showAdverts(getAdverts());
    }

    public void resetAdLoading() {

        advertHelper.resetLoading();
    }

    @Override
    protected void applyTheme(int theme) {
        super.applyTheme(theme);
        // theme indexes ThemeColors.COLORS directly, so it has to fall within that table; column 1
        // is the text colour and column 0 the background.
        int adTextColor = ThemeColors.COLORS[theme][1];
        int bannerColor = R.color.white;
        int titleColor = R.color.white;
        switch (theme) {
            case 6:
                bannerColor = R.color.advert_night_root_bg;
                titleColor = R.color.advert_night_title;
                mRoot.setBackgroundColor(ThemeColors.COLORS[theme][0]);
                break;
            case 1:
            case 2:
            case 3:
                // Themes 1 to 3 treat column 0 as a resource id, the others as a colour value.
                mRoot.setBackgroundResource(ThemeColors.COLORS[theme][0]);
                break;
            default:
                mRoot.setBackgroundColor(ThemeColors.COLORS[theme][0]);
                break;
        }
        advertLayout.setBackgroundColor(getResources().getColor(bannerColor));
        chapterTitleView.setTextColor(adTextColor);
        flipFreeView.setTextColor(adTextColor);
        adContinueText.setTextColor(getResources().getColor(titleColor));
    }

    @Override
    public void onAdFailed() {
        // destroyGdtAd already nulls the GDT ad, so the later clearGdtAd finds nothing; the
        // container is emptied, advertHelper's loading state is reset and adShown is cleared.
        destroyGdtAd();
        clearAdContainer();
        advertHelper.resetLoading();

        clearFeedAd();

        clearGdtAd();

        adShown = false;
    }

    private void clearAdContainer() {
        if (container != null) {
            container.removeAllViews();
        }
    }

    @Override
    public void releaseAds() {
        // Unlike the base, this keeps mContext and does not cancel the task or run onAdFailed, so
        // the view can load again; container must be non-null.
        destroyGdtAd();
        loading = false;
        container.removeAllViews();
    }

    @Override
    protected void destroyGdtAd() {
        // Also empties the host so no stale ad view stays on screen.
        super.destroyGdtAd();

        if (container != null && container.getChildCount() > 0) {
            container.removeAllViews();
        }
    }

    @Override
    public View createView() {
        return LayoutInflater.from(mContext).inflate(R.layout.view_reader_advert, null, false);
    }

    @Override
    public void onError(int code, String message) {
        // The base failure path already resets loading through onAdFailed; it is reset once more
        // afterwards.
        super.onError(code, message);
        resetAdLoading();
    }

    @Override
    public void onNoAD(AdError adError) {
        super.onNoAD(adError);

        resetAdLoading();
    }
}
