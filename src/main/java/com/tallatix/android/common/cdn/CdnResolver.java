/*
 * Base for the per-CDN resolvers: resolve checks isSupported and then delegates to the subclass's
 * fetchIp. resolveFromBackup reads the stored backup record for getCdnType. When that record's
 * host and httpdns fields are both set, it calls the subclass's resolveIp with the record's scheme
 * host, path and host. Subclasses build their HTTP DNS client with initRetrofit and createService,
 * keep a hit in current and pass it to the MediaValuesCallback.
 */
package com.tallatix.android.common.cdn;

import android.text.TextUtils;

import com.tallatix.android.common.database.ormlite.table.CdnBackupModel;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.database.ormlite.dao.CdnBackupDao;

import retrofit2.Retrofit;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * CDN Resolver
 */
public abstract class CdnResolver<T> {
	
	public final static boolean enabled = true;

	protected ResolvedCdn current;
	protected MediaValuesCallback callback;
	
	private OkHttpClient.Builder clientBuilder;
	private Retrofit retrofit;

	protected CdnResolver(final MediaValuesCallback callback) {
		this.callback = callback;
	}
	
	/**
	 * Built lazily once per resolver with 5-second connect, write and read timeouts; each
	 * initRetrofit call builds a fresh client from it.
	 */
	protected OkHttpClient.Builder getClientBuilder() {
		if (clientBuilder == null) {
			clientBuilder = new OkHttpClient.Builder();
			clientBuilder.connectTimeout(5L, TimeUnit.SECONDS);
			clientBuilder.writeTimeout(5L, TimeUnit.SECONDS);
			clientBuilder.readTimeout(5L, TimeUnit.SECONDS);
		}
		return clientBuilder;
	}
	
	protected void initRetrofit(final String host, final retrofit2.Converter.Factory httpDns) {
		// Replaces any earlier instance, so createService uses the latest host and converter;
		// calling createService before this throws a NullPointerException.
		retrofit = new Retrofit.Builder().baseUrl(host).addConverterFactory(httpDns).client(getClientBuilder().build()).build();
	}
	
	public <T> T createService(Class<T> service) {
		return retrofit.create(service);
	}
	
	public String resolveFromBackup(final boolean async) {
		try {
			// 获取备份的CDN配置
			CdnBackupModel model = new CdnBackupDao().findByCdnType(getCdnType());
			// The record's host is passed as resolveIp's httpPort argument and its path as
			// httpDns; any exception here yields null.
			if (model != null && !TextUtils.isEmpty(model.getHost()) && !TextUtils.isEmpty(model.getHttpdns())) {
				return resolveIp(model.getSchemeHost(), model.getPath(), model.getHost(), async);
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}

	public String resolve(final boolean async) {
		if (isSupported()) {
			return fetchIp(async);
		} else {
			return null;
		}
	}
	
	public boolean isIpValid(String ip) throws Exception {
	    // Delegates to AppUtils.pingHost with the argument 3; the dilian resolver and
	    // CdnManager.isIpValid both go through this check.
	    return AppUtils.pingHost(3, ip);
    }
	
	protected abstract Object parseResponse(T response, String host) throws Exception;

	protected abstract String resolveIp(String host, String httpDns, String httpPort, boolean async);

	protected abstract String fetchIp(boolean async);

	protected abstract boolean isSupported();

	protected abstract ResolvedCdn getCurrent();

	protected abstract String getCdnType();

	public interface MediaValuesCallback {
		void setMediaValues(ResolvedCdn resolvedCdn);
	}

	protected static class ResolvedCdn {
		private String url;
		private String type;
		private String ip;

		public ResolvedCdn(String url, String type, String ip) {
			this.url = url;
			this.type = type;
			this.ip = ip;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getIp() {
			return ip;
		}

		public void setIp(String ip) {
			this.ip = ip;
		}
	}
}
