package com.tallatix.android.common.cdn;

import b.a.ab;

import com.tallatix.android.common.download.api.service.MediaHttpDnsService;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.component.debug.log.Logger;
import com.tallatix.android.model.json.result.MediaHttpDnsResult;
import com.tallatix.xiangcunread.R;

import g.m;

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
		if (!async || !PrefUtil.getBoolean("is_media_open", true) || !AppUtils.getBooleanRes(R.bool.isMediaHttpDnsOpen)) {
			return null;
		}
		
		initRetrofit(host, g.b.a.a_2.a());
		final g.b_2<MediaHttpDnsResult> call = createService(MediaHttpDnsService.class).resolve(httpDns);
		
		if (!async) {
			try {
				return extractIp(call.a(), httpPort);
			} catch (Exception e) {
				Logger.e("Dilian sync analysis media error, the message: " + e.getMessage());
			}
		} else {
			call.a(new g.d_2<MediaHttpDnsResult>() {
				@Override
				public void onResponse(g.b_2<MediaHttpDnsResult> call, m<MediaHttpDnsResult> result) {
					ab.a(result)
							.a(b.a.m.b_2.b())
							.g((b.a.f.g_2<m>) result1 -> handleResponse(httpPort, result1))
							.K();
				}

				private void handleResponse(String httpPort, m result) throws Exception {
					try {
						extractIp(result, httpPort);
					} catch (Exception e) {
						Logger.e("Dilian sync analysis media error, the message: " + e.getMessage());
					}
				}

				@Override
				public void onFailure(g.b_2<MediaHttpDnsResult> call, Throwable t) {
					Logger.e("Dilian async analysis media failure, the message: " + t.getMessage());
				}
			});
		}
		return null;
	}

	private String extractIp(m<MediaHttpDnsResult> result, String httpPort) throws Exception {
		if (result.f() != null && result.f().getIps() != null) {
			return parseResponse(result.f().getIps(), httpPort);
		}

		return null;
	}

	@Override
	protected String parseResponse(final List<String> response, final String host) throws Exception {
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
