/*
 * Base for one task-center page that builds its view once and loads its tasks lazily. On its first
 * call, onCreateView builds the page through createView and initViews; on later calls it only
 * detaches the kept rootView from its old parent. Both onCreateView and setUserVisibleHint then go
 * through lazyLoad, which calls loadTasks once until a forced reload. updateTabTip posts a tab-tip
 * message on the default EventBus and remembers the state for getVisitedMark.
 */
package com.tallatix.android.view.account.task;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tallatix.android.model.json.EventMessage;
import com.tallatix.xiangcunread.R;

import org.greenrobot.eventbus.EventBus;

/**
 * 任务中心的一页。子类在 createView 中创建页面、在 initViews 中准备列表并置 initialized，
 * loadTasks 请求任务；页面可见且数据尚未加载时才请求（懒加载）。
 */
public abstract class BaseTaskFragment extends Fragment {
    /**
     * TaskActivity 收到此消息后按 arg1（页签位置）和 flag 显示或隐藏页签红点
     */
    private static final int MSG_TAB_TIP = 24577;

    protected Activity activity;
    protected View rootView;
    /**
     * initViews 完成后为 true，此后才能加载任务
     */
    protected boolean initialized = false;
    /**
     * 任务列表加载成功后为 true，懒加载不再重复请求
     */
    protected boolean dataLoaded = false;

    /**
     * Set before the first loadTasks call and not cleared in this class. Later non-forced lazyLoad
     * calls therefore do nothing; only refreshData or lazyLoad(true) loads again.
     */
    private boolean loadRequested = false;
    /**
     * 最近一次上报的页签红点状态：第一条任务可领取奖励
     */
    private boolean tipShown = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Assumes the host is an Activity; any other Context throws ClassCastException here.
        activity = (Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The pager may destroy and recreate the view; the page and its list are built only once.
        if (rootView == null) {
            rootView = createView();
            initViews();
        } else if (rootView.getParent() instanceof ViewGroup) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        // Runs on every view creation. The checks in lazyLoad make it do nothing unless the page
        // is initialized, visible, and not yet loaded or requested.
        lazyLoad(false);
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible triggers the first load. A call that arrives before the view is built
        // returns early, because initialized is still false.
        if (isVisibleToUser) {
            lazyLoad(false);
        }
    }

    /**
     * force 为 true 时只要页面已初始化就重新加载；否则页面须可见，且数据未加载过、也未请求过。
     */
    public void lazyLoad(boolean force) {
        if (!initialized) {
            return;
        }
        // For example, a visible page with dataLoaded and loadRequested both false goes on to
        // load. A hidden page, or one already requested, returns unless force is true.
        if (!force && (!getUserVisibleHint() || dataLoaded || loadRequested)) {
            return;
        }
        loadRequested = true;
        loadTasks();
    }

    /**
     * 重新请求任务数据（如从其他页面返回或登录后）
     */
    public void refreshData() {
        lazyLoad(true);
    }

    /**
     * 显示或隐藏“任务已全部完成”的视图
     */
    public void setEmptyVisible(boolean visible) {
        if (rootView == null) {
            return;
        }
        View finishedView = rootView.findViewById(R.id.task_finished);
        if (finishedView != null) {
            finishedView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 通知任务中心显示或隐藏 position 处页签的红点
     */
    public void updateTabTip(int position, boolean show) {
        // Recorded before posting, so getVisitedMark reflects the latest requested state whatever
        // the receivers do with the event.
        tipShown = show;
        EventBus.getDefault().post(new TabTipMessage(position, show));
    }

    /**
     * EventMessage has no way to set its flag, so the tab tip carries it here.
     */
    private static class TabTipMessage extends EventMessage {
        private final boolean show;

        TabTipMessage(int position, boolean show) {
            super(MSG_TAB_TIP, position);
            this.show = show;
        }

        @Override
        public boolean getFlag() {
            return show;
        }
    }

    /**
     * 看过的页签只在有奖励可领取时显示红点
     */
    public boolean getVisitedMark() {
        return tipShown;
    }

    /**
     * 没看过的页签总显示红点
     */
    public boolean getUnvisitedMark() {
        return true;
    }

    public abstract View createView();

    public abstract void initViews();

    public abstract void loadTasks();

    public abstract CharSequence getTitle();
}
