/*
 * Shows the book list of one category, page by page, in a pull-to-refresh ListView. Loads go out
 * through CategoryListPresenter, and results come back through the CategoryListCallback methods.
 * Pull-to-refresh and taps on the failure layout reload the first page and replace the rows.
 * Load-more asks for the page after the one last bound and appends to the rows. Each response sets
 * currentPage and totalPages, and these decide whether load-more stays available. The activity is
 * registered with EventBus from onCreate until onDestroy.
 */
package com.tallatix.android.view.bookstore;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.model.json.EventMessage;
import com.tallatix.android.model.json.result.CategoryListData;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.bookstore.adapter.NewBookAdapter;
import com.tallatix.android.view.bookstore.callback.CategoryListCallback;
import com.tallatix.android.view.bookstore.presenter.CategoryListPresenter;
import com.tallatix.android.view.customControls.TDToolbarView;
import com.tallatix.android.view.customControls.pulltorefresh.LoadMoreContainer;
import com.tallatix.android.view.customControls.pulltorefresh.LoadMoreHandler;
import com.tallatix.android.view.customControls.pulltorefresh.LoadMoreListViewContainer;
import com.tallatix.android.view.customControls.pulltorefresh.PtrClassicFrameLayout;
import com.tallatix.android.view.customControls.pulltorefresh.PtrFrameLayout;
import com.tallatix.android.view.customControls.pulltorefresh.PtrHandler;
import com.tallatix.android.view.customControls.pulltorefresh.PtrHelper;
import com.tallatix.xiangcunread.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Activity for category new book list
 *
 */
public class CategoryNewBookListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, CategoryListCallback, PtrHandler, LoadMoreHandler {
    public static final String EXTRA_CATEGORY_ID = "category_new_book_list_id";
    public static final String EXTRA_BOOK_LIST_TITLE = "category_book_list_title";

    private CategoryListPresenter presenter;
    /**
     * Page of the last bound response; starts at 1, and onLoadMore requests this value plus one.
     */
    private int currentPage = 1;
    /**
     * Page count reported by the last bound response; it stays 0 until the first success, so
     * load-more is offered only once a response is bound.
     */
    private int totalPages;

    private View loadFailLayout;
    private View loadingLayout;
    private ListView listView;
    private PtrClassicFrameLayout refreshLayout;
    private LoadMoreListViewContainer loadMoreContainer;

    private NewBookAdapter bookAdapter;

