/*
 * Shows the daily check-in screen: on creation it injects the routed "from" extra, binds views and
 * click handlers, attaches three banner views and an advert view, then requests the sign-in record
 * from SignInApi. The response fills a seven-column calendar, the signed-count text and the sign
 * button, whose label depends on signState and offsetGiftDay. Tapping the button while signState
 * is STATE_NONE sends a sign-in request; success updates those same fields locally and hands the
 * result to CheckInDialogHelper for a dialog. Banner callbacks and the bound data both feed
 * updateOperationView, which reveals the operation section once. fromType picks the enter and exit
 * transitions.
 */
package com.tallatix.android.view.account;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.util.DateUtil;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.common.util.AppConstants;
import com.tallatix.android.component.ad.sdk.view.TDCheckInAdvertView;
import com.tallatix.android.component.ad.sdk.view.TDCheckInFirstBannerView;
import com.tallatix.android.component.ad.sdk.view.TDCheckInSecondBannerView;
import com.tallatix.android.component.ad.sdk.view.TDCheckInThridBannerView;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.component.debug.log.Logger;
import com.tallatix.android.model.json.result.DailyOperationMore;
import com.tallatix.android.model.json.result.DailySignDialogModel;
import com.tallatix.android.model.json.result.DailySignModel;
import com.tallatix.android.model.json.result.DailySignResult;
import com.tallatix.android.network.ApiClient;
import com.tallatix.android.network.ApiSubscriber;
import com.tallatix.android.network.RxSchedulers;
import com.tallatix.android.network.api.SignInApi;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.account.adapter.CheckInCalendarAdapter;
import com.tallatix.android.view.account.checkin.CheckInDialogHelper;
import com.tallatix.android.view.customControls.TDStatusView;
import com.tallatix.xiangcunread.R;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

