/*
 * Each method returns one layout value; one is for SDK ads, the other five for direct ad styles.
 */
package com.tallatix.android.component.ad.sdk.impl;

/**
 * 广告布局：SDK 广告与直投广告各样式的布局
 */
public interface ITDAdvertLayoutImpl {

    int getSdkAdLayout();

    int getImgAdLayout();

    int getImgTextAdLayout();

    int getLeftImgRightTextAdLayout();

    int getTextImgFirstAdLayout();

    int getTextImgSecondAdLayout();
}
