package com.tallatix.android.view.customControls.pulltorefresh;

import android.view.View;

/**
 * Decides when a pull may start and does the refresh.
 */
public interface PtrHandler {
    /**
     * Whether a downward pull may start now, typically when the content is at its top.
     */
    boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header);

    /**
     * The pull was released past the header: load, then call frame.refreshComplete().
     */
    void onRefreshBegin(PtrFrameLayout frame);
}
