/*
 * Reports exposure events once per screen or item. Scroll handlers turn a scroll offset into
 * screen numbers, and trackDisplay records each number under a page-and-prefix key before sending
 * prefix plus number to EventTracker. A page must be registered before onScroll reports for it,
 * and unregister drops its records; trackExposure skips the page check and files its numbers under
 * an empty page name. All shared state is static and guarded by the ExposureTracker class lock,
 * while the EventTracker call runs outside that lock.
 */
package com.tallatix.android.component.search;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v4.app.Fragment;

import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.component.log.behavior.EventTracker;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ComponentHelper {

    /**
     * 曝光统计: 列表或网页滚动到的每一屏(或每个条目)按 "前缀 + 序号" 上报一次展示事件.
     * 同一页面、同一前缀下已上报的序号不再上报, 直到 reset 或页面注销.
     */
    public static class ExposureTracker {

        /**
         * 书城频道页的曝光事件前缀.
         */
        private static final String CHANNEL_PREFIX = "bookstore_display_";

        /**
         * Page strings from getPage, of the form ActivityName/FragmentName, that onScroll accepts.
         */
        private static final Set<String> activePages = new HashSet<String>();
        /**
         * Keys are page + "|" + prefix; values are the numbers already sent for that pair.
         */
        private static final Map<String, Set<Integer>> reported = new HashMap<String, Set<Integer>>();

        public static String getChannelPrefix() {
            return CHANNEL_PREFIX;
        }

        public static String getPageName(Activity activity) {
            return activity == null ? "" : activity.getClass().getSimpleName();
        }

        public static String getPage(Activity activity, Fragment fragment) {
            // With a null fragment the page is ActivityName/, and with both null it is just /.
            return getPageName(activity) + "/" + (fragment == null ? "" : fragment.getClass().getSimpleName());
        }

        public static synchronized void register(Activity activity, Fragment fragment) {
            activePages.add(getPage(activity, fragment));
        }

        public static synchronized void unregister(Activity activity, Fragment fragment) {
            String page = getPage(activity, fragment);
            activePages.remove(page);
            // Removes every prefix recorded under this page, since those keys begin with the page
            // and a bar.
            Iterator<String> it = reported.keySet().iterator();
            while (it.hasNext()) {
                if (it.next().startsWith(page + "|")) {
                    it.remove();
                }
            }
        }

        /**
         * 清除该前缀下已上报的记录, 重新开始统计.
         */
        public static synchronized void reset(String prefix) {
            Iterator<String> it = reported.keySet().iterator();
            while (it.hasNext()) {
                // Matching on the bar plus prefix also clears the empty-page keys left by
                // trackExposure.
                if (it.next().endsWith("|" + prefix)) {
                    it.remove();
                }
            }
        }

        /**
         * 已注册页面的滚动位置, 按屏幕高度换算出看到的屏数.
         */
        public static void onScroll(int scrollY, String page, String prefix) {
            boolean active;
            synchronized (ExposureTracker.class) {
                active = activePages.contains(page);
            }
            if (active) {
                trackScreens(scrollY, AppUtils.getScreenHeight(), page, prefix);
            }
        }

        public static void trackExposure(int scrollY, int visibleHeight, String prefix) {
            trackScreens(scrollY, visibleHeight, "", prefix);
        }

        public static int getVisibleHeight(Activity activity) {
            if (activity != null && activity.getWindow() != null) {
                Rect frame = new Rect();
                activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
                // An empty frame, or a missing activity or window, falls back to the screen
                // height.
                if (frame.height() > 0) {
                    return frame.height();
                }
            }
            return AppUtils.getScreenHeight();
        }

        public static void trackDisplay(int key, String pageName, String prefix) {
            String mapKey = pageName + "|" + prefix;
            synchronized (ExposureTracker.class) {
                Set<Integer> keys = reported.get(mapKey);
                if (keys == null) {
                    keys = new HashSet<Integer>();
                    reported.put(mapKey, keys);
                }
                // add returns false for a number already in the set, so repeat scrolls send
                // nothing; the event itself is sent after leaving the lock.
                if (!keys.add(key)) {
                    return;
                }
            }
            EventTracker.track(prefix + key);
        }

        /**
         * 滚到 scrollY 时看到的屏为 1 到 scrollY / height + 1, 例如高 1000 滚到 2500 看到第 1 到 3 屏.
         */
        private static void trackScreens(int scrollY, int height, String pageName, String prefix) {
            if (height <= 0) {
                return;
            }
            // Negative offsets count as 0, so at least screen 1 is reported; every screen from 1
            // up is passed on, and trackDisplay drops the ones already sent.
            int screens = Math.max(0, scrollY) / height + 1;
            for (int i = 1; i <= screens; i++) {
                trackDisplay(i, pageName, prefix);
            }
        }
    }
}
