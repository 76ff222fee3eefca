/*
 * Hosts an in-app browser screen: a TDWebView under a title bar with back, close and search
 * buttons and a progress bar. onCreate builds the views, and initViews loads a bundled default
 * page. onCreate then reads the target URL from the intent and, 500 ms later, routes it through
 * handleUrl. handleUrl either lets UrlHandler deal with the URL or loads it via loadPage, which
 * rewrites the host, syncs cookies and adds headers. The WebViewClient callbacks keep shared state
 * (pageLoading, showProgress, navigatingBack, currentUrl, historyStep) that onBackPressed, goBack
 * and goBackInHistory read to decide how far to step back or whether to close. Page scripts call
 * back through the "TaduNative" interface, and EventBus events trigger reloads or new URLs.
 */
package com.tallatix.android.view.browser;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallatix.android.common.api.LoginCallback;
import com.tallatix.android.common.api.UserService;
import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.util.AppDialogUtil;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.model.CallBackInterface;
import com.tallatix.android.model.NetworkInfo;
import com.tallatix.android.model.json.EventMessage;
import com.tallatix.android.network.cookie.CookieHelper;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.bookstore.TaduNativeInterface;
import com.tallatix.android.view.browser.customControls.PageListener;
import com.tallatix.android.view.browser.customControls.TDBrowserProgressBar;
import com.tallatix.android.view.browser.customControls.TDWebView;
import com.tallatix.xiangcunread.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 本类用于展示一个浏览器界面
 */
public class MainBrowserActivity extends BaseActivity implements JsEvaluator {
    public static final String ACTION_OPEN_BROWSER = "com.tallatix.android.OPEN_BROWSER";
    /**
     * Key read inside the bundle that parseIntent looks up under this class's full name; callers
     * must put the URL there.
     */
    public static String KEY_URL = "url";
    private final int initialStep = 0;
    /**
     * 整个Webview的容器
     */
    private FrameLayout webViewContainer;
    /**
     * WebView控件
     */
    private TDWebView webView;

    /**
     * 顶部标题控件的容器
     */
    private RelativeLayout titleBar;
    /**
     * 标题控件
     */
    private TextView titleView;
    /**
     * 加载时的进度条
     */
    private TDBrowserProgressBar progressBar;
    /**
     * 以alpha形式消失的效果
     */
    private AlphaAnimation fadeOutAnimation;
    /**
     * 关闭浏览器的按钮图片
     */
    private ImageView closeButton;

    /**
     * Snapshot of the WebView back/forward list, taken fresh in goBack; goBackInHistory reads
     * entries from it by index.
     */
    private WebBackForwardList historyList;
    /**
     * historyStep is raised in doUpdateVisitedHistory for each forward navigation, lowered in
     * goBackInHistory and reset to 0 by finishBrowser.
     */
    private int historyStep = initialStep, minApiLevel = 19;

    /**
     * Time of the previous title bar tap; the next tap is compared against it to detect a double
     * tap.
     */
    private long lastTitleClickTime;

    /**
     * 是否正在返回或重新加载，此时不计入历史步数
     */
    boolean navigatingBack = false;
    /**
     * Set from the intent and later replaced in onPageFinished when the finished URL has a scheme.
     * reloadPage reloads this URL, and goBackInHistory skips history entries equal to it.
     */
    private String currentUrl = "";

    /**
     * 是否显示进度条
     */
    private boolean showProgress = false;

    /**
     * Page scripts reach the interface methods through a global object with this name.
     */
    private final String jsInterfaceName = "TaduNative";

    /**
     * 是否正在等待用户验证码操作
     */
    private boolean verifyPage = false;

    /**
     * True from onPageStarted until onPageFinished. While it is true, back only stops loading and
     * a refresh uses a plain WebView reload.
     */
    private boolean pageLoading;