    private String categoryId;
    /**
     * Time of the previous toolbar tap in wall-clock milliseconds, used to detect a double tap.
     */
    private long lastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // EventBus.register throws if the class has no @Subscribe method, which the empty
        // onEventMainThread below supplies.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_category_new_book_list);
        // Must run before the load below, because the presenter and categoryId are set up inside
        // initViews.
        initViews();
        // Load book list
        presenter.loadCategoryList(categoryId);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void initViews() {
        // categoryId may be null if the starting intent lacks the extra; it is passed to every
        // load request as it is.
        categoryId = getIntent().getStringExtra(EXTRA_CATEGORY_ID);
        String title = getIntent().getStringExtra(EXTRA_BOOK_LIST_TITLE);
        presenter = new CategoryListPresenter(this, this);
        bookAdapter = new NewBookAdapter(this);
        loadFailLayout = findViewById(R.id.td_loading_fail_ll);
        loadingLayout = findViewById(R.id.td_loading_ll);
        TDToolbarView toolbar = (TDToolbarView) findViewById(R.id.toolbar);
        listView = (ListView) findViewById(R.id.category_details_listview);
        refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.pull_to_refresh_layout);
        loadMoreContainer = (LoadMoreListViewContainer) findViewById(R.id.load_more_list_view);
        loadFailLayout.setOnClickListener(this);
        toolbar.setOnClickListener(this);
        listView.setOnItemClickListener(this);
        refreshLayout.setPtrHandler(this);
        loadMoreContainer.setLoadMoreHandler(this);
        listView.setAdapter(bookAdapter);
        toolbar.setTitleText(title);
    }

    private void updateLoadMoreState() {
        // Example: page 2 of 5 reports more to load; page 5 of 5 does not. The empty flag lets the
        // container tell an empty list from the end of the list.
        loadMoreContainer.loadMoreFinish(bookAdapter.isEmpty(), currentPage < totalPages);
    }

    private void bindBookList(CategoryListData listData, boolean addMore) {
        loadingLayout.setVisibility(View.INVISIBLE);
        loadFailLayout.setVisibility(View.INVISIBLE);
        // The page is taken from the response rather than counted locally, so the next load-more
        // follows whatever page the server returned.
        currentPage = listData.getPage();
        totalPages = listData.getSumPage();
        // addMore appends a following page; otherwise the new list replaces all rows, as after a
        // refresh.
        if (addMore) {
            bookAdapter.addBooks(listData.getBookList());
        } else {
            bookAdapter.setBooks(listData.getBookList());
        }
    }

    // Cancels any touch in progress (e.g. a fling) before jumping to the top
    private void scrollListToTop() {
        long currentUptimeMillis = SystemClock.uptimeMillis();
        MotionEvent cancelEvent = MotionEvent.obtain(currentUptimeMillis, currentUptimeMillis, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        listView.dispatchTouchEvent(cancelEvent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.td_loading_fail_ll:
                // Retries through the same path as pull-to-refresh, restarting from page 1.
                onRefreshBegin(refreshLayout);
                break;
            case R.id.toolbar:
                long currentTime = System.currentTimeMillis();
                // Two taps within 300 ms jump to the top. Example: taps at 1000 and 1250 give 250,
                // so the list jumps. lastClickTime updates on every tap, so a third tap at 1500
                // jumps again.
                if (currentTime - lastClickTime < 300) {
                    scrollListToTop();
                    listView.setSelectionAfterHeaderView();
                }
                lastClickTime = currentTime;
                break;
            default:
                AppUtils.logWithDefaultLevel("tadu", "ID Missing");
                break;
        }
    }

    @Override
    public void onLoadMore(LoadMoreContainer loadMoreContainer) {
        presenter.loadCategoryList(categoryId, currentPage + 1, false);
    }

    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout ptrFrameLayout, View view, View view2) {
        // Checks the ListView itself, not the content view the frame passes in, so the pull starts
        // only when the list is scrolled to its top.
        return PtrHelper.checkContentCanBePulledDown(ptrFrameLayout, listView, view2);
    }

    @Override
    public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
        // Reset before the request so a later load-more cannot build on a stale page; bindBookList
        // overwrites it again on success.
        currentPage = 1;
        presenter.loadCategoryList(categoryId);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The click position is used directly as the adapter index.
        openPopBrowser(bookAdapter.getBook(position).getUrl());
    }

    @Override
    public void onLoadSuccess(Object data) {
        // Any other result type is ignored, including the refresh indicator, which then is not
        // completed.
        if (data instanceof CategoryListData) {
            refreshLayout.refreshComplete();
            bindBookList((CategoryListData) data, false);
            updateLoadMoreState();
        }
    }

    @Override
    public void onLoadMoreSuccess(Object data) {
        if (data instanceof CategoryListData) {
            refreshLayout.refreshComplete();
            bindBookList((CategoryListData) data, true);
            updateLoadMoreState();
        }
    }

    @Override
    public void onLoadError(int what) {
        refreshLayout.refreshComplete();
        loadingLayout.setVisibility(View.INVISIBLE);
        // The failure layout appears only when no rows are shown, so a failed refresh or load-more
        // keeps the rows that are already visible.
        if (bookAdapter.isEmpty()) {
            loadFailLayout.setVisibility(View.VISIBLE);
        }
        updateLoadMoreState();
    }

    @Subscribe
    public void onEventMainThread(EventMessage eventMessage) {
    }
}
