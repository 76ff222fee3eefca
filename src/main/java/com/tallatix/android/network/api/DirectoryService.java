package com.tallatix.android.network.api;

import com.tallatix.android.model.RetrofitResult;
import com.tallatix.android.model.json.result.DirectoryData;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * A book's chapter list, in the order asked for ("asc" or "desc").
 */
public interface DirectoryService {

    @GET("/api/book/chapters")
    Observable<RetrofitResult<DirectoryData>> getDirectory(@Query("bookId") String bookId, @Query("sort") String sort);
}
