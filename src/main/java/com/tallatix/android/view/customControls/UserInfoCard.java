/*
 * Drives the personal-centre panel: it binds the views, sets up the list rows and badges, shows a
 * cached profile read off the main thread, then refreshes from four network calls and saves the
 * results to the file cache and preferences. The refresh Runnable is posted on the root view,
 * where postRefresh throttles it by REFRESH_INTERVAL_MS and cancelRefresh removes pending posts.
 * Badge state sits in PrefUtil keys that the click handler and the EventBus handlers also change,
 * so dots persist across launches. A single onClick dispatches every tap by view id to a tracking
 * event and then an activity, a browser page or the day/night toggle.
 */
package com.tallatix.android.view.customControls;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.annotation.DrawableRes;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import com.bumptech.glide.Glide;
import com.tallatix.android.font.AppPaths;
import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.update.AdConfig;
import com.tallatix.android.common.util.AppConstants;
import com.tallatix.android.common.util.AppPrefs;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.FileUtil;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.component.statistics.StatisticsReporter;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.model.CallBackInterface;
import com.tallatix.android.model.json.EventMessage;
import com.tallatix.android.model.json.UserExtraInfoModel;
import com.tallatix.android.model.json.UserInfoFourthModel;
import com.tallatix.android.model.json.UserInfoModel;
import com.tallatix.android.model.json.UserInfoThirdModel;
import com.tallatix.android.network.ApiClient;
import com.tallatix.android.network.ApiSubscriber;
import com.tallatix.android.network.RxSchedulers;
import com.tallatix.android.network.api.UserApi;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.TDMainActivity;
import com.tallatix.android.view.account.LoginActivity;
import com.tallatix.android.view.account.RankActivity;
import com.tallatix.android.view.account.ReadingHistoryActivity;
import com.tallatix.android.view.account.TaskActivity;
import com.tallatix.android.view.account.UserSpaceActivity;
import com.tallatix.android.view.bookstore.yutang.YuTangActivity;
import com.tallatix.android.view.browser.UrlHandler;
import com.tallatix.android.view.setting.TaduSettingActivity;
import com.tallatix.xiangcunread.R;

import java.util.Calendar;

import org.geometerplus.fbreader.fbreader.options.ViewOptions;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

/**
 * 个人中心
 */

public class UserInfoCard implements View.OnClickListener {

  /**
   * Minimum gap between accepted non-forced refreshes in postRefresh: 60 × 1000 = 60 000 ms.
   */
  private static final int REFRESH_INTERVAL_MS = 60 * 1_000;

  private static final String DAY_TEXT = "日间";
  private static final String NIGHT_TEXT = "夜间";

  /**
   * Host callbacks; showGrowUpDialog receives the new grow-up level as a string when
   * checkGrowUpDialog sees the level rise for the same user.
   */
  public interface UserInfoListener {
    void showGrowUpDialog(String level);

    void onTabChanged(int tabIndex);

    boolean isUserVisible();
    }

  private View rootView;

  // 顶部区域
  private LinearLayout headerLayout;
  private View levelLayout;

  private CircleImageView avatarView;
  private ImageView userSpaceIcon;
  private TextView userNameView;
  private TextView loginButton;
  private TextView vipTag;
  private TextView levelText;
  private TextView noticeText;

  // 分类列表
  private View accountItem;
  private TextView accountButton;
  private TextView accountSubtitle;
  private View taskItem;
  private ImageView taskBadge;
  private View reservedViewA;
  private View reservedViewB;
  private View messageItem;
  private ImageView messageBadge;

  private View yuTangItem;
  private View readingHistoryItem;
  private View settingItem;
  private View settingBadge;
  private View dayNightItem;
  private TextView dayNightText;
  private ImageView dayNightIcon;
  private View gameItem;
  private ImageView gameBadge;
  private BaseActivity activity;

  // 签到相关
  private boolean checkedFlag = false;
  /**
   * -1 means no attendance value has been seen yet; updateAttendance tests for it to decide
   * whether to post the check-in image event.
   */
  private int attendance = -1;

  // 网络相关
  private Runnable refreshTask;

  // 本地数据
  private long lastUnreadMessageTime;

  private UserInfoModel userInfo;
  private UserExtraInfoModel userExtraInfo;
  private String noticeUrl;
  private UserInfoListener listener;
  /**
   * Time in ms of the last accepted refresh post; it starts at 0, so the first non-forced check
   * always passes.
   */
  private long lastRefreshTime;
  private ViewOptions viewOptions;
  private boolean refreshFlag;

