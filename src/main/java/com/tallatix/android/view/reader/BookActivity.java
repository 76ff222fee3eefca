/*
 * Hosts the book reader. It opens a chapter from the starting intent, a saved bundle or a later
 * reopen request. Stored chapters are read from the local database, and other chapters are
 * requested through UserService. The chapter is then handed to ReaderSession in page mode or to
 * UpAndDownView in scroll mode (flip model 2). Alongside reading it does several other jobs: it
 * counts reading minutes to request red papers and to store day and week totals, checks whether
 * nearby free chapters are readable, and preloads the following chapters. It also reads pages
 * aloud with paragraph highlighting and a sleep countdown, and shows screen, chapter and bottom
 * adverts, pausing speech while they are up. Shared flags such as chapterLoading,
 * freeChapterChecking, chapterLoaded, advertStyle and the advert-showing fields keep these
 * asynchronous paths from stepping on each other.
 */
package com.tallatix.android.view.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.functions.Predicate;

import com.google.gson.Gson;
import com.tallatix.android.common.api.FileObjectReader;
import com.tallatix.android.common.api.LoginCallback;
import com.tallatix.android.common.api.UserService;
import com.tallatix.android.common.download.ApiCallback;
import com.tallatix.android.common.api.network.ApiRequest;
import com.tallatix.android.common.download.DownloadTask;
import com.tallatix.android.common.download.RetrofitLoadHelper;
import com.tallatix.android.common.api.download.service.RedPaperService;
import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.data.BookDataUpdater;
import com.tallatix.android.common.update.DataInitializer;
import com.tallatix.android.common.util.UserManager;
import com.tallatix.android.common.database.BookShelfDao;
import com.tallatix.android.common.database.ChapterDao;
import com.tallatix.android.common.database.ormlite.dao.BookInfoDao;
import com.tallatix.android.common.database.ormlite.dao.PopMessageDao;
import com.tallatix.android.common.database.ormlite.dao.RedPaperBitmapDao;
import com.tallatix.android.common.database.ormlite.table.PopMessageModel;
import com.tallatix.android.common.database.ormlite.table.RedPacketsIndexModel;
import com.tallatix.android.common.database.ormlite.table.RedPaperBitmapModel;
import com.tallatix.android.common.exception.ObjectReadException;
import com.tallatix.android.common.util.ActivityRecycler;
import com.tallatix.android.common.util.AppDialogUtil;
import com.tallatix.android.common.util.AppPrefs;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.BackgroundTask;
import com.tallatix.android.common.util.ChapterDownloadUtils;
import com.tallatix.android.common.util.FileUtil;
import com.tallatix.android.common.util.LayoutSettings;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.common.util.SpeechPluginManager;
import com.tallatix.android.common.util.ThemeColors;
import com.tallatix.android.component.ad.gdt.AdvertBinder;
import com.tallatix.android.component.ad.gdt.AdvertState;
import com.tallatix.android.component.ad.gdt.ScreenAdvertListener;
import com.tallatix.android.component.ad.gdt.view.BannerAdvertView;
import com.tallatix.android.component.ad.gdt.view.ScreenAdvertView;
import com.tallatix.android.component.ad.sdk.config.TDReaderChapterStatus;
import com.tallatix.android.component.ad.sdk.observer.TDReaderBottomAdvertObserver;
import com.tallatix.android.component.ad.sdk.observer.TDReaderChapterAdvertObserver;
import com.tallatix.android.component.ad.sdk.view.TDReaderBottomAdvertView;
import com.tallatix.android.component.ad.sdk.view.TDReaderChapterAdvertView;
import com.tallatix.android.component.ad.sdk.view.TDReaderScreenAdvertView;
import com.tallatix.android.component.ad.store.AdvertStore;
import com.tallatix.android.component.guide.PopMessagePopup;
import com.tallatix.android.component.speech.IflytekSpeechEngine;
import com.tallatix.android.component.speech.SpeechEngine;
import com.tallatix.android.component.speech.SpeechEngineFactory;
import com.tallatix.android.component.speech.SpeechListener;
import com.tallatix.android.component.speech.SpeechType;
import com.tallatix.android.component.log.behavior.StatisticsParams;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.component.track.event.duration.ReadTimeTracker;
import com.tallatix.android.component.debug.log.Logger;
import com.tallatix.android.font.AppPaths;
import com.tallatix.android.model.BookDirectoryList;
import com.tallatix.android.model.BookInfo;
import com.tallatix.android.model.BookSettingInfo;
import com.tallatix.android.model.CallBackBookOrder;
import com.tallatix.android.model.CallBackInterface;
import com.tallatix.android.model.ChapterCanRead;
import com.tallatix.android.model.ChapterInfo;
import com.tallatix.android.model.GetTextInfo;
import com.tallatix.android.model.NetworkInfo;
import com.tallatix.android.model.ResponseInfo;
import com.tallatix.android.model.RetrofitResult;
import com.tallatix.android.model.TextResponseInfo;
import com.tallatix.android.model.json.BaseBeen;
import com.tallatix.android.model.json.EventMessage;
import com.tallatix.android.model.json.ReadRedPaperGet;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.bookshelf.manager.BookShelfManager;
import com.tallatix.android.view.customControls.TDStatusView;
import com.tallatix.android.view.customControls.TDToolbarView;
import com.tallatix.android.view.listPage.MyDirMarkActivity;
import com.tallatix.android.view.reader.cache.ChapterUpdateManager;
import com.tallatix.android.view.reader.cache.DirectoryCacheLoader;
import com.tallatix.android.view.reader.cache.RedPacketCache;
import com.tallatix.android.view.reader.advert.PageLine;
import com.tallatix.android.view.reader.advert.ChapterPage2;
import com.tallatix.android.view.reader.advert.SelectionRange;
import com.tallatix.android.view.reader.session.ReaderSession;
import com.tallatix.android.view.reader.error.ReaderDetailException;
import com.tallatix.android.view.reader.error.ReaderException;
import com.tallatix.android.view.reader.view.PageLayoutConfig;
import com.tallatix.android.view.reader.view.PageView;
import com.tallatix.android.view.reader.view.PageViewLegacy;
import com.tallatix.android.view.reader.view.PageViewModern;
import com.tallatix.android.view.reader.view.ReaderMenuController;
import com.tallatix.android.view.reader.view.animation.upanddown.Line;
import com.tallatix.android.view.reader.view.animation.upanddown.UpAndDownView;
import com.tallatix.xiangcunread.R;

