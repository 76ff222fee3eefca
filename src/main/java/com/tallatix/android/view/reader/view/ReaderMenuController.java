/*
 * Builds and drives the reading menu for a BookActivity. showMenu inflates a full-screen dialog
 * whose bars start chapter jumps, day/night switching, the font panel, bookmarks and other
 * screens, and each control acts on the activity's settings, renderer and session. Actions that
 * change layout set the static nightModeSwitching flag, and the first close path to run clears it
 * and calls refreshPage(true). Font panel, exit and bookmark actions are posted to menuHandler, so
 * they run after the current click has finished closing windows. The seek bars depend on
 * chapterCount, which loadChapterCount or showChapterJumpDialog must fill first.
 */
package com.tallatix.android.view.reader.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tallatix.android.common.api.UserService;
import com.tallatix.android.common.download.ApiCallback;
import com.tallatix.android.common.download.DownloadTask;
import com.tallatix.android.common.download.SessionDialogHelper;
import com.tallatix.android.common.api.download.service.RedPaperService;
import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.database.ormlite.table.RedPaperBitmapModel;
import com.tallatix.android.common.update.EventBusManager;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.ChapterDownloadUtils;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.common.util.ThemeColors;
import com.tallatix.android.component.log.behavior.BehaviorLogger;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.model.BookInfo;
import com.tallatix.android.model.CallBackInterface;
import com.tallatix.android.model.ChapterInfo;
import com.tallatix.android.model.RetrofitResult;
import com.tallatix.android.model.json.BaseBeen;
import com.tallatix.android.model.json.RankGrowthReward;
import com.tallatix.android.model.json.ReadRedPaperPull;
import com.tallatix.android.model.json.ReadRedPaperPullBean;
import com.tallatix.android.view.dialog.BookMenuDialog;
import com.tallatix.android.view.dialog.BookMenuPrimaryDialog;
import com.tallatix.android.view.dialog.BookMenuSecondaryDialog;
import com.tallatix.android.view.dialog.MessageDialog;
import com.tallatix.android.view.dialog.PopupDialog;
import com.tallatix.android.view.dialog.RedPaperDialog;
import com.tallatix.android.view.bookstore.BookInfoActivity;
import com.tallatix.android.view.listPage.BatchDownloadActivity;
import com.tallatix.android.view.reader.BookActivity;
import com.tallatix.android.view.reader.BookSettingActivity;
import com.tallatix.android.view.reader.BookSettingFontActivity;
import com.tallatix.android.view.reader.ChapterErrorActivity;
import com.tallatix.android.view.reader.ReadGuidePopup;
import com.tallatix.android.view.reader.session.ReaderSession;
import com.tallatix.android.view.reader.view.jump.ChapterJumpDialog;
import com.tallatix.xiangcunread.R;
import com.umeng.analytics.MobclickAgent;

import retrofit2.Call;
import retrofit2.Response;

import java.text.DecimalFormat;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.geometerplus.fbreader.fbreader.options.ViewOptions;

/**
 * This class owns every window of the reader menu: the full-screen menu dialog, the font panel
 * popup, the "more", progress and reading guide popups, the chapter jump dialog and the catalog and
 * setting dialogs. It opens and closes them in a fixed order for the given BookActivity.
 */
public class ReaderMenuController implements View.OnClickListener {

    /**
     * The flag is static, so it is shared by every controller. It is set by changes that need a
     * full page rebuild, and cleared and acted on (refreshPage(true)) by whichever close path
     * runs first.
     */
    public static boolean nightModeSwitching;//菜单关闭时是否需要刷新页面
    /**
     * Built by showMenu. Its dismiss override restores full-screen state, logs the close and
     * repaints, so every path that closes the menu runs that cleanup. The field is nulled after
     * each dismiss so that showMenu's isShowing test builds a fresh menu next time.
     */
    private Dialog menuDialog;//全屏dialog
    /**
     * Holds the font and brightness panel that menuHandler message 2 shows. While this is
     * non-null, the menu dialog's dismiss skips restoring full screen, because the panel's own
     * dismiss listener does it when the panel closes.
     */
    private PopupWindow topMenuPopup;//字体设置弹出框
    /**
     * Set true only by showCatalogMenu and reset to false by each menu build. hideAllMenus checks
     * it together with menuDialog before its first dismiss.
     */
    private boolean menuShowing = false;
    private View menuBarLayout; // 阅读菜单控件父布局
    private TextView chapterNameText;//阅读菜单章节名
    private TextView progressPercentText;//阅读菜单阅读百分比
    private SeekBar chapterSeekBar;//章节进度SeekBar
    /**
     * Number of directory entries. It keeps its last value when reading the directory throws. A
     * value of zero or less disables the menu seek bar and the jump dialog's seek, and suppresses
     * the chapter tip.
     */
    private int chapterCount;//章节总数
    private ImageView dayNightIcon;//日夜间模式切换图标
    /**
     * Night state captured when the day/night icon is tapped, so the branch taken does not shift
     * while the handler flips the settings.
     */
    private boolean wasNightMode;
    private View moreContentView;//更多菜单视图
    private View fontPanelView; // 字体设置面板父布局
    private TextView fontChangeText;//字体类型文本框
    /**
     * Holds either the primary catalog dialog or the secondary read setting dialog.
     * showCatalogMenu and showReadSettingDialog replace it as they hand control to each other.
     */
    private BookMenuDialog activeSettingDialog;
    private PopupWindow tipPopup;
    private PopupWindow autoScrollPopup;
    private PopupWindow catalogPopup;
    private PopupWindow progressPopup;//进度弹出框
    private PopupWindow morePopup;//更多弹出框
    private ChapterJumpDialog chapterJumpDialog;//章节跳转
    private ReadGuidePopup readGuidePopup;
    /**
     * The only activity reference the controller keeps. Every window is created against it, and
     * most methods dereference it without a null check.
     */
    private BookActivity bookActivity = null;//阅读界面
    private Dialog exitDialog;
    private ImageButton menuToggleButton;
    private LinearLayout bottomLayout;//底部布局
    private View topBarView; // 顶部条
    private View menuBarView;

    private int menuBarWidth = 0;
    private int screenWidth = 0;
    /**
     * Re-entry guards. A theme tap or font-size tap returns at once while the previous one is
     * still being applied.
     */
    private boolean themeBusy;
    private boolean fontBusy;
    /**
     * Brightness runs from 5 to 100. The brightness seek bar expresses the same range as a bar
     * with max 95 and a fixed offset of 5.
     */
    private final int minBrightness = 5;
    private final int maxBrightness = 100;
    /**
     * The plus and minus font buttons move in steps of 2 and are clamped to this range.
     */
    private final int fontSizeMin = 13;//字号最小为13
    private final int fontSizeMax = 32;//字号最大为32
    /**
     * When true, cancelling the chapter change, read fail or load error dialogs leaves the book.
     * showChapterLoadError posts the out-of-date view instead of a retry dialog, and
     * UserService.loadChapterText receives the same value.
     */
    public boolean exitOnBack = true;
    /**
     * Records the last exit dialog outcome. It is set true when the dialog opens and after the
     * add-to-shelf button, and set false after the cancel button.
     */
    public boolean exitFlag = true;
    /**
     * Menu type and position last chosen in the catalog and setting dialogs. Each new dialog is
     * given these values, so the two dialogs reopen on the same selection.
     */
    private int dialogOffsetX = 0;
    private int dialogOffsetY = 0;
    /**
     * Color profile option that the day/night toggle switches between the dark and light profile
     * names.
     */
    private ViewOptions viewOptions = new ViewOptions();
    /**
     * Set by exitReader and cleared when the exit dialog closes. While it is true, the menu
     * dialog's dismiss leaves the full-screen state alone so it does not change under the exit
     * flow.
     */
    private AtomicBoolean exiting = new AtomicBoolean(false);//是否退出阅读界面
    private ChapterInfo currentChapter;

    public ReaderMenuController(BookActivity bookActivity) {
        this.bookActivity = bookActivity;
    }

