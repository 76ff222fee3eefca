/*
 * Book search screen that switches one area between three panels: hot words when the input is
 * empty, tips while typing, and a paged result list after a search. Typing drives
 * afterTextChanged, which either shows hot words or fires a tips request. Tapping a hot word or a
 * tip, the search button, or the keyboard search action calls search. search stores keyword, type
 * and page, then requestBooks fetches pages. Pull-to-refresh and load-more reuse requestBooks.
 * Each async callback compares its captured input with the current fields and drops stale
 * responses.
 */
package com.tallatix.android.view.browser;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tallatix.android.common.download.ApiCallback;
import com.tallatix.android.common.download.SessionDialogHelper;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.model.RetrofitResult;
import com.tallatix.android.model.json.BaseBeen;
import com.tallatix.android.model.json.result.BookResult;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.browser.search.SearchResultAdapter;
import com.tallatix.android.view.browser.search.TagListAdapter;
import com.tallatix.android.view.customControls.TDStatusView;
import com.tallatix.android.view.customControls.TagListView;
import com.tallatix.android.view.customControls.pulltorefresh.LoadMoreContainer;
import com.tallatix.android.view.customControls.pulltorefresh.LoadMoreHandler;
import com.tallatix.android.view.customControls.pulltorefresh.LoadMoreListViewContainer;
import com.tallatix.android.view.customControls.pulltorefresh.PtrClassicFrameLayout;
import com.tallatix.android.view.customControls.pulltorefresh.PtrFrameLayout;
import com.tallatix.android.view.customControls.pulltorefresh.PtrHandler;
import com.tallatix.android.view.customControls.pulltorefresh.PtrHelper;
import com.tallatix.xiangcunread.R;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * 搜书：输入框为空时显示热搜词，输入时显示提示词（作者、标签、书名、分类），搜索后列出结果并可分页加载。
 * 参数 search.tag 为打开时直接搜索的词，search.from 为打开搜索的书荒页面（有时按书荒搜索统计）。
 */
