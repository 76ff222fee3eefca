/*
 * Builds and runs the page shown after the last chapter of a book. onCreate reads the book and
 * chapter ids from the intent, wires the header, the comment strip, the community and author-book
 * sections, two pager tabs and an advert slot, then shows the content status. Page data arrives
 * later through bindPageData, which keeps it in pageData for the operation click handler and fills
 * or hides each section. Scrolls of the ScrollableLayout feed exposure tracking and the first
 * tab's offset, and each tab change moves the scroll container to that tab's fragment. Back and
 * destroy may tell the BookActivity singleton to leave the book.
 */
package com.tallatix.android.view.reader;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.component.ad.sdk.view.TDBookEndAdvertView;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.component.analytics.tracker.events.ExposureTracker;
import com.tallatix.android.component.router.AdvertRouter;
import com.tallatix.android.model.json.BookEndPageData;
import com.tallatix.android.model.json.CommentInfo;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.bookstore.AddCommentActivity;
import com.tallatix.android.view.bookstore.BookInfoActivity;
import com.tallatix.android.view.bookstore.adapter.CommentAdapter;
import com.tallatix.android.view.bookstore.yutang.YuTangActivity;
import com.tallatix.android.view.customControls.AutoScrollTextView;
import com.tallatix.android.view.customControls.HorizontalListView;
import com.tallatix.android.view.customControls.ScrollableLayout;
import com.tallatix.android.view.customControls.TDStatusView;
import com.tallatix.android.view.customControls.TaduTabStrip;
import com.tallatix.android.view.customControls.TransparentImageView;
import com.tallatix.android.view.reader.lazy.BookEndTabFragment;
import com.tallatix.android.view.reader.lazy.LazyFragment;
import com.tallatix.android.view.reader.view.adapter.AuthorBooksAdapter;
import com.tallatix.android.view.reader.view.adapter.BookCardAdapter;
import com.tallatix.android.view.reader.view.adapter.CommunityAdapter;
import com.tallatix.xiangcunread.R;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**<br>
 * 书末页
 */
public class BookEndInfoActivity extends BaseActivity implements ViewPager.OnPageChangeListener, ScrollableLayout.OnScrollListener {

    /**
     * Intent extra keys; BOOK_ID_KEY and CHAPTER_ID_KEY are read in initViews and handed to both
     * tab fragments.
     */
    public static final String BOOK_ID_KEY = "bookId";
    public static final String CHAPTER_ID_KEY = "chapterId";
    public static final String BOOK_ID_ALT_KEY = "bookId";
    public static final String BOOK_END_INFO_KEY = "bookEndInfo";
    public static final String BOOK_COVER_KEY = "bookCover";
    public static final String BOOK_NAME_KEY = "bookName";
    public static final String INDEX_KEY = "index";

    /**
     * Values accepted by setPageStatus; any other value leaves the status view visible with its
     * current status.
     */
    public static final int STATE_LOADING = 0;
    public static final int STATE_HIDDEN = 1;
    public static final int STATE_CONTENT = 2;

    private LinearLayout yutangLayout;
    private ListView yutangListView;
    private LinearLayout yutangMoreLayout;

    /**  书馆 */
    private CommunityAdapter communityAdapter;
    /** 作者其他书籍 */
    private View authorBooksLayout;
    private HorizontalListView authorBooksListView;
    private AuthorBooksAdapter authorBooksAdapter;
    private BookCardAdapter singleBookAdapter;

    private TaduTabStrip tabStrip;
    private ViewPager viewPager;
    /**
     * Holds the tab fragments in pager order; PageAdapter and onPageSelected both index into it.
     */
    private List<LazyFragment> pages;
    /**
     * Kept in a field because the retry handler reloads it and onScroll passes it the scroll
     * offset.
     */
    private BookEndTabFragment similarBookFragment;
    private BookEndTabFragment bookListFragment;

    private TDStatusView statusView;
    private View adLayout;
    private View adView;
    private ImageView adImage;
    private TextView adTipText;
    private View adLayoutNew;
    private ViewGroup adRootLayout;

    String bookId;
    List<CommentInfo> commentList;

