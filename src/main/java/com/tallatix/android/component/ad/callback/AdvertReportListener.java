/*
 * Three report callbacks, each given the ad source code as an int.
 */
package com.tallatix.android.component.ad.callback;

/**
 * 广告行为上报：参数为广告来源，1 为广点通，2 为穿山甲
 */
public interface AdvertReportListener {

    void reportRender(int type);

    void reportNoAd(int type);

    void reportClick(int type);
}
