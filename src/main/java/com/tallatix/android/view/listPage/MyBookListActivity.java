/*
 * Shows the user's own book lists from a paged request. Pull-to-refresh reloads page 1, and
 * reaching the end of the list fetches the next page. Every request goes through loadBooks, and
 * the refreshing flag decides whether its results replace the list or are appended. The status
 * view covers the first load (loading, then a network error state that retries on tap); later
 * failures show a toast instead. Tapping a row opens that list's detail page.
 */
package com.tallatix.android.view.listPage;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tallatix.android.common.download.ApiCallback;
import com.tallatix.android.common.download.SessionDialogHelper;
import com.tallatix.android.common.network.request.service.ShareBookListApi;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.model.RetrofitResult;
import com.tallatix.android.model.json.BaseBeen;
import com.tallatix.android.model.json.ShareMyBookListData;
import com.tallatix.android.model.json.result.BookEndRelatedBooksInfo;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.customControls.TDStatusView;
import com.tallatix.android.view.customControls.pulltorefresh.LoadMoreContainer;
import com.tallatix.android.view.customControls.pulltorefresh.LoadMoreHandler;
import com.tallatix.android.view.customControls.pulltorefresh.LoadMoreListViewContainer;
import com.tallatix.android.view.customControls.pulltorefresh.PtrClassicFrameLayout;
import com.tallatix.android.view.customControls.pulltorefresh.PtrFrameLayout;
import com.tallatix.android.view.customControls.pulltorefresh.PtrHandler;
import com.tallatix.android.view.customControls.pulltorefresh.PtrHelper;
import com.tallatix.android.view.reader.view.adapter.BookListAdapter;
import com.tallatix.xiangcunread.R;

import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

public class MyBookListActivity extends BaseActivity implements AdapterView.OnItemClickListener, PtrHandler, LoadMoreHandler {

    /*UI*/
    private PtrClassicFrameLayout refreshLayout;
    private ListView listView;
    private BookListAdapter adapter;
    private LoadMoreListViewContainer loadMoreContainer;

    private View emptyView;
    private TDStatusView statusView;

    /*data*/
    private int pageNum = 1;//页数
    /**
     * Set by onRefreshBegin and cleared by onLoadMore. The request callback reads it to choose
     * setData or addData, and to skip the page rollback on error.
     */
    private boolean refreshing = false;//refresh is true, loadmore is false
    /**
     * Cleared by the first successful response. Until then, a failure shows the error status,
     * which can be tapped to retry.
     */
    public boolean firstLoad = false;//是否第一次加载