    /**
     * 页面需要返回到的步骤
     */
    private int pendingBackSteps = -1;
    /**
     * 网络信息
     */
    private NetworkInfo networkInfo;
    /**
     * 网页超时的判断变量
     */
    private long timeoutMillis = 10000;
    /**
     * Created on the main thread when the activity is constructed. It posts timeoutRunnable after
     * each page start, and onDestroy removes that callback.
     */
    private Handler handler = new Handler();
    /**
     * Set by the page's showBackDialog and cleared by cancelBackDialog or the next page start.
     * While it is true, goBack first asks for confirmation using backDialogContent.
     */
    private boolean backDialogShown = false;
    private String backDialogContent = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unregistered in onDestroy; the two @Subscribe methods below receive refresh strings and
        // EventMessage URLs.
        EventBus.getDefault().register(this);
        // Must run before anything touches progressBar or webView. It also loads the bundled
        // default page, which goBackInHistory treats as the point where the browser closes.
        initViews();

        // Fades the progress bar from opaque to transparent in 200 ms. The end listener hides the
        // bar so it stays gone once the animation stops applying.
        fadeOutAnimation = new AlphaAnimation(1.0f, 0.f);
        fadeOutAnimation.setDuration(200);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
        // Fills currentUrl before the delayed load below reads it.
        parseIntent(getIntent());

