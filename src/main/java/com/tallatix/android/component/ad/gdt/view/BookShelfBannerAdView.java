/*
 * Shows one randomly chosen CMS image advert on the book shelf and tells an AdvertCloseListener
 * when there is nothing to show. Only the three-argument constructor sets the close listener and
 * change listener; views built from XML keep closer null, so closing does nothing for them.
 */
package com.tallatix.android.component.ad.gdt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.tallatix.android.component.ad.callback.AdvertChangeListener;
import com.tallatix.android.component.ad.listener.AdvertCloseListener;
import com.tallatix.android.provider.advert.Advert;
import com.tallatix.android.provider.advert.AdvertType;
import com.tallatix.xiangcunread.R;

import java.util.List;

public class BookShelfBannerAdView extends LoadAdvertView {

    private Context context;
    private AdvertCloseListener closer;

    public BookShelfBannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public BookShelfBannerAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public BookShelfBannerAdView(Context context, AdvertCloseListener closer, AdvertChangeListener listener) {
        super(context);
        this.context = context;
        this.closer = closer;
        setListener(listener);
    }

    @Override
    protected void showAdverts(List<Advert> list) {
        // A null or empty list asks the listener to close the slot, with closedByAdvert true.
        if (list != null && list.size() > 0) {
            showAdvert(list.get(randomIndex(list.size())));
        } else {
            setClosed(true);
        }
    }

    @Override
    public int getAdvertType() {
        return AdvertType.getCode(AdvertType.BOOK_SHELF);
    }

    @Override
    public View createView() {
        return LayoutInflater.from(context).inflate(R.layout.view_book_shelf_banner, null, false);
    }

    @Override
    protected void initView() {
        // The view itself is the container that showAdvert fills.
        this.container = this;
    }

    @Override
    public void setClosed(boolean closedByAdvert) {
        AdvertCloseListener closer = this.closer;
        if (closer != null) {
            closer.closeAdvert(closedByAdvert);
        }
    }

    /**
     * No SDK placement is used; this view shows CMS adverts only.
     */
    @Override
    public String getPlacementId() {
        return null;
    }
}
