/*
 * Hosts a web page in a pop-up browser screen. onCreate reads the launch extras, builds the views
 * and wires the web view clients and a JavaScript bridge. It first shows a bundled default page,
 * and loads the requested address only once that page finishes or a 500 ms timer fires. Shared
 * fields hold the navigation state: step counts history entries added outside refresh and back,
 * homeStep is the step at or below which the close menu stays hidden, navigating suppresses that
 * counting, and currentUrl tracks the last finished page with a scheme. Back presses run through
 * onBackAction, goBack and goBackInHistory, which skip unwanted entries before one goBackOrForward
 * jump.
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tallatix.android.common.api.LoginCallback;
import com.tallatix.android.common.api.UserService;
import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.event.AppEventBus;
import com.tallatix.android.common.util.AppConstants;
import com.tallatix.android.common.util.AppDialogUtil;
import com.tallatix.android.common.util.AppInstallUtil;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.IntentUtils;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.network.cookie.CookieHelper;
import com.tallatix.android.model.CallBackInterface;
import com.tallatix.android.model.UserInfo;
import com.tallatix.android.model.json.TipAdd;
import com.tallatix.android.model.json.result.TipAddResultInfo;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.dialog.PopupDialog;
import com.tallatix.android.view.account.RechargeMainActivity;
import com.tallatix.android.view.bookstore.TaduNativeInterface;
import com.tallatix.android.view.browser.customControls.PageListener;
import com.tallatix.android.view.browser.customControls.TDBrowserProgressBar;
import com.tallatix.android.view.browser.customControls.TDWebView;
import com.tallatix.android.view.customControls.TDToolbarView;
import com.tallatix.android.view.reader.BookActivity;
import com.tallatix.xiangcunread.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Also serves as a JsEvaluator: evaluate hands a script string to the WebView's loadUrl.
 */
public class PopBrowserActivity extends BaseActivity implements JsEvaluator {
    public static final String ACTION_OPEN_POP = "com.tallatix.android.OPEN_POP";
    /**
     * These keys are read from the launch Intent extras in readArguments. KEY_BROWSER_TYPE holds
     * an int that BrowserFlags.hasFlag tests against the constants 2, 4, 8, 16 and 32.
     */
    public static final String KEY_URL = "url";
    public static final String KEY_TITLE = "tilte";
    public static final String KEY_BROWSER_TYPE = "browser_type";
    private String title = "";
    private TDWebView webView;
    private FrameLayout webViewContainer;
    private TDBrowserProgressBar progressBar;
    private TDToolbarView toolbar;
    private TextView toolbarMenu;
    private boolean isPageLoading;
    private AlphaAnimation fadeOutAnimation;
    /**
     * Floor for step: goBackInHistory decrements step only while it is above this value.
     */
    private final int defaultStep = 0;
    /**
     * Raised by doUpdateVisitedHistory for each entry recorded while not navigating and not
     * reloading, and lowered by goBackInHistory. onPageFinished compares it with homeStep to
     * decide whether toolbarMenu shows.
     */
    private int step = 0;
    /**
     * Set by refresh and goBack so that the history updates they cause do not raise step. It is
     * cleared when a page finishes or fails, or when the activity closes.
     */
    boolean navigating = false;
    private UserInfo userInfo = null;
    private boolean closeBookOnExit;

    private int flags = 19;
    private long lastTitleClickTime;
    private WebBackForwardList backForwardList;
    /**
     * Starts as the launch address. It is then replaced by each finished URL that
     * AppUtils.containsUrlScheme accepts, refresh reopens it, and goBackInHistory skips history
     * entries equal to it.
     */
    private String currentUrl = "";
    private final String bridgeName = "TaduNative";
    private boolean isNewUserPage;
    /**
     * Set by the page through the isVerifyPage bridge call and cleared on every page start. While
     * it is true, back shows a wait dialog instead of navigating.
     */
    private boolean isVerifyPending = false;
    private int browserType;
    /**
     * Negative offset handed to goBackOrForward. It starts at -1, drops by one for each history
     * entry skipped, and returns to -1 after the jump.
     */
    private int historyOffset = -1;

