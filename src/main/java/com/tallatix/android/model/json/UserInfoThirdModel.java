/*
 * Holds the notice text and address, plus a set of switches and numbers for ads, navigation and
 * other features, all read-only. Some switches are booleans and others are ints. The int switches
 * must be compared against their codes rather than treated as true or false. Absent booleans read
 * false and absent ints read 0.
 */
package com.tallatix.android.model.json;

/**
 * 个人中心的公告与广告、功能开关
 */
public class UserInfoThirdModel {

    private String notice;

    private String noticeUrl;

    private boolean showNotice;

    private boolean reportSwitch;

    private boolean thirdAdSwitch;

    /**
     * The five readerPage and readerChapter ad values are plain ints, and nothing here checks
     * their range.
     */
    private int readerPageAdFreq;

    private int readerPageAdStyle;

    private int readerPageAdSource;

    private int readerPageAdTime;

    private int readerChapterAdFreq;

    private int readerChapterAdSource;

    private boolean specifyUser;

    /**
     * startSwitch, bookDetailsSwitch, readerSwitch and gameCenterSwitch are ints, while
     * navigationSwitch is a boolean.
     */
    private int startSwitch;

    private int bookDetailsSwitch;

    private int readerSwitch;

    private String navigationUrl;

    /**
     * Paired with navigationUrl, which is null when absent, so check the string as well as the
     * flag.
     */
    private boolean navigationSwitch;

    private int gameCenterSwitch;

    public String getNotice() {
        return notice;
    }

    public String getNoticeUrl() {
        return noticeUrl;
    }

    public boolean isShowNotice() {
        return showNotice;
    }

    public boolean getReportSwitch() {
        return reportSwitch;
    }

    public boolean isThirdAdSwitch() {
        return thirdAdSwitch;
    }

    public int getReaderPageAdFreq() {
        return readerPageAdFreq;
    }

    public int getReaderPageAdStyle() {
        return readerPageAdStyle;
    }

    public int getReaderPageAdSource() {
        return readerPageAdSource;
    }

    public int getReaderPageAdTime() {
        return readerPageAdTime;
    }

    public int getReaderChapterAdFreq() {
        return readerChapterAdFreq;
    }

    public int getReaderChapterAdSource() {
        return readerChapterAdSource;
    }

    public boolean isSpecifyUser() {
        return specifyUser;
    }

    public int getStartSwitch() {
        return startSwitch;
    }

    public int getBookDetailsSwitch() {
        return bookDetailsSwitch;
    }

    public int getReaderSwitch() {
        return readerSwitch;
    }

    public String getNavigationUrl() {
        return navigationUrl;
    }

    public boolean isNavigationSwitch() {
        return navigationSwitch;
    }

    public int getGameCenterSwitch() {
        return gameCenterSwitch;
    }
}
