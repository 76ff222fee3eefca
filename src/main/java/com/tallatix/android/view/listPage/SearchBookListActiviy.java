/*
 * Searches shared book lists for a typed keyword in three modes, searchType 0, 1 or 2, chosen by
 * the control that starts the search, and shows paged results in a pull-to-refresh list with
 * load-more. Typing only updates two hint rows that offer the keyword-based and book-based
 * searches. Each request snapshots the shared searchParams, and its callbacks drop any response
 * whose keyword or type no longer matches the current params. Page 1 replaces the adapter's data
 * and later pages append, while `page` records the last page that arrived so load-more can ask for
 * the next one. A status view shows the loading, empty and error states, and clicking the error
 * state retries.
 */
package com.tallatix.android.view.listPage;

import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tallatix.android.common.download.ApiCallback;
import com.tallatix.android.common.download.SessionDialogHelper;
import com.tallatix.android.common.network.api.service.BookListApi;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.model.RetrofitResult;
import com.tallatix.android.model.json.BaseBeen;
import com.tallatix.android.model.json.ShareMyBookListData;
import com.tallatix.android.model.json.result.BookEndRelatedBooksInfo;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.customControls.TDStatusView;
import com.tallatix.android.view.customControls.pulltorefresh.LoadMoreContainer;
import com.tallatix.android.view.customControls.pulltorefresh.LoadMoreListViewContainer;
import com.tallatix.android.view.customControls.pulltorefresh.LoadMoreHandler;
import com.tallatix.android.view.customControls.pulltorefresh.PtrClassicFrameLayout;
import com.tallatix.android.view.customControls.pulltorefresh.PtrFrameLayout;
import com.tallatix.android.view.customControls.pulltorefresh.PtrHandler;
import com.tallatix.android.view.customControls.pulltorefresh.PtrHelper;
import com.tallatix.android.view.reader.view.adapter.SearchResultAdapter;
import com.tallatix.xiangcunread.R;

import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

