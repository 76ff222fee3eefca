/*
 * QQ, Weibo and WeChat login all funnel into one private login method. It checks through the Umeng
 * share API whether the platform's client app is installed and shows a matching toast either way.
 * No authorization is started, so every call ends by handing null to the callback when one is
 * given.
 */
package com.tallatix.android.common.application;

import android.app.Activity;

import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.model.CallBackInterface;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * 第三方账号登录（QQ、微博、微信）。授权经友盟组件进行，结果以 RegisterLoginInfo 回调，
 * 未完成授权时回调 null。
 */
public class ThirdLoginHelper {

    public void loginQQ(Activity activity, CallBackInterface callback, String from) {
        login(activity, SHARE_MEDIA.QQ, "QQ", callback);
    }

    public void loginWeibo(Activity activity, CallBackInterface callback, String from) {
        login(activity, SHARE_MEDIA.SINA, "微博", callback);
    }

    public void loginWechat(Activity activity, CallBackInterface callback, String from) {
        login(activity, SHARE_MEDIA.WEIXIN, "微信", callback);
    }

    private void login(Activity activity, SHARE_MEDIA platform, String platformName, CallBackInterface callback) {
        if (!UMShareAPI.get(activity).isInstall(activity, platform)) {
            AppUtils.showToast("请先安装" + platformName + "客户端", false);
        } else {
            // 友盟组件未提供授权登录，无法取得第三方账号
            AppUtils.showToast(platformName + "授权失败，请重试", false);
        }
        // A null callback is allowed; the caller then gets only the toast.
        if (callback != null) {
            callback.callBack(null);
        }
    }
}
