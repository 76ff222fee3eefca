/*
 * Shows a paged, filterable feed of shared book lists: sort and category filter rows fill a
 * BookListQuery, requestBooks sends it to either the gender-preference endpoint or the general
 * list endpoint, and the callbacks fill SearchResultAdapter and switch the screen state.
 * Pull-to-refresh, load-more and filter changes share pageNumber, totalCount, isRefreshing and
 * replaceOnLoad, which decide whether a response replaces or extends the rows. showState alone
 * sets the visibility of the status view, filter row, condition text, shadow, empty layout and
 * refresh frame. Until a book page succeeds, request errors show the retryable failure view
 * instead of a toast.
 */
package com.tallatix.android.view.listPage;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.tallatix.android.common.download.ApiCallback;
import com.tallatix.android.common.download.SessionDialogHelper;
import com.tallatix.android.common.network.api.service.BookListApi;
import com.tallatix.android.common.update.ReaderPreferences;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.component.analytics.tracker.events.BookListEvents;
import com.tallatix.android.model.RetrofitResult;
import com.tallatix.android.model.json.BaseBeen;
import com.tallatix.android.model.json.ShareBookListFilter;
import com.tallatix.android.model.json.ShareBookListFilterBean;
import com.tallatix.android.model.json.ShareMyBookListData;
import com.tallatix.android.model.json.result.BookEndRelatedBooksInfo;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.customControls.ExtendedLayout;
import com.tallatix.android.view.customControls.ObservableListView;
import com.tallatix.android.view.customControls.TDStatusView;
import com.tallatix.android.view.customControls.pulltorefresh.LoadMoreContainer;
import com.tallatix.android.view.customControls.pulltorefresh.LoadMoreHandler;
import com.tallatix.android.view.customControls.pulltorefresh.LoadMoreListViewContainer;
import com.tallatix.android.view.customControls.pulltorefresh.PtrClassicFrameLayout;
import com.tallatix.android.view.customControls.pulltorefresh.PtrFrameLayout;
import com.tallatix.android.view.customControls.pulltorefresh.PtrHandler;
import com.tallatix.android.view.customControls.pulltorefresh.PtrHelper;
import com.tallatix.android.view.listPage.customControls.BookListQuery;
import com.tallatix.android.view.listPage.customControls.ShareBookListFilterView;
import com.tallatix.android.view.reader.view.adapter.SearchResultAdapter;
import com.tallatix.xiangcunread.R;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

/**
 * @描述 推书广场(书单广场)
 */
