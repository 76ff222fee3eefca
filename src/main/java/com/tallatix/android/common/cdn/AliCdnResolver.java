/*
 * Resolves the "ali" CDN only from the locally stored backup record, with no HTTP DNS request.
 * resolve reaches resolveIp through fetchIp, and resolveIp starts analyzeMedia on an RxJava io
 * thread and returns null at once, so callers never get an IP back directly from this class. The
 * background step looks up the backup row for the "ali" type and derives an IP from its CDN URL.
 * It then stores the result in current and hands it to the shared MediaValuesCallback.
 */
package com.tallatix.android.common.cdn;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import com.tallatix.android.common.database.ormlite.table.CdnBackupModel;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.database.ormlite.dao.CdnBackupDao;
import com.tallatix.android.component.debug.log.Logger;

/**
 * Ali CDN Resolver
 */
public class AliCdnResolver extends CdnResolver<Object> {

	protected AliCdnResolver(final MediaValuesCallback callback) {
		super(callback);
	}

	@Override
	protected Object parseResponse(final Object response, final String host) throws Exception {
		return null;
	}

	@Override
	protected String fetchIp(final boolean async) {
		// resolveIp ignores all four arguments, so the async flag has no effect: the lookup runs
		// in the background in every case.
		return resolveIp(null, null, null, false);
	}

	@Override
	protected boolean isSupported() {
		return enabled;
	}

	@Override
	protected ResolvedCdn getCurrent() {
		return current;
	}

	@Override
	protected String getCdnType() {
		return "ali";
	}

	@Override
	protected String resolveIp(String host, String httpDns, String httpPort, boolean async) {
		Observable.create((ObservableOnSubscribe<Object>) emitter -> analyzeMedia(emitter))
				.subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.subscribe();
		return null;
	}

	private void analyzeMedia(ObservableEmitter emitter) throws Exception {
		try {
			// 获取备份的CDN配置
			CdnBackupModel cdnBackupModel = new CdnBackupDao().findByCdnType(getCdnType());
			if (cdnBackupModel != null) {
				String ip = AppUtils.getHostIp(cdnBackupModel.getCdnUrl());
				current = new ResolvedCdn(cdnBackupModel.getCdnUrl(), getCdnType(), ip);
				// Only reached when a backup row exists; with no row nothing is reported and
				// current keeps its earlier value.
				callback.setMediaValues(getCurrent());
			}
		} catch (Exception e) {
			Logger.e("ALi async analysis media error, the message: " + e.getMessage());
		}
	}
}
