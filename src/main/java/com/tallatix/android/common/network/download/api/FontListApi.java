/*
 * Declares one parameterless Retrofit GET for the font list, returning a Call of the same result
 * type that FontService.buyFont yields.
 */
package com.tallatix.android.common.network.download.api;

import com.tallatix.android.model.RetrofitResult;
import com.tallatix.android.model.json.SettingFontListBean;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * The fonts the reader offers.
 */
public interface FontListApi {

    @GET("/api/font/list")
    Call<RetrofitResult<SettingFontListBean>> getFontList();
}
