/*
 * Search screen for the yutang community: typed text, a hot-word tag or the keyboard search action
 * runs search(), which clears the list and requests results from offset 0. Each response is
 * appended to searchItems, the list that backs the adapter. The response also decides whether the
 * hot words, the results or the no-data layout are shown. Load-more reuses searchKeyword with the
 * current item count as offset, and pull-to-refresh repeats the search. The flags showLoading and
 * refreshing are shared between these entry points and requestSearch. Hot words are shown from a
 * cached string first, then replaced when the server replies.
 */
package com.tallatix.android.view.bookstore.yutang;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallatix.android.common.download.ApiCallback;
import com.tallatix.android.common.download.SessionDialogHelper;
import com.tallatix.android.common.network.api.service.YuTangService;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.KeyboardUtil;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.model.RetrofitResult;
import com.tallatix.android.model.json.BaseBeen;
import com.tallatix.android.model.json.result.YuTangOpenResult;
import com.tallatix.android.model.json.result.YuTangSearchHotWordResult;
import com.tallatix.android.model.json.result.YuTangSearchResult;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.account.UserSpaceActivity;
import com.tallatix.android.view.customControls.TDStatusView;
import com.tallatix.android.view.customControls.TagListView;
import com.tallatix.android.view.customControls.pulltorefresh.LoadMoreContainer;
import com.tallatix.android.view.customControls.pulltorefresh.LoadMoreHandler;
import com.tallatix.android.view.customControls.pulltorefresh.LoadMoreListViewContainer;
import com.tallatix.android.view.customControls.pulltorefresh.PtrClassicFrameLayout;
import com.tallatix.android.view.customControls.pulltorefresh.PtrFrameLayout;
import com.tallatix.android.view.customControls.pulltorefresh.PtrHandler;
import com.tallatix.android.view.customControls.pulltorefresh.PtrHelper;
import com.tallatix.android.view.dialog.BaseDialog;
import com.tallatix.xiangcunread.R;

