/*
 * Hosts the bookstore channel page in a pull-to-refresh TDRefreshObservableWebViewWrapper and ties
 * its loads and scrolling to ComponentHelper.ExposureTracker. initViews builds the wrapper and
 * starts loading at once, first the bundled placeholder and then the channel URL. Loads go through
 * loadData and loadUrlWithHeaders, which add a session cookie if one is missing and tag the inner
 * WebView with the URL. Most reload paths register or reset the tracker first, and scroll
 * callbacks from the wrapper report positions to it. The page can lock and release touch through
 * the TaduNative bridge, and onDestroy unregisters the tracker and drops pending handler posts.
 */
package com.tallatix.android.view.homepage.bookshelf2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.tallatix.android.common.api.LoginCallback;
import com.tallatix.android.common.api.UserService;
import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.component.search.ComponentHelper;
import com.tallatix.android.model.CallBackInterface;
import com.tallatix.android.network.cookie.CookieHelper;
import com.tallatix.android.view.TDMainActivity;
import com.tallatix.android.view.account.LoginActivity;
import com.tallatix.android.view.bookstore.TaduNativeInterface;
import com.tallatix.android.view.browser.UrlHandler;
import com.tallatix.android.view.browser.customControls.TDWebView;
import com.tallatix.android.view.customControls.ObservableListView;
import com.tallatix.android.view.customControls.TDRefreshObservableWebViewWrapper;
import com.tallatix.android.view.customControls.pulltorefresh.PtrFrameLayout;
import com.tallatix.xiangcunread.R;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 书城书城频道的webview
 */
