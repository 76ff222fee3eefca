/*
 * Keeps in preferences which server the app talks to: type 0 uses the address resource and type 1
 * uses a stored address. init reads the type while isBusy reports true, then hands the type to the
 * callback.
 */
package com.tallatix.android;

import android.app.Activity;
import android.text.TextUtils;

import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.model.CallBackInterface;
import com.tallatix.xiangcunread.R;

/**
 * 应用连接的服务器：默认为配置的 address，切换后为保存的服务器地址。启动时先读出选择再继续启动。
 */
public class AppSessionManager {
    /**
     * 配置文件中的服务器
     */
    public static final int SERVER_DEFAULT = 0;
    /**
     * 切换到的服务器
     */
    public static final int SERVER_CUSTOM = 1;

    private static final String KEY_SERVER_TYPE = "app_server_type";
    private static final String KEY_SERVER_ADDRESS = "app_server_address";

    private static volatile boolean busy;

    /**
     * 读出服务器选择后回调，回调参数为服务器类型
     */
    public static void init(Activity activity, CallBackInterface callback) {
        // busy is cleared in finally, so a failing read still ends the busy state, and the
        // callback is then skipped.
        busy = true;
        int type;
        try {
            type = getServerType();
        } finally {
            busy = false;
        }
        callback.callBack(type);
    }

    /**
     * 启动时的服务器选择是否还在进行
     */
    public static boolean isBusy() {
        return busy;
    }

    public static int getServerType() {
        // With nothing stored, this gives SERVER_DEFAULT.
        return PrefUtil.getInt(KEY_SERVER_TYPE, SERVER_DEFAULT);
    }

    public static boolean isServerSwitched() {
        // Both conditions must hold: type 1 with an empty stored address still counts as not
        // switched.
        return getServerType() == SERVER_CUSTOM && !TextUtils.isEmpty(getServerAddress(SERVER_CUSTOM));
    }

    public static String getServerAddress(int type) {
        if (type == SERVER_CUSTOM) {
            return PrefUtil.getString(KEY_SERVER_ADDRESS, "");
        }
        // Any type other than SERVER_CUSTOM, not just 0, falls through to the resource address.
        return AppUtils.getStringRes(R.string.address);
    }
}
