/*
 * Hosts the YuTang home screen: a tabbed pager of BookStoreBrowserFragment pages, one per
 * YuTangNativeButton, plus a top "more" menu, a message dot and a sliding question button.
 * loadData first builds tabs from the button list cached in YuTangButtonDao and the book-bar URL
 * cached in PrefUtil. requestBarInfo then fetches fresh bar data, rebuilds the pager and refreshes
 * both caches. The fetched YuTangNativeBarResult is kept in barResult and shared by the message
 * dot, the more menu and openBrowserByType, which opens nothing until it arrives. String events on
 * EventBus, including the one YuTangChoiceHobbyActivity posts after saving labels, trigger a new
 * bar request.
 */
package com.tallatix.android.view.bookstore.yutang;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.tallatix.android.common.database.YuTangButtonDao;
import com.tallatix.android.common.download.ApiCallback;
import com.tallatix.android.common.download.SessionDialogHelper;
import com.tallatix.android.common.network.api.service.YuTangService;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.component.debug.log.Logger;
import com.tallatix.android.model.RetrofitResult;
import com.tallatix.android.model.YuTangNativeButton;
import com.tallatix.android.model.json.BaseBeen;
import com.tallatix.android.model.json.result.YuTangNativeBarResult;
import com.tallatix.android.model.json.result.YuTangOpenResult;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.account.UserSpaceActivity;
import com.tallatix.android.view.bookstore.adapter.BookstorePagerAdapter;
import com.tallatix.android.view.bookstore.widget.SlidingTabLayout;
import com.tallatix.android.view.customControls.ObservableListView;
import com.tallatix.android.view.customControls.TDInterceptViewPager;
import com.tallatix.android.view.customControls.TDStatusView;
import com.tallatix.android.view.dialog.BaseDialog;
import com.tallatix.xiangcunread.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 语堂首页
 */
@Route(path = "/activity/app_yu_tang")
public class YuTangActivity extends BaseActivity implements BookStoreBrowserFragment.YuTangHost {

    private ImageView moreButton;

    private TDInterceptViewPager viewPager;
    private ImageView messageDot;

    private YuTangPagerAdapter pagerAdapter;
    private SlidingTabLayout tabLayout;
    private View questionView;

