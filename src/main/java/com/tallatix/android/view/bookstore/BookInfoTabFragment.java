/*
 * Shows one tab of a book's detail page. Tab type 0 shows similar-book cards under a header
 * listing the author's other books; any other type shows related book lists. Data comes from
 * BookApi.getBookInfoData one page at a time. replaceMode decides whether a response replaces the
 * lists and rebinds the book info on the host BookInfoActivity, or appends a further page.
 * onVisible restarts from page 1 in replace mode. onLoadMore fetches the next page in append mode
 * unless offlineMode is set. Each response ends in onComplete, which tells loadMoreContainer
 * whether more pages exist.
 */
package com.tallatix.android.view.bookstore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.tallatix.android.common.net.api.service.BookApi;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.component.search.ComponentHelper;
import com.tallatix.android.model.RetrofitResult;
import com.tallatix.android.model.json.BookInfoData;
import com.tallatix.android.model.json.result.BookEndPageBooksInfo;
import com.tallatix.android.model.json.result.BookEndRelatedBooksInfo;
import com.tallatix.android.network.ApiClient;
import com.tallatix.android.network.ApiSubscriber;
import com.tallatix.android.network.RxSchedulers;
import com.tallatix.android.view.customControls.NotScrollListView;
import com.tallatix.android.view.customControls.ObservableListView;
import com.tallatix.android.view.customControls.TDStatusView;
import com.tallatix.android.view.customControls.pulltorefresh.LoadMoreContainer;
import com.tallatix.android.view.customControls.pulltorefresh.LoadMoreHandler;
import com.tallatix.android.view.customControls.pulltorefresh.LoadMoreListViewContainer;
import com.tallatix.android.view.reader.lazy.LazyFragment;
import com.tallatix.android.view.reader.view.adapter.BookCardAdapter;
import com.tallatix.android.view.reader.view.adapter.BookListAdapter;
import com.tallatix.xiangcunread.R;

import java.util.List;

/**
 * Handles the list's item clicks, scroll events and load-more requests itself. listView and
 * loadMoreContainer are wired to this instance in initViews.
 */
