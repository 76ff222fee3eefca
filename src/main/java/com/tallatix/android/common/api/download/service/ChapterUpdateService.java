/*
 * Retrofit declaration of the chapter update query for one book.
 */
package com.tallatix.android.common.api.download.service;

import com.tallatix.android.model.ChapterUpdataInfo;
import com.tallatix.android.model.RetrofitResult;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Chapters of a book changed since the last pull.
 */
public interface ChapterUpdateService {

    /**
     * pullDate is sent as a long query parameter alongside bookId, and the result arrives through
     * an Observable.
     */
    @GET("/api/chapter/updates")
    Observable<RetrofitResult<ChapterUpdataInfo>> getChapterUpdates(@Query("bookId") String bookId,
                                                                    @Query("pullDate") long pullDate);
}