    /**
     * Tab source read by YuTangPagerAdapter; setupPager refills it in place and then creates a new
     * adapter over it.
     */
    private List<YuTangNativeButton> buttons = new ArrayList<>();
    private static final int ANIMATION_DURATION = 300;
    private TDStatusView statusView;
    private String bookbarUrl;
    PopupWindow morePopup;
    /**
     * Latest bar response, null until requestBarInfo succeeds; readers either check it for null or
     * go through hasNewMessage.
     */
    YuTangNativeBarResult barResult;
    YuTangPopupWindow guideDialog;
    public static final String FROM_EXTRA = "from";
    /**
     * Filled by ARouter.inject from the intent extra "from" and sent as the first argument of
     * getNativeBar.
     */
    @Autowired
    public int from;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must run before the fallback below and before initViews starts requestBarInfo,
        // which sends from to the server; the fallback reads the same extra again only while the
        // value is still 0.
        ARouter.getInstance().inject(this);
        if (from == 0) {
            from = getIntent().getIntExtra(FROM_EXTRA, from);
        }
        // Registration is paired with the unregister in onDestroy, so string events reach this
        // screen only while it exists.
        EventBus.getDefault().register(this);
        // The flag defaults to true and YuTangChoiceHobbyActivity sets it to false when it opens,
        // so the label choice screen is launched over this one only until that first opening.
        if (PrefUtil.getBoolean("yutang_is_frist_choice_hobby", true)) {
            startActivity(new Intent(this, YuTangChoiceHobbyActivity.class));
        }
        setContentView(R.layout.yutang_activity);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    public void initViews() {
        statusView = findViewById(R.id.status);
        viewPager = findViewById(R.id.pager);
        messageDot = findViewById(R.id.yutang_more_button_new_msg);
        moreButton = findViewById(R.id.yutang_more_button);
        questionView = findViewById(R.id.question);
        tabLayout = findViewById(R.id.sliding_tabs);
        tabLayout.setCustomTabView(R.layout.yutang_tab_indicator, R.id.yutang_tab_title);
        tabLayout.setTabTextScale(0.8f);
        tabLayout.setSelectedIndicatorColors(new int[]{getResources().getColor(R.color.comm_color)});
        tabLayout.setDistributeEvenly(false);
        tabLayout.setIndicatorEnabled(true);
        tabLayout.setOnPageChangeListener(pageChangeListener);
        tabLayout.setTextBoldOnSelect(true);
        tabLayout.setVisibleTabCount(3);
        moreButton.setOnClickListener(this);
        questionView.setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.yutang_sreach).setOnClickListener(this);
        findViewById(R.id.yutang_choice).setOnClickListener(this);
        findViewById(R.id.yutang_notify_message).setOnClickListener(this);
        statusView.setOnStatusClickListener(statusListener);
        // loadData runs last because it uses statusView, viewPager and tabLayout, which must
        // already be found and set up.
        loadData();
    }

    TDStatusView.StatusClickListener statusListener = new TDStatusView.StatusClickListener() {
        @Override
        public void onStatusClick(int status, boolean isHandClick) {
            // Status 32 is the one loadData sets when the cache holds no buttons, so a click on it
            // retries the whole load.
            if (status == 32) {
                loadData();
            }
        }
    };
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        // A page's content loads when its tab is selected; the cast holds because getItem only
        // creates BookStoreBrowserFragment pages.
        @Override
        public void onPageSelected(int i) {
            ((BookStoreBrowserFragment) pagerAdapter.getFragment(i)).loadContent();
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };

    public void loadData() {
        // Status 48 is shown while loading; it stays until cached or fetched buttons hide the
        // view, or is replaced by 32 when the cache is empty.
        statusView.setStatus(48);
        bookbarUrl = PrefUtil.getString("yutang_book_bar_url");
        // This local list shadows the field of the same name; setupPager copies it into the field.
        List<YuTangNativeButton> buttons = new YuTangButtonDao().getButtons();
        //判断数据库中是否有数据
        if (buttons != null && buttons.size() > 0) {
            statusView.setVisibility(View.GONE);
            setupPager(buttons);
        } else {
            statusView.setStatus(32);
        }
        // The request runs whether or not the cache had buttons, so cached tabs appear first and
        // are then replaced by the server's list.
        requestBarInfo();
    }


    public void requestBarInfo() {
        final retrofit2.Call<RetrofitResult<YuTangNativeBarResult>> request = new SessionDialogHelper()
                .buildRequest((BaseBeen) null)
                .create(YuTangService.class)
                .getNativeBar(from, mUserBehavior);
        addCall(request);
        request.enqueue(new ApiCallback<YuTangNativeBarResult>() {
            @Override
            public void onSuccess(RetrofitResult<YuTangNativeBarResult> result) {
                // Null data leaves the screen as loadData left it, and so does onError, whose body
                // is empty.
                if (result.getData() != null) {
                    statusView.setVisibility(View.GONE);
                    barResult = null;
                    barResult = result.getData();
                    // bookbarUrl must be set before setupPager, whose guard returns early on an
                    // empty URL.
                    bookbarUrl = barResult.getBookbarDomain();

                    //如果有未读消息响应小红点
                    if (hasNewMessage()) {
                        messageDot.setVisibility(View.VISIBLE);
                    } else {
                        messageDot.setVisibility(View.GONE);
                    }

                    // Caching the buttons and the URL lets the next loadData build tabs before the
                    // network answers.
                    setupPager(result.getData().getButtons());
                    new YuTangButtonDao().saveButtons(result.getData().getButtons());
                    PrefUtil.putString("yutang_book_bar_url", bookbarUrl);
                }
            }

            @Override
            public void onError(Throwable t, retrofit2.Response<RetrofitResult<YuTangNativeBarResult>> response) {
            }
        });
    }


    /**
     * 根据按钮列表设置tab页
     */
    public void setupPager(List<YuTangNativeButton> buttons) {
        // An empty list or a missing book-bar URL leaves the current tabs and adapter untouched.
        if (buttons == null || buttons.size() == 0 || bookbarUrl == null || bookbarUrl.length() == 0) {
            return;
        }
        this.buttons.clear();
        for (YuTangNativeButton data : buttons) {
            this.buttons.add(data);
        }
        // A fresh adapter on each call makes the pager and tab strip read the new list; since the
        // adapter reads this.buttons directly, the list should change only through this method.
        pagerAdapter = new YuTangPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setViewPager(viewPager);
    }

    /**
     * Builds pages from the shared buttons field: page i is a BookStoreBrowserFragment for button
     * i's URL, and its title is that button's name.
     */
    public class YuTangPagerAdapter extends BookstorePagerAdapter {

        public YuTangPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            return BookStoreBrowserFragment.newInstance(buttons.get(i).getUrl(), buttons.get(i).getName());
        }

        @Override
        public int getCount() {
            return buttons.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return buttons.get(position).getName();
        }
    }


    /**
     * Brings the question button back to rest when the list scrolls down and slides it away
     * downward when the list scrolls up.
     */
    @Override
    public void onListScrolled(ObservableListView.ScrollCallback scrollCallback) {
        float currentTrans = questionView.getTranslationY();
        int fullHeight = questionView.getHeight();
        if (scrollCallback == ObservableListView.ScrollCallback.DOWN) {
            // A DOWN scroll is skipped only when translationY equals exactly minus the view
            // height.
            if (currentTrans != -fullHeight) {
                slideQuestionView(0);//如果向下滑动，就展示提问图标
            }
        } else if (scrollCallback == ObservableListView.ScrollCallback.UP) {
            // The hiding distance is the view height plus its bottom margin, e.g. height 120 and
            // margin 16 give translationY 136.
            int endTrans = fullHeight + ((ViewGroup.MarginLayoutParams) questionView.getLayoutParams()).bottomMargin;
            slideQuestionView(endTrans);
        }
    }

    void slideQuestionView(int distance) {
        // Cancelling first stops a running slide, so a quick change of direction animates from the
        // current position toward the new target.
        ViewCompat.animate(questionView).cancel();
        ViewCompat.animate(questionView).translationY(distance).setDuration(ANIMATION_DURATION).start();
    }

    @Override
    public void onPageLoaded() {
    }

    public void setPagingEnabled(boolean enabled) {
        viewPager.setInterceptEnabled(enabled);
    }

    @Override
    public boolean isHostReady() {
        return true;
    }

    @Override
    public void onClickCombo(View v) {
        // Handles the top bar buttons and also the more menu items, whose views get this activity
        // as listener in showMoreMenu.
        switch (v.getId()) {
            case R.id.btn_back://返回
                finish();
                break;
            case R.id.yutang_more_button: //处理更多按钮点击事件
                showMoreMenu();
                break;
            case R.id.yutang_sreach: //跳转到语堂客户端的搜索页面
                if (AppUtils.getNetworkInfo().isConnectToNetwork()) {
                    startActivity(new Intent(this, YuTangSearchActivity.class));
                } else {
                    AppUtils.showToast("网络异常，请检查网络", false);
                }
                break;
            case R.id.yutang_notify_message: //跳转到消息页面
                openBrowserByType(2);
                // Clearing the dot and the flag in barResult keeps hasNewMessage false, so the dot
                // inside the next more menu is hidden too.
                messageDot.setVisibility(View.GONE);
                if (barResult != null) {
                    barResult.setIsHadMessage(0);
                }
                break;
            case R.id.yutang_choice: //选择兴趣页面
                startActivity(new Intent(this, YuTangChoiceHobbyActivity.class));
                break;
            case R.id.question:
                showGuideDialog();
                break;
            case R.id.more_button_answer: //处理更多菜单中回答按钮点击事件
                openBrowserByType(1);
                break;
            case R.id.more_button_message: //处理更多菜单中消息按钮点击事件
                openBrowserByType(2);
                messageDot.setVisibility(View.GONE);
                if (barResult != null) {
                    barResult.setIsHadMessage(0);
                }
                break;
            case R.id.more_button_my: //处理更多菜单中我的按钮点击事件
                openBrowserByType(3);
                break;
            case R.id.more_button_question: //处理更多菜单中求助按钮点击事件
                openQuestion();
                break;
        }
    }


    public void showGuideDialog() {
        guideDialog = new YuTangPopupWindow(this);
        guideDialog.adjustSize();
        guideDialog.show(findViewById(R.id.yutang_layout));

        // The question button is hidden right after the guide is shown, and this listener shows it
        // again when the guide closes.
        guideDialog.setOnDismissListener(() -> {
            restoreQuestionView();
        });
        setQuestionVisibility(View.GONE);
    }

    private void restoreQuestionView() {
        setQuestionVisibility(View.VISIBLE);
    }

    private void setQuestionVisibility(int visibility)

    {
        questionView.setVisibility(visibility);
    }


    /**
     * Maps a type to a URL built from the book-bar domain plus a path from barResult: 1 answer, 2
     * message, 3 my, 4 question. openPopBrowser gets 4 when that entry's screen flag is true and 8
     * otherwise. Without network or before a bar response nothing opens, and unknown types are
     * only logged.
     */
    public void openBrowserByType(int type) {
        if (!AppUtils.getNetworkInfo().isConnectToNetwork()) {
            AppUtils.showToast("网络异常，请检查网络", false);
            return;
        }
        if (barResult == null) {
            return;
        }

        // The more menu, when one was shown, is closed before the page opens.
        if (morePopup != null) {
            morePopup.dismiss();
        }
        switch (type) {
            case 4:
                if (barResult.isQuestionScreen()) {
                    openPopBrowser(barResult.getBookbarDomain() + barResult.getQuestionUrl(), 4);
                } else {
                    openPopBrowser(barResult.getBookbarDomain() + barResult.getQuestionUrl(), 8);
                }
                break;
            case 1:
                if (barResult.isAnswerScreen()) {
                    openPopBrowser(barResult.getBookbarDomain() + barResult.getAnswerUrl(), 4);
                } else {
                    openPopBrowser(barResult.getBookbarDomain() + barResult.getAnswerUrl(), 8);
                }
                break;
            case 2:
                if (barResult.isMessageScreen()) {
                    openPopBrowser(barResult.getBookbarDomain() + barResult.getMessageUrl(), 4);
                } else {
                    openPopBrowser(barResult.getBookbarDomain() + barResult.getMessageUrl(), 8);
                }
                break;
            case 3:
                if (barResult.isMyScreen()) {
                    openPopBrowser(barResult.getBookbarDomain() + barResult.getMyUrl(), 4);
                } else {
                    openPopBrowser(barResult.getBookbarDomain() + barResult.getMyUrl(), 8);
                }
                break;
            default:
                Logger.d("sample-books", "Can not find this type: " + type);
        }
    }


    public boolean hasNewMessage() {
        if (barResult == null) {
            return false;
        }
        // Only the value 1 counts as an unread message.
        return barResult.getIsHadMessage() == 1;
    }

    /**
     * 用户信息重置后刷新
     */
    @Subscribe
    public void onEventMainThread(String msg) {
        // Both String subscribers receive every String posted on the default bus, so each one
        // filters by its own text.
        if (TextUtils.equals(msg, "event_reset_user_info_data")) {
            requestBarInfo();
        }
    }

    /**
     * 选择兴趣后刷新
     */
    @Subscribe
    public void onEvent(String s) {
        // YuTangChoiceHobbyActivity posts this text after labels are saved, so the bar data and
        // tabs are fetched again.
        if (TextUtils.equals(s, "yutang_choice_label")) {
            requestBarInfo();
        }
    }

    /**
     * 判断当前用户是否拥有提问权限
     */
    public void openQuestion() {
        final retrofit2.Call<RetrofitResult<YuTangOpenResult>> request = new SessionDialogHelper()
                .buildRequest((BaseBeen) null)
                .create(YuTangService.class)
                .checkQuestionQualified();
        ApiCallback<YuTangOpenResult> callback = new ApiCallback<YuTangOpenResult>() {
            @Override
            public void onSuccess(RetrofitResult<YuTangOpenResult> result) {
                if (result.getData() == null) {
                    return;
                }
                // Qualified 1 opens the question page (type 4), 0 asks the user to complete the
                // profile, and any other value does nothing.
                switch (result.getData().getQualified()) {
                    case 1:
                        openBrowserByType(4);
                        break;
                    case 0:
                        showProfileDialog();
                        break;
                }
            }

            @Override
            public void onError(Throwable t, retrofit2.Response<RetrofitResult<YuTangOpenResult>> m) {
                String msg = getString(R.string.network_exception);
                // The server's message is preferred; without a response body the generic network
                // string is shown.
                if (m != null && m.body() != null) {
                    msg = m.body().getMessage();
                }
                AppUtils.showToast(msg, false);
            }
        };
        callback.setDialog(this, request, "正在打开", true);
        addCall(request);
        request.enqueue(callback);
    }

    /**
     * Both buttons close the dialog; the go button then opens UserSpaceActivity.
     */
    private void showProfileDialog() {
        BaseDialog dialog = new BaseDialog(this, R.style.TANUNCStyle);
        View extView = LayoutInflater.from(this).inflate(R.layout.dialog_yutang_toase, null);
        dialog.setDialogView(extView);
        extView.findViewById(R.id.tv_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        extView.findViewById(R.id.tv_go).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                //跳转到个人资料页
                startActivity(new Intent(getApplicationContext(), UserSpaceActivity.class));
            }
        });
        dialog.show();
    }

    /**
     * 展示顶部更多菜单的 popwindow
     */
    public void showMoreMenu() {
        // Each call inflates a new menu and replaces morePopup; its four items use this activity
        // as click listener, so their ids reach the more_button cases in onClickCombo.
        View view = getLayoutInflater().inflate(R.layout.yutang_show_more_buttom, null);
        //添加监听
        view.findViewById(R.id.more_button_answer).setOnClickListener(this);
        view.findViewById(R.id.more_button_message).setOnClickListener(this);
        view.findViewById(R.id.more_button_my).setOnClickListener(this);
        view.findViewById(R.id.more_button_question).setOnClickListener(this);
        //处理菜单中消息按钮红点
        ImageView dot = view.findViewById(R.id.more_button_message_dot);
        if (hasNewMessage()) {
            dot.setVisibility(View.VISIBLE);
        } else {
            dot.setVisibility(View.GONE);
        }
        //显示更多按钮popwindow
        morePopup = new PopupWindow();
        morePopup.setContentView(view);
        morePopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        morePopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable plus outside-touchable, together with a background drawable, lets a touch
        // outside the popup close it.
        morePopup.setFocusable(true);
        morePopup.setOutsideTouchable(true);
        morePopup.setBackgroundDrawable(new BitmapDrawable());
        // Shown below the more button, shifted 10 px to the right.
        morePopup.showAsDropDown(moreButton, 10, 0);
    }
}
