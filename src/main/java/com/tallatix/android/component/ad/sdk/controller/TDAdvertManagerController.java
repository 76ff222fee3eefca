/*
 * Process-wide singleton that keeps the house ad service token and fronts the ad cache.
 * Construction warms the cache, registers a preference listener and loads the saved token.
 * getAdvertToken fetches a new token asynchronously and writes it to memory and preferences, and
 * the listener repeats that fetch when the account-switch key changes during a session. Cache
 * calls pass through to TDAdCacher, and user and session IDs are read live from the user manager.
 */
package com.tallatix.android.component.ad.sdk.controller;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.util.AppPrefs;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.component.ad.sdk.cache.TDAdCacher;
import com.tallatix.android.component.ad.sdk.config.TDAdvertConstant;
import com.tallatix.android.component.ad.sdk.interfaceservice.TDAdvertStrategyService;
import com.tallatix.android.component.ad.sdk.model.TDAdvertStrategyResponse;
import com.tallatix.android.component.ad.sdk.model.TDAdvertTokenResponse;
import com.tallatix.android.component.ad.sdk.network.BaseAdvertObserver;
import com.tallatix.android.component.ad.sdk.network.TDApiFactory;
import com.tallatix.android.component.debug.log.Logger;
import com.tallatix.android.network.RxSchedulers;

/**
 * 广告策略
 */
public class TDAdvertManagerController {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile TDAdvertManagerController instance;
    /**
     * Held in a field because SharedPreferences keeps registered listeners only weakly; an
     * unreferenced lambda could be collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener changeListener;
    /**
     * Starts from the saved value, is replaced on each successful fetch, and is refilled by
     * getToken when empty.
     */
    private String tempToken;

    /**
     * @return 单例方式获取实例
     */
    public static TDAdvertManagerController getInstance() {
        if (null == instance) {
            synchronized (TDAdvertManagerController.class) {
                if (null == instance) {
                    instance = new TDAdvertManagerController();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化广告缓存 注册监听
     */
    private TDAdvertManagerController() {
        TDAdCacher.getInstance();
        registerOnSharedPreferenceChangeListener();
        tempToken = PrefUtil.getString("td_advert_token", null);
    }

    /**
     * 注册 OnShared 监听 换账号时及时更新 token
     */
    public void registerOnSharedPreferenceChangeListener() {
        changeListener = (preferences, key) -> {
            // Skips empty keys and an empty session ID, so no fetch is sent without a session.
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(getSessionId()))
                return;
            if (key.equals("switchUserAndRefreshAdvertToken")) {
                getAdvertToken();
            }
        };
        PrefUtil.getPreferences().registerOnSharedPreferenceChangeListener(changeListener);
    }

    /**
     * 获取广告 token
     */
    public void getAdvertToken() {
        // Returns before the response arrives, so getToken may still give the old or empty token
        // just after this call. On failure the old token stays and only an error marker is stored.
        TDApiFactory.getInstance()
                .create(TDAdvertStrategyService.class)
                .getAdvertToken(getSessionId(), getUserId())
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new BaseAdvertObserver<TDAdvertTokenResponse>(ApplicationData.instance) {
                    @Override
                    public void onError(Throwable t, String msg, int status) {
                        Logger.info("Sync td advert get token error, the msg: " + msg);
                        PrefUtil.putString("td_advert_token_error", "token error");
                    }

                    @Override
                    protected void onSuccess(TDAdvertTokenResponse tdAdvertTokenResponse) {
                        Logger.info("Sync td advert get token success.");
                        tempToken = tdAdvertTokenResponse.getToken();
                        PrefUtil.putString("td_advert_token", tempToken);
                    }
                });
    }

    /**
     * 根据广告位 ID 获取广告信息
     *
     * @param posId 广告位 ID
     * @return TDAdvertStrategyResponse.TDAdvert
     */
    public TDAdvertStrategyResponse.TDAdvert getTDAdvertByPosId(String posId) {
        // Reads only the in-memory cache.
        return TDAdCacher.getInstance().getMemeryCache().get(posId);
    }

    /**
     * 更新广告缓存
     */
    public void updateAdvert(String posId, TDAdvertStrategyResponse.TDAdvert data) {
        TDAdCacher.getInstance().updateCptOrSdkAdCache(posId, data);
    }

    /**
     * 根据广告位删除广告
     */
    public void deleteAdvertByPosId(String posId) {
        // Drops the entry from memory first, then asks the cacher to delete its own copy, so
        // neither still holds it.
        TDAdCacher.getInstance().getMemeryCache().remove(posId);
        TDAdCacher.getInstance().deleteAdvertByPosId(posId);
    }

    /**
     * @return 获取 token
     */
    public String getToken() {
        if (TextUtils.isEmpty(tempToken))
            tempToken = AppPrefs.INSTANCE.getString("td_advert_token");
        return tempToken;
    }

    /**
     * @return 获取 userId
     */
    public String getUserId() {
        return ApplicationData.instance.getUserManager().getUserInfo().getUsername();
    }

    /**
     * @return 获取sessionId
     */
    public String getSessionId() {
        return ApplicationData.instance.getUserManager().getSessionId();
    }

    /**
     * @return appId
     */
    public String getAppId() {
        return TDAdvertConstant.TD_AD_APP_ID;
    }

    /**
     * @return sspid
     */
    public String getSspid() {
        return TDAdvertConstant.TD_AD_SSP_ID;
    }
}
