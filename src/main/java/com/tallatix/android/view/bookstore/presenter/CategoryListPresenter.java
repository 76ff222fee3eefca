/*
 * Requests one page of a category's books through Retrofit and routes the result to a
 * CategoryListCallback. Refresh requests go to onLoadSuccess and others to onLoadMoreSuccess,
 * while missing data or a failed call goes to onLoadError(-1). Each call is registered with the
 * activity through addCall before being enqueued.
 */
package com.tallatix.android.view.bookstore.presenter;

import com.tallatix.android.common.download.ApiCallback;
import com.tallatix.android.common.download.SessionDialogHelper;
import com.tallatix.android.model.RetrofitResult;
import com.tallatix.android.model.json.BaseBeen;
import com.tallatix.android.model.json.result.CategoryListData;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.bookstore.callback.CategoryListCallback;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * 分页加载某个分类的书籍，结果交给 CategoryListCallback：第一页 onLoadSuccess，后续页 onLoadMoreSuccess。
 */
public class CategoryListPresenter {

    /**
     * GET /api/category/books with categoryId and pageNo as query parameters.
     */
    interface CategoryApi {
        @GET("/api/category/books")
        Call<RetrofitResult<CategoryListData>> getCategoryBooks(@Query("categoryId") String categoryId,
                                                                @Query("pageNo") int pageNo);
    }

    private final BaseActivity activity;
    private final CategoryListCallback callback;

    public CategoryListPresenter(BaseActivity activity, CategoryListCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * 从第一页重新加载
     */
    public void loadCategoryList(String categoryId) {
        // Pages start at 1; page 1 with refresh set to true replaces the list.
        loadCategoryList(categoryId, 1, true);
    }

    /**
     * @param refresh true 时结果替换列表（onLoadSuccess），false 时追加（onLoadMoreSuccess）
     */
    public void loadCategoryList(String categoryId, int page, final boolean refresh) {
        // The Retrofit instance comes from SessionDialogHelper.buildRequest, given no request
        // bean.
        Call<RetrofitResult<CategoryListData>> call = new SessionDialogHelper().buildRequest((BaseBeen) null)
                .create(CategoryApi.class).getCategoryBooks(categoryId, page);
        activity.addCall(call);
        call.enqueue(new ApiCallback<CategoryListData>() {
            @Override
            public void onSuccess(RetrofitResult<CategoryListData> result) {
                CategoryListData data = result.getData();
                // A successful response without data is reported the same way as a failure, with
                // code -1.
                if (data == null) {
                    callback.onLoadError(-1);
                } else if (refresh) {
                    callback.onLoadSuccess(data);
                } else {
                    callback.onLoadMoreSuccess(data);
                }
            }

            @Override
            public void onError(Throwable e, Response<RetrofitResult<CategoryListData>> response) {
                // Network and server failures both arrive as -1, with no further detail passed on.
                callback.onLoadError(-1);
            }
        });
    }
}
