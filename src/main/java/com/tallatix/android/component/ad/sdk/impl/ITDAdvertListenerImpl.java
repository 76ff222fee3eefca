package com.tallatix.android.component.ad.sdk.impl;

/**
 * 广告状态通知：1 展示成功，2 加载失败，3 关闭或下线
 */
public interface ITDAdvertListenerImpl {

    void notifyChanged(int type);
}
