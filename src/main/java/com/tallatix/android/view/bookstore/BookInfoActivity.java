/*
 * Shows the detail page for one book, identified by bookId from router injection or intent extras,
 * and fills it from a BookInfoData passed to bindBookInfo. That call fills the header, pricing,
 * intro, chapter, notice and comment sections, or switches to a reduced preview layout. Two
 * BookInfoTabFragment pages sit in a ViewPager inside a ScrollableLayout and a pull-to-refresh
 * frame. The scroll listener fades the toolbar divider and slides the toolbar title in as the
 * header scrolls away, and a pull refreshes whichever tab is visible. Page state goes through
 * setPageState, which overlays a TDStatusView for loading, error, empty and no-network states.
 * Clicks funnel through onClickNoCombo, while comment paging keeps nextPageNo and commentPage
 * between loadComments calls.
 */
package com.tallatix.android.view.bookstore;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import com.bumptech.glide.Glide;
import com.tallatix.android.common.api.UserService;
import com.tallatix.android.common.net.api.service.BookApi;
import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.database.BookShelfDao;
import com.tallatix.android.common.database.ormlite.dao.BookInfoDao;
import com.tallatix.android.common.database.ormlite.dao.PreDeleteBookDao;
import com.tallatix.android.common.database.ormlite.table.ReadingHistoryModel;
import com.tallatix.android.common.util.AppConstants;
import com.tallatix.android.common.util.AppDialogUtil;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.component.ad.sdk.view.TDBookInfoAdvertView;
import com.tallatix.android.component.ad.sdk.view.TDBookInfoExtraAdvertView;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.component.analytics.tracker.events.ExposureTracker;
import com.tallatix.android.component.router.AdvertRouter;
import com.tallatix.android.model.BookInfo;
import com.tallatix.android.model.CallBackInterface;
import com.tallatix.android.model.json.BookInfoCommentData;
import com.tallatix.android.model.json.BookInfoData;
import com.tallatix.android.model.json.CommentInfo;
import com.tallatix.android.model.json.result.BookEndPageBooksInfo;
import com.tallatix.android.model.json.result.BookInfoDetail;
import com.tallatix.android.network.ApiClient;
import com.tallatix.android.network.ApiSubscriber;
import com.tallatix.android.network.RxSchedulers;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.bookshelf.manager.BookShelfManager;
import com.tallatix.android.view.bookstore.adapter.CommentListAdapter;
import com.tallatix.android.view.customControls.AutoScrollTextView;
import com.tallatix.android.view.customControls.NotScrollListView;
import com.tallatix.android.view.customControls.ScrollableLayout;
import com.tallatix.android.view.customControls.SharePopupWindow;
import com.tallatix.android.view.customControls.TDStatusView;
import com.tallatix.android.view.customControls.TaduTabStrip;
import com.tallatix.android.view.customControls.TransparentImageView;
import com.tallatix.android.view.customControls.pulltorefresh.PtrHandler;
import com.tallatix.android.view.customControls.pulltorefresh.PtrClassicFrameLayout;
import com.tallatix.android.view.customControls.pulltorefresh.PtrFrameLayout;
import com.tallatix.android.view.customControls.pulltorefresh.PtrHelper;
import com.tallatix.android.view.listPage.BatchDownloadActivity;
import com.tallatix.android.view.listPage.MyDirMarkActivity;
import com.tallatix.android.view.reader.cache.DirectoryCacheLoader;
import com.tallatix.android.view.reader.lazy.LazyFragment;
import com.tallatix.android.view.reader.view.adapter.BookCardAdapter;
import com.tallatix.xiangcunread.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

/**
 * 书籍信息页面
 */
@com.alibaba.android.arouter.facade.annotation.Route(path = "/activity/book_details")
public class BookInfoActivity extends BaseActivity implements ViewPager.OnPageChangeListener, PtrHandler {
    public static final String INDEX_KEY = "index";
    /**
     * Extra key shared by the onCreate fallback, the batch download screen and the similar-books
     * click that opens another detail page.
     */
    public static final String BOOK_ID_KEY = "bookId";
    public static final String DADIAN_KEY = "dadian";

    /**
     * Page states accepted by setPageState. Every state except STATE_CONTENT maps to a
     * TDStatusView status code, and STATE_CONTENT hides the status view instead.
     */
    public static final int STATE_LOADING = 2;
    public static final int STATE_CONTENT = 1;
    public static final int STATE_ERROR = 0;
    public static final int STATE_EMPTY = 3;
    public static final int STATE_NO_NETWORK = 4;

    /**
     * Filled by the generated injector from the "bookId" extra; onCreate reads the same key again
     * if this is still empty after injection.
     */
    @com.alibaba.android.arouter.facade.annotation.Autowired
    public String bookId;
    @com.alibaba.android.arouter.facade.annotation.Autowired
    public int fromSource;
    @com.alibaba.android.arouter.facade.annotation.Autowired
    public int module;
    /**
     * Starts as an empty string, but injection replaces it with null when the dadian extra is
     * missing. It is sent with the book-info request and passed to both tab fragments.
     */
    @com.alibaba.android.arouter.facade.annotation.Autowired
    public String dadianTag = "";

    private View backView;
    private TextView titleText;
    private View rewardView;
    private View shareView;
    private View toolbarDivider;
    private PtrClassicFrameLayout ptrLayout;
    private ScrollableLayout scrollLayout;
    private TaduTabStrip tabStrip;
    private View tabDetailView;
    private ViewPager viewPager;

    private LinearLayout headerLayout;
    private ImageView coverImage;
    private ImageView specialFreeIcon;
    private TextView nameText;
    private TextView authorText;
    private LinearLayout metaLayout;
    private TextView wordCountText;
    private TextView priceText;
    private LinearLayout categoryLayout;
    private TextView firstCategoryText;
    private TextView secondCategoryText;
    private View noDiscountView;
    private TextView wholeBuyText;
    private TextView popularityText;

    private RelativeLayout outOfDateView;
    private Button onlineNoticeButton;
    private LinearLayout readingView;
    private NotScrollListView readingListView;
    private BookCardAdapter similarBooksAdapter;
    private TextView commentCountButton;

    private LinearLayout aboutView;
    private TextView commentNumText;
    private LinearLayout commentCountLayout;
    private TextView readingRateText;
    private RelativeLayout detailLayout;
    private TextView introText;
    private ImageView introExpandIcon;
    private View detailDivider;
    private LinearLayout dirLayout;
    private TextView chapterNumText;
    private TextView statusText;
    private LinearLayout newChapterLayout;
    private TextView newChapterText;
    private ImageView chapterVipIcon;

    private LinearLayout commentLayout;
    private NotScrollListView commentListView;
    private TextView allCommentText;
    private TextView commentCountText;
    private LinearLayout commentMoreLayout;
    private TextView commentMoreText;
    private TextView commentAllText;
    private View commentDivider;
    private LinearLayout noCommentView;
    private Button writeCommentButton;

    private LinearLayout bottomLayout;
    private LinearLayout downloadLayout;
    private TextView readText;
    private TextView addBookstoreText;

    private TDStatusView statusView;

    /**
     * Set by bindBookInfo; setPageState reads it so that STATE_CONTENT keeps the bottom bar hidden
     * in preview mode.
     */
    private boolean isPreview = false;

    private TransparentImageView gameEntry;