    /**
     * Runs the deferred menu actions on the handler's thread: what 2 shows the font panel, 3 exits
     * the reader and 4 toggles the bookmark. Posting lets the click that queued the action finish
     * closing other windows first. cancelMenuMessages drops anything still pending.
     */
    private Handler menuHandler = new Handler() {

        // Dismiss listener of the font panel. It reapplies the status bar setting unless the
        // activity is already finishing.
        private void onMenuDismissed() {
            if (bookActivity != null && !bookActivity.isFinishing()) {
                AppUtils.setActivityFullscreen(bookActivity, bookActivity.getSettings().isStatebar());
            }
        }

        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The new panel is created before menuDialog is dismissed. That way the dialog's
                // dismiss override sees a non-null topMenuPopup and skips its full-screen restore,
                // which onMenuDismissed performs later when the panel closes. A panel still
                // showing from an earlier tap is closed first, so only one exists at a time.
                case 2:
                    // 显示字体设置弹出框
                    if (topMenuPopup != null && topMenuPopup.isShowing()) {
                        topMenuPopup.dismiss();
                        topMenuPopup = null;
                    }
                    topMenuPopup = new PopupWindow(fontPanelView, ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    if (menuDialog != null) {
                        menuDialog.dismiss();
                        menuDialog = null;
                    }
                    // The panel is not focusable, so touches and keys outside it still reach the
                    // book view behind it.
                    topMenuPopup.setFocusable(false);
                    topMenuPopup.setOnDismissListener(this::onMenuDismissed);
                    topMenuPopup.setAnimationStyle(R.style.menubar_top_anim);
                    topMenuPopup.showAtLocation(bookActivity.getBookView(),
                            Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    // On releases before Android N the popup gets an extra update() right after
                    // showAtLocation. The progress and more popups follow the same pattern.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        topMenuPopup.update();
                    }
                    break;
                case 3:
                    // 退出阅读
                    if (!bookActivity.isBookOnShelf()) {
                        showExitDialog(bookActivity);
                    } else {
                        bookActivity.leaveBook();
                    }
                    break;
                case 4:
                    // 添加或取消书签
                    toggleBookmark();
                    break;
            }
        }
    };

    /**
     * 弹出窗口消失
     */
    public void dismissSettingPopup() {
        // Does nothing unless the panel exists. Because the pending rebuild is done and the flag
        // cleared here, a later hideAllMenus finds the flag false and does not rebuild the page a
        // second time.
        if (topMenuPopup != null) {
            topMenuPopup.dismiss();
            topMenuPopup = null;
            if (nightModeSwitching) {
                nightModeSwitching = false;
                bookActivity.refreshPage(true);
            }
        }
    }

    /**
     * 目录弹出框、主菜单是否正在显示窗口中
     **/
    public boolean isAnyMenuShowing() {
        // This is true when any of the menu dialog, catalog popup, tip popup, setting dialog or
        // font panel is showing. The "more", progress and reading guide popups are not counted.
        if (menuDialog == null || !menuDialog.isShowing()) {
            if (catalogPopup == null || !catalogPopup.isShowing()) {
                if (tipPopup == null || !tipPopup.isShowing()) {
                    if (activeSettingDialog == null || !activeSettingDialog.isShowing()) {
                        if (topMenuPopup == null || !topMenuPopup.isShowing()) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * 阅读菜单是否正在显示
     **/
    public boolean isDialogShowing() {
        return menuDialog != null && menuDialog.isShowing();
    }

    public Dialog getDialog() {
        return menuDialog;
    }

    /**
     * 字体设置弹出框是否正在显示
     **/
    public boolean isSettingPopupShowing() {
        return topMenuPopup != null && topMenuPopup.isShowing();
    }

    /**
     * 退出阅读界面
     **/
    private void exitReader() {
        // The exit is marked before the menus close, so the menu dialog's dismiss does not switch
        // the activity back out of full screen under the exit dialog.
        exiting.set(true);
        bookActivity.getMenuView().hideMenu(true);
        // Cleared after the menus are closed, so close paths that run later do not rebuild a page
        // the reader is leaving.
        nightModeSwitching = false;
        // Posted rather than run inline, so the exit dialog or leaveBook runs only after the
        // current click and the menu dismissal have completed.
        menuHandler.sendEmptyMessage(3);
    }

    /**
     * 添加或取消书签
     */
    private void toggleBookmark() {
        // Any exception from the session or the page is printed and swallowed, so a failed toggle
        // does not break the menu flow that posted it.
        try {
            // The page's current bookmark state decides the action: if a bookmark is present, true
            // is passed to toggleBookmark, otherwise false. The page is repainted without
            // rebuilding chapters.
            if (!bookActivity.bookmarkToggled) {
                if (bookActivity.getReaderSession().getCurrentPage().hasBookmark()) {
                    bookActivity.getReaderSession().toggleBookmark(true);
                    bookActivity.refreshPage(false);
                    bookActivity.bookmarkToggled = false;
                    EventTracker.track("reader_menu_deletebookmark");
                } else {
                    EventTracker.track("reader_menu_addbookmark");
                    bookActivity.getReaderSession().toggleBookmark(false);
                    bookActivity.refreshPage(false);
                    bookActivity.bookmarkToggled = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A fresh tip with the percent and chapter name is built on each drag start. Its width is 70%
     * of the renderer's page width, and it is placed horizontally centred, mProgressPopupOffset
     * pixels above the bottom edge. It also sets the two text fields that onProgressChanged later
     * rewrites.
     */
    private void showProgressPopup(String tipPercent, String chapterName, int mHorizontalOffset, int mProgressPopupOffset) {
        View popView = View.inflate(bookActivity, R.layout.dialog_show_layout, null);
        progressPercentText = (TextView) popView.findViewById(R.id.dialog_show_layout_percent_tv);
        progressPercentText.setText(tipPercent);
        chapterNameText = (TextView) popView.findViewById(R.id.dialog_show_layout_tv);
        chapterNameText.setText(chapterName);
        progressPopup = new PopupWindow(popView,
                (int) (bookActivity.getRenderer().pageWidth * 0.7),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        progressPopup.setFocusable(false);
        progressPopup.setAnimationStyle(R.style.menubar_anim);
        progressPopup.showAtLocation(bookActivity.getBookView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
                mProgressPopupOffset);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            progressPopup.update();
        }
    }

    /**
     * Does nothing when no tip exists. Nulling the field makes the next drag build a new tip.
     */
    private void dismissProgressPopup() {
        if (progressPopup != null) {
            progressPopup.dismiss();
            progressPopup = null;
        }
    }

    /**
     * 阅读界面菜单结构与样式
     **/
    public void showMenu(boolean showReadGuide) {
        // The whole menu is built only when no menu dialog is showing. A call while the menu shows
        // skips to the autoscroll wiring at the end, which reuses the content view from the last
        // build. showReadGuide decides whether the guide overlay starts visible.
        EventTracker.track("reader_menuon");
        // Speech is paused before anything else, so reading aloud stops while the menu is open.
        bookActivity.pauseSpeech();
        if (menuDialog == null || !menuDialog.isShowing()) {
            //获取屏幕宽高
            screenWidth = AppUtils.getScreenWidth();//获取屏幕宽度
            int screenHeight = AppUtils.getScreenHeight();//获取屏幕高度
            // Screens 541–600 px wide and 961–1024 px tall get a 67 dp bar and all others 47 dp.
            // For example, a 600×1024 screen at density 1.5 gets 100 px, and a 1080×1920 screen at
            // density 3 gets 141 px.
            if (screenWidth > 540 && screenWidth <= 600
                    && screenHeight > 960 && screenHeight <= 1024) {
                menuBarWidth = (int) (67 * bookActivity.getRenderer().density);
            } else {
                menuBarWidth = (int) (47 * bookActivity.getRenderer().density);
            }
            //信息弹框相关参数
            int mVerticalOffset = (AppUtils.getScreenWidth() * 3 / 10 - (int) (86 * bookActivity
                    .getRenderer().density));
            int mHorizontalOffset = (int) (300 * bookActivity.getRenderer().density) / 2 + mVerticalOffset
                    - (int) (46 * bookActivity.getRenderer().density) / 2;
            // The progress tip's distance above the bottom edge is the bar width plus 130 dp. At
            // density 2 with the 47 dp bar this is 94 + 260 = 354 px.
            int mProgressPopupOffset = menuBarWidth + (int) (130 * bookActivity.getRenderer().density);
            currentChapter = bookActivity.getReaderSession().getCurrentPage().getChapterInfo().cloneChapterinfo();

            // These flags are reset on each build, so every menu starts with no pending reload and
            // a chapter count treated as current. With menuShowing false, hideAllMenus closes this
            // dialog through its later unconditional dismiss.
            reloadPending = false;
            chapterCountStale = false;
            menuShowing = false;

            // 获取根布局
            menuBarLayout = View.inflate(bookActivity, R.layout.layout_book_menu_bar, null);
            dayNightIcon = (ImageView) menuBarLayout.findViewById(R.id.book_menubar_bottom_layout_daynight_iv);
            bottomLayout = (LinearLayout) menuBarLayout.findViewById(R.id.book_menubar_bottom_layout_bottom);
            // The icon shows the mode a tap would switch to: the night icon in day mode and the
            // day icon in night mode. iconHandler keeps that rule after each switch.
            if (!bookActivity.getSettings().isNightMode()) {
                dayNightIcon.setImageResource(R.drawable.dialog_model_night);
            } else {
                dayNightIcon.setImageResource(R.drawable.dialog_model_day);
            }

            // Taps on the dimmed area reach this root layout and close the menu. The bottom bar,
            // the guide overlay and the top bar attach empty listeners so their own taps stop
            // there.
            menuBarLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideMenu(true);
                }
            });

            bottomLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {// 拦截点击，避免关闭阅读菜单
                }
            });

            // 夜间模式切换动画
            // 夜间模式切换初始
            Animation animation = AnimationUtils.loadAnimation(bookActivity,
                    R.anim.anim_day_night_enter);
            // The enter animation plays on the day/night icon on every build of the menu.
            dayNightIcon.startAnimation(animation);
            AnimationUtils.loadAnimation(bookActivity, R.anim.anim_day_night_exit);
            final View catalogButton = menuBarLayout.findViewById(R.id.book_menubar_bottom_layout_ib_0);
            final View fontButton = menuBarLayout.findViewById(R.id.book_menubar_bottom_layout_ib_1);
            final View commentButton = menuBarLayout.findViewById(R.id.book_menubar_bottom_layout_ib_2);
            final ImageView msgTipIcon = (ImageView) menuBarLayout.findViewById(R.id.book_menubar_bottom_layout_comment_news_iv);
            final View settingButton = menuBarLayout.findViewById(R.id.book_menubar_bottom_layout_ib_3);
            //阅读引导
            PrefUtil.getBoolean(PrefUtil.userKey("oldUser"), false);

            final RelativeLayout readGuideLayout = (RelativeLayout) menuBarLayout.findViewById(R.id.read_guide_layout);
            ImageView iKnow = (ImageView) menuBarLayout.findViewById(R.id.i_know);
            // The guide overlay is part of the menu layout rather than a separate window. Its
            // acknowledge button hides it and closes the whole menu.
            if (showReadGuide) {
                readGuideLayout.setVisibility(View.VISIBLE);
            } else {
                readGuideLayout.setVisibility(View.GONE);
            }
            bookActivity.getSettings().getTheme();
            if (bookActivity.getSettings().isNightMode()) {

            }

            this.chapterSeekBar = (SeekBar) menuBarLayout.findViewById(R.id.dialog_jump_layout_seekbar);
            // The bar is disabled when no directory is loaded. Otherwise progress is in hundredths
            // of a percent: chapter 25 of 200 is 12.5%, giving progress 1250 for both primary and
            // secondary progress. The value is set before the change listener is attached, so
            // building the menu fires no sliding event.
            if (chapterCount <= 0) {
                this.chapterSeekBar.setEnabled(false);
            } else {
                float percent = (float) bookActivity.getReaderSession().getCurrentPage().getChapterInfo().getChapterNum()
                        / (float) chapterCount * 100;
                this.chapterSeekBar.setProgress((int) (percent * 100));
                this.chapterSeekBar.setSecondaryProgress((int) (percent * 100));
            }

            readGuideLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {// 拦截点击，避免关闭阅读引导
                }
            });
            //阅读引导-我知道了
            iKnow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    readGuideLayout.setVisibility(View.GONE);
                    hideMenu(true);
                }
            });

            // 设置观察左右滑动SeekBar事件

            this.chapterSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    // Progress maps back to a chapter: 1250 with 200 chapters gives (1250 / 10000)
                    // × 200 = 25, the directory entry at index 24. Zero maps to the cover label,
                    // and full progress maps to the last entry. Each change logs a sliding event
                    // and rewrites both tip texts.
                    if (chapterCount > 0) {
                        int chapterNum = (int) ((chapterSeekBar.getProgress() / 10000.0f) * chapterCount);
                        String chapterName;
                        if (chapterNum == 0) {
                            chapterName = "封面";
                        } else {
                            chapterName = bookActivity.getDirectoryList().getList().get(chapterNum - 1)
                                    .getChapterName();
                        }
                        MobclickAgent.onEvent(ApplicationData.instance, "reader_menu_chaptersliding");
                        BehaviorLogger.INSTANCE.appendLog("reader_menu_chaptersliding", false);
                        chapterNameText.setText(chapterName);
                        // The percent text always has two decimals. For example, progress 1250
                        // gives "12.50%".
                        progressPercentText.setText(new DecimalFormat("0.00").format(chapterSeekBar.getProgress() / 100.0f) + "%");
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    if (chapterCount > 0) {
                        int chapterNum = (int) ((chapterSeekBar.getProgress() / 10000.0f) * chapterCount);
                        String chapterName;
                        if (chapterNum == 0) {
                            chapterName = "封面";
                        } else {
                            chapterName = bookActivity.getDirectoryList().getList().get(chapterNum - 1)
                                    .getChapterName();
                        }
                        if (chapterName != null) {
                            // The tip always has two decimals. For example, progress 1205 gives
                            // "12.05%". The popup is only shown when the directory entry has a name.
                            showProgressPopup(
                                    new DecimalFormat("0.00").format(chapterSeekBar.getProgress() / 100.0f)
                                            + "%",
                                    chapterName, mHorizontalOffset, mProgressPopupOffset);
                        }
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The tip closes first. A jump happens only when the released position maps to
                    // a chapter other than the current page's. The flag makes the next close path
                    // rebuild the page.
                    dismissProgressPopup();
                    int chapterNum = (int) ((seekBar.getProgress() / 10000.0f) * chapterCount);
                    if (chapterNum != bookActivity.getReaderSession().getCurrentPage().getChapterInfo().getChapterNum()) {
                        nightModeSwitching = true;
                        bookActivity.jumpToChapter(chapterNum, "", 0, false, false);
                    }
                }
            });

            // 返回上一章
            menuBarLayout.findViewById(R.id.dialog_jump_layout_btn_pre_chapter).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Jumps to the current page's chapter number minus one, with false as
                            // the fourth jumpToChapter argument. The flag defers the page rebuild
                            // to whichever close path runs next.
                            MobclickAgent.onEvent(ApplicationData.instance,
                                    "reader_menu_lastchapter");
                            BehaviorLogger.INSTANCE.appendLog(
                                    "reader_menu_lastchapter", false);
                            nightModeSwitching = true;
                            bookActivity.jumpToChapter(bookActivity.getReaderSession().getCurrentPage().getChapterInfo()
                                    .getChapterNum() - 1, "", 0, false, false);
                        }
                    });

            // 日夜间模式切换
            final Handler iconHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (bookActivity.getSettings().isNightMode()) {
                        dayNightIcon.setImageResource(R.drawable.dialog_model_day);
                    } else {
                        dayNightIcon.setImageResource(R.drawable.dialog_model_night);
                    }
                }
            };
            dayNightIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The state is captured before any setting changes, and the branch below is
                    // chosen from this copy.
                    wasNightMode = bookActivity.getSettings().isNightMode();
                    Animation rotateAnimation = AnimationUtils.loadAnimation(bookActivity,
                            R.anim.anim_day_night_repeat);
                    dayNightIcon.startAnimation(rotateAnimation);
                    rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationStart(Animation animation) {
                            // The icon swap is delayed 500 ms from the start of the spin, so the
                            // icon changes partway through the rotation.
                            iconHandler.sendEmptyMessageDelayed(1, 500);
                        }
                    });
                    // Turning night on writes night state to the settings and preferences, selects
                    // the dark color profile and marks the night-mode task key. It then takes font
                    // and background colors from row 6 of ThemeColors.COLORS. Brightness is
                    // reapplied only when the open-book-night preference is on.
                    if (!wasNightMode) {
                        bookActivity.getSettings().setNightMode(true);
                        PrefUtil.setNightMode(true);
                        viewOptions.ColorProfileName.setValue("defaultDark");
                        PrefUtil.putBoolean(PrefUtil.userKey("task_night_mode"), true);
                        //阅读夜间模式点击
                        EventTracker.track("reader_menu_nighton");

                        PrefUtil.putBoolean(
                                "isHadSettingNightModeKey", true);
                        if (PrefUtil.getBoolean("isOpenBookNightKey",
                                PrefUtil.DEFAULT_OPEN_BOOK_NIGHT)) {
                            PrefUtil.putBoolean("isOpenAppNightKey", true);
                            AppUtils.applyBrightnessForTheme(bookActivity);
                        }
                        bookActivity.getSettings().setFontColor(ThemeColors.COLORS[6][1]);
                        bookActivity.getSettings().setBgColor(ThemeColors.COLORS[6][2]);
                    } else {
                        // Turning night off selects the light color profile. If the
                        // open-book-night preference is set, it is cleared along with the
                        // app-night key, and brightness is reapplied for the restored theme.
                        bookActivity.getSettings().setNightMode(false);
                        PrefUtil.setNightMode(false);
                        viewOptions.ColorProfileName.setValue("defaultLight");
                        if (PrefUtil.getBoolean("isOpenBookNightKey",
                                PrefUtil.DEFAULT_OPEN_BOOK_NIGHT)) {
                            PrefUtil.putBoolean("isOpenAppNightKey", true);
                        }
                        //阅读夜间模式关闭
                        EventTracker.track("reader_menu_nightoff");
                        if (PrefUtil.getBoolean("isOpenBookNightKey",
                                PrefUtil.DEFAULT_OPEN_BOOK_NIGHT)) {
                            PrefUtil.putBoolean(
                                    "isOpenAppNightKey", false);
                            PrefUtil.putBoolean(
                                    "isOpenBookNightKey", false);
                            AppUtils.applyBrightnessForTheme(bookActivity);
                        }
                        // 取出保存的主题设定
                        int theme = bookActivity.getSettings().getTheme();
                        if (theme < 5) {// 内置主题
                            bookActivity.getSettings().setFontColor(ThemeColors.COLORS[theme][1]);
                            bookActivity.getSettings().setBgColor(ThemeColors.COLORS[theme][2]);
                        } else {// 自定义主题
                            bookActivity.getSettings().setFontColor(bookActivity.getSettings().getCustomFontColor());
                            bookActivity.getSettings().setBgColor(bookActivity.getSettings().getCustomBgColor());
                        }
                    }
                    // 保存到首选项
                    PrefUtil.saveSettings(bookActivity.getSettings());
                    EventBusManager.getInstance().postThemeChanged();
                    bookActivity.applySettings();
                    bookActivity.refreshPage(false);
                }
            });

            // 下一章
            menuBarLayout.findViewById(R.id.dialog_jump_layout_btn_next_chapter).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MobclickAgent.onEvent(ApplicationData.instance,
                                    "reader_menu_nextchapter");
                            BehaviorLogger.INSTANCE.appendLog(
                                    "reader_menu_nextchapter", false);
                            // Same as the previous-chapter button, but it adds one to the chapter
                            // number and passes true as the fourth argument.
                            nightModeSwitching = true;
                            bookActivity.jumpToChapter(bookActivity.getReaderSession().getCurrentPage().getChapterInfo()
                                    .getChapterNum() + 1, "", 0, true, false);
                        }
                    });

            // 书评
            if (PrefUtil
                    .getBoolean("isShowCommentNews", true)) {
                msgTipIcon.setVisibility(View.VISIBLE);
            } else {
                msgTipIcon.setVisibility(View.GONE);
            }
            commentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(ApplicationData.instance,
                            "reader_menu_bookreview");
                    BehaviorLogger.INSTANCE.appendLog(
                            "reader_menu_bookreview", false);
                    PrefUtil.putBoolean("isShowCommentNews", false);
                    ReaderSession readerSession = bookActivity.getReaderSession();
                    // Opens the book's comment page in the in-app browser, using the book id from
                    // the session, and then closes the menu.
                    bookActivity.openPopBrowser(AppUtils.getBookCommentUrl(readerSession.getBookInfo()
                            .getBookId()));
                    hideMenu(true);
                }
            });

            // 字体设置
            fontButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new panel view is inflated and wired on every tap, and message 2 is posted
                    // at the end. That way menuHandler swaps the menu dialog for the panel after
                    // this handler returns. The font button is marked selected and the other three
                    // bottom buttons are cleared.
                    MobclickAgent.onEvent(ApplicationData.instance,
                            "reader_menu_type");
                    BehaviorLogger.INSTANCE.appendLog(
                            "reader_menu_type", false);

                    // 按钮处理
                    commentButton.setSelected(false);
                    catalogButton.setSelected(false);
                    settingButton.setSelected(false);
                    v.setSelected(true);
                    // fontPanelView is shared with menuHandler, which wraps it in the popup, so it
                    // must be assigned before message 2 is sent.
                    fontPanelView = View.inflate(bookActivity, R.layout.book_menubar_font_layout, null);
                    bottomLayout = null;
                    /******************************************** 字体设置面板 **********************************************************************/
                    // 设置亮度调节SeekBar并获取停止拖动位置

                    final SeekBar brightnessBar = (SeekBar) fontPanelView
                            .findViewById(R.id.dialog_brightness_layout_sb);
                    // Stored brightness 5..100 maps to bar positions 0..95 by subtracting 5. For
                    // example, a stored 40 shows as 35. Day and night keep separate stored values.
                    brightnessBar.setMax(95);
                    if (bookActivity.getSettings().isNightMode()) {
                        brightnessBar.setProgress(bookActivity.getSettings().getBrightnessNight() - 5);
                    } else {
                        brightnessBar.setProgress(bookActivity.getSettings().getBrightness() - 5);
                    }

                    // 设置跟随系统
                    final ToggleButton followButton = (ToggleButton) fontPanelView
                            .findViewById(R.id.dialog_brightness_layout_sb_big);
                    // Called before the listener below is attached, so restoring the saved toggle
                    // state here fires neither onCheckedChanged nor its tracking events.
                    applySystemBrightness(bookActivity.getSettings().isCheckFollowSystem(), followButton,
                            bookActivity.getSettings().getTheme(), brightnessBar);
                    followButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            PrefUtil.putBoolean(PrefUtil.userKey("task_readsetting"), true);
                            // In night mode 6 is passed as the theme argument, and in day mode the
                            // saved theme is passed.
                            if (bookActivity.getSettings().isNightMode()) {
                                MobclickAgent.onEvent(ApplicationData.instance,
                                        "reader_menu_type_systemlighton");
                                BehaviorLogger.INSTANCE.appendLog(
                                        "reader_menu_type_systemlighton",
                                        false);
                                applySystemBrightness(isChecked, followButton, 6, brightnessBar);
                            } else {
                                MobclickAgent.onEvent(ApplicationData.instance,
                                        "reader_menu_type_systemlightoff");
                                BehaviorLogger.INSTANCE.appendLog(
                                        "reader_menu_type_systemlightoff",
                                        false);
                                applySystemBrightness(isChecked, followButton, bookActivity
                                        .getSettings().getTheme(), brightnessBar);

                            }
                        }
                    });

                    brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // The level is stored only when the finger lifts. For example, bar 60
                            // stores 65 into the night or the day brightness slot, whichever mode
                            // is active, and the settings are saved.
                            int level = brightnessBar.getProgress() + 5;
                            if (bookActivity.getSettings().isNightMode()) {
                                bookActivity.getSettings().setBrightnessNight(level);
                            } else {
                                bookActivity.getSettings().setBrightness(level);
                            }
                            PrefUtil.saveSettings(bookActivity.getSettings());
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            // Touching the bar while it follows the system switches following off
                            // first, so the manual level takes effect. The negation of true passes
                            // false.
                            if (bookActivity.getSettings().isCheckFollowSystem()) {
                                if (bookActivity.getSettings().isNightMode()) {
                                    applySystemBrightness(
                                            !bookActivity.getSettings().isCheckFollowSystem(), followButton, 6,
                                            brightnessBar);
                                } else {
                                    applySystemBrightness(
                                            !bookActivity.getSettings().isCheckFollowSystem(), followButton,
                                            bookActivity.getSettings().getTheme(), brightnessBar);
                                }
                            }
                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            MobclickAgent.onEvent(ApplicationData.instance,
                                    "reader_menu_type_regulate");
                            BehaviorLogger.INSTANCE.appendLog(
                                    "reader_menu_type_regulate", false);
                            // Each change previews the level on the window immediately. Nothing is
                            // stored until onStopTrackingTouch runs.
                            int bright = brightnessBar.getProgress() + 5;
                            AppUtils.setWindowBrightness(bookActivity, bright);
                        }
                    });

                    /********************************** 字号设置 ************************************************************************************/

                    final ImageView fontSmall = (ImageView) fontPanelView
                            .findViewById(R.id.dialog_font_layout_btn_font_small);
                    final ImageView fontLarge = (ImageView) fontPanelView
                            .findViewById(R.id.dialog_font_layout_btn_font_large);
                    final TextView textFontSizeval = (TextView) fontPanelView
                            .findViewById(R.id.font_size_value);
                    textFontSizeval.setText(String.valueOf(bookActivity.getSettings().getFontSize()));
                    fontPanelView.findViewById(R.id.dialog_font_layout_btn_font_small).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // fontBusy rejects taps while the previous change is still
                                    // being applied. Both branches clear it at their end.
                                    if (fontBusy) {
                                        return;
                                    }

                                    PrefUtil.putBoolean(PrefUtil.userKey("task_readsetting"), true);
                                    fontBusy = true;
                                    nightModeSwitching = true;
                                    MobclickAgent.onEvent(ApplicationData.instance,
                                            "reader_menu_type_cutssize");
                                    BehaviorLogger.INSTANCE.appendLog(
                                            "reader_menu_type_cutssize", false);

                                    // 分离的显示/判断逻辑
                                    int tempSize = bookActivity.getSettings().getFontSize();
                                    // Steps down by 2 and clamps at fontSizeMin. For example, 17
                                    // becomes 15, while 14 becomes 12, is clamped to 13 and
                                    // disables the minus button. The plus button is enabled again
                                    // in both branches.
                                    tempSize -= 2;
                                    System.currentTimeMillis();
                                    // Both branches apply settings to the renderer before
                                    // refreshPage, so the repaint uses the new size.
                                    if (tempSize <= fontSizeMin) {
                                        bookActivity.getSettings().setFontSize(fontSizeMin);
                                        bookActivity.getRenderer().applySettings(bookActivity.getSettings());
                                        textFontSizeval.setText(String.valueOf(fontSizeMin));
                                        bookActivity.refreshPage(true);
                                        fontSmall.setEnabled(false);
                                        fontLarge.setEnabled(true);
                                        fontBusy = false;
                                    } else {
                                        bookActivity.getSettings().setFontSize(tempSize);
                                        bookActivity.getRenderer().applySettings(bookActivity.getSettings());
                                        textFontSizeval.setText(String.valueOf(tempSize));
                                        bookActivity.refreshPage(true);
                                        fontSmall.setEnabled(true);
                                        fontLarge.setEnabled(true);
                                        fontBusy = false;
                                    }
                                }
                            });

                    fontPanelView.findViewById(R.id.dialog_font_layout_btn_font_large).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (fontBusy) {
                                        return;
                                    }
                                    PrefUtil.putBoolean(PrefUtil.userKey("task_readsetting"), true);
                                    fontBusy = true;
                                    nightModeSwitching = true;
                                    MobclickAgent.onEvent(ApplicationData.instance,
                                            "reader_menu_type_addsize");
                                    BehaviorLogger.INSTANCE.appendLog(
                                            "reader_menu_type_addsize", false);

                                    // 分离的显示/判断逻辑
                                    int tempSize = bookActivity.getSettings().getFontSize();
                                    // Steps up by 2 and clamps at fontSizeMax. For example, 28
                                    // becomes 30, while 31 becomes 33, is clamped to 32 and
                                    // disables the plus button. The renderer receives the settings
                                    // before each repaint.
                                    tempSize += 2;
                                    System.currentTimeMillis();
                                    if (tempSize >= fontSizeMax) {
                                        bookActivity.getSettings().setFontSize(fontSizeMax);
                                        bookActivity.getRenderer().applySettings(bookActivity.getSettings());
                                        textFontSizeval.setText(String.valueOf(fontSizeMax));
                                        bookActivity.refreshPage(true);
                                        fontSmall.setEnabled(true);
                                        fontLarge.setEnabled(false);
                                        fontBusy = false;
                                    } else {
                                        bookActivity.getSettings().setFontSize(tempSize);
                                        bookActivity.getRenderer().applySettings(bookActivity.getSettings());
                                        bookActivity.refreshPage(true);
                                        textFontSizeval.setText(String.valueOf(tempSize));
                                        fontSmall.setEnabled(true);
                                        fontLarge.setEnabled(true);
                                        fontBusy = false;
                                    }
                                }
                            });

                    // 根据当前字号来确定是否enable
                    int currFontSize = bookActivity.getSettings().getFontSize();
                    // Sets the initial enabled states. At 13 or below the minus button is off, at
                    // 32 or above the plus button is off, and any size in between leaves both on.
                    if (currFontSize <= fontSizeMin) {
                        fontSmall.setEnabled(false);
                    } else {
                        fontSmall.setEnabled(true);
                    }

                    if (currFontSize >= fontSizeMax) {
                        fontLarge.setEnabled(false);
                    } else {
                        fontLarge.setEnabled(true);
                    }

                    /*********************************** 字体类型设置 *******************************************************************************/
                    fontChangeText = (TextView) fontPanelView
                            .findViewById(R.id.dialog_font_layout_btn_font_change);
                    // The font style is read from freshly loaded preferences, not from the
                    // activity's settings. The style "default" shows the system font label, and
                    // any other style shows the stored font name.
                    if (TextUtils.equals(PrefUtil.loadSettings().getFontStyle(), "default")) {
                        fontChangeText.setText("系统字体");
                    } else {
                        fontChangeText.setText(PrefUtil.loadSettings().getFontName());
                    }
                    fontChangeText.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            PrefUtil.putBoolean(PrefUtil.userKey("task_readsetting"), true);
                            EventTracker.track("reader_menu_type_changetype");
                            // The font screen starts on top of the reader. This click does not
                            // close the panel.
                            Intent intent = new Intent(bookActivity, BookSettingFontActivity.class);
                            bookActivity.startActivity(intent);
                        }
                    });

                    /************************************* 间距设置 ********************************************************************/
                    final ImageView lineSpaceSet0 = (ImageView) fontPanelView
                            .findViewById(R.id.dialog_font_layout_btn_linespace0);
                    final ImageView lineSpaceSet1 = (ImageView) fontPanelView
                            .findViewById(R.id.dialog_font_layout_btn_linespace1);
                    final ImageView lineSpaceSet2 = (ImageView) fontPanelView
                            .findViewById(R.id.dialog_font_layout_btn_linespace2);
                    final ImageView lineSpaceDefaultSet = (ImageView) fontPanelView
                            .findViewById(R.id.dialog_font_layout_btn_linespace_default);
                    int lineSpace = bookActivity.getSettings().getLineSpace();

                    // Maps the stored spacing to its button: 0 is the default button, 1 is set2, 2
                    // is set1 and 3 is set0. Any other value highlights set2.
                    switch (lineSpace) {
                        case 0:
                            lineSpaceDefaultSet.setSelected(true);
                            break;
                        case 1:
                            lineSpaceSet2.setSelected(true);
                            break;
                        case 2:
                            lineSpaceSet1.setSelected(true);
                            break;
                        case 3:
                            lineSpaceSet0.setSelected(true);
                            break;
                        default:
                            lineSpaceSet2.setSelected(true);
                            break;
                    }

                    // 设置
                    lineSpaceSet0.setOnClickListener(new View.OnClickListener() {
                        // Each spacing button selects itself, clears the other three and stores
                        // its value: 3 here, then 2, 1 and 0 for the others. It pushes the
                        // settings to the renderer and rebuilds the page at once. Because it also
                        // sets the flag, the page is rebuilt again when the panel closes.
                        public void onClick(View v) {
                            PrefUtil.putBoolean(PrefUtil.userKey("task_readsetting"), true);
                            nightModeSwitching = true;
                            MobclickAgent.onEvent(ApplicationData.instance,
                                    "reader_menu_type_leadinglittle");
                            BehaviorLogger.INSTANCE.appendLog(
                                    "reader_menu_type_leadinglittle", false);
                            v.setSelected(true);
                            lineSpaceSet1.setSelected(false);
                            lineSpaceSet2.setSelected(false);
                            lineSpaceDefaultSet.setSelected(false);

                            bookActivity.getSettings().setLineSpace(3);
                            bookActivity.getRenderer().applySettings(bookActivity.getSettings());
                            bookActivity.refreshPage(true);
                        }
                    });

                    lineSpaceSet1.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            PrefUtil.putBoolean(PrefUtil.userKey("task_readsetting"), true);
                            nightModeSwitching = true;
                            MobclickAgent.onEvent(ApplicationData.instance,
                                    "reader_menu_type_leadingmiddle");
                            BehaviorLogger.INSTANCE.appendLog(
                                    "reader_menu_type_leadingmiddle", false);
                            v.setSelected(true);
                            lineSpaceSet0.setSelected(false);
                            lineSpaceSet2.setSelected(false);
                            lineSpaceDefaultSet.setSelected(false);

                            bookActivity.getSettings().setLineSpace(2);
                            bookActivity.getRenderer().applySettings(bookActivity.getSettings());
                            bookActivity.refreshPage(true);
                        }
                    });

                    // Default
                    lineSpaceSet2.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            PrefUtil.putBoolean(PrefUtil.userKey("task_readsetting"), true);
                            nightModeSwitching = true;
                            MobclickAgent.onEvent(ApplicationData.instance,
                                    "reader_menu_type_leadinglarge");
                            BehaviorLogger.INSTANCE.appendLog(
                                    "reader_menu_type_leadinglarge", false);
                            v.setSelected(true);
                            lineSpaceSet0.setSelected(false);
                            lineSpaceSet1.setSelected(false);
                            lineSpaceDefaultSet.setSelected(false);
                            bookActivity.getSettings().setLineSpace(1);
                            bookActivity.getRenderer().applySettings(bookActivity.getSettings());
                            bookActivity.refreshPage(true);
                        }
                    });
                    // 恢复默认
                    lineSpaceDefaultSet.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            PrefUtil.putBoolean(PrefUtil.userKey("task_readsetting"), true);
                            nightModeSwitching = true;
                            v.setSelected(true);
                            lineSpaceSet0.setSelected(false);
                            lineSpaceSet1.setSelected(false);
                            lineSpaceSet2.setSelected(false);
                            bookActivity.getSettings().setLineSpace(0);
                            bookActivity.getRenderer().applySettings(bookActivity.getSettings());
                            bookActivity.refreshPage(true);
                        }
                    });

                    /************************************ 阅读模式设置 ********************************************************************/
                    final ImageView white = (ImageView) fontPanelView.findViewById(R.id.dialog_theme_layout_ib_0);
                    final ImageView green = (ImageView) fontPanelView.findViewById(R.id.dialog_theme_layout_ib_1);
                    final ImageView yellow = (ImageView) fontPanelView.findViewById(R.id.dialog_theme_layout_ib_2);
                    final ImageView protectedGreen = (ImageView) fontPanelView.findViewById(R.id.dialog_theme_layout_ib_4);
                    final ImageView zidingyi = (ImageView) fontPanelView.findViewById(R.id.dialog_theme_layout_ib_5);

                    // Reset on each panel build, so a guard left set by an earlier panel cannot
                    // block this one.
                    themeBusy = false;

                    // Highlights the button of the saved theme 0..4. Any other value leaves all
                    // five buttons unselected.
                    switch (bookActivity.getSettings().getTheme()) {
                        case 0:
                            white.setSelected(true);
                            break;
                        case 1:
                            green.setSelected(true);
                            break;
                        case 2:
                            yellow.setSelected(true);
                            break;

                        case 3:
                            protectedGreen.setSelected(true);
                            break;
                        case 4:
                            zidingyi.setSelected(true);

                            break;
                    }

                    View.OnClickListener listener = new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (themeBusy)
                                return;
                            PrefUtil.putBoolean(PrefUtil.userKey("task_readsetting"), true);
                            themeBusy = true;

                            // When the open-book-night preference is set, any theme tap resets the
                            // app-night key to its default.
                            if (PrefUtil
                                    .getBoolean("isOpenBookNightKey", PrefUtil.DEFAULT_OPEN_BOOK_NIGHT))
                                PrefUtil.putBoolean("isOpenAppNightKey",
                                        PrefUtil.DEFAULT_OPEN_APP_NIGHT);

                            // Button ids map to themes as ib_0→0, ib_1→1, ib_2→2, ib_4→3 and
                            // ib_5→4. An unmatched id keeps 0. Each branch selects only its own
                            // button and logs its color event.
                            int id = v.getId();
                            int theme = 0;// 未匹配到按钮时，默认将theme置为白色
                            switch (id) {
                                case R.id.dialog_theme_layout_ib_0:
                                    MobclickAgent.onEvent(ApplicationData.instance,
                                            "reader_menu_type_color1");
                                    BehaviorLogger.INSTANCE.appendLog(
                                            "reader_menu_type_color1", false);
                                    white.setSelected(true);
                                    green.setSelected(false);
                                    yellow.setSelected(false);
                                    protectedGreen.setSelected(false);
                                    zidingyi.setSelected(false);
                                    theme = 0;
                                    break;
                                case R.id.dialog_theme_layout_ib_1:
                                    MobclickAgent.onEvent(ApplicationData.instance,
                                            "reader_menu_type_color2");
                                    BehaviorLogger.INSTANCE.appendLog(
                                            "reader_menu_type_color2", false);
                                    white.setSelected(false);
                                    green.setSelected(true);
                                    yellow.setSelected(false);
                                    protectedGreen.setSelected(false);
                                    zidingyi.setSelected(false);
                                    theme = 1;
                                    break;
                                case R.id.dialog_theme_layout_ib_2:
                                    MobclickAgent.onEvent(ApplicationData.instance,
                                            "reader_menu_type_color3");
                                    BehaviorLogger.INSTANCE.appendLog(
                                            "reader_menu_type_color3", false);
                                    white.setSelected(false);
                                    green.setSelected(false);
                                    yellow.setSelected(true);
                                    protectedGreen.setSelected(false);
                                    zidingyi.setSelected(false);
                                    theme = 2;

                                    break;
                                case R.id.dialog_theme_layout_ib_4:
                                    MobclickAgent.onEvent(ApplicationData.instance,
                                            "reader_menu_type_color4");
                                    BehaviorLogger.INSTANCE.appendLog(
                                            "reader_menu_type_color4", false);
                                    white.setSelected(false);
                                    green.setSelected(false);
                                    yellow.setSelected(false);
                                    protectedGreen.setSelected(true);
                                    zidingyi.setSelected(false);
                                    theme = 3;

                                    break;
                                case R.id.dialog_theme_layout_ib_5:
                                    BehaviorLogger.INSTANCE.appendLog(
                                            "reader_menu_type_color5", false);
                                    MobclickAgent.onEvent(ApplicationData.instance,
                                            "reader_menu_type_color5");
                                    white.setSelected(false);
                                    green.setSelected(false);
                                    yellow.setSelected(false);
                                    protectedGreen.setSelected(false);
                                    zidingyi.setSelected(true);
                                    theme = 4;
                                    break;
                            }
                            // 是夜间模式时，turn off
                            if (bookActivity.getSettings().isNightMode()) {
                                bookActivity.getSettings().setNightMode(false);
                                // 恢复数据中的系统亮度，
                                AppUtils.setWindowBrightness(bookActivity, bookActivity.getSettings().getBrightness());
                            }
                            // The chosen theme's row of ThemeColors.COLORS supplies the font and
                            // background colors. The settings are saved and applied, the page is
                            // repainted without a rebuild, and themeBusy is released after this
                            // block.
                            if (theme < 5) {
                                bookActivity.getSettings().setTheme(theme);
                                bookActivity.getSettings().setFontColor(ThemeColors.COLORS[theme][1]);
                                bookActivity.getSettings().setBgColor(ThemeColors.COLORS[theme][2]);

                                // 不是夜间模式
                                bookActivity.getSettings().setNightMode(false);
                                // 保存到首选项
                                PrefUtil.saveSettings(bookActivity.getSettings());
                                bookActivity.applySettings();
                                bookActivity.refreshPage(false);
                            } else {
                                hideMenu(true);
                            }
                            themeBusy = false;
                        }
                    };

                    white.setOnClickListener(listener);
                    green.setOnClickListener(listener);
                    yellow.setOnClickListener(listener);
                    protectedGreen.setOnClickListener(listener);
                    zidingyi.setOnClickListener(listener);
                    // Sent last, after every control in the panel has been wired.
                    menuHandler.sendEmptyMessage(2);
                }
            });

            // 目录
            catalogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(ApplicationData.instance,
                            "reader_menu_catalog");
                    BehaviorLogger.INSTANCE.appendLog(
                            "reader_menu_catalog", false);
                    // The menu closes before the chapter list opens.
                    hideMenu(true);
                    bookActivity.openChapterList();
                }
            });

            // 设置
            settingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(ApplicationData.instance,
                            "reader_menu_setting");
                    BehaviorLogger.INSTANCE.appendLog("reader_menu_setting", false);
                    EventTracker.track("reader_menu_setting");
                    // Closes the font panel and the menu before starting the setting screen, so
                    // neither stays over it.
                    dismissSettingPopup();
                    hideMenu(true);
                    Intent intent = new Intent(bookActivity, BookSettingActivity.class);
                    bookActivity.startActivity(intent);
                }
            });

            // 创建dialog
            menuDialog = new Dialog(bookActivity, R.style.dialog_full_title) {
                @Override
                public void dismiss() {
                    super.dismiss();
                    // Full screen is restored here only when no font panel is taking over and no
                    // exit is in progress. Every dismissal logs the close event and repaints the
                    // page, but the repaint happens only once a chapter is loaded.
                    if (topMenuPopup == null && !exiting.get()) {
                        AppUtils.setActivityFullscreen(bookActivity, bookActivity.getSettings().isStatebar());
                    }
                    EventTracker.track("reader_menuoff");
                    if (bookActivity.isChapterLoaded()) {
                        bookActivity.refreshPage(false);
                    }
                }

                @Override
                public void onBackPressed() {
                    // When isStatebar is false, back leaves the reader through exitReader.
                    // Otherwise the dialog's default back handling applies.
                    if (bookActivity != null && !bookActivity.isFinishing() && !bookActivity.getSettings().isStatebar()) {
                        exitReader();
                    } else {
                        super.onBackPressed();
                    }
                }
            };

            // 全屏
            if (bookActivity.getSettings().isStatebar()) {
                if (bookActivity != null)
                    AppUtils.setActivityFullscreen(bookActivity, Boolean.TRUE);
            }
            // 将布局添加到dialog上并显示出来
            menuDialog.setContentView(menuBarLayout);
            menuDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            menuDialog.getWindow().setWindowAnimations(R.style.menubar_anim);
            AppUtils.applyNavigationBarColor(menuDialog.getWindow());
            menuDialog.show();
            /*********************************************************** TOP MENU ********************************************************************/
            // top menu bar

            topBarView = menuDialog.findViewById(R.id.view_top);

            topBarView.setOnClickListener(new View.OnClickListener() {// 拦截点击，避免关闭阅读菜单

                @Override
                public void onClick(View v) {
                    // empty method
                }
            });

            // toggle 朗读
            final ImageView speakerImage = (ImageView) topBarView
                    .findViewById(R.id.book_menubar_top_layout_speaker_img_ll);

            // The speaker is marked selected when the book's canRead value is not 1, or when the
            // SDK level is 10 or lower. A click in those cases shows the matching toast, and every
            // click closes the menu.
            if (Integer.parseInt(android.os.Build.VERSION.SDK) > 10) {
                if (bookActivity.getReaderSession().getBookInfo().getCanRead() != 1) {
                    speakerImage.setSelected(true);
                }
            } else {
                speakerImage.setSelected(true);
            }

            speakerImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(ApplicationData.instance,
                            "reader_menu_reading");
                    BehaviorLogger.INSTANCE.appendLog(
                            "reader_menu_reading", false);
                    if (Integer.parseInt(android.os.Build.VERSION.SDK) > 10) {
                        if (bookActivity.getReaderSession().getBookInfo().getCanRead() == 1) {
                            bookActivity.startSpeechFromPage();
                        } else {
                            AppUtils.showToast("亲，本书暂时不支持听书哦！", true);
                        }
                    } else {
                        AppUtils.showToast("您的系统版本低，暂时不支持听书。", true);
                    }
                    hideMenu(true);
                }
            });

            // 返回按钮
            topBarView.findViewById(R.id.book_menubar_top_layout_back).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MobclickAgent.onEvent(ApplicationData.instance,
                                    "reader_menu_return");
                            EventTracker.track("reader_menu_return");
                            // The back arrow runs the same exit path as the back key in
                            // status-bar-hidden mode.
                            exitReader();
                        }
                    });

            // 打赏
            ImageView rewardImage = (ImageView) topBarView
                    .findViewById(R.id.book_menubar_top_layout_reward);
            rewardImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(ApplicationData.instance,
                            "reader_menu_more_reward");
                    BehaviorLogger.INSTANCE.appendLog(
                            "reader_menu_more_reward", false);
                    EventTracker.track("reader_menu_reward");
                    hideMenu(true);
                    // Opens the tip page at a URL built from the base address, the book id, the
                    // version label and the chapter id taken from the book info. The menu closes
                    // first.
                    bookActivity
                            .openUrl(AppUtils.getBaseAddress() + "/android/book/"
                                    + bookActivity.getReaderSession().getBookInfo().getBookId()
                                    + "/tip/?v=" + AppUtils.getVersionLabel() + "&rfrom=pnbi_sfzl_"
                                    + "&chapterId="
                                    + bookActivity.getReaderSession().getBookInfo().getChapterInfo()
                                    .getChapterId());
                }
            });
            // Read once per build. When true, the bookmark item is made unclickable.
            final Boolean isOFFBookMark = PrefUtil.getBoolean("isOFFBookMarkKey", PrefUtil.DEFAULT_OFF_BOOKMARK);

            // 批量下载
            ImageView downloadImage = (ImageView) topBarView
                    .findViewById(R.id.book_menubar_top_layout_download);
            downloadImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(ApplicationData.instance,
                            "reader_menu_BatchDownload");
                    BehaviorLogger.INSTANCE.appendLog(
                            "reader_menu_BatchDownload", false);
                    // Starts batch download for the current book id. This click does not close the
                    // menu.
                    Intent intent = new Intent(bookActivity, BatchDownloadActivity.class);
                    intent.putExtra("bookId", bookActivity.getReaderSession().getBookInfo().getBookId());
                    bookActivity.startActivity(intent);
                }
            });

            // 更多
            View moreImage = topBarView.findViewById(R.id.book_menubar_top_layout_more);
            final ImageView messageDot = (ImageView) topBarView
                    .findViewById(R.id.book_menubar_top_layout_more_dot);
            // The dot on the more button shows until the chapter error item is first used, which
            // stores false under isShowChapterErrorNews.
            if (PrefUtil.getBoolean("isShowChapterErrorNews",
                    true)) {
                messageDot.setVisibility(View.VISIBLE);
            } else {
                messageDot.setVisibility(View.GONE);
            }
            // Inflated once per build and reused by the more popup. The popup itself is created on
            // the first tap and nulled by hideAllMenus.
            moreContentView = View.inflate(bookActivity, R.layout.book_menubar_top_more_content, null);

            moreImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    EventTracker.track("reader_menu_more");
                    // A tap while the popup shows closes it. Otherwise the chapter error item is
                    // refreshed before showing: it is disabled and grayed for chapter 0 and
                    // enabled for any other chapter.
                    if (morePopup != null && morePopup.isShowing()) {
                        morePopup.dismiss();
                    } else {
                        if (morePopup == null) {
                            // 设置Pop的大小
                            morePopup = new PopupWindow(moreContentView, ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                        ImageView chapterErrorIcon = (ImageView) moreContentView
                                .findViewById(R.id.iv_error);
                        TextView chapterErrorText = (TextView) moreContentView
                                .findViewById(R.id.book_menubar_top_more_chapterError_tv);
                        if (bookActivity.getReaderSession().getCurrentChapter().getChapterNum() == 0) {
                            chapterErrorIcon
                                    .setImageResource(R.drawable.book_menubar_top_more_chaptererror_disendable);
                            moreContentView.findViewById(R.id.book_menubar_top_more_chapterError).setEnabled(false);
                            chapterErrorText.setTextColor(0xFF696969);
                        } else {
                            chapterErrorIcon
                                    .setImageResource(R.drawable.book_menubar_top_more_chaptererror);
                            moreContentView.findViewById(R.id.book_menubar_top_more_chapterError).setEnabled(true);
                            chapterErrorText.setTextColor(0xFFCCCCCC);
                        }
                        // setBackgroundDrawable设置Pop 背景
                        ShapeDrawable bgdrawable = new ShapeDrawable(new OvalShape());
                        int color = bookActivity.getResources().getColor(android.R.color.transparent);
                        bgdrawable.getPaint().setColor(color);

                        morePopup.setFocusable(true);
                        morePopup.setBackgroundDrawable(bgdrawable);
                        // Anchored top-right, 11 dp from the right edge. It is pushed down by the
                        // top bar height plus the status bar height, so it sits just below the
                        // bar.
                        morePopup.showAtLocation(topBarView, Gravity.TOP | Gravity.RIGHT,
                                AppUtils.dpToPx(11.0F),
                                topBarView.getHeight() + AppUtils.getStatusBarHeight(bookActivity));
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            morePopup.update();
                        }
                    }
                }
            });

            ImageView angle = (ImageView) moreContentView.findViewById(R.id.book_menubar_top_more_angle);
            // Alpha 250 of 255, so the arrow is nearly opaque.
            angle.setAlpha(250);

            LinearLayout shareLayout = (LinearLayout) moreContentView
                    .findViewById(R.id.book_menubar_top_more_share);
            shareLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    EventTracker.track("reader_menu_share");
                    // Share closes the menu before showing the share popup for the current book.
                    hideMenu(true);
                    AppUtils.showSharePopup(bookActivity.getReaderSession().getBookInfo(),
                            bookActivity, null, null, 3);
                }
            });

            final LinearLayout bookmarkLayout = (LinearLayout) moreContentView
                    .findViewById(R.id.book_menubar_top_more_bookmark);
            final TextView bookMarkText = (TextView) moreContentView
                    .findViewById(R.id.book_menubar_top_more_mark_tv);
            final ImageView bookMarkImage = (ImageView) moreContentView
                    .findViewById(R.id.book_menubar_top_more_mark_iv);
            if (isOFFBookMark) {
                bookmarkLayout.setClickable(false);
            } else {
                bookmarkLayout.setClickable(true);
            }

            // The label and icon come from the current page when the menu is built. The click
            // handler reads the label back only to choose its toast.
            if (bookActivity.getReaderSession().getCurrentPage() != null
                    && bookActivity.getReaderSession().getCurrentPage().hasBookmark()) {
                bookMarkText.setText("取消书签");
                bookMarkImage.setImageResource(R.drawable.book_menubar_top_more_bookmark_cancel);
            } else {
                bookMarkText.setText("添加书签");
                bookMarkImage.setImageResource(R.drawable.book_menubar_top_more_bookmark_add);
            }
            bookmarkLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Chapters of type 2 or 3 get a toast and close the menu without any toggle.
                    if (isCurrentChapterSpecial()) {
                        AppUtils.showToast(AppUtils.getStringRes(R.string.book_order_bookmark_toast), false);
                        hideMenu(true);
                        return;
                    }
                    // The toast appears only when a chapter is loaded. The toggle itself is
                    // decided later from the page's bookmark state, not from this label.
                    if ("添加书签".equals(bookMarkText.getText())) {
                        if (bookActivity.isChapterLoaded())
                            AppUtils.showToast("添加书签成功", false);
                    } else if ("取消书签".equals(bookMarkText.getText())) {
                        if (bookActivity.isChapterLoaded())
                            AppUtils.showToast("取消书签成功", false);
                    }
                    hideMenu(true);
                    // The toggle is posted rather than called, so it runs after hideMenu, which
                    // clears bookmarkToggled. toggleBookmark does nothing while that lock is set.
                    menuHandler.sendEmptyMessage(4);
                }
            });
            // setOnClickListener makes the view clickable again, so the off preference is
            // reapplied after the listener is attached.
            if (isOFFBookMark) {
                bookmarkLayout.setClickable(false);
            }

            LinearLayout bookDetailLayout = (LinearLayout) moreContentView
                    .findViewById(R.id.book_menubar_top_more_bookdetail);
            bookDetailLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    EventTracker.track("reader_menu_bookdetail");
                    // The menu closes before the book detail screen opens with the current book
                    // id.
                    hideMenu(true);
                    Intent stdDetailsIntent = new Intent(bookActivity, BookInfoActivity.class);
                    stdDetailsIntent.putExtra("bookId", bookActivity.getReaderSession().getBookInfo()
                            .getBookId());
                    bookActivity.startActivity(stdDetailsIntent);
                }
            });

            LinearLayout chapterErrorLayout = (LinearLayout) moreContentView
                    .findViewById(R.id.book_menubar_top_more_chapterError);
            chapterErrorLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Clears the dot flag and closes the menu. It then starts the error report
                    // screen with the book name and id and the current chapter's name and id.
                    PrefUtil.putBoolean("isShowChapterErrorNews", false);
                    EventTracker.track("reader_menu_ReportErrors");
                    hideMenu(true);
                    Intent intent = new Intent();
                    intent.setClass(bookActivity, ChapterErrorActivity.class);
                    intent.putExtra("bookName", bookActivity.getReaderSession().getBookInfo().getBookName());
                    intent.putExtra("bookId", bookActivity.getReaderSession().getBookInfo().getBookId());
                    intent.putExtra("chapterName", bookActivity.getReaderSession().getCurrentChapter()
                            .getChapterName());
                    intent.putExtra("chapterId", bookActivity.getReaderSession().getCurrentChapter().getChapterId());
                    bookActivity.startActivity(intent);
                }
            });
            final ImageView msgDot_0 = (ImageView) moreContentView
                    .findViewById(R.id.book_menubar_top_more_chapterError_dot);
            if (PrefUtil.getBoolean("isShowChapterErrorNews",
                    true)) {
                msgDot_0.setVisibility(View.VISIBLE);
            } else {
                msgDot_0.setVisibility(View.GONE);
            }
        }

        // 自动滚屏
        moreContentView.findViewById(R.id.book_menubar_top_more_autoscroll).setOnClickListener(
                new View.OnClickListener() {
                    // Wired on every call, even when the menu was already showing. It marks
                    // autoscroll.dot, closes the menu and starts auto flip mode.
                    public void onClick(View v) {
                        PrefUtil.putBoolean("autoscroll.dot", true);
                        hideMenu(true);
                        bookActivity.enterAutoFlipMode();
                    }
                });

        final ImageView autoScrollDot_0 = (ImageView) moreContentView
                .findViewById(R.id.book_menubar_top_more_dot_autoscroll);
        // The autoscroll dot shows until autoscroll.dot becomes true, which the item's click sets.
        if (PrefUtil.getBoolean(
                "autoscroll.dot", false)) {
            autoScrollDot_0.setVisibility(View.GONE);
        } else {
            autoScrollDot_0.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces the menu dialog with the chapter jump dialog, using the same
     * hundredths-of-a-percent progress scale as the menu seek bar. chapterCount is refreshed
     * first, and a failed read keeps the old count. Its dismiss listener is one of the paths that
     * performs the pending rebuild.
     */
    private void showChapterJumpDialog() {
        if (menuDialog != null) {
            menuDialog.dismiss();
            menuDialog = null;
        }
        // 阅读界面底部拖动章节跳转
        try {
            chapterCount = bookActivity.getDirectoryList().getList().size();
        } catch (Exception e) {
            e.printStackTrace();
        }

        chapterJumpDialog = new ChapterJumpDialog(bookActivity);
        chapterJumpDialog.setOwnerActivity(bookActivity);
        chapterJumpDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (nightModeSwitching) {
                    nightModeSwitching = false;
                    bookActivity.refreshPage(true);
                }
            }
        });
        // Seeking is disabled with no directory. Otherwise chapter 3 of 40 gives 7.5% and progress
        // 750.
        if (chapterCount <= 0) {
            chapterJumpDialog.setSeekEnabled(false);
        } else {
            float percent = (float) bookActivity.getReaderSession().getCurrentPage().getChapterInfo().getChapterNum()
                    / (float) chapterCount * 100;
            chapterJumpDialog.setProgress((int) (percent * 100));
        }

        chapterJumpDialog.setChapterJumpListener(new ChapterJumpDialog.ChapterJumpListener() {
            // jump behavior and other response happens here

            @Override
            public void onTrackStart(SeekBar bar) {
                if (chapterCount > 0) {
                    // Same mapping as the menu bar: progress 750 with 40 chapters gives chapter 3
                    // at directory index 2, and 0 gives the cover label. A null chapter name skips
                    // the tip.
                    int chapterNum = (int) ((bar.getProgress() / 10000.0f) * chapterCount);
                    String chapterName;
                    if (chapterNum == 0) {
                        chapterName = "封面";
                    } else {
                        chapterName = bookActivity.getDirectoryList().getList().get(chapterNum - 1)
                                .getChapterName();
                    }
                    if (chapterName != null) {
                        chapterJumpDialog.showProgressTip(bookActivity.getBookView(),
                                new DecimalFormat("0.00").format(bar.getProgress() / 100.0f) + "%",
                                chapterName);
                    }
                }
            }

            @Override
            public void onTrackStop(SeekBar bar) {
                chapterJumpDialog.dismissProgressTip();
                // The tip closes first. A jump happens only when the position maps to a chapter
                // other than the current page's, and the flag defers the rebuild to the dialog's
                // dismiss.
                int chapterNum = (int) ((bar.getProgress() / 10000.0f) * chapterCount);
                if (chapterNum != bookActivity.getReaderSession().getCurrentPage().getChapterInfo().getChapterNum()) {
                    nightModeSwitching = true;
                    bookActivity.jumpToChapter(chapterNum, "", 0, false, false);
                }
            }

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (chapterCount > 0) {
                    int chapterNum = (int) ((bar.getProgress() / 10000.0f) * chapterCount);

                    String chapterName;
                    if (chapterNum == 0) {
                        chapterName = "封面";
                    } else {
                        chapterName = bookActivity.getDirectoryList().getList().get(chapterNum - 1)
                                .getChapterName();
                    }
                    EventTracker.track("reader_menu_chaptersliding");
                    chapterJumpDialog.updateProgressTip(new DecimalFormat("0.00").format(bar.getProgress() / 100.0f)
                            + "%", chapterName);
                }
            }

            @Override
            public void onPrevChapter() {
                // Previous and next step one chapter from the current page. As in the menu bar,
                // false is passed for previous and true for next as the fourth argument.
                EventTracker.track("reader_menu_lastchapter");
                nightModeSwitching = true;
                bookActivity
                        .jumpToChapter(bookActivity.getReaderSession().getCurrentPage().getChapterInfo().getChapterNum() - 1, "", 0, false, false);
            }

            @Override
            public void onNextChapter() {
                EventTracker.track("reader_menu_nextchapter");
                nightModeSwitching = true;
                bookActivity.jumpToChapter(bookActivity.getReaderSession().getCurrentPage().getChapterInfo().getChapterNum() + 1, "", 0, true, false);
            }
        });

        chapterJumpDialog.show();
    }

    /**
     * The current page's chapter counts as special when its chapter type is 2 or 3. The bookmark
     * item refuses such chapters.
     */
    private boolean isCurrentChapterSpecial() {
        return bookActivity.getReaderSession().getCurrentPage().getChapterInfo().getChapterType() == 2
                || bookActivity.getReaderSession().getCurrentPage().getChapterInfo().getChapterType() == 3;
    }

    /**
     * 是否跟随系统背光
     */
    private void applySystemBrightness(Boolean isChecked, ToggleButton followButton, int isNight,
                                       SeekBar brightnessBar) {
        // The toggle is set first, and CompoundButton fires no listener when the state is
        // unchanged. Following the system passes -1 to setWindowBrightness. Otherwise the bar
        // value plus 5 is applied and stored, so bar 45 gives 50. The follow state is then written
        // to the settings, its own preference and the saved settings.
        followButton.setChecked(isChecked);
        if (isChecked) {
            EventTracker.track("reader_menu_type_systemlighton");
            AppUtils.setWindowBrightness(bookActivity, -1);
        } else {
            EventTracker.track("reader_menu_type_systemlightoff");
            int rightnessss = brightnessBar.getProgress() + 5;
            AppUtils.setWindowBrightness(bookActivity, rightnessss);
            PrefUtil.saveBrightness(rightnessss);
        }
        bookActivity.getSettings().setCheckFollowSystem(isChecked);
        PrefUtil.saveFollowSystem(isChecked);
        PrefUtil.saveSettings(bookActivity.getSettings());
    }

    /*************************************************** 公用方法 ********************************************************************************/
    /**
     * 显示更换章节确认
     */
    public void showChapterChangeDialog(String message, final BookInfo bookInfo,
                                        final ChapterInfo chapterInfo, final boolean next, final boolean fromMenuBar) {
        // Asks before changing chapter. Confirming computes the number plus one for next or minus
        // one otherwise, and loads only a result above 0. For example, going back from chapter 1
        // gives 0 and shows the first-page toast. A null chapterInfo just closes the dialog.
        final MessageDialog dialog = new MessageDialog(bookActivity);
        dialog.setTitle(R.string.connect_message);
        dialog.setMessage(message);
        dialog.setPositiveButton(R.string.certain, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();

                if (chapterInfo != null) {
                    int chapterNum = next ? chapterInfo.getChapterNum() + 1 : chapterInfo
                            .getChapterNum() - 1;
                    if (chapterNum > 0) {
                        ChapterInfo newChapter = new ChapterInfo();
                        newChapter.setChapterNum(chapterNum);

                        UserService userService = new UserService();
                        // A new UserService loads the chapter, passing the fixed-price flag stored
                        // for this book.
                        userService.loadChapterText(bookActivity, bookInfo, newChapter, exitOnBack,
                                next, fromMenuBar, PrefUtil.isFixedPrice(bookInfo.getBookId()));
                    } else {
                        AppUtils.showResToast(R.string.book_activity_first_page,
                                false);
                    }
                }
            }
        });
        dialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();

                // Cancel and back both leave the book when exitOnBack is set.
                if (exitOnBack) {
                    bookActivity.leaveBook();
                }
            }
        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back cancels and consumes the key. Other keys return false and go to the default
                // handling.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.cancel();
                    if (exitOnBack) {
                        bookActivity.leaveBook();
                    }
                    return true;
                }
                return false;
            }
        });
        dialog.show();
    }

    /**
     * 退出阅读界面对话框
     */
    public void showExitConfirm() {
        // Both buttons close the dialog and leave the book. The key listener returns true for
        // every key, so back cannot dismiss the dialog.
        final MessageDialog dialog = new MessageDialog(bookActivity);
        dialog.setTitle(R.string.book_off_title);
        dialog.setMessage(R.string.book_activity_off_message);
        dialog.setPositiveButton(R.string.certain, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                bookActivity.leaveBook();
            }
        });
        dialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                bookActivity.leaveBook();
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return true;
            }
        });
        dialog.show();
    }

    /**
     * 显示退出阅读界面对话框
     */
    public void showExitDialog(final BookActivity mActivity) {
        // A null activity returns at once. A missing session or book info leaves the book without
        // showing the dialog.
        if (mActivity == null)
            return;
        if (mActivity.getReaderSession() == null || mActivity.getReaderSession().getBookInfo() == null) {
            mActivity.leaveBook();
            return;
        }
        exitFlag = true;
        final View exitView = View.inflate(mActivity, R.layout.dialog_exit_layout, null);
        Button exitDownloadB = (Button) exitView.findViewById(R.id.button_confirm);
        Button exitCancleB = (Button) exitView.findViewById(R.id.button_cancel);
        TextView pop_exit_content = (TextView) exitView.findViewById(R.id.content);
        final PopupDialog dialog = new PopupDialog(mActivity, exitView, true, true, false);
        // Kept for isExitDialogShowing and dismissExitDialog. Any dismissal runs onExitDismissed.
        exitDialog = dialog;
        dialog.setOnDismissListener(di -> onExitDismissed(mActivity, di));
        dialog.show();

        pop_exit_content.setText(R.string.bookshelf_exit_info);
        exitDownloadB.setText(R.string.bookshelf_exit_info_yes);
        exitCancleB.setText(R.string.bookshelf_exit_info_no);

        exitDownloadB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //缓存
                AppUtils.downloadBook(mActivity, mActivity.getReaderSession().getBookInfo().getBookId());
                //放入书架
                RankGrowthReward growthReward4 = new RankGrowthReward();
                // Confirm starts the book download and requests the growth reward with task id 4.
                // That request's callback requests task id 13. Neither request is awaited: the
                // dialog closes and the book is left right away.
                growthReward4.setTask_id(4);
                final UserService userService = new UserService();
                userService.requestBaseBeenWithRetry(
                        new CallBackInterface() {
                            @Override
                            public Object callBack(Object object) {
                                RankGrowthReward growthReward13 = new RankGrowthReward();
                                growthReward13.setTask_id(13);
                                userService.requestBaseBeenWithRetry(
                                        null,
                                        growthReward13,
                                        mActivity,
                                        null,
                                        false,
                                        false,
                                        false,
                                        false,
                                        true);
                                return null;
                            }
                        },
                        growthReward4,
                        mActivity,
                        null,
                        false,
                        false,
                        false,
                        false,
                        true);
                EventTracker.track("reader_menu_return_AddtoBookshelf");
                dialog.dismiss();
                exitFlag = true;
                mActivity.leaveBook();
            }
        });
        exitCancleB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel records exitFlag false, then closes the dialog and leaves the book like
                // confirm does.
                EventTracker.track("reader_menu_return_CancelAddtoBookshelf");
                dialog.dismiss();
                exitFlag = false;
                mActivity.leaveBook();
            }
        });
    }

    /**
     * Clears exiting and reapplies the status bar setting, whichever button closed the dialog.
     */
    private void onExitDismissed(BookActivity mActivity, DialogInterface di) {
        exiting.set(false);
        AppUtils.setActivityFullscreen(mActivity, mActivity.getSettings().isStatebar());
    }

    public boolean isExitDialogShowing() {
        return exitDialog != null && exitDialog.isShowing();
    }

    /**
     * Cancels the dialog only if it is showing, and drops the reference in either case.
     */
    public void dismissExitDialog() {
        if (exitDialog != null) {
            if (exitDialog.isShowing()) {
                exitDialog.cancel();
            }
            exitDialog = null;
        }
    }

    /**
     * Passes its argument as menuDismiss and always passes true for settingDismiss, so catalog and
     * setting dialogs are dropped too.
     */
    public void hideMenu(boolean isFromReader) {
        hideAllMenus(isFromReader, true);
    }

    /**
     * menuDismiss controls the refreshStatusBar callback, and settingDismiss controls whether the
     * catalog popup and setting dialog reference are dropped. The bookmark lock is always
     * released.
     */
    public void hideAllMenus(boolean menuDismiss, boolean settingDismiss) {
        try {
            // The bookmark lock is released first, so a toggle queued as message 4 can act once it
            // runs.
            bookActivity.bookmarkToggled = false;
            dismissTipPopup();
            // This first dismiss applies only after showCatalogMenu. The unconditional dismiss
            // further down covers every other case.
            if (menuShowing && menuDialog != null) {
                menuDialog.dismiss();
                menuDialog = null;
            }
            if (catalogPopup != null && settingDismiss) {
                catalogPopup.dismiss();
                catalogPopup = null;
            }
            // The setting dialog is left in place while the activity is in the background. The
            // listener is cleared before dismiss, and the listener that showCatalogMenu installs
            // opens the read setting dialog from onDismiss.
            if (activeSettingDialog != null && settingDismiss && !bookActivity.isInBackground()) {
                activeSettingDialog.setParentFragment(null);
                activeSettingDialog.dismiss();
                activeSettingDialog = null;
            }
            if (menuDialog != null) {
                menuDialog.dismiss();
                menuDialog = null;
            }
            if (menuToggleButton != null) {
                menuToggleButton = null;
            }
            if (topMenuPopup != null) {
                topMenuPopup.dismiss();
                topMenuPopup = null;
            }
            if (morePopup != null) {
                morePopup.dismiss();
                morePopup = null;
            }
            if (menuDismiss) {
                bookActivity.refreshStatusBar();
            }
            // The rebuild comes last, after every window is gone, so a single refreshPage(true)
            // covers all pending layout changes.
            if (nightModeSwitching) {
                nightModeSwitching = false;
                bookActivity.refreshPage(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every pending what 2, 3 and 4 message, so a queued font panel, exit or bookmark
     * toggle does not run later.
     */
    public void cancelMenuMessages() {
        if (menuHandler != null) {
            menuHandler.removeCallbacksAndMessages(null);
        }
    }

    private void dismissTipPopup() {
        if (tipPopup != null) {
            tipPopup.dismiss();
            tipPopup = null;
        }
    }

    /**
     * Both buttons only cancel the dialog. Whether the book is left is decided in the cancel
     * listener from exitOnBack.
     */
    public void showReadFailDialog() {
        final MessageDialog dialog = new MessageDialog(bookActivity);
        dialog.setTitle(R.string.book_activity_read_fail_title);
        dialog.setMessage(R.string.book_activity_read_fail2);
        dialog.setPositiveButton(R.string.certain, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (exitOnBack) {
                    bookActivity.leaveBook();
                }
            }
        });
        dialog.show();
    }

    public void showChapterLoadError(final boolean showLoading, final BookInfo oldBookInfo,
                                     final ChapterInfo newChapterInfo) {
        // The cached chapter file is deleted first. The retry below therefore finds a downloaded
        // copy only if one was fetched again, and otherwise falls back to loadChapterText.
        ChapterDownloadUtils.deleteChapterFile(oldBookInfo.getBookId(),
                newChapterInfo.getChapterNum());

        // With exitOnBack set, no dialog is shown and the activity posts its out-of-date view
        // instead.
        if (exitOnBack) {
            bookActivity.postOutOfDateView(true);
        } else {
            final MessageDialog dialog = new MessageDialog(bookActivity);
            dialog.setTitle(R.string.book_activity_read_fail_title);
            dialog.setMessage(R.string.book_activity_read_fail);
            dialog.setPositiveButton(R.string.retry, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A retry that throws prints the error and opens another error dialog for the
                    // same chapter. The current dialog is cancelled in every case.
                    try {
                        if (ChapterDownloadUtils
                                .isChapterDownloaded(oldBookInfo.getBookId(), newChapterInfo.getChapterNum())) {
                            bookActivity.openChapter(showLoading, oldBookInfo, newChapterInfo);
                        } else {
                            new UserService().loadChapterText(bookActivity, oldBookInfo,
                                    newChapterInfo, exitOnBack, true, showLoading, PrefUtil.isFixedPrice(oldBookInfo.getBookId()));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showChapterLoadError(showLoading, oldBookInfo, newChapterInfo);
                    }
                    dialog.cancel();
                }
            });
            dialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();

                    if (exitOnBack) {
                        bookActivity.leaveBook();
                    }
                }
            });
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Back is handled only on key up and only when exitOnBack is set. Any other
                    // key event returns false.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            if (exitOnBack) {
                                dialog.cancel();
                                bookActivity.leaveBook();
                                return true;
                            }
                        }
                    }
                    return false;
                }
            });
            dialog.show();
        }
    }

    /**
     * Both are reset at each menu build. loadChapterCount clears chapterCountStale.
     */
    private boolean reloadPending = false;
    private boolean chapterCountStale = false;

    /**
     * Reads the directory size into chapterCount. If that throws, the previous count stays. The
     * menu reads the count when it is built, so the seek bar is enabled only when this has run
     * with a directory before showMenu.
     */
    public void loadChapterCount() {
        try {
            chapterCount = bookActivity.getDirectoryList().getList().size();
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        if (chapterCountStale) {
            chapterCountStale = false;
        }
    }

    /**
     * 打开目录弹出框
     */
    public void showCatalogMenu() {
        // Pauses speech and marks the menu as showing before opening the primary dialog on the
        // last menu type. Its listener opens the read setting dialog on dismiss, records type and
        // position on select, and closes the menus on toggle.
        bookActivity.pauseSpeech();
        menuShowing = true;
        activeSettingDialog = new BookMenuPrimaryDialog(bookActivity);
        activeSettingDialog.setActivity(bookActivity);
        activeSettingDialog.setMenuType(dialogOffsetX);
        activeSettingDialog.setParentFragment(new BookMenuDialog.BookMenuListener() {
            @Override
            public void onDismiss() {
                showReadSettingDialog();
            }

            @Override
            public void onSelect(int type, int position) {
                dialogOffsetX = type;
                dialogOffsetY = position;
            }

            @Override
            public void onToggle(boolean autoSwitch) {
                hideMenu(autoSwitch);
            }
        });
        activeSettingDialog.show();
    }

    /**
     * Closes the menu dialog, the catalog popup, the current setting dialog and the autoscroll
     * popup, ignoring any exception. It then opens the secondary dialog at the stored position and
     * type. Selecting a type above 0 there returns to the catalog, so the two dialogs alternate.
     */
    private void showReadSettingDialog() {
        try {
            bookActivity.bookmarkToggled = false;
            dismissTipPopup();
            if (menuDialog != null) {
                menuDialog.dismiss();
                menuDialog = null;
            }
            if (catalogPopup != null && catalogPopup.isShowing()) {
                catalogPopup.dismiss();
                catalogPopup = null;
            }
            if (activeSettingDialog != null && activeSettingDialog.isShowing()) {
                activeSettingDialog.dismiss();
                activeSettingDialog = null;
            }
            if (menuToggleButton != null) {
                menuToggleButton = null;
            }
            if (autoScrollPopup != null) {
                autoScrollPopup.dismiss();
                autoScrollPopup = null;
            }
        } catch (Exception e) {

        }
        activeSettingDialog = new BookMenuSecondaryDialog(bookActivity);
        activeSettingDialog.setActivity(bookActivity);
        activeSettingDialog.onTypeChanged(dialogOffsetY);
        activeSettingDialog.setMenuType(dialogOffsetX);
        activeSettingDialog.setParentFragment(new BookMenuDialog.BookMenuListener() {
            @Override
            public void onDismiss() {
            }

            @Override
            public void onSelect(int type, int position) {
                dialogOffsetX = type;
                dialogOffsetY = position;
                if (dialogOffsetX > 0) {
                    showCatalogMenu();
                }
            }

            @Override
            public void onToggle(boolean autoSwitch) {
                hideMenu(autoSwitch);
            }
        });
        activeSettingDialog.show();
    }

    /**
     * Stores the value and, if a setting dialog exists, pushes the new type into it and calls
     * onPrepare.
     */
    public void setDialogOffsetX(int dialogOffsetX) {
        this.dialogOffsetX = dialogOffsetX;
        if (activeSettingDialog == null) {
            return;
        }
        activeSettingDialog.setMenuType(dialogOffsetX);
        activeSettingDialog.onPrepare();
    }

    public void setDialogOffsetY(int dialogOffsetY) {
        this.dialogOffsetY = dialogOffsetY;
    }

    /**
     * A new guide popup is created only when none is showing. The parameter shadows the field, and
     * the popup is anchored to that activity's book view.
     */
    public void showReadGuide(BookActivity bookActivity) {
        if (readGuidePopup == null || !readGuidePopup.isShowing()) {
            readGuidePopup = new ReadGuidePopup(bookActivity, true);
            readGuidePopup.showAtLocation(bookActivity.getBookView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    }

    /**
     * Returns true only when it closed a showing guide, and false when there was nothing to close.
     */
    public boolean dismissReadGuide() {
        if (readGuidePopup != null && readGuidePopup.isShowing()) {
            readGuidePopup.dismiss();
            return true;
        }
        return false;
    }

    public void showRedPaperDialog(final BookActivity activity, final long packetId, RedPaperBitmapModel redPaperBitmapModel) {
        showRedPaperDialogWithType(activity, packetId, redPaperBitmapModel, 0);
    }

    /**
     * Type 0 pulls the packet through a request carrying a bean with the packet id, and type 1
     * receives it with a null bean. Any other type builds no call and shows the failure toast. The
     * menus close through hideMenu(false), which skips refreshStatusBar, before the dialog shows.
     */
    public void showRedPaperDialogWithType(final BookActivity activity, final long packetId, RedPaperBitmapModel redPaperModel, final int type) {
        EventTracker.track("reader_luckymoney_show");
        final RedPaperDialog dialog = new RedPaperDialog(activity, R.style.mini_Dialog, bookActivity.getSettings().isStatebar());
        dialog.setContentView(R.layout.dialog_redpaper);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setWindowAnimations(R.style.dialog_redpaper);
        dialog.setCanceledOnTouchOutside(false);

        final ImageView logo = (ImageView) dialog.findViewById(R.id.iv_center);

        final View bt_startnow = dialog.findViewById(R.id.bt_startnow);
        final View pd_waite = dialog.findViewById(R.id.pd_waite);
        final View topView = dialog.findViewById(R.id.redpaper_iv_top);
        final TextView pop_redpager_money = (TextView) dialog.findViewById(R.id.tv_redpaper_count);

        dialog.findViewById(R.id.redpaper_iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        final TextView more = (TextView) dialog.findViewById(R.id.tv_more);
        more.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);// 下划线
        more.getPaint().setAntiAlias(true);// 抗锯齿


        String open_pic = null;
        if (redPaperModel != null) {
            // One DownloadTask is reused for the sealed image and then the opened image. Each path
            // is used only when isValid is true. The opened path is kept for the success case, and
            // the bundled opened drawable is the fallback.
            DownloadTask d = new DownloadTask();
            d.setUrl(redPaperModel.getSealPic());
            if (d.isValid()) {
                logo.setImageBitmap(AppUtils.decodeFile(d.getTargetFile().getAbsolutePath()));
            }
            d.setUrl(redPaperModel.getOpenPic());
            if (d.isValid()) {
                open_pic = d.getTargetFile().getAbsolutePath();
            }
        }

        // The link below the packet is shown only when the model has a URL. It opens that URL in
        // the activity.
        if (redPaperModel != null && redPaperModel.haseUrl()) {
            more.setVisibility(View.VISIBLE);
            more.setText(redPaperModel.getHrefText());
            final String url = redPaperModel.getHref();
            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.openUrl(url);
                }
            });
        } else {
            more.setVisibility(View.GONE);
        }

        final TextView tv_redpaper_type = (TextView) dialog.findViewById(R.id.tv_redpaper_type);
        final String open_pic1 = open_pic;

        bt_startnow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.track("reader_luckymoney_open");
                // The spinner replaces the open button until a response arrives. Every failure
                // path swaps them back, so the button can be pressed again.
                pd_waite.setVisibility(View.VISIBLE);
                bt_startnow.setVisibility(View.GONE);
                Call<RetrofitResult<ReadRedPaperPull>> call = null;
                switch (type) {
                    case 0:
                        ReadRedPaperPullBean pullBean = new ReadRedPaperPullBean();
                        pullBean.setPacketid(packetId);
                        call = new SessionDialogHelper().buildRequest(pullBean).create(RedPaperService.class).pullRedPaper(packetId);
                        break;
                    case 1:
                        call = new SessionDialogHelper().buildRequest((BaseBeen) null).create(RedPaperService.class).receiveRedPaper(packetId);
                        break;
                    default:
                        break;
                }
                if (null == call) {
                    AppUtils.showToast("领取失败，请重试", false);
                    pd_waite.setVisibility(View.GONE);
                    bt_startnow.setVisibility(View.VISIBLE);
                } else {
                    call.enqueue(new ApiCallback<ReadRedPaperPull>() {
                        @Override
                        public void onSuccess(RetrofitResult<ReadRedPaperPull> baseBeenRetrofitResult) {
                            ReadRedPaperPull data = baseBeenRetrofitResult.getData();
                            if (data == null) {
                                AppUtils.showToast("网络异常，请检查网络", false);
                                pd_waite.setVisibility(View.GONE);
                                bt_startnow.setVisibility(View.VISIBLE);
                            } else {
                                switch (data.getStatus()) {
                                    case -1:
                                        // 红包失效
                                        pd_waite.setVisibility(View.GONE);
                                        bt_startnow.setVisibility(View.VISIBLE);
                                        AppUtils.showToast("红包已失效", false);
                                        break;

                                    case 1:
                                        // 领取成功
                                        EventBus.getDefault().post("event_book_order_reload");
                                        if (open_pic1 != null) {
                                            logo.setImageBitmap(AppUtils.decodeFile(open_pic1));
                                        } else {
                                            logo.setImageResource(R.drawable.redpaper_opened);
                                        }

                                        pd_waite.setVisibility(View.GONE);
                                        dialog.findViewById(R.id.redpaper_ll_num).setVisibility(View.VISIBLE);
                                        pop_redpager_money.setText(data.getReceive_num() + "");
                                        tv_redpaper_type.setText(data.getType());

                                        // The top image fades out over 400 ms and stays hidden
                                        // because of fillAfter. The fl_get block's bottom margin
                                        // then grows by 8 dp.
                                        Animation aniAlpha = new AlphaAnimation(1, 0);
                                        aniAlpha.setDuration(400);
                                        aniAlpha.setFillAfter(true);
                                        topView.startAnimation(aniAlpha);
                                        View flayout = dialog.findViewById(R.id.fl_get);
                                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) flayout.getLayoutParams();
                                        params.bottomMargin += AppUtils.dpToPx(8.0F);
                                        flayout.setLayoutParams(params);

                                        break;

                                    case 2:
                                        // 领取失败
                                        AppUtils.showToast("领取失败，请重试", false);
                                        pd_waite.setVisibility(View.GONE);
                                        bt_startnow.setVisibility(View.VISIBLE);
                                        break;

                                    case 3:
                                        // 不能重复领取
                                        AppUtils.showToast("您已领取过活动红包，不能重复领取", false);
                                        pd_waite.setVisibility(View.GONE);
                                        bt_startnow.setVisibility(View.VISIBLE);
                                        break;
                                    default:
                                        // 领取失败
                                        AppUtils.showToast("领取失败，请重试", false);
                                        pd_waite.setVisibility(View.GONE);
                                        bt_startnow.setVisibility(View.VISIBLE);
                                        break;
                                }
                            }

                        }

                        @Override
                        public void onError(Throwable t, Response<RetrofitResult<ReadRedPaperPull>> response) {
                            // A request error is treated like a failed status: a retry toast, and
                            // the open button comes back.
                            AppUtils.showToast("领取失败，请重试", false);
                            pd_waite.setVisibility(View.GONE);
                            bt_startnow.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        });
        hideMenu(false);
        dialog.show();
    }

    /**
     * True only while the jump dialog exists and is showing.
     */
    public boolean isChapterJumpDialogShowing() {
        return chapterJumpDialog != null && chapterJumpDialog.isShowing();
    }

    public void dismissChapterJumpDialog() {
        // Closes the jump dialog only if it is showing. Its dismiss listener then runs any pending
        // rebuild.
        if (chapterJumpDialog != null && chapterJumpDialog.isShowing()) {
            chapterJumpDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }
}