  /**
   * Views must be bound before rows and badges are set up, and both the cache load and the first
   * forced refresh need rootView and the widgets.
   */
  public UserInfoCard(UserInfoListener listener, BaseActivity baseActivity, View view) {
    this.activity = baseActivity;
    this.listener = listener;
    // The same Runnable instance is posted and removed, so removeCallbacks in cancelRefresh can
    // match it.
    this.refreshTask = this::refreshAll;
    bindViews(view);
    initAccountItems();
    initBadges();
    loadLocalCache();
    scheduleRefresh(true);
  }

  /**
   * Starts four independent requests; each one applies its own result on success, in no fixed
   * order relative to the others.
   */
  private void refreshAll() {
    fetchUserInfo();
    fetchUserExtraInfo();
    fetchThirdInfo();
    fetchFourthInfo();
  }

  public void bindViews(View view) {

    ImageView checkIn = (ImageView) view.findViewById(R.id.check_in);
    rootView = view.findViewById(R.id.user_info_root);
    headerLayout = (LinearLayout) view.findViewById(R.id.user_info_header_layout);
    levelLayout = view.findViewById(R.id.user_level_layout);
    avatarView = (CircleImageView) view.findViewById(R.id.user_avatar);

    userSpaceIcon = (ImageView) view.findViewById(R.id.enter_user_space);
    userNameView = (TextView) view.findViewById(R.id.user_name);
    loginButton = (TextView) view.findViewById(R.id.login_button);
    vipTag = (TextView) view.findViewById(R.id.tag_vip);
    levelText = (TextView) view.findViewById(R.id.textViewLevel);
    noticeText = (TextView) view.findViewById(R.id.notice);

    accountItem = view.findViewById(R.id.item_my_account);
    accountButton = (TextView) accountItem.findViewById(R.id.textViewButton);
    accountSubtitle = (TextView) accountItem.findViewById(R.id.textViewSubTitle);
    taskItem = view.findViewById(R.id.item_task);
    taskBadge = (ImageView) taskItem.findViewById(R.id.badge);

    messageItem = view.findViewById(R.id.item_message);
    messageBadge = (ImageView) messageItem.findViewById(R.id.badge);

    yuTangItem = view.findViewById(R.id.item_yu_tang);
    readingHistoryItem = view.findViewById(R.id.item_reading_history);
    settingItem = view.findViewById(R.id.layout_setting);
    settingBadge = view.findViewById(R.id.setting_badge);
    dayNightItem = view.findViewById(R.id.layout_day_night);
    dayNightText = (TextView) view.findViewById(R.id.text_day_night);
    dayNightIcon = (ImageView) view.findViewById(R.id.icon_day_night);
    gameItem = view.findViewById(R.id.item_game);
    gameBadge = (ImageView) gameItem.findViewById(R.id.badge);

    // The value is whether night mode is on; when it is, the row starts with the day icon and day
    // text.
    boolean isDay = PrefUtil.isNightMode();
    dayNightIcon.setImageResource(isDay ? R.drawable.icon_day : R.drawable.icon_night);
    dayNightText.setText(isDay ? DAY_TEXT : NIGHT_TEXT);

    checkIn.setOnClickListener(this);
    userSpaceIcon.setOnClickListener(this);
    levelText.setOnClickListener(this);
    vipTag.setOnClickListener(this);
    taskItem.setOnClickListener(this);
    yuTangItem.setOnClickListener(this);
    readingHistoryItem.setOnClickListener(this);
    accountItem.setOnClickListener(this);
    avatarView.setOnClickListener(this);
    userNameView.setOnClickListener(this);
    messageItem.setOnClickListener(this);
    noticeText.setOnClickListener(this);
    settingItem.setOnClickListener(this);
    accountButton.setOnClickListener(this);
    loginButton.setOnClickListener(this);
    dayNightItem.setOnClickListener(this);
    gameItem.setOnClickListener(this);
  }

