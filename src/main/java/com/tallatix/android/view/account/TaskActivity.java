/*
 * Task center screen with three pages (growth, daily, weekly) in a ViewPager under a PagerTab. On
 * create it injects router arguments, registers with EventBus and builds or reuses the pages, then
 * asks TaskService which tab to open. applyTabSelection sets the tab marks and the starting page
 * from that answer, unless the intent's selectedTab overrides it. Per-tab "seen" flags in PrefUtil
 * drive the marks: onPageSelected records them as the user visits tabs, and onDestroy records the
 * starting tab. Pages refresh on resume after any startActivityForResult, and on the
 * "event_refresh_task_data" bus event.
 */
package com.tallatix.android.view.account;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.common.util.UserManager;
import com.tallatix.android.model.RetrofitResult;
import com.tallatix.android.model.json.EventMessage;
import com.tallatix.android.model.json.result.TaskTagResult;
import com.tallatix.android.network.ApiClient;
import com.tallatix.android.network.ApiSubscriber;
import com.tallatix.android.network.RxSchedulers;
import com.tallatix.android.network.api.TaskService;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.account.adapter.TaskPagerAdapter;
import com.tallatix.android.view.account.task.BaseTaskFragment;
import com.tallatix.android.view.account.task.DailyTaskFragment;
import com.tallatix.android.view.account.task.GrowthTaskPage;
import com.tallatix.android.view.account.task.WeeklyTaskFragment;
import com.tallatix.android.view.account.widget.PagerTab;
import com.tallatix.xiangcunread.R;

import retrofit2.http.Query;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 任务中心
 *
 */
