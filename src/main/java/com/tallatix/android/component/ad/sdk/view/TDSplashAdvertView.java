/*
 * Loads the splash ad and tells the launch screen when it may move on. showAdvert creates an
 * anonymous observable whose getInfo returns the current wrapper, registers the caller's observer,
 * starts a 3-second fetch timer and begins loading. handleAdvertResponse then starts a CSJ or GDT
 * controller or shows a direct image. A direct image reports through notifyChanged, while SDK
 * endings, failures and the timeout go through dismiss. The finished flag allows at most one final
 * notification, whereas onPause can send interim ones.
 */
package com.tallatix.android.component.ad.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.TextView;

import com.tallatix.android.component.ad.sdk.config.TDAdvertConstant;
import com.tallatix.android.component.ad.sdk.config.TDAdvertType;
import com.tallatix.android.component.ad.sdk.config.TDBaseStatus;
import com.tallatix.android.component.ad.sdk.controller.csj.TDSplashCsjAdvertController;
import com.tallatix.android.component.ad.sdk.controller.gdt.TDSplashGdtAdvertController;
import com.tallatix.android.component.ad.sdk.impl.ITDAdvertSplashCallbackImpl;
import com.tallatix.android.component.ad.sdk.model.TDAdvertStrategyResponse;
import com.tallatix.android.component.ad.sdk.model.TDSplashAdvertWrapper;
import com.tallatix.android.component.ad.sdk.observer.TDAbstractObserver;
import com.tallatix.android.component.ad.sdk.observer.TDAdvertAbstractObservable;
import com.tallatix.android.component.debug.log.Logger;
import com.tallatix.xiangcunread.R;

/**
 * 开屏广告，广告位 65。showAdvert 注册观察者后开始加载：直投广告的图片展示后、
 * SDK 开屏结束（展示完、跳过、无广告）或超时后，观察者收到 TDSplashAdvertWrapper，启动页据此继续。
 */
public class TDSplashAdvertView extends TDBaseAdvertView implements ITDAdvertSplashCallbackImpl {

    /**
     * One %d placeholder receives the remaining whole seconds shown on the skip button.
     */
    private static final String SKIP_TEXT_FORMAT = "跳过 %d";
    /**
     * 获取广告策略并拿到开屏广告的最长等待时间
     */
    private static final long FETCH_TIME_OUT = 3_000L;

    private TextView skipView;
    private TDAdvertAbstractObservable observable;
    /**
     * This is the state getInfo returns until a real result replaces it; a source of 0 means no
     * SDK source.
     */
    private TDSplashAdvertWrapper wrapper = new TDSplashAdvertWrapper(true, 0);
    private CountDownTimer fetchTimer;
    /**
     * Set once a final result has been sent; later responses, callbacks and dismiss calls become
     * no-ops.
     */
    private boolean finished;
    private TDSplashGdtAdvertController gdtController;
    private TDSplashCsjAdvertController csjController;

    public TDSplashAdvertView(Context context) {
        super(context);
    }

    public TDSplashAdvertView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TDSplashAdvertView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initData() {
        // 加载在 showAdvert 注册观察者之后开始
    }

    /**
     * 开始加载开屏广告
     *
     * @param skipView 跳过按钮，显示倒计时
     * @param observer 开屏状态观察者
     */
    public void showAdvert(TextView skipView, TDAbstractObserver observer) {
        this.skipView = skipView;
        // getInfo reads the field when notified, so each path assigns a new wrapper before calling
        // notifyChanged.
        observable = new TDAdvertAbstractObservable(getLogName()) {
            @Override
            public TDSplashAdvertWrapper getInfo() {
                return wrapper;
            }
        };
        // The observer is registered before the switch check, so even a switched-off ad reaches
        // the launch screen through dismiss, which needs observable to be non-null.
        observer.initialize(observable);
        if (!getAdvertSwitch()) {
            Logger.info("TD splash advert switch is off.");
            dismiss();
            return;
        }
        // The timer starts before loading, so a slow strategy request or SDK still ends in dismiss
        // after 3000 ms.
        startFetchTimer();
        loadAdvert();
    }

