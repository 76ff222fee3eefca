/*
 * Hosts the story bookstore page in a pull-to-refresh WebView that the fragment builds itself, and
 * one shared instance is handed out through a lazy holder. initView inserts the wrapper into the
 * root view, shows the bundled default page, wires the page clients and the TaduNative bridge,
 * then posts a reload 800 ms later. Both reload and refresh end in loadPage, which expands the url
 * field and passes it to loadUrlWithHeaders with cookie headers. Links the page follows go to
 * handleUrl, which lets UrlHandler try them and opens the rest in a pop-up browser. The url field
 * is the shared target; onShow and the navigation-URL event re-read it from the user manager
 * before reloading.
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
import com.tallatix.android.model.CallBackInterface;
import com.tallatix.android.network.cookie.CookieHelper;
import com.tallatix.android.view.TDMainActivity;
import com.tallatix.android.view.account.LoginActivity;
import com.tallatix.android.view.bookstore.TaduNativeInterface;
import com.tallatix.android.view.browser.UrlHandler;
import com.tallatix.android.view.browser.customControls.TDWebView;
import com.tallatix.android.view.customControls.TDRefreshObservableWebViewWrapper;
import com.tallatix.android.view.customControls.pulltorefresh.PtrFrameLayout;
import com.tallatix.xiangcunread.R;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class BookStoreBrowserFragment extends BaseBrowserFragment {

    private View toolbarBackground;

    /**
     * Path of the store page; buildUrl expands it with AppUtils.toFullUrl before each load. It is
     * read once at construction and replaced only in onShow and onEventMainThread.
     */
    private String url = ApplicationData.instance.getUserManager()
            .getStoryNavigationUrl();
    private TDRefreshObservableWebViewWrapper webViewWrapper;
    public static final String TAB_TITLE = "故事";
    private static final String TAG = "tadu:BookStoreBrowerFragment";
    /**
     * Delay before stopLoadingRunnable hides the refresh indicator: 10 * 1000 = 10000 ms after a
     * page starts.
     */
    private long timeoutMillis = 10 * 1000;
    private Handler handler = new Handler();
    /**
     * Static, so it outlives this instance: once a load sees a non-empty session id and a
     * logged-in user it becomes true, and loadPage stops checking login state for the rest of the
     * process; until then every loadPage asks UserService to check again.
     */
    private static boolean loginChecked;

    /**
     * Posted from onPageStarted so that a page which never reaches onPageFinished or
     * onReceivedError still stops the pull-to-refresh spinner; refreshComplete is moved onto the
     * UI thread with runOnUiThread.
     */
    private Runnable stopLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            if (webViewWrapper != null && webViewWrapper.getWebView() != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webViewWrapper.refreshComplete();
                    }
                });
            }
        }
    };
    /**
     * Runs the first real load, posted 800 ms after the WebView is set up so the bundled default
     * page shows until then.
     */
    private Runnable reloadRunnable = new Runnable() {
        @Override
        public void run() {
            reload();
        }
    };

    /**
     * Holder idiom: INSTANCE is created on the first getInstance call, because the JVM initialises
     * the nested class lazily and thread-safely; every caller then shares one fragment and its
     * WebView.
     */
    private static class InstanceHolder {
        public static final BookStoreBrowserFragment INSTANCE = new BookStoreBrowserFragment();
    }

    public static BookStoreBrowserFragment getInstance() {
        return InstanceHolder.INSTANCE;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bookstore_brower_fragment_layout, container, false);
    }


    @Override
    public void initView() {
        initWebView();
    }

    @Override
    public void onFirstShow() {

    }

    @Override
    public void onShow() {
        if (webViewWrapper != null) {
            if (TextUtils.equals(url, "file:///android_asset/pages/default_page.html")) {
                url = ApplicationData.instance.getUserManager()
                        .getStoryNavigationUrl();
                reload();
            }
        }
        PrefUtil.putString(PrefUtil.userKey("task_open_bookstore "), AppUtils
                .getTodayDateCompact());
    }

    @Override
    public void onHide() {

    }

    @Override
    public void onRetry() {
        reload();
    }

    @Override
    public void scrollToTop() {
        if (webViewWrapper != null) {
            webViewWrapper.scrollToTop();
        }
    }

    @Subscribe
    public void onEventMainThread(String action) {
        if (TextUtils.equals(action, "event_story_navigation_url")) {
            url = ApplicationData.instance.getUserManager()
                    .getStoryNavigationUrl();
            reload();
        }
    }

    /**
     * 初始化webiew
     */
    private void initWebView() {
        webViewWrapper = new TDRefreshObservableWebViewWrapper(activity.getApplicationContext());
        toolbarBackground = findView(R.id.toolbar_bg_view);
        // The wrapper is added at index 1, as the root's second child, so views after it in the
        // layout draw above it; the root must already hold at least one child or addView throws.
        RelativeLayout.LayoutParams WValayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        ((ViewGroup) rootView).addView(webViewWrapper, 1, WValayoutParams);
        toolbarBackground.setBackgroundResource(R.color.comm_toolbar_color);
        // Asset pages skip the cookie check in loadUrlWithHeaders, and this one stays visible
        // until reloadRunnable loads the real URL.
        loadUrl("file:///android_asset/pages/default_page.html");
        WebSettings settings = webViewWrapper.getWebView().getSettings();
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        // On KitKat and later images load with the page; on older versions they stay off until
        // onPageFinished turns them on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            settings.setLoadsImagesAutomatically(true);
        } else {
            settings.setLoadsImagesAutomatically(false);
        }
        webViewWrapper.setOnRefreshListener(this::onRefresh);

        webViewWrapper.getWebView().setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // tel: links open the dialer. Every other link goes to handleUrl, which
                // always returns true, so the WebView never navigates to it by itself.
                if (!url.startsWith("tel:")) {
                    return handleUrl(url);
                } else {
                    AppUtils.dialPhone(activity, url.substring("tel:".length()));
                    return true;
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The event is posted for every started page except the default asset page, so the
                // error page posts it too.
                if (url != null && !TextUtils.equals("file:///android_asset/pages/default_page.html", url)) {
                    EventBus.getDefault().post("event_bookstore_view_inflate");
                }
                //开启定时器，超过10秒停止刷新
                handler.removeCallbacks(stopLoadingRunnable);
                // Removing first keeps one pending timeout: a second page start within 10 s
                // restarts the 10000 ms window instead of stacking two runnables.
                handler.postDelayed(stopLoadingRunnable, timeoutMillis);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // On older versions this turns image loading on after the first finished page, so
                // later pages load images directly.
                if (!webViewWrapper.getWebView().getSettings().getLoadsImagesAutomatically()) {
                    webViewWrapper.getWebView().getSettings().setLoadsImagesAutomatically(true);
                }
                //完成后停止刷新
                webViewWrapper.refreshComplete();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                // Any reported load error swaps in the bundled error page, whose own start
                // restarts the timeout.
                loadUrl("file:///android_asset/pages/error_page.html");
                //加载错误页面之后需要停止刷新
                webViewWrapper.refreshComplete();
            }

            @Override
            public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                // The resend message is sent, so form data is posted again without asking the
                // user.
                resend.sendToTarget();

            }
        });

        webViewWrapper.getWebView().setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Alerts are only logged; cancelling the result and returning true tells the
                // WebView the alert is handled, so no dialog appears and the script continues.
                Log.i("BookStoreBrowerFragment", message);
                result.cancel();
                return true;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });

        // Bridge exposed to page scripts under the name TaduNative. Its methods are called on a
        // WebView background thread, so UI work such as loading the error page is posted to the UI
        // thread.
        webViewWrapper.getWebView().addJavascriptInterface(new TaduNativeInterface(activity) {
            @Override
            @JavascriptInterface
            public void changeTitle(String title) {
            }

            // lockTouchEvent passes true to setScrollEnabled and releaseTouchEvent passes false;
            // both need the hosting context to be a TDMainActivity or the cast throws
            // ClassCastException.
            @Override
            @JavascriptInterface
            public void lockTouchEvent() {
                ((TDMainActivity) BookStoreBrowserFragment.this.getContext()).setScrollEnabled(true);
            }

            @Override
            @JavascriptInterface
            public void releaseTouchEvent() {
                ((TDMainActivity) BookStoreBrowserFragment.this.getContext()).setScrollEnabled(false);
            }

            @Override
            @JavascriptInterface
            public void showNetworkAnomaly() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadUrl("file:///android_asset/pages/error_page.html");
                    }
                });
            }

            @Override
            @JavascriptInterface
            public void showLogin() {
                // Starts LoginActivity from the host activity with a custom enter and exit
                // animation pair.
                Intent intent = new Intent(BookStoreBrowserFragment.this.activity, LoginActivity.class);
                BookStoreBrowserFragment.this.activity.startActivity(intent);
                BookStoreBrowserFragment.this.activity.overridePendingTransition(R.anim.anim_popup_down_enter, R.anim
                        .slide_out_left);
            }

            @Override
            @JavascriptInterface
            public void showToast(String message) {
                super.showToast(message);
            }

            @Override
            @JavascriptInterface
            public int verifyBookInBookrack(String bookId) {
                return super.verifyBookInBookrack(bookId);
            }

            @Override
            @JavascriptInterface
            public void doCopy(String value) {
                super.doCopy(value);
            }
        }, "TaduNative");
        handler.postDelayed(reloadRunnable, 800);
    }

    /**
     * 刷新
     */
    private void onRefresh(PtrFrameLayout frame) {
        // Pull-to-refresh callback; refresh shows the spinner itself and reloads the current url.
        refresh();
    }

    /**
     * 读取url和对应参数
     *
     * @param url
     */
    private void loadUrlWithHeaders(String url, Map<String, String> additionalHttpHeaders) {

        // Bundled asset pages skip host rewriting and the cookie check. For other URLs the host
        // resolver rewrites the URL first and its cookies are read for that rewritten URL: a
        // string such as a=1; sessionid=x keeps the session, while a null or empty string, one
        // without sessionid=, or any exception clears the session cookies before the load.
        if (!"file:///android_asset/pages/default_page.html".equals(url)
                && !"file:///android_asset/pages/error_page.html".equals(url)) {
            // 检查session cookie，缺失时清除
            url = ApplicationData.instance.getHostResolver().rewriteUrl(url);
            try {
                String result = CookieManager.getInstance().getCookie(url);
                boolean sessionError = true;
                if (!TextUtils.isEmpty(result)) {
                    if (result.contains("sessionid=")) {
                        sessionError = false;
                    }
                }
                if (sessionError) {
                    TDWebView.clearSessionCookies();
                }
            } catch (Exception e) {
                TDWebView.clearSessionCookies();
            }
        }

        // CookieHelper headers are sent only when a map is given; loadUrl passes null.
        if (additionalHttpHeaders == null) {
            webViewWrapper.getWebView().loadUrl(url);
        } else {
            webViewWrapper.getWebView().loadUrl(url, additionalHttpHeaders);
        }

        // The tag records the URL actually loaded, after any rewrite, not the url field.
        webViewWrapper.getWebView().setTag(url);
    }

    /**
     * 读取url
     *
     * @param url
     */
    private void loadUrl(String url) {
        loadUrlWithHeaders(url, null);
    }


    /**
     * 加载
     *
     * @param useCurrent
     */
    private void loadPage(boolean useCurrent) {
        // The login check runs before the network check, so it also happens offline; it passes no
        // callback, and a failure is printed while the load goes on.
        if (!loginChecked) {
            if (!TextUtils.isEmpty(ApplicationData.instance.getUserManager().getSessionId())
                    && ApplicationData.instance.getUserManager().isLoggedIn()) {
                loginChecked = true;
            } else {
                try {
                    new UserService().checkLoginState((Activity) getActivity(), null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Online, the full URL is loaded with CookieHelper headers; offline, the error page is
        // shown. Any exception here is printed and the WebView keeps its current page.
        try {
            if (AppUtils.getNetworkInfo().isConnectToNetwork()) {
                String url = buildUrl();
                AppUtils.logWithDefaultLevel(TAG, "url" + url);
                loadUrlWithHeaders(url, CookieHelper.getHeaders());
            } else {
                loadUrl("file:///android_asset/pages/error_page.html");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String buildUrl() {
        return AppUtils.toFullUrl(url);
    }

    // 内部未处理的链接在弹出浏览器中打开，未登录时先走登录流程
    private boolean handleUrl(final String url) {
        // Runs when UrlHandler finishes with a link: a null param reloads with the network check,
        // a param whose text ends in close_popBrower leaves the page as it is, and any other param
        // reloads through loadPage.
        CallBackInterface callBack = new CallBackInterface() {
            @Override
            public Object callBack(Object param) {
                if (param != null) {
                    if (!String.valueOf(param).endsWith("close_popBrower")) {
                        loadPage(true);
                    }
                } else {
                    reload();
                }
                return null;
            }
        };
        // Links UrlHandler does not take open in the pop-up browser with code 8; a logged-out user
        // goes through checkLoginState first, and the browser opens from its callback.
        boolean isInernallHandled = UrlHandler.handleUrl(activity, url, callBack);
        if (!isInernallHandled) {
            if (!ApplicationData.instance.getUserManager().isLoggedIn()) {
                UserService userService = new UserService();
                userService.checkLoginState(getActivity(), new LoginCallback() {
                    @Override
                    public void onResult(Object object) {
                        ((TDMainActivity) activity).openPopBrowser(url, 8);
                    }
                });
            } else {
                ((TDMainActivity) activity).openPopBrowser(url, 8);
            }
        }
        return true;
    }

    /**
     * Unlike reload, this shows the pull-to-refresh spinner and leaves the network check to
     * loadPage, so the login check still runs offline.
     */
    public void refresh() {
        webViewWrapper.showRefreshing();
        loadPage(false);
    }

    public void reload() {
        // Offline, this shows the error page and returns before loadPage, skipping the login
        // check.
        if (!AppUtils.getNetworkInfo().isConnectToNetwork()) {
            loadUrl("file:///android_asset/pages/error_page.html");
            return;
        }
        loadPage(true);
    }


    public void callShareFinished(int errCode) {
        // errCode is an int, so it goes into the script text as a number: 0 gives
        // javascript:shareFinish(0); which calls the page's shareFinish function.
        webViewWrapper.getWebView().loadUrl("javascript:shareFinish(" + errCode + ");");
    }
}
