/*
 * Launch screen that first secures storage and phone-state permissions, then decides whether this
 * is a cold start or a relaunch into an app that is already running. On a cold start it waits for
 * AppSessionManager.init, compares the saved and current version names to choose first-install or
 * upgrade work, runs background data initialization, and shows a splash advert before handing off
 * to TDMainActivity. The advert observer, the skip countdown and the lifecycle callbacks all meet
 * in goToMain and launchMainActivity. These build one pending intent and start it at most once,
 * guarded by hasLaunched, and never while paused. Deep-link data from the launching intent
 * (action, data URI, and the openUrl and actionUrl query parameters) is parsed first and passed on
 * to the main screen.
 */
package com.tallatix.android.view;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallatix.android.AppSessionManager;
import com.tallatix.android.common.api.UserService;
import com.tallatix.android.common.download.DownloadTask;
import com.tallatix.android.common.api.download.service.PresetApi;
import com.tallatix.android.common.api.download.service.SplashAdApi;
import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.event.AppEventBus;
import com.tallatix.android.common.update.AdConfig;
import com.tallatix.android.common.update.DataInitializer;
import com.tallatix.android.common.update.LocalDataInitializer;
import com.tallatix.android.common.util.AppDialogUtil;
import com.tallatix.android.common.util.AppExitUtil;
import com.tallatix.android.common.util.AppPrefs;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.BackgroundTask;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.common.util.StatusBarUtil;
import com.tallatix.android.component.ad.sdk.behavior.TDAdvertBehavior;
import com.tallatix.android.component.ad.sdk.model.TDSplashAdvertWrapper;
import com.tallatix.android.component.ad.sdk.observer.TDAbstractObserver;
import com.tallatix.android.component.ad.sdk.observer.TDSplashAdvertObserver;
import com.tallatix.android.component.ad.sdk.view.TDSplashAdvertView;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.component.debug.log.Logger;
import com.tallatix.android.component.navigation.LoginNavigator;
import com.tallatix.android.component.statistics.StatisticsReporter;
import com.tallatix.android.model.BookInfo;
import com.tallatix.android.model.UserInfo;
import com.tallatix.android.model.json.result.PresetResult;
import com.tallatix.android.model.json.result.SplashCmsAdList;
import com.tallatix.android.network.ApiClient;
import com.tallatix.android.network.ApiSubscriber;
import com.tallatix.android.network.RxSchedulers;
import com.tallatix.android.service.Server;
import com.tallatix.android.view.browser.customControls.TDWebView;
import com.tallatix.android.view.dialog.MessageDialog;
import com.tallatix.android.view.gene.GuideActivity;
import com.tallatix.xiangcunread.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;
import permissions.dispatcher.RuntimePermissions;

/**
 * <pre>
 *
 * 起始界面
 * </pre>
 */
@RuntimePermissions
public class LoadingActivity extends BaseActivity {

    private View loadingView;
    private View skipView;
    private TextView skipText;
    private LinearLayout logoLayout;
    ViewStub loadingViewStub;
    private CountDownTimer skipTimer;
    private RelativeLayout rootLayout;
    private TDAbstractObserver adObserver;

