/*
 * Holds the activity, container and ID fields that concrete advert controllers share, and gates
 * their setup on the enable switch.
 */
package com.tallatix.android.component.ad.sdk.controller.gdt;

import android.app.Activity;
import android.view.ViewGroup;

import com.tallatix.android.component.ad.sdk.impl.ITDBaseAdvertImpl;

public abstract class TDBaseGdtAdvertController implements ITDBaseAdvertImpl {

    public final static boolean ENABLE = true;

    protected Activity activity;
    protected ViewGroup viewGroup;

    protected String appId;
    protected String posId;

    public TDBaseGdtAdvertController(Activity activity, ViewGroup viewGroup) {
        this.activity = activity;
        this.viewGroup = viewGroup;
    }

    public void addAdvert() {
        // Subclasses supply enable() and init(); init runs only when enable() returns true.
        if (this.enable()) {
            this.init();
        }
    }

}