import retrofit2.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class YuTangSearchActivity extends BaseActivity implements PtrHandler, LoadMoreHandler {
	private TDStatusView statusView;
	private LinearLayout bottomLayout;
	private EditText searchInput;
	private ImageButton clearButton;
	private ImageView searchButton;
	private TagListView hotWordsView;
	private LinearLayout hotWordLayout;
	private PtrClassicFrameLayout resultFrame;
	private LoadMoreListViewContainer loadMoreContainer;
	private ListView resultListView;
	private SearchResultAdapter resultAdapter;
	private RelativeLayout noDataLayout;
	private TextView questionView;
	private YuTangSearchResult searchResult;
	/**
	 * The same list instance is handed to SearchResultAdapter, so it is cleared and appended in
	 * place rather than replaced.
	 */
	private List<YuTangSearchResult.SearchResult> searchItems = new ArrayList<YuTangSearchResult.SearchResult>();
	/**
	 * True while a load-more is in flight; it stops onSuccess from scrolling the list back to the
	 * top.
	 */
	private boolean refreshing;
	/**
	 * One-shot flag: requestSearch reads it and resets it to true. Load-more and pull-to-refresh
	 * clear it just before calling, which skips the status view for that one request only.
	 */
	private boolean showLoading = true;
	/**
	 * Keyword of the last search that was sent, used by load-more for the following pages.
	 */
	private String searchKeyword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yutang_search);
		initViews();
	}

	public void initViews() {
		statusView = (TDStatusView) findViewById(R.id.status);
		statusView.setVisibility(View.GONE);
		bottomLayout = (LinearLayout) findViewById(R.id.yutang_search_bottom_layout);
		searchInput = (EditText) findViewById(R.id.yutang_search_title_et);
		clearButton = (ImageButton) findViewById(R.id.yutang_search_delete);
		searchButton = (ImageView) findViewById(R.id.yutang_search_button);
		hotWordsView = (TagListView) findViewById(R.id.yutang_search_hot_words);
		hotWordLayout = (LinearLayout) findViewById(R.id.yutang_search_hot_word_layout);
		resultFrame = (PtrClassicFrameLayout) findViewById(R.id.yutang_search_result);
		loadMoreContainer = (LoadMoreListViewContainer) findViewById(R.id.yutang_search_load_more);
		resultListView = (ListView) findViewById(R.id.yutang_search_listview);
		noDataLayout = (RelativeLayout) findViewById(R.id.yutang_search_no_data_layout);
		questionView = (TextView) findViewById(R.id.yutang_search_no_data_question);
		resultAdapter = new SearchResultAdapter(this, searchItems);
		resultListView.setAdapter(resultAdapter);
		findViewById(R.id.yutang_search_back).setOnClickListener(this);
		findViewById(R.id.yutang_search_question).setOnClickListener(this);
		findViewById(R.id.yutang_search_bottom_layout).setOnClickListener(this);
		clearButton.setOnClickListener(this);
		searchButton.setOnClickListener(this);
		resultFrame.setPtrHandler(this);
		loadMoreContainer.setLoadMoreHandler(this);
		questionView.setOnClickListener(this);
		searchInput.addTextChangedListener(searchTextWatcher);
		searchInput.setOnEditorActionListener(editorActionListener);
		hotWordsView.setOnTagClickListener(hotWordClickListener);
		resultListView.setOnItemClickListener(resultItemClickListener);
		statusView.setOnStatusClickListener(statusClickListener);
		// The soft keyboard opens at once, and the cached hot words fill in before the network
		// list arrives.
		AppUtils.showSoftKeyboard(this, searchInput);
		loadSavedHotWords();
	}

	@Override
	public void onClickCombo(View v) {
		super.onClickCombo(v);
		switch (v.getId()) {
		case R.id.yutang_search_back:
			finish();
			break;
		case R.id.yutang_search_delete:
			searchInput.setText("");
			hotWordLayout.setVisibility(View.VISIBLE);
			resultFrame.setVisibility(View.GONE);
			KeyboardUtil.showSoftInput(searchInput);
			break;
		case R.id.yutang_search_button:
			AppUtils.hideSoftKeyboardFromFocus(this);
			search();
			break;
		case R.id.yutang_search_question:
			checkQualification();
			break;
		case R.id.yutang_search_no_data_question:
			checkQualification();
			break;
		}
	}

	/**
	 * An empty keyword sends no request and leaves the current list untouched. refreshing is
	 * cleared in both cases, so the next successful response scrolls to the top.
	 */
	public void search() {
		String keyword = searchInput.getText().toString();
		resultAdapter.setKeyword(keyword);
		if (keyword != null && keyword.length() > 0) {
			searchItems.clear();
			searchKeyword = keyword;
			// Offset 0 starts a fresh page; onLoadMore continues from the number of items already
			// held.
			requestSearch(keyword, 0);
		}
		refreshing = false;
	}

	public void requestSearch(String keyword, int offset) {
		if (showLoading) {
			statusView.setVisibility(View.VISIBLE);
			statusView.setStatus(48);
		}
		showLoading = true;

		new SessionDialogHelper().buildRequest((BaseBeen) null).create(YuTangService.class).search(keyword, offset).enqueue(new ApiCallback<YuTangSearchResult>() {
			@Override
			public void onSuccess(RetrofitResult<YuTangSearchResult> result) {
				statusView.setVisibility(View.GONE);
				// A null or empty list from the server switches the screen to the no-data layout.
				// Any other response shows the result list and the bottom bar.
				if (result.getData().getCommunityDocss() == null || result.getData().getCommunityDocss().size() == 0) {
					hotWordLayout.setVisibility(View.GONE);
					resultFrame.setVisibility(View.GONE);
					noDataLayout.setVisibility(View.VISIBLE);
					bottomLayout.setVisibility(View.GONE);
				} else {
					hotWordLayout.setVisibility(View.GONE);
					resultFrame.setVisibility(View.VISIBLE);
					noDataLayout.setVisibility(View.GONE);
					bottomLayout.setVisibility(View.VISIBLE);
				}
				searchResult = result.getData();
				if (result.getData().getCommunityDocss() != null)
					searchItems.addAll(searchItems.size(), result.getData().getCommunityDocss());
				resultAdapter.notifyDataSetChanged();
				if (!refreshing)
					resultListView.setSelection(0);
				resultFrame.refreshComplete();
				// The second argument tells the container whether more pages exist. It is the
				// inverse of the server's end flag.
				loadMoreContainer.loadMoreFinish(resultAdapter.isEmpty(), !searchResult.isEnd());
			}

			@Override
			public void onError(Throwable error, Response<RetrofitResult<YuTangSearchResult>> response) {
				// With no response body the status view is switched to status 32. Tapping it runs
				// search() again, through statusClickListener. A body with a message is shown as a
				// toast instead.
				if (response == null || response.body() == null) {
					statusView.setStatus(32);
				} else {
					statusView.setVisibility(View.GONE);
					AppUtils.showToast(response.body().getMessage(), false);
				}
				resultFrame.refreshComplete();
				// Passing true for "has more" keeps load-more available, so the same page can be
				// requested again after a failure.
				loadMoreContainer.loadMoreFinish(resultAdapter.isEmpty(), true);
			}
		});
	}

	public void loadHotWords() {
		new SessionDialogHelper().buildRequest((BaseBeen) null).create(YuTangService.class).getHotWords().enqueue(new ApiCallback<YuTangSearchHotWordResult>() {

			@Override
			public void onSuccess(RetrofitResult<YuTangSearchHotWordResult> result) {
				// The fresh list is cached before it is shown, so the next visit can display it
				// immediately from loadSavedHotWords().
				saveHotWords(result.getData().getHotWords());
				List<TagListView.Tag> list = toTagList(result.getData().getHotWords());
				hotWordsView.setTags(list);

			}

			@Override
			public void onError(Throwable error, Response<RetrofitResult<YuTangSearchHotWordResult>> response) {

			}
		});
	}

	public void loadSavedHotWords() {
		String keywords = PrefUtil.getString("yutang_search_hot_word", null);
		if (keywords != null && keywords.length() > 0) {
			// Splits the cached string back on "-". For example "a-b" becomes the tags a and b. A
			// word that itself contains "-" comes back as separate tags.
			List<TagListView.Tag> list = toTagList(Arrays.asList(keywords.split("-")));
			hotWordsView.setTags(list);
		}
		// The network request is always made, even when cached words were shown, and its result
		// replaces them.
		loadHotWords();
	}

	// Hot words are cached as one string joined by "-".
	public void saveHotWords(List<String> words) {
		// Example: ["a","b"] builds "a-b-", and the trailing "-" is cut to store "a-b". An empty
		// list builds "", so nothing is written and the previous cache stays.
		StringBuffer buffer = new StringBuffer();
		for (String word : words) {
			buffer.append(word);
			buffer.append("-");
		}
		String str = buffer.toString();

		if (str != null && str.length() > 0)
			PrefUtil.putString("yutang_search_hot_word", str.substring(0, str.length() - 1));

	}

	public List<TagListView.Tag> toTagList(List<String> words) {
		List<TagListView.Tag> list = new ArrayList<TagListView.Tag>();
		for (String word : words) {
			TagListView.Tag tag = new TagListView.Tag();
			tag.setName(word);
			list.add(tag);
		}
		return list;
	}

	private TagListView.OnTagClickListener hotWordClickListener = new TagListView.OnTagClickListener() {
		@Override
		public void onTagClick(TagListView.Tag tag) {
			// The cursor is placed at the end of the inserted word before searching.
			searchInput.setText(tag.getName());
			searchInput.setSelection(tag.getName().length());
			search();
			AppUtils.hideSoftKeyboardFromFocus(YuTangSearchActivity.this);
		}
	};

	private TextWatcher searchTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {}

		@Override
		public void onTextChanged(CharSequence s, int i, int i1, int i2) {

			// Any edit resets the adapter's keyword, so it is set again only when search() next
			// runs.
			resultAdapter.setKeyword("");
			// Emptying the field returns to the hot-word view and hides the clear button, the
			// results, the no-data layout, the bottom bar and the status view.
			if (s == null || s.length() == 0) {
				clearButton.setVisibility(View.GONE);
				hotWordLayout.setVisibility(View.VISIBLE);
				resultFrame.setVisibility(View.GONE);
				noDataLayout.setVisibility(View.GONE);
				bottomLayout.setVisibility(View.GONE);
				statusView.setVisibility(View.GONE);
			} else {
				clearButton.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void afterTextChanged(Editable editable) {}
	};

	private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				search();
				AppUtils.hideSoftKeyboardFromFocus(YuTangSearchActivity.this);
				// Returning true marks the search action as handled. Other editor actions return
				// false and are left to the default handling.
				return true;
			}
			return false;
		}
	};

	@Override
	public void onLoadMore(LoadMoreContainer loadMoreContainer) {
		showLoading = false;
		refreshing = true;
		// The offset is the number of items held; with 20 loaded, the next request asks from 20.
		requestSearch(searchKeyword, searchItems.size());
	}

	@Override
	public boolean checkCanDoRefresh(final PtrFrameLayout frame, final View content, final View header) {
		// Pull-down is allowed only when resultListView can scroll no further up, rather than
		// whatever content view is passed in.
		return PtrHelper.checkContentCanBePulledDown(frame, resultListView, header);
	}

	@Override
	public void onRefreshBegin(PtrFrameLayout frame) {
		// Hides the status view for this request only; search() then clears the list and reloads
		// from offset 0.
		showLoading = false;
		search();
	}

	public void checkQualification() {

		retrofit2.Call<RetrofitResult<YuTangOpenResult>> call = new SessionDialogHelper().buildRequest((BaseBeen) null).create(YuTangService.class).getOpenStatus();
		ApiCallback<YuTangOpenResult> apiCallback = new ApiCallback<YuTangOpenResult>() {
			@Override
			public void onSuccess(RetrofitResult<YuTangOpenResult> result) {
				if (result.getData() == null) {
					return;
				}
				// Qualified 0 offers the dialog that leads to UserSpaceActivity. Qualified 1 opens
				// the question URL from the latest search result, with 4 or 8 chosen by its
				// question-screen flag. Any other value does nothing.
				switch (result.getData().getQualified()) {
				case 0:
					showOpenDialog();
					break;
				case 1:
					if (searchResult.isQuestionScreen()) {
						openPopBrowser(searchResult.getQuestionUrl(), 4);
					} else {
						openPopBrowser(searchResult.getQuestionUrl(), 8);
					}
					break;
				}
			}

			@Override
			public void onError(Throwable error, Response<RetrofitResult<YuTangOpenResult>> response) {
				// Falls back to the generic network-error string when the server sent no message
				// body.
				String message = getString(R.string.network_exception);
				if (response != null && response.body() != null)
					message = response.body().getMessage();
				AppUtils.showToast(message, false);
			}
		};
		// The progress dialog is tied to this call. The call is also passed to addCall before it
		// is enqueued.
		apiCallback.setDialog(this, call, "正在打开", true);
		addCall(call);
		call.enqueue(apiCallback);
	}

	AdapterView.OnItemClickListener resultItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Uses the position directly as an index into searchItems, the list that backs the
			// adapter. 4 or 8 is chosen by the latest result's community-screen flag.
			if (searchResult.isCommunityScreen()) {
				openPopBrowser(searchItems.get(position).getUrl(), 4);
			} else {
				openPopBrowser(searchItems.get(position).getUrl(), 8);
			}
		}
	};

	private TDStatusView.StatusClickListener statusClickListener = new TDStatusView.StatusClickListener() {
		@Override
		public void onStatusClick(int status, boolean isCache) {

			// Only status 32, the one onError sets when no body arrives, has a click action, and
			// that action retries the search.
			switch (status) {
			case 32:
				search();
				break;
			}
		}
	};

	/**
	 * Both buttons close the dialog. "Go" also starts UserSpaceActivity from the application
	 * context.
	 */
	private void showOpenDialog() {
		final BaseDialog dialog = new BaseDialog(this, R.style.TANUNCStyle);
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_yutang_toase, null);
		dialog.setDialogView(view);
		view.findViewById(R.id.tv_cancle).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		view.findViewById(R.id.tv_go).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				startActivity(new Intent(getApplicationContext(), UserSpaceActivity.class));
			}
		});
		dialog.show();
	}
}
