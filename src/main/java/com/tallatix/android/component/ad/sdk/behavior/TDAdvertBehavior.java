/*
 * A singleton enum that turns four ad actions into behaviour log records. Every public method
 * funnels into save, which builds the action label and source string and hands them to
 * TDAdvertBehaviorManager.
 */
package com.tallatix.android.component.ad.sdk.behavior;

import android.text.TextUtils;

import com.tallatix.android.component.ad.sdk.config.TDAdvertType;
import com.tallatix.android.component.log.behavior.StatisticsParams;

/**
 * 广告行为：曝光、曝光失败、点击与跳过，写入广告行为日志（TDAdvertBehaviorManager）。
 * adType 为广告来源（TDAdvertType.GDT、CSJ、TADU），type 为广告位类型（TDAdvertType.SPLASH 等），
 * id 与 orderId 为直投广告的创意 ID 与订单 ID，SDK 广告为空。
 */
public enum TDAdvertBehavior {
    INSTANCE;

    private static final String ACTION_DISPLAY = "display";
    private static final String ACTION_DISPLAY_FAILED = "displayFailed";
    private static final String ACTION_CLICK = "click";
    private static final String ACTION_SKIP = "skip";

    public void display(int adType, int type, String id, String orderId) {
        save(ACTION_DISPLAY, adType, type, id, orderId);
    }

    /**
     * Failure and skip records never carry an order ID, so their label is always the bare action
     * name.
     */
    public void displayFailed(int adType, int type, String id) {
        save(ACTION_DISPLAY_FAILED, adType, type, id, null);
    }

    public void click(int adType, int type, String id, String orderId) {
        save(ACTION_CLICK, adType, type, id, orderId);
    }

    public void skip(int adType, int type, String id) {
        save(ACTION_SKIP, adType, type, id, null);
    }

    private void save(String action, int adType, int type, String id, String orderId) {
        // Example: click with order ID 42 gives click_42; a null or empty order ID leaves plain
        // click.
        String actionType = TextUtils.isEmpty(orderId) ? action : action + "_" + orderId;
        // A null id is passed as an empty string, so getBehaviorAdType never receives null.
        String adSource = TDAdvertType.getBehaviorAdType(adType, id == null ? "" : id);
        TDAdvertBehaviorManager.INSTANCE.saveBehavior(TDAdvertType.getBehaviorType(type), false,
                StatisticsParams.instance.buildAdvert(actionType, adSource));
    }
}