        // The target URL is loaded 500 ms after onCreate, posted through the progress bar view, so
        // it follows the default page already requested in initViews.
        progressBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                handleUrl(currentUrl);
            }
        }, 500);
    }

    /**
     * Only calls super; a new intent neither changes currentUrl nor loads anything.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * A missing intent or bundle leaves currentUrl as the empty string; a bundle without the key
     * yields null from getString.
     */
    private void parseIntent(Intent intent) {
        if (intent != null) {
            Bundle args = intent.getBundleExtra(MainBrowserActivity.class.getName());
            if (args != null) {
                currentUrl = args.getString(KEY_URL);
            }
        }
    }

    private boolean unusedFlag = false;
    /**
     * Posted timeoutMillis (10000 ms) after each page start. If the WebView progress is still
     * below 100 at that point, it ends the loading state on the UI thread via finishLoading.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (webView != null && webView.getWebView() != null && webView.getWebView().getProgress() < 100) {
                Log.d("testTimeout", "timeout...........");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.finishLoading();
                    }
                });
            }
        }
    };

    public void initViews() {
        setContentView(R.layout.bookstore_secondbrower_layout);


        webViewContainer = (FrameLayout) findViewById(R.id.webview_fl);
        titleBar = (RelativeLayout) findViewById(R.id.mainbrowser_titlebar_rl);
        // Search button opens SearchBookActiviy on top of the browser.
        findViewById(R.id.mainbrowser_title_search_ib).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainBrowserActivity.this, SearchBookActiviy.class));
            }
        });

        titleView = (TextView) findViewById(R.id.bookstore_secondbrowser_title_tv);
        progressBar = (TDBrowserProgressBar) findViewById(R.id.bookstore_secondbrowser_title_pb);
        closeButton = (ImageView) findViewById(R.id.mainbrowser_title_close_ib);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishBrowser();
            }
        });
        // The back text and the title (next listener) both behave exactly like the system back
        // key.
        findViewById(R.id.bookstore_secondbrowser_title_back_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Double tap detection, e.g. taps at 1000 and 1250 ms give 250 < 300, so the page scrolls
        // to the top. The time is stored on every tap, so a third tap at 1500 ms also counts.
        titleBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long cur = AppUtils.getCurrentTimeMillis();
                if (cur - lastTitleClickTime < 300) {
                    // 双击，回到顶部
                    EventTracker.track("bookstore_DoubleClickTitlebar");
                    webView.getWebView().pageUp(true);
                }
                lastTitleClickTime = cur;
            }
        });

        // When this activity is embedded in a parent activity, the parent is used as the WebView's
        // context.
        webView = new TDWebView(getParent() == null ? this : getParent());
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        webViewContainer.addView(webView, p);
        // WebView calls these methods on its own background thread, so UI work is posted with
        // runOnUiThread. The overrides that only call super keep @JavascriptInterface so the
        // methods stay visible to scripts.
        webView.getWebView().addJavascriptInterface(new TaduNativeInterface(this) {
            @JavascriptInterface
            @Override
            public void unicomRdoRecharge(final String url) {
                // PopBrowser must be built on the UI thread, hence the post.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new PopBrowser(MainBrowserActivity.this, url);
                    }
                });
            }

            @JavascriptInterface
            @Override
            public void showToast(String msg) {
                super.showToast(msg);
            }

            @JavascriptInterface
            @Override
            public int verifyBookInBookrack(String bookId) {
                return super.verifyBookInBookrack(bookId);
            }

            @JavascriptInterface
            @Override
            public void doCopy(String code) {
                super.doCopy(code);
            }

            @JavascriptInterface
            @Override
            public String getPhoneNumber() {
                // The phone number is returned only when isAppPage accepts the current page; any
                // other page gets null.
                return isAppPage(webView.getWebView()) ? AppUtils.getPhoneNumber(MainBrowserActivity.this) : null;
            }

            /**
             * 拨打电话
             */
            @JavascriptInterface
            @Override
            public void callPhoneNumber(String mobile) {
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call.
                Uri uri = Uri.parse("tel:" + mobile);
                Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                startActivity(intent);
            }

            /**
             * JS端进入到“验证码收不到”一页，阻止用户按返回块
             */
            @JavascriptInterface
            @Override
            public void isVerifyPage() {
                // Makes onBackPressed ask for confirmation instead of leaving; the flag is cleared
                // again at the next onPageStarted.
                verifyPage = true;
            }

            @JavascriptInterface
            @Override
            public void showCodeCanotReceive() {
                AppDialogUtil.showCustomerServiceDialog(MainBrowserActivity.this);
            }

            @JavascriptInterface
            @Override
            public void cancelBackDialog() {
                backDialogShown = false;
            }

            @JavascriptInterface
            @Override
            public void showBackDialog(String texts) {
                // An empty or null text falls back to the default string resource as the dialog
                // message.
                backDialogShown = true;
                backDialogContent = TextUtils.isEmpty(texts) ? AppUtils.getStringRes(R.string.browser_backdialog_content) : texts;
            }

            @JavascriptInterface
            @Override
            public void lockTouchEvent() {}
            @JavascriptInterface
            @Override
            public void releaseTouchEvent() {}
        }, jsInterfaceName);
        // The bundled default page is loaded without progress; stepping back onto it later closes
        // the browser.
        loadUrl2("file:///android_asset/pages/default_page.html", false);
        webView.setPageListener(new PageListener() {
            @Override
            public void onPrepare() {
                showProgress = false;
            }

            @Override
            public void onRefresh() {
                // A plain WebView reload is used if the page is still loading or the cookie for
                // currentUrl lacks "sessionid="; otherwise reloadPage runs. A null cookie string
                // throws in contains, and the catch then calls reloadPage only when no page is
                // loading.
                try {
                    CookieManager cookieManager = CookieManager.getInstance();
                    String cookieStr = cookieManager.getCookie(currentUrl);
                    if (pageLoading || !cookieStr.contains("sessionid=")) {
                        webView.getWebView().reload();
                    } else {
                        reloadPage();
                    }
                } catch (Exception e) {
                    if (!pageLoading) {
                        reloadPage();
                    }
                }
                showProgress = false;
            }
        });
        webView.getWebView().setWebViewClient(new WebViewClient() {
            /**
             * 在用户点击一个网页的链接后
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link click goes through handleUrl, and true is always returned, so the
                // WebView never navigates by itself. A "tel:123" link passes "123" to the dial
                // helper.
                super.shouldOverrideUrlLoading(view, url);
                view.clearFocus();
                if (url.startsWith("tel:")) {
                    AppUtils.dialPhone(MainBrowserActivity.this, url.substring("tel:".length()));
                    return true;
                } else {
                    handleUrl(url);
                    return true;
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The timeout is removed before re-posting, so only one timeout is pending per
                // page start.
                AppUtils.logWithDefaultLevel("wb", "MainBrowser:" + url);
                verifyPage = false;
                super.onPageStarted(view, url, favicon);
                handler.removeCallbacks(timeoutRunnable);
                handler.postDelayed(timeoutRunnable, timeoutMillis);
                // The bar is shown only when the load was requested with show=true; progress
                // restarts at 0 either way.
                if (showProgress) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                }
                progressBar.setProgress(0);
                // Back dialog state lasts for a single page; the new page must request it again.
                backDialogShown = false;
                pageLoading = true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (showProgress) {
                    progressBar.startAnimation(fadeOutAnimation);
                }
                showProgress = false;
                navigatingBack = false;
                // URLs without a scheme do not replace currentUrl, so reloads keep targeting the
                // last real address.
                if (AppUtils.containsUrlScheme(url)) {
                    currentUrl = url;
                }
                // The title bar shows the page's own title, passed through localizeErrorPage.
                titleView.setText(AppUtils.localizeErrorPage(view.getTitle()));
                pageLoading = false;
                // webView is null after onDestroy, so a late callback stops here.
                if (webView == null) return;
                webView.finishLoading();
            }

            @Override
            public void onReceivedError(WebView view, int statusCode, String description, String failingUrl) {
                if (showProgress) {
                    progressBar.startAnimation(fadeOutAnimation);
                }
                navigatingBack = false;
                showProgress = false;

                // Shows the bundled error page with progress; goBackInHistory later skips this
                // page in history.
                loadUrl2("file:///android_asset/pages/error_page.html", true);
            }

            // Counts only forward navigations, e.g. opening A then clicking B raises historyStep
            // from 1 to 2. Moves made while navigatingBack is set (goBack, reloadPage) and reloads
            // are not counted.
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                AppUtils.logWithDefaultLevel("doUpdateVisitedHistory", url);
                if (navigatingBack || isReload) {
                    // goBackInHistory，reloadPage
                    return;
                }
                historyStep++;
                AppUtils.logWithDefaultLevel("MainBrowserActivity", "step = " + historyStep);
                super.doUpdateVisitedHistory(view, url, isReload);
            }

            @Override
            public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                // Form resubmission is always resent without asking the user.
                resend.sendToTarget();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Every SSL error is cancelled, so pages with certificate errors do not load.
                handler.cancel();
            }
        });
        webView.getWebView().setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                progressBar.setProgress(newProgress);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult res) {
                // Alerts are only logged; cancelling and returning true tells the WebView the
                // alert is handled, so no dialog appears.
                Log.i("MainBrowserActivity", message);
                res.cancel();
                return true;
            }
        });
    }

    /**
     * UrlHandler gets the first chance and later reports back through the callback. A null result
     * reloads the page; a string ending in "close_popBrower" does nothing; "book_add_success"
     * calls the page's judgeBookShelf(1); any other string is loaded. In every case the method
     * returns true.
     */
    public boolean handleUrl(String url) {
        if (UrlHandler.handleUrl(this, url, new CallBackInterface() {
            @Override
            public Object callBack(Object arg0) {
                if (arg0 != null) {
                    String urlStr = String.valueOf(arg0);
                    if (!urlStr.endsWith("close_popBrower")) {
                        if (urlStr.endsWith("book_add_success")) { // 加入书架成功，刷新按钮状态
                            webView.getWebView().loadUrl("javascript:judgeBookShelf(1)");
                        } else {
                            loadUrl2(urlStr, true);
                        }
                    }
                } else {
                    reloadPage();
                }
                return null;
            }
        })) {
            return true;
        }

        // The login check runs without a callback and does not hold up the load below.
        if (!ApplicationData.instance.getUserManager().isLoggedIn()) {
            new UserService().checkLoginState((Activity) MainBrowserActivity.this, (LoginCallback) null);
        }
        // wwwIncluded is false here, so a URL without a scheme is dropped instead of being
        // prefixed.
        loadPage(url, true, false);
        return true;
    }

    /**
     * 加载指定url的网页
     */
    private void loadUrl2(final String url, boolean show) {
        // Unlike handleUrl, this path prefixes scheme-less URLs with the base address.
        loadPage(url, show, true);
    }

    private void loadPage(String url, boolean show, boolean wwwIncluded) {
        // The two bundled pages skip host rewriting and cookie syncing; every other URL is
        // rewritten first.
        if (!"file:///android_asset/pages/default_page.html".equals(url) && !"file:///android_asset/pages/error_page.html".equals(url)) {
            url = ApplicationData.instance.getHostResolver().rewriteUrl(url);
            try {
                CookieManager cookieManager = CookieManager.getInstance();
                String cookieStr = cookieManager.getCookie(url);
                // Cookies are synced when the target has no "sessionid=" cookie, and also when
                // reading the cookie throws.
                if (TextUtils.isEmpty(cookieStr) || !cookieStr.contains("sessionid=")) {
                    TDWebView.syncCookies();
                }
            } catch (Exception e) {
                TDWebView.syncCookies();
            }
        }
        // Set before the empty check; the error page fallback below resets it to false.
        showProgress = show;
        if (TextUtils.isEmpty(url)) {
            loadUrl2("file:///android_asset/pages/error_page.html", false);
            return;
        }
        // For example, "/book/1" with wwwIncluded true becomes getBaseAddress() + "/book/1"; with
        // false, nothing is loaded.
        if (!AppUtils.isUrlStartsWithScheme(url)) {
            if (wwwIncluded) {
                url = AppUtils.getBaseAddress() + url;
            } else {
                return;
            }
        }

        if (webView == null) {
            return;
        }
        try {
            // Headers come from currentUrl, the page being left, not from the URL being loaded.
            webView.getWebView().loadUrl(url, CookieHelper.getHeaders(currentUrl));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void goBack() {
        // Set first so doUpdateVisitedHistory does not count the backward move; onPageFinished or
        // onReceivedError clears it.
        navigatingBack = true;
        if (backDialogShown) {
            // On confirm, the flag is cleared and goBack runs again, now taking the history
            // branch; on cancel, nothing navigates.
            AppDialogUtil.showConfirmDialog(MainBrowserActivity.this, backDialogContent, "取消", "确认", new CallBackInterface() {

                @Override
                public Object callBack(Object arg0) {
                    boolean result = (Boolean) arg0;
                    if (result) {
                        backDialogShown = false;
                        goBack();
                    }
                    return null;
                }
            });
        } else {
            historyList = webView.getWebView().copyBackForwardList();
            for (int i = 0; i < historyList.getSize(); i++) {
                AppUtils.logWithDefaultLevel("MainBrowserActivity", "url_" + i + " = " + historyList.getItemAtIndex(i).getUrl());
            }
            int currentPosition = historyList.getCurrentIndex();
            goBackInHistory(currentPosition);
        }
    }

    /**
     * Walks back from currentPosition, skipping entries. pendingBackSteps starts at -1 and drops
     * by one per skipped entry; the first kept entry is reached with
     * goBackOrForward(pendingBackSteps), and the counter is then reset to -1. Example: [default,
     * A, error, B] at index 3 skips the error page (-2), then goes back 2 to A.
     */
    private void goBackInHistory(int currentPosition) {
        if (historyStep > 0) {
            historyStep--;
        }
        if (currentPosition > 0) {
            String toUrl = historyList.getItemAtIndex(currentPosition - 1).getUrl();
            // Stepping back onto the bundled default page closes the browser instead.
            if (toUrl.equalsIgnoreCase("file:///android_asset/pages/default_page.html")) {
                finishBrowser();
            } else if (toUrl.equalsIgnoreCase(currentUrl)) {
                pendingBackSteps--;
                historyStep++;
                goBackInHistory(currentPosition - 1);
            } else if (toUrl.equalsIgnoreCase("file:///android_asset/pages/error_page.html")) {
                // 忽略掉错误页面的回退
                pendingBackSteps--;
                historyStep++;
                goBackInHistory(currentPosition - 1);
            } else if (toUrl.contains("&_in_history=0") || toUrl.contains("?_in_history=0")) {
                pendingBackSteps--;
                goBackInHistory(currentPosition - 1);
            } else {
                webView.getWebView().goBackOrForward(pendingBackSteps);
                pendingBackSteps = -1;
            }
        } else {
            // Index 0 means there is nothing behind the current page, so the browser closes.
            finishBrowser();
        }
    }

    public void finishBrowser() {
        try {
            // Counters are reset before finish() in case this instance receives further calls.
            historyStep = 0;
            pendingBackSteps = -1;
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reloadPage() {
        if (webView == null) {
            return;
        }
        // URLs marked _refresh=0 never reload; only the loading indicator is ended.
        if (currentUrl.contains("&_refresh=0") || currentUrl.contains("?_refresh=0")) {
            webView.finishLoading();
            return;
        }
        // When offline, only the loading state ends and the page stays as it is.
        if (AppUtils.getNetworkInfo().isConnectToNetwork()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        CookieManager cookieManager = CookieManager.getInstance();
                        String cookieStr = cookieManager.getCookie(currentUrl);
                        if (TextUtils.isEmpty(cookieStr) || !cookieStr.contains("sessionid=")) {
                            TDWebView.syncCookies();
                        }
                    } catch (Exception e) {
                        TDWebView.syncCookies();
                    }
                    // Marks the reload as non-forward so doUpdateVisitedHistory leaves historyStep
                    // alone.
                    navigatingBack = true;
                    loadUrl2(currentUrl, true);
                }
            });
        } else {
            webView.finishLoading();
        }
    }

    @Override
    public void onBackPressed() {
        // Checks run in order: the verification page prompt, then stopping an in-progress load,
        // then history-based back, and finally closing.
        if (verifyPage) {
            AppDialogUtil.showConfirmDialog(MainBrowserActivity.this, "验证码下发中，请耐心等待......", "重选金额", "继续等待", new CallBackInterface() {
                @Override
                public Object callBack(Object arg0) {
                    // A null or false answer clears verifyPage and re-enters onBackPressed, which
                    // then takes the normal path; true keeps the user waiting.
                    if (arg0 == null || !(Boolean) arg0) {
                        verifyPage = false;
                        onBackPressed();
                    }
                    return null;
                }
            });
        } else if (pageLoading) {
            webView.getWebView().stopLoading();
        } else if (webView.getWebView() != null && webView.getWebView().canGoBack()) {
            //判断当前在哪个页面（是否是验证页面，购买书籍后返回一个单独链接，判断几级返回）
            String currentWebUrl = webView.getWebView().getUrl();
            // Pages whose URL contains "rtntag=1" close the whole browser instead of stepping
            // back.
            if (currentWebUrl != null && currentWebUrl.indexOf("rtntag=1") != -1) {
                finishBrowser();
            } else if ("file:///android_asset/pages/error_page.html".equals(currentWebUrl)) {
                finishBrowser();
            } else {
                goBack();
            }
        } else {
            // No history left: counters are reset, then the default back handling runs.
            finishBrowser();
            super.onBackPressed();
        }
    }

    public void onCommentSuccess() {
        AppUtils.showToast(getString(R.string.menu_book_comment_success), false);
        // Reload follows the usual rules in reloadPage, including the _refresh=0 and offline
        // checks.
        reloadPage();
    }

    @Override
    protected void onDestroy() {
        // webView is detached, destroyed and set to null so later callbacks see null. Everything
        // sits in one try, so super.onDestroy always runs even if a step throws.
        try {
            EventBus.getDefault().unregister(this);
            webViewContainer.removeAllViews();
            webView.removeAllViews();
            webView.getWebView().removeAllViews();
            webView.getWebView().destroy();
            webView = null;
            if (handler != null) {
                handler.removeCallbacks(timeoutRunnable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Subscribe
    public void onEventMainThread(String s){
        // Any component can post this string to reload the current page.
        if (TextUtils.equals("event_main_browser_refresh", s)){
            reloadPage();
        }
    }

    @Subscribe
    public void onEventMainThread(EventMessage msg){
        // Only messages with id 36865 are handled; their text is treated as a URL and passed to
        // handleUrl.
        if (36865 == msg.getId()){
            handleUrl(msg.getMsg());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posts this string event on every resume, including the first.
        EventBus.getDefault().post("event_share_closspd");
    }

    @Override
    public void shareFinish(int result) {
        // Calls the page's shareFinish function with the numeric result, e.g.
        // "javascript:shareFinish(1);".
        webView.getWebView().loadUrl("javascript:shareFinish(" + result + ");");
    }

    @Override
    public void evaluate(String js) {
        // The string is loaded as a URL, so script code must arrive with the "javascript:" prefix.
        webView.getWebView().loadUrl(js);
    }
}
