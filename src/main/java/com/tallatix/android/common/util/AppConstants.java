package com.tallatix.android.common.util;

/**
 * 应用内页面地址和全局状态
 */
public class AppConstants {
    /**
     * 书籍详情页（相对服务器地址）
     */
    public static final String BOOK_DETAIL_PATH = "/android/book/info/?type=1";
    /**
     * 云书架
     */
    public static final String CLOUD_BOOKSHELF_URL = "/android/bookshelf/cloud/";
    /**
     * 免费专区
     */
    public static final String FREE_ZONE_URL = "/android/free/?type=1";
    /**
     * 游戏中心
     */
    public static final String GAME_CENTER_URL = "/android/game/center/";

    /**
     * 弹出浏览器是否在前台
     */
    public static boolean browserActive = false;
    /**
     * 登录成功后只回调当前页面，不广播刷新
     */
    public static boolean noRecord = false;
}
