/*
 * Hosts a web bookstore page in a TDWebView that is created lazily. It first shows a bundled
 * placeholder page, then loads a server URL built from the fragment's gene id and the reader
 * preferences. Loads go through loadData, which checks login state and connectivity, and then
 * loadUrlWithHeaders, which rewrites the host, makes sure a session cookie exists and tags the
 * WebView with the URL it loaded. onVisible reads that tag to decide whether the placeholder is
 * still showing and a delayed refresh is needed. The WebViewClient sends link clicks to UrlHandler
 * or the main activity, drives the progress bar and a 10-second timeout, and swaps in a bundled
 * error page on failure.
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.tallatix.android.common.api.LoginCallback;
import com.tallatix.android.common.api.UserService;
import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.update.ReaderPreferences;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.model.CallBackInterface;
import com.tallatix.android.network.cookie.CookieHelper;
import com.tallatix.android.view.TDMainActivity;
import com.tallatix.android.view.account.LoginActivity;
import com.tallatix.android.view.bookstore.TaduNativeInterface;
import com.tallatix.android.view.browser.UrlHandler;
import com.tallatix.android.view.browser.customControls.PageListener;
import com.tallatix.android.view.browser.customControls.TDWebView;
import com.tallatix.xiangcunread.R;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 书城的webview
 */
public class BookstoreBrowserFragment extends BaseBrowserFragment {
    /**
     * Passed as the title to openBrowserSilently when handleUrl opens a link in the main
     * activity's browser.
     */
    public static final String BOOK_CITY = "书城";
    private static final String LOG_TAG = "tadu:BookStoreBrowerFragment";

    /**
     * Bundle key that newInstance writes and initViews reads back.
     */
    static final String GENE_ID_KEY = "gene_id";

    /**
     * Relative paths that buildUrl expands with AppUtils.toFullUrl; geneId decides which one is
     * used.
     */
    private static final String CHANNEL500_PATH = "/android/channel500/";
    private static final String GENE_CATEGORY_PATH = "/android/geneCategory/";
    /**
     * webView视图
     */
    private TDWebView webView;
    /**
     * 页面来源基因
     */
    private int geneId;
    /**
     * 请求书城数据的时候，是否显示页面加载条
     */
    private boolean showLoading = false;

    private ProgressBar progressBar;
    /**
     * In milliseconds: 10 * 1000 = 10000 ms after each page start, timeoutRunnable ends the
     * TDWebView loading state even if the page has not finished.
     */
    private long timeout = 10 * 1000;

    /**
     * Shared by timeoutRunnable and refreshRunnable, so removeCallbacks on this handler cancels
     * either one.
     */
    private Handler handler = new Handler();

    /**
     * Set only once createWebView has actually built the view, so the WebView is added to rootView
     * at most once.
     */
    private boolean initialized = false;

    /**
     * Static, so once any instance sees a logged-in user, every later loadData in the process
     * skips the login check.
     */
    private static boolean loggedIn;

    /**
     * The gene id goes into the arguments Bundle rather than a field, so it survives recreation of
     * the fragment; buildUrl treats -1024 as the channel500 page.
     */
    public static Fragment newInstance(int geneId) {
        Bundle arguments = new Bundle();
        arguments.putInt(GENE_ID_KEY, geneId);
        Fragment fragment = new BookstoreBrowserFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching; createWebView later inserts the WebView at index 0, so it is
        // drawn beneath the layout's other children, including the progress bar.
        return inflater.inflate(R.layout.bookstore_brower_fragment_layout, container, false);
    }

    @Override
    public void initViews() {
        progressBar = rootView.findViewById(R.id.bookstore_secondbrowser_title_pb);

        // With no arguments, geneId stays 0, and buildUrl sends geneId=0.
        Bundle arguments = getArguments();
        if (arguments != null) {
            geneId = arguments.getInt(GENE_ID_KEY);
        }
    }

