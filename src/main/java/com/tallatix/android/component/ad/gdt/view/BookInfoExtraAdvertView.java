/*
 * Supplies the extra book-info native advert slot. It inflates the same view_book_info_advert
 * layout as the book-info slot but reports the BOOK_INFO_EXTRA type code and its own placement ID.
 * The two slots therefore look alike but are tracked separately.
 */
package com.tallatix.android.component.ad.gdt.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.component.ad.listener.AdvertCloseListener;
import com.tallatix.android.provider.advert.AdvertType;
import com.tallatix.xiangcunread.R;

public class BookInfoExtraAdvertView extends NativeGdtAdvertView {

    public BookInfoExtraAdvertView(Context context, AdvertCloseListener closer) {
        super(context);
        this.closer = closer;
    }

    @Override
    public int getAdvertType() {
        return AdvertType.getCode(AdvertType.BOOK_INFO_EXTRA);
    }

    @Override
    public View createView() {
        return LayoutInflater.from(mContext).inflate(R.layout.view_book_info_advert, null, false);
    }

    @Override
    public void setClosed(boolean closed) {
        // When the closer is null, the close request is dropped.
        if (closer != null) {
            closer.closeAdvert(closed);
        }
    }

    @Override
    public boolean canShowAdvert() {
        // Showing requires the app-wide advert setting to be on and the parent's check to pass;
        // the setting is read first.
        return ApplicationData.instance.getSettings().isAdvertEnabled() && super.canShowAdvert();
    }

    @Override
    public String getPlacementId() {
        return "YOUR_BOOK_INFO_EXTRA_PLACEMENT_ID";
    }
}
