/*
 * Shows an advert on a reader page, built on TDLocalRenderAdvertView. initData creates the maps
 * and priority queues and then starts loading. The load is a chain of up to three loadAdvert
 * calls, made only for screen-style ads while the BookActivity reports its settings open. Each
 * response replaces adRoot's children with a freshly inflated, transparent layout. It then reports
 * status 1 and loads either the third-party SDK advert or the creative the app supplies itself.
 * The GDT and CSJ paths select their wrapper but redo the base show only when a reload is due or
 * the controller's SDK info differs.
 */
package com.tallatix.android.component.ad.sdk.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;

import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.component.ad.sdk.model.TDAdvertStrategyResponse;
import com.tallatix.android.component.ad.sdk.model.TDNativeParams;
import com.tallatix.android.view.reader.BookActivity;
import com.tallatix.xiangcunread.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.PriorityQueue;

public class TDReaderScreenAdvertView extends TDLocalRenderAdvertView {

    public TDReaderScreenAdvertView(Context context) {
        super(context);
    }

    public TDReaderScreenAdvertView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TDReaderScreenAdvertView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initView() {
        // The root is inflated before super.initView, so mRoot is already set while the base
        // initialises. adRoot is looked up in it afterwards.
        mRoot = LayoutInflater.from(mContext).inflate(R.layout.view_reader_screen_root, null, false);
        super.initView();
        adRoot = mRoot.findViewById(R.id.advert_root);
    }

    @Override
    protected void initData() {
        // The collections are created before startLoadAdvert runs at the end, so they exist when
        // loading begins.
        drawAdvert = new HashMap<>();
        requestAdvert = new HashMap<>();
        advertLoadType = new HashMap<>();
        defaultAdvertType = new ArrayList<>();
        successOwnAdvert = new PriorityQueue<>();
        successGdtAdQueue = new PriorityQueue<>();
        successCsjAdQueue = new PriorityQueue<>();
        startLoadAdvert();
    }

    public void startLoadAdvert() {
        if (isScreenAd() && ((BookActivity)getContext()).isSettingsOpen()) {
            // Each callback passed to loadAdvert issues the next call, giving at most three loads
            // in sequence. The innermost callback does nothing.
            loadAdvert(() -> loadAdvert(() -> loadAdvert(() -> {
            })));
        }
    }

    @Override
    protected void handleAdvertResponse(TDAdvertStrategyResponse.TDAdvert tdAdvert) {
        setTdAdvert(tdAdvert);
        //清除旧视图
        adRoot.removeAllViews();
        //加载广告布局
        View advertRoot = inflateAdvertRoot();
        // The new layout starts fully transparent when it is added.
        advertRoot.setAlpha(0);
        adRoot.addView(advertRoot);
        // Status 1 is reported before the SDK or own content is loaded.
        notifyChanged(1);
        if (tdAdvert.isSdkAd()) {
            loadThirdAdvert(tdAdvert);
        } else {
            setOwnAdData(tdAdvert.getAd_creativity());
        }
    }

    public boolean isScreenAd() {
        // Screen-style ads are identified by adStyle equal to 1.
        return 1 == adStyle;
    }

    @Override
    protected void showGdtAdvert() {
        advertWrapperMap.selectGdt();
        // The GDT wrapper is selected every time, but the base show runs only when checkGdtReload
        // is true or the controller's SDK info differs.
        if (checkGdtReload((BookActivity) mContext) || !checkSameSdkInfo(gdtController)) {
            super.showGdtAdvert();
        }
    }

    @Override
    protected void showCsjAdvert() {
        advertWrapperMap.selectCsj();
        // Same rule as the GDT path, applied to the CSJ controller.
        if (checkCsjReload((BookActivity) mContext) || !checkSameSdkInfo(csjController)) {
            super.showCsjAdvert();
        }
    }

    @Override
    protected String getDefaultSdkMediaId() {
        return "5008405";
    }

    @Override
    protected String getDefaultSdkPosId() {
        return "908405583";
    }

    @Override
    protected int getDefaultSdkType() {
        return 2;
    }

    @Override
    protected TDNativeParams getNativeParams() {
        // A fixed badge placement: the drawable's intrinsic size, at the bottom-right corner, 15dp
        // from the right and 35dp from the bottom, independent of any text.
        TDNativeParams params = new TDNativeParams();
        Drawable drawable = getResources().getDrawable(R.drawable.ad_type_gdt_temp);
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        params.width = width;
        params.height = height;
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        params.right = AppUtils.dpToPx(15.0F);
        params.bottom = AppUtils.dpToPx(35.0F);
        return params;
    }

    @Override
    protected void advertOffline(int advertType) {
        super.advertOffline(advertType);
        // Besides the base handling, clears the wrapper's source and the drawn-advert map, so
        // nothing from the offline advert is reused.
        advertWrapperMap.clearSource();
        drawAdvert.clear();
    }

    @Override
    protected String getLogName() {
        return "TDReaderScreenAdvertView";
    }

    @Override
    public int getImgAdLayout() {
        return R.layout.view_img_screen_advert;
    }

    @Override
    public int getTextImgFirstAdLayout() {
        return R.layout.view_text_img_first_screen_advert;
    }

    @Override
    public int getTextImgSecondAdLayout() {
        return R.layout.view_text_img_second_screen_advert;
    }

    @Override
    public int getImgTextAdLayout() {
        return R.layout.view_img_text_screen_advert;
    }

    @Override
    public int getSdkAdLayout() {
        return R.layout.view_reader_screen_advert;
    }

    @Override
    public String getPosId() {
        return "68";
    }

    @Override
    public int getType() {
        return 8;
    }
}
