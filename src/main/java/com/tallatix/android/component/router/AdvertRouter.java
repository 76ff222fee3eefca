/*
 * Sends a link to one handler, chosen by checking its scheme prefixes in order, and falls back to
 * the pop-up browser whenever no other handler takes it.
 */
package com.tallatix.android.component.router;

import android.text.TextUtils;

import com.tallatix.android.model.CallBackInterface;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.browser.UrlHandler;

/**
 * 打开广告、公告等运营位的链接: 路由与事件链接交给 RouterDispatcher, 应用内 tadu: 链接交给
 * UrlHandler, 其余在弹出浏览器中打开.
 */
public class AdvertRouter {

    public static void open(String url, BaseActivity activity) {
        if (TextUtils.isEmpty(url) || activity == null) {
            return;
        }
        // Trimmed first so leading or trailing blanks do not defeat the prefix checks.
        url = url.trim();
        if (url.startsWith("tdrouter:")) {
            RouterDispatcher.route(url, activity);
        } else if (url.startsWith("tdaction:")) {
            RouterDispatcher.performAction(url, activity);
        } else if (!url.startsWith("tadu:") || !UrlHandler.handleUrl(activity, url, new CallBackInterface() {
            @Override
            public Object callBack(Object object) {
                return null;
            }
        })) {
            activity.openPopBrowser(url);
        }
    }
}
