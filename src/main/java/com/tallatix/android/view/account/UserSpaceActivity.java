/*
 * Shows the account screen: onCreate registers with EventBus, finds the views and starts an
 * asynchronous load whose callbacks switch between loading, failed and content states and fill the
 * views from the response. The user status in the response chooses between a guest layout and a
 * signed-in layout, and the bound-account icons keep their bound state in their selected flag,
 * which the click handler reads later. Taps go through onClickNoCombo, which logs a tracking event
 * and opens the matching screen, browser page or bind flow. EventBus events can mark the screen
 * for refresh, swap the avatar or trigger a reload that keeps the current content visible.
 */
package com.tallatix.android.view.account;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.bumptech.glide.Glide;
import com.tallatix.android.common.download.ApiCallback;
import com.tallatix.android.common.download.SessionDialogHelper;
import com.tallatix.android.common.network.api.service.UserSpaceService;
import com.tallatix.android.common.util.AppDialogUtil;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.model.RetrofitResult;
import com.tallatix.android.model.json.BaseBeen;
import com.tallatix.android.model.json.EventMessage;
import com.tallatix.android.model.json.UserSpaceData;
import com.tallatix.android.model.json.UserSpaceMap;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.xiangcunread.R;

import retrofit2.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

@Route(path = "/activity/predilection_user_space")
public class UserSpaceActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The three values accepted by showState; each one selects which of loadingView, failedView
     * and contentView is visible.
     */
    private static final int STATE_FAILED = 0;
    private static final int STATE_CONTENT = 1;
    private static final int STATE_LOADING = 2;

    private Button loginButton;
    private ImageView iconSetImage;
    private TextView usernameText;
    private TextView vipTag;
    private TextView levelText;
    private View userLevelLayout;
    private View profileLayout;
    private TextView profileStateText;
    private View levelLayout;
    private View commentLayout;
    private View collectionLayout;
    private View bindPhoneLayout;
    private TextView bindPhoneText;
    private TextView bindPhoneTipText;
    private TextView bindPhoneStateText;
    private ImageView sinaBindImage;
    private ImageView tencentBindImage;
    private ImageView weixinBindImage;
    private View changePasswordLayout;
    private View loadingView;
    private View failedView;
    private View contentView;
    private View changePasswordDivider;
    private View switchAccountLayout;
    private ImageView statusTopImage;


    /**
     * Set only from a load that returned non-null data; the profile, comment, collection and
     * phone-binding taps read it, so it stays null until such a load completes.
     */
    private UserSpaceData userSpaceData = null;
    /**
     * When true, loadUserSpaceData skips the loading state so the current screen stays up while a
     * reload runs; both EventBus handlers set it and only a tap on the failed view clears it.
     */
    private boolean needRefresh = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setComeFromFullscreenTheme();
        setContentView(R.layout.user_space_activity);
        // Matched by the EventBus.getDefault().unregister(this) call in onDestroy. Keep the two paired.
        EventBus.getDefault().register(this);
        initViews();
        // Runs after initViews because showState and the callbacks use the view fields it fills.
        loadUserSpaceData();
    }

    private void loadUserSpaceData() {
        // Example: the first load from onCreate has needRefresh false, so loadingView appears; a
        // reload from "event_bind_login_refresh" has it true, so the content stays on screen until
        // the callback changes the state.
        if (!needRefresh) {
            showState(STATE_LOADING);
            needRefresh = false;
        }
        // Sent asynchronously; a null payload in a successful reply is handled the same as an
        // error and shows the failed view.
        new SessionDialogHelper().buildRequest((BaseBeen) null).create(UserSpaceService.class).getUserSpace().enqueue(new ApiCallback<UserSpaceData>() {
            @Override
            public void onSuccess(RetrofitResult<UserSpaceData> result) {
                userSpaceData = result.getData();
                if (userSpaceData != null) {
                    showState(STATE_CONTENT);
                    bindUserSpaceData(userSpaceData);
                } else {
                    showState(STATE_FAILED);
                }
            }

            @Override
            public void onError(Throwable throwable, Response<RetrofitResult<UserSpaceData>> call) {
                showState(STATE_FAILED);
            }
        });
    }

    /**
     * userStatus 0 gets the guest layout and 1 the signed-in layout; any other value skips both
     * and updates only the VIP, level and bound-account parts below.
     */
    private void bindUserSpaceData(UserSpaceData userSpaceData) {
        if (userSpaceData == null) {
            showState(STATE_FAILED);
            return;
        }

        UserSpaceMap userMap = userSpaceData.getUserMap();
        String image = userMap.getUserImage();

        int userStatus = userSpaceData.getUserMap().getUserStatus();
        if (userStatus == 0) {
            switchAccountLayout.setVisibility(View.GONE);
            userLevelLayout.setVisibility(View.GONE);
            loginButton.setVisibility(View.VISIBLE);
            // The guest placeholder is shown while the avatar loads.
            Glide.with(this).load(image).dontAnimate().placeholder(R.drawable.user_space_unlogin_icon).into(iconSetImage);
            usernameText.setText("游客：" + userMap.getNickName());

            // For guests the profile and phone rows always show as unfinished and unbound,
            // whatever the response holds.
            profileStateText.setText("待完善");

            bindPhoneStateText.setText("未绑定");
            bindPhoneStateText.setTextColor(Color.parseColor("#f75b5a"));
            bindPhoneText.setText("绑定手机");
            bindPhoneTipText.setVisibility(View.VISIBLE);

        } else if (userStatus == 1) {
            switchAccountLayout.setVisibility(View.VISIBLE);
            userLevelLayout.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.GONE);

            Glide.with(this).load(image).dontAnimate().placeholder(R.drawable.user_space_login_icon).into(iconSetImage);

            usernameText.setText(userMap.getNickName());

            // isPerfect 0 shows the unfinished label; 1 makes it INVISIBLE rather than GONE so it
            // keeps its space in the row; any other value leaves the label as it was.
            int isPerfect = userMap.getIsPerfect();
            if (isPerfect == 0) {
                profileStateText.setVisibility(View.VISIBLE);
                profileStateText.setText("待完善");
            } else if (isPerfect == 1) {
                profileStateText.setVisibility(View.INVISIBLE);
            }

            String cellPhone = userMap.getCellPhone();
            bindPhoneTipText.setVisibility(View.GONE);
            // The change-password row and its divider are shown only when a phone number is
            // present, and then the number replaces the unbound label in grey.
            if (TextUtils.isEmpty(cellPhone)) {
                changePasswordDivider.setVisibility(View.GONE);
                changePasswordLayout.setVisibility(View.GONE);
                bindPhoneText.setText("绑定手机");
                bindPhoneStateText.setText("未绑定");
                bindPhoneStateText.setTextColor(Color.parseColor("#f75b5a"));
            } else {
                changePasswordDivider.setVisibility(View.VISIBLE);
                changePasswordLayout.setVisibility(View.VISIBLE);
                bindPhoneText.setText("修改绑定手机");
                bindPhoneStateText.setText(cellPhone);
                bindPhoneStateText.setTextColor(Color.parseColor("#999999"));
            }
        }

        vipTag.setBackgroundResource(userMap.isVip() ? R.drawable.vip_enable : R.drawable.vip_disable);
        vipTag.setText(userMap.getVipLevelString());
        levelText.setText("Lv." + userMap.getGrowUpLev());

        // Each social icon's selected flag records whether the matching account id is non-empty;
        // onClickNoCombo reads that flag to choose between a toast and the bind flow.
        if (TextUtils.isEmpty(userMap.getTecent_wx())) {
            weixinBindImage.setSelected(false);
        } else {
            weixinBindImage.setSelected(true);
        }

        if (TextUtils.isEmpty(userMap.getTecent_qq())) {
            tencentBindImage.setSelected(false);
        } else {
            tencentBindImage.setSelected(true);
        }

        if (TextUtils.isEmpty(userMap.getSina_weibo())) {
            sinaBindImage.setSelected(false);
        } else {
            sinaBindImage.setSelected(true);
        }
    }

    /**
     * Hides all three views first so that at most one is visible afterwards; an unknown state
     * leaves all three hidden.
     */
    private void showState(int state) {
        loadingView.setVisibility(View.GONE);
        failedView.setVisibility(View.GONE);
        contentView.setVisibility(View.GONE);
        switch (state) {
            case STATE_FAILED:
                failedView.setVisibility(View.VISIBLE);
                break;
            case STATE_CONTENT:
                contentView.setVisibility(View.VISIBLE);
                break;
            case STATE_LOADING:
                loadingView.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Find the Views in the layout
     */
    private void initViews() {
        userLevelLayout = (View) findViewById(R.id.user_level_layout);

        loginButton = (Button) findViewById(R.id.login_button);
        loginButton.setOnClickListener(this);

        iconSetImage = (ImageView) findViewById(R.id.user_space_iconset_iv);
        usernameText = (TextView) findViewById(R.id.user_space_username_tv);
        vipTag = (TextView) findViewById(R.id.tag_vip);
        vipTag.setOnClickListener(this);
        levelText = (TextView) findViewById(R.id.textViewLevel);
        levelText.setOnClickListener(this);
        profileLayout = (View) findViewById(R.id.user_space_profile_rl);
        profileLayout.setOnClickListener(this);
        profileStateText = (TextView) findViewById(R.id.user_space_profile_state_tv);
        levelLayout = (View) findViewById(R.id.user_space_level_rl);
        levelLayout.setOnClickListener(this);
        commentLayout = (View) findViewById(R.id.user_space_comment_rl);
        commentLayout.setOnClickListener(this);
        collectionLayout = (View) findViewById(R.id.user_space_collection_rl);
        collectionLayout.setOnClickListener(this);
        bindPhoneLayout = (View) findViewById(R.id.user_space_bindphone_rl);
        bindPhoneLayout.setOnClickListener(this);
        bindPhoneText = (TextView) findViewById(R.id.user_space_bindphone_tv);
        bindPhoneTipText = (TextView) findViewById(R.id.user_space_bindphone_tip_tv);
        bindPhoneStateText = (TextView) findViewById(R.id.user_space_bindphone_state_tv);
        sinaBindImage = (ImageView) findViewById(R.id.user_space_bindaccount_sina);
        sinaBindImage.setOnClickListener(this);
        tencentBindImage = (ImageView) findViewById(R.id.user_space_bindaccount_tencent);
        tencentBindImage.setOnClickListener(this);
        weixinBindImage = (ImageView) findViewById(R.id.user_space_bindaccount_weixin);
        weixinBindImage.setOnClickListener(this);
        changePasswordLayout = (View) findViewById(R.id.user_space_change_password_rl);
        changePasswordLayout.setOnClickListener(this);
        loadingView = (View) findViewById(R.id.user_space_loading);
        failedView = (View) findViewById(R.id.user_space_failed);
        // Tapping the failed view retries the load through onClickNoCombo.
        failedView.setOnClickListener(this);
        contentView = (View) findViewById(R.id.user_space_content_all);
        changePasswordDivider = (View) findViewById(R.id.user_space_below_change_password_divider);
        switchAccountLayout = (View) findViewById(R.id.user_space_switch_account_ll);
        switchAccountLayout.setOnClickListener(this);
        statusTopImage = (ImageView) findViewById(R.id.user_space_status_top_iv);
        // On API 19 and above the top image is stretched to cover the status bar plus a 44 dp bar;
        // for example a 72 px status bar and a dpToPx result of 132 give 204 px. Below 19 the
        // layout height is kept.
        if (Build.VERSION.SDK_INT >= 19) {
            ViewGroup.LayoutParams layoutParams = statusTopImage.getLayoutParams();
            layoutParams.height = AppUtils.getStatusBarHeight(this) + AppUtils.dpToPx(44.0F);
            statusTopImage.setLayoutParams(layoutParams);
        }
    }

    /**
     * Every case below depends on the listener set for its view in initViews; ids without a case
     * fall through to default and do nothing.
     */
    @Override
    public void onClickNoCombo(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.login_button:
                EventTracker.track("Myspace_login");
                intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                break;
            case R.id.user_space_switch_account_ll:
                EventTracker.track("Myspace_changeAccount");
                // This string event is posted before LoginActivity is started.
                EventBus.getDefault().post("event_back_up_book_shelf");
                intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                break;
            case R.id.user_space_profile_rl:
                EventTracker.track("Myspace_mydata");
                // Guests (status 0) are sent to login instead of the profile screen and other
                // status values do nothing; this expects userSpaceData from a successful load.
                int userStatus = userSpaceData.getUserMap().getUserStatus();
                if (userStatus == 0) {
                    intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                } else if (userStatus == 1) {
                    intent = new Intent(this, UserProfileActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.user_space_comment_rl:
                EventTracker.track("Myspace_bookreview");
                // The comment and collection pages open at addresses taken from the last response,
                // not fixed ones.
                openPopBrowser(userSpaceData.getMyCommentsUrl());
                break;
            case R.id.user_space_collection_rl:
                EventTracker.track("Myspace_collection");
                openPopBrowser(userSpaceData.getMyFavoriteUrl());
                break;
            case R.id.user_space_level_rl:
                EventTracker.track("Myspace_grade");
                intent = new Intent(this, RankActivity.class);
                startActivity(intent);
                break;
            case R.id.user_space_bindphone_rl:
                EventTracker.track("Myspace_bindingnum");
                userStatus = userSpaceData.getUserMap().getUserStatus();
                if (userStatus == 0) {
                    intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                } else if (userStatus == 1) {
                    intent = new Intent(this, BoundPhoneActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.user_space_bindaccount_sina:
                EventTracker.track("Myspace_binding_microblog");
                // A selected icon means the account is already bound, so only a toast appears;
                // otherwise the bind flow starts with the "bind" mode string.
                if (sinaBindImage.isSelected()) {
                    AppUtils.showToast("账号已绑定", false);
                } else {
                    AppDialogUtil.loginWithWeibo(this, "bind");
                }
                break;
            case R.id.user_space_bindaccount_tencent:
                EventTracker.track("Myspace_binding_qq");
                if (tencentBindImage.isSelected()) {
                    AppUtils.showToast("账号已绑定", false);
                } else {
                    AppDialogUtil.loginWithQQ(this, "bind");
                }
                break;
            case R.id.user_space_bindaccount_weixin:
                EventTracker.track("Myspace_binding_wechat");
                if (weixinBindImage.isSelected()) {
                    AppUtils.showToast("账号已绑定", false);
                } else {
                    AppDialogUtil.loginWithWechat(this, "bind");
                }
                break;
            case R.id.user_space_change_password_rl:
                EventTracker.track("Myspace_changepassword");
                intent = new Intent(this, ChangePasswordActivity.class);
                startActivity(intent);
                break;
            case R.id.user_space_failed:
                // Cleared so the retry shows the loading view; without a connection only a toast
                // appears and the failed view stays.
                needRefresh = false;
                if (AppUtils.getNetworkInfo().isConnectToNetwork()) {
                    loadUserSpaceData();
                } else {
                    AppUtils.showToast("网络异常，请检查网络！", false);
                }
                break;
            case R.id.tag_vip:
                EventTracker.track("Myspace_VIP");
                intent = new Intent(this, RankActivity.class);
                // The VIP tag, the level text and the level row all open RankActivity; the tag
                // passes entry 1, the level text entry 0, and the level row passes no entry.
                intent.putExtra("entry", 1);
                startActivity(intent);
                break;
            case R.id.textViewLevel:
                EventTracker.track("Myspace_Lv");
                intent = new Intent(this, RankActivity.class);
                intent.putExtra("entry", 0);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so no event reaches the activity once it is being
        // destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onEventMainThread(EventMessage eventMessage) {
        // Only id 16385 is handled: it marks the screen for refresh without reloading and, when
        // msg holds a non-empty image address, loads it straight into the avatar, falling back to
        // the signed-in icon on error.
        if (eventMessage.getId() == 16385) {
            needRefresh = true;
            if (!TextUtils.isEmpty(eventMessage.getMsg()) && iconSetImage != null) {
                Glide.with(this).load(eventMessage.getMsg()).asBitmap().error(R.drawable.user_space_login_icon).dontAnimate().into(new com.bumptech.glide.request.target.SimpleTarget() {
                    @Override
                    public void onResourceReady(Object resource, com.bumptech.glide.request.animation.GlideAnimation transition) {
                        setBitmap((Bitmap) resource, transition);
                    }

                    // Does the bitmap assignment for onResourceReady, setting the loaded image on
                    // the avatar view.
                    public void setBitmap(Bitmap bitmap, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> transition) {
                        iconSetImage.setImageBitmap(bitmap);
                    }
                });
            }
        }
    }

    @Subscribe
    public void onEventMainThread(String message) {
        // Reloads with needRefresh set, so the old content stays visible instead of the loading
        // view.
        if (TextUtils.equals("event_bind_login_refresh", message)) {
            needRefresh = true;
            loadUserSpaceData();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Posted on every resume, including the first; this activity's own String subscriber also
        // receives it but acts only on "event_bind_login_refresh".
        EventBus.getDefault().post("event_share_closspd");
    }
}
