/*
 * Advert for position "76", reporting type 3. It uses the text-image-first native parameters, a
 * dedicated SDK layout and the large image layout. Unlike the sibling views, it reverses the left
 * and right strings before handing them to the parent's fill methods.
 */
package com.tallatix.android.component.ad.sdk.view;

import android.content.Context;
import android.util.AttributeSet;

import com.tallatix.android.component.ad.sdk.impl.ITDAdvertStatusListenerImpl;
import com.tallatix.android.component.ad.sdk.model.TDNativeParams;
import com.tallatix.xiangcunread.R;

public class TDBookEndAdvertView extends TDNativeRenderAdvertView {

    /**
     * Use this constructor when building the view in code with a status listener; the XML
     * constructors leave the listener null.
     */
    public TDBookEndAdvertView(Context context, ITDAdvertStatusListenerImpl listener) {
        super(context);
        this.statusListener = listener;
    }

    public TDBookEndAdvertView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TDBookEndAdvertView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected TDNativeParams getNativeParams() {
        return getTextImgFirstNativeParams();
    }

    /**
     * The parent receives the arguments swapped, so fillGdtData("a", "b") arrives as ("b", "a");
     * fillCsjData below does the same.
     */
    @Override
    protected void fillGdtData(String left, String right) {
        super.fillGdtData(right, left);
    }

    @Override
    protected void fillCsjData(String left, String right) {
        super.fillCsjData(right, left);
    }

    @Override
    protected String getLogName() {
        return "TDBookEndAdvertView";
    }

    /**
     * These three defaults fill the SDK part of the fallback advert the base class builds after a
     * failed load or token fetch.
     */
    @Override
    protected String getDefaultSdkPosId() {
        return "4060963459236120";
    }

    @Override
    protected String getDefaultSdkMediaId() {
        return "1107765785";
    }

    @Override
    protected int getDefaultSdkType() {
        return 1;
    }

    @Override
    public int getSdkAdLayout() {
        return R.layout.view_book_end_sdk_advert;
    }

    @Override
    public int getImgAdLayout() {
        return R.layout.view_img_large_advert;
    }

    @Override
    public String getPosId() {
        return "76";
    }

    @Override
    public int getType() {
        return 3;
    }

}
