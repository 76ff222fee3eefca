/*
 * Shows the home bookshelf as a three-column grid whose first and last positions span the full
 * width. A presenter supplies the items and handles item actions. init builds the presenter before
 * initViews, which wires the adapter, reads the list height once after layout and loads the books.
 * An empty list lazily inflates an empty-state view with shortcuts. A check-in icon moves up and
 * down while shown and is hidden when offline or when the user info offset is not 0. String events
 * and HomepageView callbacks toggle the icon, edit mode and scrolling through the main activity.
 */
package com.tallatix.android.view.homepage.bookshelf2;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.util.AppDialogUtil;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.model.BookShelfItemInfo;
import com.tallatix.android.view.TDMainActivity;
import com.tallatix.android.view.account.FeedBackTXActivity;
import com.tallatix.android.view.bookshelf.fileExplore.ComputerImportActivity;
import com.tallatix.android.view.bookshelf.fileExplore.SearchActivity;
import com.tallatix.android.view.homepage.bookshelf.BookShelfAdapter;
import com.tallatix.android.view.homepage.presenter.HomepageView;
import com.tallatix.android.view.homepage.bookshelf3.HomeBookShelfPresenter;
import com.tallatix.android.view.homepage.widget.SpaceItemDecoration;
import com.tallatix.xiangcunread.R;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;

/**
 * 首页书架
 */
public class BookshelfFragment extends BaseBrowserFragment implements View.OnClickListener, HomepageView {

    public static final int ANIM_DELAY = 300;
    public static final String TITLE = "书架";
    /**
     * Created on the first start and set back to null on stop, so each start after a stop builds a
     * fresh animator.
     */
    private ObjectAnimator checkInAnimator;

    private RecyclerView recyclerView;
    private View emptyView;
    private ImageView checkInIcon;

    private TDMainActivity mainActivity;
    private BookShelfAdapter adapter;

    /**
     * Height of the list after its first layout; it stays 0 until that layout has happened.
     */
    private int recyclerHeight;

    private HomeBookShelfPresenter presenter = null;

    public BookshelfFragment() {

    }

    public static Fragment newInstance() {
        return new BookshelfFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bookshelf_main_layout, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // The check-in animator repeats without end, so it is cancelled here before the fragment
        // is destroyed.
        stopCheckInAnimation();
        super.onDestroy();
    }

    @Override
    public void init() {
        // The host context must be a TDMainActivity or this cast fails. The presenter is built
        // before initViews because the adapter is constructed with it.
        mainActivity = (TDMainActivity) context;
        presenter = new HomeBookShelfPresenter(this);
        initViews();
    }

