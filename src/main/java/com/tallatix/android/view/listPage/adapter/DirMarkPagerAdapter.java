/*
 * Supplies the directory/bookmark pager's fragments from a list the caller builds.
 */
package com.tallatix.android.view.listPage.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * 目录书签页的两页：0 目录，1 书签
 */
public class DirMarkPagerAdapter extends FragmentPagerAdapter {

    private static final String[] TITLES = {"目录", "书签"};

    private final ArrayList<Fragment> fragments;

    public DirMarkPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions past the two fixed titles get no title; the fragment list must follow the
        // title order, directory first.
        return position < TITLES.length ? TITLES[position] : null;
    }
}
