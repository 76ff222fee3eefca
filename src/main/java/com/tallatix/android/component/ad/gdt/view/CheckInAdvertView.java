/*
 * Supplies the check-in native advert slot: it reports the SING_IN type code, inflates
 * view_check_in_advert and returns its placement ID.
 */
package com.tallatix.android.component.ad.gdt.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.tallatix.android.component.ad.listener.AdvertCloseListener;
import com.tallatix.android.provider.advert.AdvertType;
import com.tallatix.xiangcunread.R;

public class CheckInAdvertView extends NativeGdtAdvertView {

    public CheckInAdvertView(Context context, AdvertCloseListener closer) {
        super(context);
        // Kept for setClosed; a null closer turns closing into a no-op.
        this.closer = closer;
    }

    @Override
    public int getAdvertType() {
        return AdvertType.getCode(AdvertType.SING_IN);
    }

    @Override
    public View createView() {
        // Inflated with no parent, so the root's layout params come from whoever later attaches
        // the view.
        return LayoutInflater.from(mContext).inflate(R.layout.view_check_in_advert, null, false);
    }

    @Override
    public void setClosed(boolean closed) {
        // The closed flag is passed through unchanged.
        if (closer != null) {
            closer.closeAdvert(closed);
        }
    }

    @Override
    public String getPlacementId() {
        return "YOUR_CHECK_IN_PLACEMENT_ID";
    }
}