    /**
     * Does nothing once webView exists; createWebView also does nothing while activity is null, so
     * a later call can still create the view.
     */
    @Override
    public void lazyInit() {
        // 初始化
        if (webView == null) {
            createWebView();
        }
    }

    /**
     * 刷新页面
     */
    @Override
    public void onRefresh() {
        refreshContent();
    }

    @Override
    public void scrollToTop() {
        if (webView != null) {
            ((WebView) webView.getWebView()).pageUp(true);
        }
    }

    /**
     * 可见
     */
    @Override
    public void onVisible() {
        // Records today's compact date under a per-user key each time the tab becomes visible.
        PrefUtil.putString(PrefUtil.userKey("task_open_bookstore "), AppUtils.getTodayDateCompact());
        lazyInit();
        // The tag holds the last URL passed to loadUrlWithHeaders; if it is still the placeholder,
        // no real content was requested, so a refresh runs 800 ms later unless onInvisible cancels
        // it first.
        if (webView != null && ((WebView) webView.getWebView()).getTag() != null && TextUtils.equals(((WebView) webView
                .getWebView()).getTag().toString(), "file:///android_asset/pages/default_page.html")) {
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
        // Only the "event_update_bookstore" tag matters; it reloads without the progress bar, or
        // shows the error page when offline, and is ignored before the WebView exists.
        if (TextUtils.equals("event_update_bookstore", tag)) {
            if (webView != null) {
                if (!AppUtils.getNetworkInfo().isConnectToNetwork()) {
                    loadUrl4("file:///android_asset/pages/error_page.html");
                } else {
                    loadData(false);
                }
            }
        }
    }

    /**
     * 以下代码需要在初始化的时候完成
     */
    private void createWebView() {
        if (!initialized) {
            // With a null activity nothing is built and initialized stays false, so lazyInit can
            // retry later.
            if (activity != null) {
                initialized = true;
                webView = new TDWebView(activity.getApplicationContext());
                // -1 is MATCH_PARENT, so the WebView fills the root in both directions.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams
                        (-1, -1);
                ((ViewGroup) rootView).addView(webView, 0, layoutParams);
                // The placeholder is loaded first, and its URL becomes the tag that onVisible
                // checks.
                loadUrl4("file:///android_asset/pages/default_page.html");
                WebSettings webSettings = ((WebView) webView.getWebView()).getSettings();
                webSettings.setDomStorageEnabled(true);
                webSettings.setJavaScriptEnabled(true);
                // Below API 19 images start disabled and onPageFinished turns them on, so text
                // renders before images.
                if (Build.VERSION.SDK_INT >= 19) {
                    webSettings.setLoadsImagesAutomatically(true);
                } else {
                    webSettings.setLoadsImagesAutomatically(false);
                }
                webView.setPageListener(new PageListener() {
                    @Override
                    public void onRefresh() {
                        // A refresh from the TDWebView hides the bar, and reload then calls
                        // loadData(false) so the bar stays hidden during the load.
                        progressBar.setVisibility(View.INVISIBLE);
                        reload();
                    }

                    @Override
                    public void onPrepare() {
                    }
                });
                ((WebView) webView.getWebView()).setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // tel: links open the dialer. Every other URL goes to handleUrl, which
                        // always returns true, so the WebView never navigates by itself.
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
                        // Fires the inflate event for every page except the placeholder, including
                        // the bundled error page.
                        if (url != null) {
                            if (!TextUtils.equals("file:///android_asset/pages/default_page.html", url)) {
                                EventBus.getDefault().post("event_bookstore_view_inflate");
                            }
                        }

                        // showLoading is set by loadData: true from refreshContent and link
                        // callbacks, false from reload and the update event.
                        if (showLoading) {
                            progressBar.setVisibility(View.VISIBLE);
                        } else {
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                        progressBar.setProgress(0);
                        // Removing before posting keeps a single pending timeout, restarted on
                        // every page start.
                        handler.removeCallbacks(timeoutRunnable);
                        handler.postDelayed(timeoutRunnable, timeout);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // Re-enables images that were turned off below API 19; after the first
                        // finished page the setting stays on.
                        if (!((WebView) webView.getWebView()).getSettings().getLoadsImagesAutomatically()) {
                            ((WebView) webView.getWebView()).getSettings().setLoadsImagesAutomatically(true);
                        }

                        progressBar.setVisibility(View.INVISIBLE);
                        webView.finishLoading();
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        progressBar.setVisibility(View.INVISIBLE);
                        // Any load error replaces the page with the bundled error page, whose own
                        // onPageStarted re-arms the timeout.
                        loadUrl4("file:///android_asset/pages/error_page.html");
                        webView.finishLoading();
                    }

                    @Override
                    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                        // resend is sent, so form data is resubmitted without asking the user.
                        resend.sendToTarget();
                    }
                });
                ((WebView) webView.getWebView()).setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onProgressChanged(WebView view, int newProgress) {
                        super.onProgressChanged(view, newProgress);
                        progressBar.setProgress(newProgress);
                    }

                    @Override
                    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                        // Alerts are only logged; cancel plus returning true suppresses the dialog
                        // and lets the script continue.
                        Log.i("BookStoreBrowerFragment", message);
                        result.cancel();
                        return true;
                    }

