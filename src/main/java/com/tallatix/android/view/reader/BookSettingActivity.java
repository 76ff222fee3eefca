/*
 * Shows the reader settings screen and sends each control change either to the open reader's
 * settings object or only to stored preferences, depending on the isFromMyBookActivity extra.
 * onCreate first builds three tables that turn a stored value into a child position in its radio
 * group. initViews then loads current values into the toggles and groups and attaches the
 * listeners. Every listener sets settingsChanged, and onBackPressed uses that flag to record the
 * change and push it out: a repaint event in the flagged case, applySettingChange on the reader
 * otherwise. Screen-on time goes through a WRITE_SETTINGS permission flow, and
 * refreshScreenOffSelection puts the stored choice back when that flow is declined or when an
 * event asks for it.
 */
package com.tallatix.android.view.reader;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tallatix.android.common.application.ReaderApplication;
import com.tallatix.android.common.style.ReaderStyleManager;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.component.navigation.LoginNavigator;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.model.BookInfo;
import com.tallatix.android.model.BookSettingInfo;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.customControls.TDCheckableImageView;
import com.tallatix.xiangcunread.R;

import org.jetbrains.annotations.NotNull;
import org.geometerplus.fbreader.fbreader.options.ViewOptions;
import org.geometerplus.zlibrary.core.application.ZLKeyBindings;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;
import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;

/**
 * The RuntimePermissions annotation lets the PermissionsDispatcher library handle the
 * WRITE_SETTINGS annotations on the methods further down; toggle and click events are handled by
 * the activity itself.
 */
