/*
 * Two-step use: attach stores a ViewGroup parent, then fetchAd builds a SplashAD into it with the
 * shared skip view and listener. Calling fetchAd before a usable attach goes down the failure
 * path.
 */
package com.tallatix.android.component.ad.gdt.loader;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.tallatix.android.component.ad.callback.AdvertChangeListener;
import com.tallatix.android.component.ad.callback.AdvertReportListener;
import com.tallatix.android.component.ad.sdk.config.TDAdvertConstant;
import com.tallatix.android.component.debug.log.Logger;

/**
 * 广点通开屏广告加载：广告放进 attach 给出的容器；没有容器或无法请求时上报无广告，callback 收到 false。
 */
public class SplashAdLoader {

    /**
     * Passed to SplashAD as its final argument, the fetch delay.
     */
    private static final int FETCH_DELAY = 3000;

    private final Activity activity;
    private final SplashADListener listener;
    private final View skipView;
    private final AdvertChangeListener callback;
    private final AdvertReportListener reporter;
    private ViewGroup container;

    public SplashAdLoader(Activity activity, SplashADListener listener, View skipView, AdvertChangeListener callback, AdvertReportListener reporter) {
        this.activity = activity;
        this.listener = listener;
        this.skipView = skipView;
        this.callback = callback;
        this.reporter = reporter;
    }

    public void attach(View parent) {
        // A null or non-ViewGroup parent clears any earlier container.
        container = parent instanceof ViewGroup ? (ViewGroup) parent : null;
    }

    public void fetchAd() {
        try {
            if (container == null) {
                // Thrown only to reach the shared catch, so a missing container is reported
                // exactly like an SDK failure.
                throw new IllegalStateException("no splash container");
            }
            // The SplashAD is not stored; nothing here touches it after construction.
            new SplashAD(activity, container, skipView, TDAdvertConstant.GDT_MEDIA_ID, TDAdvertConstant.GDT_AP_POS_ID_SPLASH, listener, FETCH_DELAY);
        } catch (Exception e) {
            Logger.error("Load splash advert error, the msg: " + e.getMessage());
            if (reporter != null) {
                // Reports a count of one missing ad before notifying callback.
                reporter.reportNoAd(1);
            }
            if (callback != null) {
                callback.notifyChanged(false);
            }
        }
    }

    public View getSkipView() {
        return skipView;
    }
}
