/*
 * Checks whether a link is a download-app link or points at an APK file. isAppLink only matches a
 * prefix; isApkUrl only checks the path.
 */
package com.tallatix.android.common.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

/**
 * 应用安装包与应用跳转链接的判断
 */
public class AppInstallUtil {
    /**
     * 下载应用的链接前缀，"/" 之后是安装包地址
     */
    private static final String APP_LINK_PREFIX = "tadu:downloaddApp";

    /**
     * Only the leading prefix is compared. A null or empty URL gives false.
     */
    public static boolean isAppLink(Context context, String url) {
        return !TextUtils.isEmpty(url) && url.startsWith(APP_LINK_PREFIX);
    }

    /**
     * 地址是否指向 apk 安装包
     */
    public static boolean isApkUrl(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String path = Uri.parse(url).getPath();
        return path != null && path.toLowerCase().endsWith(".apk");
    }

}
