/*
 * Settings screen: each row in the layout is routed through one click handler that opens a
 * sub-screen, shares the app, checks for updates, clears WebView caches or opens an agreement
 * page, and each tap is tracked with EventTracker. The auto-download checkbox and the start-page
 * radio group write straight to PrefUtil, so their on-screen state and the stored preference stay
 * in step. The new-version badge rests on the persisted flag "isShowSettingNewVersionBadge": an
 * intent extra can set it, and tapping the update row clears it. The cache size shown in
 * cacheSizeText also acts as the signal for whether clearing has anything to do.
 */
package com.tallatix.android.view.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.tallatix.android.common.api.UserService;
import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.update.UpdateManager;
import com.tallatix.android.common.util.AppDialogUtil;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.FileUtil;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.model.CallBackInterface;
import com.tallatix.android.model.UpdateInfo;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.dialog.LoadingDialog;
import com.tallatix.android.view.account.FeedBackTXActivity;
import com.tallatix.xiangcunread.R;

import org.greenrobot.eventbus.EventBus;

import java.io.File;

/**
 * 设置页面
 *
 */
@Route(path = "/activity/app_setting")
public class TaduSettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Path handed to openPopBrowser when the user-agreement row is tapped.
     */
    public static final String USER_PROTOCOL_PATH = "/android/protocol/user";//用户协议
    /**
     * Path handed to openPopBrowser when the privacy-agreement row is tapped.
     */
    public static final String PRIVACY_PROTOCOL_PATH = "/android/protocol/privacy";//隐私协议
    final int sourceType = 1;

    private TextView aboutText;
    private FrameLayout pushLayout;//推送
    private FrameLayout friendsLayout;//推荐给朋友
    private FrameLayout feedbackLayout;//用户反馈
    private FrameLayout aboutLayout;//关于
    private RelativeLayout checkUpdateLayout;//检查新版本
    /**
     * Dot on the check-update row, shown only while the persisted badge flag is true.
     */
    private View versionBadge;//检查新版本提示

    private FrameLayout clearCacheLayout;//清除缓存
    /**
     * Holds the formatted WebView cache size, or an empty string when there is nothing cached;
     * clearCache reads it to decide whether to run.
     */
    private TextView cacheSizeText;
    /**
     * Created lazily by showClearingDialog and reused on later clears.
     */
    private LoadingDialog clearingDialog;

    private CheckBox wifiAutoDownloadBox;
    private int readingPreference;
    /**
     * Boolean intent extra; when true, updateVersionBadge stores the badge flag so the dot stays
     * visible on later visits too.
     */
    public static final String EXTRA_SHOW_VERSION_NEW = "is_show_version_new";
    private boolean showVersionNew;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tadu_setting_activity);
        initViews();
    }

    /**
     * 初始化页面资源
     */
    private void initViews() {

        // Read before the views are set up because updateVersionBadge, at the end of this method,
        // depends on it.
        showVersionNew = getIntent().getBooleanExtra(EXTRA_SHOW_VERSION_NEW, false);

        aboutText = (TextView) findViewById(R.id.dialog_tadu_setting_layout_tv_about);

        pushLayout = (FrameLayout) findViewById(R.id.dialog_tadu_setting_layout_fm_push);
        friendsLayout = (FrameLayout) findViewById(R.id.dialog_tadu_setting_layout_fm_friends);
        feedbackLayout = (FrameLayout) findViewById(R.id.dialog_tadu_setting_layout_fm_feedback);
        aboutLayout = (FrameLayout) findViewById(R.id.dialog_tadu_setting_layout_fm_about);
        checkUpdateLayout = (RelativeLayout) findViewById(R.id.dialog_tadu_setting_layout_checkupdate);
        versionBadge = findViewById(R.id.version_badge);

        clearCacheLayout = (FrameLayout) findViewById(R.id.dialog_tadu_setting_layout_fm_clearcache);
        cacheSizeText = (TextView) findViewById(R.id.tv_applicationcache);
        // The push-settings row is removed from the layout entirely when AppUtils.isPush() is
        // false, so its click case can never fire.
        if (!AppUtils.isPush())pushLayout.setVisibility(View.GONE);
        aboutText.setText(getString(R.string.menu_setting_about, getString(R.string.app_name)));
        // Computed once here; after a successful clear, clearCache blanks it rather than
        // recomputing it.
        cacheSizeText.setText(getCacheSize());

        pushLayout.setOnClickListener(this);
        friendsLayout.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
        checkUpdateLayout.setOnClickListener(this);
        clearCacheLayout.setOnClickListener(this);

        findViewById(R.id.dialog_tadu_setting_layout_fm_user_agreement).setOnClickListener(this);
        findViewById(R.id.dialog_tadu_setting_layout_fm_privacy_agreement).setOnClickListener(this);

        readingPreference = PrefUtil.getInt("isReadingPreference");
        wifiAutoDownloadBox = (CheckBox) findViewById(R.id.cb_wifi_auto);
        // Defaults to checked when the preference has never been written.
        wifiAutoDownloadBox.setChecked(PrefUtil.getBoolean("isautodownload", true));
        wifiAutoDownloadBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The new value is saved on every toggle, so there is no separate save step.
                PrefUtil.putBoolean("isautodownload", isChecked);
                if (isChecked) {
                    EventTracker.track("setting_autoupdate_open");
                } else {
                    EventTracker.track("setting_autoupdate_close");
                }
            }
        });

        RadioGroup groupTheMainPositionSelect = (RadioGroup) findViewById(R.id.the_main_position_select);
        // Only stored values 0 (bookshelf) and 1 (bookstore) are mapped; any other value leaves no
        // button checked.
        switch (PrefUtil.getInt("themainposition", 0)) {
            case 0:
                groupTheMainPositionSelect.check(R.id.rb_bookshelf);
                break;
            case 1:
                groupTheMainPositionSelect.check(R.id.rb_bookstore);
                break;
        }
        groupTheMainPositionSelect.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_bookshelf:
                        EventTracker.track("setting_start_bookshelf");
                        // Stores the same 0/1 codes that the switch above reads back.
                        PrefUtil.putInt("themainposition", 0);
                        break;
                    case R.id.rb_bookstore:
                        EventTracker.track("setting_start_bookstore");
                        PrefUtil.putInt("themainposition", 1);
                        break;
                }
            }
        });

        updateVersionBadge();

    }

    /**
     * The badge flag is sticky: once set by the extra it keeps the dot visible on every visit
     * until the check-update row clears it.
     */
    private void updateVersionBadge() {
        if (showVersionNew) {
            PrefUtil.putBoolean("isShowSettingNewVersionBadge", true);
        }

        if (PrefUtil.getBoolean("isShowSettingNewVersionBadge", false)) {
            versionBadge.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                this.finish();
                break;
            case R.id.dialog_tadu_setting_layout_fm_push://推送
                EventTracker.track("setting_pushset");
                Intent intentPush = new Intent(this, PushSettingActivity.class);
                startActivity(intentPush);
                break;
            case R.id.dialog_tadu_setting_layout_fm_friends://推荐给朋友
                EventTracker.track("setting_recommend");
                AppUtils.showSharePopup(null, this, null, null, 2);
                break;
            case R.id.dialog_tadu_setting_layout_fm_feedback://用户反馈
                EventTracker.track("setting_feedback");
                // The network check comes first, so an offline user gets the network toast even
                // when not logged in.
                if(!AppUtils.getNetworkInfo().isConnectToNetwork()){
                    AppUtils.showToast(AppUtils.getStringRes(R.string.network_exception), false);
                }else {
                    Intent toFeedbackIntent = new Intent(this, FeedBackTXActivity.class);
                    String username = ApplicationData.instance.getUserManager().getUserInfo().getUsername();
                    // A null, empty or whitespace-only username counts as not logged in and shows
                    // the login prompt instead of opening feedback.
                    if (null == username||username.trim().length()<=0) {
                        AppDialogUtil.showLoginPromptDialog((Activity) this,"您还没有登录哦~", "取消","去登录");
                    }else{
                        startActivity(toFeedbackIntent);
                    }
                }
                break;
            case R.id.dialog_tadu_setting_layout_fm_about://关于
                EventTracker.track("setting_about");
                Intent toAboutIntent = new Intent(this, AboutActivity.class);
                startActivity(toAboutIntent);
                break;
            case R.id.dialog_tadu_setting_layout_checkupdate://检查新版本
                EventTracker.track("setting_checknew");
                // Tapping the row dismisses the badge for good by clearing both the view and the
                // stored flag.
                if (versionBadge.getVisibility() == View.VISIBLE) {
                    PrefUtil.putBoolean("isShowSettingNewVersionBadge", false);
                    versionBadge.setVisibility(View.GONE);
                }
                // No new check is started while an update download is already running; a
                // "downloading" toast is shown instead.
                if (!UpdateManager.isDownloading()) {
                    UserService userService = new UserService();
                    userService.checkUpdateWithCallback(this, false, new CallBackInterface() {
                        @Override
                        public Object callBack(Object responseInfo) {
                            try {
                                // Status 100 produces no toast here; any other status shows the
                                // server's message, while a null or non-UpdateInfo response, or
                                // any exception while reading it, is reported as already up to
                                // date.
                                if (responseInfo != null && responseInfo instanceof UpdateInfo) {
                                    UpdateInfo info = (UpdateInfo) responseInfo;
                                    if (info.getResponseInfo().getStatus() != 100) {
                                        AppUtils.showToast(info.getResponseInfo().getMessage(), false);
                                    }
                                } else {
                                    AppUtils.showToast("您已经是最新版本了", false);
                                }
                            } catch (Exception e) {
                                AppUtils.showToast("您已经是最新版本了", false);
                            }
                            return null;
                        }
                    });
                } else {
                    AppUtils.showResToastShort(R.string.user_info_update_downloading, false);
                }

                break;
            case R.id.dialog_tadu_setting_layout_fm_clearcache://清除缓存
                EventTracker.track("setting_ClearCache");
                clearCache();
                break;
            case R.id.dialog_tadu_setting_layout_fm_user_agreement://用户协议
                openPopBrowser(USER_PROTOCOL_PATH);
                break;
            case R.id.dialog_tadu_setting_layout_fm_privacy_agreement://隐私协议
                openPopBrowser(PRIVACY_PROTOCOL_PATH);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 查询缓存
     */
    private String getCacheSize() {
        // Adds up the sizes of three WebView directories under /data/data/<package>; when all
        // three are empty the result is "", which clearCache takes to mean there is nothing to
        // clear.
        long webviewDirSize = FileUtil.getDirSize(
                new File(
                        "/data/data/"
                                + getApplicationContext().getPackageName() + "/app_webview"));
        long totalCacheSize = webviewDirSize;
        long chromiumCacheSize = FileUtil.getDirSize(
                new File(
                        "/data/data/" + getApplicationContext().getPackageName() + "/cache/webviewCacheChromium"));
        totalCacheSize += chromiumCacheSize;
        long stagingCacheSize = FileUtil.getDirSize(
                new File(
                        "/data/data/"
                                + getApplicationContext().getPackageName() + "/cache/webviewCacheChromiumStaging"));
        totalCacheSize += stagingCacheSize;
        if (totalCacheSize == 0) {
            return "";
        }
        return FileUtil.formatFileSize(totalCacheSize);
    }

    /**
     * 清理缓存
     */
    private void clearCache() {
        // Nothing is deleted and no dialog appears when the displayed size is empty, meaning zero
        // bytes were found.
        if (TextUtils.isEmpty(cacheSizeText.getText())) {
            return;
        }
        showClearingDialog();

        // Deletes the same three directories that getCacheSize measures.
        FileUtil.deleteFile(
                "/data/data/"
                        + getApplicationContext().getPackageName()
                        + "/app_webview");
        FileUtil.deleteFile(
                "/data/data/" + getApplicationContext().getPackageName() + "/cache/webviewCacheChromium");
        FileUtil.deleteFile(
                "/data/data/"
                        + getApplicationContext().getPackageName()
                        + "/cache/webviewCacheChromiumStaging");

        // Only app_webview is measured again, and that size alone decides whether the clear counts
        // as a success below.
        final long size = FileUtil.getDirSize(
                new File(
                        "/data/data/"
                                + getApplicationContext().getPackageName()
                                + "/app_webview"));

        Handler handler = new Handler() {
        };
        // After a 500 ms delay the dialog is dismissed; a remeasured size of 0 blanks the size
        // text, and anything else shows the "cache not cleared" toast.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                dismissClearingDialog();
                if (size == 0) {
                    cacheSizeText.setText("");
                } else {
                    AppUtils.showResToastCentered(R.string.setting_cache_uncleared, false);
                }
            }
        }, 500);
    }

    /**
     * On the first call only the dialog is constructed; on later calls an existing dialog that is
     * not showing is shown again.
     */
    private void showClearingDialog() {
        if (clearingDialog == null) {
            clearingDialog = new LoadingDialog(TaduSettingActivity.this, getResources().getString(R.string.setting_cache_clearing), true, true);
        } else if (clearingDialog == null || !clearingDialog.isShowing()) {
            if (clearingDialog != null && !clearingDialog.isShowing()) {
                clearingDialog.show();
            }
        }
    }

    private void dismissClearingDialog() {
        if (clearingDialog != null && clearingDialog.isShowing()) {
            clearingDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            PrefUtil.getInt("isReadingPreference");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posts this string event on every resume, including the first one after onCreate.
        EventBus.getDefault().post("event_share_closspd");
    }

}
