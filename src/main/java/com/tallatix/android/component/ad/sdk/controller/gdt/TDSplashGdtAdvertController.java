/*
 * Shows a splash ad in the given container and reports the outcome to a splash callback. init
 * creates the SplashAD with this object as its listener and starts a 2000 ms watchdog timer. The
 * SDK callbacks then drive success, failure, click, close and countdown. The timedOut flag, shared
 * by the timer and onADPresent, lets only the first of timeout or presentation decide the result.
 * dismiss is the common exit that stops the timer and tells the callback to close.
 */
package com.tallatix.android.component.ad.sdk.controller.gdt;

import android.app.Activity;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;
import com.tallatix.android.component.ad.sdk.impl.ITDAdvertSplashCallbackImpl;
import com.tallatix.android.component.debug.log.Logger;

public class TDSplashGdtAdvertController extends TDBaseGdtAdvertController implements SplashADListener {

    /**
     * Passed to SplashAD as its last constructor argument: 3 * 1000 = 3000 ms.
     */
    private static final int FETCH_DELAY = 3 * 1000;

    private static final boolean SPLASH_SWITCH = true;

    private SplashAD splashAD;
    private View skipView;
    private CountDownTimer mTimer;
    /**
     * Set by the watchdog timer; once true, a later onADPresent is ignored.
     */
    private boolean timedOut;
    private ITDAdvertSplashCallbackImpl callback;

    public TDSplashGdtAdvertController(Activity activity, ViewGroup viewgroup, View skipView,
                                       ITDAdvertSplashCallbackImpl callback, String appId, String posId) {
        super(activity, viewgroup);
        this.skipView = skipView;
        this.callback = callback;
        this.appId = appId;
        this.posId = posId;
    }

    public void setSkipView(View skipView) {
        this.skipView = skipView;
    }

    public View getSkipView() {
        return skipView;
    }

    @Override
    public void init() {
        // Reset before the new SplashAD exists so a timeout from an earlier init cannot suppress
        // this one's presentation.
        timedOut = false;
        splashAD = new SplashAD(activity, viewGroup, skipView, getAppId(), getPosId(), this, FETCH_DELAY);
        initTime();
    }

    /**
     * Treats the splash as failed when no advert was presented in time.
     */
    private void initTime() {
        // Fires onFinish 2000 ms after start; it ticks every 1000 ms, but onTick does nothing.
        mTimer = new CountDownTimer(2000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                Logger.debug("reader-app", "TDSplash fetch advert time out.", new Object[0]);
                // Set before the failure callback so a presentation arriving afterwards is
                // dropped.
                timedOut = true;
                callback.displayFailSplashBehavior();
                dismiss();
            }
        }.start();
    }

    private void cancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    @Override
    public boolean enable() {
        Logger.debug("reader-app", "Splash Advert switch enable: " + SPLASH_SWITCH, new Object[0]);
        return SPLASH_SWITCH;
    }

    @Override
    public String getAppId() {
        return appId;
    }

    @Override
    public String getPosId() {
        return posId;
    }

    @Override
    public void onADDismissed() {
        Logger.debug("reader-app", "Splash advert onADDismissed", new Object[0]);
        callback.setSkipViewVisibility(false);
        dismiss();
    }

    @Override
    public void onNoAD(AdError error) {
        Logger.debug("reader-app", String.format("Splash advert LoadSplashADFail, eCode=%d, errorMsg=%s", error.getErrorCode(),
                error.getErrorMsg()), new Object[0]);
        callback.displayFailSplashBehavior();
        dismiss();
    }

    @Override
    public void onADPresent() {
        Logger.debug("reader-app", "Splash advert SplashADPresent", new Object[0]);
        // After a timeout the failure path has already run, so success must not be reported as
        // well.
        if (timedOut) {
            return;
        }
        try {
            // Cancelled first so the watchdog cannot report a failure after success; exceptions
            // from the callback are logged, not rethrown.
            cancelTimer();
            callback.displaySuccessSplashBehavior();
            callback.setSkipViewVisibility(true);
        } catch (Exception e) {
            Logger.error("reader-app", "Splash advert onADPresent error, the message: " + e.getMessage(), new Object[0]);
        }
    }

    @Override
    public void onADClicked() {
        Logger.debug("reader-app", "Splash advert onADClicked", new Object[0]);
        callback.clickSplashBehavior();
        dismiss();
    }

    @Override
    public void onADTick(long millisUntilFinished) {
        // Forwards the remaining milliseconds of the SDK countdown to the callback's onAdSkip.
        if (callback != null) {
            callback.onAdSkip(millisUntilFinished);
        }
    }

    @Override
    public void onADExposure() {

    }


    private void dismiss() {
        // Stopping the timer here keeps a close, click or failure from being followed by a timeout
        // failure.
        cancelTimer();
        if (callback != null) {
            callback.dismiss();
        }
    }
}
