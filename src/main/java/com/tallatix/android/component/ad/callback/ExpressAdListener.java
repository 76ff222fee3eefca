/*
 * Implements the ad SDK's native express listener with bodies that only write a log line through
 * Logger and keep no state. A subclass can override any subset of callbacks, and skipping the call
 * to super loses nothing but the log line.
 */
package com.tallatix.android.component.ad.callback;

import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;
import com.tallatix.android.component.debug.log.Logger;

import java.util.List;

/**
 * 广点通模板广告回调，默认只记录日志，子类按需覆盖
 */
public class ExpressAdListener implements NativeExpressAD.NativeExpressADListener {

    @Override
    public void onNoAD(AdError error) {
        // A null error logs nothing at all.
        if (error != null) {
            Logger.info("Express advert onNoAD, " + error.getErrorMsg() + " " + error.getErrorCode());
        }
    }

    @Override
    public void onADLoaded(List<NativeExpressADView> list) {
        // A null list is logged as size 0.
        Logger.info("Express advert onADLoaded, size: " + (list == null ? 0 : list.size()));
    }

    @Override
    public void onRenderFail(NativeExpressADView view) {
        // A render failure is only logged; the view is neither removed nor destroyed here.
        Logger.info("Express advert onRenderFail.");
    }

    @Override
    public void onRenderSuccess(NativeExpressADView view) {
        Logger.info("Express advert onRenderSuccess.");
    }

    @Override
    public void onADClicked(NativeExpressADView view) {
        Logger.info("Express advert onADClicked.");
    }

    @Override
    public void onADClosed(NativeExpressADView view) {
        // Closing is only logged, so removing the closed view from its parent is left to a
        // subclass.
        Logger.info("Express advert onADClosed.");
    }
}
