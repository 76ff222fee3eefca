package com.tallatix.android.provider.advert;

/**
 * 自有广告的广告位类型：code 为服务器下发与本地保存的类型值，name 用于统计事件
 */
public enum AdvertType {
    SPLASH(0, "loadingPageAd"),
    SING_IN(1, "qianDaoAd"),
    BOOK_INFO(2, "bookdetailAd"),
    BOOK_END(3, "shuJiWeiYeAd"),
    SEARCH(4, "searchAd"),
    BANNER(5, "readerBannerAd"),
    CHAPTER(6, "readerChapterAd"),
    BOOK_SHELF(7, "bookShelfAd"),
    SCREEN(8, "readerPageAd"),
    BOOK_INFO_EXTRA(9, "bookdetailAd2"),
    READER_DEFAULT(13, "readerDefaultAd");

    private final int code;
    private final String eventName;

    AdvertType(int code, String eventName) {
        this.code = code;
        this.eventName = eventName;
    }

    public static int getCode(AdvertType type) {
        return type.code;
    }

    /**
     * @return 类型值对应的统计名，未知类型返回 "advert"
     */
    public static String nameOf(int code) {
        for (AdvertType type : values()) {
            if (type.code == code) {
                return type.eventName;
            }
        }
        return "advert";
    }
}