public class SearchBookListActiviy extends BaseActivity implements TextWatcher,
        View.OnClickListener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener, PtrHandler, LoadMoreHandler {

    /**
     * List header holding the result count. Because it is a header, every adapter position is one
     * less than the list position.
     */
    private View headerView;
    private TextView headerText;

    private TextView searchIntoText;
    private LinearLayout tipsLayout;

    private TextView keyWordsText;
    private LinearLayout keyWordsLayout;

    private TextView bookListText;
    private LinearLayout bookListLayout;

    private View deletBut;

    private EditText searchEt;
    private PtrClassicFrameLayout mRefreshLayout;
    private LoadMoreListViewContainer mLoadMoreList;
    private ListView listView;

    private TDStatusView statusView;

    private SearchResultAdapter resultAdapter;

    List<BookEndRelatedBooksInfo> results = new ArrayList<>();

    /**
     * Last page that actually arrived, updated only in onSuccess, so a failed load-more leaves it
     * unchanged and the next attempt asks for the same page again.
     */
    private int page = 1;

    // 搜索所需的参数
    private SearchParams searchParams = new SearchParams();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initAll();
    }

    void readIntent() {
        getIntent();
    }

    /**
     * Sets the layout before initViews, because every init step looks views up by ID.
     */
    private void initLayout() {
        readIntent();
        setContentView(R.layout.act_search_book_list);
    }

    private void initAll() {
        initLayout();
        initViews();
    }

    private void initViews() {
        initStatusView();

        initTipViews();

        initSearchViews();

        initListView();
    }

    /**
     * Registers the image and text for status 16, then switches the status view to it.
     */
    private void showEmptyStatus() {
        statusView.setStatusResource(16, R.drawable.empty_book_list_data, getString(R.string.emtpy_data_of_book_list));
        statusView.setStatus(16);
    }

    private void initStatusView() {
        statusView = (TDStatusView) findViewById(R.id.tdsv);
        statusView.setOnStatusClickListener(new TDStatusView.StatusClickListener() {

            @Override
            public void onStatusClick(int status, boolean clicked) {
                // Status 32 is what onError sets when a first page fails, so clicking it reruns
                // the search with the current params without the empty-keyword check.
                if (status == 32) {
                    startSearch(searchParams);
                }

            }

        });

        // Hidden until a search starts, when showLoading makes it visible.
        statusView.setVisibility(View.GONE);
    }

    private void initTipViews() {
        searchIntoText = (TextView) findViewById(R.id.tv_search_intro);
        tipsLayout = (LinearLayout) findViewById(R.id.ll_search_show_tips);

        keyWordsText = (TextView) findViewById(R.id.tv_search_keywords);
        keyWordsLayout = (LinearLayout) findViewById(R.id.iv_search_keywords);
        bookListText = (TextView) findViewById(R.id.tv_search_booklist);
        bookListLayout = (LinearLayout) findViewById(R.id.iv_search_booklist);

        bindKeywordClicks();
    }

    private void bindKeywordClicks() {
        keyWordsLayout.setOnClickListener(this);
        bookListLayout.setOnClickListener(this);
    }

    private void initSearchViews() {
        deletBut = findViewById(R.id.ibt_delete);
        searchEt = (EditText) findViewById(R.id.search_title_et);
        mRefreshLayout = (PtrClassicFrameLayout) findViewById(R.id.lv_search_result);
        mLoadMoreList = (LoadMoreListViewContainer) findViewById(R.id.load_more_list_view);

        bindListeners();
    }

    private void bindListeners() {
        findViewById(R.id.ibt_back).setOnClickListener(this);
        findViewById(R.id.ibt_search).setOnClickListener(this);
        searchEt.addTextChangedListener(this);
        searchEt.setOnEditorActionListener(this);
        searchEt.setOnClickListener(this);
        deletBut.setOnClickListener(this);
        mRefreshLayout.setPtrHandler(this);
        mLoadMoreList.setLoadMoreHandler(this);
    }

    private void initListView() {
        listView = (ListView) findViewById(R.id.lv);
        headerView = LayoutInflater.from(this).inflate(R.layout.head_search_book_list_result, listView, false);
        headerText = (TextView) headerView.findViewById(R.id.tv_head1);
        listView.addHeaderView(headerView);
        resultAdapter = new SearchResultAdapter(this);
        listView.setAdapter(resultAdapter);

        listView.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.ibt_back:
                onBackPressed();

                break;

            // Clearing the text fires afterTextChanged, which hides the results and brings back
            // the intro text.
            case R.id.ibt_delete:
                searchParams.keyword = "";
                searchEt.setText("");
                break;
            case R.id.search_title_et:
                // Tapping the field again brings the hint rows back and hides the result list.
                onKeywordChanged((CharSequence) searchEt.getText().toString());
                break;
            case R.id.ibt_search:
                // Each search control sets its own searchType and resets to page 1 before
                // searching. The IME search action uses the same type 2 as this button.
                searchParams.searchType = 2;
                searchParams.page=1;
                EventTracker.track("booklist_search_doSearch");
                searchWithKeyword(searchEt.getText().toString());
                break;

            case R.id.iv_search_booklist:
                searchParams.searchType = 1;
                searchParams.page=1;
                EventTracker.track("booklist_search_searchBook");
                searchWithKeyword(searchEt.getText().toString());
                break;

            case R.id.iv_search_keywords:
                searchParams.searchType = 0;
                searchParams.page=1;
                EventTracker.track("booklist_search_searchKeyword");
                searchWithKeyword(searchEt.getText().toString());
                break;

            default:
                break;
        }
    }

    private void searchWithKeyword(String keyWord) {
        // The keyword is stored in the shared params before the request, because isCurrent
        // compares each response against these fields.
        searchParams.keyword = keyWord;

        doSearch(searchParams);

    }

    private void doSearch(SearchParams searchParams) {
        // An empty keyword only shows a toast and sends no request. Otherwise the keyboard is
        // hidden before searching.
        if (TextUtils.isEmpty(searchParams.keyword)) {
            AppUtils.showToast("请输入搜索词", false);
            return;
        }
        AppUtils.hideSoftKeyboard(this, searchEt);

        startSearch(searchParams);
    }

    private void startSearch(SearchParams searchParams) {
        // Called both from doSearch and from the retry click, so it skips the empty-keyword check.
        mRefreshLayout.setVisibility(View.VISIBLE);
        showLoading();
        requestBooks(searchParams);
    }

    private void showLoading() {
        statusView.setVisibility(View.VISIBLE);
        statusView.setStatus(48);
    }

    /**
     * The request is built from params while the callbacks compare the snapshot `request`; both
     * hold the same values at this point. The snapshot keeps later edits to searchParams from
     * changing what the callbacks see.
     */
    private synchronized void requestBooks(final SearchParams params) {
        final SearchParams request = copyParams(params);
        retrofit2.Call<RetrofitResult<ShareMyBookListData>> call = new SessionDialogHelper().buildRequest((BaseBeen) null)
                .create(BookListApi.class)
                .searchBookList(params.page, params.searchType, params.keyword);

        if (call == null) {
            return;
        }

        addCall(call);
        call.enqueue(new ApiCallback<ShareMyBookListData>() {

            // Per-request state: shareData keeps the success payload and failed marks an error,
            // both for over to read.
            private ShareMyBookListData shareData;
            private boolean failed;

            // Page is not compared, so a refresh and a load-more for the same keyword both count
            // as current. Example: the user searches "a", then searches "ab"; when the "a"
            // response arrives, the keywords differ and every callback returns early.
            private boolean isCurrent() {
                return TextUtils.equals(request.keyword, SearchBookListActiviy.this.searchParams.keyword)
                        && request.searchType == SearchBookListActiviy.this.searchParams.searchType;
            }

            @Override
            public void onSuccess(RetrofitResult<ShareMyBookListData> response) {
                if (!isCurrent()) {
                    return;
                }
                shareData = response.getData();
                List<BookEndRelatedBooksInfo> datas = shareData != null ? shareData.getSelectedBooks() : null;
                if (shareData != null) {
                    // page advances whenever a data object arrives, even if its list is empty.
                    SearchBookListActiviy.this.page = request.page;
                    if (datas != null && datas.size() > 0) {
                        statusView.setVisibility(View.GONE);
                        searchIntoText.setVisibility(View.GONE);
                        tipsLayout.setVisibility(View.GONE);
                        // Only page 1 replaces the list and updates the count header; later pages
                        // append below it.
                        if (request.page == 1) {
                            resultAdapter.setData(datas);
                            showResultCount(request, shareData.getSelectedBookCount());
                        } else {
                            resultAdapter.addData(datas);
                        }
                        resultAdapter.setKeyword(request.keyword);
                    } else if (request.page == 1) {
                        // An empty first page shows the empty state; an empty later page keeps
                        // the loaded list.
                        showEmptyStatus();
                    }

                }

                mRefreshLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(Throwable e, Response<RetrofitResult<ShareMyBookListData>> response) {
                if (!isCurrent()) {
                    return;
                }
                failed = true;
                // A failed first page shows the retryable status 32. A failed later page keeps the
                // loaded list and toasts an offline message, the server's message if it has one,
                // or a generic reload message.
                if (request.page == 1) {
                    statusView.setStatus(32);
                } else {
                    if (!AppUtils.getNetworkInfo().isConnectToNetwork()) {
                        AppUtils.showToast("网络异常，请检查网络！", false);
                    } else {
                        if (response != null && response.body() != null
                                && !TextUtils.isEmpty(response.body().getMessage())) {
                            AppUtils.showToast(response.body().getMessage(), false);
                        } else {
                            AppUtils.showToast(getString(R.string.error_reload), false);
                        }
                    }
                }
            }

            @Override
            public void over(Response<RetrofitResult<ShareMyBookListData>> response) {
                // No error was recorded and the status view is still visible, meaning onSuccess
                // found no rows to hide it. In that case the empty status is set and the hints and
                // list are hidden.
                if (!isCurrent()) {
                    return;
                }
                if (!failed && statusView.getVisibility() == View.VISIBLE) {
                    statusView.setVisibility(View.GONE);
                    showEmptyStatus();
                    searchIntoText.setVisibility(View.GONE);
                    tipsLayout.setVisibility(View.GONE);
                    mRefreshLayout.setVisibility(View.GONE);
                }
                mRefreshLayout.refreshComplete();
                // Load-more is closed only when the server says there is no next page. A missing
                // payload, as after an error, leaves load-more open so it can be retried.
                if (shareData != null && !shareData.isHasNextPage()) {
                    mLoadMoreList.loadMoreFinish(resultAdapter.isEmpty(), false);
                } else
                    mLoadMoreList.loadMoreFinish(resultAdapter.isEmpty(), true);
            }
        });
    }

    /**
     * Example: keyword "abc" with a count of 12 puts both values into the header text. A count of
     * 0 or less hides the header.
     */
    private void showResultCount(SearchParams params, int selectedBookCount) {
        headerText.setVisibility(View.VISIBLE);
        if (selectedBookCount > 0) {
            String resultStr = "包含“" + params.keyword + "”关键词的书单，我们为您找到" + selectedBookCount + "个";
            headerText.setText(resultStr);
        } else
            headerText.setVisibility(View.GONE);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (resultAdapter != null) {
            EventTracker.track("gongXiangShuDan_searchResult_shuDanDetail");
            EventTracker.track("booklist_searchResults_click");
            // Subtracts one for the header row at list position 0. The adapter may return null,
            // for instance when the header itself is tapped, and then nothing opens.
            BookEndRelatedBooksInfo info = resultAdapter.getBookInfo(position - 1);
            if (info != null) {
                openPopBrowser(info.getDetailUrl());
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        onKeywordChanged(s);
    }

    void onKeywordChanged(CharSequence s) {
        // Both branches hide the status view and results. Non-empty text also shows the delete
        // button and the hint rows, filled with the current text.
        if (TextUtils.isEmpty(s)) {
            statusView.setVisibility(View.GONE);
            deletBut.setVisibility(View.GONE);
            searchIntoText.setVisibility(View.VISIBLE);
            tipsLayout.setVisibility(View.GONE);
            mRefreshLayout.setVisibility(View.GONE);
        } else {

            statusView.setVisibility(View.GONE);
            deletBut.setVisibility(View.VISIBLE);
            searchIntoText.setVisibility(View.GONE);
            tipsLayout.setVisibility(View.VISIBLE);
            mRefreshLayout.setVisibility(View.GONE);

            showSearchHints(s.toString());
        }
    }

    private void showSearchHints(String keyword) {
        // 关键词来自用户输入，嵌入HTML前先转义
        String safeKeyword = TextUtils.htmlEncode(keyword);
        // Example: typing a<b puts a&lt;b into the markup, so it displays as the literal text a<b.
        String keywordStrHtml = "搜索包含 &nbsp <font color='#f7601d'>" + safeKeyword
                + "</font>&nbsp「关键词」的书单";
        // The second hint row embeds the same escaped keyword.
        String bookListStrHtml = "搜索包含 &nbsp <font color='#f7601d'>" + safeKeyword
                + "</font> &nbsp「这本书」的书单";

        keyWordsText.setText(Html.fromHtml(keywordStrHtml));
        bookListText.setText(Html.fromHtml(bookListStrHtml));
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Behaves like the search button, type 2 and page 1. The method returns true for every
        // action, so the editor's default handling never runs.
        if(actionId == EditorInfo.IME_ACTION_SEARCH) {
            searchParams.page = 1;
            searchParams.searchType = 2;
            EventTracker.track("booklist_search_doSearch");
            searchWithKeyword(searchEt.getText().toString());
        }
        return true;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    /**
     * @return true为允许刷新，false禁止刷新
     */
    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        // Delegates to PtrHelper with the result ListView as the content to test.
        return PtrHelper.checkContentCanBePulledDown(frame, listView, header);
    }

    @Override
    public void onRefreshBegin(PtrFrameLayout frame) {
        // Refresh reloads page 1 with the current keyword and type.
        searchParams.page = 1;
        requestBooks(searchParams);
    }


    @Override
    public void onLoadMore(LoadMoreContainer loadMoreContainer) {
        // Asks for the page after the last one received. Example: after page 3 arrives, load-more
        // requests page 4.
        searchParams.page = page + 1;
        requestBooks(searchParams);
    }

    private SearchParams copyParams(SearchParams params) {
        // Field-by-field copy, so the snapshot is unaffected by later edits to searchParams.
        SearchParams copy = new SearchParams();
        copy.keyword = params.keyword;
        copy.page = params.page;
        copy.searchType = params.searchType;
        return copy;
    }

    /**
     * Mutable holder for the keyword, page and searchType of a search, shared by all entry points
     * and copied per request.
     */
    private class SearchParams{
        public String keyword;
        public int page;
        public int searchType;
    }
}
