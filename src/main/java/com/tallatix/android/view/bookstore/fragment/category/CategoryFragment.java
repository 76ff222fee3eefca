/*
 * Shows one channel's category web page in a TDWebView and routes links the page opens to a tel:
 * dialer, UrlHandler or a popup browser. loadData or setTabIndex picks the channel. load builds
 * the URL, checks the network, and either loads the page with cookie headers or shows a local
 * error page. loadPending and loadedUrl carry the request across the view being destroyed and
 * rebuilt, so onViewCreated reloads what was showing.
 */
package com.tallatix.android.view.bookstore.fragment.category;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.network.cookie.CookieHelper;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.BaseFragment;
import com.tallatix.android.view.bookstore.TaduNativeInterface;
import com.tallatix.android.view.browser.UrlHandler;
import com.tallatix.android.view.browser.customControls.PageListener;
import com.tallatix.android.view.browser.customControls.TDWebView;

/**
 * 分类页：网页显示某一频道（0 男生，1 女生，2 出版，3 二次元）的分类，点分类由 UrlHandler 打开分类书籍列表。
 */
public class CategoryFragment extends BaseFragment {

    private static final String ARG_TAB_INDEX = "tabIndex";
    private static final String CATEGORY_PATH = "/android/category/?type=";
    /**
     * Local asset shown when offline or when the page load reports an error.
     */
    private static final String ERROR_PAGE = "file:///android_asset/pages/error_page.html";

    private TDWebView webView;
    private int tabIndex;
    /**
     * loadData 在页面视图建好之前调用时，建好后再加载
     */
    private boolean loadPending;
    /**
     * URL last passed to load, used by setTabIndex to skip reloading the same channel; cleared
     * when the view is destroyed.
     */
    private String loadedUrl;

    public static CategoryFragment newInstance(int tabIndex) {
        CategoryFragment fragment = new CategoryFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TAB_INDEX, tabIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            tabIndex = getArguments().getInt(ARG_TAB_INDEX);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getActivity());
        webView = new TDWebView(getActivity());
        root.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        webView.setPageListener(new PageListener() {
            @Override
            public void onPrepare() {
            }

            @Override
            public void onRefresh() {
                // A refresh from the TDWebView reloads the current channel's URL.
                load();
            }
        });
        webView.getWebView().setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // tel: links dial the number after the prefix instead of navigating.
                if (url.startsWith("tel:")) {
                    AppUtils.dialPhone(getActivity(), url.substring("tel:".length()));
                    return true;
                }
                BaseActivity activity = (BaseActivity) getActivity();
                // Links that UrlHandler does not claim open in the popup browser. Returning true
                // in every branch keeps the embedded page from navigating away.
                if (activity != null && !UrlHandler.handleUrl(activity, url, null)) {
                    activity.openPopBrowser(url);
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // webView may already be null if the page finishes after onDestroyView.
                if (webView != null) {
                    webView.finishLoading();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                view.loadUrl(ERROR_PAGE);
                if (webView != null) {
                    webView.finishLoading();
                }
            }
        });
        // Exposes the native bridge to page scripts under the name TaduNative.
        webView.getWebView().addJavascriptInterface(new TaduNativeInterface((BaseActivity) getActivity()) {
        }, "TaduNative");
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (loadPending) {
            load();
        }
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            webView.getWebView().destroy();
            webView = null;
            // If a page had been loaded, the rebuilt view loads it again; a load that is already
            // pending stays pending.
            loadPending |= loadedUrl != null;
            loadedUrl = null;
        }
        super.onDestroyView();
    }

    /**
     * 加载 tabIndex 频道的分类页
     */
    public void loadData(int tabIndex) {
        this.tabIndex = tabIndex;
        // Before onCreateView, or after onDestroyView, there is no web view, so the load is
        // deferred to onViewCreated.
        if (webView == null) {
            loadPending = true;
        } else {
            load();
        }
    }

    /**
     * 切换到该页时调用：频道变了才重新加载
     */
    public void setTabIndex(int tabIndex) {
        // With channel 1 loaded, setTabIndex(1) does nothing and setTabIndex(2) loads type=2.
        if (!buildUrl(tabIndex).equals(loadedUrl)) {
            loadData(tabIndex);
        }
    }

    private String buildUrl(int tabIndex) {
        return AppUtils.toFullUrl(CATEGORY_PATH + tabIndex);
    }

    private void load() {
        loadPending = false;
        // loadedUrl is set before the network check, so an offline attempt also counts as loaded
        // for setTabIndex; a refresh calls load again.
        loadedUrl = buildUrl(tabIndex);
        if (!AppUtils.getNetworkInfo().isConnectToNetwork()) {
            webView.getWebView().loadUrl(ERROR_PAGE);
            webView.finishLoading();
            return;
        }
        // TDWebView.syncCookies runs before the request, which also carries CookieHelper's
        // headers.
        TDWebView.syncCookies();
        webView.getWebView().loadUrl(loadedUrl, CookieHelper.getHeaders());
    }
}
