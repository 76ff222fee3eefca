/*
 * Tracks each page the ViewPager has instantiated in a SparseArray keyed by position, so
 * getFragment can hand back the live page. getItem defers to getFragment unless a subclass
 * overrides one of them.
 */
package com.tallatix.android.view.bookstore.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * 书城各页的 ViewPager 适配器。子类用 getItem 新建页面，或用 getFragment 给出已有的页面；
 * getFragment 默认返回 ViewPager 当前挂着的那一页。
 */
public abstract class BookstorePagerAdapter extends FragmentPagerAdapter {

    private final SparseArray<Fragment> attached = new SparseArray<>();

    public BookstorePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return getFragment(position);
    }

    /**
     * position 处已挂到 ViewPager 上的页面，未创建时为 null
     */
    public Fragment getFragment(int position) {
        return attached.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Whatever super returns, a reused fragment or one made by getItem, is recorded for
        // getFragment.
        attached.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Forgotten before super detaches it, so getFragment returns null for pages that have been
        // destroyed.
        attached.remove(position);
        super.destroyItem(container, position, object);
    }
}
