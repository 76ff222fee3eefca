/*
 * Resolves the "baishan" CDN through an HTTP DNS endpoint described by the locally stored backup
 * record. fetchIp goes through the base class's resolveFromBackup, which reads that row and calls
 * resolveIp with the row's scheme host, path and host. resolveIp sends the request with a string
 * converter, either blocking or enqueued. parseResponse then pings each returned IP in order,
 * keeps the first one that answers as current and reports it to the shared callback.
 */
package com.tallatix.android.common.cdn;

import android.text.TextUtils;

import io.reactivex.Observable;

import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.download.api.converter.StringConverterFactory;
import com.tallatix.android.common.download.api.service.BaishanDnsService;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.component.debug.log.Logger;
import com.umeng.analytics.MobclickAgent;

import retrofit2.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Baishan CDN Resolver
 */
public class BaishanCdnResolver extends CdnResolver<String> {
	
	private final static boolean active = true;

	protected BaishanCdnResolver(final MediaValuesCallback callback) {
		super(callback);
	}

	@Override
	protected String fetchIp(final boolean async) {
		return resolveCdn(async);
	}

	@Override
	protected boolean isSupported() {
		return active;
	}

	@Override
	protected ResolvedCdn getCurrent() {
		return current;
	}

	@Override
	protected String getCdnType() {
		return "baishan";
	}

	public String resolveCdn(final boolean async) {
		return resolveFromBackup(async);
	}

	@Override
	public String resolveIp(String host, String httpDns, String httpPort, boolean async) {
		// Rebuilds the base class's Retrofit instance for this host on every call, so
		// createService must come after it.
		initRetrofit(host, StringConverterFactory.create());
		final retrofit2.Call<String> call = createService(BaishanDnsService.class).resolve(httpDns);
		
		try {
			if (!async) {
				final Response<String> response = call.execute();
				// A null response or an empty body falls through to the final return null;
				// exceptions from the request or from parsing are logged, not thrown.
				if (response != null && !TextUtils.isEmpty(response.body())) {
					return parseResponse(response.body(), httpPort);
				}
			} else {
				call.enqueue(new retrofit2.Callback<String>() {
					@Override
					public void onResponse(retrofit2.Call<String> call, Response<String> result) {
						// Parsing, which pings candidates one after another, is moved to an RxJava
						// io thread; on this enqueued path the method itself has already returned
						// null.
						Observable.just(result)
								.observeOn(io.reactivex.schedulers.Schedulers.io())
								.doOnNext((io.reactivex.functions.Consumer<Response>) result1 -> handleResponse(httpPort, result1))
								.subscribe();
					}

					private void handleResponse(String httpPort, Response result) throws Exception {
						try {
							parseResponse((String) result.body(), httpPort);
						} catch (Exception e) {
							Logger.e("Baishan async analysis media error, the message: " + e.getMessage());
						}
					}

					@Override
					public void onFailure(retrofit2.Call<String> call, Throwable t) {
						// Failures with no message are dropped without a log; the others are
						// logged and also sent to MobclickAgent.reportError when the application
						// instance exists.
						if (t != null && !TextUtils.isEmpty(t.getMessage())) {
							String error = "Baishan async analysis media failure, the message: " + t.getMessage();
							Logger.e(error);
							if (ApplicationData.instance != null) {
								MobclickAgent.reportError(ApplicationData.instance, error);
							}
						}
					}
				});
			}
		} catch (Exception e) {
			Logger.e("Baishan sync analysis media error, the message: " + e.getMessage());
		}
		return null;
	}

	@Override
	protected String parseResponse(final String response, final String host) throws Exception {
		JSONObject object = new JSONObject(response);
		// The httpPort value, passed in as host, is the key under "data": for
		// {"data":{"h":{"ips":["a","b"]}}} with host "h", "a" is pinged first, then "b". A missing
		// key throws a JSONException to the caller.
		JSONArray array = object.getJSONObject("data").getJSONObject(host).getJSONArray("ips");
		int count = array.length();
		for (int i = 0; i < count; i++) {
			String ip = array.getString(i);
			if (AppUtils.pingHost(3, ip)) {
				current = new ResolvedCdn(host, getCdnType(), ip);
				callback.setMediaValues(getCurrent());
				return ip;
			}
		}

		return null;
	}
}