    /**
     * Built by goToMain for TDMainActivity; launchMainActivity does nothing while it is null, so a
     * launch request made before goToMain runs is ignored.
     */
    private Intent pendingIntent;
    /**
     * Set in onPause and cleared in onResume; launchMainActivity refuses to start the main screen
     * while it is true, and onResume retries the launch.
     */
    private boolean isPaused;
    /**
     * Set once the main screen has been started, so later timer finishes, skip clicks or resumes
     * do not start it a second time.
     */
    private boolean hasLaunched;
    /**
     * Paired with clickIntervalMs: an advert click within 500 ms of the last accepted click is
     * dropped.
     */
    private long lastClickTime;
    private final long clickIntervalMs = 500;
    private String openUrl;
    private String actionUrl;
    private View loadingHalfBottom;
    /**
     * Cleared when background data initialization starts; from then on onKeyDown consumes every
     * key.
     */
    private boolean backBlocked = true;
    private boolean unusedFlag = false;
    private String action = null;
    private Uri dataUri = null;
    private String currentVersion = "";
    private String savedVersion = "";
    /**
     * Set by initAppState on first install or on a version change; it decides whether initAppData
     * runs the background task and whether the preset-data flag is reset.
     */
    private boolean needsInit = false;
    /**
     * Created once and reused when the retry button runs initAppData again; cancelled in
     * onDestroy.
     */
    private BackgroundTask initTask;
    private long cacheLimit = 1024 * 500;
    private boolean firstResume = true;
    /**
     * Countdown length in ms for the skip label. With 0, goToMain launches at once;
     * onSplashAdLoaded sets 5000 for direct-source adverts.
     */
    private long skipCountdownMs = 0;
    private final String openUrlParam = "openUrl";
    private final String actionUrlParam = "actionUrl";
    /**
     * True from showSplashAd until the observer reports the advert is showing, or until
     * onAdFinished. While it is set, goToMain returns early, so no hand-off happens before the
     * advert has resolved.
     */
    private AtomicBoolean adPending = new AtomicBoolean(false);
    /**
     * Set when the observer reports a non-showing state from a csj-source advert; onRestart then
     * treats the advert as finished and continues to the main screen.
     */
    private AtomicBoolean csjReturned = new AtomicBoolean(false);

    public static final String[] emptyStrings = {""};


