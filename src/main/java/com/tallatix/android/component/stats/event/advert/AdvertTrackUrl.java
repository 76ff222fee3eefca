/*
 * Builds advert statistics event names. Render, empty-fill, click and skip events are sent to
 * EventTracker, while clickEvent and showEvent only return their names.
 */
package com.tallatix.android.component.stats.event.advert;

import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.provider.advert.AdvertType;

/**
 * 广告统计事件：事件名为 广告位名_动作_来源，
 * 来源 1 为广点通（gdt），2 为穿山甲（csj），自有广告为广告 ID。
 */
public enum AdvertTrackUrl {
    INSTANCE;

    public String clickEvent(String advertName, String advertId) {
        return advertName + "_click_" + advertId;
    }

    public String showEvent(String advertName, String advertId) {
        return advertName + "_display_" + advertId;
    }

    public void render(int sdkType, int advertType) {
        EventTracker.track(buildEvent(advertType, "display", sdkType));
    }

    public void noAd(int sdkType, int advertType) {
        EventTracker.track(buildEvent(advertType, "noAd", sdkType));
    }

    public void click(int sdkType, int advertType) {
        EventTracker.track(buildEvent(advertType, "click", sdkType));
    }

    public void skip(int sdkType, int advertType) {
        EventTracker.track(buildEvent(advertType, "skip", sdkType));
    }

    private String buildEvent(int advertType, String action, int sdkType) {
        // Any sdkType other than 2 is labelled gdt; e.g. sdkType 2 with action click gives the
        // type name followed by _click_csj.
        return AdvertType.nameOf(advertType) + "_" + action + "_" + (sdkType == 2 ? "csj" : "gdt");
    }
}
