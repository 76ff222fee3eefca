package com.tallatix.android.view.customControls.slidingLayer.view;

import android.view.View;
import android.view.ViewGroup;

import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.customControls.daynight.DayNightNormalView;
import com.tallatix.android.view.customControls.slidingLayer.SlidingMenu;

/**
 * A screen with a sliding menu: its content view is laid above the menu set by
 * setBehindContentView, and the SlidingMenu holding both becomes the window's content.
 */
public class SlidingFragmentActivity extends BaseActivity {
    private SlidingMenu slidingMenu;

    public SlidingMenu getSlidingMenu() {
        if (slidingMenu == null) {
            slidingMenu = new SlidingMenu(this);
        }
        return slidingMenu;
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getSlidingMenu().setContent(view);
        super.setContentView(slidingMenu, params);
        // BaseActivity lays no night layer over the main screen: it goes over the menu and content here
        iDayNight = new DayNightNormalView(this);
        addContentView((View) iDayNight, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setBehindContentView(int layoutResID) {
        getSlidingMenu().setMenu(getLayoutInflater().inflate(layoutResID, null));
    }

    public void setSlidingEnabled(boolean enabled) {
        getSlidingMenu().setSlidingEnabled(enabled);
    }
}
