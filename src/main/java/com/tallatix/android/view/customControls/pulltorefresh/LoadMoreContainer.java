package com.tallatix.android.view.customControls.pulltorefresh;

/**
 * A list that asks its LoadMoreHandler for the next page when scrolled to its end.
 */
public interface LoadMoreContainer {
    void setLoadMoreHandler(LoadMoreHandler handler);

    /**
     * Ends a page load.
     *
     * @param emptyResult whether the list is empty
     * @param hasMore     whether another page can be loaded
     */
    void loadMoreFinish(boolean emptyResult, boolean hasMore);
}
