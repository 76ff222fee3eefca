package com.tallatix.android.view.account;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.FileUtil;
import com.tallatix.android.common.util.NetworkUtil;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.common.util.UriPathUtil;
import com.tallatix.android.font.AppPaths;
import com.tallatix.android.model.UserInfo;
import com.tallatix.android.model.json.UserInfoModel;
import com.tallatix.android.network.client.ClientInfo;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.customControls.TDStatusView;
import com.tallatix.android.view.customControls.TDToolbarView;
import com.tallatix.xiangcunread.R;

import java.io.File;

public class FeedBackTXActivity extends BaseActivity {
    /**
     * The scheme and host of this address define which links isFeedbackUrl treats as part of the
     * feedback page.
     */
    private static final String URL = "https://support.qq.com/product/PRODUCT_ID?d-wx-push=1";
    /**
     * Avatar sent by getPostData when no cached user image is found.
     */
    private static final String DEFAULT_AVATAR = "http://media.example/2018/09/06/9/2/" +
            "c/b/92cbaea60cf644f3b83501c967047c6c.png";
    private WebView mWebView;
    private TDToolbarView mToolbarView;
    private TDStatusView mStatusView;
    private UserInfo mUserInfo;
    /**
     * Counts finished page loads; onPageFinished hides the status view early only from the second
     * one on.
     */
    private int postCount;
    /**
     * Raw type, because it holds either a ValueCallback<Uri[]> from onShowFileChooser or a
     * ValueCallback<Uri> from openFileChooser; null means no pick is pending.
     */
    private ValueCallback mUploadMessage;
    /**
     * Request code that onActivityResult uses to tell file picks apart from other results.
     */
    private final static int FILE_CHOOSER_RESULT_CODE = 1487;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_tx);
        initDate();
        initView();
        initWebView();
        PrefUtil.put(PrefUtil.userKey("task_feed_back "), true);
    }

    private void initDate() {
        mUserInfo = ApplicationData.instance.getUserManager().getUserInfo();
    }

    private void initView() {
        mToolbarView = findViewById(R.id.toolbar);
        mStatusView = findViewById(R.id.status_view);
        mStatusView.setStatus(48);
        // Hides the status view after 1 second even if pages are still loading; onPageFinished may
        // cancel this and hide it sooner.
        mStatusView.postDelayed(hideStatusView, 1000);
        mToolbarView.setCloseVisibility(View.GONE);
        mToolbarView.setOnClickListener(view -> finish());
    }

    private void initWebView() {
        mWebView = findViewById(R.id.webView);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The super result is ignored; this method decides alone whether the WebView loads
                // the URL.
                super.shouldOverrideUrlLoading(view, url);
                if (url == null) {
                    return false;
                }
                // Only the weixin branch is guarded; if no app can take the intent, false hands
                // the URL back to the WebView.
                try {
                    if (url.startsWith("weixin://")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        view.getContext().startActivity(intent);
                        return true;
                    }
                } catch (Exception e) {
                    return false;
                }
                // Feedback-page links are re-POSTed so the page gets the user data again;
                // returning true stops the WebView's own GET of the same URL.
                if (isFeedbackUrl(url)) {
                    postUrl(url);
                } else {
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                // Form posts are resent without asking the user, so reloads of the POSTed page go
                // through.
                resend.sendToTarget();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load rather than going on.
                handler.cancel();
            }

            @Override
            public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                super.onPageStarted(webView, s, bitmap);
            }

            @Override
            public void onPageFinished(WebView webView, String s) {
                super.onPageFinished(webView, s);
                postCount++;
                if (mStatusView.getVisibility() == View.VISIBLE && postCount > 1) {
                    // Removes the delayed hide so it does not run again after the view is already
                    // gone.
                    mStatusView.removeCallbacks(hideStatusView);
                    mStatusView.setVisibility(View.GONE);
                }
            }
        });

        mWebView.setWebChromeClient(new FileChooserClient());

        postUrl(URL);

    }

    private void postUrl(String url) {
        mWebView.postUrl(url, getPostData());
    }

    /**
     * Compares only scheme and host, ignoring case, so any path or query on the same host matches.
     * A target with no scheme or host never matches, because equalsIgnoreCase(null) is false.
     */
    private static boolean isFeedbackUrl(String url) {
        Uri base = Uri.parse(URL);
        Uri target = Uri.parse(url);
        return base.getScheme() != null && base.getScheme().equalsIgnoreCase(target.getScheme())
                && base.getHost() != null && base.getHost().equalsIgnoreCase(target.getHost());
    }

    private byte[] getPostData() {
        //用户信息
        String nickName = "default";
        String openID = "default";
        String imageUrl = DEFAULT_AVATAR;
        // Cached user model; its image replaces the default avatar only when it is non-empty.
        UserInfoModel model = (UserInfoModel) FileUtil.readObject(AppPaths.DATA_PATH, "user_info_tag", UserInfoModel.class);
        // With no logged-in user, nickname and openid stay "default".
        if (mUserInfo != null) {
            nickName = mUserInfo.getNickname();
            openID = mUserInfo.getUsername();
        }

        if (model != null && !TextUtils.isEmpty(model.getUserImage())) {
            imageUrl = model.getUserImage();
        }

        //运营商网络类型
        String clientInfo = ClientInfo.getInfo();
        int type = NetworkUtil.getNetworkType();
        String netType = NetworkUtil.getNetworkTypeName(type);

        // Builds a form-encoded body with each value passed through Uri.encode. For example,
        // network name N and type 3 give netType "N ---type:3" before encoding; clientVersion is a
        // fixed literal and is not encoded.
        StringBuilder sb = new StringBuilder();
        sb.append("nickname=").append(Uri.encode(nickName))
                .append("&avatar=").append(Uri.encode(imageUrl))
                .append("&openid=").append(Uri.encode(openID))
                .append("&clientInfo=").append(Uri.encode(clientInfo))
                .append("&netType=").append(Uri.encode(netType + " ---type:" + type))
                .append("&clientVersion=").append("5.75")
                .append("&customInfo=").append(Uri.encode("(" + getString(R.string.channelsNo)
                        + " | " + NetworkUtil.getNetworkDescription(this)
                        + " | " + AppUtils.getAppPhoneNumber()
                        + ")"));

        return sb.toString().getBytes();
    }

    private final Runnable hideStatusView = () -> mStatusView.setVisibility(View.GONE);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled picks and paths that cannot be resolved still answer the callback with null,
        // so the WebView is not left waiting for a result.
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            if (null == mUploadMessage) {
                return;
            }
            Uri uri = intent != null && resultCode == RESULT_OK ? intent.getData()
                    : null;
            if (uri == null){
                mUploadMessage.onReceiveValue(null);
                mUploadMessage = null;
                return;
            }
            String fileValues = UriPathUtil.getPath(this, uri);
            if (TextUtils.isEmpty(fileValues)) {
                mUploadMessage.onReceiveValue(null);
                mUploadMessage = null;
                return;
            }
            Uri fileUri = Uri.fromFile(new File(fileValues));

            // From Lollipop on, the stored callback came from onShowFileChooser and expects an
            // array; before that, it expects a single Uri.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mUploadMessage.onReceiveValue(new Uri[]{fileUri});
            } else {
                mUploadMessage.onReceiveValue(fileUri);
            }
            mUploadMessage = null;
        }
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            // After stepping back, the close button is shown only if more web history remains.
            if (mWebView.canGoBack()) {
                mToolbarView.setCloseVisibility(View.VISIBLE);
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Each chooser entry first answers any earlier pending callback with null, then stores the new
     * one. It starts a GET_CONTENT chooser whose result comes back through onActivityResult.
     */
    public class FileChooserClient extends WebChromeClient {
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(null);
            }
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(Intent.createChooser(i, "File Chooser"), FILE_CHOOSER_RESULT_CODE);
        }

        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(null);
            }
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType(TextUtils.isEmpty(acceptType) ? "*/*" : acceptType);
            startActivityForResult(Intent.createChooser(i, "File Chooser"), FILE_CHOOSER_RESULT_CODE);
        }

        /**
         * The capture argument is ignored; only the accept type narrows the chooser.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(null);
            }
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType(TextUtils.isEmpty(acceptType) ? "*/*" : acceptType);
            startActivityForResult(Intent.createChooser(i, "File Chooser"), FILE_CHOOSER_RESULT_CODE);
        }

        @Override
        @SuppressLint("NewApi")
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(null);
            }
            mUploadMessage = filePathCallback;

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Only the first accepted MIME type is used. With no types given, any file may be
            // picked.
            if (fileChooserParams != null && fileChooserParams.getAcceptTypes() != null && fileChooserParams.getAcceptTypes().length > 0) {
                intent.setType(fileChooserParams.getAcceptTypes()[0]);
            } else {
                intent.setType("*/*");
            }
            startActivityForResult(Intent.createChooser(intent, "File Chooser"), FILE_CHOOSER_RESULT_CODE);
            // True tells the WebView that the callback will be answered later in onActivityResult.
            return true;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Every JavaScript alert is dismissed without being shown; true marks it as handled.
            result.cancel();
            return true;
        }
    }

}