  /**
   * The account row alone gets a subtitle and a button; the other rows pass null and -1, which
   * bindItem treats as no subtitle and no button.
   */
  private void initAccountItems() {
    bindItem(accountItem, R.drawable.user_info_myaccount, R.string.user_info_my_account,
             activity.getString(R.string.user_info_my_account_sub), R.string.user_info_my_account_charge,
             R.drawable.user_info_my_account_button_bg, Color.parseColor("#FA4856"));
    bindItem(taskItem, R.drawable.user_info_task, R.string.user_info_task, null, -1, -1, -1);
    bindItem(messageItem, R.drawable.user_info_message, R.string.user_info_message, null, -1, -1, -1);
    bindItem(yuTangItem, R.drawable.user_info_yutang, R.string.user_info_yu_tang, null, -1, -1, -1);
    bindItem(readingHistoryItem, R.drawable.user_info_reading_history, R.string.user_info_reading_history, null, -1,
             -1, -1);
    bindItem(gameItem, R.drawable.user_info_my_game, R.string.user_info_my_game, null, -1, -1, -1);
  }

  /**
   * Badges are rebuilt from preferences at start-up so that dots shown earlier survive a restart.
   */
  private void initBadges() {
    // initial badges when launches app
    updateTaskBadge();
    updateSettingBadge();

    updateMessageBadge();
    updateGameBadge();
    if (taskBadge.getVisibility() == View.VISIBLE || settingBadge.getVisibility() == View.VISIBLE
        || messageBadge.getVisibility() == View.VISIBLE) {
    }
  }

  public void updateGameBadge() {

    // The game badge shows by default until a tap on the game row stores false.
    if (PrefUtil.getBoolean("isShowGameBadge", true)) {
      gameBadge.setVisibility(View.VISIBLE);
    } else {
      gameBadge.setVisibility(View.GONE);
    }

  }

  private void updateTaskBadge() {

    // With a stored versionName the new-badge preference (default true) decides; without one that
    // preference is set false and the badge keeps its layout visibility.
    if (!TextUtils.isEmpty(PrefUtil.getString("versionName"))) {
      showTaskBadge(PrefUtil.getBoolean("user_info_task_new_badge", true), R.drawable.task_new);
    } else {
      PrefUtil.putBoolean("user_info_task_new_badge", false);
    }

    long task_dot_time = PrefUtil.getLong("user_info_task_dot_badge", -1L);
    long current_time = System.currentTimeMillis();
    Calendar ca = Calendar.getInstance();
    ca.setTimeInMillis(task_dot_time);
    // A day key of year × 1000 + day of year; day of year never exceeds 366, so any later day
    // compares greater. The default -1 falls at the epoch, so with no stored time the dot
    // qualifies.
    int i = ca.get(Calendar.YEAR) * 1000 + ca.get(Calendar.DAY_OF_YEAR);
    ca.setTimeInMillis(current_time);
    int j = ca.get(Calendar.YEAR) * 1000 + ca.get(Calendar.DAY_OF_YEAR);

    // The dot is shown only when the current calendar day is later than that of the stored time
    // and no task badge is visible. Storing the time keeps it from repeating on the same day.
    if (current_time > task_dot_time && j > i && taskBadge.getVisibility() == View.GONE) {
      // 若是跨天，且上次未有显示个人中心>>任务红点，
      showTaskBadge(true, R.drawable.red_dot);
      // Stored only when the dot is actually shown, so a day on which the new badge was visible
      // does not use up the dot.
      PrefUtil.putLong("user_info_task_dot_badge", current_time);
    }
  }

  /**
   * The image is set even when hiding, so the next show without a new call keeps the last resource
   * passed.
   */
  public void showTaskBadge(boolean isShow, @DrawableRes int resource) {
    taskBadge.setImageResource(resource);
    taskBadge.setVisibility(isShow ? View.VISIBLE : View.GONE);
  }

  private void updateSettingBadge() {
    // This method only ever shows the badge; it is hidden in onClick when the setting row is
    // tapped.
    if (PrefUtil.getBoolean("isShowNewVersionBadge", false)) {
      settingBadge.setVisibility(View.VISIBLE);
    }
  }

