/*
 * Passes each call to ComponentHelper.ExposureTracker and adds no state of its own. Pages are
 * registered by activity alone or by activity and fragment. Before scrolling is reported, a prefix
 * is reset and seeded with its first screen. Later scroll positions are then tracked against the
 * same prefix. Several methods are different names for the same delegate call.
 */
package com.tallatix.android.component.analytics.tracker.events;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.component.search.ComponentHelper;

/**
 * 页面曝光统计：注册的页面滚动时，看到的每一屏按 "前缀 + 屏序号" 上报一次展示事件。
 * 记录与上报由 ComponentHelper.ExposureTracker 完成。
 */
public enum ExposureTracker {
    INSTANCE;

    public void register(Activity activity) {
        // A null fragment registers the activity itself as the page.
        ComponentHelper.ExposureTracker.register(activity, null);
    }

    public void unregister(Activity activity) {
        ComponentHelper.ExposureTracker.unregister(activity, null);
    }

    public void bind(Activity activity, Fragment fragment) {
        // Registers a fragment as its own page within the activity.
        ComponentHelper.ExposureTracker.register(activity, fragment);
    }

    public void unbind(Activity activity, Fragment fragment) {
        ComponentHelper.ExposureTracker.unregister(activity, fragment);
    }

    /**
     * 页面的标识
     */
    public String keyFor(Activity activity, Fragment fragment) {
        return ComponentHelper.ExposureTracker.getPage(activity, fragment);
    }

    /**
     * 排行榜的曝光事件前缀
     */
    public String keyFor(int rankingType) {
        // For example, type 3 gives "rankinglist_3_display_", and the screen index is appended to
        // it.
        return "rankinglist_" + rankingType + "_display_";
    }

    /**
     * 页面滚动到 scrollY
     */
    public void track(int scrollY, String page, String prefix) {
        ComponentHelper.ExposureTracker.onScroll(scrollY, page, prefix);
    }

    /**
     * 重新开始统计并上报第一屏
     */
    public void track(String prefix) {
        // Same as startExposure.
        startExposure(prefix);
    }

    public void startExposure(String prefix) {
        // The reset comes first, so screen 0 is reported again when tracking restarts under a
        // prefix that was used before.
        ComponentHelper.ExposureTracker.reset(prefix);
        // Uses offset 0 and the full screen height as the visible height for the first screen.
        ComponentHelper.ExposureTracker.trackExposure(0, AppUtils.getScreenHeight(), prefix);
    }

    public void resetExposure(String prefix) {
        ComponentHelper.ExposureTracker.reset(prefix);
    }

    public void onScroll(int scrollY, int visibleHeight, String prefix) {
        // onScroll and trackScroll make the identical call.
        ComponentHelper.ExposureTracker.trackExposure(scrollY, visibleHeight, prefix);
    }

    public void trackScroll(int scrollY, int visibleHeight, String prefix) {
        ComponentHelper.ExposureTracker.trackExposure(scrollY, visibleHeight, prefix);
    }

    public int getVisibleBottom(Activity activity) {
        // getVisibleBottom and getViewportHeight return the same value.
        return ComponentHelper.ExposureTracker.getVisibleHeight(activity);
    }

    public int getViewportHeight(Activity activity) {
        return ComponentHelper.ExposureTracker.getVisibleHeight(activity);
    }
}
