/*
 * Caches, per host name, a list of server IPs received in encrypted form, and picks one of them to
 * use in place of the host. getServerIp serves the selected IP from memory, then preferences, then
 * a file under AppPaths.DATA_DIR. When the data is over a day old or absent, it calls analyzeHost,
 * which is empty here and filled in by subclasses. A lookup comes back through cacheServerIps,
 * which saves the encrypted string and time, decodes the list, and probes each IP until one
 * returns a 2xx code.
 */
package com.tallatix.android.common.cdn;

import android.text.TextUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.download.api.converter.StringConverterFactory;
import com.tallatix.android.common.download.api.service.ProbeService;
import com.tallatix.android.common.exception.FileException;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.ChapterDownloadUtils;
import com.tallatix.android.common.util.EncodeUtil;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.font.AppPaths;
import com.tallatix.android.network.NetworkRequestManager;

import retrofit2.Retrofit;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.OkHttpClient;

/**
 * ServerIp Manager
 */
public class ServerIpManager {

	protected boolean analysisInProgress = false;
	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	protected final long cacheTtl = 24 * 60 * 60 * 1000;
	
	protected Map<String, ArrayList<String>> hostIpLists = new HashMap<>(); // 主机IP集合
	protected Map<String, Long> hostTimes = new HashMap<>(); // 主机有效时间
	protected static final String TIME_SUFFIX = "_time";
	protected Map<String, String> selectedIps = new HashMap<>(); // 选中的IP

	/**
	 * 重新刷新次数
	 */
	protected final int retryBase = 0;
	/**
	 * Returned by probeHost when the request throws an IOException; being outside 200–299,
	 * selectHost treats it as a miss.
	 */
	protected final int failureCode = 101;
	/**
	 * With retryBase 0, selectHostWithRetry makes up to three attempts (i = 0, 1, 2).
	 */
	protected final int maxRetries = 2;

	protected ServerIpManager() {
	}

	private boolean isExpired(final String host) {
	    long time = getLastUpdateTime(host);
		// Expired when more than a day has passed or when the stored time lies in the future, as
		// after the device clock moves back; a host with no record has time 0 and so counts as
		// expired.
		return AppUtils.getCurrentTimeMillis() - time > cacheTtl || AppUtils.getCurrentTimeMillis() < time;
	}

	/**
	 * 获得上一次更新时间
	 *
	 * @param host
	 *            对应主机地址
	 * @return long -更新时间
	 */
	public synchronized long getLastUpdateTime(final String host) {
		if (hostTimes == null) {
			return 0;
		}
		// Lookup order is memory, then the preference "tadu_serverIpTime"+host, then the time
		// file; a value found further down is copied into the earlier stores.
		long updateTime = hostTimes.get(host) == null ? 0L : hostTimes.get(host);
		if (updateTime <= 0) {
			updateTime = PrefUtil.getLong("tadu_serverIpTime" + host, 0L);
			if (updateTime <= 0) {
				long time = 0;
				try {
					// The file name is AppUtils.md5 of host plus "_time"; a missing or unparsable
					// file counts as no record and gives 0.
					time = Long.parseLong(ChapterDownloadUtils.readFile(AppPaths.DATA_DIR + AppUtils.md5(host + TIME_SUFFIX), true));
				} catch (Exception ex) {
					// 读取失败时视为没有记录
				}
				if (time <= 0) {
					return 0;
				}
				hostTimes.put(host, time);
				PrefUtil.putLong("tadu_serverIpTime" + host, time);
				return time;
			} else {
				hostTimes.put(host, updateTime);
				return updateTime;
			}
		} else {
			return updateTime;
		}
	}

