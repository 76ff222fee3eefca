/*
 * Retrofit declaration of the request for a book's end page, returning an RxJava Observable;
 * nothing is sent until the Observable is subscribed.
 */
package com.tallatix.android.common.api.download.service;

import com.tallatix.android.model.RetrofitResult;
import com.tallatix.android.model.json.BookEndPageData;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The page shown after the last chapter of a book.
 */
public interface BookEndService {

    /**
     * Each argument is appended as a query parameter, so bookId, tabIndex, pageNo, age and
     * chapterId all go onto /api/book/endPage.
     */
    @GET("/api/book/endPage")
    Observable<RetrofitResult<BookEndPageData>> getBookEndPage(@Query("bookId") String bookId,
                                                               @Query("tabIndex") int tabIndex,
                                                               @Query("pageNo") int pageNo,
                                                               @Query("age") int age,
                                                               @Query("chapterId") String chapterId);
}
