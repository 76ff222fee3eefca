/*
 * Wraps one reader-screen advert of four possible kinds: a feed ad from one SDK, a native ad from
 * another, a self-served creative or an image link. The type code picks which reference field is
 * meaningful. The text getters read from whichever source is set, in a fixed order. clear either
 * resumes the native ad or releases the held ad objects, and compareTo treats every wrapper as
 * equal.
 */
package com.tallatix.android.component.ad.sdk.model;

import android.graphics.drawable.Drawable;

import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.xiangcunread.R;

public class TDReaderScreenWrapper implements Comparable {

    /***穿山甲广告*/
    public static final int ADVERT_CSJ = 2;

    /***广点通广告*/
    public static final int ADVERT_GDT = 1;

    /***默认无广告*/
    public static final int ADVERT_DEFAULT = 4;

    /***自有广告*/
    public static final int ADVERT_OWN = 3;

    public String desc;

    public Drawable glideDrawable;

    public boolean show;

    /**
     * Every constructor overwrites this default with its type argument.
     */
    public int type = ADVERT_CSJ;

    public TTFeedAd ttFeedAd;

    public NativeUnifiedADData dataRef;

    public TDAdvertStrategyResponse.TDAdvertCreativity tdadvert;

    public String imageLink;

    public TDReaderScreenWrapper(TTFeedAd ttFeedAd, int type) {
        this.ttFeedAd = ttFeedAd;
        this.type = type;
    }

    public TDReaderScreenWrapper(NativeUnifiedADData data, int type) {
        this.dataRef = data;
        this.type = type;
    }

    public TDReaderScreenWrapper(TDAdvertStrategyResponse.TDAdvertCreativity tdadvert, int type) {
        this.tdadvert = tdadvert;
        this.type = type;
    }

    public TDReaderScreenWrapper(String imageLink, int type) {
        this.imageLink = imageLink;
        this.type = type;
    }

    public Drawable getGlideDrawable() {
        return glideDrawable;
    }

    public void setGlideDrawable(Drawable glideDrawable) {
        this.glideDrawable = glideDrawable;
    }

    /**
     * Own adverts return the creative's title; otherwise a non-null desc wins over the feed ad,
     * which wins over the native ad, and the result is null when none is set.
     */
    public String getDescription() {
        String content = null;
        if (isOwnAdvert()) {
            content = tdadvert.getTitle();
        } else {
            if (desc != null) {
                content = desc;
            } else if (ttFeedAd != null) {
                content = ttFeedAd.getDescription();
            } else {
                if (dataRef != null) {
                    content = dataRef.getDesc();
                }
            }
        }
        return content;
    }

    /**
     * Own adverts return the creative's subtitle; otherwise the feed ad comes before the native
     * ad, and the result is null when neither is set.
     */
    public String getTitle() {
        String title = null;
        if (isOwnAdvert()) {
            title = tdadvert.getSubtitle();
        } else {
            if (ttFeedAd != null) {
                title = ttFeedAd.getTitle();
            } else {
                if (dataRef != null) {
                    title = dataRef.getTitle();
                }
            }
        }
        return title;
    }

    /**
     * Own adverts get null, so callers must handle a missing label; with neither SDK object set,
     * the default string resource is used.
     */
    public String getCreativeText() {
        if (isOwnAdvert()) {
            return null;
        }
        String content;
        if (ttFeedAd != null) {
            content = getCsjCreativeText(ttFeedAd);
        } else {
            if (dataRef != null) {
                content = getGdtCreativeText(dataRef);
            } else {
                content = AppUtils.getStringRes(R.string.advert_click_creative_def);
            }
        }
        return content;
    }

    /**
     * 穿山甲广告按点击类型对应的按钮文案
     *
     * @param tfa {@link TTFeedAd}
     */
    private String getCsjCreativeText(TTFeedAd tfa) {
        String content;
        // Interaction types 4 and 5 each get a fixed label, and every other value falls back to
        // the default string resource.
        switch (tfa.getInteractionType()) {
            case 4:
                content = "立即下载";
                break;
            case 5:
                content = "立即拨打";
                break;
            default:
                content = AppUtils.getStringRes(R.string.advert_click_creative_def);
                break;
        }
        return content;
    }

    private String getGdtCreativeText(NativeUnifiedADData data) {
        String content;
        // App adverts get the same fixed label as interaction type 4 above; all others use the
        // default resource.
        if (data.isAppAd()) {
            content = "立即下载";
        } else {
            content = AppUtils.getStringRes(R.string.advert_click_creative_def);
        }
        return content;
    }

    public boolean isCsjAdvert() {
        return type == ADVERT_CSJ;
    }

    public boolean isGdtAdvert() {
        return type == ADVERT_GDT;
    }

    public boolean isDefaultAdvert() {
        return type == ADVERT_DEFAULT;
    }

    public boolean isOwnAdvert() {
        return type == ADVERT_OWN;
    }

    public boolean isOnlyImgStyle() {

        if (isOwnAdvert() && tdadvert != null) {
            return tdadvert.styleImg();
        }

        return false;
    }

    /**
     * Only a GDT wrapper with native data is resumed or destroyed, and destroy also drops that
     * reference. When resume is false, CSJ, GDT and own types also lose their drawable and feed
     * ad, while the default type keeps them. Synchronized so two calls on one wrapper cannot
     * interleave.
     */
    public synchronized void clear(boolean resume) {
        if (isGdtAdvert() && dataRef != null) {
            if (resume) {
                dataRef.resume();
            } else {
                dataRef.destroy();
                dataRef = null;
            }
        }

        if (!resume) {
            if (isCsjAdvert() || isGdtAdvert() || isOwnAdvert()) {
                setGlideDrawable(null);
                ttFeedAd = null;
            }
        }
    }

    @Override
    public int compareTo(Object o) {
        // Every pair compares equal, so a stable sort such as Collections.sort leaves wrappers in
        // their existing order.
        return 0;
    }
}
