/*
 * Runs the app's home screen: a bottom RadioGroup and a view pager switch between the bookshelf,
 * bookstore and optional story pages, and a sliding personal-center menu sits behind the content.
 * onCreate runs a fixed order of setup. initAppServices builds mainPresenter, initViews binds the
 * views and the UserInfoCard, the pager and tabs are configured, and several jobs then run on
 * RxJava background schedulers. A tab change flows from onCheckedChanged to
 * rootViewPager.setCurrentItem, and onPageChanged records currentTab, reconfigures the toolbar
 * through applyTabConfig and checks the matching radio button. EventBus string, EventMessage and
 * sticky Intent events are routed into the same methods. Static fields expose the live instance,
 * its destroyed state and the popup gate to other code.
 */
package com.tallatix.android.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.tallatix.android.common.api.UserService;
import com.tallatix.android.common.download.ApiCallback;
import com.tallatix.android.common.download.SessionDialogHelper;
import com.tallatix.android.common.api.retrofit.service.ReadingPrefService;
import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.util.AppConstants;
import com.tallatix.android.common.util.AppDialogUtil;
import com.tallatix.android.common.util.AppExitUtil;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.DateUtil;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.common.util.StatusBarUtil;
import com.tallatix.android.component.ad.sdk.behavior.TDAdvertBehaviorManager;
import com.tallatix.android.component.guide.BookShelfGuideAction;
import com.tallatix.android.component.guide.BookStoreGuideAction;
import com.tallatix.android.component.guide.LevelUpPopup;
import com.tallatix.android.component.guide.NewUserPrivilegePopup;
import com.tallatix.android.component.guide.PushEnablePopup;
import com.tallatix.android.component.manager.AppComponentManager;
import com.tallatix.android.component.log.behavior.BehaviorLogger;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.component.sync.SyncAccount;
import com.tallatix.android.model.CallBackInterface;
import com.tallatix.android.model.RetrofitResult;
import com.tallatix.android.model.json.BaseBeen;
import com.tallatix.android.model.json.EventMessage;
import com.tallatix.android.model.json.result.CheckInGiftResult;
import com.tallatix.android.provider.advert.Advert;
import com.tallatix.android.view.bookshelf.fileExplore.ComputerImportActivity;
import com.tallatix.android.view.bookshelf.fileExplore.SearchActivity;
import com.tallatix.android.view.bookstore.widget.TDMainRootViewPager;
import com.tallatix.android.view.browser.MainBrowserActivity;
import com.tallatix.android.view.browser.SearchBookActiviy;
import com.tallatix.android.view.browser.customControls.TDWebView;
import com.tallatix.android.view.customControls.BookshelfMenuView;
import com.tallatix.android.view.customControls.InterceptFrameLayout;
import com.tallatix.android.view.customControls.UserInfoCard;
import com.tallatix.android.view.customControls.slidingLayer.CustomViewAbove;
import com.tallatix.android.view.customControls.slidingLayer.SlidingMenu;
import com.tallatix.android.view.customControls.slidingLayer.view.SlidingFragmentActivity;
import com.tallatix.android.view.homepage.bookshelf3.HomeBookShelfPresenter;
import com.tallatix.android.view.homepage.bookshelf2.BookshelfFragment;
import com.tallatix.android.view.homepage.bookshelf2.ChannelBrowserFragment;
import com.tallatix.android.view.homepage.presenter.HomePresenter;
import com.tallatix.android.view.homepage.presenter.HomepageCallback;

import retrofit2.Response;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

/**
 * TD 主界面
 *
 */