    /**
     * Detail part of the last bound payload. Many click cases check it for null, so their taps do
     * nothing until bindBookInfo has run with a non-null detail.
     */
    private BookInfoDetail bookInfoDetail;
    private BookInfoData bookInfoData;
    /**
     * Both tab fragments in pager order. The adapter, onPageSelected, onRefreshBegin and the
     * scroll helper all index into this list, so position 0 is the book tab and 1 the related tab.
     */
    private List<LazyFragment> pages;
    private BookInfoTabFragment bookTabFragment;
    private BookInfoTabFragment relatedTabFragment;
    /**
     * Scroll geometry measured lazily inside the scroll listener once layout has run; a value of
     * zero means it has not been measured yet.
     */
    private float titleScrollStart;
    private float coverBottom;
    private float titleTargetY;
    /**
     * Four-line excerpt built by showIntro, or null when the intro fits or truncation failed; the
     * intro click handler falls back to the full text when it is empty.
     */
    private String introShort;
    private List<CommentInfo> comments;
    private CommentListAdapter commentAdapter;
    /**
     * Paging value taken from BookInfoData and sent with each loadComments request along with the
     * page number.
     */
    private int nextPageNo;
    /**
     * Last comment page requested. It is incremented before each "more" load and reset to 0 on the
     * last page, on error, or by resetCommentPaging.
     */
    private int commentPage;
    private BookInfoDao bookInfoDao;
    /**
     * Set by persistBookInfo after the detail is written, so later saveBookInfoAsync calls skip
     * the work.
     */
    private boolean bookInfoSaved = false;
    /**
     * Chapter id appended to the reward URL; loadReadingChapter fills it right before each reward
     * tap builds the URL.
     */
    private String chapterId;
    /**
     * Turns true after a successful notify-editor request; after that, the online notice button
     * only shows a toast and sends nothing.
     */
    private boolean editorNotified = false;


    private View adView;
    private View adViewNew;
    private ImageView adImage;
    private TextView adTipText;
    private ViewGroup adRoot;
    private ViewGroup extraAdRoot;

    private LinearLayout noticeLayout;
    private AutoScrollTextView noticeText;
    private View noticeDivider;

