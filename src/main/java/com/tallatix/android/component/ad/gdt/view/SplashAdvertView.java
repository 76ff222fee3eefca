/*
 * Shows the launch splash advert through SplashAdLoader and reports render, no-ad, click and skip
 * events to the stats tracker. initView builds the loader, starts a two-second timeout and creates
 * the AdvertTask; showAd then adds that task to the request and fetches the advert. A presentation
 * cancels the timeout and reveals the skip view. A timeout, a dismissal, a no-ad error or a false
 * hidden flag all end in finishAd, which cancels the timer and notifies the task.
 */
package com.tallatix.android.component.ad.gdt.view;

import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;
import com.tallatix.android.component.ad.gdt.AdvertRequest;
import com.tallatix.android.component.ad.gdt.AdvertTask;
import com.tallatix.android.component.ad.gdt.loader.SplashAdLoader;
import com.tallatix.android.component.ad.callback.AdvertReportListener;
import com.tallatix.android.component.debug.log.Logger;
import com.tallatix.android.component.stats.event.advert.AdvertTrackUrl;
import com.tallatix.android.provider.advert.AdvertType;
import com.tallatix.android.view.customControls.TdBaseView;

public class SplashAdvertView extends TdBaseView
        implements SplashADListener, AdvertReportListener {
    private static final String SKIP_TEXT_FORMAT = "跳过 %d";

    @Deprecated
    public interface Callback {
        void onComplete();
    }

    ;

    private SplashAdLoader splashAd;

    private Callback callback;
    private CountDownTimer timeoutTimer;
    private AdvertTask advertTask;

    public SplashAdvertView(Context context) {
        super(context);
    }

    public SplashAdvertView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SplashAdvertView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initView() {
        setLayoutParams(params);
        // The cast requires this view to be created with an Activity context; otherwise it throws
        // ClassCastException.
        splashAd = new SplashAdLoader((Activity) mContext, this, null, this::finishIfHidden, this);
        // The timeout starts here in initView, before any fetch, so the two seconds are counted
        // from setup rather than from showAd.
        startTimeout();
        createAdvertTask();
    }

    /**
     * Finishes the advert only when the loader reports false; a true value is ignored.
     */
    private void finishIfHidden(boolean hidden) {
        if (!hidden) {
            finishAd();
        }
    }

    // Gives up on the splash advert if it has not been presented within two seconds
    private void startTimeout() {
        // 2000 ms in total with 1000 ms ticks, so onTick fires about once before onFinish, and
        // those ticks do nothing.
        timeoutTimer = new CountDownTimer(2000, 1000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                Logger.info("novel-reader", "Splash fetch advert time out.");
                // Hiding the view before finishing lets onADPresent detect a late presentation by
                // its GONE visibility and ignore it.
                setVisibility(GONE);
                SplashAdvertView.this.finishAd();
            }
        }.start();
    }

    private void createAdvertTask() {
        advertTask = new AdvertTask("SplashAdvertView") {


            @Override
            public void onResult(boolean allowed) {
                // Shows or hides the skip view; showing it also binds the touch listener that
                // reports skips.
                setSkipVisible(allowed);
            }

            @Override
            public Boolean getResult() {
                return true;
            }
        };
    }

    @Override
    protected void initData() {
    }

    public void showAd(View parent, AdvertRequest request) {
        // The task is added before fetching so the request holds it before any loader callback can
        // notify or update it.
        request.addTask(advertTask);
        splashAd.attach(parent);
        splashAd.fetchAd();
    }

    @Override
    public void onADDismissed() {
        Logger.info("novel-reader", "Splash advert onADDismissed");
        finishAd();
    }

    @Override
    public void onNoAD(AdError adError) {
        Logger.info("novel-reader", String
                .format("Splash advert LoadSplashADFail, eCode=%d, errorMsg=%s", adError.getErrorCode(),
                        adError.getErrorMsg()));
        // Every report call in this class passes index 1.
        reportNoAd(1);
        finishAd();
    }

    @Override
    public void onADPresent() {
        Logger.info("novel-reader", "Splash advert SplashADPresent");
        // A presentation that arrives after the timeout has already hidden the view is ignored, so
        // no render is reported for an advert that was given up.
        if (getVisibility() == GONE) {
            return;
        }
        try {
            cancelTimeout();
            // Calls the task's onResult directly with true, which makes the skip view visible and
            // binds its touch listener.
            advertTask.onResult(true);
            reportRender(1);
        } catch (Exception e) {
            Logger.error("novel-reader", "Splash advert onADPresent error, the message: " + e.getMessage());
        }
    }

    @Override
    public void onADClicked() {
        reportClick(1);
        Logger.info("novel-reader", "Splash advert onADClicked");
    }

    /**
     * 倒计时回调，返回广告还将被展示的剩余时间。
     *
     * @param l 剩余时间毫秒数
     */
    @Override
    public void onADTick(long l) {
        try {
            // l is the remaining time in milliseconds, rounded to whole seconds: 4600 ms gives
            // Math.round(4.6f) = 5 and the text "跳过 5", while 400 ms gives "跳过 0".
            if (splashAd.getSkipView() != null) {
                ((TextView) splashAd.getSkipView())
                        .setText(String.format(SKIP_TEXT_FORMAT, Math.round(l / 1000f)));
            }
        } catch (Exception e) {
            Logger.error("novel-reader", "Splash advert onADTick error, the message: " + e.getMessage());
        }
    }

    @Override
    public void onADExposure() {
    }

    private void setSkipVisible(boolean visible) {
        if (splashAd.getSkipView() != null) {
            splashAd.getSkipView().setVisibility(visible ? VISIBLE : GONE);
            if (visible) {
                bindTouchListener();
            }
        }
    }

    private void bindTouchListener() {
        splashAd.getSkipView().setOnTouchListener(this::onTouch);
    }

    private boolean onTouch(View v, MotionEvent event) {
        boolean result = false;
        // Only ACTION_UP reports a skip, so each completed touch counts once.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            reportSkip(1);
        }
        // Returning false leaves the event unconsumed, so the skip view's own touch and click
        // handling still runs.
        return result;
    }

    private void cancelTimeout() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
    }

    private void finishAd() {
        // Cancelling a timer that has already finished or been cancelled has no effect, so a
        // repeated call only notifies the task again.
        cancelTimeout();
        if (advertTask != null) {
            advertTask.notifyChanged();
        }
    }

    private int getAdvertType() {
        return AdvertType.getCode(AdvertType.SPLASH);
    }

    @Override
    public void reportRender(int index) {
        AdvertTrackUrl.INSTANCE.render(index, getAdvertType());
    }

    @Override
    public void reportNoAd(int index) {
        AdvertTrackUrl.INSTANCE.noAd(index, getAdvertType());
    }

    @Override
    public void reportClick(int index) {
        AdvertTrackUrl.INSTANCE.click(index, getAdvertType());
    }

    private void reportSkip(int index) {
        AdvertTrackUrl.INSTANCE.skip(index, getAdvertType());
    }
}
