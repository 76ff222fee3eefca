/*
 * Defines integer codes for ad placements and ad providers, plus lookups that turn a code into a
 * pre-load decision, a normalised code, a behavior name or a provider label. The two annotations
 * have source retention and list no allowed values, so they document parameters without any check.
 */
package com.tallatix.android.component.ad.sdk.config;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 广告类型
 */
public class TDAdvertType {
    /**
     * Placement codes 0 to 12 are each used once but are not declared in order. A new one must be
     * added to both switches below.
     */
    public static final int SPLASH = 0;
    public static final int CHECK_IN = 1;
    public static final int BOOK_INFO = 2;
    public static final int READER_CHAPTER = 6;
    public static final int READER_SCREEN = 8;
    public static final int BOOK_SHELF = 7;
    public static final int SEARCH = 4;
    public static final int READER_BOTTOM = 5;
    public static final int BOOK_INFO_EXTRA = 9;
    public static final int CHECK_FIRST_BANNER = 10;
    public static final int CHECK_SECOND_BANNER = 11;
    public static final int CHECK_THRID_BANNER = 12;
    public static final int BOOK_END = 3;

    /**
     * 广告类型
     */
    public static final int GDT = 1;
    /**
     * Provider codes, equal to SDK_TYPE_GDT and SDK_TYPE_CSJ in TDAdvertConfig. They overlap
     * placement values 1 to 3, so an int alone does not say which kind it is.
     */
    public static final int CSJ = 2;
    public static final int TADU = 3;

    @Retention(RetentionPolicy.SOURCE)
    public @interface ADAdvertType{

    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface ADType {

    }

    /**
     * 判断是否需要预先加载广告
     */
    public static boolean isPreLoadType(int type) {
        // True only for READER_SCREEN (8) and READER_CHAPTER (6); READER_BOTTOM (5) is not
        // pre-loaded.
        return type == TDAdvertType.READER_SCREEN || type == TDAdvertType.READER_CHAPTER;
    }

    /**
     * 广告类型转换
     * @param type
     * @return
     */
    public static int getType(int type) {
        // Known codes map to themselves. Any other value, such as -1 or 99, falls to default and
        // becomes CHECK_THRID_BANNER (12), which has no case of its own.
        switch (type) {
            case TDAdvertType.SPLASH:
                return TDAdvertType.SPLASH;
            case TDAdvertType.CHECK_IN:
                return TDAdvertType.CHECK_IN;
            case TDAdvertType.BOOK_INFO:
                return TDAdvertType.BOOK_INFO;
            case TDAdvertType.BOOK_END:
                return TDAdvertType.BOOK_END;
            case TDAdvertType.SEARCH:
                return TDAdvertType.SEARCH;
            case TDAdvertType.READER_BOTTOM:
                return TDAdvertType.READER_BOTTOM;
            case TDAdvertType.READER_CHAPTER:
                return TDAdvertType.READER_CHAPTER;
            case TDAdvertType.BOOK_SHELF:
                return TDAdvertType.BOOK_SHELF;
            case TDAdvertType.READER_SCREEN:
                return TDAdvertType.READER_SCREEN;
            case TDAdvertType.BOOK_INFO_EXTRA:
                return TDAdvertType.BOOK_INFO_EXTRA;
            case TDAdvertType.CHECK_FIRST_BANNER:
                return TDAdvertType.CHECK_FIRST_BANNER;
            case TDAdvertType.CHECK_SECOND_BANNER:
                return TDAdvertType.CHECK_SECOND_BANNER;
            default:
                return  CHECK_THRID_BANNER;
        }
    }

    public static String getBehaviorType(int type) {
        // BOOK_SHELF and unknown codes both give an empty string, so the result cannot tell them
        // apart.
        switch (type) {
            case SPLASH:
                return "loadingPageAd";
            case CHECK_IN:
                return "qianDaoAd";
            case BOOK_INFO:
                return "bookdetailAd";
            case READER_BOTTOM:
                return "readerBannerAd";
            case READER_CHAPTER:
                return "readerChapterAd";
            case BOOK_SHELF:
                return "";
            case READER_SCREEN:
                return "readerPageAd";
            case BOOK_INFO_EXTRA:
                return "bookdetailAd2";
            case CHECK_FIRST_BANNER:
                return "qianDaoBannerAd1";
            case CHECK_SECOND_BANNER:
                return "qianDaoBannerAd2";
            case CHECK_THRID_BANNER:
                return "qianDaoBannerAd3";
            case BOOK_END:
                return "shuJiWeiYeAd";
            case SEARCH:
                return "searchAd";
            default:
                return "";
        }
    }

    /**
     * @return 广告位和广告类型拼接
     */

    public static String getBehaviorAdType(@ADAdvertType int advert,String posId) {
        // Only the provider decides the label: CSJ and GDT ignore posId. Any other code, TADU
        // included, gives "tadu_" plus posId, e.g. "tadu_65", or "tadu_null" for a null posId.
        switch (advert) {
            case CSJ:
                return "CSJ";
            case GDT:
                return "GDT";
            default:
                return "tadu_" + posId;
        }
    }

}