    private void startFetchTimer() {
        // onTick is empty; only onFinish matters, firing 3000 ms after start unless cancelled
        // first.
        fetchTimer = new CountDownTimer(FETCH_TIME_OUT, 1_000L) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                Logger.info("TD splash advert fetch time out.");
                dismiss();
            }
        }.start();
    }

    private void cancelFetchTimer() {
        if (fetchTimer != null) {
            fetchTimer.cancel();
            fetchTimer = null;
        }
    }

    @Override
    protected void handleAdvertResponse(TDAdvertStrategyResponse.TDAdvert advert) {
        // A response that arrives after a timeout or dismiss is dropped.
        if (finished) {
            return;
        }
        // Stored before branching so that getSdkSource, the behavior logging and notifyChanged can
        // all read this ad.
        setTdAdvert(advert);
        if (advert.isSdkAd()) {
            TDAdvertStrategyResponse.TDAdvertSdk sdk = advert.getAd_sdk();
            if (sdk == null) {
                dismiss();
            } else if (sdk.isCsj()) {
                // mContext is cast to Activity, so this view must be created with an Activity
                // context before an SDK ad can load.
                csjController = new TDSplashCsjAdvertController((Activity) mContext, this, this, sdk.getMedia_id(), sdk.getPosition_id());
                csjController.setSkipView(skipView);
                csjController.reloadAdvert();
            } else {
                gdtController = new TDSplashGdtAdvertController((Activity) mContext, this, skipView, this, sdk.getMedia_id(), sdk.getPosition_id());
                gdtController.addAdvert();
            }
        } else if (advert.getAd_creativity() != null) {
            // This is the base-class overload that shows the image creative; its outcome comes
            // back through notifyChanged.
            showAdvert(advert.getAd_creativity());
        } else {
            dismiss();
        }
    }

    @Override
    public void notifyChanged(int type) {
        if (finished) {
            return;
        }
        // On success the timer is cancelled first, so the timeout cannot dismiss an image that is
        // already showing.
        if (TDBaseStatus.success(type)) {
            cancelFetchTimer();
            displayBehavior();
            finished = true;
            // Marks the result as a direct (TADU) ad and attaches its jump link, ID and order ID
            // for the launch screen.
            wrapper = new TDSplashAdvertWrapper(true, TDAdvertType.TADU);
            wrapper.link = tdAdvert.getAd_creativity().getJump_url();
            wrapper.id = getTdAdvertId();
            wrapper.orderId = getAdvertOrderId();
            observable.notifyChanged();
        } else {
            displayFailedBehavior();
            dismiss();
        }
    }

    @Override
    public void onAdSkip(long millisUntilFinished) {
        if (skipView != null) {
            // Rounds to the nearest second: 2600 ms gives 2.6, which rounds to 3.
            skipView.setText(String.format(SKIP_TEXT_FORMAT, Math.round(millisUntilFinished / 1000f)));
        }
    }

    @Override
    public void setSkipViewVisibility(boolean visible) {
        // A visible skip button means an SDK ad is on screen, so the fetch timeout is stopped.
        if (visible) {
            cancelFetchTimer();
        }
        if (skipView != null) {
            skipView.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    @Override
    public void dismiss() {
        // The timer is cancelled even if a result was already sent, so it cannot fire later.
        cancelFetchTimer();
        if (finished || observable == null) {
            return;
        }
        finished = true;
        // The source is CSJ or GDT for an SDK ad, and 0 for a direct ad or no ad.
        wrapper = new TDSplashAdvertWrapper(true, getSdkSource());
        observable.notifyChanged();
    }

    @Override
    public void onPause() {
        cancelFetchTimer();
        if (finished || observable == null) {
            return;
        }
        // The flag is false and finished stays unset, so a real result can still be delivered
        // after this notice.
        wrapper = new TDSplashAdvertWrapper(false, getSdkSource());
        observable.notifyChanged();
    }

    /**
     * @return 当前 SDK 广告的来源，没有 SDK 广告时为 0
     */
    private int getSdkSource() {
        // Returns 0 when there is no ad, when the ad is direct, or when the SDK config is missing.
        if (tdAdvert != null && tdAdvert.isSdkAd() && tdAdvert.getAd_sdk() != null) {
            return tdAdvert.getAd_sdk().isCsj() ? TDAdvertType.CSJ : TDAdvertType.GDT;
        }
        return 0;
    }

    @Override
    public void displaySuccessSplashBehavior() {
        // When an SDK ad is displayed, the timeout stops before the display is logged.
        cancelFetchTimer();
        displayBehavior();
    }

    @Override
    public void displayFailSplashBehavior() {
        displayFailedBehavior();
    }

    @Override
    public void clickSplashBehavior() {
        clickBehavior();
    }

    @Override
    public void skipSplashBehavior() {
        skipBehavior();
    }

    @Override
    protected void setWidgetResource(boolean isLoadSuccess) {
        // The view is set up the same way whether or not loading succeeded.
        initAdvertView();
    }

    @Override
    protected void onDestroy() {
        // Stops the timer so it cannot notify the observer after the view is torn down.
        cancelFetchTimer();
        removeAllViews();
    }

    @Override
    protected String getLogName() {
        return "TDSplashAdvertView";
    }

    @Override
    protected String getDefaultSdkPosId() {
        // The fallback SDK is GDT, together with its position ID and media ID below.
        return TDAdvertConstant.GDT_AP_POS_ID_SPLASH;
    }

    @Override
    protected String getDefaultSdkMediaId() {
        return TDAdvertConstant.GDT_MEDIA_ID;
    }

    @Override
    protected int getDefaultSdkType() {
        return TDAdvertType.GDT;
    }

    @Override
    public int getSdkAdLayout() {
        // SDK ads and image ads share this one large-image layout.
        return R.layout.view_img_large_advert;
    }

    @Override
    public int getImgAdLayout() {
        return R.layout.view_img_large_advert;
    }

    @Override
    public String getPosId() {
        return TDAdvertConstant.TD_AD_POS_ID_SPLASH;
    }

    @Override
    public int getType() {
        return TDAdvertType.SPLASH;
    }
}
