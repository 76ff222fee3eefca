/*
 * The same four actions TDAdvertBehavior records, here without arguments.
 */
package com.tallatix.android.component.ad.sdk.impl;

/**
 * 广告行为上报：曝光、曝光失败、点击、跳过
 */
public interface ITDBehaviorImpl {

    void displayBehavior();

    void displayFailedBehavior();

    void clickBehavior();

    void skipBehavior();
}