                    @Override
                    public void onReceivedTitle(WebView view, String title) {
                        super.onReceivedTitle(view, title);
                    }
                });
                ((WebView) webView.getWebView()).addJavascriptInterface(new TaduNativeInterface(activity) {
                    @Override
                    @JavascriptInterface
                    public void showNetworkAnomaly() {
                        activity.runOnUiThread(() -> loadUrl4("file:///android_asset/pages/error_page.html"));
                    }

                    @Override
                    @JavascriptInterface
                    public void showLogin() {
                        Intent i = new Intent(BookstoreBrowserFragment.this.activity, LoginActivity.class);
                        BookstoreBrowserFragment.this.activity.startActivity(i);
                        BookstoreBrowserFragment.this.activity.overridePendingTransition(R.anim.anim_popup_down_enter, R
                                .anim.slide_out_left);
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

                    // Overridden as a no-op, so page title changes have no effect here.
                    @Override
                    @JavascriptInterface
                    public void changeTitle(final String title) {
                    }

                    /**
                     * 不实现javascript端锁定触摸的交互
                     */
                    @Override
                    @JavascriptInterface
                    public void lockTouchEvent() {

                    }

                    /**
                     * 不实现js端恢复触摸的交互
                     */
                    @Override
                    @JavascriptInterface
                    public void releaseTouchEvent() {

                    }
                }, "TaduNative");
            }
        }
    }


    /**
     * Runs on the handler's thread and posts finishLoading to the UI thread; it ends the loading
     * state but does not stop the page load.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (webView != null && webView.getWebView() != null) {
                activity.runOnUiThread(this::finishLoading);
            }
        }

        private void finishLoading() {
            webView.finishLoading();
        }
    };

    /**
     * Kept as a single instance so handler.removeCallbacks in onInvisible can match the runnable
     * posted by onVisible.
     */
    private Runnable refreshRunnable = this::refreshContent;

    private void loadUrlWithHeaders(String url, Map<String, String> header) {
        // Bundled pages skip host rewriting and cookie checks; for remote URLs, cookies are synced
        // when the rewritten URL has no "sessionid=" cookie or the lookup throws.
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
        // A null header map means a plain loadUrl; loadData passes CookieHelper headers for server
        // pages.
        if (header == null) {
            ((WebView) webView.getWebView()).loadUrl(url);
        } else {
            ((WebView) webView.getWebView()).loadUrl(url, header);
        }
        ((WebView) webView.getWebView()).setTag(url);
    }

    /**
     * Shorthand for loads without extra headers, used for the bundled placeholder and error pages.
     */
    private void loadUrl4(String url) {
        loadUrlWithHeaders(url, null);
    }

    private void loadData(boolean showLoading) {
        if (!loggedIn) {
            // Needs both a non-empty user id and the logged-in flag; otherwise UserService checks
            // login with no callback, and the load continues either way.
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
        try {
            // Stored for the coming onPageStarted, which decides from it whether to show the
            // progress bar.
            this.showLoading = showLoading;

            // Any exception while building or loading is printed and swallowed, leaving the
            // current page in place.
            if (AppUtils.getNetworkInfo().isConnectToNetwork()) {
                String url = buildUrl();
                AppUtils.logWithDefaultLevel(LOG_TAG, "url" + url);
                Map<String, String> headers = CookieHelper.getHeaders();
                loadUrlWithHeaders(url, headers);
            } else {
                loadUrl4("file:///android_asset/pages/error_page.html");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String buildUrl() {
        String prefix;
        String query;
        // Both preferences are read on every call but used only for the channel500 branch.
        int readStyle = ReaderPreferences.getInstance().getReadLike();
        String gene = ReaderPreferences.getInstance().getGene();

        // -1024 selects the channel500 page with the reader's gene and readLike values; any other
        // id selects geneCategory. For example, geneId 7 gives "<full geneCategory
        // URL>?geneId=7&timestamp=<current millis>".
        if (geneId == -1024) {
            prefix = AppUtils.toFullUrl(CHANNEL500_PATH);
            query = "gene=" + gene + "&readLike=" + readStyle;
        } else {
            prefix = AppUtils.toFullUrl(GENE_CATEGORY_PATH);
            query = "geneId=" + geneId;
        }
        StringBuilder stringBuilder = new StringBuilder(prefix);
        stringBuilder.append("?").append(query);
        //在URL后添加时间戳，使URL每次都不同
        stringBuilder.append("&timestamp=").append(System.currentTimeMillis());
        return stringBuilder.toString();
    }

    /**
     * 处理所有的URL跳转业务
     */
    private boolean handleUrl(final String url) {
        // UrlHandler returns whether it consumed the URL; its callback reloads with loadData(true)
        // unless the result ends with "close_popBrower", and a null result goes through
        // refreshContent, which also checks the network.
        if (!UrlHandler.handleUrl(activity, url, new CallBackInterface() {
            @Override
            public Object callBack(Object o) {
                if (o != null) {
                    if (!String.valueOf(o).endsWith("close_popBrower")) {
                        loadData(true);
                    }
                } else {
                    refreshContent();
                }
                return null;
            }
        })) {
            // URLs that UrlHandler does not take open in the main activity's browser; when logged
            // out, the login check runs first and its callback opens the URL whatever the result.
            // The cast requires the host to be a TDMainActivity.
            if (ApplicationData.instance.getUserManager().isLoggedIn()) {
                ((TDMainActivity) activity).openBrowserSilently(url, BOOK_CITY);
            } else {
                UserService userService = new UserService();
                userService.checkLoginState(getActivity(), new LoginCallback() {
                    @Override
                    public void onResult(Object obj) {
                        ((TDMainActivity) BookstoreBrowserFragment.this.activity).openBrowserSilently(url, BOOK_CITY);
                    }
                });
            }
        }
        return true;
    }

    /**
     * Requires webView to exist; its only caller in this file is the PageListener, which exists
     * only after createWebView.
     */
    public void reload() {
        webView.startLoading();
        loadData(false);
    }

    /**
     * Used by onRefresh, refreshRunnable and link callbacks; online loads show the progress bar.
     */
    public void refreshContent() {
        if (!AppUtils.getNetworkInfo().isConnectToNetwork()) {
            loadUrl4("file:///android_asset/pages/error_page.html");
        } else {
            loadData(true);
        }
    }

    /**
     * 分享完成后回调通知WEB更新最新页面
     */
    public void onShareFinished(int type) {
        // Calls the page's shareFinish function with the share type; for example, type 2 runs
        // "javascript:shareFinish(2);". Does nothing before the WebView exists.
        if (webView != null) {
            if (webView.getWebView() != null) {
                ((WebView) webView.getWebView()).loadUrl("javascript:shareFinish(" + type + ");");
            }
        }
    }
}