public class BookInfoTabFragment extends LazyFragment implements AdapterView.OnItemClickListener,
        ObservableListView.OnScrollListener, LoadMoreHandler {

    /**
     * The four values showState accepts. Any other value leaves the status view visible and the
     * empty view hidden, without changing its status.
     */
    public static final int STATE_ERROR = 0;
    public static final int STATE_SUCCESS = 1;
    public static final int STATE_LOADING = 2;
    public static final int STATE_EMPTY = 3;

    private String bookId;
    private int tabType;

    private ObservableListView listView;
    private TDStatusView statusView;
    private View emptyView;
    private LoadMoreListViewContainer loadMoreContainer;

    private BookCardAdapter similarAdapter;
    private BookListAdapter relatedAdapter;

    private View copyrightFooterView;
    private TextView copyrightTextView;

    private BookInfoActivity activity;

    private View tabHeaderView;
    private NotScrollListView authorBooksListView;
    private View similarHeaderView;
    private BookCardAdapter authorBooksAdapter;
    /**
     * Sent with every request. readArguments overwrites it with the "dadian" argument.
     */
    private String statsKey = "";

    /**
     * The keys "bookId", "dadian" and "index" must match the ones readArguments reads back.
     */
    public static BookInfoTabFragment newInstance(String bookId, int tabType, String statsKey) {
        BookInfoTabFragment fragment = new BookInfoTabFragment();
        Bundle args = new Bundle();
        args.putString("bookId", bookId);
        args.putString("dadian", statsKey);
        args.putInt("index", tabType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a BookInfoActivity, or this cast throws. The reference is later used to
        // inflate the header and footer and to push page state and book info back to the host.
        this.activity = (BookInfoActivity) activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bookend_tab_layout, container, false);
        // readArguments runs before initViews because initViews branches on tabType. initTabHeader
        // runs first too, because tab 0 adds tabHeaderView as a list header.
        readArguments();
        initTabHeader();
        initCopyrightFooter();
        initViews(view);
        return view;
    }

    private void initCopyrightFooter() {
        copyrightFooterView = LayoutInflater.from(activity).inflate(R.layout.book_info_copyright_footerview, null);
        copyrightTextView = (TextView) copyrightFooterView.findViewById(R.id.book_info_copyright_tv);
    }

    private void initTabHeader() {
        tabHeaderView = LayoutInflater.from(activity).inflate(R.layout.book_info_tab_header_view, null);
        authorBooksListView = (NotScrollListView) tabHeaderView.findViewById(R.id.book_info_author_other_books_lv);
        similarHeaderView = tabHeaderView.findViewById(R.id.book_info_tan_header_similar);
    }

    private void initViews(View view) {
        statusView = (TDStatusView) view.findViewById(R.id.bookend_tab_status);
        statusView.setOnStatusClickListener(new TDStatusView.StatusClickListener() {
            @Override
            public void onStatusClick(int status, boolean forcedNet) {
                // 32 is the status showState sets for STATE_ERROR, so only a tap on the error
                // state triggers a reload.
                if (status == 32) {
                    loadData();
                }
            }
        });

        statusView.setTopOffset(50);

        emptyView = view.findViewById(R.id.bookend_empty_view);
        listView = (ObservableListView) view.findViewById(R.id.bookend_tab_lv);
        listView.setOnItemClickListener(this);
        listView.setScrollListener(this);

        loadMoreContainer = (LoadMoreListViewContainer) view.findViewById(R.id.bookend_tab_loadmore);
        loadMoreContainer.setLoadMoreHandler(this);
        loadMoreContainer.setNoMoreText("没有更多了~");

        // Tab 0 pairs the card adapter with the author header. That header adds one row ahead of
        // the cards, which onItemClick must offset.
        if (tabType == 0) { //相似推荐
            similarAdapter = new BookCardAdapter(activity, 2);
            listView.setAdapter(similarAdapter);
            listView.addHeaderView(tabHeaderView);
        } else {
            relatedAdapter = new BookListAdapter(activity);
            listView.setAdapter(relatedAdapter);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Marks the views as ready before LazyFragment.lazyLoad is asked to run.
        prepared = true;
        // Only the similar tab shows the loading state before its first request.
        if (tabType == 0) { //直接显示loading
            showState(STATE_LOADING);
        }
        lazyLoad(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bookInfoCall != null) {
            bookInfoCall.cancel();
        }
    }

    private void readArguments() {
        Bundle args = getArguments();
        // Requires the arguments bundle that newInstance sets; without it getArguments() returns
        // null and this line throws.
        bookId = args.getString("bookId");
        tabType = args.getInt("index");
        statsKey = args.getString("dadian");
    }

    public void showState(int state) {
        // Each call first resets both views (status view visible, empty view hidden), so a state
        // never inherits the previous one's visibility.
        statusView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        switch (state) {
            case STATE_ERROR:
                statusView.setStatus(32);
                break;
            case STATE_SUCCESS:
                statusView.setVisibility(View.GONE);
                break;
            case STATE_LOADING:
                statusView.setStatus(48);
                break;
            case STATE_EMPTY:
                statusView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void loadData() {
        loadTabData();
    }

    /**
     * One-based page index. onLoadMore increments it and onVisible resets it to 1. Page 1 alone
     * decides whether the author header stays.
     */
    private int pageNumber = 1;

    /**
     * true means the next response replaces the list contents and rebinds the book info; false
     * means it is appended. onLoadMore sets it false and onVisible sets it true.
     */
    private boolean replaceMode = true;
    /**
     * Set by failure types 177 and 178. While it is true, onLoadMore still switches to append mode
     * but fetches nothing. Nothing in this class sets it back to false.
     */
    public boolean offlineMode = false;

    private retrofit2.Call<RetrofitResult<BookInfoData>> bookInfoCall;

    /**
     * 获取tab数据
     */
    private void loadTabData() {
        // The request runs on the schedulers from RxSchedulers.applySchedulers, and results are
        // delivered on the main thread so the callbacks can touch views directly.
        ApiClient.getInstance().create(BookApi.class).getBookInfoData(bookId, tabType, pageNumber, statsKey)
                .compose(RxSchedulers.applySchedulers()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(
                new ApiSubscriber<BookInfoData>(getContext()) {
                    // Kept per request so onComplete can check whether another page exists. It
                    // stays null after any failure other than types 177 and 178.
                    private BookInfoData bookData;

                    @Override
                    protected void onSuccess(BookInfoData data) {
                        // A response can arrive after the fragment has left its activity; in that
                        // case it is dropped.
                        if (!isAdded()) {
                            return;
                        }
                        bookData = data;
                        activity.setPageState(1);
                        showState(STATE_SUCCESS);
                        // loaded is set before the null check, so an empty response body still
                        // counts as a successful load.
                        loaded = true;
                        if (data == null) {
                            return;
                        }
                        if (replaceMode) {
                            activity.bindBookInfo(data, offlineMode);
                            if (data.getBookInfo() != null) {
                                StringBuffer sb = new StringBuffer("版权：");
                                sb.append(data.getBookInfo().getCopyrightOwner());
                                sb.append("\n");
                                sb.append("本书由云帆书苑进行电子版制作与发行");
                                copyrightTextView.setText(sb.toString());
                            }
                        }

                        // With no similar books on a replace load, the section header is hidden.
                        // On an append load, an empty page changes nothing.
                        if (tabType == 0) {
                            List<BookEndPageBooksInfo> similarBooks = data.getSimilarBooks();
                            //相似推荐
                            if (similarBooks != null && similarBooks.size() > 0) {
                                if (replaceMode) {
                                    similarAdapter.setData(similarBooks);
                                } else {
                                    similarAdapter.addData(similarBooks);
                                }
                            } else if (replaceMode) {
                                similarHeaderView.setVisibility(View.GONE);
                            }
                            //作者可能其他作品
                            if (pageNumber == 1) {
                                if (data.getAuthorOtherBooks() != null && data.getAuthorOtherBooks().size() > 0) {
                                    if (authorBooksAdapter == null) {
                                        authorBooksAdapter = new BookCardAdapter(activity, 2);
                                        authorBooksListView.setAdapter(authorBooksAdapter);
                                    }
                                    authorBooksAdapter.setData(data.getAuthorOtherBooks());
                                    // The listener reads from the data of the response that
                                    // installed it, and is replaced on each page-1 load.
                                    authorBooksListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            EventTracker.track("bookdetail_sameAuthor_bookdetail");
                                            EventTracker.track("bookdetail_relatedbook_sameauthor");
                                            Intent intent = new Intent(activity, BookInfoActivity.class);
                                            intent.putExtra("bookId", data.getAuthorOtherBooks().get(position).getBookId());
                                            activity.startActivity(intent);
                                        }
                                    });
                                } else { //作者其他作品没有  -》 隐藏作者可能其他的作品的bar
                                    listView.removeHeaderView(tabHeaderView);
                                }
                            }
                            //作者可能其他作品没有 且 相似推荐没有
                            if (replaceMode && (similarBooks == null || similarBooks.isEmpty())
                                    && (data.getAuthorOtherBooks() == null || data.getAuthorOtherBooks().isEmpty())) {
                                // Null and empty lists both count as empty. A later page with no
                                // books leaves the books already shown.
                                showState(STATE_EMPTY);
                            }
                        } else {//相关书单
                            List<BookEndRelatedBooksInfo> relatedBooks = data.getRelatedBooksList();
                            // Related lists follow the same replace/append rule. Only an empty
                            // replace load shows the empty state.
                            if (relatedBooks != null && relatedBooks.size() > 0) {
                                if (replaceMode) {
                                    relatedAdapter.setData(relatedBooks);
                                } else {
                                    relatedAdapter.addData(relatedBooks);
                                }
                            } else if (replaceMode) {
                                showState(STATE_EMPTY);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String code, int type, BookInfoData data) {
                        // The base subscriber handles the failure first. After that, the fragment
                        // still has to be attached to go on.
                        super.onFailure(e, code, type, data);
                        if (!isAdded()) {
                            return;
                        }
                        // With no error code or no data, the host only gets page state 0.
                        if (TextUtils.isEmpty(code) || data == null) {
                            activity.setPageState(0);
                            return;
                        }
                        switch (type) {
                            case 188:
                                activity.setPageState(4);
                                break;
                            // Types 177 and 178 switch to offline mode. If book info came back, it
                            // is bound like a success, but neither tab list is filled.
                            case 177:
                            case 178:
                                offlineMode = true;
                                if (data.getBookInfo() == null) {
                                    activity.setPageState(0);
                                } else {
                                    bookData = data;
                                    activity.setPageState(1);
                                    showState(STATE_SUCCESS);
                                    loaded = true;
                                    if (data == null) {
                                        return;
                                    }
                                    if (replaceMode) {
                                        activity.bindBookInfo(data, offlineMode);
                                    }
                                }
                                break;
                            default:
                                activity.setPageState(0);
                                break;
                        }
                    }

                    @Override
                    public void onComplete() {
                        // Checked before super.onComplete, so nothing at all runs once the
                        // fragment is detached.
                        if (!isAdded()) {
                            return;
                        }
                        super.onComplete();
                        // Only a fresh (replace) load resets the host's comment paging.
                        if (replaceMode) {
                            activity.resetCommentPaging();
                        }
                        if (bookData != null && !bookData.isHasNextPage()) {
                            if (tabType == 0) {
                                loadMoreContainer.loadMoreFinish(similarAdapter.isEmpty(), false);
                                if (bookData.getSimilarBooks() != null) {
                                    listView.addFooterView(copyrightFooterView);
                                    loadMoreContainer.hideLoadMoreFooter();
                                }
                            } else {
                                loadMoreContainer.loadMoreFinish(relatedAdapter.isEmpty(), false);
                            }
                        } else {
                            if (tabType == 0) {
                                loadMoreContainer.loadMoreFinish(similarAdapter.isEmpty(), true);
                            } else {
                                loadMoreContainer.loadMoreFinish(relatedAdapter.isEmpty(), true);
                            }
                        }
                    }
                }
        );
    }

    @Override
    public void onLoadMore(LoadMoreContainer loadMoreContainer) {
        // Switches to append mode even when offlineMode blocks the request.
        replaceMode = false;
        if (!offlineMode) {
            pageNumber++;
            loadTabData();
        }
    }

    @Override
    public View getScrollableView() {
        return listView;
    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (tabType == 0) {
            // Positions count header rows. For example, with the author header and 10 cards,
            // positions 1 to 10 map to cards 0 to 9, and position 11 or later is a footer and is
            // ignored.
            int offset = listView.getHeaderViewsCount();
            if (position >= offset + similarAdapter.getCount()) {//点击位置为footerview 直接返回
                return;
            }
            BookEndPageBooksInfo clickData = similarAdapter.getItemData(position - offset);
            if (clickData != null) {
                EventTracker.track("bookdetail_guessLike_bookdetail");
                EventTracker.track("bookdetail_relatedbook_similarbook");
                Intent intent = new Intent(activity, BookInfoActivity.class);
                intent.putExtra("bookId", clickData.getBookId());
                activity.startActivity(intent);
            }
        } else {
            // The related tab adds no header, so position indexes the adapter directly.
            BookEndRelatedBooksInfo clickData = relatedAdapter.getItemData(position);
            if (clickData != null) {
                // The list's id is formatted into the event name.
                EventTracker.track("bookdetail_shuDan_%s", clickData.getId());
                EventTracker.track("bookdetail_relatedbooklist_booklist");
                activity.openPopBrowser(clickData.getDetailUrl());
            }
        }
    }

    public void onVisible() {
        if (tabType == 0) {
            listView.removeFooterView(copyrightFooterView);
            loadMoreContainer.showLoadMoreFooter();
        }
        replaceMode = true;
        pageNumber = 1;
        loadTabData();
    }

    /**
     * Added to scrollY when reporting exposure, so positions are measured from the top of the host
     * rather than from the list.
     */
    public int tabOffset;

    public void setTabOffset(int offset){
        tabOffset = offset;
    }

    @Override
    public void onUpOrCancelMotionEvent(ObservableListView.ScrollCallback callback) {
    }

    @Override
    public void onScrollChanged(int scrollY, boolean touching, boolean isBottom, ObservableListView.ScrollCallback scroolCom) {
        // Reports exposure using the host's visible height and the "bookdetail_display_" event
        // prefix.
        ComponentHelper.ExposureTracker.trackExposure(scrollY + tabOffset, ComponentHelper.ExposureTracker.getVisibleHeight(
            getActivity()), "bookdetail_display_");
    }
}
