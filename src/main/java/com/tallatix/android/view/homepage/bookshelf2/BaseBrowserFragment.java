package com.tallatix.android.view.homepage.bookshelf2;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.tallatix.android.view.BaseActivity;

import org.greenrobot.eventbus.EventBus;

/**
 * A page of the main screen's pager. HomePresenter drives it with onPageResume, onPagePause,
 * refreshContent and scrollToTop; the page gets its views through init and its visibility through
 * the show and hide hooks. Each hook's default passes on to the one of the same purpose under its
 * other name (init to initView to initViews, onFirstShow to lazyInit, onShow to onVisible, onHide
 * to onInvisible, refreshContent to onRetry to onRefresh), so a page overrides whichever it uses.
 * The page is registered on the EventBus from onCreate to onDestroy.
 */
public abstract class BaseBrowserFragment extends Fragment {

    protected Context context;
    protected BaseActivity activity;
    protected View rootView;

    private boolean active;
    private boolean shown;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof BaseActivity) {
            activity = (BaseActivity) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        active = true;
        init();
    }

    @Override
    public void onDestroyView() {
        active = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * True while the page's views exist.
     */
    public boolean isActive() {
        return active;
    }

    public void onPageResume() {
        if (!shown) {
            shown = true;
            onFirstShow();
        }
        onShow();
    }

    public void onPagePause() {
        onHide();
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T findView(int id) {
        return rootView == null ? null : (T) rootView.findViewById(id);
    }

    public void init() {
        initView();
    }

    public void initView() {
        initViews();
    }

    public void initViews() {
    }

    public void onFirstShow() {
        lazyInit();
    }

    public void lazyInit() {
    }

    public void onShow() {
        onVisible();
    }

    public void onVisible() {
    }

    public void onHide() {
        onInvisible();
    }

    public void onInvisible() {
    }

    public void refreshContent() {
        onRetry();
    }

    public void onRetry() {
        onRefresh();
    }

    public void onRefresh() {
    }

    public void scrollToTop() {
    }
}