@RuntimePermissions
public class BookSettingActivity extends BaseActivity implements View.OnClickListener, TDCheckableImageView.OnCheckedChangeListener {
    /**
     * Intent extra read in initIndexMaps; when true, the chapter cache and flip-mode rows are
     * hidden and most changes stay out of the reader's settings object.
     */
    public static final String FROM_MY_BOOK_ACTIVITY_KEY = "isFromMyBookActivity";
    /**
     * Set only in the reader branch of initViews; the auto-buy preference is keyed by this book's
     * id.
     */
    private BookInfo bookInfo;
    private BookSettingInfo bookSettingInfo;
    /**
     * Reader activity taken from BookActivity.getInstance(); its getSettings() object receives
     * live changes when the flag is false.
     */
    private BookActivity bookActivity;
    private TDCheckableImageView toggleOnlyWifiDownload;
    private TDCheckableImageView toggleShowStatusBar;
    private TDCheckableImageView toggleVolumeFlip;
    private TDCheckableImageView toggleFlipMode;
    private TDCheckableImageView toggleAutoBuyNext;
    private Button resetSettingButton;
    private View flipModeOptionLayout;
    private View chapterCacheOptionLayout;
    private View volumeFlipTopDivider;
    private View chapterCacheTopSpace;
    private TextView flipModeText;
    /**
     * Maps a stored keep-screen-on value to the child index of its radio button in
     * screenOffTimeGroup.
     */
    private SparseIntArray screenOffIndexMap;
    /**
     * Value picked in the screen-off group: radio 0 to 3 give 2, 5, 10 and 0. saveKeepScreenOnTime
     * later persists it.
     */
    private int keepScreenOnTime;
	private RadioGroup flipModeGroup;
	private RadioGroup screenOffTimeGroup;
	private RadioGroup chapterCacheGroup;
	/**
	 * Identity map, so flip mode n selects child n of flipModeGroup.
	 */
	private SparseIntArray flipModeIndexMap;
    /**
     * Maps a cached chapter count to the child index in chapterCacheGroup.
     */
    private SparseIntArray chapterCacheIndexMap;
    private boolean isFromMyBook;
    /**
     * Key bindings that the volume-flip toggle and reset change, pointing the two volume keys at
     * scroll actions or at "none".
     */
    private ZLKeyBindings keyBindings = new ZLKeyBindings();
    private final ReaderApplication appConfig = (ReaderApplication) ReaderApplication.Instance();
    /**
     * Used only by reset, to set the color profile back to "defaultLight".
     */
    private ViewOptions viewOptions = new ViewOptions();
    /**
     * Set by every control listener and by reset; onBackPressed acts only when it is true and then
     * clears it.
     */
    private boolean settingsChanged = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeBackEnable(false);
        setComeFromFullscreenTheme();
        setContentView(R.layout.book_setting_activity);
        // Fetched before initViews because the reader branch there reads the session and settings
        // from it.
        bookActivity = BookActivity.getInstance();
        // Must run before initViews, which relies on isFromMyBook and on all three maps.
        initIndexMaps();
        initViews();
    }

    /**
     * 控件对应的位置做映射
     */
    private void initIndexMaps() {
        // 是否mybook呼出
        isFromMyBook = getIntent().getBooleanExtra(FROM_MY_BOOK_ACTIVITY_KEY, false);

        // 翻页模式
        flipModeIndexMap = new SparseIntArray();
        flipModeIndexMap.put(0, 0);
        flipModeIndexMap.put(1, 1);
        flipModeIndexMap.put(2, 2);
        flipModeIndexMap.put(3, 3);
        // 屏幕常亮的时间
        screenOffIndexMap = new SparseIntArray();
        // Example: a stored value of 10 selects child 2. A value missing from the map gets
        // SparseIntArray's default of 0, so an unmapped value such as 3 selects the first
        // (2-minute) option.
        screenOffIndexMap.put(2, 0);
        screenOffIndexMap.put(5, 1);
        screenOffIndexMap.put(10, 2);
        screenOffIndexMap.put(0, 3);
        // 缓存章节数量
        chapterCacheIndexMap = new SparseIntArray();
        // Counts 0, 5 and 10 select children 0, 1 and 2; any other count falls to child 0 through
        // the same default.
        chapterCacheIndexMap.put(0, 0);
        chapterCacheIndexMap.put(5, 1);
        chapterCacheIndexMap.put(10, 2);
    }

    /**
     * 初始化各控件
     */
    private void initViews() {
    	// Subscribes this activity to string events; onDestroy unregisters it.
    	EventBus.getDefault().register(this);
        chapterCacheTopSpace = findViewById(R.id.chapter_cache_top_space);
        flipModeText = (TextView) findViewById(R.id.flip_mode_text);
        volumeFlipTopDivider = findViewById(R.id.volume_flip_top_divider);
        chapterCacheOptionLayout = findViewById(R.id.chapter_cache_option_layout);
        flipModeOptionLayout = findViewById(R.id.flip_mode_option_layout);
        flipModeGroup = (RadioGroup) findViewById(R.id.flip_mode_group);
        screenOffTimeGroup = (RadioGroup) findViewById(R.id.screen_off_time_group);
        chapterCacheGroup = (RadioGroup) findViewById(R.id.chapter_cache_group);
        // 开关
        toggleOnlyWifiDownload = (TDCheckableImageView) findViewById(R.id.toggle_only_wifi_download);
        toggleShowStatusBar = (TDCheckableImageView) findViewById(R.id.toggle_show_status_bar);
        toggleVolumeFlip = (TDCheckableImageView) findViewById(R.id.toggle_volume_flip);
        toggleFlipMode = (TDCheckableImageView) findViewById(R.id.toggle_flip_mode);
        toggleAutoBuyNext = (TDCheckableImageView) findViewById(R.id.toggle_auto_buy_next);
        // 恢复默认设置按钮
        resetSettingButton = (Button) findViewById(R.id.button_reset_setting);

        toggleOnlyWifiDownload.setOnCheckedChangeListener(this);
        toggleShowStatusBar.setOnCheckedChangeListener(this);
        toggleVolumeFlip.setOnCheckedChangeListener(this);
        toggleFlipMode.setOnCheckedChangeListener(this);
        toggleAutoBuyNext.setOnCheckedChangeListener(this);
        resetSettingButton.setOnClickListener(this);

        // Each screen-off radio also gets a click listener, so a tap starts the permission flow in
        // onClick while the group listener records the picked value.
        findViewById(R.id.screen_off_time_radio_0).setOnClickListener(this);
        findViewById(R.id.screen_off_time_radio_1).setOnClickListener(this);
        findViewById(R.id.screen_off_time_radio_2).setOnClickListener(this);
        findViewById(R.id.screen_off_time_radio_3).setOnClickListener(this);

        // Per-book options make no sense without an open reader, so their rows are hidden and only
        // the global toggles remain.
        if (isFromMyBook) { // 从MyBookActivity呼出
            chapterCacheOptionLayout.setVisibility(View.GONE);
            chapterCacheTopSpace.setVisibility(View.GONE);
            flipModeOptionLayout.setVisibility(View.GONE);
            volumeFlipTopDivider.setVisibility(View.GONE);
            flipModeText.setVisibility(View.GONE);
        } else { // 从BookActivity呼出
            // 翻页模式
            int flipMode = 1;
            // 缓存章数
            int chapterCacheNum = 5;
            // 只在wifi下下载
            boolean saveInWifi = false;
            // If the reader session or its settings cannot be read, the defaults above stand: flip
            // mode 1, cache 5, Wi-Fi only off.
            try {
                bookInfo = bookActivity.getReaderSession().getBookInfo();
                bookSettingInfo = bookActivity.getSettings();
                flipMode = bookSettingInfo.getFlipPageModel();
                chapterCacheNum = bookSettingInfo.getCachingChapterNum();
                saveInWifi = bookSettingInfo.isWifiSaveChapters();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 设置默认选中项
            checkFlipModeOption(flipMode);
            toggleOnlyWifiDownload.setChecked(saveInWifi, true);
            // Falls back to an empty id when no book info was read.
            toggleAutoBuyNext.setChecked(PrefUtil.isAutoBuyNext(bookInfo != null ? bookInfo.getBookId() : ""), true);
            checkChapterCacheOption(chapterCacheNum);
        }

        // These four values are global preferences and are loaded in both modes.
        toggleShowStatusBar.setChecked(PrefUtil.isShowStatusBar(), true);
        toggleVolumeFlip.setChecked(PrefUtil.isVolumeFlip(), true);
        selectScreenOffTime(PrefUtil.getKeepScreenOnTime());
        toggleFlipMode.setChecked(PrefUtil.isLeftFlipPageMode(), true);

        // Attached only after the initial checks above, so restoring stored values neither tracks
        // events nor sets settingsChanged.
        flipModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                settingsChanged = true;
                // Stays 1 if the id matches no case.
                int flipMode = 1;
                switch (checkedId) {
                    case R.id.flip_mode_simulation:
                        EventTracker.track("reader_menu_setting_flipeffect_simulation");
                        flipMode = 0;
                        break;
                    case R.id.flip_mode_horizontal:
                        EventTracker.track("reader_menu_setting_flipeffect_smooth");
                        flipMode = 1;
                        break;
                    case R.id.flip_mode_vertical:
                        EventTracker.track("reader_menu_setting_flipeffect_scroll");
                        flipMode = 2;
                        break;
                    case R.id.flip_mode_normal:
                        EventTracker.track("reader_menu_setting_flipeffect_none");
                        flipMode = 3;
                        break;
                }
                // In the flagged case the group is hidden, so only the reader path stores the
                // choice.
                if (!isFromMyBook) {
                    bookActivity.getSettings().setFlipPageModel(flipMode);
                }
            }
        });

        screenOffTimeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A tag of -1 is set by refreshScreenOffSelection before it reselects the stored
                // option. The listener resets the tag to 0 and returns, so the restore is neither
                // tracked nor marked as a change; selectScreenOffTime has already set
                // keepScreenOnTime.
                if (group.getTag() != null && (int) group.getTag() == -1){ // 由不合法的id重置回合法的id，不是人为选择
                    group.setTag(0);
                    return;
                }
                settingsChanged = true;
                // Only records the value here; storing it waits for the permission path in
                // saveKeepScreenOnTime.
                if (checkedId == R.id.screen_off_time_radio_0) {
                    EventTracker.track("reader_menu_setting_dimscreen_2min");
                    keepScreenOnTime = 2;
                } else if (checkedId == R.id.screen_off_time_radio_1) {
                    EventTracker.track("reader_menu_setting_dimscreen_5min");
                    keepScreenOnTime = 5;
                } else if (checkedId == R.id.screen_off_time_radio_2) {
                    EventTracker.track("reader_menu_setting_dimscreen_10min");
                    keepScreenOnTime = 10;
                } else if (checkedId == R.id.screen_off_time_radio_3) {
                    EventTracker.track("reader_menu_setting_dimscreen_alwayslight");
                    keepScreenOnTime = 0;
                }
            }
        });

        chapterCacheGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                settingsChanged = true;
                // Writes straight into the reader's settings; this group is hidden in the flagged
                // case.
                switch (checkedId) {
                    case R.id.chapter_cache_radio_0:
                        EventTracker.track("reader_menu_setting_prestorechapter_0");
                        bookActivity.getSettings().setCachingChapterNum(0);
                        break;
                    case R.id.chapter_cache_radio_1:
                        EventTracker.track("reader_menu_setting_prestorechapter_5");
                        bookActivity.getSettings().setCachingChapterNum(5);
                        break;
                    case R.id.chapter_cache_radio_2:
                        EventTracker.track("reader_menu_setting_prestorechapter_10");
                        bookActivity.getSettings().setCachingChapterNum(10);
                        break;
                }
            }
        });
    }

    /**
     * 根据传入的屏幕持续时间选择对应的选项
     */
    private void selectScreenOffTime(int seconds) {
        // Keeps the value for a later save, then checks its radio through screenOffIndexMap, e.g.
        // 5 checks child 1. Once the group listener is attached, checking the button also fires
        // that listener.
        keepScreenOnTime = seconds;
        RadioButton rb = (RadioButton) screenOffTimeGroup.getChildAt(screenOffIndexMap.get(seconds));
        rb.setChecked(true);
    }
    
    
    private void checkChapterCacheOption(int chapterCacheNum) {
        // Checks by child id; unknown counts select child 0 through the SparseIntArray default.
        chapterCacheGroup.check(chapterCacheGroup.getChildAt(chapterCacheIndexMap.get(chapterCacheNum)).getId());
    }

    /**
     * 默认选中指定的翻页动画模式
     */
    private void checkFlipModeOption(int flipMode) {
        try {
            // Any exception from this lookup is caught, and the group's selection then stays
            // unchanged.
            flipModeGroup.check(flipModeGroup.getChildAt(flipModeIndexMap.get(flipMode)).getId());
        } catch (Exception e) {
        }
    }

    @Override
    public void onClickBack(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // The superclass call comes first; the settings push below runs after it.
        super.onBackPressed();
        EventTracker.track("reader_menu_setting_return");
        if (settingsChanged){
        	// Stores a per-user boolean under the "task_readsetting" key whenever any setting
        	// changed on this visit.
        	PrefUtil.put(PrefUtil.userKey("task_readsetting"), Boolean.valueOf(true));
			// Cleared so a repeated back press does not push the same changes again.
			settingsChanged = false;
        	if (isFromMyBook) {
        		// mybook
        		EventBus.getDefault().post("event_fbreader_repaint_Page");
        		AppUtils.showToast(getString(R.string.menu_book_setting_change_successful),false);
			} else {
				bookActivity.applySettingChange();
			}
		}
    }

    @Override
    public void onCheckedChanged(@NotNull View view, boolean changed) {
    	// Any toggle counts as a change, including those set by the reset button.
    	settingsChanged = true;
        switch (view.getId()) {
            case R.id.toggle_show_status_bar: // 是否显示状态栏
                if (changed) {
                    EventTracker.track("reader_menu_setting_statuson");
                } else {
                    EventTracker.track("reader_menu_setting_statusoff");
                }
                // Status bar visibility is written to the app option, the preference and, outside
                // the flagged case, the reader's settings.
                appConfig.showStatusBarOption.setValue(changed);
                PrefUtil.setShowStatusBar(changed);
                if (!isFromMyBook) bookActivity.getSettings().setStatebar(changed);
                break;
            case R.id.toggle_volume_flip: // 是否音量键翻页
                if (changed) {
                    EventTracker.track("reader_menu_setting_volumekeyon");
                    // Turning volume flip on binds the volume-down key to forward scrolling and
                    // the volume-up key to backward scrolling; turning it off binds both to
                    // "none".
                    keyBindings.bindKey(KeyEvent.KEYCODE_VOLUME_DOWN, false, "volumeKeyScrollForward");
                    keyBindings.bindKey(KeyEvent.KEYCODE_VOLUME_UP, false, "volumeKeyScrollBackward");
                } else {
                    EventTracker.track("reader_menu_setting_volumekeyoff");
                    keyBindings.bindKey(KeyEvent.KEYCODE_VOLUME_DOWN, false, "none");
                    keyBindings.bindKey(KeyEvent.KEYCODE_VOLUME_UP, false, "none");
                }
                PrefUtil.setVolumeFlip(changed);
                if (!isFromMyBook) bookActivity.getSettings().setFilpVolume(changed);
                break;
            case R.id.toggle_flip_mode: // 是否单手翻页模式
                if (!isFromMyBook) bookActivity.getSettings().setLeftFlipPageMode(changed);
                if (changed) {
                    EventTracker.track("reader_menu_setting_leftflipon");
                } else {
                    EventTracker.track("reader_menu_setting_leftflipoff");
                }
                PrefUtil.setLeftFlipPageMode(changed);
                break;
            case R.id.toggle_only_wifi_download: // 是否仅在wifi下下载
                if (changed) {
                    EventTracker.track("reader_menu_setting_cacheinwifi_on");
                } else {
                    EventTracker.track("reader_menu_setting_cacheinwifi_off");
                }
                // Unlike the other toggles, this one always writes to the reader's settings.
                bookActivity.getSettings().setWifiSaveChapters(changed);
                break;
            case R.id.toggle_auto_buy_next: // 是否自动购买下一章
                if (changed) {
                    EventTracker.track("reader_menu_setting_AutoOrderingOn");
                } else {
                    EventTracker.track("reader_menu_setting_AutoOrderingOff");
                }

                // Auto-buy is stored per book, keyed by the id of the book loaded in initViews.
                PrefUtil.setAutoBuyNext(bookInfo.getBookId(), changed);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.screen_off_time_radio_0:
            case R.id.screen_off_time_radio_1:
            case R.id.screen_off_time_radio_2:
            case R.id.screen_off_time_radio_3:
                // Without write-settings permission, a dialog is shown first and its confirm
                // button calls onScreenOffRationaleConfirmed. With permission already held, the
                // request goes straight to BookSettingWritePermission.
                if (!Settings.System.canWrite(this)) {
                    LoginNavigator.showWriteSettingsDialog(this, this::onScreenOffRationaleConfirmed);
                } else {
                    BookSettingWritePermission.requestWriteSettings(BookSettingActivity.this);
                }
                break;
            case R.id.button_reset_setting:
                settingsChanged = true;
            	EventTracker.track("reader_menu_setting_resetting");
                // In the flagged case only the three global toggles are reset on screen; the
                // shared preference resets below cover the rest.
                if (isFromMyBook) {
					toggleVolumeFlip.setChecked(true);
					toggleFlipMode.setChecked(false);
					toggleShowStatusBar.setChecked(false);
				} else {
					// The reader reloads its settings first, and the toggles are then filled from
					// the reloaded values rather than hard-coded ones.
					bookActivity.reloadSettings();
					String bookID = "";
					try {
						bookID = bookActivity.getReaderSession().getBookInfo().getBookId();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Auto-buy is turned off for the current book, or for an empty id if the book
					// id could not be read.
					PrefUtil.setAutoBuyNext(bookID, false);
					checkFlipModeOption(1);
					// Count 5 maps to child 1, matching the default of 5 used in initViews.
					chapterCacheGroup.check(chapterCacheGroup.getChildAt(chapterCacheIndexMap.get(5)).getId());
					toggleOnlyWifiDownload.setChecked(bookActivity.getSettings().isWifiSaveChapters());
					toggleShowStatusBar.setChecked(bookActivity.getSettings().isStatebar());
					toggleVolumeFlip.setChecked(bookActivity.getSettings().isFilpVolume());
					toggleFlipMode.setChecked(bookActivity.getSettings().isLeftFlipPageMode());
					toggleAutoBuyNext.setChecked(PrefUtil.isAutoBuyNext(bookID));
				}
                // This and everything below run in both modes: volume keys go back to scrolling
                // and the global preferences return to defaults.
                keyBindings.bindKey(KeyEvent.KEYCODE_VOLUME_DOWN, false, "volumeKeyScrollForward");
                keyBindings.bindKey(KeyEvent.KEYCODE_VOLUME_UP, false, "volumeKeyScrollBackward");

				PrefUtil.setVolumeFlip(true);
				PrefUtil.setLeftFlipPageMode(false);
                appConfig.showStatusBarOption.setValue(false);
				PrefUtil.setShowStatusBar(false);
				appConfig.keepScreenOnTimeOption.setValue(5);
				PrefUtil.setKeepScreenOnTime(5);
				// Child 1 is the 5-minute option in screenOffIndexMap; if the map changes, this
				// index must be changed to match the 5 stored above.
				screenOffTimeGroup.check(screenOffTimeGroup.getChildAt(1).getId());

                // Font, style, night mode, color profile, orientation, spacing, progress,
                // brightness, typeset mode and auto-flip speed are reset only in stored
                // preferences and the style manager.
                PrefUtil.setFontSize(20);
                PrefUtil.setFontId("default");
				PrefUtil.setFontName("default");
				ReaderStyleManager.getInstance().resetStyle();
                PrefUtil.setNightMode(false);
				viewOptions.ColorProfileName.setValue("defaultLight");
                PrefUtil.setScreenOrientation(1);
                PrefUtil.setParagraphSpacing(0);
                PrefUtil.setShowProgress(true);
                PrefUtil.setBrightness( -1);
				PrefUtil.setTypesetMode("1");
				PrefUtil.setAutoFlipSpeed(5);
            // The reset case has no break and falls through into default, which only breaks.
            default:
                break;
        }
    }

	/**
	 * 用户在提示对话框中确认后，继续请求修改系统设置的权限
	 */
	private void onScreenOffRationaleConfirmed(DialogInterface dialog, int which) {
		BookSettingWritePermission.requestWriteSettings(BookSettingActivity.this);
	}

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
		// Passes every result to BookSettingWritePermission together with its request code.
		BookSettingWritePermission.onWriteSettingsResult(BookSettingActivity.this, requestCode);
	}

    @Override
    protected void onDestroy() {
        // Matches the register call in initViews.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
    
    /**
     * 屏幕常亮时间改变持久化
     */
    @NeedsPermission("android.permission.WRITE_SETTINGS")
	void saveKeepScreenOnTime() {
		// Both branches write the same value to the preference and to the app option; the reader
		// branch also writes it to the reader's settings.
		if (isFromMyBook) {
            appConfig.keepScreenOnTimeOption.setValue(keepScreenOnTime);
            PrefUtil.setKeepScreenOnTime(keepScreenOnTime);
        } else {
            bookActivity.getSettings().setKeepScreenOnTime(keepScreenOnTime);
            PrefUtil.setKeepScreenOnTime(keepScreenOnTime);
            appConfig.keepScreenOnTimeOption.setValue(keepScreenOnTime);
        }
	}

	@OnShowRationale("android.permission.WRITE_SETTINGS")
	void showScreenOffRationale(final PermissionRequest request) {
	}

	/**
	 * 未获得权限时，恢复之前保存的屏幕常亮选项
	 */
	@permissions.dispatcher.OnNeverAskAgain("android.permission.WRITE_SETTINGS")
	void retryScreenOffSelection() {
		// Restores the stored selection when the permission will not be requested again.
		refreshScreenOffSelection();
	}

	@OnPermissionDenied("android.permission.WRITE_SETTINGS")
	void onScreenOffPermissionDenied() {
		// Restores the stored selection after a denial, undoing the user's tap.
		refreshScreenOffSelection();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(String event) {
		// Only this exact string triggers a resync; other strings, such as the repaint event this
		// activity posts, are ignored.
		if (TextUtils.equals("event_booksetting_savescreenontime", event)) {
			refreshScreenOffSelection();
		}
	}

	/**
	 * 屏幕常亮状态任务栏不变时，不更新KeepScreenOnTime
 	 */

	public  void  refreshScreenOffSelection(){
		// Reads the stored value and finds its radio. isNeedChange is true when that radio is
		// already checked, and then nothing happens. Example: stored 5, the user taps 10,
		// permission is denied: child 1 is not the checked child 2, so the tag is set to -1 and
		// child 1 is reselected, and the listener consumes the tag.
		int screenOnTime = PrefUtil.getKeepScreenOnTime();
		View rb = screenOffTimeGroup.getChildAt(screenOffIndexMap.get(screenOnTime));
		boolean isNeedChange = screenOffTimeGroup.getCheckedRadioButtonId() == rb.getId();
		if (!isNeedChange) {
			// 标记为非人为选择
			screenOffTimeGroup.setTag(-1);
			selectScreenOffTime(screenOnTime);
		}
	}

}
