/*
 * Shows a web page inside a full-screen dialog over an activity, with a close button in its
 * toolbar. The constructor inflates the views, shows the dialog, then posts the first page and
 * installs the WebView clients. The first URL's query part is sent as a POST body. Later link
 * clicks go through loadUrl3, which rewrites the host, syncs cookies when no session cookie is
 * found and adds headers. The WebView callbacks and the back handling share the loading and
 * reloading flags and historyCount, so that back steps through pages the user navigated before the
 * dialog closes.
 */
package com.tallatix.android.view.browser;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.model.NetworkInfo;
import com.tallatix.android.network.cookie.CookieHelper;
import com.tallatix.android.view.browser.customControls.PageListener;
import com.tallatix.android.view.browser.customControls.TDWebView;
import com.tallatix.android.view.customControls.TDToolbarView;
import com.tallatix.android.view.dialog.MessageDialog;
import com.tallatix.xiangcunread.R;

import org.apache.http.util.EncodingUtils;

public class PopBrowser {
    public static final String URL_EXTRA = "rdourl";
    public static final String TITLE_EXTRA = "rdotitle";

    private Button closeButton;
    private TDToolbarView toolbar;
    private TextView menuButton;
    private FrameLayout webContainer;
    private TDWebView webView;
    private Activity activity;
    /**
     * Constructor address, possibly with a query part that is posted as the body; reload falls
     * back to it while the WebView has no URL yet.
     */
    private String url = "";
    private String title = "";
    private View rootView;

    private Dialog dialog;
    /**
     * When true, close() also finishes the host activity.
     */
    private boolean finishOnClose;

    /**
     * True from onPageStarted to onPageFinished; back then stops the load instead of navigating,
     * and pull refresh is ignored.
     */
    private boolean loading;
    private final int startCount = 0;
    private final int endCount = 0; // 此处暂无作用
    /**
     * History entries added by navigation, not counting reloads or back steps; back steps only
     * while it is above zero.
     */
    private int historyCount = 0;
    /**
     * Set before a reload or goBack so the history update they cause is not counted; cleared when
     * a page finishes or fails.
     */
    boolean reloading = false;
    /**
     * Last finished URL other than the error page; reload returns to it and it picks the headers
     * for every load.
     */
    private String currentUrl = "";

    public PopBrowser(Activity activity, String url) {
        this.activity = activity;
        setUrl(url);
        initViews();
        showDialog();
        setupWebView();
    }

    private void setUrl(String url) {
        this.url = url;
    }

    private void initViews() {
        // Inflated with no parent so it can become the dialog's whole content view.
        rootView = View.inflate(activity, R.layout.popbrowser_activity, null);

        toolbar = (TDToolbarView) rootView.findViewById(R.id.toolbar);
        menuButton = (TextView) rootView.findViewById(R.id.toolbar_menu);
        toolbar.setTitleText(title);

        webContainer = (FrameLayout) rootView.findViewById(R.id.pop_browser_webview_fl);
        // Built with the application context, and sized to fill the container (-1 is
        // MATCH_PARENT).
        webView = new TDWebView(activity.getApplicationContext());
        FrameLayout.LayoutParams webParm = new FrameLayout.LayoutParams(-1, -1);
        webContainer.addView(webView, webParm);

        menuButton.setText("关闭");
        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

    }

