/*
 * Pull-to-refresh container whose content is a WebView with JavaScript and DOM storage enabled.
 * Pull readiness comes from the WebView's scroll position. startLoading, finishLoading and
 * setRefreshEnabled map onto the base class's refresh calls. The static methods write or clear the
 * session cookie through CookieManager and flush it. They also clear the cache of every live
 * instance, found through a weakly held registry that the constructors fill.
 */
package com.tallatix.android.view.browser.customControls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.util.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 可下拉刷新的 WebView：下拉或 startLoading 时显示头部，页面加载完后 finishLoading 收起。
 * 静态方法把用户的 session 写入 WebView 的 cookie，或清除 cookie 与缓存。
 */
public class TDWebView extends PullToRefreshBase<WebView> {

    /**
     * 已创建的实例，clearCache 清除它们的缓存
     */
    private static final List<WeakReference<TDWebView>> instances = new ArrayList<>();

    public TDWebView(Context context) {
        super(context);
        // Every constructor registers the instance, so clearCache reaches all views created either
        // way.
        register(this);
    }

    public TDWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        register(this);
    }

    private static synchronized void register(TDWebView view) {
        // Weak references let views be garbage collected; entries that are gone are pruned later
        // in clearCache.
        instances.add(new WeakReference<>(view));
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected WebView createContentView(Context context, AttributeSet attrs) {
        WebView webView = new WebView(context, attrs);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        return webView;
    }

    public WebView getWebView() {
        return getContentView();
    }

    @Override
    protected boolean isReadyForPullStart() {
        // Pull from the start is possible only when the page is scrolled to its very top.
        return getContentView().getScrollY() == 0;
    }

    @Override
    protected boolean isReadyForPullEnd() {
        WebView webView = getContentView();
        // Content height in CSS pixels times the scale gives screen pixels, and floor tolerates
        // fractions. Example: 1000 × 1.5 = 1500, and scrollY 900 + height 600 = 1500 ≥ 1500, so
        // the pull from the end is ready.
        float contentHeight = webView.getContentHeight() * webView.getScale();
        return webView.getScrollY() + webView.getHeight() >= Math.floor(contentHeight);
    }

    public void setPageListener(PageListener listener) {
        setListener(listener);
    }

    /**
     * false 时不再响应下拉，触摸全部交给网页
     */
    public void setRefreshEnabled(boolean enabled) {
        setTouchEnabled(enabled);
    }

    /**
     * 显示刷新头部（不经过下拉）
     */
    public void startLoading() {
        refresh();
    }

    /**
     * 页面加载结束，收起刷新头部
     */
    public void finishLoading() {
        onRefreshComplete();
    }

    /**
     * 把当前用户的 sessionid 写入网页地址的 cookie
     */
    public static void syncCookies() {
        try {
            String sessionId = ApplicationData.instance.getUserManager().getSessionId();
            // Without a session nothing is written, and any existing cookies are left as they are.
            if (TextUtils.isEmpty(sessionId)) {
                return;
            }
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            // The same sessionid cookie is set for both addresses, so pages on either one see the
            // login.
            cookieManager.setCookie(AppUtils.getBaseAddress(), "sessionid=" + sessionId);
            cookieManager.setCookie(AppUtils.getHttpAddress(), "sessionid=" + sessionId);
            flush(cookieManager);
        } catch (Exception e) {
            // Any failure is only printed; callers never see an exception.
            e.printStackTrace();
        }
    }

    /**
     * 登录状态变化后：丢掉旧会话的 cookie，写入新的 sessionid
     */
    public static void refreshLoginState() {
        // Clearing first means a logged-out user ends with no session cookie, because syncCookies
        // then writes nothing.
        clearSessionCookies();
        syncCookies();
    }

    public static void clearSessionCookies() {
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // API 21 and later use the asynchronous removal with no callback; older versions
                // use the synchronous call.
                cookieManager.removeSessionCookies(null);
            } else {
                cookieManager.removeSessionCookie();
            }
            flush(cookieManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 清除所有页面的缓存，下次加载从服务器取
     */
    public static synchronized void clearCache() {
        // Shares the class lock with register, so the registry is not modified while being walked.
        // Collected entries are removed during the walk.
        Iterator<WeakReference<TDWebView>> iterator = instances.iterator();
        while (iterator.hasNext()) {
            TDWebView view = iterator.next().get();
            if (view == null) {
                iterator.remove();
            } else {
                view.getWebView().clearCache(true);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private static void flush(CookieManager cookieManager) {
        // API 21 and later persist through CookieManager.flush; older versions go through
        // CookieSyncManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }
    }
}