@Route(path = "/activity/shart_book_list")
public class ShareBookListActivity extends BaseActivity implements AdapterView.OnItemClickListener, ObservableListView.OnScrollListener,
        PtrHandler, LoadMoreHandler, ShareBookListFilterView.OnFilterSelectedListener {

    /**
     * Fixed option lists built in onCreate before initViews, because initViews hands both to the
     * filter views.
     */
    private List<ShareBookListFilterBean> sortFilters;
    private List<ShareBookListFilterBean> categoryFilters;

    private ImageView shadowView;
    private TextView conditionText;

    private View filterButton;
    private ExtendedLayout extendedLayout;
    private ImageView filterArrow;
    private View timePrefLayout;
    private ShareBookListFilterView timeFilterView;
    private ShareBookListFilterView categoryFilterView;

    private ObservableListView listView;
    private SearchResultAdapter listAdapter;
    private PtrClassicFrameLayout ptrFrame;
    private LoadMoreListViewContainer loadMoreContainer;
    private TDStatusView statusView;
    private View emptyLayout;

    private BookListQuery queryParams;

    /**
     * Set by the compact search state and cleared by tapping the condition text; decides whether
     * STATE_LIST shows the one-line summary or the full filter row.
     */
    private boolean showConditionText;

    /**
     * Set by a sort change so the next non-empty page replaces the current rows instead of
     * appending; it stays set through empty or failed responses until rows arrive.
     */
    private boolean replaceOnLoad = false;
    private String userGender;

    /**
     * One-based page sent to both endpoints; refresh and sort changes reset it to 1, load-more
     * raises it, and a failed load-more lowers it again.
     */
    private int pageNumber = 1;
    /**
     * True only during a pull-to-refresh request, so its response replaces rows and its failure
     * keeps pageNumber at 1.
     */
    private boolean isRefreshing = false;
    /**
     * While true, a failed category or book request shows the retry failure view; the first
     * successful book page clears it.
     */
    public boolean isFirstLoad = false;
    /**
     * Row count last reported by the gender-preference endpoint and sent back with its next page
     * request; refresh and sort changes reset it to 0.
     */
    private int totalCount = 0;

    /**
     * State codes accepted by showState; any other value leaves only the status view visible.
     */
    public static final int STATE_FAILED = 0;
    public static final int STATE_LIST = 1;
    public static final int STATE_RETRY = 2;
    public static final int STATE_EMPTY = 3;
    public static final int STATE_SEARCH = 4;

    /**
     * Read once when the activity is built, from a per-user preference with default 0; it picks
     * the default category and decides which category uses the gender-preference endpoint.
     */
    int readLikeType = PrefUtil.getInt(PrefUtil.userKey("readLike"), 0);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_booklist_layout);
        // Set before any request is queued so errors from the first category request reach the
        // failure view.
        isFirstLoad = true;
        initSortFilters();
        initCategoryFilters();
        initViews();
        // Starts on the status view until a response arrives; the category request is the only
        // network call made here.
        showState(STATE_RETRY);
        loadCategories(queryParams.getCategoryId());
    }

    private void initUserPref() {
        userGender = ReaderPreferences.getInstance().getUserGender();
    }

    private void initViews() {
        // Created before the filter views and condition text read it, so initViews must run before
        // any request that uses queryParams.
        queryParams = new BookListQuery();
        initUserPref();
        timePrefLayout = findViewById(R.id.share_booklist_time_pref_ll);
        timeFilterView = (ShareBookListFilterView) findViewById(R.id.share_booklist_timecondition);
        timeFilterView.setFilters(sortFilters, 1, 0);
        categoryFilterView = (ShareBookListFilterView) findViewById(R.id.share_booklist_category);
        // Maps the reading preference to a default position in categoryFilters: 3 selects index 1,
        // 5 selects index 2, and anything else index 0. With the fixed list, index 0 is category
        // 98, 1 is 122 and 2 is 79, the same pairs requestBooks checks.
        categoryFilterView.setFilters(categoryFilters, 2, readLikeType == 3 ? 1 : readLikeType == 5 ? 2 : 0);

        filterButton = findViewById(R.id.share_booklist_filter);
        filterButton.setOnClickListener(this);
        filterArrow = (ImageView) findViewById(R.id.share_booklist_filter_up_down);

        conditionText = (TextView) findViewById(R.id.share_booklist_condition);
        // The summary shown in the compact state joins the sort name and label name with a middle
        // dot; onFilterSelected rebuilds it the same way.
        conditionText.setText(queryParams.sortName + " · " + queryParams.labelName);
        conditionText.setOnClickListener(this);

        extendedLayout = (ExtendedLayout) findViewById(R.id.share_booklist_extended_layout);

        ptrFrame = (PtrClassicFrameLayout) findViewById(R.id.share_booklist_ptr);
        ptrFrame.setPtrHandler(this);

        loadMoreContainer = (LoadMoreListViewContainer) findViewById(R.id.share_booklist_loadmore);
        loadMoreContainer.setLoadMoreHandler(this);
        loadMoreContainer.setNoMoreText("没有更多了~");

        listView = (ObservableListView) findViewById(R.id.share_booklist_lv);
        listView.setScrollListener(this);
        listView.setOnItemClickListener(this);
        listAdapter = new SearchResultAdapter(this);
        listView.setAdapter(listAdapter);

        shadowView = (ImageView) findViewById(R.id.share_booklist_shadow);
        statusView = (TDStatusView) findViewById(R.id.chapter_end_status);
        statusView.setOnStatusClickListener(new TDStatusView.StatusClickListener() {
            @Override
            public void onStatusClick(int status, boolean click) {
                // 32: 加载失败状态，点击重试
                if (status == 32) {
                    loadCategories(queryParams.getCategoryId());
                    requestBooks(queryParams);
                }
            }
        });

        emptyLayout = findViewById(R.id.share_booklist_empty_layout);
        timeFilterView.setOnFilterSelectedListener(this);
        categoryFilterView.setOnFilterSelectedListener(this);

        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.toolbar_search).setOnClickListener(this);
        findViewById(R.id.toolbar_book).setOnClickListener(this);
    }

    /**
     * Sort options in display order; the first entry, id 3, is the default selection in initViews
     * and the one requestBooks needs for the gender-preference endpoint.
     */
    private void initSortFilters() {
        sortFilters = new ArrayList<>();
        ShareBookListFilterBean filterBean0 = new ShareBookListFilterBean(3, "推荐");
        ShareBookListFilterBean filterBean1 = new ShareBookListFilterBean(0, "最新");
        ShareBookListFilterBean filterBean2 = new ShareBookListFilterBean(2, "最热");
        sortFilters.add(filterBean0);
        sortFilters.add(filterBean1);
        sortFilters.add(filterBean2);
    }

    /**
     * Category options in display order; the ids 98, 122 and 79 are also hard-coded in
     * requestBooks, so changing them here changes which queries use the gender-preference
     * endpoint.
     */
    private void initCategoryFilters() {
        categoryFilters = new ArrayList<>();
        ShareBookListFilterBean filterBean0 = new ShareBookListFilterBean(98, "男生网文");
        ShareBookListFilterBean filterBean1 = new ShareBookListFilterBean(122, "女生网文");
        ShareBookListFilterBean filterBean2 = new ShareBookListFilterBean(79, "出版");
        ShareBookListFilterBean filterBean3 = new ShareBookListFilterBean(270, "二次元");
        categoryFilters.add(filterBean0);
        categoryFilters.add(filterBean1);
        categoryFilters.add(filterBean2);
        categoryFilters.add(filterBean3);
    }

    /**
     * Sends a synthetic ACTION_CANCEL to the list so a gesture in progress ends before the filter
     * panel toggles instead of carrying on against the changed layout.
     */
    private void cancelListTouch() {
        listView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0));
    }

    @Override
    public void onClickNoCombo(View v) {
        super.onClickNoCombo(v);
        switch (v.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
            // Toggles the filter panel; the expand listener swaps the arrow icon and shows the
            // shadow only when the panel is fully collapsed, that is when fraction is exactly 0.
            case R.id.share_booklist_filter:
                EventTracker.track("booklist_filter");
                cancelListTouch();
                extendedLayout.toggle();
                extendedLayout.setOnExpandChangeListener(new ExtendedLayout.OnExpandChangeListener() {
                    @Override
                    public void onExpandChange(float fraction) {
                        if (fraction == 0) {
                            filterArrow.setImageResource(R.drawable.share_booklist_filter_down);
                            shadowView.setVisibility(View.VISIBLE);
                        } else {
                            filterArrow.setImageResource(R.drawable.share_booklist_filter_up);
                            shadowView.setVisibility(View.GONE);
                        }
                    }
                });
                break;
            // Tapping the compact summary brings back the full filter row by clearing the flag
            // before redrawing the list state.
            case R.id.share_booklist_condition:
                showConditionText = false;
                showState(STATE_LIST);
                break;
            case R.id.toolbar_book:
                EventTracker.track("booklist_mybooklist");
                EventTracker.track("gongXiangShuDan_woDeShuDan");
                startActivity(new Intent(this, MyBookListActivity.class));
                break;
            case R.id.toolbar_search:
                EventTracker.track("booklist_search");
                startActivity(new Intent(this, SearchBookListActiviy.class));
                break;
            default:
                break;
        }
    }

    /**
     * Resets every area to hidden except the status view, then each state turns on what it needs,
     * so callers never need to undo an earlier state.
     */
    private void showState(int state) {
        statusView.setVisibility(View.VISIBLE);
        timePrefLayout.setVisibility(View.GONE);
        conditionText.setVisibility(View.GONE);
        shadowView.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
        ptrFrame.setVisibility(View.GONE);
        switch (state) {
            case STATE_LIST:
                statusView.setVisibility(View.GONE);
                // After a scroll has switched to the compact state, later list results keep
                // showing the summary line rather than the filter row.
                if (showConditionText) {
                    conditionText.setVisibility(View.VISIBLE);
                } else {
                    timePrefLayout.setVisibility(View.VISIBLE);
                }
                // The shadow is shown only while the filter panel is collapsed; in the expanded
                // case the line repeats the reset above.
                if (extendedLayout.isExpanded()) {
                    shadowView.setVisibility(View.GONE);
                } else {
                    shadowView.setVisibility(View.VISIBLE);
                }
                ptrFrame.setVisibility(View.VISIBLE);
                break;
            case STATE_FAILED:
                statusView.setStatus(32);
                break;
            case STATE_RETRY:
                statusView.setStatus(48);
                break;
            // Unlike STATE_LIST, the empty state always shows the full filter row so another
            // filter can be picked, and it keeps the refresh frame hidden.
            case STATE_EMPTY:
                statusView.setVisibility(View.GONE);
                timePrefLayout.setVisibility(View.VISIBLE);
                if (extendedLayout.isExpanded()) {
                    shadowView.setVisibility(View.GONE);
                } else {
                    shadowView.setVisibility(View.VISIBLE);
                }
                emptyLayout.setVisibility(View.VISIBLE);
                break;
            // Also sets showConditionText so later list responses keep this compact layout; unlike
            // STATE_LIST it shows the shadow whatever the panel state.
            case STATE_SEARCH:
                statusView.setVisibility(View.GONE);
                conditionText.setVisibility(View.VISIBLE);
                shadowView.setVisibility(View.VISIBLE);
                ptrFrame.setVisibility(View.VISIBLE);
                showConditionText = true;
                break;
            default:
                break;
        }
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ObservableListView.ScrollCallback scrollCallback) {
    }

    @Override
    public void onScrollChanged(int firstVisibleItem, boolean isSamePosition, boolean isScrollUp, ObservableListView.ScrollCallback scrollCallback) {
        // Only an UP scroll callback acts: it collapses an open filter panel and switches to the
        // compact summary layout.
        if (scrollCallback == ObservableListView.ScrollCallback.UP) {
            if (extendedLayout.isExpanded()) {
                extendedLayout.collapse();
            }
            showState(STATE_SEARCH);
        }
    }

    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        // Allows a pull only when the list is at its top and the filter panel is fully collapsed,
        // so pulling while the panel is open or moving does nothing.
        return PtrHelper.checkContentCanBePulledDown(frame, listView, header) && extendedLayout.isCollapsed();
    }

    @Override
    public void onRefreshBegin(PtrFrameLayout frame) {
        // A refresh starts the feed over: page 1, count 0, and the isRefreshing flag that makes
        // the response replace the rows.
        isRefreshing = true;
        pageNumber = 1;
        totalCount = 0;
        requestBooks(queryParams);
    }

    @Override
    public void onLoadMore(LoadMoreContainer loadMoreContainer) {
        // Clears isRefreshing so the page is appended; if the request fails, onError lowers
        // pageNumber again, so a failed page 3 leaves 2 and the next load-more asks for 3 again.
        isRefreshing = false;
        pageNumber++;
        requestBooks(queryParams);
    }

    /**
     * Requests the sub-filters for a category and hands the result to the category filter view; a
     * failure is shown only before the first book page has loaded.
     */
    private void loadCategories(int parentId) {
        SessionDialogHelper sessionDialogHelper = new SessionDialogHelper();
        Call<RetrofitResult<ShareBookListFilter>> tuResult;
        tuResult = sessionDialogHelper.buildRequest((BaseBeen) null).create(BookListApi.class).getFilterCategories(parentId);
        addCall(tuResult);
        tuResult.enqueue(new ApiCallback<ShareBookListFilter>() {
            @Override
            public void onSuccess(RetrofitResult<ShareBookListFilter> result) {
                categoryFilterView.setFilterData(result.getData());
            }

            @Override
            public void onError(Throwable error, Response<RetrofitResult<ShareBookListFilter>> response) {
                if (isFirstLoad) {
                    showState(STATE_FAILED);
                }
            }
        });
    }

    private void loadBooks(BookListQuery queryParams) {
        SessionDialogHelper sessionDialogHelper = new SessionDialogHelper();
        // 书单的推荐对应最热
        int sortType = queryParams.sortType == 3 ? 2 : queryParams.sortType;
        Call<RetrofitResult<ShareMyBookListData>> tuResult;
        tuResult = sessionDialogHelper.buildRequest((BaseBeen) null).create(BookListApi.class)
                .getBookLists(sortType, queryParams.categoryId, queryParams.labelId, pageNumber, mUserBehavior);
        addCall(tuResult);
        tuResult.enqueue(new ApiCallback<ShareMyBookListData>() {
            // Stays null unless onSuccess runs on this callback, which over uses to tell a
            // finished feed from a failed request.
            private ShareMyBookListData data;

            @Override
            public void onSuccess(RetrofitResult<ShareMyBookListData> result) {
                showState(STATE_LIST);
                isFirstLoad = false;
                data = result.getData();
                if (null != data) {
                    List<BookEndRelatedBooksInfo> books = data.getSelectedBooks();
                    if (null != books && books.size() > 0) {
                        // A refresh or a pending sort change replaces the rows, and only this
                        // branch clears replaceOnLoad; a plain load-more appends.
                        if (isRefreshing || replaceOnLoad) {
                            listAdapter.setData(books);
                            replaceOnLoad = false;
                        } else {
                            listAdapter.addData(books);
                        }
                    } else {
                        // An empty page switches to the empty layout, which hides the
                        // pull-to-refresh frame, unless it is a load-more after existing rows.
                        if (isRefreshing || replaceOnLoad || listAdapter.isEmpty()) {
                            showState(STATE_EMPTY);
                        }
                    }
                }
            }

            @Override
            public void onError(Throwable error, Response<RetrofitResult<ShareMyBookListData>> response) {
                // Undoes the load-more increment so the same page is asked for again; a refresh
                // keeps page 1 and page 1 is never lowered.
                if (!isRefreshing && pageNumber > 1) {
                    pageNumber--;
                }
                if (isFirstLoad) {
                    showState(STATE_FAILED);
                } else {
                    // After the first load a toast is shown instead: the server message if the
                    // body has one, the generic reload text if connected without one, or a network
                    // warning when offline.
                    if (AppUtils.getNetworkInfo().isConnectToNetwork()) {
                        if (null != response && null != response.body() &&
                                !TextUtils.isEmpty(response.body().getMessage())) {
                            AppUtils.showToast(response.body().getMessage(), false);
                        } else {
                            AppUtils.showToast(getString(R.string.error_reload), false);
                        }
                    } else {
                        AppUtils.showToast("网络异常，请检查网络！", false);
                    }
                }
            }

            @Override
            public void over(Response<RetrofitResult<ShareMyBookListData>> response) {
                super.over(response);
                ptrFrame.refreshComplete();
                if (null != data && !data.isHasNextPage()) {
                    loadMoreContainer.loadMoreFinish(listAdapter.isEmpty(), false);
                } else {
                    loadMoreContainer.loadMoreFinish(listAdapter.isEmpty(), true);
                }
            }
        });
    }

    /**
     * 获取对应性别的书单
     */
    private void loadGenderBooks(final BookListQuery queryParams) {
        // Mirrors loadBooks but calls the preference endpoint with pageNumber, totalCount and
        // userGender; the query fields are not sent.
        SessionDialogHelper sessionDialogHelper = new SessionDialogHelper();
        Call<RetrofitResult<ShareMyBookListData>> tuResult;
        tuResult = sessionDialogHelper.buildRequest((BaseBeen) null).create(BookListApi.class)
                .getPreferredBookLists(pageNumber, totalCount, userGender);
        addCall(tuResult);
        tuResult.enqueue(new ApiCallback<ShareMyBookListData>() {
            private ShareMyBookListData data;

            @Override
            public void onSuccess(RetrofitResult<ShareMyBookListData> result) {
                showState(STATE_LIST);
                isFirstLoad = false;
                data = result.getData();
                if (null != data) {
                    // Stores the server count so the next page request sends it back; refresh and
                    // sort changes set it to 0 before page 1.
                    totalCount = data.getCount();
                    List<BookEndRelatedBooksInfo> books = data.getSelectedBooks();
                    if (null != books && books.size() > 0) {
                        if (isRefreshing || replaceOnLoad) {
                            listAdapter.setData(books);
                            replaceOnLoad = false;
                        } else {
                            listAdapter.addData(books);
                        }
                    } else {
                        // As in loadBooks, an empty page shows the empty layout only when it would
                        // replace the rows or there are none; an empty load-more after existing
                        // rows keeps the list.
                        if (isRefreshing || replaceOnLoad || listAdapter.isEmpty()) {
                            showState(STATE_EMPTY);
                        }
                    }
                }
            }

            @Override
            public void onError(Throwable error, Response<RetrofitResult<ShareMyBookListData>> response) {
                // Same rollback as in loadBooks so a failed load-more retries the same page.
                if (!isRefreshing && pageNumber > 1) {
                    pageNumber--;
                }
                if (isFirstLoad) {
                    showState(STATE_FAILED);
                } else {
                    if (AppUtils.getNetworkInfo().isConnectToNetwork()) {
                        if (null != response && null != response.body() &&
                                !TextUtils.isEmpty(response.body().getMessage())) {
                            AppUtils.showToast(response.body().getMessage(), false);
                        } else {
                            AppUtils.showToast(getString(R.string.error_reload), false);
                        }
                    } else {
                        AppUtils.showToast("网络异常，请检查网络！", false);
                    }
                }
            }

            @Override
            public void over(Response<RetrofitResult<ShareMyBookListData>> response) {
                super.over(response);
                ptrFrame.refreshComplete();
                // Same end-of-feed rule as loadBooks: only a received page without a next page
                // stops load-more.
                if (null != data && !data.isHasNextPage()) {
                    loadMoreContainer.loadMoreFinish(listAdapter.isEmpty(), false);
                } else {
                    loadMoreContainer.loadMoreFinish(listAdapter.isEmpty(), true);
                }
            }
        });
    }

    /**
     * Routes the query: with no label and sort id 3, a category that matches the reading
     * preference goes to the gender-preference endpoint; for example readLikeType 3 with category
     * 122 does, while readLikeType 3 with category 98 uses loadBooks.
     */
    private void requestBooks(BookListQuery queryParams) {
        if (0 == readLikeType && 0 == queryParams.labelId && 98 == queryParams.categoryId && 3 == queryParams.sortType) {
            loadGenderBooks(queryParams);
        } else if (3 == readLikeType && 0 == queryParams.labelId && 122 == queryParams.categoryId && 3 == queryParams.sortType) {
            loadGenderBooks(queryParams);
        } else if (5 == readLikeType && 0 == queryParams.labelId && 79 == queryParams.categoryId && 3 == queryParams.sortType) {
            loadGenderBooks(queryParams);
        } else {
            loadBooks(queryParams);
        }
        // Tracked on every request, including refresh, load-more and retry, with the current
        // category and sort names.
        EventTracker.track(BookListEvents.INSTANCE.buildEvent(queryParams.categoryName, queryParams.sortName));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (null != listAdapter) {
            EventTracker.track(BookListEvents.INSTANCE.buildClickEvent(queryParams.categoryName, queryParams.sortName, true));
            EventTracker.track("booklist_booklistdetail");
            // The adapter may return null for a position, in which case the click opens nothing
            // after the events are tracked.
            BookEndRelatedBooksInfo book = listAdapter.getItemData(position);
            if (null != book) {
                this.openPopBrowser(book.getDetailUrl());
            }
        }
    }

    /**
     * Applies a filter pick to queryParams; a value of 2 marks a category pick, which reloads that
     * category's sub-filters but requests no books here.
     */
    @Override
    public void onFilterSelected(int sortorCategory, int sortTypeOrLabel, String title) {
        if (null != queryParams) {
            queryParams.update(sortorCategory, sortTypeOrLabel, title);
            if (2 == sortorCategory) {
                loadCategories(queryParams.categoryId);
            }
            // Updated for both kinds of pick so the compact summary always matches queryParams.
            conditionText.setText(queryParams.sortName + " · " + queryParams.labelName);
            // Any pick other than a category resets paging and marks the next page to replace the
            // current rows, then requests it at once.
            if (2 != sortorCategory) {
                replaceOnLoad = true;
                pageNumber = 1;
                totalCount = 0;
                requestBooks(queryParams);
            }
        }
    }
}
