/*
 * Supplies the book-end native advert slot: its type code, the layout it inflates and its
 * placement ID. Close requests go to the listener given at construction.
 */
package com.tallatix.android.component.ad.gdt.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.tallatix.android.component.ad.listener.AdvertCloseListener;
import com.tallatix.android.provider.advert.AdvertType;
import com.tallatix.xiangcunread.R;

public class BookEndAdvertView extends NativeGdtAdvertView {

    /**
     * The closer may be null, in which case setClosed does nothing.
     */
    public BookEndAdvertView(Context context, AdvertCloseListener closer) {
        super(context);
        this.closer = closer;
    }

    @Override
    public int getAdvertType() {
        return AdvertType.getCode(AdvertType.BOOK_END);
    }

    @Override
    public View createView() {
        return LayoutInflater.from(mContext).inflate(R.layout.view_book_end_advert, null, false);
    }

    @Override
    public void setClosed(boolean closed) {
        // Passes the closed flag to the listener unchanged, and only when a listener was supplied.
        if (closer != null) {
            closer.closeAdvert(closed);
        }
    }

    @Override
    public String getPlacementId() {
        return "YOUR_BOOK_END_PLACEMENT_ID";
    }
}
