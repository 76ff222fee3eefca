/*
 * Shows one book's table of contents and its bookmarks as two pager tabs, with a header toggle
 * that flips the chapter order, an ad page in a WebView and an animated game-center button whose
 * visibility depends on app config. onCreate reads the launching intent's extras into fields
 * through loadArguments, then initViews copies those fields into two separate argument bundles,
 * one per fragment, and wires the pager, tab strip and order toggle. The toggle stores the chosen
 * order per book ID in preferences and tells the directory fragment to redraw. Tab changes show
 * the toggle on the directory tab and hide it elsewhere. The entry and exit animations depend on
 * which screen opened the activity.
 */
package com.tallatix.android.view.listPage;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.model.BookDirectoryList;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.browser.UrlHandler;
import com.tallatix.android.view.customControls.TDStatusView;
import com.tallatix.android.view.customControls.TaduTabStrip;
import com.tallatix.android.view.listPage.adapter.DirMarkPagerAdapter;
import com.tallatix.android.view.listPage.fragment.DirectoryFragment;
import com.tallatix.android.view.listPage.fragment.BookmarkFragment;
import com.tallatix.xiangcunread.R;

import java.util.ArrayList;

/**
 * 目录书签页
 */
@SuppressLint("NewApi")
public class MyDirMarkActivity extends BaseActivity implements ViewPager.OnPageChangeListener,
        View.OnClickListener {
    /**
     * 标题
     */
    public static final String BOOK_NAME = "bookName";
    /**
     * 书籍编号
     */
    public static final String BOOK_ID = "bookId";
    /**
     * 阅读章节编号
     */
    public static final String CHAPTER_NUM = "chapterNum";
    /**
     * 阅读章节名称
     */
    public static final String CHAPTER_NAME = "chapterName";
    /**
     * 阅读主题
     */
    public static final String THEME_NUM = "themeNum";
    /**
     * 是否是阅读返回的
     */
    public static final String IS_FROM_BOOK_ACTIVITY = "isFromBookActivity";
    /**
     * When this extra is true the order toggle is hidden and its clicks are ignored, and both the
     * entry and exit animations use the list-style pair.
     */
    public static final String IS_FROM_MY_BOOK_ACTIVITY = "isFromMyBookActivity";
    public static final String BOOK_PATH = "bookPath";
    /**
     * Read with a default of false and passed on only to the directory fragment.
     */
    public static final String HAS_TOC = "has_toc";
    /**
     * 显示状态的
     */
    private TDStatusView tdsv_index;
    /**
     * 管理的Fragment
     */
    private ArrayList<Fragment> fragments;
    /**
     * tab
     */
    private TaduTabStrip taduTabStrip;
    /**
     * 是否是我的书籍页面跳转过来的
     */
    private boolean l_isFromMyBookActivity = false;
    private ImageView mName; // 返回上一个界面
    private TextView mBookName;// 标题名称活动名称
    private TextView title_order; // 排序
    private ImageView title_order_iv;
    /**
     * 目录fragment
     */
    private DirectoryFragment mDirectoryFragment;
    /**
     * 书签fragment
     */
    private BookmarkFragment mBookmarkFragment;
    /**
     * 更多游戏
     */
    private FrameLayout mFlCenterGame;

    /**
     * 广告webView
     */
    private WebView mAdWb;
    /**
     * These defaults hold only when the intent has no extras; with extras, getString returns null
     * for any absent key and replaces them.
     */
    private String l_BookPath = "";
    private String l_BookId = "";
    private String l_BookName = "";
    private String l_ChapterName = "";
    /**
     * Stays 1 unless the extras give a non-zero chapter; loadArguments maps a missing or zero
     * value back to 1.
     */
    private int l_ChapterId = 1;
    /**
     * Extras of the launching intent, or null when it carried none, in which case every field
     * keeps its default.
     */
    private Bundle b;
    private boolean l_isFromChapterPage = false;// 是否是从阅读主活动过来的
    private ViewPager mViewPager;

    private int l_Theme = 0;

    /**
     * 是否有目录
     */
    private boolean hasToc;
    /**
     * 游戏图片动画效果
     */
    private ObjectAnimator mGameAnimator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: the layout must be set before initViews looks up views, and
        // loadArguments must run before initViews because the fragment bundles copy the fields it
        // fills.
        super.onCreate(savedInstanceState);
        setEnableStartMultiPageWithShortTime(false);
        setSwipeBackEnable(false);
        setComeFromFullscreenTheme();
        setContentView(R.layout.activity_dirmark_layout);

        b = getIntent().getExtras();
        loadArguments(b);

        initViews();

        // For example, opening from the reader or from the my-books screen uses the list enter
        // animation, and any other caller gets the popup-down animation.
        if (l_isFromChapterPage
                || l_isFromMyBookActivity) {
            overridePendingTransition(R.anim.anim_mylist_enter, R.anim.slide_out_left);
        } else {
            overridePendingTransition(R.anim.anim_popup_down_enter, R.anim.slide_out_left);
        }

        EventTracker.track("catalogue_display");
        mViewPager.setCurrentItem(0);
    }

    /**
     * Copies each extra into its field. getInt and getBoolean yield 0 and false for absent keys.
     */
    private void loadArguments(Bundle b) {
        if (b != null) {
            l_BookName = b.getString(BOOK_NAME);
            l_BookId = b.getString(BOOK_ID);

            l_ChapterId = b.getInt(CHAPTER_NUM);
            // Missing key and explicit 0 both end up as chapter 1.
            if (l_ChapterId == 0) {
                l_ChapterId = 1;
            }
            l_ChapterName = b.getString(CHAPTER_NAME);
            l_Theme = b.getInt(THEME_NUM);
            l_isFromChapterPage = b.getBoolean(IS_FROM_BOOK_ACTIVITY);

            l_isFromMyBookActivity = b.getBoolean(IS_FROM_MY_BOOK_ACTIVITY);
            l_BookPath = b.getString(BOOK_PATH);
            hasToc = b.getBoolean(HAS_TOC, false);
        }
    }

    /**
     * 加载各个View
     */
    private void initViews() {
        tdsv_index = (TDStatusView) findViewById(R.id.status_view);
        mViewPager = (ViewPager) findViewById(R.id.mydirectorymark_layout_viewpager);
        mAdWb = (WebView) findViewById(R.id.mydirectorymark_layout_ad_wv);
        mFlCenterGame = (FrameLayout) findViewById(R.id.center_game);

        mFlCenterGame.setOnClickListener(this);
        mAdWb.setBackgroundColor(0); // 背景透明
        initAdWebView();

        // The directory fragment gets all the book fields, including chapter number, chapter name
        // and HAS_TOC.
        fragments = new ArrayList<Fragment>();
        Bundle b = new Bundle();
        b.putString(BOOK_ID, l_BookId);
        b.putBoolean(IS_FROM_BOOK_ACTIVITY, l_isFromChapterPage);
        b.putBoolean(HAS_TOC, hasToc);
        b.putString(CHAPTER_NAME, l_ChapterName);
        b.putInt(CHAPTER_NUM, l_ChapterId);
        b.putInt(THEME_NUM, l_Theme);
        b.putBoolean(IS_FROM_MY_BOOK_ACTIVITY, l_isFromMyBookActivity);
        b.putString(BOOK_PATH, l_BookPath);

        mDirectoryFragment = com.tallatix.android.view.listPage.fragment.DirectoryFragment.newInstance(b);


        mBookmarkFragment = new com.tallatix.android.view.listPage.fragment.BookmarkFragment();

        // The bookmark bundle omits the chapter number, chapter name and HAS_TOC that the
        // directory bundle carries.
        Bundle b1 = new Bundle();
        b1.putString(BOOK_ID, l_BookId);
        b1.putBoolean(IS_FROM_BOOK_ACTIVITY, l_isFromChapterPage);

        b1.putInt(THEME_NUM, l_Theme);
        b1.putBoolean(IS_FROM_MY_BOOK_ACTIVITY, l_isFromMyBookActivity);
        b1.putString(BOOK_PATH, l_BookPath);
        mBookmarkFragment.setArguments(b1);

        // Insertion order fixes the tab positions: 0 is directory and 1 is bookmark.
        // onPageSelected and the order toggle rely on this.
        // After a recreation the pager shows the pages it restored, not new ones.
        Fragment restoredDirectory = getSupportFragmentManager().findFragmentByTag("android:switcher:" + mViewPager.getId() + ":0");
        // Swapping in the restored instance makes mDirectoryFragment the object the pager actually
        // displays, so onClick's showChapters and showDirectoryList calls reach a visible
        // fragment.
        if (restoredDirectory instanceof DirectoryFragment) {
            mDirectoryFragment = (DirectoryFragment) restoredDirectory;
        }
        fragments.add(mDirectoryFragment);
        fragments.add(mBookmarkFragment);

        DirMarkPagerAdapter mViewPagerAdapter = new DirMarkPagerAdapter(
                getSupportFragmentManager(), fragments);
        mViewPager.setAdapter(mViewPagerAdapter);
        taduTabStrip = (TaduTabStrip) findViewById(R.id.tab_strip);
        taduTabStrip.setViewPager(mViewPager);
        // Page changes reach this activity through the tab strip, which drives onPageSelected.
        taduTabStrip.setOnPageChangeListener(this);
        mName = (ImageView) findViewById(R.id.mydirectorymark_title_back_iv);
        mName.setOnClickListener(this);
        mBookName = (TextView) findViewById(R.id.mydirectorymark_bookname_tv);
        mBookName.setText(l_BookName);

        // 做倒序操作
        title_order = (TextView) findViewById(R.id.mydirectorymark_title_order);
        title_order_iv = (ImageView) findViewById(R.id.mydirectorymark_order_iv);
        // The label names the action a tap would perform: stored "asc" shows the reverse-order
        // label, stored "desc" shows the normal-order label, and any other stored value leaves the
        // layout's default text.
        if (l_isFromMyBookActivity == false) { // 来自我的书籍的时候无法倒序
            String l_Order = PrefUtil.getString(l_BookId, "asc");
            title_order.setOnClickListener(this);
            if ("asc".equals(l_Order)) {
                title_order.setText("倒序");
                title_order_iv.setImageResource(R.drawable.dir_dao_icon);
            } else if ("desc".equals(l_Order)) {
                title_order.setText("正序");
                title_order_iv.setImageResource(R.drawable.dir_zheng_icon);
            }
        } else {
            title_order.setVisibility(View.GONE); // 文字和图片都隐藏
            title_order_iv.setVisibility(View.GONE);
        }

        // Runs after mFlCenterGame is found and its click listener is set, so the null check
        // inside only fails on missing config.
        updateGameCenterVisibility();   //判断是否显示游戏

        // The animation starts whatever visibility was just chosen.
        startGameAnimation();
    }

    /**
     * 初始化广告数据
     */
    private void initAdWebView() {
        // JavaScript and DOM storage are on for the ad page, while form saving, zoom controls and
        // the vertical scrollbar are off.
        mAdWb.getSettings().setJavaScriptEnabled(true);
        mAdWb.getSettings().setSaveFormData(false);
        mAdWb.getSettings().setBuiltInZoomControls(false);
        mAdWb.requestFocusFromTouch();
        mAdWb.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        mAdWb.getSettings().setDomStorageEnabled(true);
        mAdWb.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        mAdWb.setVerticalScrollBarEnabled(false);// 去掉WebView右边滚动条.
        mAdWb.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        mAdWb.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                super.shouldOverrideUrlLoading(view, url);

                // 判断是否跳转到下载
                if (!UrlHandler.handleUrl(MyDirMarkActivity.this, url, null)) {
                    mAdWb.loadUrl(url);
                }
                return true;
            }
        });
        // Loads the ad page bundled in the app's assets.
        mAdWb.loadUrl("file:///android_asset/ad/advertising.html");
    }

    /**
     * 设置允许更多游戏显示
     */
    private void updateGameCenterVisibility() {
        // If the application singleton or its config is missing, the button keeps the visibility
        // from the layout.
        if (mFlCenterGame != null && ApplicationData.instance != null
                && ApplicationData.instance.getAppConfig() != null) {

            boolean isVisibility = ApplicationData.instance.getAppConfig().getGameCenterSwitch() == 1;

            mFlCenterGame.setVisibility(isVisibility ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 开始游戏动画效果
     */
    private void startGameAnimation() {
        // The null guard keeps repeated calls from stacking a second looping animator.
        if (mGameAnimator == null) {
            // Keyframes 10, -10, -10, 10 are evenly spaced over 700 ms, so about 233 ms per
            // segment: rise 20 px, hold at the top, fall back. Each cycle ends where it starts, so
            // the infinite repeat loops without a jump.
            mGameAnimator = ObjectAnimator.ofFloat(mFlCenterGame, "translationY",
                    new float[]{10F, -10F, -10F, 10F});
            mGameAnimator.setDuration(700);
            mGameAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            mGameAnimator.start();
        }
    }

    /**
     * 停止游戏动画效果 释放内存
     */
    private void stopGameAnimation() {
        // Nulling the field lets a later startGameAnimation build a fresh animator.
        if (mGameAnimator != null) {
            mFlCenterGame.clearAnimation();
            mGameAnimator.cancel();
            mGameAnimator = null;
        }
    }

    /**
     * Passes the status code to the status view; code 80 additionally replaces the title with the
     * book_offline string.
     */
    public void showStatus(int status) {
        if (status == 80) {
            mBookName.setText(getResources().getString(R.string.book_offline));
        }
        tdsv_index.setStatus(status);
    }

    public void setOrderVisible(boolean isDirectoryTab) {
        // Returning early keeps the toggle GONE, as initViews left it, for my-books launches.
        // Otherwise INVISIBLE keeps the header layout from shifting when leaving the directory
        // tab.
        if (l_isFromMyBookActivity) {
            return;
        }
        title_order.setVisibility(isDirectoryTab ? View.VISIBLE : View.INVISIBLE);
        title_order_iv.setVisibility(isDirectoryTab ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mydirectorymark_title_back_iv:
                finish();
                break;
            case R.id.mydirectorymark_title_order:
                if (l_isFromMyBookActivity == false) {
                    // Flips the stored order for this book. Example: stored "asc" becomes "desc"
                    // and the label switches to the normal-order text, so the next tap flips it
                    // back.
                    String l_Order = PrefUtil.getString(l_BookId, "asc");
                    if ("asc".equals(l_Order)) {
                    	EventTracker.track("catalog_invertedorder"); //点击 倒序
                        title_order.setText("正序");
                        title_order_iv.setImageResource(R.drawable.dir_zheng_icon);
                        PrefUtil.putString(l_BookId, "desc");
                    } else if ("desc".equals(l_Order)) {
                    	EventTracker.track("catalog_positiveorder"); //点击 正序
                        title_order.setText("倒序");
                        title_order_iv.setImageResource(R.drawable.dir_dao_icon);
                        PrefUtil.putString(l_BookId, "asc");
                    }

                    // The directory fragment is redrawn after the preference is written, so it
                    // reads the new order. Online it calls showChapters; offline it calls
                    // showDirectoryList with a null list.
                    if (AppUtils.getNetworkInfo().isConnectToNetwork()) {
                        mDirectoryFragment.showChapters();
                    } else {
                        mDirectoryFragment.showDirectoryList((BookDirectoryList) null);
                    }

                }
                break;
            case R.id.center_game:
                EventTracker.track("gameCenter_catalogue");
                openPopBrowser(com.tallatix.android.common.util.AppConstants.GAME_CENTER_URL,
                        32);
                break;
            default:
                break;
        }
    }

    @Override
    public void finish() {
        // The custom exit animation is applied only for the two launch sources that used the list
        // enter animation. Other callers get the default.
        super.finish();
        if (l_isFromChapterPage || l_isFromMyBookActivity)
            overridePendingTransition(R.anim.slide_out_left, R.anim.anim_mylist_exit);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int position) {
        // Position 0 is the directory tab, as fixed by the insertion order in initViews.
        setOrderVisible(position == 0);
        if (position == 0) {
            EventTracker.track("catalog_catalog");
        } else {
            EventTracker.track("catalog_bookmark");
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the infinitely repeating animator so it does not keep running after the screen
        // is gone.
        super.onDestroy();

        stopGameAnimation();
    }

}
