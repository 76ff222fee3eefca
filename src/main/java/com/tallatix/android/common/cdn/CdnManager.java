/*
 * Singleton that owns one resolver for each of "baishan", "dilian" and "ali" and keeps the latest
 * IP each one reports in a synchronized map keyed by type. All three resolvers share one callback,
 * so every successful resolution, sync or async, reaches hostIpMap through cacheResolved. Readers
 * use the map and fall back to a blocking resolve when an entry is missing. getBestIp tries
 * dilian, then baishan, then ali. refreshAll schedules resolveAll after one second, and resolveAll
 * disposes any pending timer first.
 */
package com.tallatix.android.common.cdn;

import android.text.TextUtils;

import io.reactivex.Observable;

import com.tallatix.android.common.database.ormlite.table.CdnBackupModel;
import com.tallatix.android.common.database.ormlite.dao.CdnBackupDao;
import com.tallatix.android.component.debug.log.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * CDN Manager
 */
public class CdnManager {
	
	private io.reactivex.disposables.Disposable timerDisposable;
	
	private CdnResolver baishanResolver;
	private CdnResolver dilianResolver;
	private CdnResolver aliResolver;
	private Map<String, String> hostIpMap = Collections.synchronizedMap(new HashMap<>());

	private static class SingletonHolder {
		private static final CdnManager INSTANCE = new CdnManager();
	}
	
	private CdnManager() {
		CdnResolver.MediaValuesCallback callback = resolvedCdn -> cacheResolved(resolvedCdn);
		baishanResolver = new BaishanCdnResolver(callback);
		dilianResolver = new DilianCdnResolver(callback);
		aliResolver = new AliCdnResolver(callback);
	}
	
	private void cacheResolved(CdnResolver.ResolvedCdn cdn) {
		// A later result for the same type replaces the earlier IP.
		String ip = hostIpMap.put(cdn.getType(), cdn.getIp());
	}

	public static CdnManager getInstance() {
		return SingletonHolder.INSTANCE;
	}

	public void refreshAll(final boolean async) {
		// Observable.timer emits on RxJava's computation scheduler by default, so onTimerTick and
		// the resolver calls it makes start there.
		timerDisposable = Observable.timer(1L, TimeUnit.SECONDS)
				.doOnNext((io.reactivex.functions.Consumer<Long>) cdnRefreshTime -> onTimerTick(async, cdnRefreshTime))
				.subscribe();
	}

	private void onTimerTick(boolean async, Long cdnRefreshTime) throws Exception {
		resolveAll(async);
	}

	public void resolveAll(final boolean async) {
		// Disposing here lets a direct call cancel a pending refreshAll tick, so the resolvers are
		// not run a second time.
		if (timerDisposable != null && !timerDisposable.isDisposed()) {
			timerDisposable.dispose();
		}
		baishanResolver.resolve(async);
		dilianResolver.resolve(async);
		aliResolver.resolve(async);
	}

	public String getHostIp(final String type, final boolean hasTimeout) {
		String ip = hostIpMap.get(type);
		// With hasTimeout false, a missing entry just yields null. With true, it triggers a
		// blocking resolve for that type, which can still give null; the ali resolver returns null
		// every time.
		if (ip == null && hasTimeout) {
			return resolveByType(type);
		} else {
			return ip;
		}
	}

	public String getHostIp(final String type) {
		return getHostIp(type, true);
	}

	private String resolveByType(String type) {
		// Any type other than the three known names gives null.
		switch (type) {
		case "baishan":
			return baishanResolver.resolve(false);
		case "dilian":
			return dilianResolver.resolve(false);
		case "ali":
			return aliResolver.resolve(false);
		}
		return null;
	}

	public void refreshCdn(final String host) {
		CdnBackupModel cdnBackupModel = new CdnBackupDao().findByCdnUrl(host);
		if (cdnBackupModel != null) {
			switch (cdnBackupModel.getCdnType()) {
				case "dilian":
					dilianResolver.resolve(true);
					break;
				case "baishan":
					baishanResolver.resolve(true);
					break;
				case "ali":
					aliResolver.resolve(true);
					break;
			}
		}
	}
	
	public void removeHost(final String host) {
	    hostIpMap.remove(host);
    }
	
	// 获取最优的IP，依次为dilian、baishan、ali
	public String getBestIp() {
		String ip = null;
		try {
			ip = hostIpMap.get("dilian");
			if (TextUtils.isEmpty(ip)) {
				ip = dilianResolver.resolve(false);
			}
			if (TextUtils.isEmpty(ip)) {
				ip = hostIpMap.get("baishan");
				if (TextUtils.isEmpty(ip)) {
					ip = baishanResolver.resolve(false);
				}
			}
			if (TextUtils.isEmpty(ip)) {
                ip = hostIpMap.get("ali");
                if (TextUtils.isEmpty(ip)) {
                    ip = aliResolver.resolve(false);
                }
            }
		} catch (Exception e) {
			Logger.e("Media ip error: " + e.getMessage());
			return null;
		}
		return ip;
	}
	
	public boolean isIpValid(String ip) {
	    try {
	        return dilianResolver.isIpValid(ip);
        } catch (Exception e) {}
	    
	    return false;
    }
}
