/*
 * Holds ad and entry settings as plain fields with getters and setters, plus checks that turn the
 * raw source codes and switches into booleans. Source code 1 or 2 selects a single network, and
 * isMixedMode treats every other page source value as mixed. Two setters differ from the rest:
 * changing the navigation URL or the navigation switch posts a string event on the default
 * EventBus, so subscribers are told only about real changes. No method is synchronized.
 */
package com.tallatix.android.common.update;

import android.text.TextUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * 服务器下发的广告与入口配置，个人中心拉到用户信息后写入。
 * 广告来源：1 广点通，2 穿山甲，其他为两者混合。
 */
public class AdConfig {
    /**
     * 网页 Cookie 中会话 id 的名字
     */
    public static final String KEY_SESSION = "sessionid";

    /**
     * These two codes are shared by the page-ad and chapter-ad source checks below.
     */
    private static final int SOURCE_GDT = 1;
    private static final int SOURCE_CSJ = 2;
    /**
     * The fallback, in seconds, that getBannerInterval returns when readerPageAdTime is zero or
     * negative.
     */
    private static final int DEFAULT_BANNER_INTERVAL = 45;

    private boolean thirdAdSwitch;
    private int readerPageAdFreq;
    private int readerPageAdStyle;
    private int readerPageAdSource;
    private int readerPageAdTime;
    private int readerChapterAdFreq;
    private int readerChapterAdSource;
    private boolean specifyUser;
    private int startSwitch;
    /**
     * These integer switches count as on only when exactly 1, as isAdvertEnabled and
     * isReaderAdvertEnabled show. For example, 0 or 2 both mean off.
     */
    private int bookDetailsSwitch;
    private int readerSwitch;
    private String navigationUrl;
    private boolean navigationSwitch;
    private int gameCenterSwitch;

    /**
     * 章节广告只用第一来源
     */
    public boolean isChapterFirstSourceOnly() {
        // Chapter ads have no mixed check. Any chapter source other than 1 or 2 makes both this
        // check and isChapterSecondSourceOnly false.
        return readerChapterAdSource == SOURCE_GDT;
    }

    /**
     * 章节广告只用第二来源
     */
    public boolean isChapterSecondSourceOnly() {
        return readerChapterAdSource == SOURCE_CSJ;
    }

    /**
     * 翻页广告只用穿山甲
     */
    public boolean isCsjMode() {
        // There is no separate check for page source 1. It is the only value that makes both
        // isCsjMode and isMixedMode false.
        return readerPageAdSource == SOURCE_CSJ;
    }

    /**
     * 翻页广告两个来源混用
     */
    public boolean isMixedMode() {
        // For example, a source of 0 (the field's value before any setter runs) or 3 counts as
        // mixed, while only 1 and 2 do not.
        return readerPageAdSource != SOURCE_GDT && readerPageAdSource != SOURCE_CSJ;
    }

    /**
     * 横幅广告轮换的秒数，服务器未下发时为 45 秒
     */
    public int getBannerInterval() {
        // For example, readerPageAdTime 30 returns 30, while 0 or -5 returns 45.
        return readerPageAdTime > 0 ? readerPageAdTime : DEFAULT_BANNER_INTERVAL;
    }

    /**
     * 书籍详情页广告开关
     */
    public boolean isAdvertEnabled() {
        return bookDetailsSwitch == 1;
    }

    /**
     * 阅读页广告开关
     */
    public boolean isReaderAdvertEnabled() {
        return readerSwitch == 1;
    }

    public boolean isThirdAdSwitch() {
        return thirdAdSwitch;
    }

    public void setThirdAdSwitch(boolean thirdAdSwitch) {
        this.thirdAdSwitch = thirdAdSwitch;
    }

    public int getReaderPageAdFreq() {
        return readerPageAdFreq;
    }

    public void setReaderPageAdFreq(int readerPageAdFreq) {
        this.readerPageAdFreq = readerPageAdFreq;
    }

    public int getReaderPageAdStyle() {
        return readerPageAdStyle;
    }

    public void setReaderPageAdStyle(int readerPageAdStyle) {
        this.readerPageAdStyle = readerPageAdStyle;
    }

    public int getReaderPageAdSource() {
        return readerPageAdSource;
    }

    public void setReaderPageAdSource(int readerPageAdSource) {
        this.readerPageAdSource = readerPageAdSource;
    }

    public int getReaderPageAdTime() {
        return readerPageAdTime;
    }

    public void setReaderPageAdTime(int readerPageAdTime) {
        this.readerPageAdTime = readerPageAdTime;
    }

    public int getReaderChapterAdFreq() {
        return readerChapterAdFreq;
    }

    public void setReaderChapterAdFreq(int readerChapterAdFreq) {
        this.readerChapterAdFreq = readerChapterAdFreq;
    }

    public int getReaderChapterAdSource() {
        return readerChapterAdSource;
    }

    public void setReaderChapterAdSource(int readerChapterAdSource) {
        this.readerChapterAdSource = readerChapterAdSource;
    }

    public boolean isSpecifyUser() {
        return specifyUser;
    }

    public void setSpecifyUser(boolean specifyUser) {
        this.specifyUser = specifyUser;
    }

    public int getStartSwitch() {
        return startSwitch;
    }

    public void setStartSwitch(int startSwitch) {
        this.startSwitch = startSwitch;
    }

    public int getBookDetailsSwitch() {
        return bookDetailsSwitch;
    }

    public void setBookDetailsSwitch(int bookDetailsSwitch) {
        this.bookDetailsSwitch = bookDetailsSwitch;
    }

    public int getReaderSwitch() {
        return readerSwitch;
    }

    public void setReaderSwitch(int readerSwitch) {
        this.readerSwitch = readerSwitch;
    }

    public String getNavigationUrl() {
        return navigationUrl;
    }

    public void setNavigationUrl(String navigationUrl) {
        // TextUtils.equals treats two nulls as equal. Setting null over null therefore posts
        // nothing, while going from null to a URL or back posts once.
        boolean changed = !TextUtils.equals(this.navigationUrl, navigationUrl);
        this.navigationUrl = navigationUrl;
        if (changed) {
            // The event is posted after the field is updated, so a subscriber that reads
            // getNavigationUrl gets the new value.
            EventBus.getDefault().post("event_story_navigation_url");
        }
    }

    public boolean isNavigationSwitch() {
        return navigationSwitch;
    }

    public void setNavigationSwitch(boolean navigationSwitch) {
        // Same pattern as the URL setter: the event fires only when the value flips between true
        // and false, not when the same value is set again.
        boolean changed = this.navigationSwitch != navigationSwitch;
        this.navigationSwitch = navigationSwitch;
        if (changed) {
            EventBus.getDefault().post("event_show_story_navigation");
        }
    }

    public int getGameCenterSwitch() {
        return gameCenterSwitch;
    }

    public void setGameCenterSwitch(int gameCenterSwitch) {
        this.gameCenterSwitch = gameCenterSwitch;
    }
}
