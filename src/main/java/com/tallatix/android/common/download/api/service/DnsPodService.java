package com.tallatix.android.common.download.api.service;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * DNSPod's HTTP DNS: the encrypted domain and the account id; the answer is the encrypted IP list.
 */
public interface DnsPodService {

    @GET("/d")
    Call<String> resolve(@Query("dn") String dn, @Query("id") String id);
}
