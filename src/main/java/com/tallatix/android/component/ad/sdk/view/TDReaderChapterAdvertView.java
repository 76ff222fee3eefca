/*
 * Shows an advert between chapters of the reader, built on TDAbstractReaderAdvertView. show()
 * stores the theme, chapter name and number, restyles the view, and can schedule a 1.5-second
 * auto-dismiss. Every dismissal goes through setLoad. It cancels any pending auto-dismiss, records
 * a status and can notify the observable. The observable's getInfo reads that status together with
 * the chapter number kept as the title's tag. setLoad then destroys the current advert and
 * preloads the next one. loadSuccess follows the last status passed to notifyChanged and is
 * cleared by destroy, and it is one input to hasAdvert.
 */
package com.tallatix.android.component.ad.sdk.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.ThemeColors;
import com.tallatix.android.component.ad.sdk.config.TDBaseStatus;
import com.tallatix.android.component.ad.sdk.config.TDReaderChapterStatus;
import com.tallatix.android.component.ad.sdk.model.TDNativeParams;
import com.tallatix.android.component.ad.sdk.observer.TDAbstractObserver;
import com.tallatix.android.component.ad.sdk.observer.TDAdvertAbstractObservable;
import com.tallatix.android.component.debug.log.Logger;
import com.tallatix.android.view.reader.BookActivity;
import com.tallatix.xiangcunread.R;

public class TDReaderChapterAdvertView extends TDAbstractReaderAdvertView {

    /**
     * Set from TDBaseStatus.success in notifyChanged and reset to false in destroy. It alone can
     * make hasAdvert true when no SDK ad object is held.
     */
    private boolean loadSuccess = false;
    private String chapterName;
    private int chapterNum;
    private int theme;
    /**
     * The last value passed to setLoad, which the observable reports. Here 2 comes from the
     * continue taps and the auto-dismiss, and 3 comes from the close button.
     */
    private int status;
    protected TextView chapterTitle;
    protected TextView advertFree;
    private TextView advertContinue;
    /**
     * A single Runnable instance, so removeCallbacks in autoDismiss and setLoad can cancel exactly
     * the task that postDelayed queued.
     */
    private final Runnable autoDismissTask = () -> setLoad(2);

    public TDReaderChapterAdvertView(Context context) {
        super(context);
    }

    public TDReaderChapterAdvertView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TDReaderChapterAdvertView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initView() {
        super.initView();
        setLayoutParams(params);
        // Inflated without a parent, so the returned view is not attached at this point.
        mRoot = LayoutInflater.from(mContext).inflate(R.layout.view_chapter_advert_layout, null, false);
    }

    @Override
    protected void initData() {
        super.initData();
        advertLayout = findViewById(R.id.chapter_advert);
        chapterTitle = findViewById(R.id.chapter_title);
        advertFree = (TextView) findView(R.id.advert_flip_free);
        advertContinue = (TextView) findView(R.id.ad_continue);
        // Tapping either the continue button or the advert area dismisses with status 2, which
        // notifies the observer and loads the next advert.
        findViewById(R.id.chapter_continue).setOnClickListener(v -> setLoad(2));
        findViewById(R.id.chapter_advert).setOnClickListener(v -> setLoad(2));
    }

    @Override
    protected void initObserver() {
        observable = new TDAdvertAbstractObservable(getLogName()) {
            @Override
            public TDReaderChapterStatus getInfo() {
                int num;
                try {
                    // setWordStyle stores the chapter number as the title's tag. If no tag was set
                    // yet, unboxing null throws, and a non-Integer tag throws a
                    // ClassCastException, so both cases fall back to 0.
                    num = (int) chapterTitle.getTag();
                } catch (Exception e) {
                    num=0;
                }
                return new TDReaderChapterStatus(TDReaderChapterAdvertView.this.status, num, false);
            }
        };
    }

