package com.tallatix.android.component.swipeback.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.tallatix.android.component.swipeback.SwipeBackLayout;

/**
 * Base of the app's screens: a swipe from the left edge slides the screen away and closes it.
 * Subclasses call initSwipeBack from onCreate, after super.onCreate; the layout is attached to the
 * window in onPostCreate.
 */
public class SwipeBackActivity extends FragmentActivity implements SwipeBackCapable {

    private SwipeBackHelper swipeBackHelper;

    protected void initSwipeBack() {
        swipeBackHelper = new SwipeBackHelper(this);
        swipeBackHelper.init();
        // Closes the keyboard while dragging and finishes the screen once it is swiped out.
        swipeBackHelper.getSwipeBackLayout().addSwipeListener(new SwipeBackCallback(this));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (swipeBackHelper != null) {
            swipeBackHelper.attachToActivity();
        }
    }

    @Override
    public <T extends View> T findViewById(int id) {
        T v = super.findViewById(id);
        if (v == null && swipeBackHelper != null) {
            return (T) swipeBackHelper.findViewById(id);
        }
        return v;
    }

    @Override
    public SwipeBackLayout getSwipeBackLayout() {
        return swipeBackHelper.getSwipeBackLayout();
    }

    @Override
    public void setSwipeBackEnable(boolean enable) {
        getSwipeBackLayout().setEnableGesture(enable);
    }

    @Override
    public void scrollToFinishActivity() {
        getSwipeBackLayout().scrollToFinish();
    }
}
