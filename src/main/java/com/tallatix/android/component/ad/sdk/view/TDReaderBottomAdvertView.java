/*
 * Shows the reader page's bottom ad and reloads it on a repeating timer. loadAd starts an RxJava
 * interval whose ticks post loadAdvert to the main thread. onPause stops the timer, resume
 * restarts it and onDestroy disposes it. Each result reaching notifyChanged is stored as adLoad (1
 * on success, 2 on failure) and pushed to observers of the observable built in initObserver; on
 * failure it also tells statusListener to close the advert. Colours follow the theme and night
 * mode of the hosting BookActivity.
 */
package com.tallatix.android.component.ad.sdk.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.ThemeColors;
import com.tallatix.android.component.ad.sdk.config.TDAdvertStatus;
import com.tallatix.android.component.ad.sdk.model.TDNativeParams;
import com.tallatix.android.component.ad.sdk.observer.TDAdvertAbstractObservable;
import com.tallatix.android.component.ad.sdk.observer.TDReaderBottomAdvertObserver;
import com.tallatix.android.component.debug.log.Logger;
import com.tallatix.android.view.reader.BookActivity;
import com.tallatix.xiangcunread.R;

import java.util.concurrent.TimeUnit;

/**
 * desc   :阅读页广告View
 */

public class TDReaderBottomAdvertView extends TDAbstractReaderAdvertView {

    /**
     * Main-looper handler, so that interval ticks, which do not arrive on the UI thread, run
     * loadAdvert on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Current timer subscription, or null when no timer is running.
     */
    private Disposable interval;

    /**
     * Set by onPause and read by resume to decide whether the timer must be restarted; setPause
     * flips it on each call.
     */
    private boolean pause = false;

    /**
     * Last load result reported to observers: 2 until a load succeeds, then 1 or 2 for each
     * result.
     */
    private int adLoad = 2;

    public TDReaderBottomAdvertView(Context context) {
        super(context);
    }

    public TDReaderBottomAdvertView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TDReaderBottomAdvertView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected String getLogName() {
        return "TDReaderBottomAdvertView";
    }

    public void initialize(TDReaderBottomAdvertObserver observer, boolean auto) {
        // Hooks the observer to this view's observable. With auto true the timer starts right
        // away; otherwise a later loadAd call starts it.
        observer.initialize(observable);
        if (auto) loadAd();
    }

    public void loadAd() {
        startInterval();
    }

    @Override
    protected void initObserver() {
        observable = new TDAdvertAbstractObservable(getLogName()) {
            @Override
            public Integer getInfo() {
                // Observers read the current adLoad value through getInfo.
                return getAdLoad();
            }
        };
    }

    @Override
    public int getSdkAdLayout() {
        return R.layout.view_reader_bottom_native_advert;
    }

    @Override
    public int getLeftImgRightTextAdLayout() {
        return R.layout.view_reader_bottom_native_advert;
    }

    @Override
    public int getImgAdLayout() {
        return R.layout.view_img_reader_bottom_advert;
    }

    @Override
    protected void setWordStyle(int theme) {
        // theme 6: night mode
        int textColor = theme == 6 ? R.color.advert_night_ad : R.color.white;
        int shadow = theme == 6 ? R.drawable.shape_advert_night_shadow : R.drawable.shape_advert_shadow;
        advertWord.setTextColor(getResources().getColor(textColor));
        advertWord.setBackground(getResources().getDrawable(shadow));
    }

    private void setAdLoad(int load) {
        this.adLoad = load;
        // Observers are notified on every call, even when the value is unchanged.
        observable.notifyChanged();
    }

    private int getAdLoad() {
        return this.adLoad;
    }

