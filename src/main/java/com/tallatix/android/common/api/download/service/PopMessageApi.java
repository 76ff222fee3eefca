/*
 * Retrofit declaration that fetches the main screen's pop-up message list.
 */
package com.tallatix.android.common.api.download.service;

import com.tallatix.android.model.RetrofitResult;
import com.tallatix.android.model.json.PopMassageListModel;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * The pop-up messages of the main screen.
 */
public interface PopMessageApi {

    /**
     * Returns a Call, which is run with execute or enqueue.
     */
    @GET("/api/message/popups")
    Call<RetrofitResult<PopMassageListModel>> fetch();
}
