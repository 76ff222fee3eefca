package com.tallatix.android.view.homepage.presenter;

/**
 * Implemented by the main activity; HomePresenter reports the selected pager page through it.
 */
public interface HomepageCallback {

    void onPageChanged(int pageIndex);
}
