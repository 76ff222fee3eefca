/*
 * Declares three methods an ad slot supplies, with no state or defaults.
 */
package com.tallatix.android.component.ad.base;

import android.view.View;

/**
 * 阅读页广告位：广告视图、关闭状态，以及穿山甲广告位 ID
 */
public interface AdView {

    View createView();

    void setClosed(boolean closed);

    String getUnitId();
}