@Route(path = "/activity/task")
public class TaskActivity extends BaseActivity implements
        ViewPager.OnPageChangeListener {
    /**
     * Values of showTab from the server that applyTabSelection maps to pages 0, 1 and 2.
     */
    public static final String TAB_0 = "tab0";
    public static final String TAB_1 = "tab1";
    public static final String TAB_2 = "tab2";
    private PagerTab pagerTab;
    private ViewPager viewPager;
    private TaskPagerAdapter pagerAdapter;
    private GrowthTaskPage growthPage;
    private DailyTaskFragment dailyFragment;
    private WeeklyTaskFragment weeklyFragment;
    Context activityContext;
    /**
     * Set by both startActivityForResult overrides and never cleared in this class, so once set,
     * every later onResume refreshes all three pages.
     */
    public boolean needsRefresh = false;
    // 页面载入时从接口获取的默认标签
    private String showTab;

    /**
     * Written only by applyTabSelection; swiping between pages does not update it, so onDestroy
     * sees the starting tab.
     */
    private int currentTab = 0;
    /**
     * False until applyTabSelection finishes, which keeps that method's own setCurrentItem calls
     * from marking tabs as seen in onPageSelected.
     */
    private boolean tabsReady = false;

    /**
     * -1 means no tab was requested; any other value is used directly as the pager index and beats
     * the server's showTab.
     */
    @Autowired
    public int selectedTab = -1;

    private interface TaskTagApi {
        @retrofit2.http.GET("/ci/user/task/getInitTaskTag")
        retrofit2.Call<RetrofitResult<TaskTagResult>> fetchTaskTag(
                @Query("taskid") String url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must come before setupViews so selectedTab is filled before the tab request's
        // answer reads it.
        ARouter.getInstance().inject(this);
        // Paired with the unregister in onDestroy; the two @Subscribe methods below receive events
        // only while registered.
        EventBus.getDefault().register(this);
        EventBus.getDefault().post("event_update_refresh_pensoncenter");
        setComeFromFullscreenTheme();
        setContentView(R.layout.task_activity);
        activityContext = this;
        setupViews();
    }

    private void setupViews() {
        pagerTab = (PagerTab) findViewById(R.id.task_pagertab);
        pagerTab.setTabTextColors(-565219, -14540254);
        pagerTab.setIndicatorColor(-565219);
        // After a recreation the pager shows the pages it restored, not new ones.
        growthPage = restoredPage(0) instanceof GrowthTaskPage ? (GrowthTaskPage) restoredPage(0) : new GrowthTaskPage();
        dailyFragment = restoredPage(1) instanceof DailyTaskFragment ? (DailyTaskFragment) restoredPage(1) : new DailyTaskFragment();
        weeklyFragment = restoredPage(2) instanceof WeeklyTaskFragment ? (WeeklyTaskFragment) restoredPage(2) : new WeeklyTaskFragment();

        viewPager = (ViewPager) findViewById(R.id.viewpager_task);

        // List order is page order: index 0 growth, 1 daily, 2 weekly, matching the tab indices
        // used throughout this class.
        ArrayList<BaseTaskFragment> fragments = new ArrayList<>();
        fragments.clear();
        fragments.add(growthPage);
        fragments.add(dailyFragment);
        fragments.add(weeklyFragment);

        // With a limit of 3 and three pages, the pager keeps every page instead of destroying
        // distant ones.
        viewPager.setOffscreenPageLimit(fragments.size());
        // pagerAdapter is null on each fresh onCreate, so the else branch runs only if setupViews
        // is called again on the same instance.
        if (pagerAdapter == null) {
            pagerAdapter = new TaskPagerAdapter(
                    getSupportFragmentManager(), fragments, this);
            viewPager.setAdapter(pagerAdapter);
            pagerTab.setViewPager(viewPager);
        } else {
            pagerAdapter.notifyDataSetChanged();
        }

        pagerTab.setOnPageChangeListener(this);
        //切换选项卡
        loadTaskTags();

        //首次进入后隐藏任务的new图标
        if (PrefUtil.getBoolean("user_info_task_new_badge", true)) {
            PrefUtil.putBoolean("user_info_task_new_badge", false);
            EventBus.getDefault().post("event_hide_task_new_icon");
        }
    }

    private Fragment restoredPage(int position) {
        // Builds a tag of the form "android:switcher:<pager id>:<position>". findFragmentByTag
        // returns null when no fragment carries it, and setupViews then creates a new page.
        return getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager_task + ":" + position);
    }

    private void loadTaskTags() {
        final ApiClient retrofitManager = ApiClient.getInstance();
        TaskService service = retrofitManager
                .create(TaskService.class);
        // The user's task id is sent as the query parameter, and the answer's showTab picks the
        // starting page.
        String taskId = UserManager.getInstance().getTaskId();
        service.fetchTaskTag(taskId).compose(RxSchedulers.applySchedulers()).subscribe(
                new ApiSubscriber<TaskTagResult>(this) {
                    @Override
                    protected void onSuccess(TaskTagResult result) {
                        showTab = result.getShowTab();
                        applyTabSelection();

                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // On failure applyTabSelection never runs, so tabsReady stays false and
                        // page changes mark nothing as seen.
                        pagerTab.hideRedDots();
                    }
                });
    }


    // 切换到满足showTab值的标签页
    private void applyTabSelection() {
        // For an old user, each tab shows its visited or unvisited mark according to its seen
        // flag; anyone else gets red dots on the tabs.
        if (PrefUtil.getBoolean(
                PrefUtil.userKey("oldUser"), false)) {
            System.out.println("taskActivity 老用户");
            if (PrefUtil.getBoolean(
                    PrefUtil.userKey(PrefUtil.KEY_TASK_TAB0_SEEN), false)) {
                pagerTab.setFirstTabMark(growthPage.getVisitedMark());
            } else {
                pagerTab.setFirstTabMark(growthPage.getUnvisitedMark());
            }
            if (PrefUtil.getBoolean(
                    PrefUtil.userKey(PrefUtil.KEY_TASK_TAB1_SEEN), false)) {
                pagerTab.setSecondTabMark(dailyFragment.getVisitedMark());
            } else {
                pagerTab.setSecondTabMark(dailyFragment.getUnvisitedMark());
            }
            if (PrefUtil.getBoolean(
                    PrefUtil.userKey(PrefUtil.KEY_TASK_TAB2_SEEN), false)) {
                pagerTab.setThirdTabMark(weeklyFragment.getVisitedMark());
            } else {
                pagerTab.setThirdTabMark(weeklyFragment
                        .getUnvisitedMark());
            }
        } else {
            System.out.println("noFinish显示红点");
            pagerTab.showRedDots();
        }
        // An injected selectedTab wins; otherwise showTab "tab0", "tab1" or "tab2" picks page 0, 1
        // or 2. Any other value leaves the pager and currentTab unchanged. For example,
        // selectedTab 2 with showTab "tab0" opens the weekly page.
        if(selectedTab != -1){
            viewPager.setCurrentItem(selectedTab, false);
            currentTab = selectedTab;
        }
        else if (showTab.equals(TAB_0)) {
            viewPager.setCurrentItem(0, false);
            currentTab = 0;
        }
        else if (showTab.equals(TAB_1)) {

            viewPager.setCurrentItem(1, false);
            currentTab = 1;
        }
        else if (showTab.equals(TAB_2)) {
            viewPager.setCurrentItem(2, false);
            currentTab = 2;
        }
        tabsReady = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 刷新任务数据
        if (needsRefresh) {
            growthPage.refreshData();
            dailyFragment.refreshData();
            weeklyFragment.refreshData();
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        needsRefresh = true;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void startActivityForResult(Intent intent, int requestCode,
                                       Bundle options) {
        super.startActivityForResult(intent, requestCode, options);
        needsRefresh = true;
    }


    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().post("event_checkin_text_reset");
        try {
            // Only tabs 0 and 1 get a seen flag here, and currentTab 2 writes nothing. Failures
            // while saving are printed and ignored, so super.onDestroy still runs.
            if (currentTab == 0) {
                PrefUtil.put(PrefUtil.userKey(PrefUtil.KEY_TASK_TAB0_SEEN), Boolean.valueOf(true));
            } else if (currentTab == 1) {
                PrefUtil.put(
                        PrefUtil.userKey(PrefUtil.KEY_TASK_TAB1_SEEN), Boolean.valueOf(true));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        try {
            // Recording stops for good once all three seen flags are set and
            // KEY_TASK_ALL_TABS_SEEN has been written.
            if (tabsReady
                    && !PrefUtil.getBoolean(
                    PrefUtil.userKey(PrefUtil.KEY_TASK_ALL_TABS_SEEN),
                    false)) {
                switch (position) {
                    case 0:
                        pagerTab.setFirstTabMark(growthPage
                                .getVisitedMark());
                        PrefUtil.put(PrefUtil.userKey(PrefUtil.KEY_TASK_TAB0_SEEN), Boolean.valueOf(true));
                        break;
                    case 1:
                        pagerTab.setSecondTabMark(dailyFragment
                                .getVisitedMark());
                        PrefUtil.put(PrefUtil.userKey(PrefUtil.KEY_TASK_TAB1_SEEN), Boolean.valueOf(true));
                        break;
                    case 2:
                        pagerTab.setThirdTabMark(weeklyFragment
                                .getVisitedMark());
                        PrefUtil.put(PrefUtil.userKey(PrefUtil.KEY_TASK_TAB2_SEEN), Boolean.valueOf(true));
                        break;
                    default:
                        break;
                }
                // Reread from prefs, so flags saved by onDestroy or by earlier visits count too.
                // If tabs 0 and 1 were seen before and the user now selects tab 2, all three are
                // true and the all-seen flag is written.
                boolean firstEntryFlag = PrefUtil
                        .getBoolean(PrefUtil.userKey(PrefUtil.KEY_TASK_TAB0_SEEN), false)
                        && PrefUtil
                        .getBoolean(PrefUtil.userKey(PrefUtil.KEY_TASK_TAB1_SEEN), false)
                        && PrefUtil
                        .getBoolean(PrefUtil.userKey(PrefUtil.KEY_TASK_TAB2_SEEN), false);

                if (firstEntryFlag) {
                    PrefUtil.put(PrefUtil.userKey(PrefUtil.KEY_TASK_ALL_TABS_SEEN), Boolean.valueOf(true));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Subscribe
    public void onEventMainThread(EventMessage message) {
        // Message id 24577 carries a tab index in arg1 and a dot on/off flag; other ids are
        // ignored.
        if (message.getId() == 24577) {
            final int position = message.getArg1();
            final boolean isTrue = message.getFlag();
            pagerTab.setTabRedDot(position, isTrue);
        }
    }

    @Subscribe
    public void onEventMainThread(String msg) {
        // Any other string posted on the bus is ignored here.
        if (TextUtils.equals("event_refresh_task_data", msg)) {
            growthPage.refreshData();
            dailyFragment.refreshData();
            weeklyFragment.refreshData();
        }
    }
}
