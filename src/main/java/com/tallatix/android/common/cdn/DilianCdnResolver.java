/*
 * Resolves the "dilian" CDN through an HTTP DNS endpoint taken from the stored backup record, with
 * Gson parsing the reply into MediaHttpDnsResult. fetchIp goes through resolveFromBackup to
 * resolveIp, and the request runs either blocking or enqueued. extractIp hands the returned IP
 * list to parseResponse, which keeps the first IP that passes isIpValid as current and reports it
 * to the shared callback. A preference and a boolean resource can both switch resolution off.
 */
package com.tallatix.android.common.cdn;

import io.reactivex.Observable;

import com.tallatix.android.common.download.api.service.MediaHttpDnsService;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.component.debug.log.Logger;
import com.tallatix.android.model.json.result.MediaHttpDnsResult;
import com.tallatix.xiangcunread.R;

import retrofit2.Response;

import java.util.List;

/**
 * Dilian CDN Resolver
 */
public class DilianCdnResolver extends CdnResolver<List<String>> {

	private final static boolean active = true;
	
	protected DilianCdnResolver(final MediaValuesCallback callback) {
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
		return "dilian";
	}
	
	private String resolveCdn(final boolean async) {
		return resolveFromBackup(async);
	}

	@Override
	protected String resolveIp(String host, String httpDns, String httpPort, boolean async) {
		// Returns null without any request if either the "is_media_open" preference (default true)
		// or the isMediaHttpDnsOpen resource is false.
		if (!PrefUtil.getBoolean("is_media_open", true) || !AppUtils.getBooleanRes(R.bool.isMediaHttpDnsOpen)) {
			return null;
		}
		
		initRetrofit(host, retrofit2.converter.gson.GsonConverterFactory.create());
		final retrofit2.Call<MediaHttpDnsResult> call = createService(MediaHttpDnsService.class).resolve(httpDns);
		
		if (!async) {
			try {
				// On the blocking path, any exception from the call or from parsing is logged, and
				// the method then ends with null.
				return extractIp(call.execute(), httpPort);
			} catch (Exception e) {
				Logger.e("Dilian sync analysis media error, the message: " + e.getMessage());
			}
		} else {
			call.enqueue(new retrofit2.Callback<MediaHttpDnsResult>() {
				@Override
				public void onResponse(retrofit2.Call<MediaHttpDnsResult> call, Response<MediaHttpDnsResult> result) {
					// The enqueued path returns null at once; the result arrives later only
					// through the callback, after the IP checks run on an RxJava io thread.
					Observable.just(result)
							.observeOn(io.reactivex.schedulers.Schedulers.io())
							.doOnNext((io.reactivex.functions.Consumer<Response>) result1 -> handleResponse(httpPort, result1))
							.subscribe();
				}

				private void handleResponse(String httpPort, Response result) throws Exception {
					try {
						extractIp(result, httpPort);
					} catch (Exception e) {
						Logger.e("Dilian sync analysis media error, the message: " + e.getMessage());
					}
				}

				@Override
				public void onFailure(retrofit2.Call<MediaHttpDnsResult> call, Throwable t) {
					Logger.e("Dilian async analysis media failure, the message: " + t.getMessage());
				}
			});
		}
		return null;
	}

	private String extractIp(Response<MediaHttpDnsResult> result, String httpPort) throws Exception {
		// A reply with no body or no ips list gives null and leaves current untouched.
		if (result.body() != null && result.body().getIps() != null) {
			return parseResponse(result.body().getIps(), httpPort);
		}

		return null;
	}

	@Override
	protected String parseResponse(final List<String> response, final String host) throws Exception {
		// Order decides the pick: with ips ["a","b"] where only "b" answers, "b" is chosen. If
		// none answer, null is returned and current is unchanged.
		for (String ip : response) {
			if (isIpValid(ip)) {
				current = new ResolvedCdn(host, getCdnType(), ip);
				callback.setMediaValues(getCurrent());
				return ip;
			}
		}

		return null;
	}
}
