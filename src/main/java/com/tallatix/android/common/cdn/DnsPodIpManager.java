/*
 * Singleton ServerIpManager that fills the host IP cache from a DnsPodService lookup. getServerIp
 * calls analyzeHost when the cache is stale or empty. analyzeHost encrypts the host, queries the
 * service on a new thread and passes a usable reply to cacheServerIps. cacheServerIps stores the
 * reply, stamps the time and probes for a working IP. The inherited analysisInProgress flag keeps
 * lookups from overlapping.
 */
package com.tallatix.android.common.cdn;

import android.text.TextUtils;

import com.tallatix.android.common.download.api.converter.StringConverterFactory;
import com.tallatix.android.common.download.api.service.DnsPodService;
import com.tallatix.android.common.util.AppUtils;

import retrofit2.Response;
import retrofit2.Retrofit;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * DnsPod IP Manager
 */
public class DnsPodIpManager extends ServerIpManager {

	private DnsPodIpManager() {
	}

	private static class InstanceHolder {
		private static final DnsPodIpManager INSTANCE = new DnsPodIpManager();
	}

	public static ServerIpManager getInstance() {
		return InstanceHolder.INSTANCE;
	}

	/**
	 * 通过DNS请求获得Host对应的IP
	 * 
	 * @param host
	 *            Host地址
	 */
	@Override
	protected void analyzeHost(final String host) {
		AppUtils.logTadu("ServerIpManagerDNSPOD analysisHost  :  " + host);
		// While a lookup is running, later calls return at once and are not queued.
		if (analysisInProgress) {
			return;
		}
		analysisInProgress = true;
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {

				OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
				clientBuilder.connectTimeout(5L, TimeUnit.SECONDS);
				clientBuilder.writeTimeout(5L, TimeUnit.SECONDS);
				clientBuilder.readTimeout(5L, TimeUnit.SECONDS);
				// The service address can be overridden with the "tallatix.dnspod.address" system
				// property.
				retrofit2.Call<String> weatherForecast = new Retrofit.Builder().baseUrl(System.getProperty("tallatix.dnspod.address", "http://119.29.29.29")).addConverterFactory(StringConverterFactory.create())
						.client(clientBuilder.build()).build()
						.create(DnsPodService.class).resolve(encrypt(host), "YOUR_DNSPOD_ID");
				try {

					Response<String> response = weatherForecast.execute();

					if (response.isSuccessful()) {
						String ip = response.body();
						AppUtils.logWithDefaultLevel("DNSPOD", "ip : " + ip);
						// 返回的字符串即为加密后的IP集合
						if (!TextUtils.isEmpty(ip) && !"2377D0BD6D266CB7".equalsIgnoreCase(ip)) {// 这是错误的情况
							cacheServerIps(host, ip);
						}
					}
				} catch (IOException e) {
					analysisInProgress = false;
				}
				// Reached after success and after an IOException, clearing the flag for the next
				// lookup.
				analysisInProgress = false;

			}
		});
		thread.start();

	}

}
