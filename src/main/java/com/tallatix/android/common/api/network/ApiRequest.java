package com.tallatix.android.common.api.network;

import com.tallatix.android.model.json.BaseBeen;
import com.tallatix.android.network.ApiClient;

import retrofit2.Retrofit;

/**
 * Builds a service on the app's server for one request, with a client set up from the request
 * bean.
 */
public class ApiRequest {
    private Retrofit retrofit;

    public ApiRequest init(BaseBeen baseBeen) {
        retrofit = ApiClient.getInstance().build(baseBeen);
        return this;
    }

    public <T> T createService(Class<T> service) {
        return retrofit.create(service);
    }
}