  private void updateMessageBadge() {
    // The image is always reset to the red dot; visibility is only raised here and lowered by
    // applyUnreadMessages or a tap on the message row.
    messageBadge.setImageResource(R.drawable.red_dot);
    boolean result = PrefUtil.getBoolean("isShowMessageBadge", false);
    if (result) {
      messageBadge.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Forced, but not immediate: the post waits 1000 ms when less than REFRESH_INTERVAL_MS has
   * passed since the last one, and has no delay otherwise.
   */
  public void refreshImmediately() {
    postRefresh(true, false);
  }

  public void cancelRefresh() {
    rootView.removeCallbacks(refreshTask);
  }

  /**
   * Forced and immediate, so the refresh is posted with no delay whatever the interval.
   */
  public void refreshNow() {
    scheduleRefresh(true);
  }

//=== initialize start===
  private void loadLocalCache() {
    // Reads the file cache on an io thread and applies it on the Android main thread, where the
    // view fields can be touched.
    Observable.create((ObservableOnSubscribe<Object>) this::readCachedUser).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe((io.reactivex.functions.Consumer<Object>) s -> applyCachedUser(s));
  }

  /**
   * Either model may be null when nothing is cached; the array keeps its positions, 0 for the user
   * info and 1 for the extra info.
   */
  private void readCachedUser(ObservableEmitter<Object> emitter) throws Exception {
    UserInfoModel cachedInfo = (UserInfoModel) FileUtil.readObject(AppPaths.USER_DATA_PATH, "user_info_tag", UserInfoModel.class);
    UserExtraInfoModel cachedExtra = (UserExtraInfoModel) FileUtil.readObject(AppPaths.USER_DATA_PATH, "user_extra_info_tag",
        UserExtraInfoModel.class);
    // The cached models are emitted and assigned to the fields on the main thread.
    emitter.onNext(new Object[] {cachedInfo, cachedExtra});
  }

  private void applyCachedUser(Object o) throws Exception {
    Object[] cached = (Object[]) o;
    // Fields are filled only while still null, so a network result that arrived first is not
    // replaced by older cached data; a missing cache entry becomes an empty model, so later field
    // reads have an object.
    if (userInfo == null) {
      userInfo = (UserInfoModel) cached[0];
      if (userInfo == null) {
        userInfo = new UserInfoModel();
      } else {
        showUserInfo(userInfo);
      }
    }
    if (userExtraInfo == null) {
      userExtraInfo = (UserExtraInfoModel) cached[1];
      if (userExtraInfo == null) {
        userExtraInfo = new UserExtraInfoModel();
      } else {
        // Cached extra info also goes through updateAttendance, so whichever value arrives first,
        // cached or fresh, decides the check-in event.
        updateAttendance(userExtraInfo);
      }
    }
  }
//== initialize end===

  public static void clearUserCache() {
    // Writes null under both keys that loadLocalCache and the fetches use.
    FileUtil.saveObject((Object) null, AppPaths.USER_DATA_PATH, "user_info_tag");
    FileUtil.saveObject((Object) null, AppPaths.USER_DATA_PATH, "user_extra_info_tag");
  }

  /**
   * @see #REFRESH_INTERVAL_MS
   */
  public void scheduleRefresh(boolean force) {
    postRefresh(force, true);
  }

  /**
   * @param force 不管是否超过最小更新间隔
   * @param immediate 立即刷新，否则在最小更新间隔内延迟1秒刷新
   */
  public void postRefresh(boolean force, boolean immediate) {
    long currentTime = System.currentTimeMillis();
    if (force || currentTime - lastRefreshTime >= REFRESH_INTERVAL_MS) {
      // Non-forced calls within the interval were already dropped above. For a last refresh 20 000
      // ms ago: force with immediate posts at once, force without immediate waits 1000 ms. After
      // 60 000 ms every call posts with no delay.
      long delayRef = immediate || currentTime - lastRefreshTime >= REFRESH_INTERVAL_MS ? 0 : 1 * 1000;
      this.rootView.postDelayed(refreshTask, delayRef);
      // Recorded at post time, not when the requests finish, so a delayed post still counts from
      // now.
      lastRefreshTime = currentTime;
    }
  }

//=== network start===
  private void fetchUserInfo() {
    // On success the model replaces the field, is shown and is saved to the file cache that
    // loadLocalCache reads on the next start.
    ApiClient.getInstance().create(UserApi.class)
        .getUserInfo().compose(RxSchedulers.applySchedulers())
        .subscribe(new ApiSubscriber<UserInfoModel>(activity) {
          @Override protected void onSuccess(UserInfoModel data) {
            userInfo = data;
            showUserInfo(data);
            FileUtil.saveObject(userInfo, AppPaths.USER_DATA_PATH, "user_info_tag");
          }
        });
    // The statistics report is sent on every user-info refresh, whatever the outcome of the
    // request.
    StatisticsReporter.getInstance().report();
  }

  private void fetchUserExtraInfo() {
    ApiClient.getInstance().create(UserApi.class)
        .getUserExtraInfo().compose(RxSchedulers.applySchedulers())
        .subscribe(new ApiSubscriber<UserExtraInfoModel>(activity) {
          @Override protected void onSuccess(UserExtraInfoModel data) {
            // 等级提升时弹窗
            checkGrowUpDialog(data);
            // Assigned only after checkGrowUpDialog, because that method compares the previous
            // model in this field with the new one.
            userExtraInfo = data;
            updateAttendance(userExtraInfo);
            FileUtil.saveObject(userExtraInfo, AppPaths.USER_DATA_PATH, "user_extra_info_tag");
          }
        });
  }

  private void fetchThirdInfo() {
    ApiClient.getInstance().create(UserApi.class)
        .getUserInfoThird().compose(RxSchedulers.applySchedulers())
        .subscribe(new ApiSubscriber<UserInfoThirdModel>(activity) {
          @Override protected void onSuccess(UserInfoThirdModel data) {
            applyThirdInfo(data);
          }
        });
  }

  private void fetchFourthInfo() {
    ApiClient.getInstance().create(UserApi.class)
        .getUserInfoFourth().compose(RxSchedulers.applySchedulers())
        .subscribe(new ApiSubscriber<UserInfoFourthModel>(activity) {
          @Override protected void onSuccess(UserInfoFourthModel data) {
            applyUnreadMessages(data);
          }
        });
  }
//== network end===

//=== bind remote info start===
  private void showUserInfo(UserInfoModel bean) {
    if (bean != null) {
      boolean isLogin = bean.isLogin();

      String firstRechargeMsg = bean.getFirstRechargeMsg();

      userNameView.setVisibility(View.VISIBLE);
      userSpaceIcon.setVisibility(View.VISIBLE);
      // Visitors get the visitor nickname and the login button; the level row is shown only to
      // logged-in users.
      userNameView.setText(isLogin ? bean.getNickName() : bean.getVisitorNickName());
      loginButton.setVisibility(isLogin ? View.GONE : View.VISIBLE);
      levelLayout.setVisibility(isLogin ? View.VISIBLE : View.GONE);

      accountButton.setText(firstRechargeMsg);
      accountSubtitle.setText(bean.getTaDouAndTaQuan());

      vipTag.setBackgroundResource(bean.isVip() ? R.drawable.vip_enable : R.drawable.vip_disable);
      vipTag.setText(bean.getVipLevelString());
      levelText.setText(bean.getGrowUpLevString());

      if (isLogin) {
        // Glide is skipped for a finishing activity, and the avatar then keeps its previous image.
        if (activity != null && !activity.isFinishing()) {
          Glide.with(activity).load(bean.getUserImage()).placeholder(R.drawable.user_space_login_icon).dontAnimate().into(avatarView);
        }
      } else {
        avatarView.setImageResource(R.drawable.user_space_unlogin_icon);
      }
      // Posts the avatar URL, or the literal "image" for visitors, under message id 20481 to the
      // default EventBus.
      org.greenrobot.eventbus.EventBus.getDefault().post(new EventMessage(20481, isLogin ? bean.getUserImage() : "image"));
    }
  }

  private void updateAttendance(UserExtraInfoModel bean) {
    if (bean != null) {
      boolean isLogin = bean.isLogin();
      int newVal = bean.getAttendanceNum();
      // The check-in image event is posted only for the first value seen, and only when that value
      // is 0; later values just replace attendance.
      if (attendance == -1 && newVal == 0) {
        org.greenrobot.eventbus.EventBus.getDefault().post("event_show_checkin_imgae");
      }
      attendance = newVal;
    }
  }

  private void checkGrowUpDialog(UserExtraInfoModel dataB) {
    // Both the old and the new model must be logged in and share a user id, so a logout or an
    // account switch never opens the dialog.
    if (dataB == null || userExtraInfo == null || !userExtraInfo.isLogin() || !dataB.isLogin()) {
      return;
    }
    if (userExtraInfo.getUserId() == dataB.getUserId()) {
      // Cached level 3 and fresh level 4 with showGrowDialog 1 call the listener with "4"; an
      // unchanged level, or a flag other than 1, shows nothing.
      if (userExtraInfo.getGrowUpLev() < dataB.getGrowUpLev() && dataB.getShowGrowDialog() == 1) {
        listener.showGrowUpDialog(dataB.getGrowUpLev() + "");
      }
    }
  }

  private void applyThirdInfo(UserInfoThirdModel bean) {
    if (bean != null) {
      noticeUrl = bean.getNoticeUrl();
      noticeText.setVisibility(bean.isShowNotice() ? View.VISIBLE : View.GONE);
      noticeText.setText(bean.getNotice());
      // The report switch goes to AppPrefs; the ad settings are copied into the shared AdConfig
      // only when ApplicationData already holds one.
      AppPrefs.INSTANCE.put("switch_report", bean.getReportSwitch());

      AdConfig configB = ApplicationData.instance.getAdConfig();
      if (configB != null) {
        configB.setThirdAdSwitch(bean.isThirdAdSwitch());
        configB.setReaderPageAdFreq(bean.getReaderPageAdFreq());
        configB.setReaderPageAdStyle(bean.getReaderPageAdStyle());
        configB.setReaderPageAdSource(bean.getReaderPageAdSource());
        configB.setReaderPageAdTime(bean.getReaderPageAdTime());
        configB.setReaderChapterAdFreq(bean.getReaderChapterAdFreq());
        configB.setReaderChapterAdSource(bean.getReaderChapterAdSource());
        configB.setSpecifyUser(bean.isSpecifyUser());
        configB.setStartSwitch(bean.getStartSwitch());
        configB.setBookDetailsSwitch(bean.getBookDetailsSwitch());
        configB.setReaderSwitch(bean.getReaderSwitch());
        configB.setNavigationUrl(bean.getNavigationUrl());
        configB.setNavigationSwitch(bean.isNavigationSwitch());
        configB.setGameCenterSwitch(bean.getGameCenterSwitch());
      }
      // Runs after the copy, so the game row reads the gameCenterSwitch just stored.
      updateGameEntry();
    }
  }

  private void applyUnreadMessages(UserInfoFourthModel bean) {
    if (bean != null) {
      long lastUnreadMessageTime = bean.getLastUnreadMessageTime();
      this.lastUnreadMessageTime = lastUnreadMessageTime;
      // latestMessageStamp holds the unread time the user has already opened, written when the
      // message row is tapped.
      long latestMessageStamp = PrefUtil.getLong("latestMessageStamp", 0L);
      //判断消息
      if (lastUnreadMessageTime == 0 || lastUnreadMessageTime <= latestMessageStamp) {
        //早于或等于 已读时间戳，将消息红点隐藏
        PrefUtil.putBoolean("isShowMessageBadge", false);
        messageBadge.setVisibility(View.INVISIBLE);
      } else {
        //晚于已读时间戳应显示消息红点
        PrefUtil.putBoolean("isShowMessageBadge", true);
        messageBadge.setVisibility(View.VISIBLE);
        // Stamps of read 100, flagged 100 and server 150 show the row badge and the bottom dot and
        // move the flagged stamp to 150; a later refresh still at 150 shows the row badge but
        // leaves the bottom-dot flag alone.
        long lastCheckMessageTime = PrefUtil.getLong("isShowMainViewMessageDate", 0L);
        //判断底部红点
        if (lastUnreadMessageTime > lastCheckMessageTime) {
          //底部消息红点应显示
          PrefUtil.putBoolean("isShowMainViewDot", true);
          PrefUtil.putLong("isShowMainViewMessageDate", lastUnreadMessageTime);
          // The host activity must be a TDMainActivity here, or the cast throws.
          TDMainActivity tdMainActivity = (TDMainActivity) activity;
          tdMainActivity.updateDotVisibility();
        }
      }
    }
  }

  public int getAttendance() {
    return attendance;
  }

  public String getUserImage() {
    // Empty string until a cached or fetched model is set.
    return userInfo != null ? userInfo.getUserImage() : "";
  }

  private void updateGameEntry() {
    // Returns early until ApplicationData and its ad config exist, leaving the row as it was.
    if (gameItem == null || null == ApplicationData.instance || null == ApplicationData.instance.getAdConfig())
      return;

    int showFlag = ApplicationData.instance.getAdConfig().getGameCenterSwitch();
    // Any value other than 1 hides the game row: 0 or 2 give GONE, and only 1 gives VISIBLE.
    showFlag = showFlag != 1 ? 0 : 1;
    gameItem.setVisibility(showFlag == 0 ? View.GONE : View.VISIBLE);
  }

  public boolean isCheckedFlag() {
    return checkedFlag;
  }

  public void setCheckedFlag(boolean checkedFlag) {
    this.checkedFlag = checkedFlag;
  }
//=== bind info end===

  private void bindItem(View view, int icon, int title, String subtitle,
                        int button, int buttonDrawable, int buttonColor) {
    ImageView iconView = (ImageView) view.findViewById(R.id.imageViewIcon);
    TextView titleView = (TextView) view.findViewById(R.id.textViewTitle);
    TextView subtitleView = (TextView) view.findViewById(R.id.textViewSubTitle);
    TextView buttonView = (TextView) view.findViewById(R.id.textViewButton);

    iconView.setImageResource(icon);
    titleView.setText(title);
    // A null subtitle leaves the subtitle view with no text.
    subtitleView.setText(subtitle);
    // A button of -1 hides the button, and the drawable and colour arguments are then ignored.
    if (-1 == button) {
      buttonView.setVisibility(View.GONE);
    } else {
      buttonView.setText(button);
      buttonView.setBackgroundResource(buttonDrawable);
      buttonView.setTextColor(buttonColor);
    }
  }

  @Override public void onClick(View v) {
    Intent intent;
    switch (v.getId()) {
      case R.id.item_my_account:
        EventTracker.track("Personalcenter_account");
        openUrl(userInfo.getAccountUrl());
        break;
      // Only the account row's button gets this listener in bindViews, so this id means the
      // recharge button.
      case R.id.textViewButton:
        EventTracker.track("Personalcenter_recharge");
        openUrl(userInfo.getRechargeUrl());
        break;
      case R.id.item_yu_tang:
        EventTracker.track("Personalcenter_shuhuangshenqi");
        intent = new Intent(activity, YuTangActivity.class);
        activity.startActivity(intent);
        break;
      case R.id.item_task:
        EventTracker.track("Personalcenter_task");
        intent = new Intent(activity, TaskActivity.class);
        activity.startActivity(intent);
        break;
      case R.id.item_message:
        EventTracker.track("Personalcenter_message");
        openUrl(userInfo.getMessageUrl());
        // Opening messages marks them read: the current unread time becomes latestMessageStamp, so
        // the next applyUnreadMessages hides the badge.
        if (messageBadge.getVisibility() == View.VISIBLE) {
          messageBadge.setVisibility(View.INVISIBLE);
          // 加后台时间戳
          if (lastUnreadMessageTime > 0) {
            PrefUtil.putLong("latestMessageStamp", lastUnreadMessageTime);
          }
          // 隐藏底部消息红点
          PrefUtil.putBoolean("isShowMessageBadge", false);
          PrefUtil.putBoolean("isShowMainViewDot", false);
        }
        break;
      case R.id.item_reading_history:
        EventTracker.track("Personalcenter_readingHistory");
        intent = new Intent(activity, ReadingHistoryActivity.class);
        activity.startActivity(intent);
        break;
      case R.id.layout_setting:
        EventTracker.track("Personalcenter_setting");
        // Tapping while the update badge shows stores the latest version as ignored, so onEvent
        // raises the badge again only for a different version; the flag is passed to the settings
        // screen.
        boolean flag = settingBadge.getVisibility() == View.VISIBLE;
        if (flag) {
          String latestVersion = PrefUtil.getString("latestVersion");
          PrefUtil.putBoolean("isShowNewVersionBadge", false);
          PrefUtil.putString("ignoreVersion", latestVersion);
          settingBadge.setVisibility(View.INVISIBLE);
        }
        intent = new Intent(activity, TaduSettingActivity.class);
        intent.putExtra("is_show_version_new", flag);
        activity.startActivity(intent);
        break;
      case R.id.layout_day_night:
        // The value is whether night mode is on now, and the new mode is its negation; the icon
        // and text switch to the night pair when night mode was on.
        boolean isDay = PrefUtil.isNightMode();
        // ViewOptions is created on the first toggle and reused after that.
        if (viewOptions == null) {
          viewOptions = new ViewOptions();
        }
        if (!isDay) {
          // Turning night mode on also stores a per-user task_night_mode flag.
          PrefUtil.put(PrefUtil.userKey("task_night_mode"), true);
        }
        EventTracker.track(isDay?"Personalcenter_nightoff":"Personalcenter_nighton");
        activity.toggleDayNight();
        PrefUtil.setNightMode(!isDay);
        // Keeps the reader colour profile in step: defaultLight when leaving night mode,
        // defaultDark when entering it.
        viewOptions.ColorProfileName.setValue(isDay ? "defaultLight" : "defaultDark");
        dayNightIcon.setImageResource(isDay ? R.drawable.icon_night : R.drawable.icon_day);
        dayNightText.setText(isDay ? NIGHT_TEXT : DAY_TEXT);
        break;
      case R.id.user_avatar:
      case R.id.user_name:
      case R.id.enter_user_space:
        EventTracker.track("Personalcenter_Myspace");
        intent = new Intent(activity, UserSpaceActivity.class);
        activity.startActivity(intent);
        break;
      case R.id.tag_vip:
        EventTracker.track("Personalcenter_VIP");
        // RankActivity opens with entry 1 from the VIP tag and entry 0 from the level text.
        intent = new Intent(activity, RankActivity.class);
        intent.putExtra("entry", 1);
        activity.startActivity(intent);
        break;
      case R.id.textViewLevel:
        EventTracker.track("Personalcenter_Lv");
        intent = new Intent(activity, RankActivity.class);
        intent.putExtra("entry", 0);
        activity.startActivity(intent);
        break;
      case R.id.login_button:
        EventTracker.track("Personalcenter_login");
        intent = new Intent(activity, LoginActivity.class);
        activity.startActivity(intent);
        break;
      case R.id.item_game:
        EventTracker.track("gameCenter_personalCenter");
        if (gameBadge.getVisibility() == View.VISIBLE) {
          // Storing false under isShowGameBadge keeps the game badge hidden on every later start.
          gameBadge.setVisibility(View.GONE);
          PrefUtil.putBoolean("isShowGameBadge", false);
        }
        activity.openPopBrowser(AppConstants.GAME_CENTER_URL, 32);
        break;
      case R.id.check_in:
        EventTracker.track("personalCenter_signIn");
        // A personal-centre refresh event is posted before the check-in screen is opened through
        // its ARouter path.
        org.greenrobot.eventbus.EventBus.getDefault().post("event_update_refresh_pensoncenter");
        com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/activity/predilection_check_in").
                withInt("from", 1).
                withTransition(R.anim.anim_checkin_activity_show_uselayout, android.R.anim.fade_out).
                navigation(activity);
        break;
      case R.id.notice:
        // With an empty noticeUrl the tap does nothing; otherwise UrlHandler gets the first try,
        // and when it returns false the URL is expanded by AppUtils.toFullUrl and opened in the
        // pop browser.
        if (!TextUtils.isEmpty(noticeUrl)) {
          EventTracker.track("Personalcenter_announcement");
          if (!UrlHandler.handleUrl(activity, noticeUrl, new CallBackInterface() {
            @Override public Object callBack(Object obj) {
              return null;
            }
          })) {
            openUrl(AppUtils.toFullUrl(noticeUrl));
          }
        }
        break;
    }
  }

  /**
   * Sets the icon and text for the given mode without touching preferences.
   */
  public void applyNightMode(boolean nightMode) {
    dayNightIcon.setImageResource(nightMode ? R.drawable.icon_night : R.drawable.icon_day);
    dayNightText.setText(nightMode ? NIGHT_TEXT : DAY_TEXT);
  }

  private void openUrl(String url) {
    activity.openPopBrowser(url);
  }

  public void setContentPadding(Rect rect) {
    // The left, top and right insets go to the header, whose bottom padding is fixed at 26 dp; the
    // bottom inset goes to the root view.
    headerLayout.setPadding(rect.left, rect.top, rect.right, AppUtils.dpToPx(26.0F));
    this.rootView.setPadding(0, 0, 0, rect.bottom);
  }

  @Subscribe(threadMode = ThreadMode.MAIN) public void onEvent(EventMessage data) {
    // Message 12289 carries the latest version name; the setting badge is raised when it differs
    // from the ignored version, which defaults to the running version name.
    if (data.getId() == 12289) {
      String lastVersion = PrefUtil.getString("ignoreVersion", AppUtils.getVersionName());
      String latestVersion = data.getMsg();
      if (!lastVersion.equals(latestVersion)) {
        PrefUtil.putBoolean("isShowNewVersionBadge", true);
        updateSettingBadge();
      }
      // Stored in every case, so a later tap on the setting row records the right version as
      // ignored.
      PrefUtil.putString("latestVersion", latestVersion);
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN) public void onEvent(String message) {
    // Setting 1 means attendance is no longer -1, so updateAttendance will not post the check-in
    // image event for this card again.
    if (TextUtils.equals(message, "event_refresh_check_in_flag")) {
      attendance = 1;
    }
  }
}