@Route(path = "/activity/predilection_check_in")
public class CheckInActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Filled by ARouter.inject in initView; 0 keeps the default transition, and 1 or 2 choose the
     * exit animation in finish.
     */
    @Autowired(name = "from")
    public int fromType;

    private TDStatusView statusView;
    private View scrollView;
    private RecyclerView cycleList;
    private TextView backButton;
    private TextView signButton;
    private TextView noticeText;
    private LinearLayout bannerRoot;
    public FrameLayout adRoot;

    private CheckInCalendarAdapter calendarAdapter;
    private List<DailySignModel> signModels = new ArrayList<>();
    private DailySignResult signResult;
    private DailyOperationMore dailyOperation;

    private CheckInDialogHelper presenter;
    private TextView advMoreButton;
    private TextView rulesButton;

    private ImageView topImage;

    private TextView moreTitle;
    private LinearLayout bannerLayout;
    private FrameLayout firstBanner;
    private FrameLayout secondBanner;
    private FrameLayout thirdBanner;

    private RelativeLayout gameCenterEntry;
    private ImageView gameDot;

    /**
     * Values of signState as sent by the server; signState itself starts at -1 until data is
     * bound, a value onSignClick answers with a network-error toast.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_SIGNED = 1;
    public static final int STATE_ERROR = 2;

    int index;

    /**
     * Days left until the next gift, shown on the signed button; -1 means not yet received, which
     * setSignedButton refuses.
     */
    private int offsetGiftDay = -1;
    private int signTimes = 0;
    private int signState = -1;

    /**
     * Set once the operation section has been revealed, so updateOperationView runs its body at
     * most once per activity.
     */
    private boolean bannerShown = false;

    @Override
    public void onCreate(Bundle bundle) {
        // The default transition is turned off before super.onCreate; initView turns it back on
        // only after fromType has been injected and equals 0.
        setUseDefaultTransition(false);
        super.onCreate(bundle);
        setup();
    }

    private void initView() {
        setComeFromFullscreenTheme();
        // Injection must come before the transition choice on the next line, since fromType holds
        // its default until then.
        ARouter.getInstance().inject(this);
        setUseDefaultTransition(fromType == 0);
        setContentView(R.layout.activity_checkin);
        EventTracker.track("qianDao_display");
        presenter = new CheckInDialogHelper(this);
    }

    /**
     * Order matters: views must be found before listeners are bound, and loadData needs the banner
     * containers, adRoot and statusView set by initViews.
     */
    private void setup() {
        initView();
        initViews();
        bindListeners();
        loadData();
    }

    /**
     * 初始化TDStatusView
     */
    private void initStatusView() {
        statusView = (TDStatusView) findViewById(R.id.chapter_end_status);
        statusView.setOnStatusClickListener(new TDStatusView.StatusClickListener() {
            @Override
            public void onStatusClick(int statusCode, boolean status) {
                // Status 32 is the one this screen sets after a failed or empty load, so clicking
                // the status view in that state retries the request.
                if (statusCode == 32) {
                    requestSignData();
                }
            }
        });
    }

    /**
     * 初始化View
     */
    private void initViews() {
        initStatusView();
        gameCenterEntry = (RelativeLayout) findViewById(R.id.rl_game_center);
        gameDot = (ImageView) findViewById(R.id.iv_game_dot);
        scrollView = findViewById(R.id.scroll_view);
        adRoot = (FrameLayout) findViewById(R.id.checkin_layout_ad_root);
        cycleList = (RecyclerView) findViewById(R.id.rv_chckin_cycle);
        backButton = (TextView) findViewById(R.id.btn_back);
        signButton = (TextView) findViewById(R.id.tv_check);
        bannerRoot = (LinearLayout) findViewById(R.id.banner_root);
        noticeText = (TextView) findViewById(R.id.tv_checkin_notice);
        advMoreButton = (TextView) findViewById(R.id.tv_adv_more);
        rulesButton = (TextView) findViewById(R.id.tv_checkin_rules);

        topImage = (ImageView) findViewById(R.id.user_space_status_top_iv);
        moreTitle = (TextView) findViewById(R.id.check_in_more_title);
        bannerLayout = (LinearLayout) findViewById(R.id.check_in_banner_layout);
        firstBanner = (FrameLayout) findViewById(R.id.check_in_first_banner);
        secondBanner = (FrameLayout) findViewById(R.id.check_in_second_banner);
        thirdBanner = (FrameLayout) findViewById(R.id.check_in_third_banner);

        // All banner containers start hidden; each is shown only when its banner view reports
        // through its callback that it should not hide.
        bannerLayout.setVisibility(View.GONE);
        firstBanner.setVisibility(View.GONE);
        secondBanner.setVisibility(View.GONE);
        thirdBanner.setVisibility(View.GONE);

        // On API 19 and later the top image is made taller by the status bar height so its 44dp
        // band sits below the status bar.
        if (AppUtils.isApiAtLeast19()) {
            ViewGroup.LayoutParams layoutParams = topImage.getLayoutParams();
            layoutParams.height = AppUtils.getStatusBarHeight(this) + AppUtils.dpToPx(44.0F);
            topImage.setLayoutParams(layoutParams);
        }
        updatePadding(AppUtils.getNavigationBarHeight(this));
        updateGameDot();
    }

    /**
     * Shows the game center entry only when the settings switch equals 1, and shows the dot unless
     * it was clicked earlier on the same day.
     */
    private void updateGameDot() {
        if (gameCenterEntry != null && ApplicationData.instance != null && ApplicationData.instance.getAppSettings() != null) {
            boolean showGameCenter = ApplicationData.instance.getAppSettings().getGameCenterSwitch() == 1;
            gameCenterEntry.setVisibility(showGameCenter ? View.VISIBLE : View.GONE);
        }

        long checkInGameDotClikOnTime = PrefUtil.getLong("isShowCheckInGameDot", 0L);
        // The stored value is the click time in millis and 0 means never clicked. Example: clicked
        // this morning gives same day and non-zero, so the dot hides; clicked yesterday or never,
        // it shows.
        if (DateUtil.isSameDay(checkInGameDotClikOnTime, AppUtils.getCurrentTimeMillis()) && checkInGameDotClikOnTime != 0) {
            gameDot.setVisibility(View.GONE);
        } else {
            gameDot.setVisibility(View.VISIBLE);
        }
    }

    private void bindListeners() {
        // The task and game center rows use method references; the remaining buttons go through
        // onClick.
        findViewById(R.id.rl_task_center).setOnClickListener(this::onTaskCenterClick);
        findViewById(R.id.rl_game_center).setOnClickListener(this::onGameCenterClick);
        backButton.setOnClickListener(this);
        signButton.setOnClickListener(this);
        advMoreButton.setOnClickListener(this);
        rulesButton.setOnClickListener(this);
    }

    private void onTaskCenterClick(View view) {
        EventTracker.track("signIn_task");
        startActivity(new Intent(this, TaskActivity.class));
    }

    private void onGameCenterClick(View view) {
        EventTracker.track("gameCenter_signIn");
        // Clearing the dot records the current time so updateGameDot keeps it hidden until the day
        // changes.
        if (gameDot.getVisibility() == View.VISIBLE) {
            gameDot.setVisibility(View.GONE);
            PrefUtil.putLong("isShowCheckInGameDot", AppUtils.getCurrentTimeMillis());
        }

        openPopBrowser(AppConstants.GAME_CENTER_URL, 32);
    }

    /**
     * Pads the bottom of the main layout only on API 21+ with a navigation bar; called with the
     * bar height at start and with 0 once the advert hides.
     */
    private void updatePadding(int padding) {
        if (AppUtils.hasNavigationBar(this) && AppUtils.isApiAtLeast21()) {
            ((LinearLayout) findViewById(R.id.check_layout)).setPadding(0, 0, 0, padding);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;

            case R.id.tv_check:
                onSignClick();
                break;

            case R.id.tv_adv_more:
                // dailyOperation is null until sign data arrives, so taps before then do nothing.
                if (dailyOperation != null) {
                    EventTracker.track("Signin_operation");
                    presenter.openUrl(dailyOperation.getMoreLinkUrl());
                }

                break;

            case R.id.tv_checkin_rules:
                presenter.openSignDescription();
                break;
        }
    }

    String[] categoryIds = new String[]{"71", "72", "73"};

    /**
     * Each banner view reports back whether to hide; the callbacks set the container's visibility
     * and may reveal the operation section.
     */
    private void initBanners() {
        firstBanner.addView(new TDCheckInFirstBannerView(this, this::updateFirstBanner));
        secondBanner.addView(new TDCheckInSecondBannerView(this, this::updateSecondBanner));
        thirdBanner.addView(new TDCheckInThridBannerView(this, this::updateThirdBanner));
    }

    private void updateFirstBanner(boolean hide) {
        firstBanner.setVisibility(hide ? View.GONE : View.VISIBLE);
        updateOperationView();
    }

    private void updateSecondBanner(boolean hide) {
        secondBanner.setVisibility(hide ? View.GONE : View.VISIBLE);
        updateOperationView();
    }

    private void updateThirdBanner(boolean hide) {
        thirdBanner.setVisibility(hide ? View.GONE : View.VISIBLE);
        updateOperationView();
    }

    /**
     * True when any one of the three banner containers is visible; updateOperationView needs this
     * before showing the section.
     */
    public boolean isBannerVisible() {
        return firstBanner.getVisibility() == View.VISIBLE || secondBanner.getVisibility() == View.VISIBLE || thirdBanner.getVisibility() == View.VISIBLE;
    }

    /**
     * Any exception while creating the advert view is swallowed, leaving adRoot empty.
     */
    private void initAdvert() {
        try {
            adRoot.addView(new TDCheckInAdvertView(this, this::updateAdvertVisibility));
        } catch (Exception ex) {
        }
    }

    /**
     * hidden true collapses the ad container and removes the bottom padding added for the
     * navigation bar.
     */
    private void updateAdvertVisibility(boolean hidden) {
        adRoot.setVisibility(hidden ? View.GONE : View.VISIBLE);
        if (hidden) {
            updatePadding(0);
        }
    }

    /**
     * Banners and advert are attached before the request, so their callbacks can arrive before or
     * after the sign data.
     */
    private void loadData() {
        initBanners();
        initAdvert();
        requestSignData();
    }

    /**
     * 请求后台签到数据
     */
    private void requestSignData() {
        // The content read by readVmFile is sent as the request parameter; the status view shows
        // state 48 while the request runs.
        String userInfo = AppUtils.readVmFile();
        statusView.setVisibility(View.VISIBLE);
        statusView.setStatus(48);

        ApiClient.getInstance().create(SignInApi.class)
                .getSignInfo(userInfo)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new ApiSubscriber<DailySignResult>(this) {
                    @Override
                    protected void onSuccess(DailySignResult data) {
                        // 签到数据可能为空,但是没有错误
                        if (isActivityGone()) {
                            return;
                        }
                        // A null body raises no error but is handled like one: content hidden and
                        // status 32 shown, which enables retry.
                        if (data == null) {
                            scrollView.setVisibility(View.GONE);
                            statusView.setStatus(32);
                            return;
                        }

                        statusView.setVisibility(View.GONE);
                        scrollView.setVisibility(View.VISIBLE);

                        signResult = data;
                        if (signResult != null) {
                            bindSignData(signResult);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // Views are only touched while the activity is alive; otherwise nothing is
                        // done beyond the base handler.
                        if (!isActivityGone()) {
                            Logger.e("tadu-wenxue", e, new Object[0]);
                            scrollView.setVisibility(View.GONE);
                            statusView.setStatus(32);
                        }
                    }
                });
    }

    /**
     * 绑定签到数据
     */
    private void bindSignData(DailySignResult result) {
        if (signModels != null) {
            signModels.clear();
        }

        // signState keeps its previous value when the server omits the state, so it can stay -1.
        if (result.getState() != null) {
            signState = result.getState();
        }
        signModels = result.getDailyAttendanceSets();
        // A missing offset falls back to -1, which makes setSignedButton throw when the state is
        // STATE_SIGNED.
        offsetGiftDay = result.getOffsetGiftDay() != null ? result.getOffsetGiftDay() : -1;
        // Gift states are updated on the list before the adapter is built from it.
        presenter.updateGiftStates(signState, signModels);

        // Seven columns lay the cycle out as one week per row; the grid itself never scrolls
        // vertically.
        GridLayoutManager manager = new GridLayoutManager(this, 7) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        cycleList.setLayoutManager(manager);
        // The adapter gets the list and state here; onSignSuccess later updates today's entry
        // through it.
        calendarAdapter = new CheckInCalendarAdapter(signModels, signState);
        cycleList.setAdapter(calendarAdapter);

        signTimes = result.getHavesignTimes();
        noticeText.setText(String.valueOf(signTimes));
        updateSignButton(signState);

        dailyOperation = result.getDailyOperatingBit();
        if (result.getContents() != null) {
            result.getContents().size();
        }
        // Covers the case where a banner became visible before the data arrived.
        updateOperationView();
    }

    /**
     * Called from bindSignData and from each banner callback; the section is revealed only when
     * both the operation data and a visible banner exist, and then never again. The more button
     * shows only if haveMore is 1 and a link URL is present.
     */
    public void updateOperationView() {
        if (dailyOperation != null && isBannerVisible() && !bannerShown) {
            bannerLayout.setVisibility(View.VISIBLE);
            bannerShown = true;
            boolean haveMoreData = dailyOperation.getHaveMore() != null && dailyOperation.getHaveMore() == 1;
            boolean noLinkUrl = TextUtils.isEmpty(dailyOperation.getMoreLinkUrl());
            advMoreButton.setVisibility((haveMoreData && !noLinkUrl) ? View.VISIBLE : View.GONE);
            if (!TextUtils.isEmpty(dailyOperation.getModuleName())) {
                moreTitle.setText(dailyOperation.getModuleName());
            }
        }
    }

    /**
     * STATE_ERROR and unknown values leave the button as it was.
     */
    private void updateSignButton(int signState) {
        switch (signState) {
            case STATE_SIGNED:
                // 已经签到
                setSignedButton();
                break;

            case STATE_NONE:
                // 未签到
                signButton.setBackgroundResource(R.drawable.check_in_button_bg_on);
                signButton.setText("签到有礼");
                signButton.setTextColor(getResources().getColor(R.color.white));
                break;

            case STATE_ERROR:
                break;

            default:
                break;
        }
    }

    /**
     * 已签到时按钮显示的内容
     */
    private void setSignedButton() {
        // Example: offsetGiftDay 3 gives the label 再签3天有礼; -1 throws a RuntimeException instead.
        if (-1 == offsetGiftDay) {
            throw new RuntimeException("看看服务器是这个数据是否返回正确，正常情况下会返回一个>=0的天数");
        }

        signButton.setBackgroundResource(R.drawable.check_in_button_bg_off);
        String str = "再签" + offsetGiftDay + "天有礼";
        signButton.setText(str);
        signButton.setTextColor(getResources().getColor(R.color.white));
    }

    /**
     * 签到按钮点击事件
     */
    private void onSignClick() {
        // -1 means data never loaded, so a network-error toast is shown; STATE_SIGNED and
        // STATE_ERROR do nothing.
        switch (signState) {
            case STATE_NONE:
                EventTracker.track("Signin-signin");
                requestSign();
                break;

            case STATE_SIGNED:
                break;

            case -1:
                AppUtils.showResToastCentered(R.string.network_exception, false);
                break;
        }
    }

    /**
     * 签到成功
     */
    private void onSignSuccess(DailySignDialogModel result) {
        // Needs a non-empty signModels; its first entry is the one whose gift icon is reset and
        // whose state goes to the calendar as today's.
        presenter.resetGiftIconState(signModels.get(0));

        // 更新日历表已领取的礼包显示
        calendarAdapter.setTodayGiftState(signModels.get(0).getGiftIconState());

        // 更新标记已经签到
        signState = STATE_SIGNED;
        // 重新写天数偏移量
        offsetGiftDay = result.getOffsetGiftDay();
        // 重置按钮
        updateSignButton(signState);
        // 重置签到次数
        noticeText.setText(String.valueOf(result.getHavesignTimes()));

        presenter.showDailySignDialog(result);
    }

    /**
     * isDestroyed needs API 17; every network callback here checks this before touching views.
     */
    @TargetApi(17)
    private boolean isActivityGone() {
        return isFinishing() || isDestroyed();
    }

    /**
     * 请求签到
     */
    private void requestSign() {
        // A loading indicator with the loading string is shown for the duration of the request.
        String userInfo = AppUtils.readVmFile();
        ApiClient.getInstance().create(SignInApi.class)
                .signIn(userInfo)
                .compose(RxSchedulers.applyLoading(this, getResources().getString(R.string.loading)))
                .subscribe(new ApiSubscriber<DailySignDialogModel>(this) {
                    @Override
                    protected void onSuccess(DailySignDialogModel result) {
                        // 签到成功后调用
                        if (result == null || isActivityGone()) {
                            return;
                        }
                        onSignSuccess(result);
                    }

                    @Override
                    public void onFailure(Throwable aThrowable, String aErrorString, int aErrorCode, DailySignDialogModel aData) {
                        // 签到失败后调用
                        if (aData == null || isActivityGone()) {
                            if (aThrowable instanceof SocketTimeoutException) {
                                AppUtils.showCenterToast("连接超时，请稍后重试！", false);
                            } else {
                                AppUtils.showResToastCentered(R.string.network_exception, false);
                            }
                            return;
                        }

                        // Error code 203 opens LoginTipActivity; any other code shows the server's
                        // error string.
                        if (aErrorCode != 203) {
                            AppUtils.showCenterToast(aErrorString, false);
                        } else {
                            Intent intent = new Intent(CheckInActivity.this, LoginTipActivity.class);
                            CheckInActivity.this.startActivity(intent);
                        }
                    }
                });
    }

    @Override
    public void finish() {
        super.finish();
        // The exit animation is overridden after super.finish; fromType 0 or other values keep the
        // default.
        if (fromType == 1) {
            overridePendingTransition(0, R.anim.anim_checkin_activity_hide_uselayout);
        } else if (fromType == 2) {
            overridePendingTransition(0, R.anim.anim_checkin_activity_hide);
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the advert view, drops the helper and releases the calendar adapter so they do
        // not outlive the activity.
        super.onDestroy();
        if (adRoot != null) {
            adRoot.removeAllViews();
        }
        if (presenter != null) {
            presenter = null;
        }

        if (calendarAdapter != null) {
            calendarAdapter.release();
            calendarAdapter = null;
        }
    }
}
