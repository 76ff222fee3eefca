/*
 * Declares Retrofit GET endpoints for user-shared book lists, each returning a Call that yields a
 * RetrofitResult and runs only when executed or enqueued. getBookLists narrows the lists by sort
 * type, category id, label id and a behavior string. The preferred and search endpoints page by
 * pageNo with their own extra keys.
 */
package com.tallatix.android.common.network.api.service;

import com.tallatix.android.model.RetrofitResult;
import com.tallatix.android.model.json.ShareBookListFilter;
import com.tallatix.android.model.json.ShareMyBookListData;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Book lists shared by users: the filters, the lists by filter, by gender and by search.
 */
public interface BookListApi {

    @GET("/api/bookList/categories")
    Call<RetrofitResult<ShareBookListFilter>> getFilterCategories(@Query("parentId") int parentId);

    @GET("/api/bookList/list")
    Call<RetrofitResult<ShareMyBookListData>> getBookLists(@Query("sortType") int sortType,
                                                           @Query("categoryId") int categoryId,
                                                           @Query("labelId") int labelId,
                                                           @Query("pageNo") int pageNo,
                                                           @Query("behavior") String behavior);

    /**
     * gender is sent as a string, and a value such as the "1" or "2" returned by
     * ReaderPreferences.getUserGender fits this parameter.
     */
    @GET("/api/bookList/preferred")
    Call<RetrofitResult<ShareMyBookListData>> getPreferredBookLists(@Query("pageNo") int pageNo,
                                                                    @Query("totalCount") int totalCount,
                                                                    @Query("gender") String gender);

    @GET("/api/bookList/search")
    Call<RetrofitResult<ShareMyBookListData>> searchBookList(@Query("pageNo") int pageNo,
                                                             @Query("searchType") int searchType,
                                                             @Query("keyword") String keyword);
}
