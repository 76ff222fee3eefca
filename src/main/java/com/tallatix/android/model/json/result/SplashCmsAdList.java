/*
 * Splash advert list; null when absent.
 */
package com.tallatix.android.model.json.result;

import java.util.List;

/**
 * 启动页广告列表
 */
public class SplashCmsAdList {

    private List<AdvertResult.AdvertInfo> adverts;

    public List<AdvertResult.AdvertInfo> getAdverts() {
        return adverts;
    }
}
