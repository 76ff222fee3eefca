/*
 * Tracks open activities through weak references in one static list, with every method
 * synchronized on the class. Activities are added and removed one at a time, and finishAll closes
 * all live ones at once.
 */
package com.tallatix.android.common.util;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 应用中打开的界面
 */
public class ActivityStackUtil {
    private static final List<WeakReference<Activity>> activities = new ArrayList<>();

    public static synchronized void addActivity(Activity activity) {
        // There is no duplicate check, so adding the same activity twice leaves two entries until
        // removeActivity drops both.
        activities.add(new WeakReference<>(activity));
    }

    public static synchronized void removeActivity(Activity activity) {
        Iterator<WeakReference<Activity>> it = activities.iterator();
        while (it.hasNext()) {
            Activity a = it.next().get();
            if (a == null || a == activity) {
                it.remove();
            }
        }
    }

    /**
     * 关闭所有界面
     */
    public static synchronized void finishAll() {
        for (WeakReference<Activity> ref : activities) {
            Activity a = ref.get();
            if (a != null && !a.isFinishing()) {
                a.finish();
            }
        }
        // The list is emptied after finishing, so later removeActivity calls for those activities
        // find nothing to remove.
        activities.clear();
    }
}