import retrofit2.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BookActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener, UpAndDownView.ReaderHost {
    /**
     * Set in onCreate and cleared in onDestroy only when this activity is finishing. Other code
     * reaches the running reader through getInstance, and onMinuteTick posts the reading dialog
     * through it.
     */
    private static BookActivity instance;
    public static final String ACTION_OPEN_BOOK = "com.tallatix.android.OPEN_BOOK";
    public static final String KEY_BOOK_ID = "bookId";
    public static final String KEY_CHAPTER_NUM = "chapterNum";
    public static final String KEY_CHAPTER_ID = "chapterID";
    public static final String KEY_OFFSET = "offset";
    public static final String KEY_BUNDLE = "BookActivity";
    public static final String KEY_CHAPTER_TOTAL_SIZE = "chapterTotalSize";
    public static boolean resumeHandled;
    /**
     * Battery charge in percent, worked out from the battery broadcast as level * 100 / scale; for
     * example, level 45 of scale 50 gives 90. It is static, so it can be read without a reference
     * to the activity.
     */
    public static int batteryLevel;
    private ViewGroup rootLayout;
    private FrameLayout bookLayout;
    private FrameLayout bookAdvertLayout;
    private BookInfoDao bookInfoDao;
    private NetworkInfo networkInfo;
    private BroadcastReceiver systemEventReceiver;
    private View outOfDateFrame;
    private BookDirectoryList directoryList;
    private TextView outOfDateLinkText;
    private Button outOfDateButton;
    private Drawable outOfDateButtonBackground;
    private ImageView outOfDateMonkey;
    private String totalTimeDate;
    /**
     * Start of the current weekly tracking period, persisted per user. onMinuteTick passes it to
     * AppUtils.isInSameWeek to decide whether the week total keeps growing or restarts.
     */
    private long weekTrackingStartMillis;
    private TextView openDirectoryText;
    private TDReaderScreenAdvertView screenAdvertView;
    private View advertLayout;
    private TDReaderChapterAdvertView chapterAdvertView;
    private TDReaderChapterAdvertObserver chapterAdvertObserver;
    /**
     * Chapter number taken from the intent or bundle when a book is opened. hasNextChapter
     * measures the distance of later chapters from it to space chapter adverts.
     */
    private int currentChapterNum;
    private ScreenAdvertListener screenAdvertListener;
    private ScreenAdvertView screenAdvert;
    /**
     * Advert layout: 1 means screen adverts and 2 means a bottom banner. It is read from the
     * "read_ad_style" preference (default 1) and forced to 2 when scroll mode starts without
     * bottom mode.
     */
    private int advertStyle;
    private int savedAdvertState;
    private int pendingAdvertType;
    private boolean advertChapterPending;
    private LayoutSettings layoutSettings;
    private boolean speechStarted;
    /**
     * System screen-off timeout captured in onCreate. setKeepScreenOnTime overwrites that system
     * setting while reading, so onStop writes this value back.
     */
    private int screenOffTimeout;
    private UpAndDownView upAndDownView;
    private boolean pendingSpeechStart;
    private PopMessageDao popMessageDao;
    private RedPacketCache redPaperManager;
    private RedPaperBitmapDao redPaperBitmapDao;
    /**
     * Chapters that carry a red packet, delivered by RedPacketCache. checkChapterRedPaper drops
     * entries that are no longer valid as it meets them.
     */
    private List<RedPacketsIndexModel> redPacketIndexes;
    /**
     * Sleep timer for speech, started by startCountdown. It is cancelled by stopSpeech(true), by a
     * new countdown or in onDestroy.
     */
    private Timer countdownTimer;
    private SpeechEngine ttsPlayer;
    /**
     * Last page-view height applied to the layout config, so onLayoutChanged re-lays out pages
     * only when the height really changes.
     */
    private int lastContentHeight;
    private DirectoryCacheLoader directoryLoader;
    private io.reactivex.disposables.Disposable loadDisposable;
    private BannerAdvertView bannerAdvert;
    private AdvertBinder advertBinder;
    private TDReaderBottomAdvertView bottomAdvertView;
    private TDReaderBottomAdvertObserver bottomAdvertObserver;
    public FrameLayout contentContainer;
    public View outOfDateView;
    public View failRootView;
    private View dayNightView;
    private TDToolbarView toolbarView;
    private TDStatusView statusView;
    private ChapterInfo currentChapter;
    private PageView bookView = null;
    private boolean preloadingChapters = false;
    private PageLayoutConfig bookStyleRenderer = null;
    public ReaderMenuController readerMenuView = null;
    private ReaderSession readerSession = null;
    private BookSettingInfo settings = null;
    private GetTextInfo textInfo = null;
    private View overlayView = null;
    /**
     * Minimum length in pixels of the shorter screen side for the double-buffered PageViewModern;
     * smaller screens get PageViewLegacy.
     */
    private final int minLayoutWidth = 480;
    /**
     * Guard so only one openChapterInternal runs at a time. It is cleared by the load callback, by
     * bookOrderCallback or on failure.
     */
    public boolean chapterLoading = false;
    /**
     * True while the readability check of a free chapter is pending. Together with chapterLoading
     * it decides which of the two callbacks finishes the chapter opening.
     */
    public boolean freeChapterChecking = false;
    private PowerManager.WakeLock wakeLock = null;
    public boolean bookmarkToggled = false;
    /**
     * True between onPause and onResume. Minute counting, paragraph highlighting and page redraws
     * behave differently while it is set.
     */
    private boolean inBackground = false;
    /**
     * Set when a chapter advert stops speech. The chapter advert observer reads it to restart
     * speaking once the advert closes.
     */
    private boolean speechPausedForAdvert = false;
    private Handler uiHandler = new Handler();
    /**
     * Minutes read today and this week, in seconds, loaded from per-user preferences and advanced
     * by 60 each minute in onMinuteTick.
     */
    private long dayReadSeconds = 0L;
    private long weekReadSeconds = 0L;
    /**
     * Whether the 30-minute reading reward dialog has already been shown for this user; persisted
     * so it appears once.
     */
    private boolean readTaskDialogShown = true;
    private UserService userService = null;
    private boolean flipModeSwitching = false;
    // reading time points (seconds) at which a red paper is requested
    private List<Long> timeMilestones = Arrays.asList(new Long[]{600L, 2100L, 3600L});
    /**
     * Seconds read in this activity, advanced by 60 per minute. Only exact matches with
     * timeMilestones (600, 2100, 3600) trigger a red paper request.
     */
    private long readSeconds = 0L;
    /**
     * Last server hint from the red paper response. A value of 0 stops further reading-time
     * requests, and it starts at 1 so the first milestone is allowed.
     */
    private int nextRedPaperCountdown = 1;
    private boolean redPaperLoaded = false;
    /**
     * Chapter for which red packets were last checked. It starts at -2 so that neither the -1
     * "current chapter" marker nor any real chapter number matches before the first check.
     */
    private int lastRedPaperChapter = -2;
    /**
     * Set by onNewIntent so the following onResume skips onSpeechIntentResume once.
     */
    private boolean newIntentReceived = false;
    /**
     * Set when speech reaches the end of the readable pages in page mode. A later chapter opening
     * clears it and starts speaking the new page.
     */
    private boolean readingFinished = false;
    private int countdownSeconds = 0;
    /**
     * Chapter number seen by the previous handleChapterCanRead call, used to tell the reading
     * direction. -1 means unknown, so both neighbours are checked.
     */
    private long lastChapterNum = -1L;
    /**
     * Index into the current page's selection ranges that is highlighted for speech, or -1 when
     * none is.
     */
    private int highlightedParagraph = -1;
    private boolean bottomAdvertShowing = false;
    private boolean chapterAdvertShowing = false;
    /**
     * Chapter the bottom advert state was last tied to. Together with chapterAdvertShownMap it
     * remembers chapters where the banner was closed, so it is not loaded again there.
     */
    private int advertChapterNum = 0;
    private SparseArray<Boolean> chapterAdvertShownMap = new SparseArray<>();
    private boolean screenAdvertShowing = false;
    private AdvertStore advertStore = new AdvertStore();
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private ContentObserver brightnessObserver;
    private boolean chapterLoaded = false;
    /**
     * Set by leaveBook so the onPause that follows finish does not save progress a second time.
     */
    private boolean leavingByBack = false;
    private CallBackBookOrder bookOrderCallback;
    /**
     * Set once by markFirstFrame on newer API levels and never cleared.
     */
    private boolean appointBookChecked = false;

    /**
     * Builds listeners that need a reference to this activity. layoutListener is kept in a field
     * so onDestroy can remove the same instance from the view tree observer.
     */
    public BookActivity() {
        BookActivity activity = this;
        layoutListener = () -> activity.onLayoutChanged();
        // Registered in onCreate for the system brightness setting. Any change reapplies the
        // reader's own brightness choice.
        brightnessObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                applyBrightness();
            }
        };
        // Completion callback for the order paths (openChapterFromLoad and openChapterForFlip). It
        // clears chapterLoading so the next openChapterInternal is not rejected, and it redraws
        // only in page mode.
        bookOrderCallback = new CallBackBookOrder() {
            @Override
            public ChapterInfo getChapterInfo() {
                return super.getChapterInfo();
            }

            @Override
            public void setChapterInfo(ChapterInfo chapterInfo) {
                super.setChapterInfo(chapterInfo);
            }

            @Override
            public Object callBack(Object obj) {
                chapterLoading = false;
                readerMenuView.exitOnBack = false;
                if (!isFlipPageMode()) {
                    refreshPage(false);
                }
                return null;
            }
        };
    }

    /**
     * Order matters here. The receiver and DAO are set up before initContentViews builds the
     * views; applySettings then needs bookView and creates the layout config; initReaderViews
     * creates ReaderSession and the menu; only then can restoreFromIntent open a book. The intent
     * must carry the KEY_BUNDLE extras, because they are read without a null check for the red
     * packets and the directory.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setDisableChangeStatusColor(true);
        setHasDayNightView(false);
        super.onCreate(savedInstanceState);
        setSwipeBackEnable(false);
        instance = this;
        EventBus.getDefault().register(this);
        EventTracker.track("reader_start");
        // The stored activity height is rewritten only when the current screen height differs from
        // it.
        int realActivityHeight = PrefUtil.getInt("real_activity_height", 0);
        int screenHeightFromContext = AppUtils.getScreenHeightFromContext(this);
        if (realActivityHeight != screenHeightFromContext) {
            PrefUtil.putInt("real_activity_height", screenHeightFromContext);
        }
        try {
            // The current system value is kept because setKeepScreenOnTime writes its own timeout
            // into the system settings; onStop restores this value.
            screenOffTimeout = Settings.System.getInt(getContentResolver(), "screen_off_timeout");
            Log.d("timeScreenOnSystem", "" + screenOffTimeout);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        // All counters are stored under per-user keys, so switching users gives separate day and
        // week totals.
        totalTimeDate = PrefUtil.getString(PrefUtil.userKey("totalTimeDate"), "");
        weekTrackingStartMillis = PrefUtil.getLong(PrefUtil.userKey("totalTimeWeekNew"), 0L);
        dayReadSeconds = PrefUtil.getLong(PrefUtil.userKey("totalForDate"), 0L);
        weekReadSeconds = PrefUtil.getLong(PrefUtil.userKey("totalForWeek"), 0L);
        readTaskDialogShown = PrefUtil.getBoolean(PrefUtil.userKey("readTaskDialog"), false);
        networkInfo = AppUtils.getNetworkInfo();
        // One receiver handles three broadcasts: battery changes update batteryLevel, connectivity
        // changes refresh networkInfo and may stop speech, and the minute tick redraws the page
        // and counts reading time.
        systemEventReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    int currentLevel = intent.getIntExtra("level", -1);
                    int total = intent.getIntExtra("scale", -1);
                    // Intents without battery extras return -1 here and are skipped, so the
                    // connectivity and tick broadcasts do not overwrite the level.
                    if (currentLevel >= 0 && total > 0) {
                        batteryLevel = currentLevel * 100 / total;
                        if (bookView != null) {
                            bookView.postInvalidate();
                        }
                    }
                    if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                        SpeechPluginManager.getInstance().downloadOnWifi();
                        networkInfo = AppUtils.getNetworkInfo();
                        checkNetworkForSpeech();
                    }
                    if (intent.getAction().equals("android.intent.action.TIME_TICK")) {
                        try {
                            // The page is redrawn each minute unless the reader is in the
                            // background or speaking; a failing redraw must not stop onMinuteTick
                            // from running.
                            if (!inBackground && !isSpeaking()) {
                                refreshPage(false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        onMinuteTick();
                    }
                }
            }
        };
        bookInfoDao = new BookInfoDao();
        IntentFilter filter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("android.intent.action.TIME_TICK");
        registerReceiver(systemEventReceiver, filter);
        // View setup has to come before applySettings, because applySettings calls refreshReader,
        // which uses bookView and contentContainer.
        initContentViews();
        applySettings();
        initReaderViews();
        restoreFromIntent(savedInstanceState);
        initRedPaperHelpers();
        loadRedPacketIndexes(getIntent().getBundleExtra(KEY_BUNDLE).getString(KEY_BOOK_ID));
        showPopMessageIfNeeded();
        SpeechPluginManager.getInstance().downloadOnWifi();
        loadDirectory(getIntent().getBundleExtra(KEY_BUNDLE).getString(KEY_BOOK_ID));
        getContentResolver().registerContentObserver(Settings.System.getUriFor("screen_brightness"), true, brightnessObserver);
        PrefUtil.getPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    private void showPopMessageIfNeeded() {
        // A privilege popup already shown in this process, or a missing network, suppresses it.
        // Otherwise the stored message for position 0 and the current username is shown when one
        // exists.
        if (!PopMessagePopup.privilegeShown && AppUtils.getNetworkInfo().isConnectToNetwork()) {
            popMessageDao = new PopMessageDao();
            String username = ApplicationData.instance.getUserManager().getUserInfo().getUsername();
            PopMessageModel model = popMessageDao.findByPositionAndUser(0, username);
            if (model != null) {
                new PopMessagePopup(this, model).setEmptyListenerAndDoAction();
            }
        }
    }

    /**
     * Downloads the sealed and opened pictures of a red paper and stores the record for the book.
     * When the stored record differs from the new one, the files that the old URLs map to are
     * deleted first, so only the current pair stays on disk.
     */
    private void saveRedPaperBitmap(String bookId, RedPaperBitmapModel redPaperBitmap) {
        if (TextUtils.isEmpty(bookId) || redPaperBitmap == null) return;
        DownloadTask downloadTask = new DownloadTask();
        downloadTask.setUrl(redPaperBitmap.getSealPic());
        DownloadTask downloadTask2 = new DownloadTask();
        downloadTask2.setUrl(redPaperBitmap.getOpenPic());
        RetrofitLoadHelper.getInstance().download(downloadTask);
        RetrofitLoadHelper.getInstance().download(downloadTask2);
        RedPaperBitmapModel redPaperBitmapModel = redPaperBitmapDao.findByBookId(bookId);
        if (!redPaperBitmap.equals(redPaperBitmapModel) && redPaperBitmapModel != null) {
            // remove the files of the previously stored pictures
            DownloadTask oldTask = new DownloadTask();
            // The same task object is reused: setting a URL changes its target file, so each
            // delete removes one old picture.
            oldTask.setUrl(redPaperBitmapModel.getSealPic());
            oldTask.getTargetFile().delete();
            oldTask.setUrl(redPaperBitmapModel.getOpenPic());
            oldTask.getTargetFile().delete();
        }
        redPaperBitmap.setBookId(bookId);
        redPaperBitmapDao.save(redPaperBitmap);
    }

    /**
     * RedPacketCache is created here and asked for a random red packet. Chapter indexes are
     * requested separately through loadRedPacketIndexes.
     */
    private void initRedPaperHelpers() {
        redPaperBitmapDao = new RedPaperBitmapDao();
        redPaperManager = new RedPacketCache();
        redPaperManager.loadRandomRedPacket(this);
    }

    private void loadRedPacketIndexes(String bookId) {
        // The callback only stores the list and sets redPaperLoaded. Until it arrives,
        // checkChapterRedPaper returns early because the list is empty.
        redPaperManager.loadChapterRedPacket(this, bookId, new RedPacketCache.ChapterRedPaperListener() {
            @Override
            public void onChapterList(List<RedPacketsIndexModel> packetsIndexModels) {
                redPacketIndexes = packetsIndexModels;
                redPaperLoaded = true;
            }
        });
    }

    /**
     * setIntent runs before restoreFromIntent because that method reads getIntent().
     * newIntentReceived makes the next onResume skip onSpeechIntentResume.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        newIntentReceived = true;
        setIntent(intent);
        // When the new intent names a different book, that book's red packet indexes are
        // requested, chapterLoaded is reset and the old book's progress is saved before it is
        // replaced.
        if (readerSession != null && readerSession.getBookInfo() != null && intent.getBundleExtra(KEY_BUNDLE) != null
            && !readerSession.getBookInfo().getBookId().equals(intent.getBundleExtra(KEY_BUNDLE).getString(KEY_BOOK_ID))) {
            loadRedPacketIndexes(intent.getBundleExtra(KEY_BUNDLE).getString(KEY_BOOK_ID));
            chapterLoaded = false;
            bookInfoDao.saveProgress(readerSession);
        }
        if (upAndDownView != null) {
            // Any running automatic scrolling is stopped before another chapter is opened.
            upAndDownView.setAutoFlip(false);
        }
        restoreFromIntent(intent.getBundleExtra(KEY_BUNDLE));
        super.onNewIntent(intent);
    }

    /**
     * Builds the view tree in code. contentContainer holds the page view, the optional overlay
     * and, added last, the out-of-date view, and it sits inside bookLayout from the layout file.
     * Advert views are created here, and the click handlers of the out-of-date view are wired up.
     */
    private void initContentViews() {
        int screenWidth = AppUtils.getScreenWidth();
        boolean doubleBuffer;
        // Takes the shorter screen side; on a 720 x 1280 screen it is 720, which is at least 480,
        // so PageViewModern and the overlay are used.
        int screenMinWidth = (AppUtils.getScreenHeightFromContext(this) < screenWidth ? AppUtils.getScreenHeightFromContext(this) : screenWidth);
        if (screenMinWidth >= minLayoutWidth) {
            bookView = new PageViewModern(this);
            doubleBuffer = true;
        } else {
            bookView = new PageViewLegacy(this);
            doubleBuffer = false;
        }
        contentContainer = new FrameLayout(this);
        contentContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentContainer.addView(bookView);
        if (doubleBuffer) {
            // The overlay paints the page background colour and the page view's background bitmap
            // over the page until removeOverlay takes it out of the container.
            overlayView = new View(this) {
                @Override
                public void draw(Canvas canvas) {
                    super.draw(canvas);
                    canvas.drawColor(bookStyleRenderer.backgroundColor);
                    if (bookView.background != null) {
                        canvas.drawBitmap(bookView.background, 0.0f, 0.0f, null);
                    }
                }
            };
            contentContainer.addView(overlayView);
        }
        setContentView(R.layout.activity_book);
        rootLayout = (ViewGroup) findViewById(R.id.root_layout);
        bookLayout = (FrameLayout) findViewById(R.id.book_layout);
        bookAdvertLayout = (FrameLayout) findViewById(R.id.book_advert);
        statusView = (TDStatusView) findViewById(R.id.status_view);
        toolbarView = (TDToolbarView) findViewById(R.id.toolbar);
        dayNightView = findViewById(R.id.day_night_view);
        screenAdvertView = (TDReaderScreenAdvertView) findViewById(R.id.view_screen_advert);
        advertLayout = findViewById(R.id.advert_layout);
        bookLayout.addView(contentContainer);
        bannerAdvert = new BannerAdvertView(this);
        bottomAdvertView = new TDReaderBottomAdvertView(this);
        screenAdvert = new ScreenAdvertView(this);
        chapterAdvertView = new TDReaderChapterAdvertView(this);
        // The advert style must be known before initAdverts, which only builds the bottom advert
        // in style 2.
        advertStyle = AppPrefs.INSTANCE.getInt("read_ad_style", 1);
        initAdverts();
        bookAdvertLayout.addView(bottomAdvertView);
        registerLayoutListener();
        outOfDateView = View.inflate(this, R.layout.out_of_date, null);
        outOfDateMonkey = (ImageView) outOfDateView.findViewById(R.id.out_of_date_monkey);
        failRootView = outOfDateView.findViewById(R.id.fail_root);
        // Retry after a failed load. It reopens the intent's book only when no chapter has loaded
        // and exitOnBack is still set; offline it shows a network toast instead.
        failRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    EventTracker.track("reader_freeend_continue");
                    if (AppUtils.getNetworkInfo().isConnectToNetwork()) {
                        if (!chapterLoaded && readerMenuView.exitOnBack) {
                            openBookFromIntent();
                        }
                    } else {
                        AppUtils.showToast("网络异常，请检查网络！", false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        openDirectoryText = (TextView) outOfDateView.findViewById(R.id.tv_open_directory);
        openDirectoryText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        openDirectoryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.track("reader_freeend_otherchapter");
                openChapterList();
            }
        });
        outOfDateLinkText = (TextView) outOfDateView.findViewById(R.id.tv);
        outOfDateLinkText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        outOfDateLinkText.getPaint().setAntiAlias(true);
        outOfDateLinkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openChapterList();
            }
        });
        outOfDateView.setVisibility(View.GONE);
        outOfDateFrame = outOfDateView.findViewById(R.id.out_of_date_fl);
        outOfDateButton = (Button) outOfDateView.findViewById(R.id.out_of_date_btn);
        outOfDateButtonBackground = outOfDateButton.getBackground();
        // Reopens the chapter the session is on, from offset 0, without the loading indicator or
        // the toast.
        outOfDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    openChapterByNum(readerSession.getCurrentChapter().getChapterNum(), "", 0, false, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        contentContainer.addView(outOfDateView, -1, -1);
        // Page-change callback that rechecks red packets. startSpeech later replaces it with
        // onSpeechReady.
        bookView.setCallBack(new CallBackInterface() {
            @Override
            public Object callBack(Object obj) {
                refreshChapterView();
                return null;
            }
        });
    }

    /**
     * The listener is removed again in onDestroy, which needs the same layoutListener instance.
     */
    private void registerLayoutListener() {
        bookView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    private void onLayoutChanged() {
        // Only page mode with the status bar shown reacts. Scroll mode and full screen keep their
        // layout, and nothing is done before settings and the layout config exist.
        if (bookView == null || settings == null || bookStyleRenderer == null || isFlipPageMode()) {
            return;
        }
        // For example, if the status bar makes the view shrink from 1800 to 1740 pixels, the
        // layout config is rebuilt for 1740 and the page is redrawn once. Another layout pass with
        // the same height does nothing.
        int currentContentHeight = bookView.getHeight();
        if (settings.isStatebar() && currentContentHeight != lastContentHeight) {
            lastContentHeight = currentContentHeight;
            Logger.info("BookView height has change: " + lastContentHeight);
            bookStyleRenderer.applySettings(settings, lastContentHeight);
            refreshPage(false);
        }
    }

    /**
     * Called every minute: accumulates reading time for the day and week.
     */
    private void onMinuteTick() {
        // While paused, a minute counts only if speech continues in the background.
        if (inBackground && !isSpeaking()) {
            return;
        }
        try {
            // Pages of chapter types 2 and 3 do not count as reading time. Any exception, for
            // example before a page exists, skips the minute as well.
            if (readerSession.getCurrentPage().getChapterInfo().getChapterType() == 2) {
                return;
            }
            if (readerSession.getCurrentPage().getChapterInfo().getChapterType() == 3) {
                return;
            }
        } catch (Exception e) {
            return;
        }
        // After ten ticks readSeconds is 600, which is in timeMilestones, so a red paper is
        // requested if the server has not set nextRedPaperCountdown to 0. Values past 3600 never
        // match.
        readSeconds += 60L;
        if (readSeconds <= 3600L && timeMilestones.contains(readSeconds) && nextRedPaperCountdown != 0) {
            requestRedPaper();
        }
        dayReadSeconds += 60L;
        weekReadSeconds += 60L;
        // On the same day the total is persisted only up to 3600 seconds, while the in-memory
        // count keeps growing. The reward dialog is shown once, when the day total first reaches
        // 1800 seconds.
        if (AppUtils.getTodayDateCompact().equals(totalTimeDate)) {
            if (dayReadSeconds <= 3600L) {
                PrefUtil.put(PrefUtil.userKey("totalForDate"), Long.valueOf(dayReadSeconds));
            }
            if (dayReadSeconds >= 1800L && !readTaskDialogShown) {
                readTaskDialogShown = true;
                PrefUtil.put(PrefUtil.userKey("readTaskDialog"), Boolean.valueOf(true));
                BookActivity activity = this;
                // The minute tick arrives through the broadcast receiver, and the dialog is posted
                // through the activity's UI thread.
                instance.runOnUiThread(() -> activity.showReadTaskDialog());
            }
        } else {
            // A new day restarts at 60 because the current minute already counts. The new date is
            // stored so later ticks take the same-day branch.
            dayReadSeconds = 60L;
            totalTimeDate = AppUtils.getTodayDateCompact();
            PrefUtil.put(PrefUtil.userKey("totalForDate"), Long.valueOf(dayReadSeconds));
            PrefUtil.putString(PrefUtil.userKey("totalTimeDate"), totalTimeDate);
        }
        if (AppUtils.isInSameWeek(weekTrackingStartMillis)) {
            // Within the same week the total is persisted only up to 30000 seconds; the in-memory
            // value keeps counting.
            if (weekReadSeconds <= 30000L) {
                PrefUtil.put(PrefUtil.userKey("totalForWeek"), Long.valueOf(weekReadSeconds));
            }
        } else {
            // weekTrackingStartMillis holds the moment the current week's tracking began. It is what
            // isInSameWeek compares against.
            weekTrackingStartMillis = AppUtils.getCurrentTimeMillis();
            // The week restarts at 60 for the same reason as the day, and the new start time is
            // persisted so isInSameWeek compares against it after a restart.
            weekReadSeconds = 60L;
            PrefUtil.put(PrefUtil.userKey("totalForWeek"), Long.valueOf(weekReadSeconds));
            PrefUtil.put(PrefUtil.userKey("totalTimeWeekNew"), Long.valueOf(weekTrackingStartMillis));
        }
    }

    /**
     * Indirection used from the minute tick's UI-thread post.
     */
    private void showReadTaskDialog() {
        showReadingDialog();
    }

    /**
     * Switches the status view and toolbar to the offline title. The night overlay follows the
     * current night-mode setting.
     */
    public void showOfflineView() {
        statusView.setStatus(80);
        dayNightView.setVisibility(getSettings().isNightMode() ? View.VISIBLE : View.GONE);
        toolbarView.setVisibility(View.VISIBLE);
        toolbarView.setTitleText(getResources().getString(R.string.book_offline));
    }

    /**
     * Removes the stored file and the database row of the current chapter, then hides the menu. If
     * speech had reached the end of the readable pages in page mode, it is stopped first. Failures
     * while deleting are only logged.
     */
    public void saveChapterProgress() {
        if (!isFlipPageMode() && readingFinished) {
            stopSpeech(true);
        }
        try {
            ChapterDownloadUtils.deleteChapterFile(readerSession.getBookInfo().getBookId(), readerSession.getCurrentChapter().getChapterNum());
            new ChapterDao().deleteChapter(readerSession.getBookInfo().getBookId(), readerSession.getCurrentChapter().getChapterNum());
        } catch (Exception e) {
            e.printStackTrace();
        }
        readerMenuView.hideMenu(false);
    }

    /**
     * Posts to the UI handler because chapter loading may call this from a worker callback.
     */
    public void postOutOfDateView(boolean shown) {
        BookActivity activity = this;
        uiHandler.post(() -> activity.updateOutOfDateView(shown));
    }

    /**
     * Showing the view hides the menu. The "open directory" link is hidden when the session has no
     * book, because openChapterList needs the book's name and id.
     */
    private void updateOutOfDateView(boolean shown) {
        if (shown) {
            readerMenuView.hideMenu(false);
            try {
                outOfDateView.setVisibility(View.VISIBLE);
                if (readerSession != null && readerSession.getBookInfo() == null) {
                    openDirectoryText.setVisibility(View.GONE);
                } else {
                    openDirectoryText.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (outOfDateView != null) {
            outOfDateView.setVisibility(View.GONE);
        }
        // System bars are adjusted only in full-screen reading with no menu open; otherwise the
        // menu or status bar owns them.
        if (!settings.isStatebar() && !getMenuView().isAnyMenuShowing()) {
            AppUtils.applyActivitySystemUi(this, outOfDateView.isShown());
        }
    }

    /**
     * Shows or hides the out-of-date view and adapts its colors to the current theme.
     */
    public void updateOutOfDateState(final boolean shown) {
        // Runs on the UI handler. When the view is shown, the current chapter's stored copy is
        // deleted through saveChapterProgress before the theme colours are applied.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (shown) {
                    saveChapterProgress();
                    if (getSettings().isNightMode()) {
                        outOfDateFrame.setBackgroundColor(0xff000000);
                        outOfDateLinkText.setTextColor(Color.parseColor("#999999"));
                        outOfDateButton.setBackgroundResource(R.drawable.btn_free_out_of_date_night);
                    } else {
                        outOfDateFrame.setBackgroundColor(0xffffffff);
                        outOfDateLinkText.setTextColor(Color.parseColor("#333333"));
                        outOfDateButton.setBackgroundDrawable(outOfDateButtonBackground);
                    }
                    // Fixed-price books immediately request the chapter again from offset 0
                    // instead of staying on the out-of-date page.
                    if (PrefUtil.isFixedPrice(readerSession.getBookInfo().getBookId())) {
                        openChapterByNum(readerSession.getCurrentChapter().getChapterNum(), "", 0, false, false);
                    }
                    if (outOfDateView != null) {
                        // Hiding the fail root leaves only the out-of-date content visible inside
                        // outOfDateView.
                        failRootView.setVisibility(View.GONE);
                        outOfDateView.setVisibility(View.VISIBLE);
                    }
                } else if (outOfDateView != null) {
                    outOfDateView.setVisibility(View.GONE);
                }
                if (!settings.isStatebar() && !getMenuView().isAnyMenuShowing()) {
                    AppUtils.applyActivitySystemUi(BookActivity.this, outOfDateView.isShown());
                }
            }
        });
    }

    /**
     * Reloads settings from preferences and derives the colours. It then applies brightness,
     * portrait orientation and the screen-on time, and rebuilds the reading mode. It is
     * synchronized so concurrent callers do not interleave, and every failure is only logged.
     */
    public synchronized void applySettings() {
        try {
            if (bookStyleRenderer == null) {
                bookStyleRenderer = new PageLayoutConfig(this);
            }
            bookStyleRenderer.density = getResources().getDisplayMetrics().density;
            settings = PrefUtil.loadSettings();
            // The "isOpenBookNightKey" preference forces day mode. Themes below 5 take font and
            // background colours from rows of ThemeColors.colors (theme 2 uses colors[2][1] and
            // colors[2][2]); higher themes use the custom colours. Night mode uses row 6.
            if (PrefUtil.getBoolean("isOpenBookNightKey", PrefUtil.nightModeDefault.booleanValue())) {
                settings.setNightMode(false);
                int theme = settings.getTheme();
                if (theme < 5) {
                    settings.setFontColor(ThemeColors.colors[theme][1]);
                    settings.setBgColor(ThemeColors.colors[theme][2]);
                } else {
                    settings.setFontColor(settings.getCustomFontColor());
                    settings.setBgColor(settings.getCustomBgColor());
                }
            } else if (settings.isNightMode()) {
                settings.setFontColor(ThemeColors.colors[6][1]);
                settings.setBgColor(ThemeColors.colors[6][2]);
            } else {
                int theme = settings.getTheme();
                if (theme < 5) {
                    settings.setFontColor(ThemeColors.colors[theme][1]);
                    settings.setBgColor(ThemeColors.colors[theme][2]);
                } else {
                    settings.setFontColor(settings.getCustomFontColor());
                    settings.setBgColor(settings.getCustomBgColor());
                }
            }
            // The status bar setting decides the global full-screen flag: status bar shown means
            // not full screen.
            if (settings.isStatebar()) {
                ApplicationData.fullScreen = false;
            } else {
                ApplicationData.fullScreen = true;
            }
            applyBrightness();
            setRequestedOrientation(1);
            // The setting is in minutes; 5 becomes 300000 ms. A value of 0 makes
            // setKeepScreenOnTime hold a wake lock instead of writing a timeout.
            setKeepScreenOnTime(settings.getKeepScreenOnTime() * 60 * 1000);
            refreshReader();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Called after settings change, for example from the scroll view host; it keeps the current
     * mode without the auto-flip guide suppression.
     */
    @Override
    public void refreshReader() {
        switchReadingMode(false);
    }

    /**
     * Builds or tears down scroll mode to match the setting. Entering scroll mode creates
     * UpAndDownView once, forces the bottom advert style and reopens the session's chapter in it.
     * Leaving carries the scroll view's current book and chapter back to the page view, then
     * destroys the scroll view.
     */
    public void switchReadingMode(boolean isAutoFlip) {
        if (isFlipPageMode()) {
            EventTracker.track("reader_pageTurning_ShangXia");
            if (upAndDownView == null) {
                upAndDownView = new UpAndDownView(this);
                upAndDownView.setSuppressGuide(isAutoFlip);
                if (!isBottomAdvertMode()) {
                    // Scroll mode has no screen adverts, so the style is switched to the bottom
                    // banner and its advert objects are created.
                    advertStyle = 2;
                    initAdverts();
                }
                ((RelativeLayout.LayoutParams) bookLayout.getLayoutParams()).addRule(RelativeLayout.ABOVE, R.id.book_advert);
                // Inserting at childCount - 1 places the scroll view just below the last child,
                // the out-of-date view, so that view still covers it.
                contentContainer.addView(upAndDownView, contentContainer.getChildCount() - 1);
                bookView.setVisibility(View.GONE);
                if (readerSession != null && readerSession.getBookInfo() != null) {
                    try {
                        // The key is the chapter id plus "0". A failure is ignored so the chapter
                        // still opens.
                        upAndDownView.setCurrentChapterKey(readerSession.getCurrentChapter().getChapterId() + "0");
                    } catch (Exception e) {
                    }
                    openChapter(false, readerSession.getBookInfo(), readerSession.getCurrentChapter());
                }
            }
        } else {
            // Page mode re-lays out with the current settings and resets to the first page index
            // before the view is shown again.
            bookStyleRenderer.applySettings(settings);
            bookView.resetPageIndex();
            bookView.setVisibility(View.VISIBLE);
            bookView.refreshPageSettings();
            advertStyle = AppPrefs.INSTANCE.getInt("read_ad_style", 1);
            // The style preference is read again; a banner left over from scroll mode is disposed
            // when the saved style is not bottom mode.
            if (!isBottomAdvertMode()) {
                bottomAdvertView.dispose();
                setBottomAdvertVisible(false);
            }
            ((RelativeLayout.LayoutParams) bookLayout.getLayoutParams()).addRule(RelativeLayout.ABOVE, 0);
            if (upAndDownView != null) {
                if (readerSession != null && readerSession.getBookInfo() != null) {
                    // The scroll view's current book and chapter become the page view's starting
                    // point, so the reading position survives the mode switch.
                    BookInfo bookInfo = upAndDownView.getCurrentBook();
                    openChapter(false, bookInfo, bookInfo.getChapterInfo());
                }
                upAndDownView.onDestroy();
                contentContainer.removeView(upAndDownView);
                upAndDownView = null;
            }
        }
    }

    private void loadDirectory(final String bookId) {
        // When the cached directory is considered valid, the file is still checked off the main
        // thread. A missing or empty file falls through to onCacheExpired, which fetches it from
        // the server.
        directoryLoader.fetchDirectory(bookId, new DirectoryCacheLoader.DirectoryCallback() {
            @Override
            public void onCacheValid() {
                // read the cached directory off the main thread, fetch it from the server when missing
                loadDisposable = Observable.just(Boolean.valueOf(FileUtil.exists(AppPaths.getBookDir() + bookId + "/",
                        AppUtils.md5("directorys")))).filter((Predicate<Boolean>) isExist -> {
                    // The file is read inside the filter, so directoryList is filled as a side
                    // effect. The filter passes, and the fetch runs, only when the file is
                    // missing, unreadable or holds no entries.
                    if (isExist) {
                        try {
                            directoryList = new BookDirectoryList();
                            FileObjectReader.read(directoryList, AppPaths.getBookDir() + bookId + "/" + AppUtils.md5("directorys"));
                        } catch (ObjectReadException e) {
                            e.printStackTrace();
                        }
                    }
                    return !isExist || directoryList == null || directoryList.getList() == null || directoryList.getList().size() <= 0;
                }).doOnNext((io.reactivex.functions.Consumer<Boolean>) isExist -> {
                    onCacheExpired();
                }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe();
            }

            @Override
            public void onCacheExpired() {
                // Fetching needs a connection according to the network state captured at creation
                // or at the last connectivity broadcast.
                if (networkInfo != null && networkInfo.isConnectToNetwork()) {
                    new UserService().loadBookDirectoryWithAd(instance, false, bookId, true, null, directoryLoader);
                }
            }
        });
    }

    /**
     * A brightness of -1 hands control back to the system. Day and night modes keep separate
     * manual levels.
     */
    private void applyBrightness() {
        if (settings.isNightMode()) {
            if (settings.isCheckFollowSystem()) {
                AppUtils.setWindowBrightness(this, -1);
            } else {
                AppUtils.setWindowBrightness(this, settings.getBrightnessNight());
            }
        } else if (settings.isCheckFollowSystem()) {
            AppUtils.setWindowBrightness(this, -1);
        } else {
            AppUtils.setWindowBrightness(this, settings.getBrightness());
        }
    }

    /**
     * The menu controller and session are created once and survive later calls. The directory
     * loader is replaced on every call.
     */
    public void initReaderViews() {
        if (readerMenuView == null) {
            readerMenuView = new ReaderMenuController(this);
        }
        if (readerSession == null) {
            readerSession = new ReaderSession(this);
        }
        directoryLoader = new DirectoryCacheLoader();
    }

    /**
     * Opens the book from the activity's intent or from the saved instance state.
     */
    private void restoreFromIntent(final Bundle bundle) {
        // Adverts from a previous book are cleared before anything opens.
        if (isBottomAdvertShowing()) {
            setBottomAdvertVisible(false);
        }
        clearAdverts();
        // With the OPEN_BOOK action, opening is skipped when the same book is already in the
        // session. Otherwise the shelf data is refreshed on a background task before opening.
        if (ACTION_OPEN_BOOK.equals(getIntent().getAction())) {
            BookInfo bookInfo = readerSession.getBookInfo();
            if (bookInfo != null && bookInfo.getBookId().equals(getIntent().getBundleExtra(KEY_BUNDLE).getString(KEY_BOOK_ID))) {
                return;
            }
            try {
                final Bundle bundleExtra = getIntent().getBundleExtra(KEY_BUNDLE);
                if (bundleExtra == null) {
                    readerMenuView.showReadFailDialog();
                    return;
                }
                String bookId = bundleExtra.getString(KEY_BOOK_ID);
                BookInfo savedBook = new BookShelfDao().getBookById(bookId);
                if (savedBook != null) {
                    // A shelf record overrides the intent's position: the bundle receives half the
                    // stored chapter offset, plus the chapter number, id and total, so
                    // openBookFromIntent opens where the shelf says.
                    bundleExtra.putInt(KEY_OFFSET, savedBook.getChapterInfo().getChapterOffset() / 2);
                    bundleExtra.putInt(KEY_CHAPTER_NUM, savedBook.getChapterInfo().getChapterNum());
                    bundleExtra.putString(KEY_CHAPTER_ID, savedBook.getChapterInfo().getChapterId());
                    bundleExtra.putInt(KEY_CHAPTER_TOTAL_SIZE, savedBook.getChapterTotalSize());
                }
                new BackgroundTask(this, "载入中...", false) {
                    @Override
                    public void onResult(Object result) {
                        onPrepared((Boolean) result);
                    }

                    @Override
                    public Object doInBackground() throws Exception {
                        return prepare();
                    }

                    // Runs off the main thread. The book is saved and updated when it is not on
                    // the shelf or is not a single book; any exception reports false, but opening
                    // still proceeds.
                    public Boolean prepare() {
                        try {
                            DataInitializer.init();
                            String id = bundleExtra.getString(KEY_BOOK_ID);
                            boolean isSingle = new BookShelfDao().isSingleBook(id);
                            if (new BookShelfDao().getBookById(id) == null || !isSingle) {
                                BookDataUpdater bookDataUpdater = new BookDataUpdater();
                                bookDataUpdater.saveBook(id);
                                bookDataUpdater.updateBook(id);
                            }
                            return true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return false;
                        }
                    }

                    public void onPrepared(Boolean prepared) {
                        // This bundle is the parameter (saved state or the new intent's extras),
                        // not bundleExtra: with none, the intent extras drive the opening.
                        if (bundle == null) {
                            openBookFromIntent();
                        } else {
                            restoreFromBundle(bundle);
                        }
                    }
                }.execute();
            } catch (Exception e) {
                e.printStackTrace();
                readerMenuView.showReadFailDialog();
            }
        } else if (bundle == null) {
            openBookFromIntent();
        } else {
            restoreFromBundle(bundle);
        }
    }

    /** Opens the book described by the starting intent; loads the chapter from the server when it is not stored yet. */
    private void openBookFromIntent() {
        // Reads book id, chapter, offset and total from the intent extras. A shelf book with a
        // stored chapter opens locally; any other case asks UserService for the chapter text,
        // building a bare BookInfo when the book is unknown.
        try {
            Bundle bundle = getIntent().getBundleExtra(KEY_BUNDLE);
            if (bundle != null) {
                String bookId = bundle.getString(KEY_BOOK_ID);
                currentChapterNum = bundle.getInt(KEY_CHAPTER_NUM);
                String chapterId = bundle.getString(KEY_CHAPTER_ID);
                boolean showLoading = true;
                if (currentChapterNum < 1) {
                    // chapter 0 is the cover
                    currentChapterNum = 0;
                }
                // Negative and zero chapter numbers both become 0, the cover chapter.
                int offset = bundle.getInt(KEY_OFFSET);
                int totalSize = bundle.getInt(KEY_CHAPTER_TOTAL_SIZE);
                BookInfo book = new BookShelfDao().getBookById(bookId);
                if (book != null) {
                    // A shelf book first gets its chapter update check, using the stored update
                    // time.
                    ChapterUpdateManager.getInstance().checkChapterUpdate(bookId, book.getUpdataChaperTime());
                    if (ChapterDownloadUtils.isChapterDownloaded(bookId, currentChapterNum)) {
                        // A positive total from the intent replaces the stored chapter count
                        // before opening.
                        if (totalSize > 0) {
                            book.setChapterTotalSize(totalSize);
                        }
                        ChapterInfo chapter = new ChapterDao().getChapter(bookId, currentChapterNum);
                        // A negative offset opens from the start with the loading indicator; a
                        // real offset opens without it, since the exact position is known.
                        if (offset < 0) {
                            chapter.setChapterOffset(0);
                        } else {
                            chapter.setChapterOffset(offset);
                            showLoading = false;
                        }
                        openChapter(showLoading, book, chapter);
                    } else {
                        ChapterInfo chapter = new ChapterInfo();
                        chapter.setChapterNum(currentChapterNum);
                        chapter.setChapterId(chapterId);
                        boolean fromStart;
                        // fromStart tells the loader the position is unknown, which is the case
                        // when the offset is negative.
                        if (offset < 0) {
                            chapter.setChapterOffset(0);
                            fromStart = true;
                        } else {
                            chapter.setChapterOffset(offset);
                            fromStart = false;
                        }
                        new UserService().loadChapterText(this, book, chapter, readerMenuView.exitOnBack, true, fromStart, PrefUtil.isFixedPrice(bookId));
                    }
                } else {
                    BookInfo bookInfo = new BookInfo();
                    bookInfo.setBookId(bookId);
                    ChapterInfo chapter = new ChapterInfo();
                    chapter.setChapterNum(currentChapterNum);
                    chapter.setChapterId(chapterId);
                    boolean fromStart;
                    if (offset < 0) {
                        chapter.setChapterOffset(0);
                        fromStart = true;
                    } else {
                        chapter.setChapterOffset(offset);
                        fromStart = false;
                    }
                    new UserService().loadChapterText(this, bookInfo, chapter, readerMenuView.exitOnBack, true, fromStart, PrefUtil.isFixedPrice(bookId));
                }
            } else {
                readerMenuView.showReadFailDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
            readerMenuView.showReadFailDialog();
        }
    }

    /**
     * Saves book id, chapter number, chapter id and an offset for recreation. Type 0 keeps its
     * offset, type -1 saves 0, and any other type saves -1, which restoreFromBundle treats as
     * "open from the start". Settings are persisted as well.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            Log.i("BookActivity", "onSaveInstanceState");
            BookInfo bookInfo = readerSession.getBookInfo();
            if (readerSession.getCurrentPage() != null) {
                ChapterInfo chapter = readerSession.getCurrentPage().getChapterInfo();
                outState.putString(KEY_BOOK_ID, bookInfo.getBookId());
                outState.putInt(KEY_CHAPTER_NUM, chapter.getChapterNum());
                outState.putString(KEY_CHAPTER_ID, chapter.getChapterId());
                if (chapter.getChapterType() == 0) {
                    outState.putInt(KEY_OFFSET, chapter.getChapterOffset());
                } else if (-1 == chapter.getChapterType()) {
                    outState.putInt(KEY_OFFSET, 0);
                } else {
                    outState.putInt(KEY_OFFSET, -1);
                }
            }
            if (settings != null) {
                PrefUtil.saveSettings(settings);
            }
            super.onSaveInstanceState(outState);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores the book and chapter stored in the given bundle.
     */
    private void restoreFromBundle(Bundle b) {
        // Mirrors openBookFromIntent for a saved bundle. If another book was open, its progress is
        // saved first. After opening, lastChapterNum is reset so handleChapterCanRead checks both
        // neighbouring chapters.
        try {
            if (b != null) {
                String bookId = b.getString(KEY_BOOK_ID);
                BookInfo oldBookInfo = readerSession.getBookInfo();
                if (oldBookInfo != null && !oldBookInfo.getBookId().equals(bookId)) {
                    try {
                        // A NullPointerException while saving the old book is swallowed so the new
                        // book still opens.
                        saveBookProgress(false, false, true, false, "");
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
                currentChapterNum = b.getInt(KEY_CHAPTER_NUM);
                String chapterId = b.getString(KEY_CHAPTER_ID);
                int offset = b.getInt(KEY_OFFSET);
                BookInfo book = new BookShelfDao().getBookById(bookId);
                boolean fromStart = false;
                ChapterInfo chapter;
                if (book != null) {
                    if (ChapterDownloadUtils.isChapterDownloaded(bookId, currentChapterNum)) {
                        chapter = new ChapterDao().getChapter(bookId, currentChapterNum);
                        // Offset -1 from onSaveInstanceState means "from the start", and it also
                        // turns on the loading indicator for stored chapters.
                        if (offset < 0) {
                            chapter.setChapterOffset(0);
                            fromStart = true;
                        } else {
                            chapter.setChapterOffset(offset);
                        }
                        openChapter(fromStart, book, chapter);
                    } else {
                        chapter = new ChapterInfo();
                        chapter.setChapterNum(currentChapterNum);
                        chapter.setChapterId(chapterId);
                        boolean loadFromStart;
                        if (offset < 0) {
                            chapter.setChapterOffset(0);
                            loadFromStart = true;
                        } else {
                            chapter.setChapterOffset(offset);
                            loadFromStart = false;
                        }
                        new UserService().loadChapterText(this, book, chapter, readerMenuView.exitOnBack, true, loadFromStart, PrefUtil.isFixedPrice(bookId));
                    }
                } else {
                    book = new BookInfo();
                    book.setBookId(bookId);
                    chapter = new ChapterInfo();
                    chapter.setChapterNum(currentChapterNum);
                    chapter.setChapterId(chapterId);
                    boolean loadFromStart;
                    if (offset < 0) {
                        chapter.setChapterOffset(0);
                        loadFromStart = true;
                    } else {
                        chapter.setChapterOffset(offset);
                        loadFromStart = false;
                    }
                    new UserService().loadChapterText(this, book, chapter, readerMenuView.exitOnBack, true, loadFromStart, PrefUtil.isFixedPrice(bookId));
                }
                lastChapterNum = -1L;
                // Uses the session's chapter total, which may still belong to the previously
                // loaded book if the new one is loading asynchronously.
                handleChapterCanRead(book, chapter, readerSession.getBookInfo().getChapterTotalSize(), true);
            } else {
                readerMenuView.showReadFailDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
            readerMenuView.showReadFailDialog();
        }
    }

    /**
     * Shows the opening toast by default; handleChapterResponse uses openChapterInternal directly
     * to suppress it when a chapter advert is shown.
     */
    public void openChapter(boolean showLoading, BookInfo book, ChapterInfo chapter) {
        openChapterInternal(showLoading, book, chapter, true);
    }

    public void openChapterInternal(final boolean showLoading, final BookInfo book, final ChapterInfo chapter, final boolean showToast) {
        // A second request while one is loading is dropped, not queued.
        if (chapterLoading) {
            return;
        }
        chapterLoading = true;
        currentChapter = chapter;
        try {
            if (showToast) {
                AppUtils.showLoadingDialogDefault(this, getString(R.string.book_activity_opening));
            }
            postOutOfDateView(false);
            // Types 2 and 3 do not load text here; they go through the order callback paths and
            // return at once.
            if (chapter.getChapterType() == 2) {
                openChapterFromLoad(book, chapter);
                AppUtils.dismissLoadingDialog();
                return;
            }
            if (chapter.getChapterType() == 3) {
                openChapterForFlip(book, chapter);
                AppUtils.dismissLoadingDialog();
                return;
            }
            // A free chapter of a book not downloaded serially also gets a readability check. The
            // readability callback and the load callback can finish in either order, and the
            // second one does the final work. If the check returns first it clears
            // freeChapterChecking, and the load callback then finishes. If the load returns first
            // it sees freeChapterChecking set and leaves the finishing to the check, which then
            // sees chapterLoading cleared.
            if (!book.getSerialDownloadFlag() && chapter.getIsFree() == 1) {
                freeChapterChecking = true;
                new UserService().loadChapterReadable(this, book, chapter, uiHandler, new CallBackInterface() {
                    @Override
                    public Object callBack(Object obj) {
                        freeChapterChecking = false;
                        // With a server answer, canRead 1 keeps the chapter. Without one, a free
                        // chapter stays readable only while its freeEndTime is still in the
                        // future.
                        if (obj != null) {
                            if (((ChapterCanRead) obj).getCanRead() == 1) {
                                chapter.setDelete(false);
                            } else {
                                chapter.setDelete(true);
                            }
                        } else if (chapter.getIsFree() != 1) {
                            chapter.setDelete(false);
                        } else {
                            ApplicationData.instance.getUserManager().getUserInfo();
                            if (chapter.getIsFree() == 1 && chapter.getFreeEndTime() > System.currentTimeMillis()) {
                                chapter.setDelete(false);
                            } else {
                                chapter.setDelete(true);
                            }
                        }
                        // While the text is still loading, the load callback finishes the work
                        // instead.
                        if (!chapterLoading) {
                            try {
                                refreshPage(false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (chapter.isDelete()) {
                                updateOutOfDateState(true);
                            } else {
                                refreshChapterView();
                                updateOutOfDateState(false);
                                if (!isFlipPageMode() && readingFinished) {
                                    readingFinished = false;
                                    speakCurrentPage();
                                }
                            }
                            AppUtils.dismissLoadingDialog();
                            startPreload();
                        }
                        return obj;
                    }
                });
            } else {
                updateOutOfDateState(false);
            }
            CallBackInterface callBack = new CallBackInterface() {
                @Override
                public Object callBack(Object obj) {
                    // The load callback may arrive off the main thread, so all view work is posted
                    // to the UI thread. A null obj means success; any non-null value is treated as
                    // a load failure.
                    BookActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The readable chapter is also requested for reading, and any book
                            // details that come back are merged through syncBookInfo. Adverts are
                            // set up before the page is drawn.
                            loadChapterWithCallback(book, chapter);
                            initAdverts();
                            chapterLoading = false;
                            if (obj == null) {
                                try {
                                    getMenuView().dismissChapterJumpDialog();
                                    readerMenuView.exitOnBack = false;
                                    chapterLoaded = true;
                                    if (!isFlipPageMode()) {
                                        refreshPage(false);
                                        try {
                                            int chapterNum = getReaderSession().getCurrentPage().getChapterInfo().getChapterNum();
                                            // The cover, chapter 0, is reported with showAdvert
                                            // false; a failure here does not abort the opening.
                                            onScreenAdvertChanged(chapterNum, chapterNum != 0);
                                        } catch (Exception e) {
                                        }
                                    }
                                    // If the readability check has already returned, this callback
                                    // finishes: out-of-date view or red packet check, resuming
                                    // speech if it had run to the end, then preloading.
                                    if (!freeChapterChecking) {
                                        if (chapter.isDelete()) {
                                            updateOutOfDateState(true);
                                        } else {
                                            refreshChapterView();
                                            updateOutOfDateState(false);
                                            if (!isFlipPageMode() && readingFinished) {
                                                readingFinished = false;
                                                speakCurrentPage();
                                            }
                                        }
                                        AppUtils.dismissLoadingDialog();
                                        startPreload();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    AppUtils.dismissLoadingDialog();
                                    chapterLoaded = false;
                                    readerMenuView.showChapterLoadError(showLoading, book, chapter);
                                }
                            } else {
                                chapterLoaded = false;
                                if (obj instanceof ReaderException) {
                                } else if (obj instanceof ReaderDetailException) {
                                }
                                AppUtils.dismissLoadingDialog();
                                readerMenuView.showChapterLoadError(showLoading, book, chapter);
                            }
                            Runnable task = this;
                            // The shelf addition is handed to addDisposable as an Observable.
                            addDisposable(Observable.create((io.reactivex.ObservableOnSubscribe<Object>) emitter -> {
                                addToBookShelf(book);
                            }));
                        }

                        // puts the opened book at the top of the reading list when it is not on the shelf
                        private void addToBookShelf(BookInfo bookInfo) {
                            try {
                                // The book goes to position 0 and every position is renumbered;
                                // with shelf [A, B] and new book C the result is C=0, A=1, B=2.
                                if (chapterLoaded && !isBookOnShelf()) {
                                    BookShelfDao bookShelfDao = new BookShelfDao();
                                    List<BookInfo> bookArrayList = bookShelfDao.getBooksByPosition();
                                    if (bookArrayList == null) {
                                        bookArrayList = new ArrayList<>();
                                    }
                                    if (!bookArrayList.contains(bookInfo)) {
                                        bookArrayList.add(0, bookInfo);
                                    }
                                    for (int i = 0; i < bookArrayList.size(); i++) {
                                        bookArrayList.get(i).setPosition(i);
                                    }
                                    bookShelfDao.saveBooks(bookArrayList, true);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    return null;
                }
            };
            // The type is read before loading so a move from a type 2 chapter to a type 0 chapter
            // can be tracked afterwards.
            int oldType = readerSession.getCurrentChapter().getChapterType();
            // Scroll mode loads through UpAndDownView; page mode, and scroll mode before its view
            // exists, go through ReaderSession.
            if (isFlipPageMode() && upAndDownView != null) {
                upAndDownView.loadBook(book, chapter, showLoading, callBack);
            } else {
                readerSession.loadChapter(book, chapter, showLoading, callBack);
                try {
                    int currentType = chapter.getChapterType();
                    if (oldType == 2 && currentType == 0) {
                        EventTracker.track("read_bid_chapterid",
                                StatisticsParams.instance.build(readerSession.getBookInfo().getBookId(), readerSession.getCurrentChapter().getChapterId()));
                    }
                } catch (Exception e) {
                    Logger.infoMessage("跨章节打点错误");
                }
            }
        } catch (Exception e) {
            // Any exception resets chapterLoading so later openings are not blocked forever.
            e.printStackTrace();
            chapterLoaded = false;
            AppUtils.dismissLoadingDialog();
            readerMenuView.showChapterLoadError(showLoading, book, chapter);
            chapterLoading = false;
        }
    }

    /**
     * Runs only once a chapter has loaded. The server's next-may-get value updates
     * nextRedPaperCountdown, and a non-zero packet id shows the red paper dialog. The dialog's
     * pictures come from a Gson-decoded "red_paper_bitmap" preference, or null when that is empty.
     */
    private void requestRedPaper() {
        if (chapterLoaded) {
            new ApiRequest().init((BaseBeen) null).createService(RedPaperService.class).getReadRedPaper()
                    .enqueue(new ApiCallback<ReadRedPaperGet>() {
                @Override
                public void onSuccess(RetrofitResult<ReadRedPaperGet> result) {
                    if (result.getData() == null) {
                        return;
                    }
                    nextRedPaperCountdown = result.getData().getNextMayBeCanGet();
                    if (result.getData().getPacketid() != 0L) {
                        EventTracker.track("reader_luckymoney_getdown");
                    }
                    if (readerMenuView != null && result.getData().getPacketid() != 0L) {
                        Gson gson = new Gson();
                        String redPaperBitmapCache = PrefUtil.getString("red_paper_bitmap");
                        RedPaperBitmapModel model = !TextUtils.isEmpty(redPaperBitmapCache)
                                ? gson.fromJson(redPaperBitmapCache, RedPaperBitmapModel.class) : null;
                        readerMenuView.showRedPaperDialog(BookActivity.this, result.getData().getPacketid(), model);
                    }
                }

                @Override
                public void onError(Throwable throwable, Response<RetrofitResult<ReadRedPaperGet>> response) {
                }
            });
        }
    }

    /**
     * -1 asks checkChapterRedPaper to use the chapter of the current page.
     */
    public void refreshChapterView() {
        checkChapterRedPaper(-1);
    }

    @Override
    public void checkChapterRedPaper(int chapterNum) {
        synchronized (this) {
            if (chapterNum == lastRedPaperChapter || AppUtils.isListEmpty(redPacketIndexes)) {
                return;
            }
            ChapterInfo chapInfo = readerSession.getCurrentPage().getChapterInfo();
            // Type 2 and type 3 chapters never get red packets.
            if (chapInfo == null || chapInfo.getChapterType() == 2 || chapInfo.getChapterType() == 3) {
                return;
            }
            if (chapterNum == -1) {
                chapterNum = readerSession.getCurrentPage().getChapterInfo().getChapterNum();
            }
            if (chapterNum != lastRedPaperChapter) {
                // The chapter is recorded as checked only after the index list has loaded, so an
                // early call does not block the later real check.
                if (redPaperLoaded) {
                    lastRedPaperChapter = chapterNum;
                }
                // Each index for this chapter is looked at: valid entries request the chapter's
                // red paper from the server, and invalid ones are removed from the list.
                Iterator<RedPacketsIndexModel> iterator = redPacketIndexes.iterator();
                while (iterator.hasNext()) {
                    RedPacketsIndexModel packetsIndexModel = iterator.next();
                    if (packetsIndexModel.getChapterNum() == chapterNum) {
                        if (packetsIndexModel.isValid()) {
                            new ApiRequest().init((BaseBeen) null).createService(RedPaperService.class)
                                    .getChapterRedPaper(readerSession.getBookInfo().getBookId(), chapterNum)
                                    .enqueue(new ApiCallback<ReadRedPaperGet>() {
                                @Override
                                public void onSuccess(RetrofitResult<ReadRedPaperGet> result) {
                                    if (result.getData() == null) {
                                        return;
                                    }
                                    if (readerMenuView != null && result.getData().getPacketid() != 0L) {
                                        readerMenuView.showRedPaperDialogWithType(BookActivity.this, result.getData().getPacketid(),
                                                redPaperBitmapDao.findByBookId(readerSession.getCurrentChapter().getBookID()), 1);
                                    }
                                }

                                @Override
                                public void onError(Throwable throwable, Response<RetrofitResult<ReadRedPaperGet>> response) {
                                }
                            });
                            continue;
                        }
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * False also when the view does not exist yet.
     */
    public boolean isOutOfDateHidden() {
        return outOfDateView != null && outOfDateView.getVisibility() != View.VISIBLE;
    }

    /**
     * True while the scroll view runs automatic scrolling.
     */
    public boolean isChapterFlipping() {
        return upAndDownView != null && upAndDownView.isRunning();
    }

    /**
     * The overlay may be removed from a non-UI caller, so removal is posted to the UI thread.
     */
    public void removeOverlay() {
        if (overlayView != null) {
            BookActivity activity = this;
            runOnUiThread(() -> activity.removeOverlayView());
        }
    }

    private void removeOverlayView() {
        if (overlayView != null) {
            contentContainer.removeView(overlayView);
            overlayView = null;
        }
    }

    /**
     * Full screen is applied only when the out-of-date view is hidden and automatic scrolling is
     * not running.
     */
    public void refreshStatusBar() {
        if (isOutOfDateHidden() && !isChapterFlipping()) {
            AppUtils.setActivityFullscreen(this, settings.isStatebar());
        }
    }

    /**
     * Restarts read-time tracking and the screen-on time, and resumes the page view and adverts.
     * Speech order state is rechecked unless this resume follows onNewIntent, which opens its own
     * chapter.
     */
    @Override
    protected void onResume() {
        refreshStatusBar();
        ReadTimeTracker.INSTANCE.start(1);
        EventBus.getDefault().post("event_share_closspd");
        if (settings != null) {
            setKeepScreenOnTime(settings.getKeepScreenOnTime() * 60 * 1000);
        }
        if (bookView != null) {
            bookView.onResume();
        }
        if (!newIntentReceived) {
            onSpeechIntentResume();
        }
        newIntentReceived = false;
        resumeHandled = false;
        // Adverts resume only for the active style: the screen advert in style 1 and the banner in
        // style 2; chapter adverts always.
        if (isAdvertEnabled()) {
            if (screenAdvertView != null && isScreenAdvertStyle()) {
                screenAdvertView.onResume();
            }
            if (bottomAdvertView != null && isBottomAdvertMode()) {
                bottomAdvertView.resume();
            }
            if (chapterAdvertView != null) {
                chapterAdvertView.resume();
            }
        }
        inBackground = false;
        super.onResume();
    }

    /**
     * Pauses tracking, hides the menu and saves progress. A shelf book is saved unless leaveBook
     * already did it. A book not on the shelf is saved only when the menu's exitFlag is set.
     */
    @Override
    protected void onPause() {
        ReadTimeTracker.INSTANCE.pause(ttsPlayer != null && ttsPlayer.isStopped());
        inBackground = true;
        readerMenuView.hideMenu(false);
        try {
            if (bookView != null) {
                bookView.onPause();
            }
            if (isBookOnShelf()) {
                if (!leavingByBack) {
                    bookInfoDao.saveProgress(readerSession);
                    saveBookProgress(false, false, false, false, "");
                }
            } else if (readerMenuView.exitFlag) {
                bookInfoDao.saveProgress(readerSession);
                saveBookProgress(false, false, false, false, "");
            }
            if (isAdvertEnabled() && bottomAdvertView != null && isBottomAdvertMode()) {
                bottomAdvertView.onPause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Writes back the system timeout captured in onCreate, undoing the reader's own screen-on
        // time.
        setKeepScreenOnTime(screenOffTimeout);
        super.onStop();
    }

    /**
     * Stops speech and saves progress when a chapter had loaded, then unregisters the receiver,
     * observers and listeners and releases timers, the wake lock, the views, the speech engine and
     * all advert objects.
     */
    @Override
    protected void onDestroy() {
        ReadTimeTracker.INSTANCE.stop();
        stopSpeech(true);
        if (chapterLoaded) {
            bookInfoDao.saveProgress(readerSession);
            EventBus.getDefault().post("event_refresh_readhistory");
        }
        directoryList = null;
        if (systemEventReceiver != null) {
            unregisterReceiver(systemEventReceiver);
        }
        if (settings != null) {
            PrefUtil.saveSettings(settings);
        }
        AppUtils.dismissLoadingDialog();
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        try {
            if (wakeLock != null) {
                wakeLock.release();
            }
            if (bookView != null) {
                if (AppUtils.isApiAtLeast16()) {
                    bookView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                }
                bookView.recycleAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (upAndDownView != null) {
            upAndDownView.onDestroy();
            upAndDownView = null;
        }
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // The static instance is cleared only when this activity is really finishing, not when it
        // is destroyed for recreation.
        if (instance != null && instance.isFinishing()) {
            instance = null;
        }
        if (brightnessObserver != null) {
            getContentResolver().unregisterContentObserver(brightnessObserver);
        }
        if (ttsPlayer != null) {
            ttsPlayer.destroy();
        }
        if (userService != null) {
            userService.cancelFreeChapterLoad();
        }
        // Pending posts such as out-of-date updates are dropped so they do not touch destroyed
        // views.
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            loadDisposable.dispose();
        }
        if (directoryLoader != null) {
            directoryLoader.dispose();
        }
        if (advertBinder != null) {
            advertBinder.release();
        }
        if (bottomAdvertObserver != null) {
            bottomAdvertObserver.unRegisterAdvertObserver();
        }
        if (chapterAdvertObserver != null) {
            chapterAdvertObserver.unRegisterAdvertObserver();
        }
        if (screenAdvertListener != null) {
            screenAdvertListener.release();
        }
        if (bottomAdvertView != null) {
            bookAdvertLayout.removeView(bottomAdvertView);
            bottomAdvertView.onDestroy();
        }
        if (screenAdvert != null) {
            bookAdvertLayout.removeView(screenAdvert);
            screenAdvert.releaseAds();
        }
        if (chapterAdvertView != null) {
            bookAdvertLayout.removeView(chapterAdvertView);
            chapterAdvertView.onDestroy();
        }
        if (screenAdvertView != null) {
            screenAdvertView.onDestroy();
        }
        if (readerMenuView != null) {
            readerMenuView.cancelMenuMessages();
        }
        PrefUtil.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
        ActivityRecycler.release(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(String event) {
        if (TextUtils.equals("event_recharge_finish_h5", event)) {
            if (isFlipPageMode()) {
                if (upAndDownView != null) {
                    upAndDownView.onResume();
                }
            } else if (bookView != null) {
                bookView.reloadCurrentChapter();
            }
        } else if (TextUtils.equals("event_book_order_reload", event)) {
            onSpeechIntentResume();
        } else if (TextUtils.equals("gone_book_ad", event)) {
            clearAdverts();
        }
    }

    /**
     * BookShelfManager reports an index, with -1 meaning absent; missing session data or an
     * exception also counts as absent.
     */
    public boolean isBookOnShelf() {
        int indexOfBook;
        try {
            BookInfo bookInfo = readerSession.getBookInfo();
            indexOfBook = bookInfo != null ? BookShelfManager.getInstance().containsBook(bookInfo.getBookId()) : -1;
        } catch (Exception e) {
            e.printStackTrace();
            indexOfBook = -1;
        }
        return indexOfBook != -1;
    }

    @Override
    public void setKeepScreenOnTime(int timeInMillis) {
        try {
            Log.d("keepScreenOnTime", "" + timeInMillis);
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
            if (timeInMillis != 0) {
                Settings.System.putInt(getContentResolver(), "screen_off_timeout", timeInMillis);
            } else {
                // 0 means the screen must stay on
                wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "bookapp");
                wakeLock.acquire();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a chapter from a bundle while the reader is running. For the same book the session's
     * BookInfo is reused. For another book the banner is hidden first, and an unknown book also
     * gets its directory requested. Offsets are used as given, with no negative-offset handling.
     */
    public void reopenFromBundle(Bundle b) {
        if (b != null) {
            try {
                clearAdverts();
                String bookId = b.getString(KEY_BOOK_ID);
                int chapterNum = b.getInt(KEY_CHAPTER_NUM);
                String chapterId = b.getString(KEY_CHAPTER_ID);
                int offset = b.getInt(KEY_OFFSET);
                int totalSize = b.getInt(KEY_CHAPTER_TOTAL_SIZE);
                BookInfo oldBookInfo = readerSession.getBookInfo();
                if (oldBookInfo != null && bookId.equals(oldBookInfo.getBookId())) {
                    if (ChapterDownloadUtils.isChapterDownloaded(bookId, chapterNum)) {
                        ChapterInfo chapter = new ChapterDao().getChapter(bookId, chapterNum);
                        chapter.setChapterOffset(offset);
                        openChapter(false, oldBookInfo, chapter);
                    } else {
                        ChapterInfo chapter = new ChapterInfo();
                        chapter.setChapterNum(chapterNum);
                        chapter.setChapterId(chapterId);
                        chapter.setChapterOffset(offset);
                        new UserService().loadChapterText(this, oldBookInfo, chapter, readerMenuView.exitOnBack, true, false, PrefUtil.isFixedPrice(bookId));
                    }
                } else {
                    setBottomAdvertVisible(false);
                    BookInfo book = new BookShelfDao().getBookById(bookId);
                    if (book != null) {
                        if (ChapterDownloadUtils.isChapterDownloaded(bookId, chapterNum)) {
                            if (totalSize > 0) {
                                book.setChapterTotalSize(totalSize);
                            }
                            ChapterInfo chapter = new ChapterDao().getChapter(bookId, chapterNum);
                            chapter.setChapterOffset(offset);
                            openChapter(false, book, chapter);
                        } else {
                            ChapterInfo chapter = new ChapterInfo();
                            chapter.setChapterNum(chapterNum);
                            chapter.setChapterId(chapterId);
                            chapter.setChapterOffset(offset);
                            new UserService().loadChapterText(this, book, chapter, readerMenuView.exitOnBack, true, false, PrefUtil.isFixedPrice(bookId));
                        }
                    } else {
                        BookInfo bookInfo = new BookInfo();
                        bookInfo.setBookId(bookId);
                        ChapterInfo chapter = new ChapterInfo();
                        chapter.setChapterNum(chapterNum);
                        chapter.setChapterId(chapterId);
                        chapter.setChapterOffset(offset);
                        new UserService().loadBookDirectoryWithAd(this, false, bookId, true, null, directoryLoader);
                        new UserService().loadChapterText(this, bookInfo, chapter, readerMenuView.exitOnBack, true, false, PrefUtil.isFixedPrice(bookId));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                readerMenuView.showReadFailDialog();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // An open reading guide consumes the key first. Then the scroll list gets the key in
        // scroll mode, and the page view last.
        if (readerMenuView.dismissReadGuide()) {
            return true;
        }
        if (isFlipPageMode() && upAndDownView.getListView().onKeyDown(keyCode, event)) {
            return true;
        }
        return bookView.onKeyEvent(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key-up has no guide check; the scroll list gets it in scroll mode, otherwise the page
        // view does.
        if (isFlipPageMode() && upAndDownView.getListView().onKeyUp(keyCode, event)) {
            return true;
        }
        return bookView.onKeyEvent(keyCode, event);
    }

    /** Saves the reading progress of the current book. */
    public void saveBookProgress(boolean showToast, boolean alertSuccess, boolean saveBook, boolean isNow, String bookId) {
        // Writes the current position to the shelf record. Type 2 and type 3 pages are never
        // saved. The cover is saved with empty line text and offset 0. The first line's text is
        // used as the line text, with the page's chapter offset.
        try {
            ChapterPage2 currentPage = readerSession.getCurrentPage();
            if (currentPage.getChapterInfo() == null || currentPage.getChapterInfo().getChapterType() == 2
                || currentPage.getChapterInfo().getChapterType() == 3) {
                return;
            }
            // With isNow, the book is added to the shelf before saving when it is not there yet.
            if (isNow && currentPage == null && !isBookOnShelf()) {
                new UserService().addBookToShelf(this, bookId, false, null);
            }
            if (currentPage != null) {
                if (currentPage.getChapterInfo().getChapterNum() == 0) {
                    updateBookRecord(showToast, alertSuccess, saveBook, "", 0, new BookShelfDao(), readerSession.getBookInfo(), ChapterInfo.getBookCover());
                    return;
                }
                String sentenceId = currentPage.getLine(0).toString();
                int chapterOffset = currentPage.getChapterInfo().getChapterOffset();
                if (sentenceId != null && chapterOffset != -1) {
                    BookShelfDao bookShelfDB = new BookShelfDao();
                    BookInfo savedBook = new BookInfo(readerSession.getBookInfo());
                    ChapterInfo chapter = new ChapterInfo(currentPage.getChapterInfo());
                    // Type -1 and type 1 pages save the chapter as stored in the database, with a
                    // fixed continuation text. Type -1 uses offset 0 and type 1 uses -1, so the
                    // chapter reopens from its start. When the chapter is not stored, nothing is
                    // saved.
                    if (-1 == chapter.getChapterType()) {
                        chapter = new ChapterDao().getChapter(savedBook.getBookId(), chapter.getChapterNum());
                        if (chapter == null) {
                            return;
                        }
                        sentenceId = "继续阅读精彩内容";
                        chapterOffset = 0;
                    } else if (1 == chapter.getChapterType()) {
                        chapter = new ChapterDao().getChapter(savedBook.getBookId(), chapter.getChapterNum());
                        if (chapter == null) {
                            return;
                        }
                        sentenceId = "继续阅读精彩内容";
                        chapterOffset = -1;
                    }
                    updateBookRecord(showToast, alertSuccess, saveBook, sentenceId, chapterOffset, bookShelfDB, savedBook, chapter);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first two parameters receive showToast and alertSuccess from saveBookProgress; the
     * success toast appears only when both are true. The download fields are copied from the
     * stored record so that saving the reading position does not overwrite them.
     */
    private void updateBookRecord(boolean inUserServer, boolean isNow, boolean saveBook, String sentenceId, int chapterOffset,
        BookShelfDao bookShelfDao, BookInfo bookInfo, ChapterInfo chapter) {
        BookInfo tmp = bookShelfDao.getBookById(bookInfo.getBookId());
        if (tmp != null) {
            bookInfo.setBookDownloadUrl(tmp.getBookDownloadUrl());
            bookInfo.setBookDownloadSize(tmp.getBookDownloadSize());
            bookInfo.setDownloadFinishFlag(tmp.getDownloadFinishFlag());
            bookInfo.setSerialDownloadFlag(tmp.getSerialDownloadFlag());
            bookInfo.setBookDownloadPercent(tmp.getBookDownloadPercent());
        }
        bookInfo.setLineText(sentenceId);
        chapter.setChapterOffset(chapterOffset);
        bookInfo.setTimeStamp(AppUtils.getNowSeconds());
        bookInfo.setChapterInfo(chapter);
        // With saveBook, the record is moved to the top of the shelf; otherwise it is saved in
        // place.
        if (saveBook) {
            BookShelfManager.getInstance().moveBookToTop(bookInfo);
        } else {
            List<BookInfo> bookList = new ArrayList<>();
            bookList.add(bookInfo);
            bookShelfDao.saveBooks(bookList, true);
        }
        if (inUserServer && isNow) {
            AppUtils.showToast("《" + bookInfo.getBookName() + "》" + getString(R.string.book_shelf_add_success), false);
        }
    }

    @Override
    public void onClickBack(View v) {
        leaveBook();
    }

    public void leaveBook() {
        try {
            // Set before finish so the onPause that follows does not save again.
            leavingByBack = true;
            // keep the record when the book is saved to the shelf, otherwise remove it
            if (readerMenuView.exitFlag) {
                // Both branches save with saveBook, so the book moves to the top. The success
                // toast appears only for a book that was not on the shelf.
                if (isBookOnShelf()) {
                    saveBookProgress(true, false, true, false, "");
                } else {
                    saveBookProgress(true, true, true, false, "");
                }
            } else if (readerSession != null) {
                BookInfo book = readerSession.getBookInfo();
                if (book != null) {
                    BookShelfDao dao = new BookShelfDao();
                    List<BookInfo> bookList = dao.getAllBooks();
                    if (bookList != null && bookList.size() > 0 && bookList.contains(book)) {
                        ChapterDownloadUtils.deleteBookFiles(book.getBookId());
                        bookList.remove(book);
                        for (int i = 0; i < bookList.size(); i++) {
                            bookList.get(i).setPosition(i);
                        }
                        dao.saveBooks(bookList, true);
                    }
                }
            }
            ApplicationData.fullScreen = false;
            if (bookView != null) {
                bookView.recycleAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            finish();
        }
    }

    /**
     * Saves and applies the changed settings.
     */
    public void applySettingChange() {
        // The settings are saved before applySettings reloads them, because applySettings reads
        // from preferences. The redraw waits 200 ms when screen adverts are active.
        PrefUtil.saveSettings(settings);
        applySettings();
        int refreshDelay = isAdvertEnabled() && isScreenAdvertStyle() ? 200 : 0;
        BookActivity activity = this;
        bookView.postDelayed(() -> activity.refreshBookView(), refreshDelay);
        AppUtils.showToast(getString(R.string.menu_book_setting_change_successful), false);
    }

    /**
     * A failed redraw is only logged.
     */
    private void refreshBookView() {
        try {
            bookView.drawPages(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends a bookmark pull: with fromMenu (the pull passed its threshold) the bookmark of the
     * current page is toggled; the pull view is closed either way.
     */
    public void handleBookmarkClick(boolean fromMenu) {
        if (fromMenu) {
            bookView.prepareMenuHide();
            if (readerSession.getCurrentPage().hasBookmark()) {
                EventTracker.track("reader_menu_PullDeletelBookmark");
                readerSession.toggleBookmark(true);
                bookmarkToggled = false;
            } else {
                EventTracker.track("reader_menu_pulladdbookmark");
                readerSession.toggleBookmark(false);
                bookmarkToggled = false;
            }
            refreshPage(false);
            bookView.dismissMenuDelayed();
        } else {
            bookView.prepareMenuHide();
            bookView.dismissMenuDelayed();
            bookmarkToggled = false;
        }
    }

    /**
     * The directory screen gets the book, the current chapter and a theme number. Night mode sends
     * 6, and day themes of 6 or more are sent as 0; for example, theme 7 becomes 0 and theme 3
     * stays 3.
     */
    public void openChapterList() {
        Bundle bundle = new Bundle();
        bundle.putString("bookName", readerSession.getBookInfo().getBookName());
        bundle.putString("bookId", readerSession.getBookInfo().getBookId());
        if (readerSession.getCurrentPage() != null) {
            try {
                bundle.putInt("chapterNum", readerSession.getCurrentPage().getChapterInfo().getChapterNum());
                bundle.putString("chapterName", readerSession.getCurrentPage().getChapterInfo().getChapterName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        int theme = 6;
        if (!settings.isNightMode()) {
            int settingTheme = settings.getTheme();
            theme = settingTheme >= 6 ? 0 : settingTheme;
        }
        bundle.putInt("themeNum", theme);
        bundle.putBoolean("isFromBookActivity", true);
        Intent intent = new Intent(this, MyDirMarkActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    public void openChapterByNum(int chapterNum, String chapterId, int offset, boolean showLoading, boolean showToast) {
        // Chapter 0 opens the cover. Negative numbers only show the "first page" toast.
        if (chapterNum < 1) {
            if (chapterNum == 0) {
                openChapter(showToast, readerSession.getBookInfo(), ChapterInfo.getBookCover());
                return;
            }
            AppUtils.showToast(getString(R.string.book_activity_first_page), false);
            return;
        }
        BookInfo bookInfo = readerSession.getBookInfo();
        if (bookInfo == null) {
            Logger.error("Book info is null, this is illegal operation, so return.");
            return;
        }
        // A stored chapter opens locally. Otherwise the modern page view shows a placeholder while
        // UserService fetches the text, and the chapter carries the page view's pending flip flag.
        if (ChapterDownloadUtils.isChapterDownloaded(bookInfo.getBookId(), chapterNum)) {
            openChapter(showToast, bookInfo, new ChapterDao().getChapter(bookInfo.getBookId(), chapterNum));
        } else {
            if (bookView != null && bookView instanceof PageViewModern) {
                ((PageViewModern) bookView).showChapterPlaceholder(chapterNum);
            }
            ChapterInfo chapter = new ChapterInfo();
            chapter.setChapterNum(chapterNum);
            chapter.setChapterId(chapterId);
            chapter.setFlipAdvert(bookView.isFlipPending);
            new UserService().loadChapterText(this, bookInfo, chapter, readerMenuView.exitOnBack, showLoading, showToast, PrefUtil.isFixedPrice(bookInfo.getBookId()));
        }
    }

    /**
     * Routes a chapter text response by status. A null response info goes to the flip path. 100
     * opens the chapter; 140 shows the chapter-change dialog; 149 goes through the order path
     * after stopping foreground speech. 120 deletes the book's files and rows and reloads the last
     * chapter; 121 opens the book-end screen unless speaking, in which case speech just stops. 104
     * and 188 show the offline view and exit confirmation, and any other status is ignored.
     */
    public void handleChapterResponse(TextResponseInfo info, boolean fromMenuChapter) {
        ResponseInfo reqInfo = info.getResponseInfo();
        if (reqInfo == null) {
            openChapterForFlip(info.getBookInfo(), info.getChapterInfo());
            return;
        }
        int status = reqInfo.getStatus();
        if (status != 100) {
            if (status != 104) {
                if (status == 140) {
                    readerMenuView.showChapterChangeDialog(reqInfo.getMessage(), info.getBookInfo(), info.getChapterInfo(), textInfo.getIsNextChapter(),
                            textInfo.getComposeDir());
                    return;
                }
                if (status == 149) {
                    if (!inBackground && isSpeaking()) {
                        stopSpeech(true);
                    }
                    openChapterFromLoad(info.getBookInfo(), info.getChapterInfo());
                    return;
                }
                if (status != 188) {
                    switch (status) {
                        case 120:
                            try {
                                FileUtil.deleteFile(AppPaths.sdRoot + AppPaths.bookDir + info.getBookInfo().getBookId());
                                FileUtil.deleteFile(AppPaths.dataRoot + AppPaths.bookDir + info.getBookInfo().getBookId());
                                new ChapterDao().deleteBook(info.getBookInfo().getBookId());
                                ChapterInfo chapInfo = new ChapterInfo();
                                chapInfo.setChapterNum(info.getBookInfo().getChapterTotalSize());
                                new UserService().loadChapterText(this, info.getBookInfo(), chapInfo, readerMenuView.exitOnBack, true, textInfo.getComposeDir(),
                                        PrefUtil.isFixedPrice(readerSession.getBookInfo().getBookId()));
                                return;
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                return;
                            }
                        case 121:
                            if (isSpeaking()) {
                                stopSpeech(true);
                                return;
                            }
                            openBookEndInfo(info);
                            EventBus.getDefault().post("event_upanddown_cancleauto");
                            return;
                        default:
                            return;
                    }
                }
            }
            EventBus.getDefault().post("event_upanddown_cancleauto");
            showOfflineView();
            readerMenuView.showExitConfirm();
        } else {
            // A chapter advert is shown when the chapter was chosen from the menu and
            // hasNextChapter allows one at this distance; the opening toast is then suppressed.
            boolean showAdvert = fromMenuChapter && hasNextChapter(info.getChapterInfo().getChapterNum());
            if (showAdvert) {
                onChapterChange(info.getChapterInfo().getChapterName(), info.getChapterInfo().getChapterNum());
            }
            openChapterInternal(textInfo.getComposeDir(), info.getBookInfo(), info.getChapterInfo(), !showAdvert);
        }
    }

    /**
     * Opening path for type 2 chapters and status 149 responses. The current book's progress is
     * saved first, and loading finishes in bookOrderCallback. A pending flip is marked during an
     * auto-flip switch, but loading still proceeds.
     */
    private void openChapterFromLoad(BookInfo book, ChapterInfo chapter) {
        updateOutOfDateState(false);
        bookOrderCallback.setChapterInfo(chapter);
        if (readerSession.getBookInfo() != null) {
            saveBookProgress(false, false, true, false, readerSession.getBookInfo().getBookId());
        }
        if (isFlipPageMode()) {
            if (flipModeSwitching) {
                upAndDownView.getListView().setPendingFlip(true);
            }
            if (upAndDownView != null) {
                upAndDownView.loadBook(book, chapter, false, bookOrderCallback);
            } else {
                readerSession.loadChapter(book, chapter, false, bookOrderCallback);
            }
        } else {
            readerSession.loadChapter(book, chapter, false, bookOrderCallback);
        }
    }

    /**
     * Like openChapterFromLoad, except that during an auto-flip mode switch it only marks the flip
     * as pending and does not load.
     */
    private void openChapterForFlip(BookInfo book, ChapterInfo chapter) {
        updateOutOfDateState(false);
        bookOrderCallback.setChapterInfo(chapter);
        if (readerSession.getBookInfo() != null) {
            saveBookProgress(false, false, true, false, readerSession.getBookInfo().getBookId());
        }
        if (isFlipPageMode()) {
            if (flipModeSwitching) {
                upAndDownView.getListView().setPendingFlip(true);
                return;
            }
            upAndDownView.loadBook(book, chapter, false, bookOrderCallback);
        } else {
            readerSession.loadChapter(book, chapter, false, bookOrderCallback);
        }
    }

    /**
     * Passes the end-of-book info and the current book to BookEndInfoActivity. currentChapter is
     * the chapter last given to openChapterInternal.
     */
    private void openBookEndInfo(TextResponseInfo info) {
        Intent intent = new Intent(this, BookEndInfoActivity.class);
        intent.putExtra("bookEndInfo", info.getBookEndInfo());
        intent.putExtra("bookId", readerSession.getBookInfo().getBookId());
        intent.putExtra("bookCover", readerSession.getBookInfo().getBookCoverPicUrl());
        intent.putExtra("chapterId", currentChapter.getChapterId());
        intent.putExtra("bookName", readerSession.getBookInfo().getBookName());
        startActivity(intent);
    }

    /**
     * Logged-out users go through the login check first; the browser opens in the callback either
     * way. The second argument is 2 or 0 depending on exitOnBack.
     */
    public void openUrl(final String url) {
        if (ApplicationData.instance.getUserManager().isLoggedIn()) {
            openPopBrowser(url, readerMenuView.exitOnBack ? 2 : 0);
        } else {
            new UserService().checkLoginState(this, new LoginCallback() {
                @Override
                public void onResult(Object obj) {
                    openPopBrowser(url, readerMenuView.exitOnBack ? 2 : 0);
                }
            });
        }
    }

    /**
     * preloadingChapters keeps a single preload chain running; it is cleared when the chain ends
     * or fails.
     */
    public void startPreload() {
        try {
            if (!preloadingChapters) {
                preloadingChapters = true;
                BookActivity activity = this;
                addDisposable(Observable.create((io.reactivex.ObservableOnSubscribe<Object>) emitter -> {
                    activity.runPreload(emitter);
                }));
            }
        } catch (Exception e) {
            e.printStackTrace();
            preloadingChapters = false;
        }
    }

    private void runPreload(ObservableEmitter emitter) throws Exception {
        preloadNextChapter((BookInfo) null);
    }

    /** Downloads the next chapters that are not stored yet, one after another. */
    public void preloadNextChapter(BookInfo book) {
        // Walks up to cachingChapterNum chapters after the current one and fetches the first one
        // not yet stored. That fetch's callback calls this method again, so chapters download one
        // at a time. For example, on chapter 10 with a cache of 3 and a total of 11, only chapter
        // 11 is considered, because 12 exceeds the total.
        if (!preloadingChapters) {
            return;
        }
        syncBookInfo(book);
        try {
            int chapterNum = readerSession.getCurrentPage().getChapterInfo().getChapterNum();
            int totalChapters = readerSession.getBookInfo().getChapterTotalSize();
            boolean loading = false;
            for (int i = 0; i < settings.getCachingChapterNum(); i++) {
                // type 1 is wifi
                if (settings.isWifiSaveChapters() && networkInfo.getType() != 1) {
                    // With "wifi only" set and a network type other than 1, nothing is preloaded.
                    break;
                }
                int nextChapterNum = chapterNum + 1 + i;
                if (nextChapterNum > totalChapters) {
                    break;
                }
                if (!ChapterDownloadUtils.isChapterDownloaded(readerSession.getBookInfo().getBookId(), nextChapterNum)) {
                    loading = true;
                    ChapterInfo chapter = new ChapterInfo();
                    chapter.setChapterNum(nextChapterNum);
                    new UserService().prefetchChapter(this, readerSession.getBookInfo(), chapter, new CallBackInterface() {
                        @Override
                        public Object callBack(Object obj) {
                            try {
                                if (obj != null) {
                                    preloadNextChapter((BookInfo) obj);
                                } else {
                                    preloadingChapters = false;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                preloadingChapters = false;
                            }
                            return null;
                        }
                    });
                    break;
                }
            }
            // When nothing is left to fetch, the chain ends and the readability of the nearby
            // chapters is checked.
            if (!loading) {
                preloadingChapters = false;
                handleChapterCanRead(readerSession.getBookInfo(), readerSession.getCurrentPage().getChapterInfo(), totalChapters, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            preloadingChapters = false;
        }
    }

    /**
     * Copies server book details into the session's BookInfo, only when the ids match, and then
     * lets the session refresh.
     */
    private void syncBookInfo(BookInfo book) {
        if (book != null && book.getBookId() != null && readerSession.getBookInfo() != null && book.getBookId().equals(readerSession.getBookInfo().getBookId())) {
            readerSession.getBookInfo().setSerial(book.isSerial());
            readerSession.getBookInfo().setCanRead(book.getCanRead());
            readerSession.getBookInfo().setBookTotalSize(book.getBookTotalSize());
            readerSession.getBookInfo().setChapterTotalSize(book.getChapterTotalSize());
            readerSession.getBookInfo().setADType1(book.getADType1());
            readerSession.getBookInfo().setADType2(book.getADType2());
            readerSession.getBookInfo().setNum(book.getNum());
            readerSession.refreshBookInfo();
        }
    }

    /**
     * The loaded book, if any, is merged through onChapterLoaded.
     */
    private void loadChapterWithCallback(BookInfo book, ChapterInfo chapter) {
        BookActivity activity = this;
        new UserService().loadChapterForReading(this, book, chapter, obj -> activity.onChapterLoaded(obj));
    }

    private Object onChapterLoaded(Object obj) {
        if (obj != null) {
            syncBookInfo((BookInfo) obj);
        }
        return null;
    }

    public BookDirectoryList getDirectoryList() {
        return directoryList;
    }

    public void setDirectoryList(BookDirectoryList directoryList) {
        this.directoryList = directoryList;
    }

    /** Checks the free state of the chapters around the current one, following the reading direction. */
    private void handleChapterCanRead(BookInfo book, ChapterInfo chapter, int totalChapters, boolean fromMenuChapter) {
        // Checks readability only in the reading direction. On the cover, chapters 1 and 2 are
        // checked. With an unknown direction both neighbours are checked. Moving forward from 5 to
        // 6 checks only 7, moving back from 6 to 5 checks only 4, and staying on a chapter checks
        // no neighbour. The current chapter itself is checked when it is free but not readable or
        // not stored.
        if (chapter == null || book == null) {
            Logger.errorTag("bookapp-reader", "Handle chapter can read error, because chapter info or book info is null.");
            return;
        }
        int chapterNum = chapter.getChapterNum();
        int previousChapterNum;
        int nextChapterNum;
        if (chapterNum == 0) {
            previousChapterNum = 1;
            nextChapterNum = 2;
        } else if (lastChapterNum == -1L) {
            previousChapterNum = chapterNum - 1;
            nextChapterNum = chapterNum + 1;
        } else if (chapterNum > lastChapterNum) {
            nextChapterNum = chapterNum + 1;
            previousChapterNum = 0;
        } else if (chapterNum < lastChapterNum) {
            previousChapterNum = chapterNum - 1;
            nextChapterNum = 0;
        } else {
            previousChapterNum = 0;
            nextChapterNum = 0;
        }
        lastChapterNum = chapterNum;
        if (previousChapterNum > 0) {
            loadChapterCanRead(book, previousChapterNum, false);
        }
        // The next chapter is checked only up to the book's chapter total.
        if (nextChapterNum > 0 && nextChapterNum <= totalChapters) {
            loadChapterCanRead(book, nextChapterNum, false);
        }
        if (chapter.isFree() && (!chapter.isCanRead() || !ChapterDownloadUtils.isChapterDownloaded(book.getBookId(), chapterNum))) {
            loadChapterCanRead(book, chapterNum, false);
        }
    }

    /**
     * Every call replaces userService, so only the latest request can be cancelled, here or in
     * onDestroy.
     */
    private void loadChapterCanRead(final BookInfo book, final int chapterNum, boolean forceRefresh) {
        if (userService != null && forceRefresh) {
            userService.cancelFreeChapterLoad();
        }
        userService = new UserService();
        BookActivity activity = this;
        userService.loadFreeChapter(book, chapterNum, uiHandler, false, obj -> activity.onChapterCanReadResult(book, chapterNum, obj));
    }

    /**
     * Bit 0 of the chapter flag marks readability. When both the response and its chapter say
     * readable, the flag is applied as received. Otherwise the bit is set or cleared from the
     * response: flag 6 becomes 7 when readable, and flag 7 becomes 6 when not. The in-memory flag
     * changes only if the database update succeeds.
     */
    private Object onChapterCanReadResult(BookInfo book, int chapterNum, Object obj) {
        if (obj != null) {
            ChapterCanRead chapterCanRead = (ChapterCanRead) obj;
            if (chapterCanRead.isCanRead() && chapterCanRead.getChapterInfo().isCanRead()) {
                updateChapterFlag(chapterCanRead.getChapterInfo(), chapterCanRead.getChapterInfo().getFlag());
                return obj;
            }
            int chapterFlag = chapterCanRead.getChapterInfo().getFlag();
            int chapterFinalFlag;
            if (chapterCanRead.isCanRead()) {
                chapterFinalFlag = chapterFlag | 1;
            } else {
                chapterFinalFlag = chapterFlag & ~1;
            }
            if (new ChapterDao().updateFlag(book.getBookId(), chapterNum, chapterFinalFlag)) {
                updateChapterFlag(chapterCanRead.getChapterInfo(), chapterFinalFlag);
            }
        }
        return obj;
    }

    /**
     * Sets the flag on the current page's chapter and lets the session update its copy of the
     * given chapter.
     */
    private void updateChapterFlag(ChapterInfo chapter, int chapterFlag) {
        if (readerSession != null) {
            readerSession.getCurrentPage().getChapterInfo().setFlag(chapterFlag);
            readerSession.updateChapterFlag(chapter, chapterFlag);
        }
    }

    /**
     * Redraws the text of the current page.
     */
    public void refreshPage(boolean updateAdvert) {
        // In scroll mode the view gets the settings again, except while finishing or speaking. In
        // page mode the pages are redrawn, and updateAdvert passes through to drawPages.
        if (isFlipPageMode() && upAndDownView != null) {
            if (!isFinishing() && !isSpeaking()) {
                upAndDownView.updateSettings(settings);
            }
        } else if (bookView != null) {
            try {
                bookView.drawPages(updateAdvert);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public ReaderSession getReaderSession() {
        return readerSession;
    }

    public ReaderMenuController getMenuView() {
        return readerMenuView;
    }

    @Override
    public void hideMenu() {
        readerMenuView.hideMenu(true);
    }

    @Override
    public boolean isChapterLoaded() {
        return chapterLoaded;
    }

    @Override
    public boolean isSettingsOpen() {
        return readerMenuView != null && readerMenuView.isSettingPopupShowing();
    }

    /**
     * The current chapter is one that must be bought (type 2).
     */
    @Override
    public boolean isVipChapter() {
        return readerSession != null && readerSession.getCurrentChapter() != null
            && readerSession.getCurrentChapter().getChapterType() == 2;
    }

    /**
     * Paid chapters are locked unless auto-buy is on for the book.
     */
    public boolean isVipChapterWithLock() {
        return readerSession != null && readerSession.getBookInfo() != null
            && !PrefUtil.isAutoBuy(readerSession.getBookInfo().getBookId());
    }

    /**
     * A chapter the user may not read yet.
     */
    public boolean isChapterNeedPay(ChapterInfo chapter) {
        // Type 2 chapters always need payment. Other chapters need it only when they are not
        // readable and not marked free.
        return chapter != null && (chapter.getChapterType() == 2 || !chapter.isCanRead() && chapter.getIsFree() != 1);
    }

    public void showChapterPayTip() {
        AppUtils.showToast("后续章节为付费章节", false);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus && chapterLoaded && PrefUtil.getBoolean("show_book_guide", true)) {
            readerMenuView.showReadGuide(this);
            PrefUtil.putBoolean("show_book_guide", false);
        }
        try {
            if (isFlipPageMode()) {
                upAndDownView.getListView().setPendingFlip(!hasFocus);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    public void openMenu() {
        if (readerMenuView != null) {
            readerMenuView.showMenu(true);
        }
    }

    public PageLayoutConfig getRenderer() {
        return bookStyleRenderer;
    }

    public PageView getBookView() {
        return bookView;
    }

    /**
     * The layout holding the page views, placed in the root RelativeLayout.
     */
    public FrameLayout getPageContainer() {
        return bookLayout;
    }

    public BookSettingInfo getSettings() {
        return settings;
    }

    /**
     * Resets the night-mode update marker and reloads settings without applying them.
     */
    public void reloadSettings() {
        PrefUtil.setNightModeUpdated(false);
        settings = PrefUtil.loadSettings();
    }

    public GetTextInfo getTextInfo() {
        return textInfo;
    }

    public void setTextInfo(GetTextInfo textInfo) {
        this.textInfo = textInfo;
    }

    public static BookActivity getInstance() {
        return instance;
    }

    /**
     * Tracks the dialog and shows the reading reward dialog.
     */
    private void showReadingDialog() {
        EventTracker.track("reader_Reading30M_dialog");
        AppDialogUtil.showReadingRewardDialog(this);
    }

    /**
     * Starts reading aloud, installing the speech plugin first when needed.
     */
    public void startSpeechFromPage() {
        // Speech is allowed only for books whose canRead is 1. When the speech resources are not
        // ready, the plugin manager checks and downloads them instead of starting.
        if (getReaderSession().getBookInfo().getCanRead() != 1) {
            return;
        }
        if (!IflytekSpeechEngine.areResourcesReady()) {
            SpeechPluginManager.getInstance().checkAndDownload(this);
        } else {
            startSpeech(true);
        }
    }

    /**
     * Called with installed false when the plugin is not available; that only shows a toast. In
     * page mode an unreadable current page is skipped by flipping to a readable next page. Scroll
     * mode stops its own auto-scroll while speaking.
     */
    public void startSpeech(boolean installed) {
        if (!installed) {
            AppUtils.showToast("亲，本书暂时不支持听书哦！", false);
            return;
        }
        speechStarted = true;
        if (!isFlipPageMode()) {
            if (readerSession.getCurrentPage().isReadable()) {
                refreshPage(true);
            } else if (readerSession.getNextPage() != null && readerSession.getNextPage().isReadable()) {
                bookView.flipByKey(true);
            }
        } else {
            upAndDownView.setAutoScroll(false);
        }
        ttsPlayer = SpeechEngineFactory.getInstance().getEngine(SpeechType.IFLYTEK);
        // The setting is 1 to 10 and the engine gets 10 times that; speed 5 becomes 50.
        ttsPlayer.setSpeed(settings.getSpeakeSpeed() * 10);
        ttsPlayer.setListener(new SpeechListener() {
            @Override
            public void onComplete(String text) {
                super.onComplete(text);
                AppUtils.dismissLoadingDialog();
                ttsPlayer.setStopped(true);
                readerSession.getCurrentPage().release();
            }

            @Override
            public void onProgress(String text, int beginPos, int endPos, int index) {
                super.onProgress(text, beginPos, endPos, index);
                if (!inBackground) {
                    highlightSpeechParagraph(index);
                }
            }

            @Override
            public void onError(String error, boolean isError) {
                super.onError(error, isError);
                onSpeechCompleted(isError);
            }
        });
        String spearkerStyle;
        // An empty speaker setting falls back to "1". changeSpeaker stores the choice and starts
        // speaking the current page.
        if (TextUtils.isEmpty(settings.getSpearkerStyle())) {
            spearkerStyle = "1";
        } else {
            spearkerStyle = settings.getSpearkerStyle();
        }
        Logger.debug("spearkerStyle=" + spearkerStyle);
        changeSpeaker(spearkerStyle);
        // After a page or chapter change, these callbacks continue speaking the new page; the
        // page-mode callback replaces the one set in initContentViews.
        if (isFlipPageMode()) {
            BookActivity activity = this;
            upAndDownView.setScrollListener(() -> activity.resumeSpeechAfterChapter());
        } else {
            BookActivity activity = this;
            bookView.setCallBack(obj -> activity.onSpeechReady(obj));
        }
    }

    /**
     * A deferred start is taken first. Otherwise the new page is spoken unless a screen advert is
     * up.
     */
    private void resumeSpeechAfterChapter() {
        if (pendingSpeechStart) {
            pendingSpeechStart = false;
            startSpeechFromPage();
        } else if (isSpeaking() && !isScreenAdvertShown()) {
            speakCurrentPage();
        }
    }

    /**
     * Runs after each page change in page mode. It rechecks red packets and keeps speaking unless
     * a screen or chapter advert is shown.
     */
    private Object onSpeechReady(Object obj) {
        refreshChapterView();
        if (isSpeaking() && !isScreenAdvertShown() && !isChapterAdvertShown()) {
            speakCurrentPage();
        }
        return null;
    }

    /**
     * Finds the selection range containing the engine's character position and highlights it. With
     * ranges 0..40 and 41..90, position 55 selects index 1. Positions inside the already
     * highlighted range return early, so each paragraph is highlighted once.
     */
    private void highlightSpeechParagraph(int position) {
        List<SelectionRange> rangeList = readerSession.getCurrentPage().getSelections();
        if (rangeList == null || rangeList.isEmpty()) {
            return;
        }
        // still inside the highlighted paragraph
        if (highlightedParagraph > -1 && position >= rangeList.get(highlightedParagraph).getFirstIndex()
            && position <= rangeList.get(highlightedParagraph).getEndIndex()) {
            return;
        }
        for (int i = 0; i < rangeList.size(); i++) {
            if (position >= rangeList.get(i).getFirstIndex() && position <= rangeList.get(i).getEndIndex()) {
                Logger.info("高亮段落=" + i);
                highlightedParagraph = i;
                if (isFlipPageMode()) {
                    upAndDownView.getListView().markVisibleLines(rangeList.get(highlightedParagraph));
                } else {
                    bookView.showHighlight(rangeList.get(highlightedParagraph));
                }
                return;
            }
        }
    }

    /**
     * Called from the engine's error callback; a false flag marks the normal end of a page.
     */
    private void onSpeechCompleted(boolean error) {
        Logger.debug("onCompleted()");
        highlightedParagraph = -1;
        if (!error) {
            try {
                // Speech ends when there is no next page or the next page is not of type 0.
                if (readerSession.getNextPage() == null || readerSession.getNextPage().getChapterInfo().getChapterType() != 0) {
                    // In scroll mode speech simply stops. In page mode readingFinished is set and
                    // the page turns, and openChapterInternal resumes speech when the next chapter
                    // opens.
                    if (isFlipPageMode()) {
                        stopSpeech(true);
                    } else {
                        readingFinished = true;
                        bookView.flipByKey(true);
                    }
                    return;
                }
                readingFinished = false;
                if (isFlipPageMode()) {
                    upAndDownView.startAutoScroll();
                } else {
                    hideAdvertRoot();
                    // In the background nothing is drawn for the user, so the session reloads its
                    // content and speaks it directly; in the foreground the page is flipped
                    // instead.
                    if (inBackground) {
                        readerSession.reloadContent();
                        speakCurrentPage();
                        bookView.drawPages(false);
                    } else {
                        bookView.flipByKey(true);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            AppUtils.dismissLoadingDialog();
            AppUtils.showToast("插件加载失败", false);
        }
    }

    /**
     * Only matters while speaking. On a network other than type 1, or without any network, speech
     * stops unless the speech resources are already ready.
     */
    public void checkNetworkForSpeech() {
        if (!isSpeaking()) {
            return;
        }
        NetworkInfo netInfo = AppUtils.getNetworkInfo();
        if (netInfo.isConnectToNetwork()) {
            if (netInfo.getType() != 1 && !IflytekSpeechEngine.areResourcesReady()) {
                stopSpeech(true);
                AppUtils.showToast("网络不稳定，请稍后再试...", true);
            }
        } else if (!IflytekSpeechEngine.areResourcesReady()) {
            stopSpeech(true);
            AppUtils.showToast("网络不稳定，请稍后再试...", true);
        }
    }

    /**
     * Falls back to starting speech when no engine exists yet.
     */
    private void synthesizeText(String content) {
        settings.setFilpVolume(false);
        if (ttsPlayer != null) {
            Logger.debug("startSynthesize->content=" + content);
            ttsPlayer.speak(content);
        } else {
            startSpeechFromPage();
        }
    }

    /**
     * Joins all lines of the current page into one text. A page without lines shows a toast and
     * stops speech, and a missing page stops it silently.
     */
    public void speakCurrentPage() {
        if (readerSession != null && readerSession.getCurrentPage() != null) {
            ArrayList<PageLine> lines = readerSession.getCurrentPage().getLines();
            if (lines != null && lines.size() > 0) {
                StringBuffer speakBuffer = new StringBuffer();
                for (PageLine line : lines) {
                    speakBuffer.append(line.toString());
                }
                if (speakBuffer.length() > 0) {
                    synthesizeText(speakBuffer.toString());
                }
                return;
            }
            AppUtils.dismissLoadingDialog();
            AppUtils.showToast("本页无可阅读内容", false);
            stopSpeech(true);
            return;
        }
        AppUtils.dismissLoadingDialog();
        stopSpeech(true);
    }

    public void pauseSpeech() {
        if (ttsPlayer != null) {
            ttsPlayer.pause();
        }
    }

    public void resumeSpeech() {
        if (ttsPlayer != null) {
            ttsPlayer.resume();
        }
    }

    /**
     * Always stops the current utterance and clears the highlight. With endSpeech it also tears
     * down speech mode: it cancels the sleep timer, resets the menu dialog offsets, clears the
     * started and advert flags, and restarts scroll mode's auto-scroll. In page mode it redraws
     * only when the next page is in the same chapter.
     */
    public void stopSpeech(boolean endSpeech) {
        if (ttsPlayer != null) {
            highlightedParagraph = -1;
            readingFinished = false;
            ttsPlayer.stop();
            if (endSpeech) {
                speechPausedForAdvert = false;
                ttsPlayer.setStopped(false);
                if (countdownTimer != null) {
                    countdownTimer.cancel();
                    countdownTimer = null;
                }
                readerMenuView.setDialogOffsetX(0);
                readerMenuView.setDialogOffsetY(0);
                speechStarted = false;
                if (isFlipPageMode()) {
                    upAndDownView.setAutoScroll(true);
                } else if (readerSession.getNextPage() != null
                    && readerSession.getNextPage().getChapterInfo().getChapterNum() == readerSession.getCurrentPage().getChapterInfo().getChapterNum()) {
                    refreshPage(false);
                }
            }
            ttsPlayer.setPaused(false);
        }
    }

    /**
     * With a running engine, the voice is set, saved and the current page is spoken again;
     * otherwise speech is started first.
     */
    public void changeSpeaker(String speaker) {
        if (ttsPlayer != null) {
            AppUtils.showLoadingDialogDefault(this, "正在合成语音，请稍候...");
            ttsPlayer.setVoice(speaker);
            settings.setSpearkerStyle(speaker);
            PrefUtil.saveSettings(settings);
            speakCurrentPage();
        } else {
            startSpeechFromPage();
        }
    }

    /**
     * speed ranges 1-10 and is mapped to the engine's 0-100 range.
     */
    public void changeSpeechSpeed(int speed) {
        // Changes the engine speed, saves it and speaks the current page again; without an engine,
        // speech is started instead.
        if (ttsPlayer != null) {
            AppUtils.showLoadingDialogDefault(this, "正在合成语音，请稍候...");
            Log.v("kst", "修改朗读速度-speed=" + speed);
            ttsPlayer.setSpeed(speed * 10);
            settings.setSpeakeSpeed(speed);
            PrefUtil.putSpeakSpeed(speed);
            PrefUtil.saveSettings(settings);
            speakCurrentPage();
        } else {
            startSpeechFromPage();
        }
    }

    /**
     * Any running countdown is cancelled first, so a value of 0 or less just turns the timer off.
     * Otherwise CountdownTask ticks once a second, starting one second from now.
     */
    public void startCountdown(int secs) {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        if (secs <= 0) {
            return;
        }
        countdownSeconds = secs;
        countdownTimer = new Timer();
        countdownTimer.schedule(new CountdownTask(), 1000L, 1000L);
    }

    /**
     * Only night-mode and theme changes react: an open menu dialog's navigation bar is recoloured,
     * and the bottom banner reloads its resources.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (!TextUtils.isEmpty(key) && (key.equals("isNightMode") || key.equals("theme"))) {
            if (readerMenuView.isDialogShowing()) {
                Logger.infoTag("bookapp-reader", "BookActivity sharePreference change key: " + key);
                AppUtils.applyNavigationBarColor(readerMenuView.getDialog().getWindow());
            }
            if (bottomAdvertView != null && isAdvertEnabled() && isBottomAdvertMode()) {
                bottomAdvertView.setWidgetResource();
            }
        }
    }

    public int getCountdownSeconds() {
        return countdownSeconds;
    }

    public boolean isSpeechStarted() {
        return speechStarted;
    }

    public boolean isInBackground() {
        return inBackground;
    }

    /**
     * Both speech state checks report false when no engine exists.
     */
    public boolean isSpeaking() {
        return ttsPlayer != null && ttsPlayer.isStopped();
    }

    public boolean isSpeechPaused() {
        return ttsPlayer != null && ttsPlayer.isPaused();
    }

    /**
     * Flip model 2 is scroll mode; every other value is page mode.
     */
    @Override
    public boolean isFlipPageMode() {
        return settings != null && settings.getFlipPageModel() == 2;
    }

    @Override
    public void setBookInfo(BookInfo book) {
        readerSession.setBookInfo(book);
    }

    /**
     * Called by the scroll view when its visible lines change. The first line's chapter and offset
     * become the session's current chapter; for type 2 chapters the price and account fields are
     * copied too. The current, next and previous pages are built from the visible lines and the
     * lines beyond each end.
     */
    @Override
    public void onLinesChanged(List<Line> lines) {
        if (AppUtils.isListEmpty(lines)) {
            return;
        }
        Line line = lines.get(0);
        ChapterInfo chapter = new ChapterInfo();
        chapter.setChapterId(line.getChapter().getChapterId());
        chapter.setChapterNum(line.getChapter().getChapterNum());
        chapter.setChapterName(line.getChapter().getChapterName());
        chapter.setChapterOffset(line.getOffset());
        chapter.setChapterType(line.getChapter().getChapterType());
        if (line.getChapter().getChapterType() == 2) {
            chapter.setPrice(line.getChapter().getPrice());
            chapter.setAccountTadou(line.getChapter().getAccountTadou());
            chapter.setAccountTaquan(line.getChapter().getAccountTaquan());
            chapter.setNeedRecharge(line.getChapter().getNeedRecharge());
            chapter.setIsShowFreePeriodDialog(line.getChapter().getIsShowFreePeriodDialog());
            chapter.setShowVipFlag(line.getChapter().getShowVipFlag());
            chapter.setCostprice(line.getChapter().getCostprice());
            chapter.setIsLastChapter(line.getChapter().getIsLastChapter());
        }
        readerSession.setCurrentChapter(chapter);
        readerSession.setCurrentPage(upAndDownView.buildTextData(lines));
        boolean empty = AppUtils.isListEmpty(lines);
        ChapterPage2 nextPage = null;
        ChapterPage2 previousPage;
        if (!empty) {
            nextPage = upAndDownView.buildTextData(upAndDownView.getLines(lines.get(lines.size() - 1), false));
            previousPage = upAndDownView.buildTextData(upAndDownView.getLines(lines.get(0), true));
        } else {
            previousPage = null;
        }
        readerSession.setNextPage(nextPage);
        readerSession.setPreviousPage(previousPage);
    }

    /**
     * Speaking opens the catalog menu instead of the main menu.
     */
    @Override
    public void toggleMenu() {
        if (readerMenuView.isAnyMenuShowing()) {
            readerMenuView.hideMenu(true);
        } else if (isSpeaking()) {
            readerMenuView.showCatalogMenu();
        } else {
            readerMenuView.showMenu(false);
        }
    }

    @Override
    public void jumpToChapter(int chapterNum, String chapterId, int offset, boolean showLoading, boolean showToast) {
        openChapterByNum(chapterNum, chapterId, offset, showLoading, showToast);
    }

    /**
     * Only a type 2 current chapter reacts: it is requested again from offset 0, and the scroll
     * list or page dialog is refreshed.
     */
    @Override
    public void onSpeechIntentResume() {
        ChapterInfo chapter = readerSession.getCurrentChapter();
        if (chapter != null && chapter.getChapterType() == 2) {
            openChapterByNum(chapter.getChapterNum(), chapter.getChapterId(), 0, true, false);
            if (isFlipPageMode()) {
                if (upAndDownView != null) {
                    upAndDownView.getListView().refreshAdapter();
                }
            } else if (bookView != null) {
                bookView.dismissBatchDialog();
            }
        }
    }

    @Override
    public BookSettingInfo getSettingInfo() {
        return settings;
    }

    @Override
    public void requestPreload() {
        startPreload();
    }

    @Override
    public void enterAutoFlipMode() {
        flipModeSwitching = true;
        int flipPageModel = settings.getFlipPageModel();
        if (isFlipPageMode()) {
            upAndDownView.getListView().startAutoFlip(true, flipPageModel);
        } else {
            settings.setFlipPageModel(2);
            switchReadingMode(true);
            upAndDownView.getListView().startAutoFlip(true, flipPageModel);
        }
    }

    @Override
    public void restoreToCurrentPayMode(int mode) {
        // Ends the auto-flip switch and reapplies the given flip model through refreshReader.
        flipModeSwitching = false;
        settings.setFlipPageModel(mode);
        refreshReader();
    }

    /**
     * Reports whether any menu is showing.
     */
    @Override
    public boolean isFlipping() {
        return readerMenuView.isAnyMenuShowing();
    }

    @Override
    public boolean isAdvertEnabled() {
        UserManager userManager = ApplicationData.instance.getUserManager();
        if (ApplicationData.instance != null && userManager != null) {
            return AppUtils.isUpdateDue(1) && userManager.isAdvertOpen() && userManager.isAdvertTarget();
        }
        return false;
    }

    public boolean isAdvertAndScreen() {
        return isAdvertEnabled() && isScreenAdvertStyle();
    }

    @Override
    public boolean hasNextChapter(int chapterNum) {
        if (chapterNum > 1 && isAdvertEnabled() && ApplicationData.instance != null && ApplicationData.instance.getUserManager() != null) {
            int chapterNumInterval = ApplicationData.instance.getUserManager().getChapterAdvertInterval();
            if (chapterNumInterval > 0) {
                return Math.abs(chapterNum - currentChapterNum) % chapterNumInterval == 0;
            }
        }
        return false;
    }

    @Override
    public boolean isAutoFlipEnabled() {
        return isAdvertEnabled() && isScreenAdvertStyle();
    }

    public boolean isScreenAdvertStyle() {
        return 1 == advertStyle;
    }

    private boolean isBottomAdvertMode() {
        return 2 == advertStyle;
    }

    public TDReaderScreenAdvertView getScreenAdvertView() {
        return screenAdvertView;
    }

    public View getAdvertLayout() {
        return advertLayout;
    }

    public AdvertStore getAdvertManager() {
        return advertStore;
    }

    private void initAdverts() {
        // Runs only when adverts are enabled and the chapter observer, or in bottom mode the
        // banner observer, is still missing, so repeated calls are cheap.
        try {
            if (isAdvertEnabled() && (chapterAdvertObserver == null || isBottomAdvertMode() && bottomAdvertObserver == null)) {
                initChapterAdvert();
                isScreenAdvertStyle();
                if (isBottomAdvertMode()) {
                    initBottomAdvert();
                }
            }
        } catch (Exception e) {
            Logger.error("Init advert error, the message is: " + e.getMessage());
        }
    }

    /**
     * When the screen advert hides, its view is removed and scroll mode's pending flip is cleared.
     * Automatic scrolling restarts if it was running, and paused speech continues with the current
     * page.
     */
    public void initScreenAdvertListener() {
        screenAdvertListener = new ScreenAdvertListener() {
            @Override
            public void onDisplayChanged(ScreenAdvertView.DisplayParams displayParams) {
                setScreenAdvertShowing(displayParams.enabled);
                if (displayParams.enabled) {
                    showScreenAdvert();
                } else {
                    rootLayout.removeView(screenAdvert);
                    if (isFlipPageMode()) {
                        upAndDownView.getListView().setPendingFlip(false);
                        if (upAndDownView.isRunning()) {
                            upAndDownView.startAutoScroll();
                        }
                    } else {
                        EventTracker.track("reader_pageTurning");
                    }
                    if (isSpeechPaused()) {
                        speakCurrentPage();
                    }
                }
            }
        };
        screenAdvert.attachListener(screenAdvertListener);
    }

    @Override
    public boolean showScreenAdvert() {
        try {
            initAdverts();
            if (isChapterAdvertShown()) {
                return false;
            }
            if (!screenAdvert.hasAdLoaded()) {
                screenAdvert.loadAd();
                return false;
            }
            if (isSpeaking()) {
                ttsPlayer.pause();
            }
            if (isFlipPageMode() && upAndDownView != null && upAndDownView.isRunning()) {
                upAndDownView.getListView().setPendingFlip(true);
            }
            setScreenAdvertShowing(true);
            rootLayout.removeView(screenAdvert);
            rootLayout.addView(screenAdvert);
            screenAdvert.refreshAd(settings.isNightMode() ? 6 : settings.getTheme());
        } catch (Exception e) {
        }
        return true;
    }

    public void setScreenAdvertShowing(boolean screenAdvertShowing) {
        this.screenAdvertShowing = screenAdvertShowing;
    }

    @Override
    public boolean isScreenAdvertShown() {
        return screenAdvertShowing;
    }

    public boolean isScreenAdvertReady() {
        return screenAdvert.hasAdLoaded();
    }

    /**
     * True while either a screen or a chapter advert is on screen.
     */
    public boolean isAdvertActive() {
        return screenAdvertShowing || chapterAdvertShowing;
    }

    /**
     * Adverts are blocked only while speaking in the background.
     */
    public boolean canShowAdvert() {
        return !isSpeaking() || !inBackground;
    }

    /**
     * When the chapter advert hides, its view is removed. Speech that the advert stopped restarts,
     * and a running scroll schedules its next flip.
     */
    public void initChapterAdvert() {
        chapterAdvertObserver = new TDReaderChapterAdvertObserver() {
            @Override
            public void onChanged(Object response) {
                onResponse((TDReaderChapterStatus) response);
            }

            public void onResponse(TDReaderChapterStatus response) {
                try {
                    setChapterAdvertShowing(response.showing());
                    if (!response.showing()) {
                        rootLayout.removeView(chapterAdvertView);
                        if (!isFlipPageMode()) {
                            EventTracker.track("reader_pageTurning");
                        }
                        if (speechPausedForAdvert) {
                            speechPausedForAdvert = false;
                            speakCurrentPage();
                        }
                        if (upAndDownView != null && upAndDownView.isRunning()) {
                            upAndDownView.getListView().scheduleAutoFlip();
                        }
                    }
                } catch (Exception e) {
                }
            }
        };
        chapterAdvertView.initialize(chapterAdvertObserver);
    }

    /**
     * Hiding destroys and removes the chapter advert, then redraws the page or schedules the next
     * scroll flip (not at a page ending), and resumes paused speech. Showing pauses speech and
     * adds the view.
     */
    private void updateChapterAdvert(boolean showAdvert, boolean isPageEnding) {
        try {
            if (!showAdvert) {
                chapterAdvertView.onDestroy();
                rootLayout.removeView(chapterAdvertView);
                if (!isFlipPageMode()) {
                    bookView.drawPages(false);
                } else if (!isPageEnding) {
                    upAndDownView.getListView().scheduleAutoFlip();
                }
                if (isSpeechPaused()) {
                    ttsPlayer.resume();
                }
            } else {
                if (isSpeaking()) {
                    ttsPlayer.pause();
                }
                rootLayout.addView(chapterAdvertView);
            }
            setChapterAdvertShowing(showAdvert);
        } catch (Exception e) {
        }
    }

    /**
     * All three removal helpers act only when adverts are enabled (except the banner) and the
     * views exist.
     */
    private void removeChapterAdvert() {
        if (chapterAdvertView != null && isAdvertEnabled() && rootLayout != null) {
            setChapterAdvertShowing(false);
            rootLayout.removeView(chapterAdvertView);
        }
    }

    private void removeScreenAdvert() {
        if (screenAdvert != null && isAdvertEnabled() && rootLayout != null) {
            setScreenAdvertShowing(false);
            rootLayout.removeView(screenAdvert);
        }
    }

    private void disposeBottomAdvert() {
        if (bottomAdvertView != null && bookAdvertLayout != null) {
            bottomAdvertView.dispose();
            setBottomAdvertVisible(false);
        }
    }

    /**
     * Binds the banner with the current chapter. The cover, chapter 0, is flagged as not showing.
     * State changes are handled 500 ms later on the advert layout.
     */
    public void initBannerAdvert() {
        advertBinder = new AdvertBinder() {
            @Override
            public void onStateChanged(AdvertState state) {
                try {
                    AdvertBinder binder = this;
                    bookAdvertLayout.postDelayed(() -> onBannerStateDelayed(state), 500L);
                } catch (Exception e) {
                }
            }

            private void onBannerStateDelayed(AdvertState state) {
                onBannerState(state);
            }
        };
        if (currentChapter != null) {
            advertChapterNum = currentChapter.getChapterNum();
        }
        if (bannerAdvert != null) {
            bannerAdvert.bindAdvertBinder(advertBinder, currentChapter != null && currentChapter.getChapterNum() != 0, advertChapterNum);
        }
    }

    /**
     * The cover never shows a banner in page mode. A CLOSE state records the current chapter in
     * chapterAdvertShownMap so it is not loaded again there.
     */
    private void onBannerState(AdvertState state) {
        boolean showAdvert = state == AdvertState.SHOW;
        if (showAdvert && !isFlipPageMode() && getReaderSession() != null && getReaderSession().getCurrentChapter() != null
            && getReaderSession().getCurrentChapter().getChapterNum() == 0) {
            return;
        }
        if (showAdvert != bottomAdvertShowing) {
            setBottomAdvertVisible(showAdvert && isAdvertEnabled());
        }
        if (state == AdvertState.CLOSE) {
            advertChapterNum = readerSession.getCurrentPage().getChapterInfo().getChapterNum();
            chapterAdvertShownMap.put(advertChapterNum, Boolean.TRUE);
        }
    }

    /**
     * In page mode the page area changes height, so the layout is rebuilt and redrawn. In scroll
     * mode bookLayout is anchored above the banner only while it shows.
     */
    private void setBottomAdvertVisible(boolean showAdvert) {
        try {
            bookAdvertLayout.setVisibility(showAdvert ? View.VISIBLE : View.GONE);
            setBottomAdvertShowing(showAdvert);
            if (!isFlipPageMode()) {
                bookStyleRenderer.applySettings(settings);
                refreshPage(true);
            } else {
                ((RelativeLayout.LayoutParams) bookLayout.getLayoutParams()).addRule(RelativeLayout.ABOVE, showAdvert ? R.id.book_advert : 0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Banner observer responses are also handled 500 ms later. The initial flag marks whether the
     * current chapter is not the cover.
     */
    public void initBottomAdvert() {
        bottomAdvertObserver = new TDReaderBottomAdvertObserver() {
            @Override
            public void onChanged(Object response) {
                onResponse((Integer) response);
            }

            public void onResponse(final Integer response) {
                try {
                    bookAdvertLayout.postDelayed(() -> onStatusChanged(response), 500L);
                } catch (Exception e) {
                }
            }

            private void onStatusChanged(Integer response) {
                onBottomAdvertState(response);
            }
        };
        if (currentChapter != null) {
            advertChapterNum = currentChapter.getChapterNum();
        }
        if (bottomAdvertView != null) {
            bottomAdvertView.initialize(bottomAdvertObserver, currentChapter != null && currentChapter.getChapterNum() != 0);
        }
    }

    // 1 shows the bottom advert, 2 closes it
    private void onBottomAdvertState(Integer response) {
        // Any value other than 1 hides the banner; 3, sent by updateChapterAdvertState, hides it
        // without recording a close.
        int action = response;
        boolean showAdvert = action == 1;
        if (showAdvert && !isFlipPageMode() && getReaderSession() != null && getReaderSession().getCurrentChapter() != null
            && getReaderSession().getCurrentChapter().getChapterNum() == 0) {
            return;
        }
        if (showAdvert != bottomAdvertShowing) {
            if (!isBottomAdvertMode()) {
                bottomAdvertView.dispose();
            }
            setBottomAdvertVisible(showAdvert && isAdvertEnabled());
        }
        if (response.intValue() == 2) {
            advertChapterNum = readerSession.getCurrentPage().getChapterInfo().getChapterNum();
            chapterAdvertShownMap.put(advertChapterNum, Boolean.TRUE);
        }
    }

    /**
     * Uses the next page's chapter, so it expects a next page to exist.
     */
    public void showChapterName() {
        onChapterChange(getReaderSession().getNextPage().getChapterInfo().getChapterName(), getReaderSession().getNextPage().getChapterInfo().getChapterNum());
    }

    @Override
    public boolean onChapterChange(String chapterName, int chapterNum) {
        // In scroll mode a visible screen advert blocks the chapter advert.
        initAdverts();
        if (isScreenAdvertShown() && isFlipPageMode()) {
            return false;
        }
        return showChapterAdvert(chapterName, chapterNum);
    }

    /**
     * Returns false when a screen advert is up, or when no chapter advert is loaded, in which case
     * one is preloaded. Speech is stopped rather than paused and speechPausedForAdvert makes the
     * observer restart it. It returns true even if a step throws.
     */
    public boolean showChapterAdvert(String chapterName, int chapterNum) {
        try {
            initAdverts();
            if (isScreenAdvertShown()) {
                return false;
            }
            if (!chapterAdvertView.hasAdvert()) {
                chapterAdvertView.preload();
                return false;
            }
            if (isSpeaking()) {
                speechPausedForAdvert = true;
                ttsPlayer.stop();
            }
            setChapterAdvertShowing(true);
            rootLayout.removeView(chapterAdvertView);
            rootLayout.addView(chapterAdvertView);
            chapterAdvertView.show(settings.isNightMode() ? 6 : settings.getTheme(), chapterName, chapterNum,
                    upAndDownView != null && upAndDownView.isRunning());
        } catch (Exception e) {
        }
        return true;
    }

    @Override
    public int getPagesPerScreen() {
        int mode;
        if (ApplicationData.instance != null && ApplicationData.instance.getUserManager() != null) {
            mode = ApplicationData.instance.getUserManager().getReaderAdvertMode();
        } else {
            mode = -1;
        }
        return mode == -1 ? 2 : mode;
    }

    @Override
    public boolean isBottomAdvertShowing() {
        return bottomAdvertShowing;
    }

    public void setBottomAdvertShowing(boolean bottomAdvertShowing) {
        this.bottomAdvertShowing = bottomAdvertShowing;
    }

    @Override
    public boolean isChapterAdvertShown() {
        return chapterAdvertShowing;
    }

    public void setChapterAdvertShowing(boolean chapterAdvertShowing) {
        this.chapterAdvertShowing = chapterAdvertShowing;
    }

    /**
     * Used when switching books so no advert from the old book stays visible.
     */
    private void clearAdverts() {
        disposeBottomAdvert();
        removeChapterAdvert();
        removeScreenAdvert();
    }

    /**
     * Posted to the advert view so rendering happens after pending layout work.
     */
    public synchronized void renderAdvertAsync() {
        BookActivity activity = this;
        screenAdvertView.post(() -> activity.renderScreenAdvert());
    }

    /**
     * An advert page is rendered only when adverts are allowed and no menu is open; otherwise the
     * advert root is made transparent.
     */
    private void renderScreenAdvert() {
        if (isAdvertEnabled() && screenAdvertView != null && getReaderSession() != null && getReaderSession().getCurrentPage() != null) {
            if (getReaderSession().getCurrentPage().isAdvertPage() && canShowAdvert() && !readerMenuView.isAnyMenuShowing()) {
                screenAdvertView.renderAdvert(getReaderSession().getCurrentPage().getChapterId(),
                        String.valueOf(getReaderSession().getCurrentPage().pageIndex), true, true);
            } else {
                hideAdvertRoot();
            }
        }
    }

    /**
     * The advert root stays in the layout and is hidden through alpha 0.
     */
    public void hideAdvertRoot() {
        if (isAdvertEnabled()) {
            View advertRoot = getScreenAdvertView().findViewById(R.id.advert_root);
            if (advertRoot != null && advertRoot.getAlpha() != 0.0F) {
                advertRoot.setAlpha(0.0F);
            }
        }
    }

    /**
     * Asks a shown chapter advert to load again and reports whether it did.
     */
    public boolean reloadChapterAdvert() {
        if (isAdvertEnabled() && isChapterAdvertShown()) {
            chapterAdvertView.setLoad(2);
            return true;
        }
        return false;
    }

    /**
     * Sets the flag once on API levels above 27.
     */
    public void markFirstFrame() {
        if (!appointBookChecked && AppUtils.isApiAbove27()) {
            appointBookChecked = true;
        }
    }

    @Override
    public void onScreenAdvertChanged(int chapterNum, boolean showAdvert) {
        renderAdvertAsync();
        if (isAdvertEnabled() && bookAdvertLayout != null && bottomAdvertView != null && isBottomAdvertMode()) {
            initAdverts();
            BookActivity activity = this;
            bookAdvertLayout.post(() -> activity.updateChapterAdvertState(showAdvert, chapterNum));
        }
    }

    /**
     * Acts when the wanted visibility or the chapter differs. Moving from chapter 4 to 5 drops
     * chapter 4's "closed" record, then loads the banner for 5 unless it was closed there. A false
     * showAdvert sends state 3 to hide it.
     */
    private void updateChapterAdvertState(boolean showAdvert, int chapterNum) {
        try {
            if (showAdvert != bottomAdvertShowing || advertChapterNum != chapterNum) {
                if (advertChapterNum != chapterNum) {
                    chapterAdvertShownMap.remove(advertChapterNum);
                }
                advertChapterNum = chapterNum;
                if (showAdvert) {
                    // load only when the advert was not closed on this chapter
                    if (chapterAdvertShownMap.get(chapterNum) == null) {
                        bottomAdvertView.loadAd();
                    }
                } else {
                    bottomAdvertObserver.onChanged(Integer.valueOf(3));
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Subscribed for EventMessage but takes no action.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventMessage msg) {
    }

    /**
     * Sleep timer for speech. run executes on the Timer thread, so the remaining seconds are
     * handed to a main-looper handler that passes them to the menu dialog's X offset. Starting at
     * 3, three ticks count down to 0, and the fourth stops speech on the UI thread; that cancels
     * this timer.
     */
    private class CountdownTask extends TimerTask {
        private Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message == null) {
                    return;
                }
                readerMenuView.setDialogOffsetX(message.what);
                super.handleMessage(message);
            }
        };

        @Override
        public void run() {
            if (countdownSeconds > 0) {
                countdownSeconds--;
                handler.sendEmptyMessage(countdownSeconds);
            } else {
                runOnUiThread(() -> stopSpeech(true));
            }
        }
    }
}
