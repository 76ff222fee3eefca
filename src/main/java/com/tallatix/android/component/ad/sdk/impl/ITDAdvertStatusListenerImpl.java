/*
 * Mirrors AdvertCloseListener, with the same boolean closeAdvert contract.
 */
package com.tallatix.android.component.ad.sdk.impl;

/**
 * 广告位显示状态回调：true 为关闭（隐藏）广告位，false 为展示
 */
public interface ITDAdvertStatusListenerImpl {

    void closeAdvert(boolean close);
}