    @Override
    public void onCreate(Bundle state) {
        isCheckTDMainValid = false;
        setDisableChangeStatusColor(true);
        StatusBarUtil.setTransparent(this);
        setUseDefaultTransition(false);
        super.onCreate(state);
        setSwipeBackEnable(false);
        setContentView(R.layout.loading_layout);

        // Only these two permissions are required to continue; the request itself asks for four,
        // and the outcome comes back through LoadingPermissions.
        if (!PermissionUtils.hasSelfPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE})) {
            LoadingPermissions.requestStoragePermissions(this);
        } else {
            continueLaunch();
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that openTargetPage, which reads getIntent, sees this
        // intent rather than the launching one.
        setIntent(intent);
        parseIntent(intent);
        int flags = intent.getFlags();
        // Opens the deep link here and closes when the activity was brought to front, the main
        // screen is still alive, or the guide has not finished; otherwise the intent is handed on
        // through EventBus.
        if (((flags & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0)
                || (!TDMainActivity.activityDestroyed || !GuideActivity.guideFinished)) {
            if ("com.tallatix.android.OPEN_POP".equals(action)
                    && dataUri != null) {
                openPopBrowser(intent.getDataString());
            }
            if (!TextUtils.isEmpty(openUrl)) {
                openPopBrowser(openUrl);
            }
            openTargetPage();

            // A plain launcher tap (ACTION_MAIN with the launcher category and the single-top
            // flag) returns before finish, so this screen stays open.
            if (intent != null && Intent.ACTION_MAIN.equals(intent.getAction()) && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                if (intent.getCategories() != null && intent.getCategories().contains(Intent.CATEGORY_LAUNCHER)) {
                    return;
                }
            }
            finish();
        } else {

            intent.setAction(action);
            intent.setData(dataUri);

            // A sticky post keeps the intent available to a subscriber that registers later.
            EventBus.getDefault().postSticky(intent);
        }
    }

    /**
     * An actionUrl from the deep link takes priority; otherwise the current intent is passed to
     * handleLaunchIntent.
     */
    void openTargetPage() {
        if (!TextUtils.isEmpty(actionUrl)) {
            AppDialogUtil.openFromAction((Context) this, actionUrl);
        } else {
            AppDialogUtil.handleLaunchIntent(this, getIntent());
        }
    }

    /**
     * Clears openUrl and actionUrl on each call so values from an earlier intent do not carry
     * over. Query parameters are read only when the scheme equals the openAppScheme string
     * resource; for example, ?openUrl=X&actionUrl=Y yields openUrl "X" and actionUrl "Y". Any
     * exception, such as a matching scheme with no data URI, clears openUrl and leaves the fields
     * set before it.
     */
    private void parseIntent(Intent intent) {
        try {
            this.openUrl = null;
            this.actionUrl = null;
            this.action = intent.getAction();
            this.dataUri = intent.getData();

            String scheme = intent.getScheme();
            if (!TextUtils.isEmpty(scheme) && scheme.equals(AppUtils.getStringRes(R.string.openAppScheme))) {
                this.openUrl = dataUri.getQueryParameter("openUrl");
                this.actionUrl = dataUri.getQueryParameter("actionUrl");
            }
            AppUtils.logTadu(action);
        } catch (Exception e) {
            this.openUrl = null;
            e.printStackTrace();
        }
    }

    /**
     * Reads the saved version from "versionName", falling back to "APPVersionName"; an empty
     * result counts as a first install. There are three cases: a first install, a version change,
     * and the same version, which sets needsInit false.
     */
    private void initAppState() {
        savedVersion = PrefUtil.getString("versionName");
        if (TextUtils.isEmpty(savedVersion)) {
            savedVersion = PrefUtil.getString("APPVersionName");
        }
        currentVersion = AppUtils.getVersionName();

        if (isFirstInstall()) {
            // Preset books are requested only if the shelf has not been marked initialized, for
            // example after an earlier failed request.
            if (!PrefUtil.getBoolean("isInitBookShelf", false)) {
                loadPresetBooks();
            }
            syncSession();
            PrefUtil.putBoolean("IS_FIRST_INSTALLED", true);
            needsInit = true;
            AppPrefs.INSTANCE.put("app_create_or_update_time", System.currentTimeMillis());
        } else if (isVersionChanged()) {
            syncSession();
            PrefUtil.putBoolean("isInitBookShelf", true);
            // Only when the master push flag reads false is it rewritten to its default; each
            // sub-flag that reads false is then rewritten the same way, and the resulting settings
            // are uploaded.
            if (!PrefUtil.getBoolean("isPushOnKey", PrefUtil.PUSH_DEFAULT)) {
                PrefUtil.putBoolean("isPushOnKey", PrefUtil.PUSH_DEFAULT);
                if (!PrefUtil.getBoolean("isPushBookShelfUpdateOnKey", PrefUtil.PUSH_BOOKSHELF_UPDATE_DEFAULT)) {
                    PrefUtil.putBoolean("isPushBookShelfUpdateOnKey", PrefUtil.PUSH_BOOKSHELF_UPDATE_DEFAULT);
                }
                if (!PrefUtil.getBoolean("isPushActivityOnKey", PrefUtil.PUSH_ACTIVITY_DEFAULT)) {
                    PrefUtil.putBoolean("isPushActivityOnKey", PrefUtil.PUSH_ACTIVITY_DEFAULT);
                }
                if (!PrefUtil.getBoolean("isPushCheckInOnKey", PrefUtil.PUSH_CHECK_IN_DEFAULT)) {
                    PrefUtil.putBoolean("isPushCheckInOnKey", PrefUtil.PUSH_CHECK_IN_DEFAULT);
                }
                if (!PrefUtil.getBoolean("isPushTaQuanDueOnKey", PrefUtil.PUSH_TAQUAN_DUE_DEFAULT)) {
                    PrefUtil.putBoolean("isPushTaQuanDueOnKey", PrefUtil.PUSH_TAQUAN_DUE_DEFAULT);
                }

                new UserService().uploadPushSettings(this);
            }
            needsInit = true;

            // An upgrade from a saved version with major below 3, or major 3 with patch below 95,
            // resets "themainposition" to 0. For example, 3 and 80 resets it, while 3 and 95 or 4
            // and 0 do not.
            int major = AppUtils.getVersionMajor(savedVersion);
            int patch = AppUtils.getVersionPatch(savedVersion);
            if (major < 3 || (major == 3 && patch < 95)) {
                PrefUtil.putInt("themainposition", 0);
            }
        } else {
            needsInit = false;
        }
        // Whenever first-install or upgrade work is due, preset data is marked as not yet
        // initialized.
        if (needsInit) {
            PrefUtil.putBoolean("isInitPresetData", false);
        }
    }

    /**
     * Depends on initAppState having loaded savedVersion; before that it is "", so this returns
     * true.
     */
    private boolean isFirstInstall() {
        return TextUtils.isEmpty(savedVersion);
    }

    private boolean isVersionChanged() {
        return !currentVersion.equals(savedVersion);
    }

    /**
     * Skips the advert and goes straight to goToMain when the "splash_ad_switch" pref is 0 or
     * there is no network; the unset value -1 still shows the advert.
     */
    private void loadSplashAd() {
        //关闭启动页广告
        if (AppPrefs.INSTANCE.getInt("splash_ad_switch", -1) == 0 || !AppUtils.getNetworkInfo().isConnectToNetwork()) {
            goToMain();
            return;
        }
        Logger.info("Splash start load advert.", new Object[0]);

        if (isFirstInstall()) {
            // The request key is the MD5 of a fixed string joined by underscores with the version
            // name, platform number, channel number and hardware id.
            String md5 = "X9CeQ4b9jsNU3n3xaSlhig47IGcUXy0jgnc0sVc6yuq9j/FTwExyWEv3gDSV3H+mZDQOPHv2pBcRnHgXBDDPKKbRCmV40b93OPZ3YHjDxTcjNmCKpdP/QDVulOTzAPb5h_" + AppUtils.getVersionName() + "_" + AppUtils.getStringRes(R.string.platformNo) + "_" + AppUtils.getStringRes(R.string.channelsNo) + "_" + AppUtils.getHardwareId();
            md5 = AppUtils.md5(md5);
            // The request times out after 1000 ms, observed on the Android main thread.
            ApiClient.getInstance().create(SplashAdApi.class).getSplashAdList(md5).compose(RxSchedulers.applySchedulers()).timeout(1000, TimeUnit.MILLISECONDS, io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new ApiSubscriber<SplashCmsAdList>(this) {
                @Override
                protected void onSuccess(SplashCmsAdList splashCmsAdList) {

                }

                @Override
                public void onError(Throwable throwable) {

                }
            });
        }
        // Runs right after the optional request is sent, without waiting for its result.
        showSplashAd();
    }

    /**
     * Stores the countdown and shows the skip label only for a non-zero value, then wires the skip
     * and advert clicks. Because skipCountdownMs is now positive, goToMain starts the timer; with
     * 5000 the main screen opens after about 5 s unless skipped.
     */
    private void onSplashAdLoaded(long skipCountdown, String adLink, String advertId, String advertOrderId) {

        this.skipCountdownMs = skipCountdown;
        Logger.info("启动页广告图片加载成功");

        skipText.setVisibility(skipCountdownMs == 0 ? View.INVISIBLE : View.VISIBLE);
        skipView.setOnClickListener((view) -> onSkipClicked(advertId, view));

        // The lower half becomes clickable only when the advert carries a link.
        if (!TextUtils.isEmpty(adLink)) {
            loadingHalfBottom.setOnClickListener((view) -> onAdClicked(advertId, advertOrderId, adLink, view));
        }
        goToMain();
    }

    /**
     * Cancels the countdown so its onFinish does not fire later, reports the skip, then launches;
     * the hasLaunched guard prevents a second start.
     */
    private void onSkipClicked(String advertId, View view) {
        if (skipTimer != null) {
            skipTimer.cancel();
        }
        TDAdvertBehavior.INSTANCE.skip(3, 0, advertId);
        launchMainActivity();

    }

    private void onAdClicked(String advertId, String advertOrderId, String adLink, View view) {
        EventTracker.track("loading_click");
        EventTracker.track("loadingPage_click");

        TDAdvertBehavior.INSTANCE.click(3, 0, advertId, advertOrderId);

        // Download links go to openInnerPage. Any other link opens the main screen with the
        // OPEN_POP action and the link as data, throttled by clickIntervalMs.
        if (adLink.startsWith("tadu:downloaddApp")) {
            openInnerPage(this, adLink);
        } else {
            long currentTime = AppUtils.getCurrentTimeMillis();
            if (currentTime - lastClickTime > clickIntervalMs) {
                lastClickTime = currentTime;
                action = "com.tallatix.android.OPEN_POP";
                this.dataUri = Uri.parse(adLink);
                launchMainWithUri(this.dataUri, action);
            }
        }
    }

    /**
     * Must run before loadSplashAd, because goToMain and the advert callbacks use skipText and the
     * other views bound here.
     */
    private void bindViews() {
        loadingHalfBottom = findViewById(R.id.loading_layout_half_bottom);
        rootLayout = (RelativeLayout) findViewById(R.id.loading_layout_Relativelayout);
        loadingView = findViewById(R.id.view_loading);
        skipView = findViewById(R.id.skip_fl);
        skipText = (TextView) findViewById(R.id.skip);
        logoLayout = (LinearLayout) findViewById(R.id.layout_logo);
        loadingViewStub = (ViewStub) findViewById(R.id.loading_layout_viewStub);
    }

    private void showSplashAd() {
        // Set before the advert view exists, so any goToMain call made before the observer reports
        // is ignored.
        adPending.set(true);

        ViewGroup rootView = (ViewGroup) findViewById(R.id.loading_ad_rl);
        rootView.setVisibility(View.VISIBLE);

        TDSplashAdvertView splashAdvertView = new TDSplashAdvertView(this);
        rootView.addView(splashAdvertView);

        adObserver = new TDSplashAdvertObserver() {
            @Override
            public void onChanged(Object value) {
                handleWrapper((TDSplashAdvertWrapper) value);
            }

            public void handleWrapper(TDSplashAdvertWrapper wrapper) {
                // A showing advert releases the adPending gate. Direct-source adverts get a 5000
                // ms countdown; other sources go to goToMain with the current skipCountdownMs.
                if (wrapper.isShowing()) {
                    adPending.set(false);
                    if (wrapper.sourceDirect()) {
                        onSplashAdLoaded(5000, wrapper.link, wrapper.id, wrapper.orderId);
                    } else {
                        goToMain();
                    }
                } else {
                    if (wrapper.sourceCsj()) {
                        // 穿山甲广告展示完毕
                        csjReturned.set(true);
                    }
                }

            }
        };
        splashAdvertView.showAdvert(skipText, adObserver);
    }

    /**
     * Clears the advert gate before goToMain, which would otherwise return early.
     */
    private void onAdFinished() {
        adPending.set(false);
        goToMain();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    public void openInnerPage(Activity activity, String homeUrl) {

        // Drops everything up to and including the first "/". For example, "tadu:downloaddApp/x/y"
        // gives "x/y"; without a "/", indexOf returns -1 and the whole link is kept.
        String appUrl = homeUrl.substring(homeUrl.indexOf("/") + 1);

        if (skipTimer != null) {
            skipTimer.cancel();
            skipTimer = null;
        }
        // Launches the main screen first, then posts the DownloadTask on AppEventBus for whoever
        // handles it there.
        launchMainActivity();
        postOpenEvent(activity, appUrl);
    }


    private void postOpenEvent(Activity activity, String homeUrl) {
        DownloadTask task = new DownloadTask();
        task.setUrl(homeUrl);
        AppEventBus.getInstance().post(task);
    }

    private void removeSplashViews() {
        rootLayout.removeView(loadingViewStub);
        rootLayout.removeView(logoLayout);
    }

    private void startPushServiceIfNeeded() {
        if (AppUtils.isPush()) {
            // Looks at up to 40 running services and returns if Server is already among them;
            // otherwise it starts Server with 0 and the "pushTimeSpace" pref, which defaults to
            // 3600000.
            List<ActivityManager.RunningServiceInfo> services = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(40);
            String className = Server.class.getName();
            for (int index = 0; index < services.size(); index++) {
                if (((ActivityManager.RunningServiceInfo) services.get(index)).service.getClassName().equals(className)) {
                    return;
                }
            }
            Server.start(this, 0L, PrefUtil.getLong("pushTimeSpace", 3600000L));
        }
    }

    private void startPushIfEnabled() {
        boolean pushActivityCheckInEnabled = PrefUtil.getBoolean("isPushActivityOnKey", PrefUtil.PUSH_ACTIVITY_DEFAULT);
        // Both the master push flag and the activity flag must be on.
        if (PrefUtil.getBoolean("isPushOnKey", PrefUtil.PUSH_DEFAULT) && pushActivityCheckInEnabled) {
            startPushServiceIfNeeded();
        }
    }

    private void initAppData() {
        try {
            // Does nothing unless initAppState set needsInit. The task is built once and executed
            // again on each retry from showRegisterError.
            if (needsInit) {
                if (initTask == null) {
                    initTask = new BackgroundTask(this) {


                        @Override
                        public void onComplete(Object arg0) {
                            onResult((Boolean) arg0);
                        }

                        @Override
                        public Object doInBackground() throws Exception {
                            return prepareData();
                        }

                        public Boolean prepareData() {
                            try {
                                backBlocked = false;
                                ApplicationData.instance.getUserManager().initUser();
                                // Either loads local data or initializes preset data, depending on
                                // isBuildInAppointBook. Any exception makes the result false, and
                                // onResult then shows the error dialog.
                                if (AppUtils.isBuildInAppointBook()) {
                                    LocalDataInitializer.init();
                                } else {
                                    DataInitializer.initPresetData();
                                }
                                return true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return false;
                        }

                        public void onResult(Boolean params) {
                            if (!params) {
                                showRegisterError();
                            }
                        }
                    };
                }
                initTask.execute();
            }
        } catch (Exception e) {
            showRegisterError();
        }
    }

    /**
     * When the user info has no session id, it is filled from the user manager's stored value
     * under AdConfig.KEY_SESSION, or else from the "sessionKey" pref, and saved; an existing id is
     * saved as it is. Exceptions are printed and swallowed so startup continues.
     */
    private void syncSession() {
        try {
            UserInfo userInfo = ApplicationData.instance.getUserManager().getUserInfo();
            if (userInfo != null) {
                if (TextUtils.isEmpty(userInfo.getSessionId())) {
                    String cachedSession = ApplicationData.instance.getUserManager().querySessionId(AdConfig.KEY_SESSION, true);
                    if (!TextUtils.isEmpty(cachedSession)) {
                        userInfo.setSessionId(cachedSession);
                        ApplicationData.instance.getUserManager().saveUserInfo(userInfo);
                    } else {
                        String prefSession = PrefUtil.getString("sessionKey", "");
                        if (!TextUtils.isEmpty(prefSession)) {
                            userInfo.setSessionId(prefSession);
                            ApplicationData.instance.getUserManager().saveUserInfo(userInfo);
                        }
                    }
                } else {
                    ApplicationData.instance.getUserManager().saveUserInfo(userInfo);
                }
            }
            TDWebView.syncCookies();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Retry runs initAppData again, reusing initTask; Exit or the Back key exits the app. The key
     * listener returns false, so the key event is not marked as consumed.
     */
    private void showRegisterError() {
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.connect_message);
        dialog.setMessage(R.string.loading_register_error);
        dialog.setPositiveButton(R.string.retry, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
                initAppData();
            }
        });
        dialog.setNegativeButton(R.string.exit, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
                AppExitUtil.exitApp();
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.cancel();
                    AppExitUtil.exitApp();
                }
                return false;
            }
        });
        dialog.show();
    }

    /**
     * Returns early while an advert is pending. An openUrl takes priority: it becomes the OPEN_POP
     * data URI and replaces dataUri. Otherwise the parsed action and data are copied when present.
     */
    private void goToMain() {

        if (adPending.get()) {
            return;
        }

        pendingIntent = new Intent();
        if (!TextUtils.isEmpty(openUrl)) {
            AppUtils.logTadu("action " + action);
            pendingIntent.setAction("com.tallatix.android.OPEN_POP");
            this.dataUri = Uri.parse(openUrl);
            pendingIntent.setData(this.dataUri);
        } else {
            if (!TextUtils.isEmpty(action)) {
                pendingIntent.setAction(action);
            }
            if (this.dataUri != null) {
                pendingIntent.setData(this.dataUri);
            }
        }
        TDWebView.syncCookies();

        pendingIntent.setClass(this, TDMainActivity.class);

        // Any earlier timer is cancelled so only one countdown runs.
        if (skipTimer != null) {
            skipTimer.cancel();
            skipTimer = null;
        }

        if (skipCountdownMs <= 0) {
            skipText.setVisibility(View.GONE);
            launchMainActivity();
        } else {
            // Ticks every 1000 ms, and truncating division sets the label, so 4999 ms shows 4.
            // onFinish then makes the hand-off.
            skipTimer = new CountDownTimer(skipCountdownMs, 1000) {

                @Override
                public void onTick(long second) {
                    skipText.setText(("跳过  " + (int) (second / 1000)));
                }

                @Override
                public void onFinish() {
                    launchMainActivity();
                }
            };
            skipTimer.start();
        }
    }

    /**
     * The single gate for the normal hand-off. It does nothing while paused (onResume retries),
     * after a launch, or before goToMain has built pendingIntent.
     */
    private void launchMainActivity() {
        if (!isPaused && !hasLaunched && pendingIntent != null) {
            startActivity(pendingIntent);
            overridePendingTransition(R.anim.anim_guide_popup_enter,
                    R.anim.anim_guide_popup_exit);
            hasLaunched = true;
            finish();
        }
    }

    /**
     * Builds its own intent and does not consult isPaused or pendingIntent; the action and data
     * are set only for OPEN_POP.
     */
    private void launchMainWithUri(Uri uri, String actionName) {

        if (skipTimer != null) {
            skipTimer.cancel();
            skipTimer = null;
        }
        Intent intent = new Intent();
        if (actionName != null && actionName.length() > 0 && actionName.equals("com.tallatix.android.OPEN_POP")) {
            intent.setAction(actionName);
            if (uri != null) {
                intent.setData(uri);
            }
        }
        intent.setClass(this, TDMainActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.anim_guide_popup_enter, R.anim.anim_guide_popup_exit);
        hasLaunched = true;
        finish();
    }

    private void loadPresetBooks() {
        // On success the shelf is marked initialized and a non-empty book list is saved in the
        // background. On failure the flag is cleared, so a later first-install pass in
        // initAppState requests the books again.
        ApiClient.getInstance().create(PresetApi.class).getPresetBooks().compose(RxSchedulers.applySchedulers()).subscribe(new ApiSubscriber<PresetResult>(this) {
            @Override
            protected void onSuccess(PresetResult presetResult) {
                PrefUtil.putBoolean("isInitBookShelf", true);
                if (presetResult.getBooksInfo() != null && presetResult.getBooksInfo().size() > 0) {
                    saveBooks(presetResult.getBooksInfo());
                }
            }

            @Override
            public void onFailure(Throwable throwable, String error, int code, PresetResult result) {
                super.onFailure(throwable, error, code, result);
                PrefUtil.putBoolean("isInitBookShelf", false);
            }
        });
    }

    /**
     * Inserts the books on a background task; a null or empty list only returns true.
     */
    public void saveBooks(List<BookInfo> books) {
        new BackgroundTask(this) {

            @Override
            public void onComplete(Object param) {
                onResult((Boolean) param);
            }

            @Override
            public Object doInBackground() throws Exception {
                return prepareData();
            }

            public Boolean prepareData() throws Exception {
                if (books != null && books.size() > 0) {
                    DataInitializer.insertBooks(books);
                }
                return true;
            }

            public void onResult(Boolean param) {
            }
        }.execute();
    }

    /**
     * Once backBlocked is false, every key is consumed; before that, keys get the base handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!backBlocked) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Exits the app before the base handling runs.
        AppExitUtil.exitApp();
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When returning after a csj advert finished, proceeds as if the advert ended.
        if (csjReturned.get()) {
            onAdFinished();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
        // The first resume after onCreate does not launch; later resumes retry the launch unless
        // AppSessionManager reports busy.
        if (!firstResume && !AppSessionManager.isBusy()) {
            launchMainActivity();
        }
        firstResume = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Set first, so the onFinish call below reaches launchMainActivity while paused and does
        // not launch; the timer is dropped, and onResume does the launch.
        isPaused = true;

        if (skipTimer != null) {
            skipTimer.onFinish();
            skipTimer.cancel();
            skipTimer = null;
        }
        super.onPause();
    }

    /**
     * Stops the timer, unregisters the advert observer and cancels the init task, so their
     * callbacks stop.
     */
    @Override
    protected void onDestroy() {

        if (skipTimer != null) {
            skipTimer.cancel();
        }

        if (adObserver != null) {
            adObserver.unRegisterAdvertObserver();
        }

        if (initTask != null) {
            initTask.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs once the required permissions are held. A cold start (not brought to front, main screen
     * destroyed, guide finished) waits for session init. Otherwise the deep link is opened and
     * this screen finishes.
     */
    public void continueLaunch() {
        StatisticsReporter.getInstance().init();
        StatisticsReporter.getInstance().upload();
        EventTracker.track("exit");
        EventTracker.track("start");
        EventTracker.track("loadingPage_display");

        final Intent intent = getIntent();
        parseIntent(intent);
        int flags = intent.getFlags();
        if (!((flags & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0)
                && (TDMainActivity.activityDestroyed && GuideActivity.guideFinished)) {
            ApplicationData.startFlag = false;
            AppSessionManager.init(this, value -> {
                // Order matters: initAppState sets needsInit and savedVersion, which initAppData
                // and loadSplashAd read; bindViews must come before loadSplashAd.
                initAppState();
                bindViews();
                initAppData();
                loadSplashAd();
                startPushIfEnabled();
                return null;
            });
            return;
        }
        if ("com.tallatix.android.OPEN_POP".equals(action) && dataUri != null) {
            openPopBrowser(intent.getDataString());
        }
        if (!TextUtils.isEmpty(openUrl)) {
            openPopBrowser(openUrl);
        }
        openTargetPage();
        finish();
    }

    @NeedsPermission(value = {Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,Manifest.permission.ACCESS_COARSE_LOCATION})
    public void onPermissionGranted() {
        continueLaunch();
    }

    @OnNeverAskAgain(value = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void onPermissionNeverAskAgain() {
        if (PermissionUtils.hasSelfPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE})) {
            continueLaunch();
        } else {
            LoginNavigator.showPermissionGuide(this);
        }
    }

    @OnPermissionDenied(value = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void onPermissionDenied() {
        if (PermissionUtils.hasSelfPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE})) {
            continueLaunch();
        } else {
            LoginNavigator.showPermissionGuide(this);
        }
    }

    @OnShowRationale(value = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void showPermissionRationale(PermissionRequest request) {
        if (firstResume) {
            request.proceed();
        } else {
            LoginNavigator.showPermissionGuide(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // NOTE: delegate the permission handling to generated method
        LoadingPermissions.handlePermissionResult(this, requestCode, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without the three permissions, the guide is shown again. If coarse location is already
        // held, the request flow runs again, which calls onPermissionGranted directly when all
        // four are held. Otherwise startup continues without location.
        if (requestCode == 2580) {
            if (!PermissionUtils.hasSelfPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE})) {
                LoginNavigator.showPermissionGuide(this);
            } else if (PermissionUtils.hasSelfPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION})) {
                LoadingPermissions.requestStoragePermissions(this);
            } else {
                continueLaunch();
            }
        }
    }
}
