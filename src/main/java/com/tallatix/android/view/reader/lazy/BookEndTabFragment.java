/*
 * One tab of the book-end page. Tab 0 lists similar books in card form, and every other index
 * lists related book lists. Pages are fetched from BookEndService when LazyFragment finds the tab
 * both prepared and visible. Further pages come through the load-more container, with pageNo
 * counting pages. The loading flag is true only until the first success, and callbacks use it to
 * tell the first load from load-more. The fragment shares page state with its host
 * BookEndInfoActivity: hasLaunched, setPageStatus and bindPageData.
 */
package com.tallatix.android.view.reader.lazy;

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

import com.tallatix.android.common.api.download.service.BookEndService;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.component.search.ComponentHelper;
import com.tallatix.android.model.RetrofitResult;
import com.tallatix.android.model.json.BookEndPageData;
import com.tallatix.android.model.json.result.BookEndPageBooksInfo;
import com.tallatix.android.model.json.result.BookEndRelatedBooksInfo;
import com.tallatix.android.network.ApiClient;
import com.tallatix.android.network.ApiSubscriber;
import com.tallatix.android.network.RxSchedulers;
import com.tallatix.android.view.bookstore.BookInfoActivity;
import com.tallatix.android.view.customControls.ObservableListView;
import com.tallatix.android.view.customControls.TDStatusView;
import com.tallatix.android.view.customControls.pulltorefresh.LoadMoreContainer;
import com.tallatix.android.view.customControls.pulltorefresh.LoadMoreListViewContainer;
import com.tallatix.android.view.customControls.pulltorefresh.LoadMoreHandler;
import com.tallatix.android.view.reader.BookEndInfoActivity;
import com.tallatix.android.view.reader.view.adapter.BookCardAdapter;
import com.tallatix.android.view.reader.view.adapter.BookListAdapter;
import com.tallatix.xiangcunread.R;

import java.util.List;

public class BookEndTabFragment extends LazyFragment implements AdapterView.OnItemClickListener, ObservableListView.OnScrollListener, LoadMoreHandler {

    /**
     * Status values for showStatus and for the host's setPageStatus.
     */
    public static final int STATUS_ERROR = 0;
    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_LOADING = 2;
    public static final int STATUS_EMPTY = 3;

    private retrofit2.Call<RetrofitResult<BookEndPageData>> pendingRequest;
    /**
     * Set in onActivityCreated and cleared at the end of the first onSuccess. While true, a
     * failure shows the full-page error view and tab 0 passes its header data to the host.
     */
    public boolean loading = false;

    /**
     * Added to the scroll index to build exposure keys. Example: offset 3 and index 2 give key 5.
     */
    public void setOffset(int offset) {
        this.offset = offset;
    }

    private int offset;

    private String bookId;
    private int tabIndex;
    private String chapterId;
    /**
     * Page to request next. It starts at 1, grows in onLoadMore, and goes back by one when a
     * load-more request fails.
     */
    private int pageNo = 1;

    private TDStatusView statusView;
    private View emptyView;
    private ObservableListView listView;
    private LoadMoreListViewContainer loadMoreContainer;

    private BookCardAdapter similarAdapter;  // 相似书推荐适配器
    private BookListAdapter relatedAdapter;  // 推荐书单适配器

    private BookEndInfoActivity endActivity;

