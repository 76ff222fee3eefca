/*
 * Single-method callback that receives one boolean for each change in ad display.
 */
package com.tallatix.android.component.ad.callback;

/**
 * 广告展示状态变化回调：true 为广告已展示，false 为广告加载失败或不可用
 */
public interface AdvertChangeListener {

    void notifyChanged(boolean show);
}
