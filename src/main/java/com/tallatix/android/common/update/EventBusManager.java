/*
 * Keeps weak references to registered activities so they can still be garbage collected. On a
 * theme change, it asks each live, non-finishing activity to refresh its day/night look on that
 * activity's UI thread. Registration and removal are synchronized. postThemeChanged copies the
 * live activities under the lock and calls out to them only after releasing it.
 */
package com.tallatix.android.common.update;

import com.tallatix.android.view.BaseActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 打开着的界面在这里登记，阅读主题改变后一并刷新日夜间状态
 */
public class EventBusManager {
    private static final EventBusManager INSTANCE = new EventBusManager();

    private final List<WeakReference<BaseActivity>> activities = new ArrayList<>();

    private EventBusManager() {
    }

    public static EventBusManager getInstance() {
        return INSTANCE;
    }

    public synchronized void register(BaseActivity activity) {
        for (WeakReference<BaseActivity> ref : activities) {
            // The identity check skips duplicates, so an activity registered twice still gets one
            // refresh per theme change.
            if (ref.get() == activity) {
                return;
            }
        }
        activities.add(new WeakReference<>(activity));
    }

    public synchronized void unregister(BaseActivity activity) {
        Iterator<WeakReference<BaseActivity>> iterator = activities.iterator();
        while (iterator.hasNext()) {
            BaseActivity registered = iterator.next().get();
            // Cleared references are removed here as a side effect, while register never removes
            // them.
            if (registered == null || registered == activity) {
                iterator.remove();
            }
        }
    }

    public void postThemeChanged() {
        List<BaseActivity> targets = new ArrayList<>();
        synchronized (this) {
            for (WeakReference<BaseActivity> ref : activities) {
                BaseActivity activity = ref.get();
                if (activity != null && !activity.isFinishing()) {
                    targets.add(activity);
                }
            }
        }
        // This loop runs outside the lock, so updateDayNight can register or unregister activities
        // without waiting on this monitor.
        for (final BaseActivity activity : targets) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.updateDayNight();
                }
            });
        }
    }
}
