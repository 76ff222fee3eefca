/*
 * Bridges swipe-back events to an activity: each scroll-state change passes the activity to
 * SwipeBackUtil.hideInputMethod, and a completed swipe finishes it unless it is already finishing.
 * Edge-touch and scroll-progress events are ignored.
 */
package com.tallatix.android.component.swipeback.app;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.tallatix.android.component.swipeback.SwipeBackLayout;
import com.tallatix.android.component.swipeback.SwipeBackUtil;

import java.lang.ref.WeakReference;

public class SwipeBackCallback implements SwipeBackLayout.SwipeListener {
    /**
     * Weak, so the listener does not keep the activity reachable; once the activity has been
     * collected, each callback does nothing.
     */
    private final WeakReference<Activity> activityRef;

    public SwipeBackCallback(@NonNull Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    @Override
    public void onScrollStateChange(int state) {
        Activity activity = activityRef.get();
        if (activity != null) {
            SwipeBackUtil.hideInputMethod(activity);
        }
    }

    @Override
    public void onFinish() {
        Activity activity = activityRef.get();
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    @Override
    public void onEdgeTouch() {}

    @Override
    public void onScrollChange(int state, float percent) {}
}
