package com.tallatix.android.component.ad.store;

/**
 * 阅读页持有的广告管理对象
 */
public class AdvertStore {
}
