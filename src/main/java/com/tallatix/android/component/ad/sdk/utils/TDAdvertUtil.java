/*
 * Decides whether a cached SDK or CPT ad for an ad slot has gone stale and must be requested
 * again. The check combines the age of the in-memory cached ad with whether TDAdCacher still holds
 * a valid SDK or CPT record for the slot.
 */
package com.tallatix.android.component.ad.sdk.utils;

import com.tallatix.android.component.ad.sdk.cache.TDAdCacher;
import com.tallatix.android.component.ad.sdk.config.TDAdvertConfig;
import com.tallatix.android.component.ad.sdk.config.TDAdvertConstant;
import com.tallatix.android.component.ad.sdk.model.TDAdvertStrategyResponse;

/**
 * 广告缓存判断
 */
public class TDAdvertUtil {

    public static boolean isSplashAd(String posId) {
        return TDAdvertConstant.TD_AD_POS_ID_SPLASH.equals(posId);
    }

    /**
     * @return SDK 或 CPT 广告缓存超过加载间隔（TDAdvertConfig.LOAD_SDK_OR_CPT_ADVERT_INTERVAL），需要重新请求
     */
    public static boolean isReLoadSdkOrCptAdvert(String posId, TDAdvertStrategyResponse.TDAdvert advert) {
        // True only for a non-null SDK or CPT ad whose age, now minus its latest cache timestamp,
        // is strictly greater than the interval; an age exactly equal to the interval is still
        // treated as fresh.
        return advert != null && TDAdCacher.isSdkOrCpt(advert)
                && System.currentTimeMillis() - advert.getLatestCacheTimestamp() > TDAdvertConfig.LOAD_SDK_OR_CPT_ADVERT_INTERVAL;
    }

    /**
     * @return 广告位缓存的 SDK 或 CPT 广告已过期：内存缓存超时，或数据库中已没有加载间隔内的记录
     */
    public static boolean isSdkOrCptCacheAdvertTimeOut(String posId) {
        TDAdvertStrategyResponse.TDAdvert advert = TDAdCacher.getInstance().getMemeryCache().get(posId);
        // With no cached ad, or a cached ad that is neither SDK nor CPT, the answer is false, so
        // only SDK and CPT ads can time out here.
        if (advert == null || !TDAdCacher.isSdkOrCpt(advert)) {
            return false;
        }
        return isReLoadSdkOrCptAdvert(posId, advert) || !TDAdCacher.getInstance().hasValidSdkOrCptCache(posId);
    }
}
