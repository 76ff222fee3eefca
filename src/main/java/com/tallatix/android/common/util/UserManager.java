/*
 * Keeps one process-wide UserManager that holds the current UserInfo, loaded lazily from a Gson
 * JSON string in preferences and rewritten on every save. Login state and the session id sit under
 * separate preference keys next to that JSON. The ad and story-channel switches are not stored
 * here; each getter reads the AdConfig held by ApplicationData at call time. Several methods are
 * aliases that simply forward to another getter.
 */
package com.tallatix.android.common.util;

import android.text.TextUtils;
import android.webkit.CookieManager;

import com.google.gson.Gson;
import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.update.AdConfig;
import com.tallatix.android.model.UserInfo;

import org.greenrobot.eventbus.EventBus;

import java.net.URLDecoder;

/**
 * 当前用户：账号信息（游客账号或登录账号）、登录状态，以及服务器按用户下发的阅读器广告、故事频道配置。
 * 账号信息以 JSON 保存在 SharedPreferences 中。
 */
public class UserManager {
    private static final String KEY_USER_INFO = "user_info";
    private static final String KEY_LOGIN_STATE = "isLoginState";
    private static final String KEY_SESSION = "sessionKey";
    private static final String KEY_PASSWORD_SET = "passwordSet";

    /**
     * The instance is created eagerly when the class loads, and the private constructor prevents
     * any other instance.
     */
    private static final UserManager INSTANCE = new UserManager();

    private final Gson gson = new Gson();
    /**
     * The field is volatile so that a value set under the lock by initUser or saveUserInfo is seen
     * by getUserInfo, which reads without locking.
     */
    private volatile UserInfo userInfo;

    private UserManager() {
    }

    public static UserManager getInstance() {
        return INSTANCE;
    }

