/*
 * Supplies the search-page native advert slot with the SEARCH type code, the
 * view_book_search_advert layout and its placement ID. Unlike the other slots here, it takes no
 * close listener and keeps the parent's setClosed and canShowAdvert.
 */
package com.tallatix.android.component.ad.gdt.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.tallatix.android.provider.advert.AdvertType;
import com.tallatix.xiangcunread.R;

public class BookSearchAdvertView extends NativeGdtAdvertView {
    public BookSearchAdvertView(Context context) {
        super(context);
    }

@Override
public int getAdvertType() {
        return AdvertType.getCode(AdvertType.SEARCH);
        }

@Override
public View createView() {
        return LayoutInflater.from(mContext).inflate(R.layout.view_book_search_advert, null, false);
        }

@Override
public String getPlacementId() {
        return "YOUR_BOOK_SEARCH_PLACEMENT_ID";
        }
}
