/*
 * A lazily created process-wide singleton. It pairs a concurrent in-memory map from position ID to
 * the latest advert with a database table of load times. Updates always refresh memory, but only
 * SDK or CPT adverts replace their database row. hasValidSdkOrCptCache answers from the database
 * alone.
 */
package com.tallatix.android.component.ad.sdk.cache;

import com.tallatix.android.common.database.ormlite.dao.AdElevenDao;
import com.tallatix.android.common.database.ormlite.table.AdElevenModel;
import com.tallatix.android.component.ad.sdk.model.TDAdvertStrategyResponse;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 广告策略缓存：内存中按广告位 ID 保存最近一次的广告；SDK 与 CPT 广告的加载时间另存数据库（table_ad_eleven），
 * 用来判断缓存是否过期。
 */
public class TDAdCacher {

    /**
     * volatile plus the double-checked lock in getInstance ensures one instance across threads.
     */
    private static volatile TDAdCacher instance;

    private final Map<String, TDAdvertStrategyResponse.TDAdvert> memeryCache = new ConcurrentHashMap<>();
    private final AdElevenDao elevenDao = new AdElevenDao();

    private TDAdCacher() {
    }

    public static TDAdCacher getInstance() {
        if (instance == null) {
            synchronized (TDAdCacher.class) {
                if (instance == null) {
                    instance = new TDAdCacher();
                }
            }
        }
        return instance;
    }

    public Map<String, TDAdvertStrategyResponse.TDAdvert> getMemeryCache() {
        // Returns the live map, so a caller's changes alter the cache directly.
        return memeryCache;
    }

    /**
     * 缓存广告位的广告并记下缓存时间；SDK 或 CPT 广告同时记入数据库
     */
    public void updateCptOrSdkAdCache(String posId, TDAdvertStrategyResponse.TDAdvert advert) {
        long now = System.currentTimeMillis();
        // The timestamp is written onto the caller's advert object itself.
        advert.setLatestCacheTimestamp(now);
        memeryCache.put(posId, advert);
        if (isSdkOrCpt(advert)) {
            // Deleting first leaves one row per position after the save.
            elevenDao.deleteByPosId(posId);
            AdElevenModel model = new AdElevenModel();
            model.setPosId(posId);
            model.setAdSource(advert.getAd_source());
            // A missing creativity is stored as sale type 0.
            model.setSaleType(advert.getAd_creativity() == null ? 0 : advert.getAd_creativity().getSale_type());
            model.setLatestTimestamp(now);
            elevenDao.saveOrUpdate(model);
        }
    }

    public void deleteAdvertByPosId(String posId) {
        // Removes only the database row; the memory entry stays.
        elevenDao.deleteByPosId(posId);
    }

    /**
     * 清除广告位之前的广告，下次展示时重新请求
     */
    public void clearPrevAdvert(String posId) {
        memeryCache.remove(posId);
        elevenDao.deleteByPosId(posId);
    }

    /**
     * @return 数据库中该广告位的 SDK 或 CPT 广告仍在加载间隔内
     */
    public boolean hasValidSdkOrCptCache(String posId) {
        return elevenDao.findSdkOrCptElevenByPosId(posId) != null;
    }

    public static boolean isSdkOrCpt(TDAdvertStrategyResponse.TDAdvert advert) {
        return advert.isSdkAd() || (advert.getAd_creativity() != null && advert.getAd_creativity().isCpt());
    }
}
