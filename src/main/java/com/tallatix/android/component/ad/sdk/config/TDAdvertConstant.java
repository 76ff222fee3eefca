/*
 * Collects the string identifiers the ad module uses: the behavior key, the house ad service's
 * media and app IDs, one house slot ID per screen position, and media and slot IDs for two SDK
 * networks. All are compile-time constants, so Java inlines them into the classes that read them,
 * and a change needs those classes recompiled.
 */
package com.tallatix.android.component.ad.sdk.config;

/**
 * 广告常量类
 */
public class TDAdvertConstant {
    /***广告行为*/
    public static final String BEHAVIOR = "advert_behavior";
    /***广媒 ID*/
    public static final String TD_AD_SSP_ID = "1";

    /***广媒 APP ID*/
    public static final String TD_AD_APP_ID = "1";
    /***阅读内容页悬浮 */
    public static final String TD_AD_POS_ID_READER_SCREEN = "68";
    /***内容页 */
    public static final String TD_AD_POS_ID_READER_CHAPTER = "69";
    /***阅读内容页底部 */
    public static final String TD_AD_POS_ID_READER_BOTTOM = "70";
    /***书籍详情页 */
    public static final String TD_AD_POS_ID_BOOK_INFO = "66";
    /***书籍详情页 双 */
    public static final String TD_AD_POS_ID_BOOK_INFO_EXTRA = "67";
    /***开屏 */
    public static final String TD_AD_POS_ID_SPLASH = "65";
    /***搜索结果页----关键字列表页 */
    public static final String TD_AD_POS_ID_SEARCH = "75";
    /***搜索轮播 */
    public static final String TD_AD_POS_ID_EXPLORER = "77";
    /***签到页--签到 */
    public static final String TD_AD_POS_ID_CHECK_IN = "74";
    /***签到页--广告轮播1 */
    public static final String TD_AD_POS_ID_CHECK_BANNER_ONE = "71";
    /***签到页--广告轮播2 */
    public static final String TD_AD_POS_ID_CHECK_BANNER_TWO = "72";
    /***签到页--广告轮播3*/
    public static final String TD_AD_POS_ID_CHECK_BANNER_THREE = "73";
    /***阅读器页书尾 */
    public static final String TD_AD_POS_ID_BOOK_END = "76";

    /***优量汇 SDK 常量*/
    public static final String GDT_MEDIA_ID = "YOUR_GDT_MEDIA_ID";
    /**
     * 优量汇 slot IDs cover check-in, book end, both book detail slots, search and splash. They are
     * separate from the numeric house IDs above, even where the screen is the same.
     */
    public static final String GDT_AP_POS_ID_CHECK_IN = "YOUR_GDT_POS_ID_CHECK_IN";
    public static final String GDT_AP_POS_ID_BOOK_END_PAGE = "YOUR_GDT_POS_ID_BOOK_END_PAGE";
    public static final String GDT_AP_POS_ID_BOOK_INFO = "YOUR_GDT_POS_ID_BOOK_INFO";
    public static final String GDT_AP_POS_ID_BOOK_INFO_EXTRA = "YOUR_GDT_POS_ID_BOOK_INFO_EXTRA";
    public static final String GDT_AP_POS_ID_SEARCH = "YOUR_GDT_POS_ID_SEARCH";
    public static final String GDT_AP_POS_ID_SPLASH = "YOUR_GDT_POS_ID_SPLASH";

    /***穿山甲 SDK 常量*/
    public static final String CSJ_MEDIA_ID = "YOUR_CSJ_MEDIA_ID";
    /**
     * 穿山甲 has IDs only for the chapter, screen and banner positions, far fewer than the house
     * list.
     */
    public static final String CSJ_AP_POS_ID_CHAPTER = "YOUR_CSJ_POS_ID_CHAPTER";
    public static final String CSJ_AP_POS_ID_SCREEN = "YOUR_CSJ_POS_ID_SCREEN";
    //  横幅广告
    public static final String CSJ_AP_POS_ID_BANNER = "YOUR_CSJ_POS_ID_BANNER";
}
