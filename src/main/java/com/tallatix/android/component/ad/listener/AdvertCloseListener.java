/*
 * The same contract as ITDAdvertStatusListenerImpl, with an identical single method.
 */
package com.tallatix.android.component.ad.listener;

/**
 * 广告位关闭回调：true 为关闭（隐藏）广告位，false 为展示
 */
public interface AdvertCloseListener {

    void closeAdvert(boolean close);
}
