/*
 * Five-method contract with no state; implementers supply the type code, view and placement id.
 */
package com.tallatix.android.component.ad.callback;

import android.view.View;

/**
 * 广告位：类型、视图、开关与关闭状态，以及广点通广告位 ID
 */
public interface AdvertReporter {

    boolean canShowAdvert();

    int getAdvertType();

    View createView();

    void setClosed(boolean closed);

    String getPlacementId();
}
