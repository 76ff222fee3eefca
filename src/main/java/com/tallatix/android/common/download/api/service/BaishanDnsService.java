package com.tallatix.android.common.download.api.service;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

/**
 * Baishan's HTTP DNS: the path of the CDN's lookup, relative to its host.
 */
public interface BaishanDnsService {

    @GET
    Call<String> resolve(@Url String path);
}