    public static final int STATE_ERROR = 0;
    public static final int STATE_CONTENT = 1;
    public static final int STATE_LOADING = 2;
    public static final int STATE_EMPTY = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_booklist_layout);
        firstLoad = true;
        initViews();
        showState(STATE_LOADING);
        // refreshing is still false at this point, so page 1 is appended to the empty adapter.
        loadBooks();
    }

    private void initViews() {
        listView = (ListView) findViewById(R.id.my_booklist_lv);
        adapter = new BookListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.my_booklist_ptr);
        refreshLayout.setPtrHandler(this);
        loadMoreContainer = (LoadMoreListViewContainer) findViewById(R.id.my_booklist_loadmore);
        loadMoreContainer.setLoadMoreHandler(this);
        loadMoreContainer.setNoMoreText("没有更多了~");

        emptyView = findViewById(R.id.my_booklist_empty);
        statusView = (TDStatusView) findViewById(R.id.my_booklist_status);
        statusView.setOnStatusClickListener(new TDStatusView.StatusClickListener() {
            @Override
            public void onStatusClick(int status, boolean dayNightMode) {
                // 32: 网络异常状态，点击重新加载
                if (status == 32) {
                    loadBooks();
                }
            }
        });
    }


    /**
     * Starts with the status view shown and the list and empty view hidden, then each case
     * switches the views it needs. Any other type leaves the status view visible with its status
     * unchanged.
     */
    private void showState(int type) {
        statusView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        switch (type) {
            case STATE_CONTENT:
                statusView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                break;
            case STATE_LOADING:
                statusView.setStatus(48);
                break;
            case STATE_EMPTY:
                statusView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                break;
            case STATE_ERROR:
                statusView.setStatus(32);
                break;
        }
    }

    private void loadBooks() {
        // Each call builds a new request for the current pageNum and registers it through addCall.
        retrofit2.Call<RetrofitResult<ShareMyBookListData>> call = new SessionDialogHelper().buildRequest((BaseBeen) null)
                .create(ShareBookListApi.class).getMyBookList(pageNum);
        addCall(call);
        call.enqueue(new ApiCallback<ShareMyBookListData>() {
            // Set only in onSuccess. over reads it to learn whether a next page exists, and it
            // stays null after a failure.
            private ShareMyBookListData data;

            @Override
            public void onSuccess(RetrofitResult<ShareMyBookListData> result) {
                // The content state is shown first, then replaced by the empty state below only if
                // the adapter ends up with no rows.
                showState(STATE_CONTENT);
                firstLoad = false;
                data = result.getData();
                if (data != null) {
                    List<BookEndRelatedBooksInfo> books = data.getSelectedBooks();
                    if (books != null && books.size() > 0) {
                        // A refresh replaces the adapter's rows and a load-more appends to them.
                        // Example: with pages 1 and 2 on screen, a refresh leaves page 1 alone.
                        if (refreshing) {
                            adapter.setData(books);
                        } else {
                            adapter.addData(books);
                        }
                    } else {
                        // A pull-to-refresh with no books clears the list; the empty view shows only
                        // when no books are left to display.
                        if (refreshing) {
                            adapter.setData(new ArrayList<BookEndRelatedBooksInfo>());
                        }
                        if (adapter.isEmpty()) {
                            showState(STATE_EMPTY);
                        }
                    }
                }
            }

            @Override
            public void onError(Throwable t, Response<RetrofitResult<ShareMyBookListData>> response) {
                // A failed load-more undoes its page increment so the next attempt asks for the
                // same page. Example: pageNum 3 drops back to 2, and the next onLoadMore raises it
                // to 3 again.
                if (!refreshing && pageNum > 1) {
                    pageNum--;
                }
                // After the first success the list stays in place and only a toast is shown. The
                // toast uses the server's message when the response body has a non-empty one.
                if (firstLoad) {
                    showState(STATE_ERROR);
                } else {
                    if (AppUtils.getNetworkInfo().isConnectToNetwork()) {
                        if (response != null && response.body() != null && !TextUtils.isEmpty(response.body().getMessage())) {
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
                // hasMore is false only when a successful response reported no next page. After a
                // failure, load-more therefore stays enabled.
                refreshLayout.refreshComplete();
                if (data != null && !data.isHasNextPage()) {
                    loadMoreContainer.loadMoreFinish(adapter.isEmpty(), false);
                } else {
                    loadMoreContainer.loadMoreFinish(adapter.isEmpty(), true);
                }
            }
        });
    }

    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout ptrFrameLayout, View view, View view1) {
        // Decided from listView rather than the content view passed in.
        return PtrHelper.checkContentCanBePulledDown(ptrFrameLayout, listView, view1);
    }

    @Override
    public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
        refreshing = true;
        // Paging is reset before the request, so a refresh always asks for the first page.
        pageNum = 1;
        loadBooks();
    }

    @Override
    public void onLoadMore(LoadMoreContainer loadMoreContainer) {
        refreshing = false;
        // The page number is advanced before the request; onError moves it back if the request
        // fails.
        pageNum++;
        loadBooks();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        if (adapter != null) {
            EventTracker.track("gongXiangShuDan_woDeShuDan_shuDanDetail");
            // Rows without item data open nothing. The tap is still tracked, because tracking
            // happens before the lookup.
            BookEndRelatedBooksInfo book = adapter.getItemData(position);
            if (book != null)
                openPopBrowser(book.getDetailUrl());
        }
    }
}
