/*
 * Shows book categories in a ViewPager backed by a one-slot CategoryFragment array. onCreate
 * injects the routed extras, then initViews sizes the pager and calls setupFragments. That method
 * fills the array, installs an adapter that serves the array, loads page 0 and tracks pageName.
 * onPageSelected passes the chosen position to its fragment and logs a tab event.
 */
package com.tallatix.android.view.bookstore;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.bookstore.fragment.category.CategoryFragment;
import com.tallatix.xiangcunread.R;

@Route(path = "/activity/book_category")
public class CategoryActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
    @Autowired
    public int tabIndex;
    @Autowired
    public int bookType;
    @Autowired
    public String pageName;

    ViewPager viewPager;
    CategoryFragment[] fragments = new CategoryFragment[1];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ARouter.getInstance().inject(this);
        setContentView(R.layout.activity_category_bak);
        initViews();

    }

    private void initViews() {
        viewPager = (ViewPager) findViewById(R.id.vp);
        // The offscreen limit equals the array length, so every page is kept alive rather than
        // being destroyed when it leaves the screen.
        viewPager.setOffscreenPageLimit(fragments.length);
        setupFragments();
    }

    private void setupFragments() {
        // Every bookType value, including 0, falls through to the same setup.
        switch (bookType) {
            case 0:
            default:
                for (int i = 0; i < fragments.length; i++) {
                    // FragmentPagerAdapter tags the fragments it adds as "android:switcher:<pager
                    // id>:<position>". Looking up that tag after the activity is recreated reuses
                    // the restored fragment instead of creating a second copy.
                    Fragment restored = getSupportFragmentManager().findFragmentByTag(
                            "android:switcher:" + viewPager.getId() + ":" + i);
                    CategoryFragment fragment = restored instanceof CategoryFragment
                            ? (CategoryFragment) restored : CategoryFragment.newInstance(i);
                    fragments[i] = fragment;
                }
                // The adapter only reads the prebuilt array, so getItem never creates fragments
                // itself.
                viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
                    @Override
                    public int getCount() {
                        return fragments.length;
                    }

                    @Override
                    public Fragment getItem(int position) {
                        return fragments[position];
                    }
                });
                viewPager.setCurrentItem(0);
                // Only page 0 has its data requested at setup. Index 0 always exists because the
                // array has one slot.
                fragments[0].loadData(0);
                findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
                EventTracker.track(pageName);
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The position indexes the array directly, so it must be smaller than fragments.length.
        fragments[position].setTabIndex(position);
        switch (position) {
            case 0: {
                EventTracker.track("category_boy");
                break;
            }
            case 1: {
                EventTracker.track("category_girl");
                break;
            }
            case 2: {
                EventTracker.track("category_publish");
                break;
            }
            case 3: {
                EventTracker.track("category_lightnovel");
                break;
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
}
