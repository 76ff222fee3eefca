/*
 * showing and source are fixed at construction, while link, id and orderId are public and set
 * afterwards.
 */
package com.tallatix.android.component.ad.sdk.model;

import com.tallatix.android.component.ad.sdk.config.TDAdvertType;

/**
 * 开屏广告状态：showing 为 true 时启动页继续（直投广告带着跳转信息展示，SDK 广告已结束或无广告）；
 * 为 false 时开屏暂停（穿山甲广告打开了落地页）。source 为 TDAdvertType.GDT、CSJ 或 TADU，0 为没有广告。
 */
public class TDSplashAdvertWrapper {

    private final boolean showing;
    private final int source;
    /**
     * Public and not final, so they stay null until a caller assigns them.
     */
    public String link;
    public String id;
    public String orderId;

    public TDSplashAdvertWrapper(boolean showing, int source) {
        this.showing = showing;
        this.source = source;
    }

    public boolean isShowing() {
        return showing;
    }

    public boolean sourceDirect() {
        return source == TDAdvertType.TADU;
    }

    public boolean sourceCsj() {
        return source == TDAdvertType.CSJ;
    }
}
