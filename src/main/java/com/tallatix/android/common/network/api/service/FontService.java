/*
 * Declares one form-encoded Retrofit POST that buys a font by id and returns an unexecuted Call
 * whose result carries a font list.
 */
package com.tallatix.android.common.network.api.service;

import com.tallatix.android.model.RetrofitResult;
import com.tallatix.android.model.json.SettingFontListBean;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Buying a reader font.
 */
public interface FontService {

    @FormUrlEncoded
    @POST("/api/font/buy")
    Call<RetrofitResult<SettingFontListBean>> buyFont(@Field("fontId") String fontId);
}
