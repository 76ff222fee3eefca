/*
 * Read-only accessors; nothing here changes the position.
 */
package com.tallatix.android.component.ad.sdk.impl;

/**
 * 广告位信息：广告位 ID、广告类型（TDAdvertType）与广告开关
 */
public interface ITDAdvertInfoImpl {

    String getPosId();

    int getType();

    boolean getAdvertSwitch();
}
