/*
 * Decides what to do with a link the app does not open itself, and returns true only when it took
 * the link. http or https addresses that AppInstallUtil recognizes as install packages are posted
 * on the app event bus. file, tadu, javascript and about links are declined. Any other scheme is
 * launched with a view intent, but only if some activity can handle it. The single eager instance
 * holds no state.
 */
package com.tallatix.android.common.scheme;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.event.AppEventBus;
import com.tallatix.android.common.util.AppInstallUtil;
import com.tallatix.android.common.util.IntentUtils;

/**
 * 分发应用自身不能打开的链接：安装包地址交给下载，其他应用的 scheme 交给系统打开
 */
public class SchemeDispatcher {
    private static final SchemeDispatcher INSTANCE = new SchemeDispatcher();

    private SchemeDispatcher() {
    }

    public static SchemeDispatcher getInstance() {
        return INSTANCE;
    }

    /**
     * @return true 表示链接已被处理
     */
    public boolean dispatch(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        if (TextUtils.isEmpty(scheme)) {
            return false;
        }
        // Lower-casing lets values such as "HTTP" or "Tadu" match the literal comparisons below.
        scheme = scheme.toLowerCase();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            if (AppInstallUtil.isApkUrl(ApplicationData.instance, url)) {
                AppEventBus.getInstance().post(url);
                return true;
            }
            return false;
        }
        if ("file".equals(scheme) || "tadu".equals(scheme) || "javascript".equals(scheme)
                || "about".equals(scheme)) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The intent is started from ApplicationData.instance rather than an activity, so it needs
        // FLAG_ACTIVITY_NEW_TASK to launch.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // startActivity throws when no activity matches, so an unresolvable link returns false
        // instead.
        if (!IntentUtils.isResolvable(intent)) {
            return false;
        }
        ApplicationData.instance.startActivity(intent);
        return true;
    }
}
