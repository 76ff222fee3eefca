/*
 * Supplies the book-info native advert slot: the BOOK_INFO type code, the inflated
 * view_book_info_advert layout and its placement ID. Close requests go to the listener given at
 * construction. Showing requires both the app-wide advert setting and the parent's own check.
 */
package com.tallatix.android.component.ad.gdt.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.component.ad.listener.AdvertCloseListener;
import com.tallatix.android.provider.advert.AdvertType;
import com.tallatix.xiangcunread.R;

public class BookInfoAdvertView extends NativeGdtAdvertView {
    public BookInfoAdvertView(Context context, AdvertCloseListener closer) {
        super(context);
        // Kept for setClosed; a null closer turns closing into a no-op.
        this.closer = closer;
    }

    @Override
    public int getAdvertType() {
        return AdvertType.getCode(AdvertType.BOOK_INFO);
    }

    @Override
    public View createView() {
        return LayoutInflater.from(mContext).inflate(R.layout.view_book_info_advert, null, false);
    }

    @Override
    public void setClosed(boolean closed) {
        if (closer != null) {
            closer.closeAdvert(closed);
        }
    }

    @Override
    public boolean canShowAdvert() {
        // Both conditions must hold; when adverts are disabled in settings, short-circuit
        // evaluation skips the parent's check.
        return ApplicationData.instance.getSettings().isAdvertEnabled() && super.canShowAdvert();
    }

    @Override
    public String getPlacementId() {
        return "YOUR_BOOK_INFO_PLACEMENT_ID";
    }
}