    /**
     * 广告间隔, 默认为45s
     */
    private void startInterval() {
        // Any running timer is disposed first, so two timers never load in parallel.
        dispose();
        // The initial delay of 0 loads at once, then every getAdIntervalTime seconds; with the 45
        // s fallback, loads run at 0, 45 and 90 s.
        interval = Observable.interval(0L, getAdIntervalTime(), TimeUnit.SECONDS).doOnNext((Long aLong) -> handler.post(this::loadAdvert)).subscribe();
    }

    @Override
    public void resume() {
        super.resume();
        // The timer is restarted only after an onPause; the flag is then flipped back to false.
        if (pause) {
            startInterval();
            setPause();
        }
    }

    public void onPause() {
        dispose();
        setPause();
    }

    private void setPause() {
        pause = !pause;
    }

    public void dispose() {
        // Once interval is null, further calls do nothing.
        if (interval != null && !interval.isDisposed()) {
            interval.dispose();
            interval = null;
        }
    }

    @Override
    public String getPosId() {
        return "70";
    }

    @Override
    protected String getDefaultSdkMediaId() {
        return "YOUR_CSJ_APP_ID";
    }

    @Override
    protected String getDefaultSdkPosId() {
        return "YOUR_CSJ_POS_ID";
    }

    @Override
    protected int getDefaultSdkType() {
        return 2;
    }

    @Override
    public int getType() {
        return 5;
    }


    public int getAdIntervalTime() {
        try {
            return ApplicationData.instance.getConfig().getBannerInterval();
        } catch (Exception e) {
            // Any exception while reading the config is logged, and the 45 s default below is
            // used.
            Logger.e("Banner ad get interval error, the msg: " + e.getMessage());
        }

        return 45;
    }

    @Override
    protected TDNativeParams getNativeParams() {
        TDNativeParams nativeParams = new TDNativeParams();

        Drawable drawable = getResources().getDrawable(R.drawable.ad_type_gdt_temp);
        int width = drawable.getIntrinsicWidth();
        // Ends the logo 70 dp from the left edge; e.g. if dpToPx(70) gives 140 and the drawable is
        // 60 px wide, the left margin is 80.
        int margin = AppUtils.dpToPx(70.0F) - width;
        nativeParams.width = drawable.getIntrinsicWidth();
        nativeParams.height = drawable.getIntrinsicHeight();
        nativeParams.top = 0;
        nativeParams.right = 0;
        nativeParams.left = margin;
        nativeParams.bottom = AppUtils.dpToPx(5.0F);
        nativeParams.gravity = Gravity.LEFT | Gravity.BOTTOM;

        return nativeParams;
    }

    public void setWidgetResource() {
        // A direct ad with an image-style creative only needs a redraw; other ads go through the
        // theming path without rebuilding the extra view.
        if (tdAdvert != null && tdAdvert.isDirectAd()&& tdAdvert.getAd_creativity().styleImg()) {
            advertRoot.invalidate();
        } else {
            setWidgetResource(false);
        }
    }

    @Override
    public void setWidgetResource(boolean check) {
        // getContext() must be a BookActivity, or this cast throws ClassCastException.
        boolean isNightMode = ((BookActivity) getContext()).getSettingInfo().isNightMode();

        // theme 6: night mode
        int currentTheme = isNightMode ? 6 : ((BookActivity) getContext()).getSettingInfo().getTheme();
        if (check) {
            initExtraAdvertView();
        }
        setBackground(currentTheme);
        // The theme number indexes ThemeColors.COLORS, so it must be a valid row; column 0 gives
        // the root background.
        advertRoot.setBackgroundColor(ThemeColors.COLORS[currentTheme][0]);
    }

    @Override
    public void notifyChanged(int code) {
        super.notifyChanged(code);
        if (null != statusListener) {
            // On failure the listener is asked to close the advert, and on success
            // closeAdvert(false) keeps it open.
            statusListener.closeAdvert(!TDAdvertStatus.success(code));
        }
        setAdLoad(TDAdvertStatus.success(code) ? 1 : 2);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer is disposed after the base teardown, so no later tick reloads the view.
        dispose();
    }

}
