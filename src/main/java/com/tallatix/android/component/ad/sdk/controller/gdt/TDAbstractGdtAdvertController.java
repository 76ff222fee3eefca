/*
 * Base for native-ad controllers that load one unified native ad manager per instance. init lazily
 * builds a NativeUnifiedAD from the app ID, position ID and listener passed in. reloadAdvert asks
 * it for getDefaultAdCount() ads, which is one unless a subclass overrides it, and the results
 * reach that listener rather than this class.
 */
package com.tallatix.android.component.ad.sdk.controller.gdt;

import android.app.Activity;
import android.view.ViewGroup;

import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.tallatix.android.component.debug.log.Logger;

public abstract class TDAbstractGdtAdvertController extends TDBaseGdtAdvertController {

    private static final boolean READER_SWITCH = true;

    private static final int DEFAULT_AD_COUNT = 1;

    private NativeUnifiedAD mAdManager;
    private NativeADUnifiedListener adListener;

    public TDAbstractGdtAdvertController(Activity activity, ViewGroup viewGroup, NativeADUnifiedListener adListener) {
        super(activity, viewGroup);
        this.adListener = adListener;
    }

    @Override
    public void init() {
        // The null check keeps repeat init calls from replacing the manager and its listener.
        if (null == mAdManager) {
            mAdManager = new NativeUnifiedAD(activity, getAppId(), getPosId(), adListener);
        }
    }

    public void reloadAdvert(){
        // Falls back to addAdvert, which runs init only while enable() returns true.
        if (mAdManager == null){
            addAdvert();
        }
        mAdManager.loadData(getDefaultAdCount());
        Logger.debug("Load reader native gdt advert reload.", new Object[0]);
    }

    @Override
    public String getAppId() {
        return appId;
    }

    @Override
    public String getPosId() {
        return posId;
    }

    @Override
    public boolean enable() {
        return READER_SWITCH ;
    }

    protected int getDefaultAdCount() {
        return DEFAULT_AD_COUNT;
    }

}