    /**
     * Router injection must run before the extras fallback and before initViews, because the tab
     * fragments are created with bookId and dadianTag. The page starts in the loading state, and
     * the overlay stays until setPageState is called with another state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        com.alibaba.android.arouter.launcher.ARouter.getInstance().inject(this);
        setContentView(R.layout.activity_book_info);
        // Both registrations are paired with unregister calls in onDestroy.
        ExposureTracker.INSTANCE.register(this);
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
        // Fallback for launches that skip the router: when injection left a field empty, the same
        // key is read straight from the intent.
        if (getIntent() != null) {
            if (TextUtils.isEmpty(bookId)) {
                bookId = getIntent().getStringExtra(BOOK_ID_KEY);
            }
            if (TextUtils.isEmpty(dadianTag)) {
                dadianTag = getIntent().getStringExtra(DADIAN_KEY);
            }
        }

        EventTracker.track("bookdetail_%s", bookId);
        EventTracker.track(dadianTag);

        initViews();
        setPageState(STATE_LOADING);
    }

    /**
     * Recomputes the shelf button on each resume, so the label matches current shelf membership
     * after returning from other screens. The "#80" colour is the same orange at half alpha and
     * marks the book as already on the shelf.
     */
    @Override
    protected void onResume() {
        super.onResume();
        org.greenrobot.eventbus.EventBus.getDefault().post("event_share_closspd");
        if (getBookshelfState(bookId) == 1) {
            addBookstoreText.setText("已在书架");
            addBookstoreText.setTextColor(Color.parseColor("#80f7601d"));
        } else {
            addBookstoreText.setText("加入书架");
            addBookstoreText.setTextColor(Color.parseColor("#FFf7601d"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ExposureTracker.INSTANCE.unregister(this);
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    /**
     * Receives every String posted on the default EventBus; only the refresh event reloads, and
     * all other strings are ignored.
     */
    @Subscribe
    public void onEventMainThread(String event) {
        if (TextUtils.equals("event_refresh_book_info_data", event)) {
            loadBookInfo();
        }
    }

    /**
     * Clears both ad containers before adding fresh ad views, so a repeated bindBookInfo replaces
     * the ads instead of stacking them. Any exception while building them is swallowed, so an ad
     * failure never stops the rest of the binding.
     */
    private void addAdViews() {
        try {
            adRoot.removeAllViews();
            // Each ad view reports through this callback whether its container should collapse to
            // GONE or show.
            adRoot.addView(new TDBookInfoAdvertView(this, hide -> setAdRootHidden(hide)));
            extraAdRoot.removeAllViews();
            extraAdRoot.addView(new TDBookInfoExtraAdvertView(this, hide -> setExtraAdRootHidden(hide)));
        } catch (Exception ignored) {
        }
    }

    private void setAdRootHidden(boolean hide) {
        adRoot.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    private void setExtraAdRootHidden(boolean hide) {
        extraAdRoot.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    /**
     * Requests book info again. When a payload is already bound, only its binding and level flags
     * are copied from the response, and nextPageNo is re-read from the stored payload. A null
     * response, or no bound payload, leaves everything untouched.
     */
    private void loadBookInfo() {
        BookApi api = ApiClient.getInstance().create(BookApi.class);
        api.getBookInfo(bookId, 0, 1, dadianTag)
                .compose(RxSchedulers.applySchedulers())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new ApiSubscriber<BookInfoData>(this) {
                    @Override
                    protected void onSuccess(BookInfoData bookInfoData) {
                        if (bookInfoData == null) {
                            return;
                        }
                        if (BookInfoActivity.this.bookInfoData != null) {
                            nextPageNo = BookInfoActivity.this.bookInfoData.getNextPageNO();
                            BookInfoActivity.this.bookInfoData.setBinding(bookInfoData.isBinding());
                            BookInfoActivity.this.bookInfoData.setLevel(bookInfoData.isLevel());
                        }
                    }
                });
    }

    /**
     * Loads one page of comments for this book. New items are appended both to the shared comments
     * list and to the adapter, so the item click indexes into the same list the page was built
     * from.
     */
    private void loadComments(int page) {
        BookApi api = ApiClient.getInstance().create(BookApi.class);
        api.getComments(bookId, page, nextPageNo)
                .compose(RxSchedulers.applySchedulers())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new ApiSubscriber<BookInfoCommentData>(this) {
                    @Override
                    protected void onSuccess(BookInfoCommentData bookInfoCommentData) {
                        // A null or empty comment list changes nothing, including the visibility
                        // of the more and all links.
                        if (bookInfoCommentData.getCommentList() != null
                                && bookInfoCommentData.getCommentList().size() > 0) {
                            comments.addAll(bookInfoCommentData.getCommentList());
                            commentAdapter.addComments(bookInfoCommentData.getCommentList(), bookInfoCommentData.isHasNext());
                            // While the server reports more pages, the "more" link stays. On the
                            // last page the "all" link and divider replace it, and commentPage
                            // returns to 0.
                            if (bookInfoCommentData.isHasNext()) {
                                commentMoreText.setVisibility(View.VISIBLE);
                                commentAllText.setVisibility(View.GONE);
                                commentDivider.setVisibility(View.GONE);
                            } else {
                                commentPage = 0;
                                commentDivider.setVisibility(View.VISIBLE);
                                commentMoreText.setVisibility(View.GONE);
                                commentAllText.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    // Any failure resets commentPage, so the next "more" tap requests page 1
                    // again. The toast appears only while the device is online, and it prefers the
                    // server's message over the generic reload text.
                    @Override
                    public void onError(Throwable e, String message, int code, BookInfoCommentData data) {
                        super.onError(e, message, code, data);
                        commentPage = 0;
                        if (AppUtils.getNetworkInfo().isConnectToNetwork()) {
                            if (!TextUtils.isEmpty(message)) {
                                AppUtils.showToast(message, false);
                            } else {
                                AppUtils.showToast(getString(R.string.error_reload), false);
                            }
                        }
                    }
                });
    }

    /**
     * Skips the work once bookInfoSaved is set; bindBookInfo calls this only for non-preview data.
     */
    private void saveBookInfoAsync() {
        if (!bookInfoSaved) {
            addDisposable(
                    Observable.create((ObservableOnSubscribe<Object>) emitter -> persistBookInfo(emitter))
            );
        }
    }

    /**
     * Writes the current bookInfoDetail through BookInfoDao and only then sets the flag, so if the
     * save throws, the flag stays false and a later bind tries again.
     */
    private void persistBookInfo(ObservableEmitter emitter) throws Exception {
        bookInfoDao.saveBookInfo(bookInfoDetail);
        bookInfoSaved = true;
    }

    /**
     * Shows the game entry only when the profile's game-center switch equals 1. With no
     * application data or profile, the visibility is left unchanged.
     */
    public void updateGameEntry() {
        if (gameEntry != null) {
            if (ApplicationData.instance != null && ApplicationData.instance.getUserProfile() != null) {
                int user = ApplicationData.instance.getUserProfile().getGameCenterSwitch() == 1 ? 1 : 0;
                gameEntry.setVisibility(user != 0 ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Binds a loaded payload into the page. preview is recorded before the null check, so
     * setPageState honours it even for empty data. A payload without a detail still replaces
     * bookInfoData and nextPageNo, but binds nothing else. Otherwise ads are added, non-preview
     * details are persisted, and either the preview or the full layout is filled. The notice and
     * comment sections, shared by both modes, come last. The method can run more than once,
     * because the adapters are created on first use and then reused.
     */
    public void bindBookInfo(final BookInfoData bookInfoData, boolean preview) {
        this.isPreview = preview;
        if (bookInfoData == null) {
            return;
        }
        ExposureTracker.INSTANCE.startExposure("bookdetail_display_");
        nextPageNo = bookInfoData.getNextPageNO();
        bookInfoDetail = bookInfoData.getBookInfo();
        this.bookInfoData = bookInfoData;
        if (bookInfoDetail == null) {
            return;
        }

        addAdViews();

        if (!preview) {
            saveBookInfoAsync();
        }
        Glide.with(this)
                .load(bookInfoDetail.getCoverImage())
                .placeholder(R.drawable.default_book_cover)
                .into(coverImage);
        // In preview the cover and author taps are disabled, and the reward, share and category
        // controls are hidden, so those click cases cannot be reached.
        coverImage.setEnabled(!preview);
        if (bookInfoDetail.isFree()) {
            specialFreeIcon.setImageResource(R.drawable.book_info_free);
        }
        // Checked after the free flag, so a book flagged as both free and special shows the
        // special badge.
        if (bookInfoDetail.isSpecial()) {
            specialFreeIcon.setImageResource(R.drawable.book_info_special);
        }

        // The header name drops all whitespace: a newline becomes a space, then every whitespace
        // run is removed, so "Old Town\nTales" becomes "OldTownTales". The toolbar title keeps the
        // raw text.
        String title = bookInfoDetail.getTitle();
        title = title.replace('\n', ' ');
        title = title.replaceAll("\\s*", "");
        nameText.setText(title);
        titleText.setText(bookInfoDetail.getTitle());
        // Line count is known only after layout, so the size is chosen in a posted runnable: 16sp
        // when the name wraps and 18sp when it fits on one line.
        nameText.post(new Runnable() {
            @Override
            public void run() {
                if (nameText.getLineCount() > 1) {
                    nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                } else {
                    nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                }
            }
        });
        authorText.setText(bookInfoDetail.getAuthors());
        authorText.setTextColor(preview ? getResources().getColor(R.color.book_info_author) : getResources().getColor(R.color.book_info_author_color));
        authorText.setEnabled(!preview);
        categoryLayout.setVisibility(preview ? View.GONE : View.VISIBLE);
        rewardView.setVisibility(preview ? View.INVISIBLE : View.VISIBLE);
        shareView.setVisibility(preview ? View.INVISIBLE : View.VISIBLE);

        // Preview swaps the full detail sections for the out-of-date panel, the editor-notice
        // button, the comment count and the similar-books list; each line here mirrors the other
        // group.
        aboutView.setVisibility(preview ? View.GONE : View.VISIBLE);
        metaLayout.setVisibility(preview ? View.GONE : View.VISIBLE);
        detailLayout.setVisibility(preview ? View.GONE : View.VISIBLE);
        dirLayout.setVisibility(preview ? View.GONE : View.VISIBLE);
        newChapterLayout.setVisibility(preview ? View.GONE : View.VISIBLE);
        detailDivider.setVisibility(preview ? View.GONE : View.VISIBLE);
        tabStrip.setVisibility(preview ? View.GONE : View.VISIBLE);
        tabDetailView.setVisibility(preview ? View.GONE : View.VISIBLE);
        viewPager.setVisibility(preview ? View.GONE : View.VISIBLE);
        bottomLayout.setVisibility(preview ? View.GONE : View.VISIBLE);
        outOfDateView.setVisibility(preview ? View.VISIBLE : View.GONE);
        onlineNoticeButton.setVisibility(preview ? View.VISIBLE : View.GONE);
        commentCountButton.setVisibility(preview ? View.VISIBLE : View.GONE);
        readingView.setVisibility(preview ? View.VISIBLE : View.GONE);
        if (preview) {
            headerLayout.setPadding((int) getResources().getDimension(R.dimen.spacing_normal), (int) getResources().getDimension(R.dimen.gene_spacing),
                    (int) getResources().getDimension(R.dimen.spacing_normal), (int) getResources().getDimension(R.dimen.spacing_normal));
            // The preview shows a plain count line that links to the comment page through the
            // comment_count click case.
            commentCountButton.setText(bookInfoDetail.getCommentCount() + "人发表过评论");
            commentCountButton.setOnClickListener(this);
            onlineNoticeButton.setOnClickListener(this);
            if (similarBooksAdapter == null) {
                similarBooksAdapter = new BookCardAdapter(this, 2);
                readingListView.setAdapter(similarBooksAdapter);
            }
            // Tapping a similar book opens another detail page, passing only the tapped book's id
            // taken from the payload's similar-books list.
            similarBooksAdapter.setData(bookInfoData.getSimilarBooks());
            readingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    EventTracker.track("bookdetail_offlineBook_shuYouZaiKan_bookdetail");
                    Intent intent = new Intent(BookInfoActivity.this, BookInfoActivity.class);
                    intent.putExtra(BookInfoActivity.BOOK_ID_KEY, ((BookEndPageBooksInfo) bookInfoData.getSimilarBooks().get(position)).getBookId());
                    startActivity(intent);
                }
            });

            // Caps how far the header can scroll: screen height minus toolbar height minus 40dp.
            // For example, a 1920px screen with a 144px toolbar and 40dp = 120px at 3x density
            // gives 1656px.
            int contentHeight = AppUtils.getScreenHeightFromContext((Context) this)
                    - getResources().getDimensionPixelOffset(R.dimen.comm_toolbar_height)
                    - AppUtils.dpToPx(40.0F);
            scrollLayout.setScrollMaxY(contentHeight);
            scrollLayout.requestLayout();
        } else {
            // Serial books show per-thousand-character pricing. Finished books sold only as a
            // whole (getIsOnlyWhole() > 0) show the whole-book price, and other finished books
            // show per-thousand pricing with the finished label.
            if (bookInfoDetail.isSerial()) {
                wordCountText.setText(bookInfoDetail.getNumOfChars() + "（连载）");
                priceText.setText(bookInfoDetail.getPrice() + "塔豆/千字");
            } else if (bookInfoDetail.isWhole() && bookInfoData.getIsOnlyWhole() > 0){
                wordCountText.setText(bookInfoDetail.getNumOfChars() + "（全本）");
                priceText.setText(bookInfoDetail.getOnlyWholePrice() + "塔豆/全本");
            } else {
                wordCountText.setText(bookInfoDetail.getNumOfChars() + "（全本）");
                priceText.setText(bookInfoDetail.getPrice() + "塔豆/千字");
            }
            firstCategoryText.setText(bookInfoDetail.getCategoryName());
            // The second category chip shows only when a sub-category name exists; its click opens
            // the sub-category list.
            if (!TextUtils.isEmpty(bookInfoDetail.getCategoryNextName())) {
                secondCategoryText.setText(bookInfoDetail.getCategoryNextName());
                secondCategoryText.setVisibility(View.VISIBLE);
            } else {
                secondCategoryText.setVisibility(View.GONE);
            }
            //显示全本折扣
            if (bookInfoDetail.isWhole()) {
                // A whole-only book whose whole price equals its only-whole price shows the
                // no-discount view. Any other whole book shows the discount label, and books not
                // sold whole show the no-discount view.
                if (bookInfoData.getIsOnlyWhole() > 0
                        && bookInfoDetail.getWholePrice() == bookInfoDetail.getOnlyWholePrice()) {
                    noDiscountView.setVisibility(View.VISIBLE);
                    wholeBuyText.setVisibility(View.GONE);
                } else {
                    noDiscountView.setVisibility(View.GONE);
                    wholeBuyText.setVisibility(View.VISIBLE);
                    showWholeBookDiscount(bookInfoDetail.getVipPrice(), bookInfoDetail.getWholePrice());
                }
            } else {
                noDiscountView.setVisibility(View.VISIBLE);
                wholeBuyText.setVisibility(View.GONE);
            }

            popularityText.setText(bookInfoDetail.getTotalView());
            commentNumText.setText(bookInfoDetail.getCommentCount());
            // "--" stands in for an empty or null reading rate.
            if (TextUtils.isEmpty(bookInfoDetail.getReadingRate())) {
                readingRateText.setText("--");
            } else {
                readingRateText.setText(bookInfoDetail.getReadingRate());
            }
            showIntro(bookInfoDetail.getIntro());

            // Serial books show the latest-chapter row, make it clickable and flag paid chapters
            // with the VIP icon. Finished books hide the row and show the total chapter count with
            // a finished status.
            if (bookInfoDetail.isSerial()) {
                newChapterLayout.setVisibility(View.VISIBLE);
                newChapterLayout.setOnClickListener(this);
                chapterNumText.setText("连载至"
                        + bookInfoDetail.getBookPartsCount()
                        + "章");
                statusText.setText("更新于"
                        + bookInfoDetail.getNewPartUpdateDate());
                newChapterText.setText("最新章节："
                        + bookInfoDetail.getNewPartTitle());
                if (bookInfoDetail.isNewPartIsCharge()) {
                    chapterVipIcon.setVisibility(View.VISIBLE);
                } else {
                    chapterVipIcon.setVisibility(View.GONE);
                }
            } else {
                newChapterLayout.setVisibility(View.GONE);
                chapterNumText.setText("共"
                        + bookInfoDetail.getBookPartsCount()
                        + "章");
                statusText.setText("已完结");
            }
        }

        // The notice bar is shown only when a notice message exists. init receives the window
        // manager before startScroll starts the scrolling title.
        if (bookInfoData.getNoticeMessage() != null) {
            noticeLayout.setVisibility(View.VISIBLE);
            noticeDivider.setVisibility(View.VISIBLE);
            noticeText.setText(bookInfoData.getNoticeMessage().getMsTitle());
            noticeText.init(getWindowManager());
            noticeText.startScroll();
        }

        // comments holds the payload's own list; loadComments appends later pages to it, and the
        // item click reads positions from it.
        comments = bookInfoData.getCommentList();
        if (comments == null || comments.size() <= 0) {
            commentLayout.setVisibility(View.GONE);
            allCommentText.setVisibility(View.GONE);
            commentCountText.setVisibility(View.GONE);
            noCommentView.setVisibility(View.VISIBLE);
        } else {
            //初始化评论列表
            commentLayout.setVisibility(View.VISIBLE);
            // With comments present, the header shows the total count from the detail, for example
            // "· 12条评论" for a count of 12.
            allCommentText.setVisibility(View.VISIBLE);
            commentCountText.setVisibility(View.VISIBLE);
            commentCountText.setText("· " + bookInfoDetail.getCommentCount() + "条评论");
            noCommentView.setVisibility(View.GONE);

            commentMoreLayout.setVisibility(View.VISIBLE);
            // isCommentMore chooses between the "more" link, which loads further pages here, and
            // the "all" link with divider, which opens the full comment page.
            if (bookInfoDetail.isCommentMore()) {
                commentMoreText.setVisibility(View.VISIBLE);
                commentDivider.setVisibility(View.GONE);
                commentAllText.setVisibility(View.GONE);
            } else {
                commentMoreText.setVisibility(View.GONE);
                commentDivider.setVisibility(View.VISIBLE);
                commentAllText.setVisibility(View.VISIBLE);
            }
            // The adapter is created once and reused, so later binds only replace its data.
            if (commentAdapter == null) {
                commentAdapter = new CommentListAdapter(this);
                commentListView.setAdapter(commentAdapter);
            }
            commentAdapter.setData(comments, bookInfoDetail.isCommentMore(), bookInfoDetail.getId());
            commentAdapter.setShowDivider(false);
            commentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    EventTracker.track("bookdetail_bookreviewdetail");
                    EventTracker.track("bookdetail_bookreviewDetail");
                    // Opens the tapped comment's detail URL, made absolute by toFullUrl, in the
                    // pop-up browser.
                    String url = comments.get(position).getDetailUrl();
                    openPopBrowser(AppUtils.toFullUrl(url));
                }
            });
        }
    }

    /**
     * Builds the discount label as one string ending in a space and a "#" placeholder. With
     * vipPrice 80 and wholePrice 100 it is "全本特惠80塔豆/100塔豆 #". The strikethrough and 0.8 size
     * spans cover "100塔豆", from the end of price1 up to the space, and the image span replaces the
     * final "#" with the discount badge. With vipPrice null the text is "全本特惠100塔豆 #" and the
     * strike range is empty.
     */
    private void showWholeBookDiscount(Integer vipPrice, int wholePrice) {
        String price1 = "全本特惠" + ((vipPrice == null) ? wholePrice : vipPrice) + "塔豆" + ((vipPrice == null) ? "" : "/");
        String price2 = price1 + ((vipPrice == null) ? "" : wholePrice + "塔豆") + " #";
        SpannableString spannableString = new SpannableString(price2);
        spannableString.setSpan(new StrikethroughSpan(), price1.length(), price2.length() - 1 - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new RelativeSizeSpan(0.8f), price1.length(), price2.length() - 1 - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ImageSpan(this, R.drawable.book_info_discount, ImageSpan.ALIGN_BASELINE), price2.length() - 1, price2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        wholeBuyText.setText(spannableString);
    }

    /**
     * Sets the full intro, then checks after layout whether it needs more than four lines. If it
     * does, introShort is rebuilt from the first four layout lines, the view is capped at four
     * lines, the expand icon is shown and the detail row becomes clickable. If it does not, or
     * anything fails, introShort is cleared and the row is made unclickable.
     */
    private void showIntro(String intro) {
        introText.setText(intro);
        introText.post(new Runnable() {
            @Override
            public void run() {
                if (introText.getLineCount() > 4) {
                    try {
                        int width = introText.getWidth();
                        float textSize = introText.getTextSize();
                        // Rough characters per line, treating each character as wide as the text
                        // size; a 1000px view with 40px text gives 25.
                        int charLines = (int) (width / textSize);
                        Layout layout = introText.getLayout();
                        String text = layout.getText().toString();
                        String bookDetailSub = "";
                        for (int i = 0; i < 4; i++) {
                            int lineStart = layout.getLineStart(i);
                            int lineEnd = layout.getLineEnd(i);
                            String subString = text.substring(lineStart, lineEnd);
                            bookDetailSub += subString;
                        }
                        Log.v("intro", "contentFour=" + bookDetailSub);


                        // If the fourth line is within four characters of the estimate, the
                        // excerpt's last four characters are dropped. For example, with 25 per
                        // line, a fourth line of 22 characters gives len 23 > 21, so it is
                        // trimmed.
                        int lineStart = layout.getLineStart(3);
                        int lineEnd = layout.getLineEnd(3);
                        int len = lineEnd - lineStart + 1;
                        if (len > charLines - 4) {
                            introShort = bookDetailSub.substring(0, bookDetailSub.length() - 4);
                        } else {
                            introShort = bookDetailSub;
                        }

                        Log.v("intro", "bookDetailSub=" + introShort);

                        introText.setText(introShort);
                        introText.setMaxLines(4);
                        introExpandIcon.setVisibility(View.VISIBLE);
                        detailLayout.setClickable(true);
                    } catch (Exception e) {
                        introShort = null;
                        introExpandIcon.setVisibility(View.GONE);
                        detailLayout.setClickable(false);
                    }
                } else {
                    introShort = null;
                    introExpandIcon.setVisibility(View.GONE);
                    detailLayout.setClickable(false);

                }
            }
        });
    }

    private void setupScrollListener() {
        // Pushes the toolbar title far above its slot until the first scroll event places it.
        titleText.setTranslationY(-1000);
        scrollLayout.setOnScrollListener(new ScrollableLayout.OnScrollListener() {
            @Override
            public void onScroll(int currentY, int maxY) {
                // The tab fragment receives the raw offset. The value is then negated, so it goes
                // below zero as the header scrolls up.
                ExposureTracker.INSTANCE.onScroll(currentY, ExposureTracker.INSTANCE.getVisibleBottom(BookInfoActivity.this), "bookdetail_display_");
                bookTabFragment.setTabOffset(currentY);
                currentY = -currentY;

                int alpha = 0;
                // Measured on first use because view positions are zero before layout.
                // titleScrollStart is the distance from the title's top to the toolbar's bottom,
                // and titleTargetY adds the name's bottom to it; both are recomputed while either
                // value is still zero.
                if (titleScrollStart == 0) {
                    float titleTop = titleText.getTop();
                    float toolbarBottom = ((View)titleText.getParent()).getBottom();
                    titleScrollStart = toolbarBottom - titleTop;
                    titleTargetY = coverBottom + titleScrollStart;
                }
                if (coverBottom == 0) {
                    coverBottom = nameText.getBottom();
                    titleTargetY = coverBottom + titleScrollStart;
                }
                // Divider alpha rises from 60 to 255 over the name's height. With coverBottom 300,
                // a 150px scroll gives 150 * 195 / 300 + 60 = 157; at 300px or more it is capped
                // at 255. With no scroll, alpha stays 0 and the divider is hidden.
                if (currentY < 0) {
                    alpha = (int) (Math.abs(currentY) * 195 / coverBottom + 60);
                    alpha = Math.min(alpha, 255);
                    toolbarDivider.setVisibility(View.VISIBLE);
                } else {
                    toolbarDivider.setVisibility(View.GONE);
                }
                toolbarDivider.getBackground().setAlpha(alpha);

                // The title slides up as the header scrolls. With titleTargetY 370, a 150px scroll
                // places it at 220, and from 370px on it stays at 0, its place in the toolbar.
                titleText.setTranslationY(Math.max(0, titleTargetY + currentY));
            }
        });
    }

    /**
     * Looks up and wires every view, creates or reuses the two tab fragments, and installs the
     * status retry, the scroll listener and the game entry visibility. It runs once from onCreate
     * after bookId and dadianTag are final, since new fragments capture them.
     */
    private void initViews() {
        bookInfoDao = new BookInfoDao();

        backView = findViewById(R.id.back_iv);
        backView.setOnClickListener(this);

        gameEntry = (TransparentImageView) findViewById(R.id.book_info_game);
        gameEntry.setOnClickListener(this);

        titleText = (TextView) findViewById(R.id.book_info_title);
        rewardView = findViewById(R.id.book_info_reward);
        rewardView.setOnClickListener(this);
        shareView = findViewById(R.id.book_info_share);
        shareView.setOnClickListener(this);
        toolbarDivider = findViewById(R.id.toobar_divider);

        adView = findViewById(R.id.view_adview);
        adImage = (ImageView) adView.findViewById(R.id.adview_iv);
        adTipText = (TextView) adView.findViewById(R.id.adview_tip);

        headerLayout = (LinearLayout) findViewById(R.id.book_info_header);
        coverImage = (ImageView) findViewById(R.id.book_info_cover);
        coverImage.setOnClickListener(this);
        specialFreeIcon = (ImageView) findViewById(R.id.book_info_special_free);
        nameText = (TextView) findViewById(R.id.book_info_name);
        authorText = (TextView) findViewById(R.id.book_info_author);
        authorText.setOnClickListener(this);
        metaLayout = (LinearLayout) findViewById(R.id.book_info_mes);
        wordCountText = (TextView) findViewById(R.id.book_info_words);
        priceText = (TextView) findViewById(R.id.book_info_price);
        categoryLayout = (LinearLayout) findViewById(R.id.book_info_category);
        firstCategoryText = (TextView) findViewById(R.id.book_info_first_category);
        firstCategoryText.setOnClickListener(this);
        secondCategoryText = (TextView) findViewById(R.id.book_info_second_category);
        secondCategoryText.setOnClickListener(this);
        noDiscountView = findViewById(R.id.book_info_nodiscount);
        wholeBuyText = (TextView) findViewById(R.id.book_info_whole_buy);
        wholeBuyText.setOnClickListener(this);
        popularityText  = (TextView) findViewById(R.id.book_info_popularity);

        outOfDateView = (RelativeLayout) findViewById(R.id.out_of_date_view);
        onlineNoticeButton = (Button) findViewById(R.id.online_notice);
        readingView = (LinearLayout) findViewById(R.id.reading_view);
        readingListView = (NotScrollListView) findViewById(R.id.reading_lv);
        commentCountButton = (TextView) findViewById(R.id.comment_count);

        aboutView = (LinearLayout) findViewById(R.id.book_about_view);
        commentNumText = (TextView) findViewById(R.id.book_info_commentnum);
        commentCountLayout = (LinearLayout) findViewById(R.id.book_info_commentnum_ll);
        commentCountLayout.setOnClickListener(this);
        readingRateText = (TextView) findViewById(R.id.book_info_readingRate);
        detailLayout = (RelativeLayout) findViewById(R.id.book_info_detail_rl);
        detailLayout.setOnClickListener(this);
        introText = (TextView) findViewById(R.id.book_info_detail_tv);
        introExpandIcon = (ImageView) findViewById(R.id.book_info_detail_expand_iv);
        detailDivider = findViewById(R.id.divider_detail);
        dirLayout = (LinearLayout) findViewById(R.id.book_info_dir_ll);
        dirLayout.setOnClickListener(this);
        chapterNumText = (TextView) findViewById(R.id.book_info_chapternum);
        statusText = (TextView) findViewById(R.id.book_info_status);
        newChapterLayout = (LinearLayout) findViewById(R.id.book_info_newchapter_ll);
        newChapterText = (TextView) findViewById(R.id.book_info_new_chapter);
        chapterVipIcon = (ImageView) findViewById(R.id.book_info_chapter_vip);

        allCommentText = (TextView) findViewById(R.id.book_info_all_comment);
        allCommentText.setOnClickListener(this);
        commentCountText = (TextView) findViewById(R.id.book_info_comment_count);
        commentLayout = (LinearLayout) findViewById(R.id.book_info_comment_ll);
        commentListView = (NotScrollListView) findViewById(R.id.book_info_comment_lv);
        commentMoreLayout = (LinearLayout) findViewById(R.id.book_info_comment_more);
        commentMoreText = (TextView) findViewById(R.id.comment_more);
        commentMoreText.setOnClickListener(this);
        commentAllText = (TextView) findViewById(R.id.comment_all);
        commentAllText.setOnClickListener(this);
        commentDivider = findViewById(R.id.book_info_comment_divider);
        noCommentView = (LinearLayout) findViewById(R.id.book_info_no_comment);
        writeCommentButton = (Button) findViewById(R.id.book_info_write_comment);
        writeCommentButton.setOnClickListener(this);

        bottomLayout = (LinearLayout) findViewById(R.id.book_info_bottom);
        downloadLayout = (LinearLayout) findViewById(R.id.book_info_download);
        downloadLayout.setOnClickListener(this);
        readText = (TextView) findViewById(R.id.book_info_read);
        readText.setOnClickListener(this);
        addBookstoreText = (TextView) findViewById(R.id.book_info_add_bookstore);
        addBookstoreText.setOnClickListener(this);

        noticeLayout = (LinearLayout) findViewById(R.id.notice);
        noticeText = (AutoScrollTextView) findViewById(R.id.book_info_notice);
        noticeDivider = findViewById(R.id.divider);
        noticeText.setOnClickListener(this);

        scrollLayout = (ScrollableLayout) findViewById(R.id.book_info_sl_root);
        ptrLayout = (PtrClassicFrameLayout) findViewById(R.id.book_info_ptr);
        // This activity decides whether a pull may start (checkCanDoRefresh) and what a pull
        // reloads (onRefreshBegin).
        ptrLayout.setPtrHandler(this);
        viewPager = (ViewPager) findViewById(R.id.book_info_vp);
        pages = new ArrayList<>();
        // After a recreation the pager shows the tabs it restored, not new ones.
        Fragment restoredBookTab = getSupportFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":0");
        Fragment restoredRelatedTab = getSupportFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":1");
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>".
        // Reusing those instances keeps pages, bookTabFragment and relatedTabFragment pointing at
        // the fragments the pager actually shows.
        bookTabFragment = restoredBookTab instanceof BookInfoTabFragment ? (BookInfoTabFragment) restoredBookTab
                : BookInfoTabFragment.newInstance(bookId, 0, dadianTag);
        relatedTabFragment = restoredRelatedTab instanceof BookInfoTabFragment ? (BookInfoTabFragment) restoredRelatedTab
                : BookInfoTabFragment.newInstance(bookId, 1, dadianTag);
        pages.add(bookTabFragment);
        pages.add(relatedTabFragment);
        BookInfoPagerAdapter pagerAdapter = new BookInfoPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabStrip = (TaduTabStrip) findViewById(R.id.book_info_slidingtab);
        // The strip forwards page changes to this activity, which is how onPageSelected runs.
        tabStrip.setViewPager(viewPager);
        tabStrip.setOnPageChangeListener(this);
        tabDetailView = findViewById(R.id.book_info_slidingtab_detail);

        statusView = (TDStatusView) findViewById(R.id.book_info_status_view);
        statusView.setOnStatusClickListener(new TDStatusView.StatusClickListener() {
            @Override
            public void onStatusClick(int statusCode, boolean create) {
                // 32 is the code setPageState uses for STATE_ERROR, so only the error screen
                // retries: it returns to loading and asks the book tab to load again.
                if (statusCode == 32) {
                    setPageState(STATE_LOADING);
                    bookTabFragment.loadData();
                }
            }
        });

        viewPager.setCurrentItem(0);
        // Starts on the book tab and makes its fragment the container ScrollableLayout scrolls
        // with; onPageSelected updates this on each tab change.
        scrollLayout.getHelper().setCurrentScrollableContainer(pages.get(0));

        adViewNew = findViewById(R.id.adview_ll_new);
        adRoot = (ViewGroup) findViewById(R.id.layout_ad_root);
        extraAdRoot = (ViewGroup) findViewById(R.id.layout_ad_extra_root);

        setupScrollListener();
        updateGameEntry();
    }

    /**
     * Handles taps for every view that initViews or bindBookInfo registered with this activity,
     * after the base handler runs. Many cases check bookInfoDetail first, so they do nothing
     * before data has been bound.
     */
    @Override
    public void onClickNoCombo(View v) {
        super.onClickNoCombo(v);
        switch (v.getId()) {
            case R.id.back_iv:
                EventTracker.track("bookdetail_return");
                finish();
                break;
            case R.id.book_info_reward:
                if (bookInfoDetail!=null){
                    // Runs first so the reward URL carries the chapter from reading history or the
                    // shelf.
                    loadReadingChapter(bookId);
                    EventTracker.track("bookdetail_reward");
                    String rewardUrl = bookInfoDetail.getTipUrl() + "&chapterId=" + chapterId;
                    rewardUrl = AppUtils.toFullUrl(rewardUrl);
                    openPopBrowser(rewardUrl);
                }
                break;
            case R.id.book_info_share:
                // Returning here has the same effect as break, because nothing follows the switch.
                if (bookInfoDetail == null) {
                    return;
                }

                EventTracker.track("bookdetail_share");
                SharePopupWindow sharePopupWindow = new SharePopupWindow(this
                        , bookInfoDetail.getTitle()
                        , bookInfoDetail.getIntro()
                        , bookInfoDetail.getCoverImage()
                        , bookInfoDetail.getHbookDetailUrl()
                        , ""
                        , 0
                        , -3
                        , 0);
                sharePopupWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
                break;
            case R.id.book_info_game:
                EventTracker.track("gameCenter_bookdetail");
                openPopBrowser(AppConstants.GAME_CENTER_URL, 32);
                break;
            case R.id.book_info_author:
                if (bookInfoDetail != null) {
                    EventTracker.track("bookdetail_authorPage");
                    EventTracker.track("bookdetail_author");
                    String url = bookInfoDetail.getAuthorUrl();
                    openPopBrowser(AppUtils.toFullUrl(url));
                }
                break;
            case R.id.book_info_first_category:
                if (bookInfoDetail != null) {
                    EventTracker.track("bookdetail_category");
                    Intent intent = new Intent(this, CategoryBookListActivity.class);
                    intent.putExtra("mTitle", bookInfoDetail.getCategoryName());
                    intent.putExtra("id", bookInfoDetail.getCategoryId());
                    startActivity(intent);
                }
                break;
            // Carries both the parent category and the sub-category, each as a name and an id.
            case R.id.book_info_second_category:
                if (bookInfoDetail != null) {
                    EventTracker.track("bookdetail_category");
                    Intent intent = new Intent(this, CategoryBookListActivity.class);
                    intent.putExtra("mTitle", bookInfoDetail.getCategoryName());
                    intent.putExtra("id", bookInfoDetail.getCategoryId());
                    intent.putExtra("mSubTitle", bookInfoDetail.getCategoryNextName());
                    intent.putExtra("subId", bookInfoDetail.getCategoryNextId());
                    startActivity(intent);
                }
                break;
            case R.id.book_info_whole_buy:
                // Needs only bookId, so it works even before data is bound.
                Intent intent = new Intent(this, WholeBookBuyActivity.class);
                intent.putExtra("wholebookbuy_id", bookId);
                startActivity(intent);
                break;
            case R.id.book_info_all_comment:
                if (bookInfoDetail != null) {
                    EventTracker.track("bookdetail_bookreview");
                    openPopBrowser(AppUtils.toFullUrl(bookInfoDetail.getCommentUrl()));
                }
                break;
            case R.id.book_info_commentnum_ll:
            case R.id.comment_all:
                if (bookInfoDetail != null) {
                    EventTracker.track("bookdetail_bookreview");
                    String commentUrl = bookInfoDetail.getCommentUrl();
                    commentUrl = AppUtils.toFullUrl(commentUrl);
                    openPopBrowser(commentUrl);
                }
                break;
            case R.id.book_info_cover:
                EventTracker.track("bookdetail_pic_reader");
                openReader();
                break;
            case R.id.book_info_detail_rl:
                // The expand icon doubles as the state flag. While it is hidden the intro is
                // expanded or was never truncated, so a tap collapses it to four lines of
                // introShort (or the full text when introShort is empty) and shows the icon. While
                // it is visible, a tap lifts the line limit and shows the whole intro.
                if (bookInfoDetail != null) {
                    String bookDetail = bookInfoDetail.getIntro();
                    if (introExpandIcon.getVisibility() == View.GONE) {
                        introText.setText(TextUtils.isEmpty(introShort) ? bookDetail : introShort);
                        introText.setMaxLines(4);
                        introExpandIcon.setBackgroundResource(R.drawable.book_info_detail_expand);
                        introExpandIcon.setVisibility(View.VISIBLE);
                    } else {
                        introText.setMaxLines(Integer.MAX_VALUE);
                        introText.setText(bookDetail);
                        introExpandIcon.setVisibility(View.GONE);
                    }
                }
                break;
            case R.id.book_info_dir_ll:
                if (bookInfoDetail == null) {
                    break;
                }
                // Starts DirectoryCacheLoader's directory load for this book, then opens the
                // catalogue. themeNum is 6 in night mode and 0 otherwise.
                boolean nightMode = PrefUtil.isNightMode();
                EventTracker.track("bookdetail_catalog");
                BookShelfDao bookShelfDao = new BookShelfDao();
                new DirectoryCacheLoader().loadDirectoryAsync(BookInfoActivity.this, bookId);
                Bundle bundle = new Bundle();
                bundle.putString("bookName", bookInfoDetail.getTitle());
                bundle.putString("bookId", bookId);
                bundle.putInt("themeNum", nightMode ? 6 : 0);
                // chapterNum is added only when the shelf entry can be read; any failure just
                // leaves it out of the bundle.
                try {
                    bundle.putInt("chapterNum", bookShelfDao.getBookById(bookId).getChapterInfo().getChapterNum());
                } catch (Exception e) {
                }
                bundle.putBoolean("isFromBookActivity", false);
                Intent intent2 = new Intent(BookInfoActivity.this, MyDirMarkActivity.class);
                intent2.putExtras(bundle);
                BookInfoActivity.this.startActivity(intent2);
                break;
            case R.id.book_info_newchapter_ll:
                // Opens the reader directly at the newest part, by number and id, with offset 0.
                if (bookInfoDetail != null) {
                    EventTracker.track("bookdetail_newestchapter");
                    AppDialogUtil.openBookActivity(this, bookId, bookInfoDetail.getNewPartNum(), bookInfoDetail.getNewPartId(), 0, -1, false);
                }
                break;
            case R.id.book_info_download:
                EventTracker.track("bookdetail_download");
                Intent i = new Intent(BookInfoActivity.this, BatchDownloadActivity.class);
                i.putExtra(BookInfoActivity.BOOK_ID_KEY, bookId);
                BookInfoActivity.this.startActivity(i);
                break;
            case R.id.book_info_read:
                EventTracker.track("bookdetail_reader");
                openReader();
                break;
            case R.id.book_info_add_bookstore:
                EventTracker.track("bookdetail_addtoBookshelf");
                // Only books not on the shelf are added; a book already there gets a repeat toast
                // instead.
                if (getBookshelfState(bookId) == -1){
                    UserService userService = new UserService();
                    userService.addBookToShelf(this, bookId,true, new CallBackInterface() {
                        @Override
                        public Object callBack(Object object) {
                            // On a BookInfo result, the label switches to the on-shelf style and
                            // the book is removed from the pre-delete table.
                            if (object instanceof BookInfo) {
                                BookInfo book = (BookInfo)object;
                                if (book != null) {
                                    addBookstoreText.setText("已在书架");
                                    addBookstoreText.setTextColor(Color.parseColor("#80f7601d"));

                                    PreDeleteBookDao preDeleteBookDao = new PreDeleteBookDao();
                                    preDeleteBookDao.deleteByBookId(bookId);
                                }
                            }
                            return null;
                        }
                    });
                }else {
                    AppUtils.showToast(getString(R.string.book_add_bookshelf_repeat),false);
                }
                break;
            case R.id.book_info_write_comment:
                EventTracker.track("bookdetail_writebookreview");
                // Uses the detail's id rather than bookId; type 1 is passed to the comment screen
                // unchanged.
                intent = new Intent(this, AddCommentActivity.class);
                intent.putExtra("bookId", bookInfoDetail.getId());
                intent.putExtra("type", 1);
                startActivity(intent);
                break;
            case R.id.comment_more:
                EventTracker.track("bookdetail_morebookreview");
                // Advanced before the request, so the first tap loads page 1; loadComments resets
                // it on the last page or on error.
                commentPage++;
                loadComments(commentPage);
                break;
            case R.id.comment_count:
                if (bookInfoDetail != null) {
                    String commentUrl = bookInfoDetail.getCommentUrl();
                    openPopBrowser(AppUtils.toFullUrl(commentUrl));
                }
                break;
            case R.id.book_info_notice:
                // This view is clickable only after bindBookInfo has shown a notice; the tap opens
                // the notice's URL when one is set.
                if (bookInfoData.getNoticeMessage().getMsUrl()!=null){
                    EventTracker.track("bookdetail_operation");
                    AdvertRouter.open(bookInfoData.getNoticeMessage().getMsUrl(), this);
                }
                break;
            case R.id.online_notice:
                // After a successful notification, taps send no request and show only a network or
                // "already notified" toast.
                if (editorNotified){
                    if (!AppUtils.getNetworkInfo().isConnectToNetwork()) {
                        AppUtils.showCenterToast("网络异常，请检查网络", false);
                    } else {
                        AppUtils.showCenterToast("已通知小编", false);
                    }
                } else {
                    ApiClient.getInstance().create(BookApi.class)
                            .notifyEditor(bookId)
                            .compose(RxSchedulers.applySchedulers())
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(new ApiSubscriber<Object>(this) {
                                @Override
                                protected void onSuccess(Object o) {
                                    AppUtils.showCenterToast("已通知小编", false);
                                    // Set only on success, so a failed request can be retried with
                                    // the next tap.
                                    editorNotified = true;
                                }

                                @Override
                                public void onFailure(Throwable e, String message, int code) {
                                    super.onFailure(e, message, code);
                                    if (!AppUtils.getNetworkInfo().isConnectToNetwork()) {
                                        AppUtils.showCenterToast("网络异常，请检查网络", false);
                                    } else {
                                        AppUtils.showCenterToast(message, false);
                                    }
                                }
                            });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Maps the shelf manager's result to 1 when the book is on the shelf and -1 otherwise. Any
     * value other than -1 counts as present, and any exception from the lookup counts as absent.
     */
    public int getBookshelfState(String bookId) {
        int shelfIndex = -1;
        try {
            shelfIndex = BookShelfManager.getInstance().containsBook(bookId);
        } catch (Exception e) {
        }
        if (shelfIndex != -1) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Resumes at the shelf copy's saved chapter number, chapter id, offset and total size when the
     * book is on the shelf. Otherwise it opens at chapter 0 with an empty chapter id, offset 0 and
     * size -1.
     */
    private void openReader() {
        BookShelfDao bookShelfDao = new BookShelfDao();
        BookInfo book = bookShelfDao.getBookById(bookId);
        if (book != null) {
            AppDialogUtil.openBookActivity(this, book.getBookId(),
                    book.getChapterInfo().getChapterNum(), book.getChapterInfo().getChapterId(),
                    book.getChapterInfo().getChapterOffset(), book.getChapterTotalSize(), false);
        } else {
            AppDialogUtil.openBookActivity(this, bookId, 0, "", 0, -1, false);
        }
    }

    /**
     * Resets the overlay, bottom bar and header actions to their loading defaults, then applies
     * the state. Only STATE_CONTENT hides the overlay and restores share and reward, and the
     * bottom bar then follows isPreview. An unknown value keeps these defaults without changing
     * the status view's status.
     */
    public void setPageState(int pageState) {
        statusView.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.GONE);
        shareView.setVisibility(View.INVISIBLE);
        rewardView.setVisibility(View.INVISIBLE);
        switch (pageState) {
            case STATE_LOADING:
                statusView.setStatus(48);
                break;
            case STATE_CONTENT:
                shareView.setVisibility(View.VISIBLE);
                rewardView.setVisibility(View.VISIBLE);
                statusView.setVisibility(View.GONE);
                bottomLayout.setVisibility(isPreview ? View.GONE : View.VISIBLE);
                break;
            case STATE_ERROR:
                statusView.setStatus(32);
                break;
            case STATE_EMPTY:
                statusView.setStatus(64);
                break;
            case STATE_NO_NETWORK:
                statusView.setStatus(80);
                break;
        }
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Points the scroll helper at the newly shown tab so the header scrolls with it, then logs the
     * chosen tab.
     */
    @Override
    public void onPageSelected(int position) {
        scrollLayout.getHelper().setCurrentScrollableContainer(pages.get(position));
        if (position == 0) {
            EventTracker.track("bookdetail_relatedbook_tab");
        } else if (position == 1) {
            EventTracker.track("bookdetail_relatedbooklist_tab");
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Serves fragments straight from pages, returning null for positions outside the list and
     * reporting 0 pages while pages is null.
     */
    public class BookInfoPagerAdapter extends FragmentPagerAdapter {
        public BookInfoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (getCount() > position) {
                return (Fragment) pages.get(position);
            } else {
                return null;
            }
        }

        @Override
        public int getCount() {
            if (pages == null) {
                return 0;
            } else {
                return pages.size();
            }
        }
    }

    /**
     * Restarts comment paging and ends the pull-to-refresh animation that onRefreshBegin left
     * running.
     */
    public void resetCommentPaging() {
        commentPage = 0;
        ptrLayout.refreshComplete();
    }

    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        // A pull starts only when ScrollableLayout allows it and PtrHelper finds the content at
        // its top.
        if (scrollLayout.canPtr()) { //判断滑动
            return PtrHelper.checkContentCanBePulledDown(frame, content, header);
        }
        return false;
    }


    @Override
    public void onRefreshBegin(PtrFrameLayout frame) {
        // Refreshes whichever tab is showing by calling its onVisible; the refresh indicator keeps
        // running until refreshComplete, which resetCommentPaging calls.
        int currentItem = viewPager.getCurrentItem();
        if (currentItem == 0) {
            bookTabFragment.onVisible();
        } else if (currentItem == 1) {
            relatedTabFragment.onVisible();
        }
    }

    private void loadReadingChapter(String bookId) {
        //首先取在阅读历史中查看最后一章，再去书架查找章id
        ReadingHistoryModel readingHistoryModel = bookInfoDao.getReadingHistory(bookId);
        // Reading history wins when present, and a null chapter id there becomes an empty string.
        if (readingHistoryModel != null){
            chapterId = readingHistoryModel.getBookChapterId();
            if (chapterId == null) {
                chapterId = "";
            }
        }else{
            // Without history, the shelf list is searched for this book's current chapter id; a
            // book not on the shelf gets an empty id.
            int bookState = getBookshelfState(bookId);
            if (bookState == 1) {
                List<BookInfo> books = BookShelfManager.getInstance().getAllBooks();
                for (int i = 0; i < books.size(); i++) {
                    if (books.get(i).getBookId().equals(bookId)) {
                        chapterId = books.get(i).getChapterInfo().getChapterId();
                        break;
                    }
                }
            } else if (bookState == -1){
                chapterId = "";
            }
        }
    }
}
