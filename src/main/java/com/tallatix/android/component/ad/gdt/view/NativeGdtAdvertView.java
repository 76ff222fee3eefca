/*
 * Shows a CMS image advert when rows exist and otherwise requests a GDT express ad, rendered
 * inside the view itself. The GdtExpressAdLoader built in initView reports through an
 * ExpressAdListener: a loaded ad replaces the previous express view, render success opens the slot
 * with setClosed(false), an SDK close calls setClosed(true), and no-ad or render failures are
 * reported. setClosed is empty here, so subclasses decide what opening and closing do. The express
 * view is destroyed when replaced, when the loader reports false, or when the view leaves the
 * window.
 */
package com.tallatix.android.component.ad.gdt.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;
import com.tallatix.android.component.ad.listener.AdvertCloseListener;
import com.tallatix.android.component.ad.callback.AdvertReporter;
import com.tallatix.android.component.ad.callback.ExpressAdListener;
import com.tallatix.android.component.ad.gdt.loader.GdtExpressAdLoader;
import com.tallatix.android.component.debug.log.Logger;
import com.tallatix.android.provider.advert.Advert;
import com.tallatix.android.provider.advert.AdvertType;

import java.util.List;

/**
 * 描述：Gdt Feed式广告展示类
 */
public abstract class NativeGdtAdvertView extends LoadAdvertView implements AdvertReporter {

    /**
     * Created in initView and reused for every fallback request.
     */
    private GdtExpressAdLoader gdtAdvert;

    /**
     * The express view currently shown, destroyed by releaseExpressView.
     */
    private NativeExpressADView expressView;

    protected AdvertCloseListener closer;

    public NativeGdtAdvertView(Context context) {
        this(context, null);
    }

    public NativeGdtAdvertView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public NativeGdtAdvertView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initView() {
        this.container = this;

        // getPlacementId() is read here during initView, so subclasses must answer it by this point.
        this.gdtAdvert = new GdtExpressAdLoader(getPlacementId(), this::onExpressClosed, (Activity) mContext, this, new ExpressAdListener(){

            @Override
            public void onNoAD(AdError adError) {
                super.onNoAD(adError);

                reportNoAd(1);

                Logger.info("On " + AdvertType.nameOf(getAdvertType()) + " gdt advert onNoAD.");
            }

            @Override
            public void onADLoaded(List<NativeExpressADView> list) {
                super.onADLoaded(list);

                // 移除旧的广告视图
                releaseExpressView();

                // Only the first ad is used, so the list must not be empty or get(0) throws;
                // rendering starts after the view is attached.
                expressView = list.get(0);
                container.addView(expressView);
                expressView.render();

                Logger.info("On " + AdvertType.nameOf(getAdvertType()) + " gdt advert onADLoaded.");
            }

            @Override
            public void onRenderFail(NativeExpressADView nativeExpressADView) {
                super.onRenderFail(nativeExpressADView);

                reportNoAd(1);

                Logger.info("On " + AdvertType.nameOf(getAdvertType()) + " gdt advert onRenderFail.");
            }

            @Override
            public void onADClosed(NativeExpressADView nativeExpressADView) {
                super.onADClosed(nativeExpressADView);

                setClosed(true);

                Logger.info("On " + AdvertType.nameOf(getAdvertType()) + " gdt advert onADClosed.");
            }

            @Override
            public void onADClicked(NativeExpressADView nativeExpressADView) {
                super.onADClicked(nativeExpressADView);

                reportClick(1);

                Logger.info("On " + AdvertType.nameOf(getAdvertType()) + " gdt advert onADClicked.");
            }

            @Override
            public void onRenderSuccess(NativeExpressADView nativeExpressADView) {
                super.onRenderSuccess(nativeExpressADView);

                // Need show advert, so set closed false
                setClosed(false);

                reportRender(1);
                Logger.info("On " + AdvertType.nameOf(getAdvertType()) + " gdt advert onRenderSuccess.");
            }
        });
    }

    /**
     * A false result from the loader drops the current express view.
     */
    private void onExpressClosed(boolean result) {
        if (!result) {
            releaseExpressView();
        }
    }

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    public void showAdverts(List<Advert> advertList) {
        if (advertList != null && advertList.size() > 0) {
            // CMS image results now go to handleRefresh, so a failed image falls back to GDT.
            setListener(this::handleRefresh);

            showAdvert(advertList.get(randomIndex(advertList.size())));
        } else {
            gdtAdvert.request();
        }
    }

    /**
     * true opens the slot; false closes it and asks the loader for a GDT ad instead.
     */
    private void handleRefresh(boolean add) {
        setClosed(!add);
        if (!add) {
            gdtAdvert.request();
        }
    }

    /**
     * The SDK view is destroyed before container is cleared; both steps are skipped when nothing
     * is shown.
     */
    private void releaseExpressView() {
        // release express ad view
        NativeExpressADView expressView = this.expressView;
        if (expressView != null) {
            expressView.destroy();
        }

        if (container != null && container.getChildCount() > 0) {
            container.removeAllViews();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Leaving the window destroys the express view along with the view.
        super.onDetachedFromWindow();
        releaseExpressView();
    }

    /**
     * Empty here; subclasses override it to show or hide the slot.
     */
    @Override
    public void setClosed(boolean value) {

    }
}