    @Override
    protected void setWordStyle(int style) {
        setNightMode();
        int adWordColor = R.color.white;
        int shadowDrawable;
        int layoutBackgroundColor;
        int titleColor;
        // Style 6 uses the night colours and shadow. Styles 1 to 3 treat
        // ThemeColors.colors[style][0] as a drawable resource, while every other style uses it as
        // a colour int. style must be a valid row index of ThemeColors.colors or the lookup
        // throws.
        switch (style) {
            // night theme
            case 6:
                adWordColor = R.color.advert_night_ad;
                layoutBackgroundColor = R.color.advert_night_root_bg;
                titleColor = R.color.advert_night_title;
                shadowDrawable = R.drawable.shape_advert_night_shadow;
                mRoot.setBackgroundColor(ThemeColors.colors[style][0]);
                break;
            // themes with a drawable background
            case 1:
            case 2:
            case 3:
                mRoot.setBackgroundResource(ThemeColors.colors[style][0]);
                layoutBackgroundColor = R.color.white;
                titleColor = R.color.white;
                shadowDrawable = R.drawable.shape_advert_shadow;
                break;
            default:
                mRoot.setBackgroundColor(ThemeColors.colors[style][0]);
                layoutBackgroundColor = R.color.white;
                titleColor = R.color.white;
                shadowDrawable = R.drawable.shape_advert_shadow;
                break;
        }
        // Column 1 of the theme row is used directly as a colour int for the chapter title and the
        // free-flip text.
        int textColor = ThemeColors.colors[style][1];
        chapterTitle.setTextColor(textColor);
        advertFree.setTextColor(textColor);
        advertContinue.setTextColor(getResources().getColor(titleColor));
        chapterTitle.setText(chapterName);
        // Read back by the observable's getInfo as the chapter number it reports.
        chapterTitle.setTag(chapterNum);
        if (advertWord != null) {
            // Only non-SDK adverts get a solid layout colour here. setNightMode gives SDK adverts
            // a shadow drawable instead.
            if (tdAdvert != null && !tdAdvert.isSdkAd()) {
                adLayout.setBackgroundColor(getResources().getColor(layoutBackgroundColor));
            }
            advertWord.setTextColor(getResources().getColor(adWordColor));
            advertWord.setBackground(getResources().getDrawable(shadowDrawable));
        }
    }

    /**
     * 设置夜间模式相关控件属性
     */
    @Override
    protected void setNightMode() {
        // Assumes the view lives in a BookActivity, because any other context makes this cast
        // throw.
        boolean nightMode = ((BookActivity) getContext()).getSettingInfo().isNightMode();
        if (advertLogoMask != null) {
            // The logo mask appears only when the logo is visible and night mode is on.
            if (advertLogo.getVisibility() == View.VISIBLE && nightMode) {
                advertLogoMask.setVisibility(VISIBLE);
            } else {
                advertLogoMask.setVisibility(GONE);
            }
        }
        int normalBackground = nightMode ? R.drawable.orange_radius_night_button : R.drawable.chapter_creative_button;
        int textColor = nightMode ? R.color.advert_night_creative : R.color.white;
        int shadowDrawable = nightMode ? R.drawable.shape_chapter_advert_night_shadow : R.drawable.shape_chapter_advert_shadow;
        if (creative != null) {
            creative.setTextColor(getResources().getColor(textColor));
            creative.setBackground(getResources().getDrawable(normalBackground));
        }
        if (adLayout != null && tdAdvert.isSdkAd()) {
            adLayout.setBackground(getResources().getDrawable(shadowDrawable));
        }
    }

    /**
     * Hands the observable to the observer and then starts the first advert load.
     */
    public void initialize(TDAbstractObserver observer) {
        observer.initialize(observable);
        preload();
    }

    public void show(int theme, String chapterName, int chapterNum, boolean autoDismiss) {
        Logger.logFormatted("Chapter advert view show, the chapter name is " + chapterName+", chapterNum: "+chapterNum);
        this.theme = theme;
        this.chapterName = chapterName;
        this.chapterNum = chapterNum;
        // Only direct adverts whose creativity reports styleImg get the full restyle. Any other
        // case, including a null tdAdvert, only gets setBackground(theme).
        if (tdAdvert != null && tdAdvert.isDirectAd() && tdAdvert.getAd_creativity().styleImg()) {
            setWordStyle(theme);
        } else {
            setBackground(theme);
        }
        if (tdAdvert != null && tdAdvert.isDirectAd()) {
            displayBehavior();
        }
        if (autoDismiss) {
            autoDismiss();
        }
    }