public class ChannelBrowserFragment extends BaseBrowserFragment implements
        TDRefreshObservableWebViewWrapper.ScrollListener {
    /**
     * Title passed to openBrowserSilently when handleUrl sends a link to the main activity's
     * browser.
     */
    public static final String BOOK_CITY = "书城";
    private static final String LOG_TAG = "tadu:BookStoreBrowerFragment";
    /**
     * Expanded with AppUtils.toFullUrl at the start of buildUrl.
     */
    private static final String CHANNEL_PATH = "/android/channel/";
    /**
     * Query key that carries pageCounter, so consecutive channel URLs differ.
     */
    private static final String INNER_PARAM_KEY = "_innerParam";
    /**
     * 下拉刷新控件及webView视图
     */
    private TDRefreshObservableWebViewWrapper refreshWebView;

    /**
     * 10 * 1000 = 10000 ms after each page start, timeoutRunnable completes the pull-to-refresh
     * header even if the page is still loading.
     */
    private long timeout = 10 * 1000;

    private Handler handler = new Handler();

    /**
     * Static, so one positive login check skips later checks in every instance; it is separate
     * from BookstoreBrowserFragment's flag.
     */
    private static boolean loggedIn;

    /**
     * Takes no arguments, because buildUrl depends on no per-fragment state.
     */
    public static Fragment newInstance() {
        return new ChannelBrowserFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroy; loadContent, reloadPage and the update
        // event register again before loading.
        ComponentHelper.ExposureTracker.register(activity, this);
        return inflater.inflate(R.layout.bookstore_brower_fragment_layout, container, false);
    }

    @Override
    public void initViews() {
        // Builds the wrapper and starts the first load; lazyInit repeats this only while
        // refreshWebView is still null.
        initWebView();
        ComponentHelper.ExposureTracker.reset(ComponentHelper.ExposureTracker.getChannelPrefix());
    }

    @Override
    public void lazyInit() {
        // 初始化
        if (refreshWebView == null) {
            initWebView();
        }
    }

    /**
     * 刷新页面
     */
    @Override
    public void onRefresh() {
        // Resets the channel's exposure records, then loadContent registers again and loads with
        // loading shown.
        ComponentHelper.ExposureTracker.reset(ComponentHelper.ExposureTracker.getChannelPrefix());
        loadContent();
    }

    @Override
    public void scrollToTop() {
        if (refreshWebView != null) {
            refreshWebView.scrollToTop();
        }
    }

    /**
     * 可见
     */
    @Override
    public void onVisible() {
        PrefUtil.putString(PrefUtil.userKey("task_open_bookstore "), AppUtils.getTodayDateCompact());
        lazyInit();
        // The tag is the last URL loaded; if it is still the placeholder, a content load runs 800
        // ms later unless onInvisible cancels it.
        if (refreshWebView != null && refreshWebView.getWebView().getTag() != null && TextUtils.equals
                (refreshWebView.getWebView().getTag().toString(), "file:///android_asset/pages/default_page.html")) {
            handler.postDelayed(refreshRunnable, 800);
        }
    }

    /**
     * 不可见
     */
    @Override
    public void onInvisible() {
        handler.removeCallbacks(refreshRunnable);
    }

    @Subscribe
    public void onEventMainThread(String tag) {
        // Offline shows the error page; online re-registers, resets the tracker and reloads.
        // Nothing happens before the wrapper exists.
        if (TextUtils.equals("event_update_bookstore", tag)) {
            if (refreshWebView != null) {
                if (!AppUtils.getNetworkInfo().isConnectToNetwork()) {
                    loadUrl5("file:///android_asset/pages/error_page.html");
                } else {
                    ComponentHelper.ExposureTracker.register(activity, this);
                    ComponentHelper.ExposureTracker.reset(ComponentHelper.ExposureTracker.getChannelPrefix());
                    loadData(false);
                }
            }
        }
    }

    /**
     * 初始化WebView
     */
    private void initWebView() {
        // Has no guard of its own, and each call adds a new wrapper to rootView; it needs activity
        // and rootView to be set.
        refreshWebView = new TDRefreshObservableWebViewWrapper(activity.getApplicationContext());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout
                        .LayoutParams.MATCH_PARENT);
        ((ViewGroup) rootView).addView(refreshWebView, 1, layoutParams);
        // The placeholder URL becomes the tag that onVisible checks until real content loads.
        loadUrl5("file:///android_asset/pages/default_page.html");
        WebSettings settings = refreshWebView.getWebView().getSettings();
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        //图像资源的加载放到所有资源均被加载完成之后
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            settings.setLoadsImagesAutomatically(true);
        } else {
            settings.setLoadsImagesAutomatically(false);
        }
        // Scroll events reach this fragment's onScrollChanged and onUpOrCancelMotionEvent.
        refreshWebView.setScrollListener(this);
        // A pull gesture goes to onPullRefresh, which reloads through reloadPage.
        refreshWebView.setOnRefreshListener((final PtrFrameLayout frame) -> {
            onPullRefresh(frame);
        });
        refreshWebView.getWebView().setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // tel: links open the dialer. All other URLs go to handleUrl,
                // which always returns true.
                if (url.startsWith("tel:")) {
                    AppUtils.dialPhone(activity, url.substring("tel:".length()));
                    return true;
                } else {
                    return handleUrl(url);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (url != null) {
                    // Every page except the placeholder, the error page included, posts the
                    // inflate event.
                    if (!TextUtils.equals("file:///android_asset/pages/default_page.html", url)) {
                        EventBus.getDefault().post("event_bookstore_view_inflate");
                    }
                }

                // Removing first keeps one pending timeout, restarted on every page start.
                handler.removeCallbacks(timeoutRunnable);
                handler.postDelayed(timeoutRunnable, timeout);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!((WebView) refreshWebView.getWebView()).getSettings().getLoadsImagesAutomatically()) {
                    ((WebView) refreshWebView.getWebView()).getSettings().setLoadsImagesAutomatically(true);
                }

                // Any finished page, the placeholder included, ends the pull-to-refresh state.
                refreshWebView.refreshComplete();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // An error swaps in the bundled error page and ends the refresh state at once.
                loadUrl5("file:///android_asset/pages/error_page.html");
                refreshWebView.refreshComplete();
            }

            @Override
            public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                // resend is sent, so form data is resubmitted without asking.
                resend.sendToTarget();

            }
        });

        refreshWebView.getWebView().setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Alerts are logged, and returning true after cancel suppresses the dialog.
                Log.i("BookStoreBrowerFragment", message);
                result.cancel();
                return true;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }

        });
        // Exposed to page scripts as TaduNative; these methods run on a WebView background thread,
        // which is why showNetworkAnomaly posts its load to the UI thread.
        refreshWebView.getWebView().addJavascriptInterface(new TaduNativeInterface(activity) {

            @Override
            @JavascriptInterface
            public void lockTouchEvent() {
                ((TDMainActivity) ChannelBrowserFragment.this.getContext()).setScrollEnabled(true);
                // Locking sets the main activity's scroll flag to true and locks touch on the
                // wrapper. releaseTouchEvent sets both back, and onUpOrCancelMotionEvent also clears the lock.
                refreshWebView.setTouchLocked(true);
            }

            /**
             * 恢复触摸
             */
            @Override
            @JavascriptInterface
            public void releaseTouchEvent() {
                ((TDMainActivity) ChannelBrowserFragment.this.getContext()).setScrollEnabled(false);
                refreshWebView.setTouchLocked(false);
            }

            @Override
            @JavascriptInterface
            public void showNetworkAnomaly() {
                // loadUrlWithHeaders touches the WebView, so it must run on the UI thread.
                activity.runOnUiThread(() -> loadUrl5("file:///android_asset/pages/error_page.html"));
            }

            @Override
            @JavascriptInterface
            public void showLogin() {
                Intent i = new Intent(ChannelBrowserFragment.this.activity, LoginActivity.class);
                ChannelBrowserFragment.this.activity.startActivity(i);
                ChannelBrowserFragment.this.activity.overridePendingTransition(R.anim.anim_popup_down_enter,
                        R.anim.slide_out_left);
            }

            @Override
            @JavascriptInterface
            public void showToast(String text) {
                super.showToast(text);
            }

            @Override
            @JavascriptInterface
            public int verifyBookInBookrack(String bookId) {
                return super.verifyBookInBookrack(bookId);
            }

            @Override
            @JavascriptInterface
            public void doCopy(String str) {
                super.doCopy(str);
            }

            // Overridden as a no-op, so title changes from the page are ignored.
            @Override
            @JavascriptInterface
            public void changeTitle(final String title) {
            }
        }, "TaduNative");

        // Called right after the placeholder load; when online, the channel URL replaces the
        // placeholder at once.
        loadContent();
    }

    /**
     * Posts refreshComplete to the UI thread when a page takes longer than timeout; it does not
     * stop the load.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (refreshWebView != null && refreshWebView.getWebView() != null) {
                activity.runOnUiThread(this::finishRefresh);
            }
        }

        private void finishRefresh() {
            refreshWebView.refreshComplete();
        }
    };

    /**
     * A single instance, so handler.removeCallbacks in onInvisible matches what onVisible posted.
     */
    private Runnable refreshRunnable = this::loadContent;

    /**
     * 下拉刷新回调
     */
    private void onPullRefresh(PtrFrameLayout frame) {
        // reloadPage drives the wrapper's refresh state; onPageFinished, onReceivedError or the
        // timeout completes it.
        reloadPage();
    }

    private void loadUrlWithHeaders(String url, Map<String, String> header) {
        // Bundled pages skip host rewriting and cookie checks; remote URLs sync cookies when
        // "sessionid=" is missing or the lookup throws.
        if (!"file:///android_asset/pages/default_page.html".equals(url)
                && !"file:///android_asset/pages/error_page.html".equals(url)) {
            url = ApplicationData.instance.getHostResolver().rewriteUrl(url);
            try {
                String cookieStr = CookieManager.getInstance().getCookie(url);
                if (TextUtils.isEmpty(cookieStr) || !cookieStr.contains("sessionid=")) {
                    TDWebView.syncCookies();
                }
            } catch (Exception e) {
                TDWebView.syncCookies();
            }
        }
        // Loads through the wrapper, but the tag is set on its inner WebView, where onVisible
        // reads it.
        if (header == null) {
            refreshWebView.loadUrl(url);
        } else {
            refreshWebView.loadUrl(url, header);
        }
        refreshWebView.getWebView().setTag(url);
    }

    /**
     * Shorthand for header-free loads, used for the bundled pages.
     */
    private void loadUrl5(String url) {
        loadUrlWithHeaders(url, null);
    }

    private void loadData(boolean showLoading) {
        if (!loggedIn) {
            // Requires a non-empty user id and the logged-in flag; otherwise a login check with no
            // callback runs, and loading continues regardless.
            if (!TextUtils.isEmpty(ApplicationData.instance.getUserManager().getUserId())
                    && ApplicationData.instance.getUserManager().isLoggedIn()) {
                loggedIn = true;
            } else {
                try {
                    UserService userService = new UserService();
                    userService.checkLoginState((Activity) getActivity(), null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Any exception while building or loading is printed and swallowed, so the current page
        // stays.
        try {
            if (AppUtils.getNetworkInfo().isConnectToNetwork()) {
                String url = buildUrl();
                AppUtils.logWithDefaultLevel(LOG_TAG, "url" + url);
                Map<String, String> headers = CookieHelper.getHeaders();
                loadUrlWithHeaders(url, headers);
            } else {
                loadUrl5("file:///android_asset/pages/error_page.html");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Per-instance counter that buildUrl keeps between 1 and 99.
     */
    private int pageCounter = 0;

    /**
     * The base is "<full channel URL>?v=<version label>&apiSkin=&diszip". Because it contains "?",
     * the counter is appended with "&": the first call ends in "&diszip&_innerParam=1". At 99 the
     * counter resets to 0 and the pre-increment gives 1.
     */
    private String buildUrl() {
        StringBuilder builder = new StringBuilder(AppUtils.toFullUrl(CHANNEL_PATH)).append
                ("?");
        builder.append("v=" + AppUtils.getVersionLabel());
        builder.append("&apiSkin=");
        builder.append("&diszip");

        String url = builder.toString();
        if (pageCounter >= 99) {
            pageCounter = 0;
        }
        if (url.contains("?")) {
            url += "&" + INNER_PARAM_KEY + "=" + ++pageCounter;
        } else {
            url += "?" + INNER_PARAM_KEY + "=" + ++pageCounter;
        }
        return url;
    }

    /**
     * 处理所有的URL跳转业务
     */
    private boolean handleUrl(final String url) {
        // UrlHandler returns whether it consumed the URL; its callback reloads with loadData(true)
        // unless the result ends with "close_popBrower", and a null result goes through
        // loadContent.
        if (!UrlHandler.handleUrl(activity, url, new CallBackInterface() {
            @Override
            public Object callBack(Object o) {
                if (o != null) {
                    if (!String.valueOf(o).endsWith("close_popBrower")) {
                        loadData(true);
                    }
                } else {
                    loadContent();
                }
                return null;
            }
        })) {
            // Unconsumed URLs open in the main activity's browser, after a login check when logged
            // out; the callback ignores the result. The host must be a TDMainActivity.
            if (ApplicationData.instance.getUserManager().isLoggedIn()) {
                ((TDMainActivity) activity).openBrowserSilently(url, BOOK_CITY);
            } else {
                UserService userService = new UserService();
                userService.checkLoginState(getActivity(), new LoginCallback() {
                    @Override
                    public void onResult(Object obj) {
                        ((TDMainActivity) ChannelBrowserFragment.this.activity).openBrowserSilently(url, BOOK_CITY);
                    }
                });
            }
        }
        return true;
    }

    public void reloadPage() {
        // Shows the pull header; it stays until refreshComplete runs on finish, error or timeout.
        refreshWebView.showRefreshing();
        ComponentHelper.ExposureTracker.register(activity, this);
        ComponentHelper.ExposureTracker.reset(ComponentHelper.ExposureTracker.getChannelPrefix());
        loadData(false);
    }

    /**
     * Used by onRefresh, refreshRunnable, initWebView and link callbacks; offline shows the error
     * page without touching the tracker.
     */
    public void loadContent() {
        if (!AppUtils.getNetworkInfo().isConnectToNetwork()) {
            loadUrl5("file:///android_asset/pages/error_page.html");
        } else {
            ComponentHelper.ExposureTracker.register(activity, this);
            loadData(true);
        }
    }

    /**
     * 分享完成后回调通知WEB更新最新页面
     */
    public void onShareFinished(int type) {
        // Dereferences refreshWebView, so it must be called after initWebView; for example, type 2
        // runs "javascript:shareFinish(2);".
        if (refreshWebView.getWebView() != null) {
            refreshWebView.getWebView().loadUrl("javascript:shareFinish(" + type + ");");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ComponentHelper.ExposureTracker.unregister(activity, this);
        // A null token removes every pending post, so neither timeoutRunnable nor refreshRunnable
        // runs after destruction.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onScrollChanged(int pos, boolean refresh, boolean back, ObservableListView.ScrollCallback callback) {
        // Reports the scroll position with this fragment's page and the channel prefix to the
        // exposure tracker.
        ComponentHelper.ExposureTracker.onScroll(pos, ComponentHelper.ExposureTracker.getPage(activity, this),
                ComponentHelper.ExposureTracker.getChannelPrefix());
    }

    @Override
    public void onUpOrCancelMotionEvent(ObservableListView.ScrollCallback callback) {
        // Lifting or cancelling a touch clears any lock set by lockTouchEvent, but leaves the main
        // activity's scroll flag as it is.
        refreshWebView.setTouchLocked(false);
    }
}