    private void showDialog() {
        dialog = new Dialog(activity, R.style.dialog_full_title);
        dialog.getWindow().setWindowAnimations(R.style.PopuAnimationDown);
        dialog.setContentView(rootView);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                // Back is consumed on both down and up but handled only on ACTION_UP, so one press
                // runs handleBack once.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        handleBack();
                    }
                    return true;
                }
                return false;
            }
        });

        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    private void setupWebView() {
        // "?"之前为地址，之后为post参数
        int index = url.indexOf("?");
        String newUrl = index < 0 ? url : url.substring(0, index);
        int length = url.length();
        final String postData = index < 0 ? "" : url.substring(index + 1, length);
        ((WebView) webView.getWebView()).postUrl(newUrl, EncodingUtils.getBytes(postData, "utf-8"));

        webView.setPageListener(new PageListener() {
            @Override
            public void onRefresh() {
                // Skipping refresh during a load avoids starting a second load on top of it.
                if (!loading) {
                    PopBrowser.this.reload();
                }
            }

            @Override
            public void onPrepare() {
            }
        });

        ((WebView) webView.getWebView()).setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any URL starting with "tel" opens the dialer.
                if (url.startsWith("tel")) {
                    // Drops the first four characters, the length of "tel:".
                    AppUtils.dialPhone(activity, url.substring("tel:".length()));
                    return true;
                }

                if (url.startsWith("sms:")) {
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                    // The text after "sms:" becomes the recipient address of a view intent typed
                    // for the messaging app.
                    sendIntent.putExtra("address", url.replace("sms:", ""));
                    sendIntent.setType("vnd.android-dir/mms-sms");
                    activity.startActivity(sendIntent);
                    return true;
                }

                // All other links load in this same WebView through loadUrl3, so they get the
                // rewritten host and headers and never leave the dialog.
                loadUrl3(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                AppUtils.logWithDefaultLevel("wb", "RdoBrowser:" + url);
                super.onPageStarted(view, url, favicon);
                ((ProgressBar) rootView.findViewById(R.id.pop_browser_layout_pb)).setVisibility(View.VISIBLE);
                loading = true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                reloading = false;
                ((ProgressBar) rootView.findViewById(R.id.pop_browser_layout_pb)).setVisibility(View.INVISIBLE);
                webView.finishLoading();

                // Keeping the error page out of currentUrl means reload after a failure returns to
                // the last real page.
                if (!"file:///android_asset/pages/error_page.html".equals(url)) {
                    currentUrl = url;
                }
                loading = false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Clearing the flag here keeps a failed reload from leaving it set for the next
                // navigation.
                reloading = false;
                ((WebView) webView.getWebView()).loadUrl("file:///android_asset/pages/error_page.html");
                showNetworkError();
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                // Reloads and back steps set reloading first, so only new navigations raise the
                // count.
                if (!reloading) {
                    historyCount++;
                }
            }

            @Override
            public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                // Form re-posts are always resent without asking the user.
                resend.sendToTarget();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL certificate error cancels the load.
                handler.cancel();
            }

        });
        ((WebView) webView.getWebView()).setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Alerts are only logged; cancelling and returning true stops the WebView from
                // showing its own dialog.
                Log.i("RdoBrowser", message);
                result.cancel();
                return true;
            }

        });
    }

    /**
     * For all pages but the two bundled ones, rewrites the host through the app's resolver, then
     * syncs cookies if the cookie string for the rewritten URL lacks "sessionid=" or reading it
     * throws. Headers are built from currentUrl, the page being left, not from the new URL.
     */
    private void loadUrl3(String newUrl) {
        String ckStr = "";
        if (!"file:///android_asset/pages/default_page.html".equals(newUrl) && !"file:///android_asset/pages/error_page.html".equals(newUrl)) {
            newUrl = ApplicationData.instance.getHostResolver().rewriteUrl(newUrl);
            try {
                ckStr = CookieManager.getInstance().getCookie(newUrl);
                // Empty or missing session cookie: push the app's cookies into the WebView before
                // loading.
                if (TextUtils.isEmpty(ckStr) || !ckStr.contains("sessionid=")) {
                    TDWebView.syncCookies();
                }
            } catch (Exception e) {
                TDWebView.syncCookies();
            }
        }

        NetworkInfo networkInfo = AppUtils.getNetworkInfo();
        // Behind a proxy, empty credentials are stored for the proxy host before the load.
        if (networkInfo.isProxy()) {
            ((WebView) webView.getWebView()).setHttpAuthUsernamePassword(networkInfo.getProxyHost(), "", "", "");
        }
        ((WebView) webView.getWebView()).loadUrl(newUrl, CookieHelper.getHeaders(currentUrl));
    }

    /**
     * With no network it ends the refresh state and shows the error dialog. If the WebView has
     * never committed a URL, it re-posts the constructor URL as setupWebView does. Otherwise it
     * reloads currentUrl with the host rewritten.
     */
    public void reload() {
        NetworkInfo networkInfo = AppUtils.getNetworkInfo();
        if (networkInfo.isConnectToNetwork()) {
            String loadedUrl = ((WebView) webView.getWebView()).getUrl();
            // A null URL means no page has loaded yet, so there is no currentUrl to go back to.
            if (loadedUrl == null) {
                // "?"之前为地址，之后为post参数
                int index = url.indexOf("?");
                String newUrl = index < 0 ? url : url.substring(0, index);
                int length = url.length();
                final String postData = index < 0 ? "" : url.substring(index + 1, length);
                ((WebView) webView.getWebView()).postUrl(newUrl, EncodingUtils.getBytes(postData, "utf-8"));

            } else {
                // Marks this load as a reload so doUpdateVisitedHistory does not count it.
                reloading = true;
                ((WebView) webView.getWebView()).loadUrl(ApplicationData.instance.getHostResolver().rewriteUrl(currentUrl), CookieHelper.getHeaders(currentUrl));
            }

        } else {
            webView.finishLoading();
            showNetworkError();
        }
    }

    private void showNetworkError() {
        // Any exception while building or showing the message dialog is printed and swallowed.
        try {
            final MessageDialog messageDialog = new MessageDialog(activity);
            messageDialog.setTitle(R.string.network_error);
            messageDialog.setMessage(R.string.network_title);
            messageDialog.setPositiveButton(R.string.setting, new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Settings dismisses the message and opens the wireless settings, leaving the
                    // browser open for a later retry.
                    messageDialog.cancel();
                    AppUtils.openWirelessSettings(activity);
                }
            });
            messageDialog.setNegativeButton(R.string.cancel, new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Cancel closes the whole browser, not just the message.
                    close();
                    messageDialog.cancel();
                }
            });
            messageDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                    // Back only dismisses the message and leaves the browser open.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        arg0.cancel();
                        return true;
                    }
                    return false;

                }
            });
            messageDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A page still loading is stopped first. Otherwise back steps only while the WebView can go
     * back and historyCount is above zero, and closes the dialog otherwise. E.g. with historyCount
     * 2 and history to go back to, two presses step back to 0 and a third closes.
     */
    private void handleBack() {
        if (loading) {
            stopLoading3();
        } else {
            if (webView.getWebView() != null && ((WebView) webView.getWebView()).canGoBack() && historyCount > 0) {
                if (historyCount > 0)
                    historyCount--;
                // Marks the back step so its history update is not counted as a new navigation.
                reloading = true;
                ((WebView) webView.getWebView()).goBack();
            } else {
                close();
            }
        }
    }

    private void stopLoading3() {
        ((WebView) webView.getWebView()).stopLoading();
    }

    /**
     * Like close(), but never finishes the activity or destroys the web view.
     */
    public void dismiss() {
        historyCount = 0;
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
    }

    /**
     * Tears down only while the dialog is showing, so a second call does nothing. The dialog is
     * cancelled, loading stopped, and the WebView detached and destroyed, so this instance cannot
     * be shown again.
     */
    public void close() {
        historyCount = 0;
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
            stopLoading3();
            // The view is detached from its container before it is destroyed.
            webContainer.removeView(webView);
            ((WebView) webView.getWebView()).destroy();
            if (finishOnClose) {
                activity.finish();
            }
        }
    }
}