public class TDMainActivity extends SlidingFragmentActivity implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener,
        BookshelfMenuView.MoreMenuListener,
        UserInfoCard.UserInfoListener, HomepageCallback {
    /**
     * Log tag used by the page-change log line in onPageChanged.
     */
    private static final String TAG = "tadu:TDMainActivity";

    /**
     * These indices are also view pager positions: onCheckedChanged and the more-book flag pass
     * them straight to setCurrentItem, and the fragment getters read pages 0 and 1.
     */
    private static final int TAB_INDEX_BOOKSHELF = 0;
    private static final int TAB_INDEX_BOOKSTORE = 1;
    private static final int TAB_INDEX_SORIGINALITY = 2;

    /**
     * 启动时默认显示的选项卡索引
     */
    private int mainPosition;

    private UserInfoCard userInfoController;//个人中心控制器
    /**
     * Time of the last back press that showed the exit toast; onBackPressed exits only when the
     * next press comes less than 2000 ms later.
     */
    private long lastBackPressTime;
    /**
     * 60 × 60 × 1000 = 3,600,000 ms, one hour; onPageChanged re-checks bookshelf updates only when
     * bookshelf_update_time is older than this.
     */
    private final long refreshIntervalMillis = 60 * 60 * 1000;

    private RadioGroup tabGroup;//底部选项卡

    private RadioButton bookshelfTab;//底部【书架】选项卡
    private RadioButton bookstoreTab;//底部【书城】选项卡
    private RadioButton originalityTab;//底部【故事】选项卡
    /**
     * Shown by updateDotVisibility at most once per day and hidden when the sliding menu opens.
     */
    private ImageView shelfDotView;//每天首次进入时显示的圆点

    private View userAvatarLayout;//【个人中心】按钮
    private ImageView userAvatarImage;//个人中心头像

    private HomePresenter mainPresenter;
    private InterceptFrameLayout rootView;
    private TextView toolbarTitle;//标题栏上的【书架】、【故事】字样
    private View toolbarBgView;

    /**
     * Set by the event_update_refresh_pensoncenter event and consumed by onResume, but only while
     * the sliding menu is showing.
     */
    private boolean needRefreshPersonalCenter;//个人中心刷新标记

    private View bookManagementLayout;//编辑模式栏，包括【全选】、【完成】
    private TextView checkAllButton;//【全选】、【取消】文字
    private TextView completeButton;//【完成】按钮
    private View floatLayer;//书架悬浮层
    private BookshelfMenuView moreMenuView;

    /**
     * Counts failed reading-preference uploads in uploadReadingData's onError, which resets it to
     * 0 after it reaches 2 or after a successful upload.
     */
    private int updateRetryCount;

    /**
     * Mirrors the isInitBookShelf preference read in initBookShelfState.
     */
    private boolean isBookShelfInited = false;

    private ImageView moreDotView;//【更多】上的圆点

    private View mainLayout;//根布局

    private TextView searchHintView;//搜索框占位符
    private LinearLayout menuLayout;
    private ImageView moreBookFlag;//更多书籍标志
    /**
     * False from onCreate until onDestroy, so other code can tell whether a home screen is alive.
     */
    public static boolean activityDestroyed = true;

    /**
     * True while updateToolbarOffset has been given an offset of 0 or less.
     */
    private boolean isTitleTransparent;//标记标题栏是否透明
    private View searchBackground;//搜索框背景
    /**
     * openBrowser fills this and starts it at once; onPageChanged also starts it on reaching the
     * bookstore page, but only if it is still non-null while pendingBrowserOpen is set.
     */
    private Intent pendingBrowserIntent;//待打开的浏览器页面
    /**
     * Set by openBrowser only when called on the bookshelf tab; cleared by onPageChanged after the
     * pending intent is started.
     */
    private boolean pendingBrowserOpen;//标记是否有待打开的浏览器页面
    private boolean isFirstResume = true;//标记是否第一次执行 resume
    /**
     * Updated only in onPageChanged; this is the live tab, unlike mainPosition, which keeps the
     * startup default.
     */
    private int currentTab;//记录当前显示的主界面选项卡

    /**
     * onBackPressed does nothing unless this is 0.
     */
    private int pressGuard = 0;//非 0 时不处理返回键
    /**
     * Id of the previously clicked tab button; onTabDoubleClicked scrolls to top when the same id
     * is clicked again.
     */
    private int lastClickedTabId;

    /**
     * 295 dp converted to pixels; used both as the behind-menu width and as the divisor that turns
     * slide offset into mask alpha.
     */
    private final float menuOffsetWidth = AppUtils.dpToPx(295f);
    private SlidingMenu slidingMenu;//个人中心侧滑菜单
    private View maskView;//个人中心上的蒙层
    private View dividerView;//标题栏下的分割线
    private ImageView searchIcon;
    /**
     * Gates the check-in gift dialog and popup refresh; the gift handler sets it false after
     * showing one dialog, and refreshPopupState replaces it with the presenter's result.
     */
    public static boolean mainPopupAllowed = true;//标识是否可以显示主页的各种弹窗

    /**
     * Set in onCreate and cleared in onDestroy only when the activity is finishing.
     */
    public static TDMainActivity instance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setUseDefaultTransition(false);
        super.onCreate(savedInstanceState);

        // Marks the activity as alive and publishes it before any setup step runs, so code reached
        // from setup can already read these statics.
        setSwipeBackEnable(false);
        activityDestroyed = false;
        instance = this;

        // The order matters: initAppServices creates mainPresenter, which initViews uses for
        // prefetchChapters and initViewPager uses for the adapter; initViews assigns rootViewPager
        // before initViewPager and initTabs touch it.
        initAppServices();
        initViews();//页面UI、个人中心、侧滑菜单
        initViewPager();
        initTabs();
        // runInitialLoad, backupBookShelf and initStatistics each subscribe on the io scheduler
        // and return at once, so their work runs off the main thread.
        runInitialLoad();
        backupBookShelf();
        initStatistics();
        // Does nothing unless a user is logged in.
        checkBookUpdates();//查询书架中书籍的更新

        UserService mUserService = new UserService();
        mUserService.init(this);

    }

    /**
     * Handles the launching intent once the window is attached; handleIntent sets intentHandled to
     * 1, so a sticky Intent delivered later through EventBus is ignored.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        handleIntent(getIntent());
    }

    /**
     * An already running instance receives later intents here and routes them through the same
     * handleIntent dispatch.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void initAppServices() {
        setComeFromFullscreenTheme();
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
        AppComponentManager.getInstance().register(this);

        // Built before initViews runs; every later setup step calls into this presenter.
        mainPresenter = new HomePresenter(this, userInfoController);

        initBookShelfState();

        // Reading preferences are uploaded only for a logged-in user whose user-scoped
        // isUpLoadSuccess flag is still false, so after one success the upload is skipped on later
        // launches.
        if (ApplicationData.instance.getUserManager().isLoggedIn()
                && !PrefUtil.getBoolean(PrefUtil.userKey("isUpLoadSuccess"), false)) {
            uploadReadingData();
        }

        // Starts a 500 ms timer; see scheduleDelayedInit.
        scheduleDelayedInit();

        String status = PrefUtil.getString("uploadBookUpdateInfo");//上传书籍更新信息
        // An empty status skips the upload, as does "success"; any other stored value triggers a
        // new push-settings upload.
        if (status.length() > 0 && !"success".equals(status)) {
            new UserService().uploadPushSettings(this);
        }

        // Binds push to the current user's username.
        AppDialogUtil.bindPushAlias(ApplicationData.instance.getUserManager().getUserInfo().getUsername());

        mainPresenter.requestPopMessage();

        // Saves the window's navigation bar colour only on API 21 or later, only when the device
        // has a navigation bar, and only while the stored value reads -1, so an earlier saved
        // colour is kept.
        if (AppUtils.isApiAtLeast21() && AppUtils.hasNavigationBar((Context) this)
                && PrefUtil.getNavigationBarColor() == -1) {
            PrefUtil.saveNavigationBarColor(getWindow().getNavigationBarColor());//保存导航栏颜色
        }

        SyncAccount.requestAdvertStatusSync(this);
    }

    /**
     * Sends the user-scoped gene string and readLike int through ReadingPrefService; only a result
     * code of 100 marks the upload done.
     */
    private void uploadReadingData() {
        String gene = PrefUtil.getString(PrefUtil.userKey("gene"));
        int readLike = PrefUtil.getInt(PrefUtil.userKey("readLike"));
        new SessionDialogHelper()
                .buildRequest((BaseBeen) null)
                .create(ReadingPrefService.class)
                .uploadReadingPref(readLike, gene)
                .enqueue(new ApiCallback<Object>() {
                    @Override
                    public void onSuccess(RetrofitResult<Object> result) {
                        // Any other code leaves both the flag and the retry counter unchanged.
                        if (result.getCode() == 100) {
                            PrefUtil.putBoolean(PrefUtil.userKey("isUpLoadSuccess"), true);
                            updateRetryCount = 0;
                        }
                    }

                    @Override
                    public void onError(Throwable error,
                            Response<RetrofitResult<Object>> response) {
                        // Counter trace with the flag false: first error 0→1, second 1→2, third
                        // error finds 2 and resets to 0. If the flag is already true and the count
                        // is below 2, nothing changes.
                        if (!PrefUtil.getBoolean(PrefUtil.userKey("isUpLoadSuccess"), false)
                                && updateRetryCount < 2) {
                            updateRetryCount++;
                        } else if (updateRetryCount >= 2) {
                            updateRetryCount = 0;
                        }
                    }
                });
    }


    /**
     * setContentView and setBehindContentView must run before the findViewById calls, because some
     * views, such as user_info_root, come from the behind (menu) layout.
     */
    private void initViews() {
        setContentView(com.tallatix.xiangcunread.R.layout.td_main_layout);
        setBehindContentView(com.tallatix.xiangcunread.R.layout.td_main_user_info_layout);//个人中心

        userAvatarLayout = findViewById(com.tallatix.xiangcunread.R.id.layout_user_avatar);//【个人中心】按钮
        rootView = (InterceptFrameLayout) findViewById(com.tallatix.xiangcunread.R.id.root_view);
        bookManagementLayout = findViewById(com.tallatix.xiangcunread.R.id.layout_book_management);
        tabGroup = (RadioGroup) findViewById(com.tallatix.xiangcunread.R.id.radio_tab);
        floatLayer = (View) findViewById(com.tallatix.xiangcunread.R.id.float_layer);//书架悬浮层
        maskView = (View) findViewById(com.tallatix.xiangcunread.R.id.mask);//个人中心遮罩
        toolbarTitle = (TextView) findViewById(com.tallatix.xiangcunread.R.id.toolbar_title);
        menuLayout = (LinearLayout) findViewById(com.tallatix.xiangcunread.R.id.layout_menu);
        toolbarBgView = findViewById(com.tallatix.xiangcunread.R.id.toolbar_bg_view);
        searchBackground = findViewById(com.tallatix.xiangcunread.R.id.search_background);

        searchIcon = (ImageView) findViewById(com.tallatix.xiangcunread.R.id.toolbar_search);//【搜索】按钮
        moreMenuView = (BookshelfMenuView) findViewById(com.tallatix.xiangcunread.R.id.toolbar_more);//【更多】按钮
        moreDotView = (ImageView) findViewById(com.tallatix.xiangcunread.R.id.toolbar_more_dot);//【更多】上的小圆点

        checkAllButton = (TextView) findViewById(com.tallatix.xiangcunread.R.id.book_management_check_all);//【取消】、【全选】文字
        mainLayout = findViewById(com.tallatix.xiangcunread.R.id.main_layout);//根布局
        RelativeLayout layout = (RelativeLayout) findViewById(com.tallatix.xiangcunread.R.id.td_mian_title);
        completeButton = (TextView) findViewById(com.tallatix.xiangcunread.R.id.book_management_complete);
        searchHintView = (TextView) findViewById(com.tallatix.xiangcunread.R.id.toolbar_search_hint);
        dividerView = findViewById(com.tallatix.xiangcunread.R.id.divider);
        bookshelfTab = (RadioButton) findViewById(com.tallatix.xiangcunread.R.id.main_tab_1);//【书架】选项卡
        bookstoreTab = (RadioButton) findViewById(com.tallatix.xiangcunread.R.id.main_tab_2);//【书城】选项卡
        originalityTab = (RadioButton) findViewById(com.tallatix.xiangcunread.R.id.main_tab_3);//【故事】选项卡

        userAvatarImage = (ImageView) findViewById(com.tallatix.xiangcunread.R.id.user_avatar);//个人中心上的头像
        shelfDotView = (ImageView) findViewById(com.tallatix.xiangcunread.R.id.viewDot);
        // Assigned here, so initViewPager and initTabs must run after initViews.
        rootViewPager = (TDMainRootViewPager) findViewById(com.tallatix.xiangcunread.R.id.fragment_root);
        moreBookFlag = (ImageView) findViewById(com.tallatix.xiangcunread.R.id.flag_more_book);

        //用户中心控制器
        userInfoController = new UserInfoCard(TDMainActivity.this,
                this,
                TDMainActivity.this.findViewById(com.tallatix.xiangcunread.R.id.user_info_root));

        initSlidingMenu();

        // Unregistered in onDestroy together with the activity.
        org.greenrobot.eventbus.EventBus.getDefault().register(userInfoController);//注册个人中心事件监听
        //加载用户头像
        loadUserAvatar(userInfoController.getUserImage());
        //刷新圆点的显示状态
        updateDotVisibility();
        //刷新故事选项卡是否显示
        updateStoryTabVisibility();

        tabGroup.setOnCheckedChangeListener(this);//底部选项卡按钮组监听
        searchHintView.setOnClickListener(this);//搜索框监听
        moreMenuView.setMoreMenuListener(this);//【更多】按钮监听
        //【搜索】按钮
        searchIcon.setOnClickListener(this);
        //【个人中心】按钮
        userAvatarLayout.setOnClickListener(this);
        //【取消】、【全选】
        checkAllButton.setOnClickListener(this);
        //【完成】
        completeButton.setOnClickListener(this);
        //悬浮层
        floatLayer.setOnClickListener(this);
        layout.setOnClickListener(this);
        moreBookFlag.setOnClickListener(this);
        // Tab buttons get click listeners besides the group's check listener: clicks feed
        // onTabDoubleClicked through onClick, while tab switching goes through onCheckedChanged.
        bookshelfTab.setOnClickListener(this);
        bookstoreTab.setOnClickListener(this);
        originalityTab.setOnClickListener(this);

        mainPresenter.prefetchChapters();
    }

    TDMainRootViewPager rootViewPager;

    /**
     * An offscreen limit of 3 keeps up to three pages on each side of the current one, so all tab
     * pages stay created.
     */
    public void initViewPager() {
        rootViewPager.setAdapter(mainPresenter.getAdapter());
        rootViewPager.setOnPageChangeListener(mainPresenter.pageChangeListener);
        rootViewPager.setOffscreenPageLimit(3);
    }


    /**
     * performClick on a radio button checks it, which fires onCheckedChanged, and also runs
     * onClick, which records the tab in lastClickedTabId. Positions other than bookshelf and
     * bookstore get the toolbar config and pager position but no click.
     */
    private void initTabs() {
        StatusBarUtil.setLightStatusBar(TDMainActivity.this);

        mainPosition = mainPresenter.getDefaultPosition();
        rootViewPager.setCurrentItem(mainPosition);
        applyTabConfig(mainPosition);
        switch (mainPosition) {
            case TAB_INDEX_BOOKSHELF:
                bookshelfTab.performClick();
                // If the bookshelf guide has already been shown, the old-user check runs instead
                // of the guide.
                if (PrefUtil.getBoolean("isShowBookShelfGuide", false)) {
                    checkOldUserGuide();
                } else {
                    showBookShelfGuide();
                }
                // A one-time flag: it is cleared and themainposition is reset to 0 so the next
                // launch no longer carries it.
                if (PrefUtil.getBoolean("into_shelf_from_recommend", false)) {
                    PrefUtil.putBoolean("into_shelf_from_recommend", false);
                    PrefUtil.putInt("themainposition", 0);
                }
                break;
            case TAB_INDEX_BOOKSTORE:
                // On a bookstore start the status bar goes dark after applyTabConfig has set it
                // light.
                moreDotView.setVisibility(View.INVISIBLE);
                bookstoreTab.performClick();
                checkOldUserGuide();
                StatusBarUtil.setDarkStatusBar(TDMainActivity.this);
                break;
            default:
                break;
        }
    }

    /**
     * The presenter receives the current gate and returns its new value, which replaces the static
     * flag.
     */
    private void refreshPopupState() {
        mainPopupAllowed = mainPresenter.checkCheckInGift(mainPopupAllowed);
    }

    private void initSlidingMenu() {
        slidingMenu = getSlidingMenu();

        slidingMenu.setBehindWidth((int) menuOffsetWidth);
        slidingMenu.setMode(0);
        slidingMenu.setTouchModeAbove(1);
        slidingMenu.setFadeDegree(0.6f);
        slidingMenu.setOnSlideListener(new CustomViewAbove.OnSlideListener() {
            @Override
            public void onSlide(float offsetRated) {
                // The mask darkens in proportion to how far the menu is open: an offset equal to
                // menuOffsetWidth gives alpha 1, half of it gives 0.5.
                float alpha = offsetRated / menuOffsetWidth;
                maskView.setAlpha(alpha);
            }
        });
        slidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                // Opening the menu refreshes the card and sets its checked flag, which onResume
                // and the gift handler read to hold back popups. Clearing isShowMainViewDot keeps
                // updateDotVisibility from showing the dot again today.
                userInfoController.refreshImmediately();

                userInfoController.setCheckedFlag(true);
                setShelfDotVisibility(8);

                EventTracker.track("personalCenter_display");
                EventTracker.track("Personalcenter_click");
                setSlidingEnabled(true);
                PrefUtil.putBoolean("isShowMainViewDot", false);
            }
        });
        slidingMenu.setOnCloseListener(new SlidingMenu.OnCloseListener() {//刷新个人中心状态
            @Override
            public void onClose() {
                // Undoes what onOpen set: the pending refresh is cancelled and the checked flag
                // cleared, so popups are allowed again.
                userInfoController.cancelRefresh();
                userInfoController.setCheckedFlag(false);
                EventTracker.track("Personalcenter_return");
            }
        });

        slidingMenu.setOnInsetsListener(new SlidingMenu.OnInsetsListener() {
            @Override
            public void onInsetsChanged(Rect rectf) {
                // The toolbar background grows by the top inset so it reaches under the status
                // bar, while the main layout and card are padded by all four insets.
                toolbarBgView.getLayoutParams().height = getResources()
                        .getDimensionPixelOffset(com.tallatix.xiangcunread.R.dimen.comm_toolbar_height) + rectf.top;
                mainLayout.setPadding(rectf.left, rectf.top, rectf.right, rectf.bottom);
                userInfoController.setContentPadding(rectf);
            }
        });
    }

    @Override
    public void shareFinish(int msg) {
        if (getChannelBrowserFragment() != null) {
            getChannelBrowserFragment().onShareFinished(msg);
        }
    }

    public void updateDotVisibility() {
        // Compares the stored date with today's compact date string; on the first call of a new
        // day it stores today and re-arms the dot flag. This method only ever shows the dot;
        // onOpen hides it.
        if (!PrefUtil.getString("isShowMainViewDotDate").equals(AppUtils.getTodayDateCompact())) {
            PrefUtil.putString("isShowMainViewDotDate", AppUtils.getTodayDateCompact());
            PrefUtil.putBoolean("isShowMainViewDot", true);
        }
        if (PrefUtil.getBoolean("isShowMainViewDot", true) && !userInfoController.isCheckedFlag()) {
            setShelfDotVisibility(View.VISIBLE);
        }
    }

    public void setShelfDotVisibility(int flag) {
        shelfDotView.setVisibility(flag);
    }

    /**
     * Glide uses the same login icon as placeholder and error image; the null check covers calls
     * made before initViews has bound the view.
     */
    private void loadUserAvatar(String url) {
        if (userAvatarImage != null) {
            Glide.with(this)
                    .load(url)
                    .placeholder(com.tallatix.xiangcunread.R.drawable.user_space_login_icon)
                    .error(com.tallatix.xiangcunread.R.drawable.user_space_login_icon)
                    .dontAnimate().into(userAvatarImage);
        }
    }

    /**
     * Example on the bookstore tab: offset 0 gives a gray search background and a light status
     * bar; 0.05 gives white with a light status bar; 0.2 gives white with a dark status bar. On
     * any tab the divider shows only at 0 or below.
     */
    public void updateToolbarOffset(float offsetRate) {
        toolbarBgView.setAlpha(offsetRate);
        if (currentTab == TAB_INDEX_BOOKSTORE) {
            menuLayout.setBackgroundResource(offsetRate > 0 ?
                    com.tallatix.xiangcunread.R.drawable.book_store_search_bg_white
                    : com.tallatix.xiangcunread.R.drawable.book_store_search_bg_gray);
            if (offsetRate > 0.1) {
                StatusBarUtil.setDarkStatusBar(this);
            } else {
                StatusBarUtil.setLightStatusBar(this);
            }
        }
        isTitleTransparent = !(offsetRate > 0);
        dividerView.setVisibility(offsetRate > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Relies on the presenter's page list keeping the bookshelf fragment at index 0.
     */
    public BookshelfFragment getBookshelfFragment() {
        return (BookshelfFragment) mainPresenter.getPages().get(0);
    }

    public ChannelBrowserFragment getChannelBrowserFragment() {
        return (ChannelBrowserFragment) mainPresenter.getPages().get(1);
    }

    /**
     * Returns null when there is no bookshelf fragment; callers in onClick call it without
     * checking.
     */
    public HomeBookShelfPresenter getBookShelfPresenter() {
        return getBookshelfFragment() == null ? null :
                getBookshelfFragment().getShelfPresenter();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Only the bookshelf and bookstore branches click a tab, and only when it is not already
     * current, so repeat calls don't re-trigger onCheckedChanged or the double-click logic.
     */
    public synchronized void selectTab(int tabIndex) {
        if (tabIndex == TAB_INDEX_BOOKSHELF) {
            if (currentTab != TAB_INDEX_BOOKSHELF) {
                bookshelfTab.performClick();
            }
        } else if (tabIndex == TAB_INDEX_BOOKSTORE) {
            if (currentTab != TAB_INDEX_BOOKSTORE) {
                bookstoreTab.performClick();
            }
        } else if (tabIndex == TAB_INDEX_SORIGINALITY) {
            if (currentTab != TAB_INDEX_SORIGINALITY) {
            }
        }
    }

    /**
     * Closes the sliding menu first so the selected page is not hidden behind it; reached from
     * EventMessage id 65537 with arg1 as the tab index.
     */
    public void closeMenuAndSelectTab(int tabIndex) {
        if (slidingMenu.isMenuShowing()) {
            slidingMenu.showContent();
        }
        selectTab(tabIndex);
    }

    //老用户检查
    private void checkOldUserGuide() {
        // Runs only when the live tab equals the presenter's default position, so these checks are
        // skipped on other tabs.
        if (currentTab == mainPresenter.getDefaultPosition()) {
            mainPresenter.checkVersionUpgrade();
            new UserService().checkLoginState(TDMainActivity.this, null);
        }
    }

    /**
     * Only for logged-in users. The first callback reloads the shelf, shows a toast with the
     * update count and stamps bookshelf_update_time; the second callback does nothing.
     */
    public void checkBookUpdates() {
        if (ApplicationData.instance.getUserManager().isLoggedIn()) {
            new UserService().checkBookUpdates(TDMainActivity.this, new CallBackInterface() {
                @Override
                public Object callBack(Object object) {
                    if (getBookshelfFragment() != null) {
                        getBookshelfFragment().loadBooks();
                    }

                    // The callback object must be an Integer count; the toast says that many books
                    // have updates.
                    AppUtils.showToast("有" + (Integer) object + "本书更新啦，快看看吧！", false);

                    PrefUtil.putLong("bookshelf_update_time", System.currentTimeMillis());
                    return null;
                }
            }, new CallBackInterface() {
                @Override
                public Object callBack(Object object) {
                    return null;
                }
            });
        }
    }

    private void showBookShelfGuide() {
        mainPresenter.showPopup(new BookShelfGuideAction(this, ""));
    }

    private void showBookStoreGuide() {
        mainPresenter.showPopup(new BookStoreGuideAction(TDMainActivity.this, ""));
    }

    /**
     * The URL is wrapped in a Bundle stored under MainBrowserActivity's class name. On the
     * bookshelf tab it also sets pendingBrowserOpen and ends shelf edit mode before the browser
     * opens. Any exception is printed and swallowed.
     */
    public void openBrowser(String url) {
        try {
            pendingBrowserIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString(MainBrowserActivity.KEY_URL, url);
            pendingBrowserIntent.putExtra(MainBrowserActivity.class.getName(), bundle);
            pendingBrowserIntent.setClass(this, MainBrowserActivity.class);
            if (currentTab == TAB_INDEX_BOOKSHELF) {
                pendingBrowserOpen = true;
                HomeBookShelfPresenter shelfPresenter = getBookShelfPresenter();
                if (shelfPresenter != null && shelfPresenter.isEditing()) {
                    shelfPresenter.setEditMode(false);
                }
            }
            startActivity(pendingBrowserIntent);
            pendingBrowserIntent = null;
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Same intent as openBrowser, but without the bookshelf edit-mode handling and without
     * clearing pendingBrowserIntent afterwards.
     */
    public void openBrowserSilently(String url, String title) {
        try {
            pendingBrowserIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString(MainBrowserActivity.KEY_URL, url);
            pendingBrowserIntent.putExtra(MainBrowserActivity.class.getName(), bundle);
            pendingBrowserIntent.setClass(this, MainBrowserActivity.class);
            startActivity(pendingBrowserIntent);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Marks the intent as handled before dispatching. Returns true for the two custom actions,
     * whose data string is the URL; any other action, including null, goes to
     * AppDialogUtil.handleLaunchIntent and returns false.
     */
    private boolean handleIntent(Intent intent) {
        this.intentHandled = 1;
        if ("com.tallatix.android.OPEN_BROWSER".equals(intent.getAction())) {
            openBrowser(intent.getDataString());
            return true;
        } else if ("com.tallatix.android.OPEN_POP".equals(intent.getAction())) {
            openPopBrowser(intent.getDataString());
            return true;
        } else {
            AppDialogUtil.handleLaunchIntent(this, intent);
            return false;
        }
    }

    /**
     * Clears the web view cache, tells browser-based screens to refresh through five string
     * events, leaves shelf edit mode, then refreshes the pages through the presenter.
     */
    public void refreshAllPages() {
        TDWebView.clearCache();
        org.greenrobot.eventbus.EventBus.getDefault().post("event_main_browser_refresh");
        org.greenrobot.eventbus.EventBus.getDefault().post("event_pop_browser_refresh");
        org.greenrobot.eventbus.EventBus.getDefault().post("event_search_book_refresh");
        org.greenrobot.eventbus.EventBus.getDefault().post("event_batchdownload_refresh");
        org.greenrobot.eventbus.EventBus.getDefault().post("event_refresh_wholebookbuy");
        if (getBookShelfPresenter() != null && getBookShelfPresenter().isEditing()) {
            getBookShelfPresenter().setEditMode(false);
        }
        mainPresenter.refreshPages();
    }

    public void refreshUserInfo() {
        userInfoController.refreshNow();
    }

    /**
     * Both the root frame and the pager must be toggled together, or swipes would still reach one
     * of them.
     */
    public void setScrollEnabled(boolean scrollEnabled) {
        rootView.setScrollEnabled(scrollEnabled);
        rootViewPager.setScrollEnabled(scrollEnabled);
    }

    /**
     * While the float layer shows, the edit buttons become INVISIBLE rather than GONE, so the edit
     * bar keeps its layout.
     */
    public void setFloatLayerVisible(boolean visibility) {
        floatLayer.setVisibility(visibility ? View.VISIBLE : View.GONE);
        checkAllButton.setVisibility(visibility ? View.INVISIBLE : View.VISIBLE);
        completeButton.setVisibility(visibility ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Re-enables the sliding menu that enterEditMode disabled.
     */
    public void exitEditMode() {
        setSlidingEnabled(true);
        bookManagementLayout.setVisibility(View.GONE);
        searchIcon.setVisibility(View.VISIBLE);
    }

    public void enterEditMode() {
        // Sliding is disabled while editing so swipes don't open the personal center. The label is
        // reset to "全选" because onClick reads this text as the select-all state.
        setSlidingEnabled(false);
        bookManagementLayout.setVisibility(View.VISIBLE);
        checkAllButton.setText("全选");
        searchIcon.setVisibility(View.GONE);
    }

    @Override
    public void updateExtraDayNight(boolean nightModeChanged) {
        super.updateExtraDayNight(nightModeChanged);
        userInfoController.applyNightMode(nightModeChanged);
    }

    @Override
    public void onTabChanged(int index) {

    }

    @Override
    public void showGrowUpDialog(String levelName) {
        // levelName must parse as an integer, or Integer.valueOf throws NumberFormatException.
        mainPresenter.showPopup(new LevelUpPopup(this, Integer.valueOf(levelName)));
    }

    /**
     * Returns -1 before the user info card exists, otherwise its attendance value.
     */
    public int getUserInfoOffset() {
        if (userInfoController == null) {
            return -1;
        } else {
            return userInfoController.getAttendance();
        }
    }

    /**
     * Returns the startup position chosen in initTabs, which onPageChanged does not update; the
     * live tab is currentTab.
     */
    public int getCurrentTab() {
        return mainPosition;
    }

    public void showPushDialog() {
        // The push prompt needs both the stored preference and the presenter's isPushDisabled
        // result to be true.
        boolean isShowOpenPushDialog = PrefUtil.getBoolean("is_show_open_push_dialog", false);
        boolean hasNotificationEnabled = mainPresenter.isPushDisabled();
        if (isShowOpenPushDialog && hasNotificationEnabled) {
            mainPresenter.showPopup(new PushEnablePopup(this, ""));
        }
    }

    public void onTabDoubleClicked(View view) {
        // Example: tapping tab 1 and then tab 1 again scrolls the current page to top; tab 1, tab
        // 2, tab 2 scrolls only on the third tap. After a scroll the id is kept, so each further
        // tap on the same tab scrolls again.
        if (lastClickedTabId == view.getId()) {
            mainPresenter.getPage(rootViewPager.getCurrentItem()).scrollToTop();
            EventTracker.track("navigationbar_doubleClick");
        } else {
            lastClickedTabId = view.getId();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Moves the pager to the index of the checked radio; this assumes every group child is a
        // RadioButton and that their order matches the pager pages.
        for (int i = 0; i < tabGroup.getChildCount(); i++) {
            RadioButton button = (RadioButton) tabGroup.getChildAt(i);
            if (button.isChecked()) {
                rootViewPager.setCurrentItem(i);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posts a share-close event on every resume.
        org.greenrobot.eventbus.EventBus.getDefault().post("event_share_closspd");
        if (isFirstResume) {
            isFirstResume = false;
        }
        // The push prompt appears only on the default tab with the menu closed.
        if (currentTab == mainPresenter.getDefaultPosition()
                && !slidingMenu.isMenuShowing()) {
            showPushDialog();
        }
        // While the menu is showing, a pending refresh request is passed to the card and then
        // cleared, so it is applied once.
        if (slidingMenu.isMenuShowing()) {
            userInfoController.scheduleRefresh(needRefreshPersonalCenter);
            needRefreshPersonalCenter = false;
        }
        // Popup state is refreshed only once the pager is ready, popups are allowed and the menu
        // card is not marked checked.
        if (rootViewPager.isReady() && mainPopupAllowed
                && !userInfoController.isCheckedFlag()) {
            refreshPopupState();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The shared temporary cache is cleared each time the home screen stops.
        ApplicationData.getTempCache().clear();
    }

    @Override
    protected void onDestroy() {
        // Unregisters both EventBus subscribers added in initViews and initAppServices, then tells
        // the advert content provider about the destroy.
        org.greenrobot.eventbus.EventBus.getDefault().unregister(userInfoController);
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        getContentResolver().call(Advert.CONTENT_URI, "syncDestroyStatusMethod", null, null);
        activityDestroyed = true;
        // An instance destroyed without finishing leaves the static reference in place.
        if (isFinishing()) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back handling runs in priority order: a showing bottom sheet is closed first, then shelf
        // edit mode is left, and only then the double-press exit applies.
        if (pressGuard == 0) {
            HomeBookShelfPresenter bookShelfPresenter = getBookShelfPresenter();
            if (bookShelfPresenter != null && bookShelfPresenter.getMenuHelper().isBottomSheetShowing()) {
                bookShelfPresenter.getMenuHelper().hideBottomSheet();
                return;
            }
            if (bookShelfPresenter != null && bookShelfPresenter.isEditing()) {
                bookShelfPresenter.setEditMode(false);
                return;
            }
            long current = System.currentTimeMillis();
            // Example: a press at t=0 ms shows the exit toast, a press at 1500 ms exits, and a
            // press at 2500 ms instead shows the toast again and restarts the window.
            if (current - lastBackPressTime >= 2000) {
                AppUtils.showToast(AppUtils.getFormattedString(com.tallatix.xiangcunread.R.string.exit_message,
                        new Object[]{AppUtils.getStringRes(com.tallatix.xiangcunread.R.string.app_name)}), false);
                lastBackPressTime = current;
            } else {
                // The shelf backup is started before the app exits.
                backupBookShelf();
                EventTracker.track("Exit");
                AppExitUtil.exitApp();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The float-layer, check-all and complete cases call getBookShelfPresenter() without a
        // null check, so they expect the bookshelf page to exist.
        switch (v.getId()) {
            case com.tallatix.xiangcunread.R.id.toolbar_search_hint:
            case com.tallatix.xiangcunread.R.id.toolbar_search:
                // A general search event is always tracked, then one more event specific to the
                // current tab.
                EventTracker.track("search");
                if (currentTab == TAB_INDEX_BOOKSHELF) {
                    EventTracker.track("bookshelf_search");
                } else if (currentTab == TAB_INDEX_BOOKSTORE) {
                    EventTracker.track("bookstore_search");
                } else if (currentTab == TAB_INDEX_SORIGINALITY) {
                    EventTracker.track("originality_search");
                }
                startActivity(new Intent(this, SearchBookActiviy.class));
                break;
            case com.tallatix.xiangcunread.R.id.layout_user_avatar:
                slidingMenu.showMenu();
                break;
            case com.tallatix.xiangcunread.R.id.float_layer:
                getBookShelfPresenter().getMenuHelper().hideBottomSheet();
                break;
            case com.tallatix.xiangcunread.R.id.book_management_check_all:
                // The button text is the select-all state: "取消" means everything is selected, so a
                // tap deselects all and switches the text back to "全选".
                if (TextUtils.equals(checkAllButton.getText(), "取消")) {
                    checkAllButton.setText("全选");
                    EventTracker.track("bookshelf_suspend_edit_cancel");
                    getBookShelfPresenter().setSelectAll(false);
                } else {
                    EventTracker.track("bookshelf_suspend_edit_checkall");
                    checkAllButton.setText("取消");
                    getBookShelfPresenter().setSelectAll(true);
                }
                // The bottom menu buttons are refreshed after either change so they match the new
                // selection.
                getBookShelfPresenter().getMenuHelper().updateBottomMenuButtons();
                break;
            case com.tallatix.xiangcunread.R.id.book_management_complete:
                EventTracker.track("bookshelf_suspend_edit_done");
                getBookShelfPresenter().setEditMode(false);
                break;
            case com.tallatix.xiangcunread.R.id.flag_more_book:
                // Moves the pager directly; onPageChanged then checks the bookstore radio.
                rootViewPager.setCurrentItem(TAB_INDEX_BOOKSTORE);
                break;
            case com.tallatix.xiangcunread.R.id.main_tab_1:
            case com.tallatix.xiangcunread.R.id.main_tab_2:
            case com.tallatix.xiangcunread.R.id.main_tab_3:
                onTabDoubleClicked(v);
                break;
        }
    }

    /**
     * True only while the sliding personal-center menu is showing.
     */
    @Override
    public boolean isUserVisible() {
        return slidingMenu != null && slidingMenu.isMenuShowing();
    }

    public void backupBookShelf() {
        // Fire-and-forget: the emitter is never signalled, and subscribe() only starts the work on
        // the io scheduler.
        Observable.create((ObservableOnSubscribe<Object>) emitter -> {
            doBackupBookShelf(emitter);
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe();
    }

    private void doBackupBookShelf(ObservableEmitter emitter) throws Exception {
        mainPresenter.backupCloudBookShelf();
    }

    public void runInitialLoad() {
        // Reports the presenter's timestamp on the io scheduler without blocking onCreate.
        Observable.create((ObservableOnSubscribe<Object>) emitter -> {
            doSyncBookShelf(emitter);
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe();
    }

    private void doSyncBookShelf(ObservableEmitter emitter) throws Exception {
        mainPresenter.reportLeastTimestamp();
    }

    public void initStatistics() {
        // Application data and component manager setup run on the io scheduler, after this
        // activity has already registered with the component manager in initAppServices.
        Observable.create((ObservableOnSubscribe<Object>) emitter -> {
            doInitAppData(emitter);
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe();

    }

    private void doInitAppData(ObservableEmitter<Object> e) throws Exception {
        ApplicationData.instance.initInBackground();
        AppComponentManager.getInstance().initialize(this);
    }

    //延迟执行
    public void scheduleDelayedInit() {
        // Observable.timer emits once after 500 ms on RxJava's computation scheduler by default,
        // so onDelayedStart runs off the main thread.
        Observable.timer(500L, TimeUnit.MILLISECONDS).doOnNext((Consumer<Long>) time -> {
            onDelayedStart(time);
        }).subscribe();

    }

    private void onDelayedStart(Long time) throws Exception {
        // Skipped when the activity is already finishing by the time the timer fires.
        if (!isFinishing()) {
            onStartupDone();
            BehaviorLogger.INSTANCE.saveBehavior(false, true);
            TDAdvertBehaviorManager.INSTANCE.saveBehavior(false, true);
        }
    }

    private void onStartupDone() {

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any tab change hides the more-book flag. The bookstore case also hides the more dot and
        // stores the entry time in into_bookstore_last_time.
        DateUtil.isIntervalExceeded(PrefUtil.getLong("into_bookstore_last_time", 0L).longValue(),
                System.currentTimeMillis());
        moreBookFlag.setVisibility(View.GONE);
        switch (checkedId) {
            case com.tallatix.xiangcunread.R.id.main_tab_1:
                rootViewPager.setCurrentItem(TAB_INDEX_BOOKSHELF);
                break;
            case com.tallatix.xiangcunread.R.id.main_tab_2:
                moreDotView.setVisibility(View.INVISIBLE);
                moreBookFlag.setVisibility(View.GONE);
                rootViewPager.setCurrentItem(TAB_INDEX_BOOKSTORE);
                PrefUtil.putLong("into_bookstore_last_time", System.currentTimeMillis());
                break;
            case com.tallatix.xiangcunread.R.id.main_tab_3:
                rootViewPager.setCurrentItem(TAB_INDEX_SORIGINALITY);
                break;
        }
    }

    /**
     * Per tab: the bookshelf shows avatar, more button, search icon and the title "书架"; the
     * bookstore shows avatar, search hint, search background and icon with a gray menu background;
     * the story tab shows only the title "故事" and turns on root interception.
     */
    private void applyTabConfig(int index) {
        switch (index) {
            case TAB_INDEX_BOOKSHELF:
                setPageLayout(true, true, false, false,
                        true, com.tallatix.xiangcunread.R.drawable.icon_main_search,
                        "书架", false, true, false, false);
                break;
            case TAB_INDEX_BOOKSTORE:
                setPageLayout(true, false, true, true, true,
                        com.tallatix.xiangcunread.R.drawable.yutang_search, "", false, true, false, true);
                break;
            case TAB_INDEX_SORIGINALITY:
                setPageLayout(false, false, false, false, false,
                        com.tallatix.xiangcunread.R.drawable.icon_main_search,
                        "故事", true, true, false, false);
                break;
        }
    }

    /**
     * Each flag sets one view's visibility; the divider is always reset to visible. Every call in
     * applyTabConfig passes shouldTransparentStatus true and shouldSetBgView false, so after a tab
     * switch the status bar is light and the toolbar background view is GONE.
     */
    private void setPageLayout(boolean showUserAvatar, boolean showMoreButton, boolean showSearchHint,
                               boolean isSearchBgVisible, boolean isSearchIconVisible, int resourcesId,
                               String pageTitle, boolean isLayoutIntercepted, boolean shouldTransparentStatus,
                               boolean shouldSetBgView, boolean isNightMode) {
        userAvatarLayout.setVisibility(showUserAvatar ? View.VISIBLE : View.GONE);
        moreMenuView.setVisibility(showMoreButton ? View.VISIBLE : View.GONE);
        searchHintView.setVisibility(showSearchHint ? View.VISIBLE : View.GONE);
        searchBackground.setVisibility(isSearchBgVisible ? View.VISIBLE : View.GONE);
        searchIcon.setVisibility(isSearchIconVisible ? View.VISIBLE : View.GONE);
        searchIcon.setImageResource(resourcesId);
        dividerView.setVisibility(View.VISIBLE);
        toolbarTitle.setText(pageTitle);
        rootView.setInterceptEnabled(isLayoutIntercepted);
        toolbarBgView.setVisibility(shouldSetBgView ? View.VISIBLE : View.GONE);
        menuLayout.setBackgroundResource(isNightMode ?
                com.tallatix.xiangcunread.R.drawable.book_store_search_bg_gray : com.tallatix.xiangcunread.R.drawable.book_store_search_bg_white);
        if (!shouldTransparentStatus) {
            StatusBarUtil.setDarkStatusBar(TDMainActivity.this);
        } else {
            StatusBarUtil.setLightStatusBar(TDMainActivity.this);
        }
    }

    @Override
    public void onPageChanged(int pageIndex) {
        currentTab = pageIndex;
        AppUtils.logWithDefaultLevel(TAG, "当前选中：" + pageIndex);
        applyTabConfig(pageIndex);
        switch (pageIndex) {
            case TAB_INDEX_BOOKSHELF:
                bookshelfTab.setChecked(true);
                EventTracker.track("bookshelf_display");
                EventTracker.track("bookshelf_click");
                if (!PrefUtil.getBoolean("isShowBookShelfGuide", false)) {
                    showBookShelfGuide();
                }
                setSlidingEnabled(true);

                long nowTime = System.currentTimeMillis();
                long updateTime = PrefUtil.getLong("bookshelf_update_time", 0L);
                // Example: 3,700,000 ms since the last stamp exceeds the hour, so updates are
                // checked and the time re-stamped; 3,000,000 ms does not. Nothing happens without
                // a bookshelf fragment.
                if (nowTime - updateTime > refreshIntervalMillis) {
                    if (getBookshelfFragment() != null) {
                        checkBookUpdates();
                        PrefUtil.putLong("bookshelf_update_time", nowTime);
                    }
                }

                // Recomputes the popup gate each time the bookshelf page is shown.
                refreshPopupState();
                break;
            case TAB_INDEX_BOOKSTORE:
                bookstoreTab.setChecked(true);
                EventTracker.track("bookstore_click");
                // Starts a browser intent left pending by openBrowser and clears both fields so it
                // opens only once.
                if (pendingBrowserOpen && pendingBrowserIntent != null) {
                    startActivity(pendingBrowserIntent);
                    pendingBrowserOpen = false;
                    pendingBrowserIntent = null;
                }
                break;
            case TAB_INDEX_SORIGINALITY:
                originalityTab.setChecked(true);
                break;
        }
    }

    @Override
    public void onMoreMenuSelected(int itemId) {
        switch (itemId) {
            case 8192:
                EventTracker.track("bookshelf_suspend_edit");
                getBookshelfFragment().enterEditMode();
                break;
            case 12288:
                EventTracker.track("bookshelf_suspend_sdcardreading");
                startActivity(new Intent(this, SearchActivity.class));
                break;
            case 4096:
                EventTracker.track("bookshelf_suspend_CloudBookshelf");
                backupBookShelf();
                // The shelf backup starts before the cloud bookshelf page opens.
                openPopBrowser(AppConstants.CLOUD_BOOKSHELF_URL);
                break;
            case 16384:
                EventTracker.track("bookshelf_suspend_wifi");
                startActivity(new Intent(this, ComputerImportActivity.class));
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(String event) {
        if (TextUtils.equals("event_update_refresh_pensoncenter", event)) {
            needRefreshPersonalCenter = true;
        } else if (TextUtils.equals("event_hide_task_new_icon", event)) {
            userInfoController.showTaskBadge(false, com.tallatix.xiangcunread.R.drawable.task_new);
        } else if (TextUtils.equals("event_td_main_refresh", event)) {
            refreshAllPages();
        } else if (TextUtils.equals("event_back_up_book_shelf", event)) {
            backupBookShelf();
        } else if (TextUtils.equals("event_reset_user_info_data", event)) {
            refreshUserInfo();
        } else if (TextUtils.equals("event_main_bookshelfview_refresh", event)) {
            if (getBookshelfFragment() != null) {
                getBookshelfFragment().loadBooks();
            }
        } else if (TextUtils.equals("event_show_newuserprivilege_resule_dialog", event)) {
            mainPresenter.showPopup(new NewUserPrivilegePopup(this, false));
        } else if (TextUtils.equals("event_show_newuserprivilege_resule_dialog_reg", event)) {
            mainPresenter.showPopup(new NewUserPrivilegePopup(this, true));
        } else if (TextUtils.equals("event_register_success_upload_readingprefandage", event)) {
            // 此事件不做处理
        } else if (TextUtils.equals("execute_check_old_user_method", event)) {
            checkOldUserGuide();
        } else if (TextUtils.equals("event_pop_main_page_next_action", event)) {
            mainPresenter.onActionFinish();
        } else if (TextUtils.equals("event_td_main_get_pop_message", event)) {
            mainPresenter.requestPopMessage();
        } else if (TextUtils.equals("event_show_book_store_guide", event)) {
            // The bookstore guide is shown only while its preference is still false.
            if (!PrefUtil.getBoolean("isShowBookStoreGuide_v5_00", false)) {
                showBookStoreGuide();
            }
        } else if ("enent_into_book_store_from_book_shelf".equals(event)) {
            // Opens the original-works page, with the reading preference added to the path by
            // AppUtils.appendReadLike.
            openPopBrowser(AppUtils.appendReadLike("/android/original/?readGnens=9&readType=0"));
        } else if (TextUtils.equals(event, "event_show_story_navigation")) {
            updateStoryTabVisibility();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventMessage event) {
        if (event.getId() == 4097) {
            openBrowser(event.getMsg());
        } else if (event.getId() == 20481) {
            loadUserAvatar(event.getMsg());
        } else if (event.getId() == 65537) {
            closeMenuAndSelectTab(event.getArg1());
        }
        // If the pager is ready, popups are allowed and the menu card is not marked checked, the
        // gift dialog shows now and closes the gate so only one appears. Otherwise the result is
        // stored as JSON under "check_in_gift" plus the username for later.
        if (event.getObj() instanceof CheckInGiftResult) {
            CheckInGiftResult result = (CheckInGiftResult) event.getObj();
            //允许展示主页弹窗且个人中心未显示弹窗时展示礼包弹窗，否则推迟
            if (rootViewPager.isReady() && mainPopupAllowed
                    && !userInfoController.isCheckedFlag()) {
                AppDialogUtil.showNoviceGiftDialog(this, result);
                mainPopupAllowed = false;
            } else {
                //推迟显示礼包弹窗
                PrefUtil.putString("check_in_gift" + result.getUsername(),
                        new Gson().toJson(result));
            }
        }
    }



    /**
     * 0 until handleIntent first runs, which sets it to 1; no other assignment exists here.
     */
    int intentHandled;

    /**
     * A sticky intent is handled only if no intent has been handled yet, and it is removed from
     * the bus so it is not delivered again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEventMainThread(Intent intent) {
        if (intent != null && intentHandled == 0) {
            handleIntent(intent);
            org.greenrobot.eventbus.EventBus.getDefault().removeStickyEvent(intent);
        }
    }

    public void updateStoryTabVisibility() {
        // A page is added only when the tab goes from GONE to enabled, so repeated events don't
        // add it twice. When the story module is disabled, every call hides the tab and removes
        // the page.
        boolean isStoryModuleShow = ApplicationData.instance.getUserManager().isStoryEnabled();
        if (originalityTab.getVisibility() == View.GONE && isStoryModuleShow) {
            originalityTab.setVisibility(View.VISIBLE);
            mainPresenter.addOptionalPage();
        } else if (!isStoryModuleShow) {
            originalityTab.setVisibility(View.GONE);
            mainPresenter.removeOptionalPage();
        }
    }

    /**
     * 书架尚未初始化时进行初始化
     *
     */
    public void initBookShelfState() {
        // Loads preset books whenever the isInitBookShelf preference is false; this method doesn't
        // set that preference itself.
        isBookShelfInited = PrefUtil.getBoolean("isInitBookShelf", false);
        if (!isBookShelfInited) {
            mainPresenter.loadPresetBooks();
        }
    }
}
