/*
 * Retrofit declarations for the preset bookshelf books.
 */
package com.tallatix.android.common.api.download.service;

import com.tallatix.android.model.RetrofitResult;
import com.tallatix.android.model.json.result.PresetResult;

import io.reactivex.Observable;
import retrofit2.http.GET;

/**
 * The books put on a new user's bookshelf.
 */
public interface PresetApi {

    /**
     * Both methods request the same path without parameters and return the same result type.
     */
    @GET("/api/bookshelf/preset")
    Observable<RetrofitResult<PresetResult>> getPresetBooks();

    @GET("/api/bookshelf/preset")
    Observable<RetrofitResult<PresetResult>> fetch();
}
