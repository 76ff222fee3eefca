package com.tallatix.android.common.download.api.service;

import com.tallatix.android.model.json.result.MediaHttpDnsResult;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

/**
 * The media CDN's HTTP DNS: the path of the lookup, relative to its host.
 */
public interface MediaHttpDnsService {

    @GET
    Call<MediaHttpDnsResult> resolve(@Url String path);
}
