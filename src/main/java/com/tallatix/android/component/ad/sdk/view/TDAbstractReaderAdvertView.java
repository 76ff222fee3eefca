/*
 * Base for adverts shown inside the reader. Its data setup consists of creating the observer
 * supplied by the subclass. setBackground switches text colours, the mask and the close icon
 * between theme 6 and all other themes, then lets the subclass style the fonts. The advert switch
 * also requires the reader advert setting.
 */
package com.tallatix.android.component.ad.sdk.view;

import android.content.Context;
import android.util.AttributeSet;

import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.component.ad.sdk.observer.TDAdvertAbstractObservable;
import com.tallatix.xiangcunread.R;

public abstract class TDAbstractReaderAdvertView extends TDNativeRenderAdvertView {

    protected TDAdvertAbstractObservable observable;

    public TDAbstractReaderAdvertView(Context context) {
        super(context);
    }

    public TDAbstractReaderAdvertView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TDAbstractReaderAdvertView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initData() {
        initObserver();
    }

    /**
     * 初始化观察者
     */
    protected abstract void initObserver();

    /**
     * 设置字体样式
     */
    protected abstract void setWordStyle(int theme);

    protected void setBackground(int theme) {
        int titleColor, descColor, closeIcon;
        // theme 6 is the night theme
        if (theme == 6) {
            titleColor = R.color.advert_night_banner_title;
            descColor = R.color.advert_night_banner_desc;
            closeIcon = R.drawable.icon_advert_close_night;
        } else {
            titleColor = R.color.comm_text_h1_color;
            descColor = R.color.comm_text_h2_color;
            closeIcon = R.drawable.icon_advert_close;
        }
        advertTitle.setTextColor(getResources().getColor(titleColor));
        advertDesc.setTextColor(getResources().getColor(descColor));
        // The mask is visible only for theme 6 and gone for every other theme.
        advertMask.setVisibility(theme == 6 ? VISIBLE : GONE);
        advertClose.setImageResource(closeIcon);
        // Called last, so subclass font styling runs after the base colours are set and can
        // override them.
        setWordStyle(theme);
    }

    /**
     * 阅读页广告开关
     */
    @Override
    public boolean getAdvertSwitch() {
        // Both switches must be true. The reader setting is read on every call, so a change takes
        // effect at the next check.
        return super.getAdvertSwitch() && ApplicationData.instance.getSettings().isReaderAdvertEnabled();
    }
}