    /**
     * Becomes 2 once the bundled default page is recorded in history, because that page uses one
     * step of its own.
     */
    private int homeStep = 1;
    /**
     * Delay after each page start before timeoutChecker ends the loading indicator if progress is
     * still below 100.
     */
    private long timeoutMillis = 10000l;
    /**
     * Created while the activity is constructed, so it posts to that thread's looper. It carries
     * homeTimeoutTask and timeoutChecker and is emptied in onDestroy.
     */
    private Handler handler = new Handler();

    /**
     * Set from the page through the bridge and reset on every page start. While it is true, goBack
     * asks the user to confirm backDialogContent before leaving.
     */
    private boolean showBackDialog = false;
    private String backDialogContent = "";
    /**
     * Comes from flag 8. onPageFinished shows the close menu beyond homeStep only when this is
     * false.
     */
    private boolean showMenu = true;
    private boolean hideToolbar = false;
    private boolean touchDisabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters here: the views must exist before readArguments can hide the toolbar,
        // and readArguments must run before setupWebView, which reads touchDisabled and
        // currentUrl.
        super.onCreate(savedInstanceState);
        // Registered before anything loads so refresh events can reach onEventMainThread;
        // onDestroy unregisters it.
        EventBus.getDefault().register(this);
        setComeFromFullscreenTheme();
        setContentView(R.layout.popbrowser_activity);
        initViews();
        // An AlphaAnimation without fillAfter snaps the view back to full opacity when it ends.
        // The listener therefore hides the bar when the 200 ms fade finishes, so it does not
        // reappear.
        fadeOutAnimation = new AlphaAnimation(1, 0);
        fadeOutAnimation.setDuration(200);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
        // The extras are optional. Without them title, currentUrl and browserType keep their field
        // defaults, so currentUrl stays an empty string.
        if (null != getIntent() && null != getIntent().getExtras()) {
            readArguments(getIntent().getExtras());
        }
        setupWebView();
    }

    @Override
    protected void onDestroy() {
        // Teardown runs in this order: detach the web view from its container, clear and destroy
        // the inner WebView, then drop the reference. Callbacks that test webView == null stop
        // early after this, and the pending handler tasks are removed so no timeout check runs
        // after destroy.
        EventBus.getDefault().unregister(this);
        webViewContainer.removeAllViews();
        webView.getWebView().removeAllViews();
        webView.getWebView().destroy();
        webView.removeAllViews();
        webView = null;
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void initViews() {
        toolbar = (TDToolbarView) findViewById(R.id.toolbar);
        toolbarMenu = (TextView) findViewById(R.id.toolbar_menu);
        // title is still empty here because readArguments runs later. Each finished page replaces
        // the toolbar title in onPageFinished.
        toolbar.setTitleText(title);
        webViewContainer = (FrameLayout) findViewById(R.id.pop_browser_webview_fl);
        // Uses the parent activity as the context when this activity is embedded in one, otherwise
        // this activity.
        webView = new TDWebView(getParent() == null ? this : getParent());
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        webViewContainer.addView(webView, params);
        // The bundled default page loads first. Its onPageFinished calls loadCurrentUrl, which
        // opens the real address.
        webView.getWebView().loadUrl("file:///android_asset/pages/default_page.html");
        progressBar = (TDBrowserProgressBar) findViewById(R.id.pop_browser_layout_pb);
        toolbarMenu.setText("关闭");
        // The close text stays hidden until onPageFinished finds step above homeStep with showMenu
        // false.
        toolbarMenu.setVisibility(View.GONE);
        toolbarMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });

        // Two taps on the toolbar less than 300 ms apart scroll the page to the top. For example,
        // taps at 1000 and 1250 ms differ by 250, so the second tap scrolls, while taps 400 ms
        // apart do not. The time is stored on every tap, so a quick third tap scrolls again.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long clickTime = AppUtils.getCurrentTimeMillis();
                if (clickTime - lastTitleClickTime < 300) {
                    EventTracker.track("bookstore_DoubleClickTitlebar");
                    webView.getWebView().pageUp(true);
                }
                lastTitleClickTime = clickTime;
            }
        });
    }

    private void readArguments(Bundle savedInstanceState) {
        // Bundle.getString returns null for a missing key and getInt returns 0, so an absent title
        // or URL becomes null here and an absent type turns every flag off.
        title = savedInstanceState.getString(KEY_TITLE);
        currentUrl = savedInstanceState.getString(KEY_URL);
        browserType = savedInstanceState.getInt(KEY_BROWSER_TYPE);
        closeBookOnExit = BrowserFlags.hasFlag(browserType, 2);
        showMenu = BrowserFlags.hasFlag(browserType, 8);
        hideToolbar = BrowserFlags.hasFlag(browserType, 4);
        isNewUserPage = BrowserFlags.hasFlag(browserType, 16);
        touchDisabled = BrowserFlags.hasFlag(browserType, 32);
        if (hideToolbar) {
            toolbar.setVisibility(View.GONE);
        } else {
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    private void setupWebView() {
        // touchDisabled only turns off pull-to-refresh on the TDWebView.
        if (touchDisabled) {
            webView.setRefreshEnabled(false);
        }
        webView.setPageListener(new PageListener() {
            @Override
            public void onRefresh() {
                try {
                    String cookie = CookieManager.getInstance().getCookie(currentUrl);
                    if (isPageLoading == false && cookie.contains("sessionid=")) {
                        refresh();
                    } else {
                        webView.getWebView().reload();
                    }
                } catch (Exception e) {
                    if (isPageLoading == false) {
                        refresh();
                    }
                }
            }

            @Override
            public void onPrepare() {
            }
        });
        // Methods marked @JavascriptInterface are callable from page scripts under the name held
        // in bridgeName. Such calls arrive on a WebView background thread, which is why the
        // methods that build views switch to the UI thread with runOnUiThread.
        webView.getWebView().addJavascriptInterface(new TaduNativeInterface(this) {
            @JavascriptInterface
            public void refreshPersonCenter(int u)// 刷新个人中心
            {
                // This activity's own onEventMainThread ignores this string; only other
                // subscribers act on it.
                EventBus.getDefault().post("event_update_refresh_pensoncenter");
            }

            @JavascriptInterface
            public String getPhoneNumber() {
                // The phone number is returned only when isAppPage accepts the WebView; otherwise
                // the script receives null.
                return isAppPage(webView.getWebView()) ? AppUtils.getPhoneNumber(PopBrowserActivity.this) : null;
            }

            @JavascriptInterface
            public void isVerifyPage() {
                // onPageStarted clears this again, so the flag lasts only until the next
                // navigation starts.
                isVerifyPending = true;
            }

            /*** 话费充值 */
            @JavascriptInterface
            public void unicomRdoRecharge(final String url) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new PopBrowser(PopBrowserActivity.this, url);
                    }
                });
            }

            @JavascriptInterface
            public void callPhoneNumber(String id) {
                // The id is appended to "tel:" unchanged. ACTION_DIAL opens the dialer with the
                // number filled in but does not place the call.
                Uri phoneNumber = Uri.parse("tel:" + id);// 创建一个号码的Uri解析
                Intent intent = new Intent(Intent.ACTION_DIAL, phoneNumber);// 创建Intent对象
                startActivity(intent);
            }

            @JavascriptInterface
            public void showCodeCanotReceive() {
                AppDialogUtil.showCustomerServiceDialog(PopBrowserActivity.this);
            }

            /*** 打赏 */
            @JavascriptInterface
            public void showRewardComment(final int num, final String bookId, final String wd) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Builds the tip dialog for num units toward bookId. The confirm button
                        // sends a TipAdd request, and the cancel button only closes the dialog.
                        View rewardCommentView = View.inflate(PopBrowserActivity.this, R.layout.reward_comment,
                                null);
                        final TextView rewardNum = (TextView) rewardCommentView
                                .findViewById(R.id.reward_comment_tv_number);
                        final Button rewardCertain = (Button) rewardCommentView
                                .findViewById(R.id.reward_comment_btn_certain);
                        Button rewardCancel = (Button) rewardCommentView
                                .findViewById(R.id.reward_comment_btn_cancel);
                        final EditText rewardComment = (EditText) rewardCommentView
                                .findViewById(R.id.reward_comment_et_content);
                        rewardComment.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                // Caps the comment at 5000 characters. For example, pasting 5200
                                // characters deletes the last 200.
                                if (s.length() > 5000) {
                                    s.delete(5000, s.length());
                                }
                            }
                        });
                        final PopupDialog rewardSuccess = new PopupDialog(PopBrowserActivity.this,
                                rewardCommentView, true, true, false);
                        rewardSuccess.show();
                        rewardNum.setText("打赏" + num + "塔豆!");
                        rewardCertain.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Stays disabled until the request callback runs, so repeated taps
                                // send no second request while one is pending.
                                rewardCertain.setEnabled(false);
                                String _wd = rewardComment.getText().toString().trim();
                                // Blank input, including input that is only whitespace, is
                                // replaced by a fixed default comment.
                                if (_wd == null || _wd.length() == 0) {
                                    _wd = "写的真棒！塔豆奉上！作者你更新要给力啊！";
                                }
                                final String wd = _wd;
                                TipAdd tipAdd = new TipAdd();
                                tipAdd.setBook_id(bookId);
                                tipAdd.setComment(wd);
                                tipAdd.setTadou(num + "");
                                // Outcome by code: 100 closes the dialog and refreshes the page;
                                // 142 shows the server message, and first replaces the text with
                                // the filtered comment when bad words were found; 150 shows the
                                // server message; any other code shows a generic failure toast. A
                                // null result returns silently, and a result of another type fails
                                // the cast and shows a network toast.
                                new UserService().requestBaseBeenWithRetry(new CallBackInterface() {
                                    @Override
                                    public Object callBack(Object object) {
                                        rewardCertain.setEnabled(true);
                                        TipAdd tipadd = null;
                                        try {
                                            tipadd = (TipAdd) object;
                                        } catch (Exception e) {
                                            AppUtils.showToast("网络异常，请重试", false);
                                            return null;
                                        }
                                        if (tipadd == null) {
                                            return null;
                                        } else if (tipadd.getCode() == 100) {
                                            rewardSuccess.cancel();
                                            refresh();
                                        } else if (tipadd.getCode() == 142) {
                                            // If the data or its tip structure is missing, the
                                            // NullPointerException ends the callback without any
                                            // toast.
                                            try {
                                                final TipAddResultInfo tipAddResultInfo = tipadd.getData()
                                                        .getTipStruct();
                                                if (tipAddResultInfo.isHaveBadWord()) {
                                                    // The filtered text is posted to the UI thread
                                                    // before it is written into the field.
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            rewardComment.setText(tipAddResultInfo
                                                                    .getFilterComment());
                                                        }
                                                    });
                                                }
                                            } catch (NullPointerException e) {
                                                return null;
                                            }
                                            AppUtils.showToast(tipadd.getMessage(), false);
                                        } else if (tipadd.getCode() == 150) {
                                            AppUtils.showToast(tipadd.getMessage(), false);
                                        } else if (tipadd.getCode() == 102) {
                                            AppUtils.showToast("打赏失败，请稍后再试", false);
                                        } else {
                                            AppUtils.showToast("打赏失败，请稍后再试", false);
                                        }
                                        return null;
                                    }
                                }, tipAdd, PopBrowserActivity.this, "正在打赏", true, true, false, false, true);
                            }
                        });
                        rewardCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                rewardSuccess.cancel();
                            }
                        });
                    }
                });
            }

            // 打赏充值
            @JavascriptInterface
            public void showRewardRecharge(String pageName) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppDialogUtil.showConfirmDialog(PopBrowserActivity.this, "很抱歉!您的余额不足,请先充值", "取消", "立即充值",
                                new CallBackInterface() {
                                    @Override
                                    public Object callBack(Object object) {
                                        // Only a true callback value opens the recharge screen.
                                        // null or false leaves the page as it is.
                                        if (object != null && (Boolean) object) {
                                            Intent intent = new Intent(PopBrowserActivity.this,
                                                    RechargeMainActivity.class);
                                            Bundle bundle = new Bundle();
                                            // The current time serves as a shared key. It is
                                            // passed to the recharge screen in the extras, and
                                            // callBackInterface is stored under the same key in
                                            // ApplicationData's callbackMap. When invoked, that
                                            // callback calls refresh.
                                            long ms = AppUtils.getCurrentTimeMillis();
                                            bundle.putLong("callbackkey", ms);
                                            ApplicationData.instance.callbackMap.put(ms, callBackInterface);
                                            intent.putExtras(bundle);
                                            startActivity(intent);
                                        }
                                        return null;
                                    }
                                });
                    }
                });
            }

            @JavascriptInterface
            public void showToast(String text) {
                // These wrappers delegate to TaduNativeInterface and carry the annotation so page
                // scripts can call them.
                super.showToast(text);
            }

            @JavascriptInterface
            public int verifyBookInBookrack(String bookId) {
                return super.verifyBookInBookrack(bookId);
            }

            @JavascriptInterface
            public void doCopy(String content) {
                super.doCopy(content);
            }

            @JavascriptInterface
            public void lockTouchEvent() {
            }

            @JavascriptInterface
            public void releaseTouchEvent() {
            }

            @JavascriptInterface
            public void cancelBackDialog() {
                showBackDialog = false;
            }

            @JavascriptInterface
            public void showBackDialog(String content) {
                showBackDialog = true;
                // A null or empty text falls back to the default back-dialog string resource.
                backDialogContent = TextUtils.isEmpty(content) ? AppUtils.getStringRes(R.string.browser_backdialog_content)
                        : content;
            }
        }, bridgeName);
        // Every download request is handed to onDownloadStart.
        webView.getWebView().setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> onDownloadStart(url, userAgent, contentDisposition, mimeType, contentLength));
        webView.getWebView().setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                super.shouldOverrideUrlLoading(view, url);
                if (url.startsWith("tel:")) {
                    AppUtils.dialPhone(PopBrowserActivity.this, url.substring("tel:".length()));
                    return true;
                } else if (url.startsWith("sms:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The address is the URL with "sms:" removed; for example, "sms:12345" gives
                    // the address 12345.
                    intent.putExtra("address", url.replace("sms:", ""));
                    intent.setType("vnd.android-dir/mms-sms");
                    startActivity(intent);
                    return true;
                } else {
                    AppConstants.browserActive = true;
                    boolean handled = UrlHandler.handleUrl(PopBrowserActivity.this, url, new CallBackInterface() {
                        @Override
                        public Object callBack(Object object) {
                            // Results from UrlHandler: a string ending in close_popBrower finishes
                            // the browser, one ending in book_add_success calls the page's
                            // judgeBookShelf(1), and any other string is opened as a URL. A null
                            // result refreshes the current page.
                            if (object != null) {
                                String string = String.valueOf(object);
                                if (string.endsWith("close_popBrower")) {
                                    finishBrowser();
                                } else if (string.endsWith("book_add_success")) {
                                    webView.getWebView().loadUrl("javascript:judgeBookShelf(1)");
                                } else {
                                    openUrl(string);
                                }
                            } else {
                                refresh();
                            }
                            return null;
                        }
                    });
                    if (!handled) {
                        if (UrlUtil.isSafeUrl(url)) {
                            // With absolute false, loadPage drops a URL that has no scheme instead
                            // of prefixing the base address.
                            loadPage(url, false);
                        } else {
                            try {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                Uri content_url = Uri.parse(url);
                                intent.setData(content_url);
                                // The activity is started only when some app resolves the intent;
                                // parse or start failures are only printed.
                                if (IntentUtils.isResolvable(intent)) {
                                    startActivity(intent);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    return true;
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                AppUtils.logWithDefaultLevel("loadUrl", "onPageStarted: " + url);
                // Clears the flags set by the previous page so the verification wait and the back
                // dialog do not carry over to the new page.
                isVerifyPending = false;

                super.onPageStarted(view, url, favicon);
                // The old check is removed first, so only one timeout check is pending per load
                // and it restarts on each page start.
                handler.removeCallbacks(timeoutChecker);
                handler.postDelayed(timeoutChecker, timeoutMillis);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
                isPageLoading = true;
                showBackDialog = false;
            }

            @Override
            public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                // Re-sends the form data without asking whenever a POST page is reloaded.
                resend.sendToTarget();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error cancels the load. The handler parameter here shadows the
                // activity's Handler field.
                handler.cancel();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                AppUtils.logWithDefaultLevel("loadUrl", "onPageFinished: " + url);
                navigating = false;
                progressBar.startAnimation(fadeOutAnimation);
                // For example, with homeStep 2: step 2 hides the menu, and step 3 shows the close
                // text only when showMenu is false.
                if (step <= homeStep) {
                    toolbarMenu.setVisibility(View.GONE);
                } else if (!showMenu) {
                    toolbarMenu.setVisibility(View.VISIBLE);
                } else {
                    toolbarMenu.setVisibility(View.GONE);
                }
                if (AppUtils.containsUrlScheme(url)) {
                    currentUrl = url;
                }
                // The title comes from the page itself, passed through AppUtils.localizeErrorPage.
                toolbar.setTitleText(AppUtils.localizeErrorPage(view.getTitle()));
                isPageLoading = false;

                // webView is null after onDestroy, so the steps below are skipped for late
                // callbacks.
                if (webView == null) return;
                // 首页空白页处理
                if (!TextUtils.isEmpty(url)) {
                    // When the bundled default page finishes, the real address is opened.
                    // loadCurrentUrl also cancels the 500 ms fallback timer.
                    if (url.equals("file:///android_asset/pages/default_page.html")) {
                        loadCurrentUrl();
                    }
                }

                webView.finishLoading();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any load error replaces the view with the bundled error page. On the back path
                // that page leads to the browser closing.
                navigating = false;
                progressBar.startAnimation(fadeOutAnimation);

                if (webView == null) return;
                webView.getWebView().loadUrl("file:///android_asset/pages/error_page.html");
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                AppUtils.logWithDefaultLevel("doUpdateVisitedHistory", url);

                // Reloads and updates caused by refresh or goBack are not counted. For example, at
                // launch the default page makes step 1 and homeStep 2, the target page makes step
                // 2, and one further link makes step 3, which lets the close menu show.
                if (!navigating && !isReload) {
                    step++;

                    if ("file:///android_asset/pages/default_page.html".equalsIgnoreCase(url)) {
                        homeStep = 2;
                    }

                    AppUtils.logWithDefaultLevel("PopBrowserActivity", "step = " + step);
                    super.doUpdateVisitedHistory(view, url, isReload);
                }
            }
        });
        webView.getWebView().setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The bar follows the WebView's 0 to 100 progress; onPageStarted reset it to 0.
                progressBar.setProgress(newProgress);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Alerts are only logged. Cancelling the result lets the script continue, and
                // returning true keeps the WebView from showing its own dialog.
                Log.i("PopBrowserActivity", message);
                result.cancel();
                return true;
            }
        });

        // 默认页未在 500ms 内加载完成时直接打开目标地址
        handler.postDelayed(homeTimeoutTask, 500l);
    }

    private void onDownloadStart(String downloadUrl, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // Only downloads with a positive length that AppInstallUtil recognises as an APK address
        // are posted on AppEventBus. Unknown lengths, which WebView reports as -1, are ignored.
        if (contentLength > 0) {
            if (AppInstallUtil.isApkUrl(this, downloadUrl)) {
                AppEventBus.getInstance().post(downloadUrl);
            }
        }
    }

    private Runnable homeTimeoutTask = this::onHomeTimeout;

    private void loadCurrentUrl() {
        handler.removeCallbacks(homeTimeoutTask);
        // A login check starts when the user is logged out. It has no callback, so the page opens
        // whatever its result.
        if (!ApplicationData.instance.getUserManager().isLoggedIn()) {
            new UserService().checkLoginState((Activity) this, (LoginCallback) null);
        }
        openUrl(currentUrl);
    }

    private void onHomeTimeout() {
        loadCurrentUrl();
    }

    /**
     * Absolute loading means an address without a scheme gets AppUtils.getBaseAddress() as its
     * prefix.
     */
    public void openUrl(String url) {
        loadPage(url, true);
    }

    public void loadPage(String url, boolean absolute) {
        // The two bundled pages skip host rewriting and the cookie check. Any other address is
        // rewritten by the host resolver, and cookies are synced when the cookie for it lacks a
        // session id or the lookup throws.
        if (!"file:///android_asset/pages/default_page.html".equals(url)
                && !"file:///android_asset/pages/error_page.html".equals(url)) {
            url = ApplicationData.instance.getHostResolver().rewriteUrl(url);
            try {
                String cookie = CookieManager.getInstance().getCookie(url);
                if (TextUtils.isEmpty(cookie) || !cookie.contains("sessionid=")) {
                    TDWebView.syncCookies();
                }
            } catch (Exception e) {
                TDWebView.syncCookies();
            }
        }

        // An empty URL shows the error page. That bundled address skips the branch above and
        // passes this check, so the call cannot recurse.
        if (TextUtils.isEmpty(url)) {
            openUrl("file:///android_asset/pages/error_page.html");
            return;
        }

        // For example, "/book/1" opened through openUrl becomes the base address followed by
        // "/book/1", while the same string from shouldOverrideUrlLoading is dropped.
        if (!AppUtils.isUrlStartsWithScheme(url)) {
            if (absolute) {
                url = AppUtils.getBaseAddress() + url;
            } else {
                return;
            }
        }
        if (webView == null) return;
        if (isPaySuccessUrl(url)) {
            EventBus.getDefault().post("event_update_refresh_pensoncenter");
        }
        // The extra headers are built from currentUrl, not from the address being loaded.
        webView.getWebView().loadUrl(url, CookieHelper.getHeaders(currentUrl));
    }

    private boolean isPaySuccessUrl(String url) {
        // find() searches anywhere in the URL. A match needs http followed later by
        // android/pay/paySuccess/ and then orderid, or http followed later by
        // android/recharge/alipay/success.
        String regex = "(http.*android/pay/paySuccess/.*orderid)|(http.*android/recharge/alipay/success.*)";
        Pattern pattern = Pattern.compile(regex);
        Matcher m = pattern.matcher(url);
        return m.find();
    }

    public void refresh() {
        if (webView == null) return;
        // A currentUrl carrying the query marker _refresh=0 is never reloaded; only the pull
        // indicator ends.
        if (currentUrl.contains("&_refresh=0") || currentUrl.contains("?_refresh=0")) {
            webView.finishLoading();
        } else {
            if (AppUtils.getNetworkInfo().isConnectToNetwork()) {
                // Marks the reload as navigation so its history update does not raise step.
                // Offline, the indicator simply ends.
                navigating = true;
                openUrl(currentUrl);
            } else {
                webView.finishLoading();
            }
        }
    }

    private Runnable timeoutChecker = new Runnable() {
        @Override
        public void run() {
            // Fires timeoutMillis after a page start. If progress is still below 100, it only ends
            // the refresh indicator on the UI thread and does not stop the load.
            if (null != webView && null != webView.getWebView() && webView.getWebView().getProgress() < 100) {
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
    };

    private void stopLoading2() {
        webView.getWebView().stopLoading();
    }

    private void onBackAction() {
        // Checks run in priority order: pending verification, error page, a load in progress, and
        // finally history. In the wait dialog, a null or false result clears the flag and runs the
        // back action again, which then takes the normal path; true keeps waiting.
        if (isVerifyPending)// 如果正在发送验证码，无法停止发送
        {
            AppDialogUtil.showConfirmDialog(PopBrowserActivity.this, "验证码下发中，请耐心等待......", "重选金额", "继续等待", new CallBackInterface() {
                @Override
                public Object callBack(Object object) {
                    if (object == null || !(Boolean) object) {
                        isVerifyPending = false;
                        onBackAction();
                    }
                    return null;
                }
            });
        } else {
            if ("file:///android_asset/pages/error_page.html".equals(currentUrl)) {
                closeActivity();
                return;
            }
            // The first back press during a load only stops it; the next press navigates.
            if (isPageLoading) {
                stopLoading2();
                isPageLoading = false;
            } else {
                if (webView.getWebView() != null && webView.getWebView().canGoBack()) {
                    String url = webView.getWebView().getUrl();
                    // A current URL containing rtntag=1 ends the browser directly instead of
                    // stepping back through history.
                    if (url != null && url.indexOf("rtntag=1") != -1) {
                        finishBrowser();
                    } else if ("file:///android_asset/pages/error_page.html".equals(url)) {
                        finishBrowser();
                    } else {
                        goBack();
                    }
                } else {
                    closeActivity();
                }
            }
        }
    }

    private void goBack() {
        navigating = true;
        // On confirm, the flag is cleared and goBack runs again, which then takes the history
        // path. Cancel leaves both the flag and the page in place.
        if (showBackDialog) {
            AppDialogUtil.showConfirmDialog(this, backDialogContent, "取消", "确认", new CallBackInterface() {
                @Override
                public Object callBack(Object object) {
                    boolean confirm = (boolean) object;
                    if (confirm) {
                        showBackDialog = false;
                        goBack();
                    }
                    return null;
                }
            });
        } else {
            // Takes a snapshot of the history and logs each entry. The walk back then starts at
            // the current index.
            backForwardList = webView.getWebView().copyBackForwardList();
            for (int i = 0; i < backForwardList.getSize(); ++i) {
                AppUtils.logWithDefaultLevel("PopBrowserActivity", "url_" + i + " = " + backForwardList.getItemAtIndex(i).getUrl());
            }
            goBackInHistory(backForwardList.getCurrentIndex());
        }
    }

    private void goBackInHistory(int currentIndex) {
        // step drops once per call, but the two skip branches that add it back leave it unchanged.
        // For example, history [default, A, error, B] at index 3 skips the error page and calls
        // goBackOrForward(-2) to reach A with step one lower. If the previous entry is the default
        // page, the activity closes instead.
        if (step > defaultStep) {
            step--;
        }
        if (currentIndex > 0) {
            String url = backForwardList.getItemAtIndex(currentIndex - 1).getUrl();
            if (url.equalsIgnoreCase("file:///android_asset/pages/default_page.html")) {
                closeActivity();
            } else if (url.equalsIgnoreCase(currentUrl)) {
                historyOffset -= 1;
                step++;
                goBackInHistory(currentIndex - 1);
            } else if (url.equalsIgnoreCase("file:///android_asset/pages/error_page.html")) {
                historyOffset -= 1;
                step++;
                goBackInHistory(currentIndex - 1);
            } else if (url.contains("&_in_history=0") || url.contains("?_in_history=0")) {
                historyOffset -= 1;
                goBackInHistory(currentIndex - 1);
            } else {
                webView.getWebView().goBackOrForward(historyOffset);
                historyOffset = -1;
            }
        } else {
            closeActivity();
        }
    }

    public void finishBrowser() {
        // Unlike closeActivity, finishBrowser leaves browserActive, the reader screen and the
        // tracking event untouched.
        step = homeStep;
        finish();
    }

    public void closeActivity() {
        step = homeStep;
        navigating = false;
        AppConstants.browserActive = false;

        // When flag 2 was set, the reader's current instance, if there is one, is finished
        // together with this screen.
        if (closeBookOnExit) {
            if (BookActivity.getInstance() != null) {
                BookActivity.getInstance().finish();
            }
        }

        if (isNewUserPage) {
            EventTracker.track("NewUserPage_back");
        }

        finish();
    }

    @Override
    public void onClickBack(// 返回键
                            View view) {
        onBackAction();
    }

    @Override
    public void onBackPressed() {
        onBackAction();
    }

    @Subscribe
    public void onEventMainThread(String event) {
        if (TextUtils.equals("event_pop_browser_refresh", event)) {
            refresh();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The event is posted on every resume, including the first one after onCreate.
        EventBus.getDefault().post("event_share_closspd");
    }

    @Override
    public void shareFinish(int result) {
        // Hands the share result to the page's shareFinish function as an integer literal.
        webView.getWebView().loadUrl("javascript:shareFinish(" + result + ");");
    }

    @Override
    public void evaluate(String script) {
        // loadUrl runs the script only when it is a "javascript:" URL; any other string navigates
        // the view.
        webView.getWebView().loadUrl(script);
    }

    /**
     * Registered in callbackMap by showRewardRecharge. Invoking it refreshes the current page.
     */
    private CallBackInterface callBackInterface = new CallBackInterface() {
        public Object callBack(Object object) {
            refresh();
            return null;
        }

        ;
    };
}
