/*
 * Two callbacks a pull-to-refresh view notifies; TDWebView passes one through setPageListener.
 */
package com.tallatix.android.view.browser.customControls;

/**
 * 下拉刷新的回调：onPrepare 在手指按下可下拉时（或代码触发刷新时）调用，onRefresh 在松手触发刷新时调用。
 */
public interface PageListener {

    void onPrepare();

    void onRefresh();
}
