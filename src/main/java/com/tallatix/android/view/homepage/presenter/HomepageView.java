package com.tallatix.android.view.homepage.presenter;

import android.view.View;

import com.tallatix.android.view.TDMainActivity;

/**
 * The home bookshelf page as seen by its presenter and menu controller.
 */
public interface HomepageView {

    View getRootView();

    TDMainActivity getMainActivity();

    /**
     * 重新载入书架列表
     */
    void loadBooks();

    void updateCheckInVisibility();

    void hideCheckIn();

    void setScrollEnabled(boolean scrollable);

    /**
     * 书架是否为主界面当前的选项卡
     */
    boolean isOnFirstTab();

    /**
     * 主界面进入编辑状态
     */
    void resumeMain();

    /**
     * 主界面退出编辑状态
     */
    void pauseMain();

    void onResumeHint();

    void onCheckInShown();

    void onCheckInHidden();

    void onRefreshStarted();

    void onRefreshFinished();

    void onCacheCleared();
}