    private void autoDismiss() {
        // 1.5秒后自动关闭章间广告
        advertContinue.removeCallbacks(autoDismissTask);
        advertContinue.postDelayed(autoDismissTask, 1500);
    }

    public void preload() {
        loadAdvert();
    }

    public boolean hasAdvert() {
        // True when either SDK ad object is held or the last reported status counted as success.
        return ttFeedAd != null || adData != null || loadSuccess;
    }

    public void setLoad(int status) {
        setLoad(status, true);
    }

    public void setLoad(int status, boolean needRequest) {
        // advertContinue is assigned only in initData, so it can still be null here.
        if (advertContinue != null) {
            advertContinue.removeCallbacks(autoDismissTask);
        }
        // The status is stored before notifyChanged so the observable's getInfo reports the new
        // value. With needRequest false the observer is not told, but the advert is still
        // destroyed and reloaded.
        this.status = status;
        if (needRequest) {
            observable.notifyChanged();
        }
        destroy();
        preload();
    }

    @Override
    protected void initAdvertView() {
        super.initAdvertView();
        if (advertClose != null) {
            // notifyChanged(3) first updates loadSuccess and may destroy the advert, then
            // setLoad(3) records the status, notifies the observer and preloads the next advert.
            advertClose.setOnClickListener(v -> {
                notifyChanged(3);
                setLoad(3);
            });
        }
    }

    @Override
    public void notifyChanged(int status) {
        super.notifyChanged(status);
        loadSuccess = TDBaseStatus.success(status);
        // Any non-success status drops the current advert at once, which also clears loadSuccess
        // through destroy.
        if (!loadSuccess) {
            destroy();
        }
    }

    @Override
    protected String getDefaultSdkMediaId() {
        return "5008405";
    }

    @Override
    protected String getDefaultSdkPosId() {
        return "908405446";
    }

    @Override
    protected int getDefaultSdkType() {
        return 2;
    }

    @Override
    protected TDNativeParams getNativeParams() {
        // Places the native badge above the wrapped advert title. Say the title wraps to two 20dp
        // lines: realHeight is max(40dp, 30dp), which is 40dp, so bottom is 40dp + 25dp = 65dp
        // from the bottom-right corner.
        TextPaint paint = advertTitle.getPaint();
        int width = AppUtils.getScreenWidth() - AppUtils.dpToPx(60.0F);
        CharSequence text = advertTitle.getText();
        // Wraps the title at the screen width minus 60dp, using the title's own paint, so the
        // measured height matches how it is drawn.
        StaticLayout layout = new StaticLayout(text.toString(), paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0, true);
        TDNativeParams params = new TDNativeParams();
        Drawable drawable = getResources().getDrawable(R.drawable.ad_type_gdt_temp);
        int offsetHeight = AppUtils.dpToPx(25.0F);
        // A short or empty title still reserves at least 30dp.
        int realHeight = Math.max(layout.getHeight(), AppUtils.dpToPx(30.0F));
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        params.bottom = realHeight + offsetHeight;
        params.right = AppUtils.dpToPx(15.0F);
        // The badge size is the intrinsic size of the placeholder drawable, not the measured text.
        params.width = drawable.getIntrinsicWidth();
        params.height = drawable.getIntrinsicHeight();
        return params;
    }

    @Override
    protected void destroy() {
        super.destroy();
        // Cleared after the base teardown, so hasAdvert then depends only on the SDK ad objects
        // until the next success status.
        loadSuccess = false;
    }

    @Override
    protected String getLogName() {
        return "TDReaderChapterAdvertView";
    }

    @Override
    public int getImgAdLayout() {
        return R.layout.view_img_chapter_advert;
    }

    @Override
    public int getSdkAdLayout() {
        return R.layout.view_reader_chapter_advert;
    }

    @Override
    public String getPosId() {
        return "69";
    }

    @Override
    public int getType() {
        return 6;
    }
}
