/*
 * Receives category list results: a first page, a further page, or an error code.
 */
package com.tallatix.android.view.bookstore.callback;

/**
 * 列表加载结果的回调：第一页、后续页、失败
 */
public interface CategoryListCallback {

    void onLoadSuccess(Object data);

    void onLoadMoreSuccess(Object data);

    void onLoadError(int what);
}
