package com.tallatix.android.view.customControls.pulltorefresh;

/**
 * Loads the next page when the list reaches its end.
 */
public interface LoadMoreHandler {
    /**
     * Load the next page, then report with container.loadMoreFinish.
     */
    void onLoadMore(LoadMoreContainer container);
}
