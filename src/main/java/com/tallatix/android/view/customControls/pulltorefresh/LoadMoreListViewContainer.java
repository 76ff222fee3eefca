/*
 * Adds a paging footer to the first ListView among its children once it is inflated, and takes
 * over that list's scroll listener. Three flags drive everything: loading, hasMore and
 * emptyResult. tryLoadMore asks the handler for a page only when no load is running and more
 * exists. The handler must call loadMoreFinish to clear loading, or no later load can start.
 * hasMore starts false, so nothing loads until a loadMoreFinish reports more.
 */
package com.tallatix.android.view.customControls.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 加载更多: wraps the ListView it holds and adds a footer to it. When the list is scrolled to its
 * last item and another page exists, the handler is asked for it; loadMoreFinish tells the result.
 */
public class LoadMoreListViewContainer extends LinearLayout implements LoadMoreContainer {
    private static final String TEXT_LOADING = "正在加载...";
    private static final String TEXT_MORE = "上拉加载更多";

    private ListView listView;
    private LinearLayout footerHolder;
    private TextView footerView;
    /**
     * Keeps the footer from being added to or removed from the list twice.
     */
    private boolean footerAdded;
    private LoadMoreHandler loadMoreHandler;
    private AbsListView.OnScrollListener onScrollListener;
    private String noMoreText = "没有更多了";
    private boolean loading;
    private boolean hasMore;
    /**
     * With emptyResult true and hasMore false at the start, the footer starts hidden.
     */
    private boolean emptyResult = true;

    public LoadMoreListViewContainer(Context context) {
        super(context);
    }

    public LoadMoreListViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadMoreListViewContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only the first ListView child is used. Without one, the footer and scroll handling are
        // never set up, and the footer calls do nothing.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof ListView) {
                listView = (ListView) getChildAt(i);
                break;
            }
        }
        if (listView == null) {
            return;
        }
        footerView = new TextView(getContext());
        footerView.setGravity(Gravity.CENTER);
        footerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        footerView.setTextColor(0xff999999);
        int padding = (int) (14 * getResources().getDisplayMetrics().density);
        footerView.setPadding(0, padding, 0, padding);
        // The text sits in a holder, because a hidden list row keeps its height but a hidden
        // child of the row does not.
        footerHolder = new LinearLayout(getContext());
        footerHolder.addView(footerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // A tap on the footer also loads, through the same check in tryLoadMore.
        footerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tryLoadMore();
            }
        });
        showLoadMoreFooter();
        updateFooter();

        // This replaces any listener set on the list itself. Callers use this container's
        // setOnScrollListener instead, and it is forwarded every event before the container acts.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private boolean atEnd;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (onScrollListener != null) {
                    onScrollListener.onScrollStateChanged(view, scrollState);
                }
                // A load starts only when scrolling stops at the end, not on every onScroll.
                if (scrollState == SCROLL_STATE_IDLE && atEnd) {
                    tryLoadMore();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (onScrollListener != null) {
                    onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
                // totalItemCount counts the footer row. For example, with 20 rows plus the footer
                // (21), showing positions 15 to 19 gives 15 + 5 = 20 >= 20, so atEnd is true once
                // the last data row shows. A count of 0 never counts as the end.
                atEnd = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 1;
            }
        });
    }

    /**
     * Also told of every scroll of the list.
     */
    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        onScrollListener = listener;
    }

    @Override
    public void setLoadMoreHandler(LoadMoreHandler handler) {
        loadMoreHandler = handler;
    }

    /**
     * The footer's text once the last page is in.
     */
    public void setNoMoreText(String text) {
        noMoreText = text;
        updateFooter();
    }

    @Override
    public void loadMoreFinish(boolean emptyResult, boolean hasMore) {
        // Clearing loading lets the next scroll-end or tap start a load, and updateFooter shows
        // the new state.
        loading = false;
        this.emptyResult = emptyResult;
        this.hasMore = hasMore;
        updateFooter();
    }

    public void showLoadMoreFooter() {
        if (listView != null && footerView != null && !footerAdded) {
            // The footer is added as not selectable, so it does not act as a list item.
            listView.addFooterView(footerHolder, null, false);
            footerAdded = true;
        }
    }

    public void hideLoadMoreFooter() {
        if (listView != null && footerView != null && footerAdded) {
            listView.removeFooterView(footerHolder);
            footerAdded = false;
        }
    }

    private void tryLoadMore() {
        // Drops the call while a load is running, when no page is left, or with no handler, so
        // repeated scroll stops or taps cannot send the same request twice.
        if (loading || !hasMore || loadMoreHandler == null) {
            return;
        }
        // loading is set before the handler runs, so a handler that calls loadMoreFinish straight
        // away still ends with loading false.
        loading = true;
        updateFooter();
        loadMoreHandler.onLoadMore(this);
    }

    private void updateFooter() {
        if (footerView == null) {
            return;
        }
        if (loading) {
            footerView.setText(TEXT_LOADING);
        } else if (hasMore) {
            footerView.setText(TEXT_MORE);
        } else {
            footerView.setText(noMoreText);
        }
        // An empty list shows no footer: the page's empty state says it instead.
        footerView.setVisibility(emptyResult && !hasMore && !loading ? View.GONE : View.VISIBLE);
    }
}
