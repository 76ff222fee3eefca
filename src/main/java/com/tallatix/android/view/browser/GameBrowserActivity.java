/*
 * Hosts a web game or page in a wrapped WebView. It first shows a bundled placeholder page, then
 * loads the URL from the launching intent when that placeholder finishes, or after a 500 ms
 * fallback delay. Every load goes through loadPage, which rewrites the host, syncs session cookies
 * when needed and adds request headers. A WebViewClient tracks loading state, progress and errors,
 * and a 10-second timer ends the wrapper's loading state if progress stalls. Pages reach the
 * activity through a JavaScript bridge, answers return through callJsFunction, and EventBus
 * delivers refresh requests and share results on the main thread.
 */
package com.tallatix.android.view.browser;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.tallatix.android.common.api.LoginCallback;
import com.tallatix.android.common.api.UserService;
import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.event.AppEventBus;
import com.tallatix.android.common.util.AppInstallUtil;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.FileUtil;
import com.tallatix.android.component.statistics.LocationHelper;
import com.tallatix.android.font.AppPaths;
import com.tallatix.android.model.GameShareInfo;
import com.tallatix.android.model.json.UserInfoModel;
import com.tallatix.android.network.cookie.CookieHelper;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.bookstore.TaduNativeInterface;
import com.tallatix.android.view.browser.customControls.PageListener;
import com.tallatix.android.view.browser.customControls.TDBrowserProgressBar;
import com.tallatix.android.view.browser.customControls.TDWebView;
import com.tallatix.android.view.dialog.MessageDialog;
import com.tallatix.xiangcunread.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class GameBrowserActivity extends BaseActivity {

    /**
     * Intent extra keys: the page URL to load, and a flag that selects full-screen mode and a
     * confirmation before exit.
     */
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_IS_PEN_GAME = "ispengame";
    private FrameLayout webViewContainer;
    private TDWebView webView;
    private TDBrowserProgressBar progressBar;
    /**
     * Set true in onPageStarted and false in onPageFinished; onRefresh only starts a full refresh
     * while this is false.
     */
    private boolean isPageLoading;
    private AlphaAnimation alphaAnimation;
    /**
     * Set true by refresh before it reloads, and cleared when a page finishes or fails.
     */
    boolean navigating = false;
    private int retryCount = 19;
    /**
     * Updated in onPageFinished only for http URLs, so the bundled placeholder and error pages
     * never replace it; refresh and the request headers keep pointing at the real page.
     */
    private String currentUrl = "";
    private final String jsInterfaceName = "TaduNative";

    /**
     * Milliseconds, here 10,000, measured from each onPageStarted before timeoutRunnable checks
     * progress.
     */
    private long timeout = 10 * 1000;
    private Handler handler = new Handler();
    private boolean isPengame=false;
    /**
     * Remembered from the last doShareGame call so the later share-result event can report which
     * game was shared.
     */
    private Integer gameId=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent is read before any window setup because the full-screen choice depends on
        // isPengame.
        if(getIntent()!=null&&getIntent().getExtras()!=null){
            readIntent(getIntent());
        }
        if(isPengame){
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }else{
            setComeFromFullscreenTheme();
        }


        // Paired with the unregister at the start of onDestroy; both subscriber methods below run
        // on the main thread.
        EventBus.getDefault().register(this);
        setContentView(R.layout.game_browser_activity);


        initViews();

        // Fades the progress bar from opaque to transparent over 200 ms, then hides it;
        // onPageStarted makes it visible again for the next load.
        alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(200);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


        // Runs last because the clients set here use progressBar and alphaAnimation, which must
        // already exist.
        setupWebView();
    }



    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);


        // Detaches and destroys the inner WebView, then nulls the field so later page callbacks
        // and the timeout runnable see null and return early.
        webViewContainer.removeAllViews();
        ((WebView) webView.getWebView()).removeAllViews();
        ((WebView) webView.getWebView()).destroy();
        webView.removeAllViews();
        webView = null;
        // Drops any pending deferred load or timeout check so neither runs after the activity is
        // gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    private void initViews() {
        webViewContainer = (FrameLayout) findViewById(R.id.pop_browser_webview_fl);
        // When this activity has a parent activity, the wrapper is created with the parent as its
        // context.
        webView = new TDWebView(getParent()==null?this:getParent());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // After adding the view, the placeholder asset is loaded; its onPageFinished is what
        // normally triggers the real URL load.
        webViewContainer.addView(webView, layoutParams);
        ((WebView) webView.getWebView()).loadUrl("file:///android_asset/pages/default_page.html");
        progressBar = (TDBrowserProgressBar) findViewById(R.id.pop_browser_layout_pb);
        // Turns off the wrapper's own pull-refresh gesture.
        webView.setRefreshEnabled(false);

    }


    /**
     * The URL may be absent from the extras, and the game flag defaults to false when missing.
     */
    private void readIntent(Intent intent) {
        currentUrl = intent.getStringExtra(EXTRA_URL);
        isPengame=intent.getBooleanExtra(EXTRA_IS_PEN_GAME,false);

    }

    private void setupWebView() {
        // onRefresh does a full refresh through loadPage, which re-adds headers, only when idle
        // and the cookie for currentUrl holds a sessionid. Otherwise it does a plain reload. If
        // getCookie returns null, contains throws and the catch refreshes only when idle.
        PageListener pageListener = new PageListener() {
            @Override
            public void onRefresh() {
                try {
                    CookieManager cookieManager = CookieManager.getInstance();
                    final String CookieStr = cookieManager.getCookie(currentUrl);
                    if (!isPageLoading && CookieStr.contains("sessionid=")) {
                        refresh();
                    } else {
                        ((WebView) webView.getWebView()).reload();
                    }
                } catch (Exception e) {
                    //无cookies刷新
                    if (!isPageLoading) {
                        refresh();
                    }
                }


            }

            @Override
            public void onPrepare() {

            }
        };


        webView.setPageListener(pageListener);

        ((WebView) webView.getWebView()).addJavascriptInterface(new TaduNativeInterface(this) {
            @Override
            @JavascriptInterface
            public void openNewWebView(String url) {
                // Opens another instance of this activity that is always flagged as a game, so it
                // gets full screen and the exit confirmation.
                Intent intent = new Intent(GameBrowserActivity.this, GameBrowserActivity.class);
                intent.putExtra(EXTRA_URL, url);
                intent.putExtra(EXTRA_IS_PEN_GAME, true);
                GameBrowserActivity.this.startActivity(intent);
            }

            @Override
            @JavascriptInterface
            public void finishCurrentView() {
                GameBrowserActivity.this.finish();
            }

            @Override
            @JavascriptInterface
            public void getUserInfo(){
                // Returns without any callback unless isAppPage accepts the page in the WebView.
                if(!isAppPage(webView.getWebView())){
                    return;
                }
                // User data comes from the cached user object, and a missing object, nickname or
                // image means the page gets no reply.
                UserInfoModel userInfoModel= (UserInfoModel) FileUtil.readObject(AppPaths.CACHE_DIR,"user_info_tag",UserInfoModel.class);
                if(userInfoModel==null){
                    return;
                }
                if(userInfoModel.getNickName()==null){
                    return;
                }

                if(userInfoModel.getUserId()+""==null){
                    return;
                }
                if(userInfoModel.getUserImage()==null){
                    return;
                }

                // Builds the shape shown in the comment below; the city stays null when no address
                // info is available.
                GameShareInfo gameShareInfo=new GameShareInfo();
                gameShareInfo.userPlatID=userInfoModel.getUserId()+"";
                gameShareInfo.userName=userInfoModel.getNickName();
                gameShareInfo.userHeadUrl=userInfoModel.getUserImage();
                gameShareInfo.userImei=AppUtils.getHardwareId();
                gameShareInfo.userCity=LocationHelper.getInstance().getAddressInfo()==null?null:LocationHelper.getInstance().getAddressInfo().city;
                //{userPlatID:'',userName:'',userHeadUrl:'', userCity:'',userImei:''}

                Gson gson=new Gson();
                String json=gson.toJson(gameShareInfo);
                // The JSON is passed as one quoted string argument to the page function
                // getUserInfoBack.
                GameBrowserActivity.this.callJsFunction("getUserInfoBack",json);
            }

            @Override
            @JavascriptInterface
            public void doShareGame(String json){
                Gson gson=new Gson();
                GameShareInfo gameShareInfo=gson.fromJson(json,GameShareInfo.class);
                if(gameShareInfo!=null){
                    // The game ID is kept so onEventMainThread can send it back with the share
                    // outcome; the popup is opened with type 2.
                    gameId=gameShareInfo.getGameID();
                    AppUtils.showSharePopup(null,GameBrowserActivity.this,null,null,2);

                }

            }

        }, jsInterfaceName);

        ((WebView) webView.getWebView()).setDownloadListener(this::onDownloadStart);
        ((WebView) webView.getWebView()).setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation goes through loadPage so host rewriting and cookie sync apply,
                // and returning true stops the WebView from loading the URL itself.
                super.shouldOverrideUrlLoading(view, url);
                loadPage(url, false);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                AppUtils.logWithDefaultLevel("loadUrl", "onPageStarted: " + url);
                super.onPageStarted(view, url, favicon);
                // Removing the previous timer first leaves only one timeout pending, counted from
                // the latest page start.
                handler.removeCallbacks(timeoutRunnable);
                handler.postDelayed(timeoutRunnable, timeout);

                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
                isPageLoading = true;

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                AppUtils.logWithDefaultLevel("loadUrl", "onPageFinished: " + url);
                navigating = false;

                // The fade ends with the bar hidden, through the listener set in onCreate.
                progressBar.startAnimation(alphaAnimation);

                if (AppUtils.isHttpUrl(url)) {
                    currentUrl = url;
                }
                isPageLoading = false;

                if (webView == null) return;

                // When the placeholder finishes, the real page load starts; loadCurrentUrl also
                // removes the 500 ms fallback runnable.
                if (!TextUtils.isEmpty(url)
                        && url.equals("file:///android_asset/pages/default_page.html")) {
                    loadCurrentUrl();
                }
                // Ends the wrapper's loading or refreshing state once any page finishes.
                webView.finishLoading();

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // On a load error, the bundled error page is shown; since it is not an http URL,
                // currentUrl keeps the failed address for refresh.
                navigating = false;
                progressBar.startAnimation(alphaAnimation);
                if (webView == null) return;
                ((WebView) webView.getWebView()).loadUrl("file:///android_asset/pages/error_page.html");

            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                AppUtils.logWithDefaultLevel("doUpdateVisitedHistory", url);

                super.doUpdateVisitedHistory(view, url, isReload);
            }

            @Override
            public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                // Form resubmissions are always resent without asking the user.
                resend.sendToTarget();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels that load, so the page does not display.
                handler.cancel();
            }


        });

        ((WebView) webView.getWebView()).setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The progress bar follows the WebView's 0 to 100 progress.
                progressBar.setProgress(newProgress);

            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Alerts are only logged; cancelling the result lets the page continue without a
                // dialog.
                Log.i("PopBrowserActivity", message);
                result.cancel();
                return true;
            }
        });

        // Fallback in case the placeholder has not finished within 500 ms; loadCurrentUrl removes
        // this runnable when the placeholder path runs first.
        handler.postDelayed(deferredLoadRunnable, 500);
    }

    private Runnable deferredLoadRunnable = () -> {
        startLoading();
    };

    /**
     * After the timeout, if progress is below 100, only the wrapper's loading state is ended; the
     * page load itself continues. The handler already runs on the main thread.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (webView != null && webView.getWebView() != null) {
                WebView webView2 = (WebView) webView.getWebView();
                if (webView2.getProgress() < 100) {
                    Log.d("testTimeout", "timeout...........");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (webView == null) return;
                            webView.finishLoading();
                        }
                    });
                }
            }

        }
    };


    /**
     * DownloadListener
     **/
    private void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // Only downloads with a positive content length are examined. APK URLs are posted as a
        // String on AppEventBus, and all other downloads are ignored.
        if (contentLength > 0) {

            boolean isApkUrl = AppInstallUtil.isApkUrl(this, url);


            if (isApkUrl) {
                AppEventBus.getInstance().post(url);
            }
        }
    }


    private void loadCurrentUrl() {
        handler.removeCallbacks(deferredLoadRunnable);
        // For a logged-out user a login-state check starts with no callback, and the page load
        // goes ahead either way.
        if (!ApplicationData.instance.getUserManager().isLoggedIn()) {
            new UserService().checkLoginState((Activity) this,(LoginCallback)null);
        }


        loadPage(currentUrl);

    }

    private void startLoading() {
        loadCurrentUrl();
    }

    public void loadPage(String url) {
        loadPage(url, true);
    }


    /**
     * Bundled asset pages skip host rewriting and cookie sync. For others, cookies are synced when
     * the cookie is empty, lacks a sessionid, or getCookie throws. An empty URL is replaced by the
     * error page, which is non-empty and so does not recurse further.
     */
    public void loadPage(String url, boolean success) {
        if (!"file:///android_asset/pages/default_page.html".equals(url) &&
                !"file:///android_asset/pages/error_page.html".equals(url)) {
            url = ApplicationData.instance.getHostResolver().rewriteUrl(url);

            try {
                CookieManager cookieManager = CookieManager.getInstance();
                final String CookieStr = cookieManager.getCookie(url);

                if (TextUtils.isEmpty(CookieStr) || !CookieStr.contains("sessionid=")) {
                    TDWebView.syncCookies();
                }
            } catch (Exception e) {
                TDWebView.syncCookies();
            }
        }
        if (TextUtils.isEmpty(url)) {
            loadPage("file:///android_asset/pages/error_page.html");
            return;
        }
        // Headers are built from currentUrl, not from the URL being loaded.
        if (webView == null) return;
        ((WebView) webView.getWebView()).loadUrl(url, CookieHelper.getHeaders(currentUrl));

    }

    public void refresh() {
        if (webView == null) return;
        // A currentUrl carrying the query parameter _refresh=0 is never reloaded; the wrapper only
        // stops its loading state, and the same happens when offline.
        if (currentUrl.contains("&_refresh=0") || currentUrl.contains("?_refresh=0")) {
            webView.finishLoading();

        } else {
            boolean connectToNetwork = AppUtils.getNetworkInfo().isConnectToNetwork();
            if (connectToNetwork) {
                navigating = true;
                loadPage(currentUrl);
            } else {
                webView.finishLoading();
            }
        }
    }

    /**
     * 游戏页面退出前确认，否则直接关闭
     */
    public void handleBack() {
        // Game pages ask for confirmation before closing, and the positive button cancels the
        // dialog and finishes; other pages close at once.
        if(isPengame){
            final MessageDialog messageDialog=new MessageDialog(this);
            messageDialog.setTitle(R.string.connect_message);
            messageDialog.setMessage( "确定退出游戏？");
            messageDialog.setPositiveButton( "确定", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    messageDialog.cancel();
                    finish();
                }
            });

            messageDialog.setNegativeButton("取消", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    messageDialog.cancel();
                }
            });
            messageDialog.show();


        }else {
            finish();
        }
    }


    /**
     * The toolbar back button and the system back key both go through handleBack, so game pages
     * always ask first.
     */
    @Override
    public void onClickBack(View view) {
        handleBack();

    }

    @Override
    public void onBackPressed() {
        handleBack();

    }


    @Subscribe
    public void onEventMainThread(final String refresh) {
        // Any String event is delivered here; only the exact refresh string triggers a reload.
        if (TextUtils.equals("event_pop_browser_refresh", refresh)) {
            this.refresh();
        }
    }


    /**
     * A share result needs a non-null success flag and is sent to the page function doShareGameRet
     * as a JSON text with code and gameID.
     */
    @Subscribe
    public void onEventMainThread(GameShareInfo gameShareInfo){
        if(gameShareInfo==null){
            return;
        }
        if(gameShareInfo.getIsShareSuccess()==null){
            return;
        }


        JSONObject object=new JSONObject();
        try {
            object.put("code",gameShareInfo.getIsShareSuccess());
            object.put("gameID",gameId);
            callJsFunction( "doShareGameRet",object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted on every resume, including the return from the share screen opened by
        // doShareGame.
        EventBus.getDefault().post("event_share_closspd");
    }

    /**
     * JSONObject.quote escapes the value into a JS string literal; for example, the value {"a":1}
     * becomes the argument "{\"a\":1}". The call is posted to the view, so bridge methods running
     * off the UI thread still touch the WebView on it.
     */
    public void callJsFunction(final String callback, final String value) {

        Log.i("webview",value);
        // 参数作为转义后的 JS 字符串传入
        final String script = "javascript:" + callback + "(" + JSONObject.quote(value) + ")";
        webView.post(new Runnable() {
            @Override
            public void run() {
                // Before KitKat the script runs as a javascript: URL; later versions use
                // evaluateJavascript.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    ((WebView)webView.getWebView()).loadUrl(script);
                } else {
                    ((WebView)webView.getWebView()).evaluateJavascript(script, new ValueCallback() {

                        @Override

                        public void onReceiveValue(Object s) {

                            // The returned value only causes a fixed log line; the text itself is
                            // not logged.
                            logValue((String) s);

                        }

                        public void logValue(String the) {

                            Log.i("webview", "value -----");

                        }
                    });
                }
            }
        });
    }
}