    /**
     * 读出保存的账号信息
     */
    public synchronized void initUser() {
        // Missing, empty or unparsable JSON leaves an empty UserInfo, so userInfo is never null
        // after this runs.
        String json = PrefUtil.getString(KEY_USER_INFO, "");
        UserInfo saved = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                saved = gson.fromJson(json, UserInfo.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        userInfo = saved != null ? saved : new UserInfo();
    }

    /**
     * 当前账号信息，从未注册时为空的账号信息
     */
    public UserInfo getUserInfo() {
        // This check is not locked, so two threads may both call initUser. The second call just
        // reloads the same saved JSON.
        if (userInfo == null) {
            initUser();
        }
        return userInfo;
    }

    public synchronized void saveUserInfo(UserInfo info) {
        if (info == null) {
            return;
        }
        // Memory is updated before the preferences. The session key is written only for a
        // non-empty session id, so an empty one leaves the previously stored id in place.
        userInfo = info;
        PrefUtil.putString(KEY_USER_INFO, gson.toJson(info));
        if (!TextUtils.isEmpty(info.getSessionId())) {
            PrefUtil.putString(KEY_SESSION, info.getSessionId());
        }
    }

    /**
     * 用户名即用户 id
     */
    public String getUserId() {
        // A null user name becomes "", so userKey then yields key + "_".
        String username = getUserInfo().getUsername();
        return username != null ? username : "";
    }

    public String getTaskId() {
        return getUserId();
    }

    public String getSessionId() {
        return getUserInfo().getSessionId();
    }

    /**
     * 从网页的 Cookie 中读取服务器保存的会话 id
     *
     * @param name   Cookie 名
     * @param decode 是否按 URL 编码解码
     */
    public String querySessionId(String name, boolean decode) {
        try {
            // The cookie string is split on ";" and each part at its first "=". For example,
            // "sid=ab%3D; lang=zh" with name "sid" and decode true gives "ab=". No cookies, no
            // match, or a decoding error returns null.
            String cookies = CookieManager.getInstance().getCookie(AppUtils.getHttpAddress());
            if (TextUtils.isEmpty(cookies)) {
                return null;
            }
            for (String cookie : cookies.split(";")) {
                int eq = cookie.indexOf('=');
                if (eq > 0 && cookie.substring(0, eq).trim().equals(name)) {
                    String value = cookie.substring(eq + 1).trim();
                    return decode ? URLDecoder.decode(value, "UTF-8") : value;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 是否以账号登录（游客为 false）
     */
    public boolean isLoggedIn() {
        // The login flag is stored once for the device, not under userKey.
        return PrefUtil.getBoolean(KEY_LOGIN_STATE, false);
    }

    public void setLoggedIn(boolean loggedIn) {
        PrefUtil.putBoolean(KEY_LOGIN_STATE, loggedIn);
    }

    public void setPasswordSet(boolean passwordSet) {
        // This is stored per user, e.g. under "passwordSet_alice".
        PrefUtil.putBoolean(PrefUtil.userKey(KEY_PASSWORD_SET), passwordSet);
    }

    /**
     * 标记用户信息需要刷新，个人中心随之刷新
     */
    public void setNeedRefresh(boolean needRefresh) {
        // Passing false does nothing; only true posts the refresh event.
        if (needRefresh) {
            refreshUserInfo();
        }
    }

    public void refreshUserInfo() {
        // The event is a plain String, so only subscribers taking a String parameter receive it.
        EventBus.getDefault().post("event_reset_user_info_data");
    }

    // ---- 服务器下发的配置 ----

    private AdConfig config() {
        // The config is fetched on every call, so a new AdConfig in ApplicationData takes effect
        // immediately.
        return ApplicationData.instance.getAdConfig();
    }

    /**
     * 是否显示故事频道
     */
    public boolean isStoryEnabled() {
        return config().isNavigationSwitch();
    }

    /**
     * 故事频道的页面；服务器尚未下发时为内置的默认页（故事页显示时会把它换成服务器的页面）
     */
    public String getStoryNavigationUrl() {
        String url = config().getNavigationUrl();
        // A null or empty URL falls back to the page bundled in the app's assets.
        return TextUtils.isEmpty(url) ? "file:///android_asset/pages/default_page.html" : url;
    }

    /**
     * 服务器是否打开阅读器广告
     */
    public boolean isReaderAdEnabled() {
        // Only the value 1 turns the reader ad on; 0 or any other value means off.
        return config().getReaderSwitch() == 1;
    }

    public boolean isAdvertOpen() {
        return isReaderAdEnabled();
    }

    /**
     * 服务器是否打开书籍详情页广告
     */
    public boolean isFirstDayUser() {
        // Returns true only when the book-details switch is exactly 1.
        return config().getBookDetailsSwitch() == 1;
    }

    /**
     * 该用户是否在阅读器广告的投放对象内
     */
    public boolean isReaderAdAllowed() {
        return config().isSpecifyUser();
    }

    public boolean isAdvertTarget() {
        return isReaderAdAllowed();
    }

    /**
     * 是否因第三方广告关闭而不显示
     */
    public boolean isRechargeAdHidden() {
        // The result is the inverse of the third-party ad switch.
        return !config().isThirdAdSwitch();
    }

    /**
     * 每隔多少页出现翻页广告，未配置时为 -1
     */
    public int getPageAdFrequency() {
        int freq = config().getReaderPageAdFreq();
        // Zero or a negative value becomes -1: a frequency of 5 returns 5, while 0 returns -1.
        return freq > 0 ? freq : -1;
    }

    public int getReaderAdvertMode() {
        return getPageAdFrequency();
    }

    /**
     * 底部横幅广告轮换的秒数
     */
    public int getBannerAdInterval() {
        return config().getReaderPageAdTime();
    }

    /**
     * 每隔多少章出现章节广告
     */
    public int getChapterAdvertInterval() {
        return config().getReaderChapterAdFreq();
    }

    /**
     * This forwards to the chapter interval unchanged.
     */
    public int getAdStartChapter() {
        return getChapterAdvertInterval();
    }
}