    /**
     * 初始化视图
     */
    public void initViews() {
        adapter = new BookShelfAdapter<>(mainActivity, presenter);
        recyclerView = (RecyclerView) findView(R.id.recycler_view);
        checkInIcon = rootView.findViewById(R.id.check_in);
        updateCheckInVisibility();
        checkInIcon.setOnClickListener(this);
        // Three columns; the span lookup below widens the adapter's first and last positions to
        // all of them.
        GridLayoutManager layoutManager = new GridLayoutManager(mainActivity, 3);
        layoutManager.setAutoMeasureEnabled(false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new SpaceItemDecoration(context));
        adapter.setOnItemActionListener(presenter);
        recyclerView.setAdapter(adapter);
        // Positions the adapter reports as first or last get the full span count, and all others
        // get one column. With three columns and five items, positions 0 and 4 each fill a row,
        // and positions 1 to 3 share one row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                boolean lastPosition = adapter.isLastPosition(position);
                if (!lastPosition) {
                    boolean firstPosition = adapter.isFirstPosition(position);
                    if (!firstPosition) {
                        return 1;
                    }
                }
                return layoutManager.getSpanCount();
            }
        });
        observeLayout();
        loadBooks();
    }

    private void observeLayout() {
        final ViewTreeObserver vto = recyclerView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // The listener is removed first so this callback runs only once. API 16 renamed
                // the removal method, and older versions only have removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= 16) {
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                // The height is read here because getHeight returns 0 before layout. It is passed
                // unchanged to the adapter's setColumnCount.
                recyclerHeight = recyclerView.getHeight();
                adapter.setColumnCount(recyclerHeight);
            }
        });
    }

    /**
     * 更新签到的显示信息
     */
    @Override
    public void updateCheckInVisibility() {
        // The icon is shown only when the device is online and the main activity reports a user
        // info offset of exactly 0. Any other offset, or no network, hides it.
        if (!AppUtils.getNetworkInfo().isConnectToNetwork()) {
            hideCheckIn();
        } else {
            if (mainActivity.getUserInfoOffset() == 0) {
                showCheckIn();
            } else {
                hideCheckIn();
            }
        }
    }

    @Override
    public void loadBooks() {
        List<BookShelfItemInfo> items = presenter.getItems();
        // A null or empty item list shows the empty view, but the list is still passed to the
        // adapter.
        setEmptyViewVisible(items == null || items.isEmpty());
        adapter.setItems(presenter.getItems(), false, true, true, true);
    }

    public void setEmptyViewVisible(boolean visible) {
        if (visible) {
            // A ViewStub can be inflated only once, so the inflated view is kept and its click
            // handlers are set on this first pass. Later calls only toggle its visibility.
            if (emptyView == null) {
                emptyView = ((ViewStub) findView(R.id.stub_empty_view)).inflate();
                emptyView.findViewById(R.id.to_book_store).setOnClickListener(this);
                emptyView.findViewById(R.id.to_wifi).setOnClickListener(this);
                emptyView.findViewById(R.id.to_local).setOnClickListener(this);
                TextView feedBackTV = emptyView.findViewById(R.id.feed_back);
                feedBackTV.setOnClickListener(this);
                feedBackTV.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                feedBackTV.setText(getString(R.string.book_shelf_feedback));
            }
            emptyView.setVisibility(View.VISIBLE);
        } else {
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    public HomeBookShelfPresenter getShelfPresenter() {
        return presenter;
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.check_in:
                EventTracker.track("bookshelf_signIn");
                // Opens the check-in screen by route path with from set to 2, an enter animation,
                // and 0 as the exit animation.
                ARouter.getInstance().build("/activity/predilection_check_in")
                        .withInt("from", 2)
                        .withTransition(R.anim.anim_checkin_activity_show, 0)
                        .navigation(mainActivity);
                break;
            case R.id.to_book_store:
                mainActivity.selectTab(1);
                break;
            case R.id.to_wifi:
                // Both the tracking call and the launch run inside the runnable, ANIM_DELAY (300
                // ms) after the tap, on the root view's message queue.
                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        EventTracker.track("bookshelf_suspend_wifi");
                        Intent intent = new Intent(context, ComputerImportActivity.class);
                        context.startActivity(intent);
                    }
                }, ANIM_DELAY);
                break;
            case R.id.to_local:
                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        EventTracker.track("bookshelf_suspend_sdcardreading");
                        Intent intent = new Intent(context, SearchActivity.class);
                        context.startActivity(intent);
                    }
                }, ANIM_DELAY);
                break;
            case R.id.feed_back:
                // When offline, a toast is shown and nothing opens. When online, the feedback
                // screen starts only if the trimmed user id is non-empty. An id made only of
                // spaces trims to length 0 and gets the login prompt instead.
                if (!AppUtils.getNetworkInfo().isConnectToNetwork()) {
                    AppUtils.showToast(AppUtils
                            .getStringRes(R.string.network_exception), false);
                    return;
                }
                Intent feedbackIntent = new Intent(context, FeedBackTXActivity.class);
                if (ApplicationData.instance.getUserManager().getUserId().trim().length() > 0) {
                    startActivity(feedbackIntent);
                } else {
                    AppDialogUtil.showLoginPromptDialog((Activity) context,
                            "您还没有登录哦~", "取消", "去登录");
                }
                break;
            default:
                break;
        }
    }

    public void enterEditMode() {
        // Edit mode and the batch menu are entered only when presenter.isAllChecked returns true;
        // otherwise the no-book toast is shown.
        if (presenter.isAllChecked()) {
            EventTracker.track("bookshelf_suspend_edit");
            presenter.setEditMode(true);
            presenter.showBatchMenu();
        } else {
            AppUtils.showToast(context.getString(R.string.book_shelf_no_book), false);
        }
    }

    @Override
    public void hideCheckIn() {
        // checkInIcon is null until initViews runs, so calls that arrive earlier, for example from
        // events, do nothing.
        if (checkInIcon != null) {
            stopCheckInAnimation();
            checkInIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public TDMainActivity getMainActivity() {
        return mainActivity;
    }

    public void showCheckIn() {
        if (checkInIcon != null) {
            if (checkInIcon.getVisibility() == View.GONE) {
                checkInIcon.setVisibility(View.VISIBLE);
            }
            startCheckInAnimation();
        }
    }

    public void startCheckInAnimation() {
        if (checkInAnimator == null) {
            // Each 600 ms run moves the icon's translationY from 10 up to -10, holds at -10, then
            // returns to 10. Runs repeat until the animator is cancelled.
            checkInAnimator = ObjectAnimator.ofFloat(checkInIcon, "translationY", new float[]{10, -10, -10, 10});
            checkInAnimator.setDuration(600);
            checkInAnimator.setRepeatCount(ValueAnimator.INFINITE);
        }
        checkInAnimator.start();
    }

    public void stopCheckInAnimation() {
        if (checkInAnimator != null) {
            // Both the view animation and the property animator are stopped. The field is cleared
            // so that the next start rebuilds the animator.
            checkInIcon.clearAnimation();
            checkInAnimator.cancel();
            checkInAnimator = null;
        }
    }

    @Override
    public void setScrollEnabled(boolean scrollable) {
        mainActivity.setScrollEnabled(scrollable);
    }

    @Override
    public boolean isOnFirstTab() {
        return mainActivity.getCurrentTab() == 0;
    }

    /**
     * Presenter callbacks map resume to the main activity's enterEditMode and pause to its
     * exitEditMode.
     */
    @Override
    public void resumeMain() {
        mainActivity.enterEditMode();
    }

    @Override
    public void pauseMain() {
        mainActivity.exitEditMode();
    }


    @Override
    public void onResumeHint() {

    }

    @Override
    public void onCheckInShown() {
        startCheckInAnimation();
    }

    @Override
    public void onCheckInHidden() {
        stopCheckInAnimation();
    }

    @Override
    public void scrollToTop() {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    @Override
    public void onRefreshStarted() {

    }

    @Override
    public void onRefreshFinished() {

    }

    @Override
    public void onCacheCleared() {

    }

    @Subscribe
    public void onEventMainThread(String event) {
        // Events are matched by exact string, and any other string is ignored. The show event
        // calls start on the animator again even when the icon is already visible.
        if (TextUtils.equals("event_hide_checkin_imgae", event)) {
            hideCheckIn();
        } else if (TextUtils.equals("event_show_checkin_imgae", event)) {
            showCheckIn();
        } else if (TextUtils.equals("event_checkin_shelf_visiblity", event)) {
            updateCheckInVisibility();
        }
    }
}
