/*
 * Builds a PtrClassicFrameLayout that holds an inner WebView subclass, and passes loading,
 * settings and clients straight through to that WebView. Its scroll and touch events go to a
 * ScrollListener in the form ObservableListView uses. The PtrHandler decides whether a pull may
 * start from the shared touchLocked flag and the WebView's scroll position; the inner view also
 * reads the flag on each touch. A refresh ends only when refreshComplete is called, either by the
 * listener's code or at once when no listener is set.
 */
package com.tallatix.android.view.customControls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.tallatix.android.view.customControls.pulltorefresh.PtrClassicFrameLayout;
import com.tallatix.android.view.customControls.pulltorefresh.PtrFrameLayout;
import com.tallatix.android.view.customControls.pulltorefresh.PtrHandler;

import java.util.Map;

/**
 * A web page that can be pulled down to refresh and that reports its scrolling like
 * ObservableListView. While the page has locked touch (for a slider of its own) it cannot be pulled
 * and keeps its touches from the layouts above.
 */
public class TDRefreshObservableWebViewWrapper extends FrameLayout {
    private final PtrClassicFrameLayout ptrFrame;
    private final ObservableWebView webView;
    private ScrollListener scrollListener;
    private OnRefreshListener onRefreshListener;
    /**
     * Written only by setTouchLocked; read by checkCanDoRefresh and by
     * ObservableWebView.onTouchEvent.
     */
    private boolean touchLocked;

    public TDRefreshObservableWebViewWrapper(Context context) {
        this(context, null);
    }

    public TDRefreshObservableWebViewWrapper(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TDRefreshObservableWebViewWrapper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ptrFrame = new PtrClassicFrameLayout(context);
        webView = new ObservableWebView(context);
        ptrFrame.addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(ptrFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        ptrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull may start only while unlocked and with the page unable to scroll further
                // up; a page scrolled down takes the downward drag as its own scroll instead.
                return !touchLocked && !webView.canScrollVertically(-1);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                if (onRefreshListener != null) {
                    onRefreshListener.onRefresh(frame);
                } else {
                    // With no listener, nothing would ever finish the refresh, so the frame is
                    // told it is complete straight away.
                    frame.refreshComplete();
                }
            }
        });
    }

    public WebView getWebView() {
        return webView;
    }

    public WebSettings getSettings() {
        return webView.getSettings();
    }

    public void setWebViewClient(WebViewClient client) {
        webView.setWebViewClient(client);
    }

    public void setWebChromeClient(WebChromeClient client) {
        webView.setWebChromeClient(client);
    }

    @SuppressLint("JavascriptInterface")
    public void addJavascriptInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        // A null header map falls back to the one-argument loadUrl.
        if (additionalHttpHeaders == null) {
            webView.loadUrl(url);
        } else {
            webView.loadUrl(url, additionalHttpHeaders);
        }
    }

    public void setScrollListener(ScrollListener listener) {
        scrollListener = listener;
    }

    /**
     * Called when a pull is released far enough; the page then loads and calls refreshComplete.
     */
    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    public void refreshComplete() {
        ptrFrame.refreshComplete();
    }

    /**
     * Shows the refreshing header while the caller reloads the page.
     */
    public void showRefreshing() {
        ptrFrame.showRefreshing();
    }

    public void scrollToTop() {
        webView.scrollTo(0, 0);
    }

    public void setTouchLocked(boolean locked) {
        touchLocked = locked;
    }

    private class ObservableWebView extends WebView {
        /**
         * Direction of the last scroll: UP when the offset grew, DOWN when it shrank. It is reset
         * to STOP on each touch down.
         */
        private ObservableListView.ScrollCallback scrollState = ObservableListView.ScrollCallback.STOP;
        /**
         * True from a touch down until the first scroll change reported to the listener, so the
         * listener can tell the first step of a drag.
         */
        private boolean firstScroll;
        private boolean dragging;

        ObservableWebView(Context context) {
            super(context);
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);
            // Equal offsets leave the direction as it was, and the listener is not called for
            // them.
            if (t > oldt) {
                scrollState = ObservableListView.ScrollCallback.UP;
            } else if (t < oldt) {
                scrollState = ObservableListView.ScrollCallback.DOWN;
            }
            if (scrollListener != null && t != oldt) {
                scrollListener.onScrollChanged(t, firstScroll, dragging, scrollState);
                // Cleared only after a call to the listener, so with no listener it stays true
                // until the touch ends.
                firstScroll = false;
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    firstScroll = dragging = true;
                    scrollState = ObservableListView.ScrollCallback.STOP;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    firstScroll = dragging = false;
                    if (scrollListener != null) {
                        scrollListener.onUpOrCancelMotionEvent(scrollState);
                    }
                    break;
                default:
                    break;
            }
            // Repeated on every event of the gesture, because a ViewGroup clears this request when
            // a new gesture starts.
            if (touchLocked && getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            return super.onTouchEvent(event);
        }
    }

    public interface ScrollListener {
        void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging, ObservableListView.ScrollCallback scrollState);

        void onUpOrCancelMotionEvent(ObservableListView.ScrollCallback scrollState);
    }

    public interface OnRefreshListener {
        void onRefresh(PtrFrameLayout frame);
    }
}