    /**
     * Stays null until bindPageData runs; the operation click handler reads it.
     */
    private BookEndPageData pageData;
    private String chapterId;

    private ImageView tipImage;

    private Button writeButton;
    private TransparentImageView rewardImage;
    private TransparentImageView shareImage;
    private LinearLayout operationLayout;
    private AutoScrollTextView operationText;

    private RelativeLayout commentLayout;
    private TextView commentHeaderText;

    private RecyclerView commentRecyclerView;

    private ScrollableLayout scrollableRoot;
    private LinearLayout noQuestionLayout;
    public boolean hasLaunched =false; // 是否已经启动完页面了。


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeBackEnable(false);
        setComeFromFullscreenTheme();
        setContentView(R.layout.chapter_end_layout);
        // Registered here and unregistered in onDestroy, so exposure tracking covers the whole
        // life of this page.
        ExposureTracker.INSTANCE.register(this);
        EventTracker.track("EndPage_show");
        hasLaunched =true;
        initViews();
        // The content status is shown before any data is bound, so the page is visible while the
        // sections are still empty.
        setPageStatus(STATE_CONTENT);

        addAdvert();
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().post("event_share_closspd");
    }

    private void initViews() {
        // A missing extra leaves the id null, and it is passed on as null to the fragments and the
        // reward URL.
        bookId = getIntent().getStringExtra(BOOK_ID_KEY);
        chapterId = getIntent().getStringExtra(CHAPTER_ID_KEY);
        tipImage = (ImageView) findViewById(R.id.bookend_header_tip);

        writeButton = (Button) findViewById(R.id.bookend_write);
        // The write button, operation text, share image and both community entries all use the
        // activity as listener; their ids are matched in the switch statements of onClickCombo and
        // onClickNoCombo.
        writeButton.setOnClickListener(this);

        rewardImage = (TransparentImageView) findViewById(R.id.bookend_header_reward);
        operationLayout = (LinearLayout) findViewById(R.id.bookend_operation_layout);
        operationText = (AutoScrollTextView) findViewById(R.id.bookend_operation);
        operationText.setOnClickListener(this);

        shareImage = (TransparentImageView) findViewById(R.id.bookend_header_share);
        shareImage.setOnClickListener(this);

        commentLayout = (RelativeLayout) findViewById(R.id.bookend_comment);
        commentHeaderText = (TextView) findViewById(R.id.bookend_header_comment);

        commentRecyclerView = (RecyclerView) findViewById(R.id.bookend_comment_lv);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Comments scroll sideways, with SpacingItemDecoration adding the gaps between cards.
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        commentRecyclerView.setLayoutManager(layoutManager);
        commentRecyclerView.addItemDecoration(new SpacingItemDecoration(this));

        scrollableRoot = (ScrollableLayout) findViewById(R.id.chapter_end_sl_root);
        scrollableRoot.setOnScrollListener(this);
        statusView = (TDStatusView) findViewById(R.id.chapter_end_status);
        statusView.setOnStatusClickListener(new TDStatusView.StatusClickListener() {
            @Override
            public void onStatusClick(int code, boolean isButtonClick) {
                // 32 is the code setPageStatus sets for STATE_LOADING, so only a click while that
                // status is shown triggers this retry.
                if (code == 32) {
                    // 重新加载第一页和广告
                    setPageStatus(STATE_CONTENT);
                    similarBookFragment.lazyLoad(false);
                    addAdvert();
                }

            }
        });
        adLayout = findViewById(R.id.adview_ll);
        adView = findViewById(R.id.view_adview);
        adImage = (ImageView) adView.findViewById(R.id.adview_iv);
        adTipText = (TextView) adView.findViewById(R.id.adview_tip);

        noQuestionLayout = (LinearLayout) findViewById(R.id.chapter_end_yutang_noquestion);
        noQuestionLayout.setOnClickListener(this);

        yutangLayout = (LinearLayout) findViewById(R.id.chapter_header_yutang_ll);
        yutangListView = (ListView) findViewById(R.id.bookend_header_yutang_lv);
        yutangMoreLayout = (LinearLayout) findViewById(R.id.chapter_end_yutang_more);
        yutangMoreLayout.setOnClickListener(this);

        authorBooksLayout = (View) findViewById(R.id.bookend_author_other_books_ll);
        authorBooksListView = (HorizontalListView) findViewById(R.id.bookend_header_bookinfo_lv);

        viewPager = (ViewPager) findViewById(R.id.chapter_end_vp);
        pages = new ArrayList<LazyFragment>();

        // The pages list must stay in this order. PageAdapter positions and the tab events in
        // onPageSelected assume 0 is the similar-book tab and 1 is the book list.
        // After a recreation the pager shows the tabs it restored, not new ones.
        Fragment restoredSimilar = getSupportFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":0");
        // FragmentPagerAdapter tags each fragment it attaches as "android:switcher:" + pager id +
        // ":" + position, so these lookups find tabs kept by the FragmentManager.
        Fragment restoredBookList = getSupportFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":1");
        similarBookFragment = restoredSimilar instanceof BookEndTabFragment ? (BookEndTabFragment) restoredSimilar
                : BookEndTabFragment.newInstance(bookId, 0, chapterId);
        bookListFragment = restoredBookList instanceof BookEndTabFragment ? (BookEndTabFragment) restoredBookList
                : BookEndTabFragment.newInstance(bookId, 1, chapterId);
        pages.add(similarBookFragment);
        pages.add(bookListFragment);
        PageAdapter mPageAdapter = new PageAdapter(getSupportFragmentManager());
        viewPager.setAdapter(mPageAdapter);
        tabStrip = (TaduTabStrip) findViewById(R.id.chapter_end_slidingtab);
        tabStrip.setViewPager(viewPager);
        tabStrip.setOnPageChangeListener(this);
        viewPager.setCurrentItem(0);

        // Matches setCurrentItem(0); onPageSelected updates the container whenever the tab
        // changes.
        scrollableRoot.getHelper().setCurrentScrollableContainer(pages.get(0));
        adLayoutNew = findViewById(R.id.adview_ll_new);

        adRootLayout = (ViewGroup) findViewById(R.id.layout_ad_root);

    }

    /**
     * Visibility is set first, so LOADING and CONTENT show the status view again even after HIDDEN
     * made it GONE.
     */
    public void setPageStatus(int state) {
        statusView.setVisibility(View.VISIBLE);
        switch (state) {
            case STATE_LOADING :
                statusView.setStatus(32);
                break;
            case STATE_CONTENT :
                statusView.setStatus(48);
                break;
            case STATE_HIDDEN :
                statusView.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onClickCombo(View v) {
        super.onClickCombo(v);
        switch (v.getId()) {
            case R.id.bookend_write :
                EventTracker.track("EndPage_writebookreview");
                Intent intent = new Intent(this,AddCommentActivity.class);
                intent.putExtra("bookId",bookId);
                intent.putExtra("type",2);
                startActivity(intent);
                break;
            case R.id.bookend_operation : //操坐按钮
                // Reads pageData, which bindPageData fills; the operation layout becomes visible
                // only when getMs() returned a value there.
                if (pageData.getMs().getMsUrl()!=null) {
                    EventTracker.track("EndPage_operation");
                    AdvertRouter.open(pageData.getMs().getMsUrl(), this);
                }
                break;
        }
    }

    private void addAdvert(){
        try {
            // Clearing first means a retry replaces the advert view instead of adding a second
            // one; if building the view throws, the exception is swallowed and the slot stays
            // empty.
            adRootLayout.removeAllViews();
            adRootLayout.addView(new TDBookEndAdvertView(this, aBoolean -> setAdVisibility(aBoolean)));
        } catch (Exception ignored) {
        }
    }

    private void setAdVisibility(boolean hide) {
        // The advert view reports true to hide the slot and false to show it.
        adRootLayout.setVisibility(hide ? View.GONE : View.VISIBLE);
    }



    public void bindPageData(final BookEndPageData pageInfo) {
        // Stored even when null; a null argument changes nothing else, so the sections keep their
        // previous state.
        pageData =pageInfo;
        if (pageInfo!=null){
            // Uses the same prefix as onScroll, so sections bound again are counted for exposure
            // again.
            ExposureTracker.INSTANCE.resetExposure("shuJiWeiYe_display_");
            if (pageInfo.isSerial()) {
                tipImage.setBackgroundResource(R.drawable.book_end_info_wait);
            } else {
                tipImage.setBackgroundResource(R.drawable.book_end_info_finish);
            }

            // The listener captures this pageInfo, so a later bind replaces it with one pointing
            // at the new tip URL, with the chapter id added as a parameter.
            rewardImage.setOnClickListener(v -> {
                EventTracker.track("EndPage_reward");
                openPopBrowser(pageInfo.getTipUrl() + "&chapterId=" + chapterId);
            });

            //运营文字
            if (pageInfo.getMs()!=null) {
                operationLayout.setVisibility(View.VISIBLE);
                operationText.setText(pageInfo.getMs().getMsTitle());
                operationText.init(getWindowManager());
                operationText.startScroll();
            }

            // At least two comments are needed; with fewer, the comment layout keeps whatever
            // visibility it had.
            if (pageInfo.getCommentInfo() != null && pageInfo.getCommentInfo().getCommentList() != null && pageInfo.getCommentInfo().getCommentList().size() >= 2) {
                commentLayout.setVisibility(View.VISIBLE);
                commentHeaderText.setOnClickListener(v -> {
                    EventTracker.track("shuJiWeiYe_bookreview");
                    EventTracker.track("EndPage_bookreview");
                    openPopBrowser(pageInfo.getCommentInfo().getCommentUrl());
                });

                // A new adapter is made on every bind, unlike the community and author-book
                // adapters, which are created once and reused.
                CommentAdapter commentAdapter = new CommentAdapter(this);
                commentRecyclerView.setAdapter(commentAdapter);

                commentAdapter.setData(pageInfo.getCommentInfo().getCommentList(), bookId);
                commentAdapter.setClickListener(i -> {
                    // An index one past the last comment opens the comment list. With three
                    // comments, i = 3 opens getCommentUrl(), while i = 0 to 2 open that comment's
                    // detail URL.
                    if (i == pageInfo.getCommentInfo().getCommentList().size()) {
                        EventTracker.track("EndPage_bookreview");
                        EventTracker.track("shuJiWeiYe_bookreview");
                        openPopBrowser(pageInfo.getCommentInfo().getCommentUrl());
                    } else {
                        EventTracker.track("EndPage_bookreviewdetail");
                        EventTracker.track("shuJiWeiYe_bookreviewDetail");
                        openPopBrowser(pageInfo.getCommentInfo().getCommentList().get(i).getDetailUrl());
                    }
                });
                commentAdapter.setHasMore(false);
            }


            //书馆
            if (pageInfo.getCommunityInfo() != null && pageInfo.getCommunityInfo().size() > 0) {
                // A non-empty list shows the community section and hides the no-question entry; an
                // empty or missing list does the reverse. Both entries lead to YuTangActivity
                // through onClickNoCombo.
                yutangLayout.setVisibility(View.VISIBLE);
                noQuestionLayout.setVisibility(View.GONE);
                if (communityAdapter == null) {
                    communityAdapter = new CommunityAdapter(this);
                    yutangListView.setAdapter(communityAdapter);
                }
                communityAdapter.setData(pageInfo.getCommunityInfo());
                communityAdapter.setHasMore(false);
                yutangListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        EventTracker.track("EndPage_yutang");
                        // The position indexes straight into the captured community list that the
                        // adapter was given.
                        openPopBrowser(pageInfo.getCommunityInfo().get(position).getCommunityUrl());
                    }
                });
            } else {
                yutangLayout.setVisibility(View.GONE);
                noQuestionLayout.setVisibility(View.VISIBLE);
            }

            //作者其他书籍
            if (pageInfo.getAuthorOtherBooks() != null && pageInfo.getAuthorOtherBooks().size() > 0) {
                authorBooksLayout.setVisibility(View.VISIBLE);
                // Exactly one book uses BookCardAdapter with argument 1; two or more use
                // AuthorBooksAdapter. Each adapter is created and attached to the list on its
                // first use.
                if (pageInfo.getAuthorOtherBooks().size() == 1) {
                    if (singleBookAdapter == null) {
                        singleBookAdapter = new BookCardAdapter(this, 1);
                        authorBooksListView.setAdapter(singleBookAdapter);
                    }
                    singleBookAdapter.setData(pageInfo.getAuthorOtherBooks());
                } else {
                    if (authorBooksAdapter == null) {
                        authorBooksAdapter = new AuthorBooksAdapter(this);
                        authorBooksListView.setAdapter(authorBooksAdapter);
                    }
                    authorBooksAdapter.setBooks(pageInfo.getAuthorOtherBooks());
                }

                authorBooksListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Checks the captured data again before indexing, so a null entry does
                        // nothing instead of starting BookInfoActivity.
                        if (pageInfo == null || pageInfo.getAuthorOtherBooks() == null || pageInfo.getAuthorOtherBooks().get(position) == null) {
                            return;
                        }
                        EventTracker.track("shuJiWeiYe_sameAuthor_bookdetail");
                        EventTracker.track("EndPage_authorbooks");
                        Intent intent = new Intent(BookEndInfoActivity.this, BookInfoActivity.class);
                        intent.putExtra("bookId", pageInfo.getAuthorOtherBooks().get(position).getBookId());
                        startActivity(intent);
                    }
                });
            } else {
                authorBooksLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClickNoCombo(View v) {
        super.onClickNoCombo(v);
        switch (v.getId()) {
            case R.id.bookend_header_share:
                EventTracker.track("EndPage_share");
                try {
                    // The try covers a missing BookActivity instance or reader session; on failure
                    // no share popup appears and the click has no other effect.
                    AppUtils.showSharePopup(BookActivity.getInstance().getReaderSession().getBookInfo(), this, null,null,3 );
                } catch (Exception e) {
                }
                break;
            case R.id.chapter_end_yutang_more:
            case R.id.chapter_end_yutang_noquestion:
                EventTracker.track("EndPage_shuhuangshenqi_mainpage");
                Intent intent = new Intent(this, YuTangActivity.class);
                // The same "from" value 2 is sent from both community entries.
                intent.putExtra("from",2);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The back event is tracked after super.onBackPressed(). BookActivity is told to leave the
        // book only when its instance exists.
        super.onBackPressed();
        EventTracker.track("EndPage_back");
        if(BookActivity.getInstance()!=null){
            BookActivity.getInstance().leaveBook();
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ExposureTracker.INSTANCE.unregister(this);
        try {
            // The catch absorbs a missing BookActivity instance or menu view and only prints the
            // stack trace, so destruction always completes.
            if(BookActivity.getInstance().readerMenuView.isAnyMenuShowing()){
                BookActivity.getInstance().leaveBook();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int pos) {
        // The pager position indexes pages directly, which works because pages was filled in tab
        // order.
        scrollableRoot.getHelper().setCurrentScrollableContainer(pages.get(pos));
        if(pos  == 0){
            EventTracker.track("EndPage_similarbook_tab");
        }else if(pos == 1){
            EventTracker.track("EndPage_booklist_tab");
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onScroll(int scrollY, int maxY) {
        // Scroll position and viewport height decide which "shuJiWeiYe_display_" items count as
        // exposed.
        ExposureTracker.INSTANCE.trackScroll(scrollY, ExposureTracker.INSTANCE.getViewportHeight(this), "shuJiWeiYe_display_");
        // Only the first tab receives the offset, whichever tab is showing.
        similarBookFragment.setOffset(scrollY);
    }

    /**
     * Reads the activity's pages list, so that list must be filled before setAdapter is called.
     */
    public class PageAdapter extends FragmentPagerAdapter {

        public PageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns null for positions past the list end instead of throwing.
            return getCount() > position ? pages.get(position) : null;
        }


        @Override
        public int getCount() {
            // Gives 0 tabs while pages is null; after initViews it is 2.
            return pages == null ? 0 : pages.size();
        }
    }
}
