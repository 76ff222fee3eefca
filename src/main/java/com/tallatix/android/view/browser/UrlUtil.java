/*
 * Checks whether a URL is http, https, ftp or file, ignoring case, or has no scheme at all; null
 * or empty input gives false.
 */
package com.tallatix.android.view.browser;

import android.net.Uri;
import android.text.TextUtils;

public class UrlUtil {
	/**
	 * 判断url是否为http、https、ftp、file协议或不带协议
	 *
	 * @param url
	 * @return 空url返回false
	 */
	public static boolean isSafeUrl(String url) {
		if (!TextUtils.isEmpty(url)) {
			Uri uri = Uri.parse(url);
			String schema = uri.getScheme();
			// A relative "page.html" has no scheme and passes, while "javascript:x" fails.
			return (url.toLowerCase().startsWith("http://")
					|| url.toLowerCase().startsWith("https://")
					|| url.toLowerCase().startsWith("ftp://") || url
						.toLowerCase().startsWith("file://"))
					|| TextUtils.isEmpty(schema);
		}
		return false;
	}
}