    /**
     * The three argument keys here must match those read in readArguments.
     */
    public static BookEndTabFragment newInstance(String bookId, int index, String chapterId) {
        BookEndTabFragment fragment = new BookEndTabFragment();
        Bundle args = new Bundle();
        args.putString("bookId", bookId);
        args.putInt("index", index);
        args.putString("chapterId", chapterId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a BookEndInfoActivity, or this cast throws ClassCastException.
        endActivity = ((BookEndInfoActivity) activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bookend_tab_layout, container, false);
        // Arguments are read before the views are set up, because initViews picks the adapter from
        // tabIndex.
        readArguments();
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        statusView = (TDStatusView) view.findViewById(R.id.bookend_tab_status);
        statusView.setOnStatusClickListener(new TDStatusView.StatusClickListener() {
            @Override
            public void onStatusClick(int status, boolean canLoadMore) {
                // 32 is the status that showStatus sets for STATUS_ERROR, so tapping the error
                // view retries the load.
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
        // Only one of the two adapters is created. Every later tabIndex branch relies on this same
        // choice, so the other adapter stays null.
        if (tabIndex == 0) {
            similarAdapter = new BookCardAdapter(endActivity, 2);
            listView.setAdapter(similarAdapter);
        } else {
            relatedAdapter = new BookListAdapter(endActivity);
            listView.setAdapter(relatedAdapter);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Opens the prepared check in LazyFragment. lazyLoad(false) then loads only if the tab is
        // already visible; otherwise setUserVisibleHint triggers the load later.
        prepared = true;
        loading = true;
        showStatus(STATUS_LOADING);
        lazyLoad(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (pendingRequest != null) {
            pendingRequest.cancel();
        }
    }

    private void readArguments() {
        Bundle args = getArguments();
        bookId = args.getString("bookId");
        tabIndex = args.getInt("index");
        chapterId = args.getString("chapterId");
    }

    /**
     * Every call first shows the status view and hides the empty view, so each case changes only
     * what differs from that default. STATUS_EMPTY falls through to default and only adds the
     * empty view.
     */
    public void showStatus(int status) {
        statusView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        switch (status) {
            case STATUS_ERROR:
                statusView.setStatus(32);
                break;
            case STATUS_SUCCESS:
                statusView.setVisibility(View.GONE);
                break;
            case STATUS_LOADING:
                statusView.setStatus(48);
                break;
            case STATUS_EMPTY:
                emptyView.setVisibility(View.VISIBLE);
            default:
                break;
        }
    }

    @Override
    public void loadData() {
        requestPageData();
    }

    private void requestPageData() {
        // The age preference defaults to 1 when none has been saved.
        int age = PrefUtil.getInt("bookAgeParamKey", 1);
        ApiClient.getInstance().create(BookEndService.class)
                .getBookEndPage(bookId, tabIndex, pageNo, age, chapterId)
                .compose(RxSchedulers.applySchedulers())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new ApiSubscriber<BookEndPageData>(getContext()) {
                    // Saved so that onComplete can read hasNextPage. It stays null when no success
                    // arrived, and that case is treated as having more pages.
                    private BookEndPageData pageData;

                    @Override
                    protected void onSuccess(BookEndPageData bookEndPageData) {
                        pageData = bookEndPageData;
                        endActivity.setPageStatus(STATUS_SUCCESS);
                        showStatus(STATUS_SUCCESS);
                        // Marks the tab as loaded, so later non-forced lazyLoad calls for
                        // visibility do not fetch page 1 again.
                        loaded = true;
                        endActivity.hasLaunched = false;
                        if (bookEndPageData != null) {
                            if (tabIndex == 0) {
                                // Only the first load passes header data to the host, so load-more
                                // pages do not rebind it.
                                if (loading) {
                                    endActivity.bindPageData(bookEndPageData);
                                }
                                List<BookEndPageBooksInfo> similarList = bookEndPageData.getSimilarBooks();
                                if (similarList != null && similarList.size() > 0) {
                                    similarAdapter.addData(similarList);
                                } else if (similarAdapter.isEmpty()) {
                                    showStatus(STATUS_EMPTY);
                                }
                            } else {
                                List<BookEndRelatedBooksInfo> relatedList = bookEndPageData.getRelatedBooksList();
                                if (relatedList != null && relatedList.size() > 0) {
                                    relatedAdapter.addData(relatedList);
                                } else if (relatedAdapter.isEmpty()) {
                                    showStatus(STATUS_EMPTY);
                                }
                            }
                        }
                        // From here on, any request counts as load-more.
                        loading = false;
                    }

                    @Override
                    public void onFailure(Throwable throwable, String message, int code, BookEndPageData data) {
                        super.onFailure(throwable, message, code, data);
                        // Only a failed load-more rolls the page back. Example: requesting page 3
                        // fails, pageNo returns to 2, and the next onLoadMore asks for page 3
                        // again. A failed first load keeps page 1.
                        if (!loading && pageNo > 1) {
                            pageNo = pageNo - 1;
                        }
                        // Order of precedence: while the host reports hasLaunched, the host shows
                        // the error. Otherwise a first load shows this tab's retry view. A
                        // load-more failure only shows a toast, and only when the network is
                        // connected, using the server message or a default text.
                        if (endActivity.hasLaunched) {
                            endActivity.setPageStatus(STATUS_ERROR);
                        } else if (loading) {
                            showStatus(STATUS_ERROR);
                        } else if (AppUtils.getNetworkInfo().isConnectToNetwork()) {
                            if (!TextUtils.isEmpty(message)) {
                                AppUtils.showToast(message, false);
                            } else {
                                AppUtils.showToast(getString(R.string.error_reload), false);
                            }
                        }
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        // The second argument tells the container whether more pages can follow;
                        // the first tells whether the list is empty.
                        if (pageData == null || pageData.isHasNextPage()) {
                            if (tabIndex == 0) {
                                loadMoreContainer.loadMoreFinish(similarAdapter.isEmpty(), true);
                            } else {
                                loadMoreContainer.loadMoreFinish(relatedAdapter.isEmpty(), true);
                            }
                        } else {
                            if (tabIndex == 0) {
                                loadMoreContainer.loadMoreFinish(similarAdapter.isEmpty(), false);
                            } else {
                                loadMoreContainer.loadMoreFinish(relatedAdapter.isEmpty(), false);
                            }
                        }
                    }
                });
    }

    @Override
    public View getScrollableView() {
        return listView;
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Tab 0 opens the book's detail screen. Other tabs log the list id and open its detail URL
        // in the host's pop-up browser. Positions whose item data is null are ignored.
        if (tabIndex == 0) {
            EventTracker.track("shuJiWeiYe_guessLike_bookdetail");
            EventTracker.track("EndPage_similarbook");
            BookEndPageBooksInfo bookInfo = similarAdapter.getItemData(i);
            if (bookInfo != null) {
                Intent intent = new Intent(endActivity, BookInfoActivity.class);
                intent.putExtra("bookId", bookInfo.getBookId());
                endActivity.startActivity(intent);
            }
        } else {
            EventTracker.track("EndPage_booklist");
            BookEndRelatedBooksInfo booksInfo = relatedAdapter.getItemData(i);
            if (booksInfo != null) {
                EventTracker.track("shuJiWeiYe_shuDan_%s", booksInfo.getId());
                endActivity.openPopBrowser(booksInfo.getDetailUrl());
            }
        }
    }

    @Override
    public void onLoadMore(LoadMoreContainer loadMoreContainer) {
        // The page number goes up before the request. onFailure restores it if the request fails.
        pageNo = pageNo + 1;
        requestPageData();
    }

    @Override
    public void onScrollChanged(int index, boolean firstScroll, boolean dragging, ObservableListView.ScrollCallback callback) {
        // Keys are offset by the value from setOffset, so rows from different lists can be told
        // apart in exposure tracking.
        int key = index + offset;
        ComponentHelper.ExposureTracker.trackDisplay(
                key, ComponentHelper.ExposureTracker.getPageName(getActivity()), "shuJiWeiYe_display_");
    }

    @Override
    public void onUpOrCancelMotionEvent(ObservableListView.ScrollCallback callback) {

    }

    @Override
    public void onDownMotionEvent() {

    }
}