public class SearchBookActiviy extends BaseActivity implements TextWatcher, TextView.OnEditorActionListener,
        AdapterView.OnItemClickListener, PtrHandler, LoadMoreHandler {

    private static final String EXTRA_TAG = "search.tag";
    private static final String EXTRA_FROM = "search.from";

    /** 提示词与搜索的类型：1 作者，2 标签，3 搜索词，5 分类 */
    private static final int TYPE_KEYWORD = 3;

    /**
     * Retrofit endpoints; each call builds a fresh service through SessionDialogHelper, and every
     * response arrives wrapped in RetrofitResult, whose data the tips and books callbacks check
     * for null.
     */
    interface SearchApi {
        @GET("/api/search/hotWords")
        Call<RetrofitResult<List<TagListView.Tag>>> getHotWords();

        @GET("/api/search/tips")
        Call<RetrofitResult<List<TagListView.Tag>>> getTips(@Query("keyword") String keyword);

        @GET("/api/search/books")
        Call<RetrofitResult<BookResult>> search(@Query("keyword") String keyword,
                                                @Query("type") int type,
                                                @Query("pageNo") int pageNo);
    }

    private EditText searchEt;
    private View deleteButton;
    private View hotLayout;
    private TagListView hotTagsView;
    private ListView tipsListView;
    private PtrClassicFrameLayout refreshLayout;
    private LoadMoreListViewContainer loadMoreContainer;
    private ListView resultListView;
    private TDStatusView statusView;

    private final List<TagListView.Tag> tips = new ArrayList<>();
    private TagListAdapter tipsAdapter;
    private final BookResult result = new BookResult();
    private SearchResultAdapter resultAdapter;

    /**
     * keyword and searchType hold the query currently shown; book callbacks compare their captured
     * copies against these to discard responses from an earlier query.
     */
    private String keyword = "";
    private int searchType = TYPE_KEYWORD;
    /**
     * Page number the next requestBooks call asks for; search and pull-to-refresh reset it to 1,
     * and each successful response advances it.
     */
    private int nextPage = 1;
    private boolean shuHuangSearch;
    /**
     * Latest tips request, kept so that a newer keystroke or a search can cancel it.
     */
    private Call<RetrofitResult<List<TagListView.Tag>>> tipsCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_book);
        // Only the presence of a non-empty from value matters here; its content is not used by
        // this class.
        shuHuangSearch = !TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_FROM));
        initViews();
        loadHotWords();
        String tag = getIntent().getStringExtra(EXTRA_TAG);
        if (!TextUtils.isEmpty(tag)) {
            // setText fires afterTextChanged, which starts a tips request; the search call below
            // cancels that request, so the tips panel does not replace the results.
            searchEt.setText(tag);
            searchEt.setSelection(tag.length());
            search(tag, TYPE_KEYWORD);
        }
    }

    private void initViews() {
        searchEt = (EditText) findViewById(R.id.search_title_et);
        deleteButton = findViewById(R.id.ibt_delete);
        hotLayout = findViewById(R.id.search_hot_layout);
        hotTagsView = (TagListView) findViewById(R.id.search_hot_tags);
        tipsListView = (ListView) findViewById(R.id.lv_search_tips);
        refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.lv_search_result);
        loadMoreContainer = (LoadMoreListViewContainer) findViewById(R.id.load_more_list_view);
        resultListView = (ListView) findViewById(R.id.lv);
        statusView = (TDStatusView) findViewById(R.id.tdsv);

        findViewById(R.id.ibt_back).setOnClickListener(this);
        findViewById(R.id.ibt_search).setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        searchEt.addTextChangedListener(this);
        searchEt.setOnEditorActionListener(this);

        hotTagsView.setOnTagClickListener(new TagListView.OnTagClickListener() {
            @Override
            public void onTagClick(TagListView.Tag tag) {
                EventTracker.track("search_hotword");
                searchWithTag(tag);
            }
        });

        tipsAdapter = new TagListAdapter(tips, this);
        tipsListView.setAdapter(tipsAdapter);
        tipsListView.setOnItemClickListener(this);

        resultAdapter = new SearchResultAdapter(this, result);
        resultListView.setAdapter(resultAdapter);
        refreshLayout.setPtrHandler(this);
        loadMoreContainer.setLoadMoreHandler(this);

        statusView.setOnStatusClickListener(new TDStatusView.StatusClickListener() {
            @Override
            public void onStatusClick(int status, boolean networkOn) {
                // 32 为搜索失败，点击重新搜索
                if (status == 32) {
                    // Retries with the stored keyword and type, so a failed tag or author search
                    // is repeated with its original type, not as a plain keyword.
                    search(keyword, searchType);
                }
            }
        });
        // Initial panel; loadHotWords fills the tags when its response arrives.
        showHotWords();
    }

    /**
     * 当前搜索的类型：1 作者，2 标签，3 搜索词，5 分类
     */
    public int getSearchType() {
        return searchType;
    }

    /**
     * 是否由书荒页面打开的搜索
     */
    public boolean isShuHuangSearch() {
        return shuHuangSearch;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibt_back:
                onBackPressed();
                break;
            case R.id.ibt_delete:
                searchEt.setText("");
                break;
            case R.id.ibt_search:
                EventTracker.track("search_doSearch");
                // Input is trimmed, so text made only of spaces reaches search as empty and
                // produces the prompt toast instead of a request.
                search(searchEt.getText().toString().trim(), TYPE_KEYWORD);
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            EventTracker.track("search_doSearch");
            search(searchEt.getText().toString().trim(), TYPE_KEYWORD);
            return true;
        }
        // Other editor actions are not consumed and keep their default handling.
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        EventTracker.track("search_tip");
        searchWithTag(tipsAdapter.getTag(position));
    }

    private void searchWithTag(TagListView.Tag tag) {
        // The watcher is removed while the text is set, so afterTextChanged does not start a tips
        // request or switch to the tips panel. The delete button is then made visible by hand,
        // because the watcher skipped that step.
        searchEt.removeTextChangedListener(this);
        searchEt.setText(tag.getName());
        searchEt.setSelection(searchEt.getText().length());
        searchEt.addTextChangedListener(this);
        deleteButton.setVisibility(View.VISIBLE);
        // Uses the tag's own type, so a tip for an author or category searches with that type
        // rather than TYPE_KEYWORD.
        search(tag.getName(), tag.getType());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString().trim();
        if (TextUtils.isEmpty(text)) {
            deleteButton.setVisibility(View.GONE);
            // Emptying the input always returns to hot words, even while results are showing; the
            // stored keyword is left as it was.
            showHotWords();
        } else {
            deleteButton.setVisibility(View.VISIBLE);
            loadTips(text);
        }
    }

    private void showHotWords() {
        hotLayout.setVisibility(View.VISIBLE);
        tipsListView.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.GONE);
        statusView.setVisibility(View.GONE);
    }

    private void showTips() {
        hotLayout.setVisibility(View.GONE);
        tipsListView.setVisibility(View.VISIBLE);
        refreshLayout.setVisibility(View.GONE);
        statusView.setVisibility(View.GONE);
    }

    /**
     * Leaves statusView alone, because search and the book callbacks set it themselves.
     */
    private void showResults() {
        hotLayout.setVisibility(View.GONE);
        tipsListView.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.VISIBLE);
    }

    private void loadHotWords() {
        Call<RetrofitResult<List<TagListView.Tag>>> call = new SessionDialogHelper().buildRequest((BaseBeen) null)
                .create(SearchApi.class).getHotWords();
        addCall(call);
        // Errors are ignored, so the hot area stays empty or keeps its earlier tags.
        call.enqueue(new ApiCallback<List<TagListView.Tag>>() {
            @Override
            public void onSuccess(RetrofitResult<List<TagListView.Tag>> response) {
                hotTagsView.setTags(response.getData());
            }

            @Override
            public void onError(Throwable e, Response<RetrofitResult<List<TagListView.Tag>>> response) {
            }
        });
    }

    private void loadTips(final String text) {
        // 只保留最新一次输入的提示请求
        if (tipsCall != null) {
            tipsCall.cancel();
        }
        tipsCall = new SessionDialogHelper().buildRequest((BaseBeen) null).create(SearchApi.class).getTips(text);
        addCall(tipsCall);
        tipsCall.enqueue(new ApiCallback<List<TagListView.Tag>>() {
            @Override
            public void onSuccess(RetrofitResult<List<TagListView.Tag>> response) {
                // Second guard against stale replies. If the "a" reply still arrives after the
                // user has typed "ab", it is dropped because the text no longer matches.
                if (!TextUtils.equals(text, searchEt.getText().toString().trim())) {
                    return;
                }
                tips.clear();
                if (response.getData() != null) {
                    tips.addAll(response.getData());
                }
                // The adapter receives the keyword that produced these tips, presumably so it can
                // highlight the match.
                tipsAdapter.setKeyword(text);
                showTips();
            }

            @Override
            public void onError(Throwable e, Response<RetrofitResult<List<TagListView.Tag>>> response) {
            }
        });
    }

    /**
     * 从第一页开始搜索
     */
    private void search(String word, int type) {
        // Covers empty or trimmed-to-empty input; the panel, stored query and page stay unchanged.
        if (TextUtils.isEmpty(word)) {
            AppUtils.showToast("请输入搜索词", false);
            return;
        }
        // Stops a pending tips reply from switching the screen back to the tips panel after the
        // results are shown.
        if (tipsCall != null) {
            tipsCall.cancel();
        }
        hideSoftInput();
        keyword = word;
        searchType = type;
        nextPage = 1;
        showResults();
        statusView.setVisibility(View.VISIBLE);
        // Status 48 stays until the first page's reply either hides the view, sets 16 for no
        // results, or sets 32 on failure.
        statusView.setStatus(48);
        requestBooks();
    }

    private void requestBooks() {
        // Page, word and type are captured now, so the callback knows which page it answers and
        // can detect a query that changed meanwhile.
        final int page = nextPage;
        final String word = keyword;
        final int type = searchType;
        Call<RetrofitResult<BookResult>> call = new SessionDialogHelper().buildRequest((BaseBeen) null)
                .create(SearchApi.class).search(word, type, page);
        addCall(call);
        call.enqueue(new ApiCallback<BookResult>() {
            @Override
            public void onSuccess(RetrofitResult<BookResult> response) {
                if (!TextUtils.equals(word, keyword) || type != searchType) {
                    return;
                }
                BookResult data = response.getData();
                // A reply without data is handled like a network error for that page.
                if (data == null) {
                    onFailed(page);
                    return;
                }
                if (page == 1) {
                    // Page 1 replaces the list and scrolls to the top, which covers both a new
                    // search and a pull-to-refresh. Later pages are appended.
                    result.reset(data);
                    resultListView.setSelection(0);
                } else {
                    result.addAll(data);
                }
                // Trusts the server's next page only when it moves forward. Page 2 with next page
                // 5 gives 5; page 2 with next page 0 or 2 gives 3.
                nextPage = data.getNextPageNum() > page ? data.getNextPageNum() : page + 1;
                resultAdapter.setKeyword(word);
                // Counts the accumulated result, so an empty later page does not show the
                // no-result status when earlier pages had books.
                if (result.getCount() == 0) {
                    statusView.setStatus(16);
                } else {
                    statusView.setVisibility(View.GONE);
                }
                refreshLayout.refreshComplete();
                // More pages are offered only when the result has a match and the server reports a
                // next page.
                loadMoreContainer.loadMoreFinish(resultAdapter.isEmpty(), result.isHaseMatch() && data.isHasNextPage());
            }

            @Override
            public void onError(Throwable e, Response<RetrofitResult<BookResult>> response) {
                if (TextUtils.equals(word, keyword) && type == searchType) {
                    onFailed(page);
                }
            }
        });
    }

    /**
     * Ends any pull-to-refresh animation before reporting the failure for the given page.
     */
    private void onFailed(int page) {
        refreshLayout.refreshComplete();
        if (page == 1) {
            // Status 32 makes a tap on the status view retry the whole search.
            statusView.setStatus(32);
        } else {
            // Passes true for has-more so the user can trigger the same page again; nextPage was
            // not advanced on failure.
            loadMoreContainer.loadMoreFinish(resultAdapter.isEmpty(), true);
            AppUtils.showToast(getString(R.string.error_reload), false);
        }
    }

    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchEt.getWindowToken(), 0);
        }
    }

    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        // Pull-to-refresh is allowed only when the result list itself can be pulled down, which
        // typically means it is scrolled to its top.
        return PtrHelper.checkContentCanBePulledDown(frame, resultListView, header);
    }

    @Override
    public void onRefreshBegin(PtrFrameLayout frame) {
        // Refreshes the current keyword and type from page 1 without touching the status view; the
        // page-1 branch then replaces the list.
        nextPage = 1;
        requestBooks();
    }

    @Override
    public void onLoadMore(LoadMoreContainer loadMoreContainer) {
        // Requests nextPage as last set by a successful reply.
        requestBooks();
    }
}
