/*
 * Turns a tdrouter: link into an ARouter navigation and a tdaction: link into a String posted on
 * the default EventBus; both methods are static and keep no state.
 */
package com.tallatix.android.component.router;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.launcher.ARouter;

import org.greenrobot.eventbus.EventBus;

/**
 * 执行网页传来的路由与事件链接.
 * 路由: tdrouter://activity/login?from=1 打开 ARouter 路径 /activity/login, 参数按字符串传入.
 * 事件: tdaction://event_td_main_refresh 在 EventBus 上发出事件名 event_td_main_refresh.
 */
public class RouterDispatcher {

    public static void route(String url, Activity activity) {
        if (TextUtils.isEmpty(url) || activity == null) {
            return;
        }
        Uri uri = Uri.parse(url);
        String path = TextUtils.isEmpty(uri.getHost()) ? uri.getPath() : "/" + uri.getHost() + uri.getPath();
        if (TextUtils.isEmpty(path) || "/".equals(path)) {
            return;
        }
        Postcard postcard = ARouter.getInstance().build(path);
        for (String key : uri.getQueryParameterNames()) {
            // Each parameter name is visited once and gets only its first value, always as a
            // String.
            postcard.withString(key, uri.getQueryParameter(key));
        }
        postcard.navigation(activity);
    }

    public static void performAction(String url, Activity activity) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        String action = url.substring(url.indexOf(':') + 1);
        while (action.startsWith("/")) {
            action = action.substring(1);
        }
        int query = action.indexOf('?');
        if (query >= 0) {
            action = action.substring(0, query);
        }
        if (!TextUtils.isEmpty(action)) {
            EventBus.getDefault().post(action);
        }
    }
}