	/**
	 * 缓存更新时间
	 *
	 * @param host      Host地址
	 */
	private void saveServerTime(final String host, final long time) {
		if (hostTimes == null) {
			return;
		}

		// A time of 0 clears the in-memory entry, but 0 is still written to preferences and file,
		// where getLastUpdateTime reads it as no record.
		if (time == 0) {
			hostTimes.remove(host);
		} else {
			hostTimes.put(host, time);
		}

		// 存储IP更新时间，用于区分是否过期
		PrefUtil.putLong("tadu_serverIpTime" + host, time);

		try {
			ChapterDownloadUtils.writeFile(String.valueOf(time).getBytes(), // 保存服务器IP
					AppPaths.DATA_DIR, AppUtils.md5(host
							+ TIME_SUFFIX), true, false);
		} catch (FileException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 通过主机获得对应的IP
	 *
	 * @param host
	 *            主机地址
	 * @return String -对应IP
	 */
	public synchronized String getServerIp(final String host) {
		if (selectedIps == null) {
			return host;
		}

		// IP接口请求未打开
		if (!AppUtils.isAnalysisHost()) {
			return host;
		}

		// 获取缓存的IP
		String selectedHostIp = selectedIps.get(host);
		// Stale data still serves the last selected IP while a new lookup is started; with no
		// selection the host itself is returned.
		if (isExpired(host)) {
			analyzeHost(host);
			return !TextUtils.isEmpty(selectedHostIp) ? selectedHostIp : host;
		}
		// 优先使用Preference
		if (TextUtils.isEmpty(selectedHostIp)) {
			String ipStr = PrefUtil.getString("tadu_serverIps" + host, "");
			// decodeAndStoreIps also fills selectedIps and hostIpLists, so the next call is
			// answered from memory.
			selectedHostIp = decodeAndStoreIps(host, ipStr);
		}
		String ips = null;
		if (TextUtils.isEmpty(selectedHostIp)) {
			try {
				ips = ChapterDownloadUtils.readFile(AppPaths.DATA_DIR + AppUtils.md5(host),
						true);
				selectedHostIp = decodeAndStoreIps(host, ips);
			} catch (FileException e) {
				e.printStackTrace();
			}
		}

		// 当不存在缓存ip,或者使用缓存ip失败
		if (TextUtils.isEmpty(selectedHostIp)) {
			analyzeHost(host);
		} else if (!TextUtils.isEmpty(ips)) {
			PrefUtil.putString("tadu_serverIps" + host, ips);
		}
		return !TextUtils.isEmpty(selectedHostIp) ? selectedHostIp : host;
	}

	/**
	 * 重写路径
	 *
	 * @param originalUrl
	 *            原始资源路径
	 * @return String -更换后的路径
	 */
	public String rewriteUrl(final String originalUrl) {
		if (selectedIps == null) {
			return originalUrl;
		}
		try {
			URL u = new URL(originalUrl);
			String host = u.getHost();
			if (!TextUtils.isEmpty(selectedIps.get(host))) {
				return originalUrl.replace(host, getServerIp(host));
			}
		} catch (MalformedURLException e) {
			return originalUrl;
		}
		return originalUrl;
	}

	/**
	 * 缓存IP
	 *
	 * @param host
	 *            主机地址
	 * @param serverIp
	 *            加密后的IP集合
	 */
	protected void cacheServerIps(final String host, final String serverIp) {
		AppUtils.logWithDefaultLevel(this.getClass().getSimpleName() + " : " + "setServerIpCache  Thread  name",
				Thread.currentThread().getName() + "  :  " + Thread.currentThread().getId());
		// The still-encrypted string is what gets persisted; it is decrypted again on each cold
		// read.
		PrefUtil.putString("tadu_serverIps" + host, serverIp);

		try {
			ChapterDownloadUtils.writeFile(serverIp.getBytes(), AppPaths.DATA_DIR, // 保存服务器IP
					AppUtils.md5(host), true, false);
		} catch (FileException e) {
			e.printStackTrace();
		}

		// 获取成功后更新时间
		synchronized (this) {
			saveServerTime(host, AppUtils.getCurrentTimeMillis());
			decodeAndStoreIps(host, serverIp);
		}
		// 获取IP成功后默认设置当前host对应的ip
		selectHost(host);
	}

	/**
	 * 解析IP集合，并将第一个IP存入selectedIps
	 *
	 * @param host
	 *            对应host
	 * @param allIps
	 *            IP集合
	 * @return String -解析后的IP
	 */
	protected String decodeAndStoreIps(final String host, final String allIps) {
		try {
			if (TextUtils.isEmpty(allIps)) {
				return "";
			}
			String decodeString = decrypt(allIps);
			if (TextUtils.isEmpty(decodeString)) {
				return "";
			}
			// The decrypted text is a ';'-separated list, and its first entry is selected until
			// selectHost finds a reachable one: "a;b" selects "a" and stores [a, b].
			String[] ips = decodeString.split(";");
			if (ips != null) {
				ArrayList<String> ipList = new ArrayList<String>();

				for (String ip : ips) {
					ipList.add(ip);
				}
				if (ipList.size() > 0) {
					selectedIps.put(host, ipList.get(0));
					hostIpLists.put(host, ipList);

					return ipList.get(0);
				}
			} else {
				return "";
			}
		} catch (Exception e) {
			// Any exception leaves an empty selection, which getServerIp treats as no cached IP.
			selectedIps.put(host, "");
		}

		return "";
	}

	/**
	 * 获得对应主机的IP集合
	 *
	 * @param host
	 *            对应主机
	 * @return ArrayList<String> -IP集合
	 */
	public ArrayList<String> getIpList(final String host) {
		if (hostIpLists == null) {
			return null;
		}
		return hostIpLists.get(host);
	}

	/**
	 * 选择一台可用的服务器
	 *
	 * @param host String
	 * @return boolean
	 */
	protected boolean selectHost(final String host) {
		List<String> ips;
		synchronized (this) {
			if (hostIpLists == null || selectedIps == null) {
				return false;
			}
			ips = hostIpLists.get(host);

			if (ips == null || ips.size() <= 0) {
				return false;
			}
			// The list is copied under the lock so the slow probes below can iterate it without
			// holding the lock.
			ips = new ArrayList<String>(ips);
		}

		for (String ip : ips) {
			// 判断当前请求返回值
			int httpCode = probeHost(ip);
			AppUtils.logWithDefaultLevel(
					"selectHost",
					this.getClass().getSimpleName() + " : " + host + " : " + ip + " = " + httpCode);
			// The first 2xx response picks that IP. If no IP answers with one, the host name
			// itself becomes the selection, and getServerIp then returns the host unchanged.
			if (httpCode >= 200 && httpCode < 300) {
				synchronized (this) {
					selectedIps.put(host, ip);
				}
				return true;
			}
		}
		synchronized (this) {
			selectedIps.put(host, host);
		}
		return false;
	}

	/**
	 * 探测对应主机
	 *
	 * @param url
	 *            主机地址
	 * @return int -状态码
	 */
	public int probeHost(final String url) {
		if (TextUtils.isEmpty(url)) {
			return 0;
		}

		String uri = null;
		if (!AppUtils.isUrlStartsWithScheme(url)) {
			uri = "http://" + url;
		} else {
			uri = url;
		}

		OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
		clientBuilder.connectTimeout(1L, TimeUnit.SECONDS);
		clientBuilder.writeTimeout(1L, TimeUnit.SECONDS);
		clientBuilder.readTimeout(1L, TimeUnit.SECONDS);
		retrofit2.Call<String> weatherForecast = new Retrofit.Builder().baseUrl(uri).addConverterFactory(StringConverterFactory.create())
				.client(clientBuilder.build()).build().create(ProbeService.class).probe();

		try {
			// Any HTTP status is returned as it is, 4xx and 5xx included; only an IOException
			// yields failureCode.
			return weatherForecast.execute().raw().code();
		} catch (IOException e) {
			// 请求失败时返回错误码
		}
		// 返回错误码
		return failureCode;
	}

	/**
	 * 加密
	 *
	 * @param str
	 *            源字符串
	 * @return String -加密后的字符串
	 */
	protected synchronized String encrypt(final String str) {
		try {
			SecretKeySpec mSecretKey = new SecretKeySpec("DES_KEY_PLACEHOLDER".getBytes("utf-8"), "DES");

			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, mSecretKey);

			// doFinal 该方法是执行加密操作。实际上当构建好 Cipher 对象后，你就可以直接通过调用该方法加密/解密字节数据了。
			byte[] byteresult = cipher.doFinal(str.getBytes("utf-8"));
			// The cipher output goes through EncodeUtil.encode; decrypt undoes this with
			// EncodeUtil.decode before decrypting.
			String result = EncodeUtil.encode(byteresult);
			AppUtils.logWithDefaultLevel("encryption", this.getClass().getSimpleName() + " : " + result);
			return result;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 解密
	 *
	 * @param str
	 *            未解密字符串
	 * @return String -解密后字符串
	 */
	protected synchronized String decrypt(final String str) {
		try {
			AppUtils.logWithDefaultLevel("decryption str", this.getClass().getSimpleName() + " : " + str);

			SecretKeySpec mSecretKey = new SecretKeySpec("DES_KEY_PLACEHOLDER".getBytes("utf-8"), "DES");
			// 获得Cipher
			Cipher de = Cipher.getInstance("DES/ECB/PKCS5Padding");
			// 加解密算法/工作模式/填充方式
			// 初始化解密器
			de.init(Cipher.DECRYPT_MODE, mSecretKey);
			byte[] decodeData = EncodeUtil.decode(str);
			// 解密
			String resultBy = EncodeUtil.encode(de.doFinal(decodeData));
			String result = EncodeUtil.decodeToString(resultBy);
			AppUtils.logWithDefaultLevel("decryption", this.getClass().getSimpleName() + " : " + result);
			return result;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 根据host刷新其IP
	 */
	public synchronized void refreshAllHosts() {
		if (hostIpLists == null) {
			return;
		}
		// Starts one background refresh per known host; this loop returns quickly because each
		// refresh subscribes on its own new thread.
		for (Map.Entry<String, ArrayList<String>> entry : hostIpLists.entrySet()) {
			refreshHostAsync(entry.getKey());
		}
	}

	/**
	 * 根据Host异步刷新IP
	 *
	 * @param host
	 *            对应host
	 */
	private void refreshHostAsync(final String host) {
		if (TextUtils.isEmpty(host)) {
			return;
		}
		NetworkRequestManager.add(ApplicationData.instance, Observable.create((ObservableOnSubscribe<Object>) emitter -> selectHostWithRetry(host, emitter)).subscribeOn(io.reactivex.schedulers.Schedulers.newThread())
				.subscribe());
	}

	private void selectHostWithRetry(String host, ObservableEmitter emitter) throws Exception {
		try {
			for (int i = retryBase; i <= maxRetries; i++) {
				AppUtils.logWithDefaultLevel("selectHost", this.getClass().getSimpleName() + " : " + host + " start");
				if (selectHost(host)) {
					// 当选择好可用host后,退出本方法
					return;
				}
				if (i + 1 <= maxRetries) {
					// Waits 1 minute after the first failed round and 2 minutes after the second;
					// the last round has no wait, since for i = 2, 3 > maxRetries.
					Thread.sleep((i + 1) * 1000 * 60);
				}
			}
		} catch (Exception e) {
			// 无需处理是否成功，无需回调
		}
	}

	/**
	 * 通过DNS请求获得Host对应的IP
	 *
	 * @param host
	 *            Host地址
	 */
	protected void analyzeHost(final String host) {
	}
}
