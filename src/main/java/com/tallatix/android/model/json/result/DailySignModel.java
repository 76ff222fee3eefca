/*
 * One calendar day: date value, display text, gift type, reward amounts and icon state.
 */
package com.tallatix.android.model.json.result;

/**
 * 签到日历中的一天：奖励类型与数量、图标状态
 */
public class DailySignModel {

    /**
     * The date value and dayStr are independent; nothing here derives one from the other.
     */
    private long dateLong;

    /** 显示用的日期，如 3/8 */
    private String dayStr;

    /**
     * An Integer, so it is null when absent, unlike the int reward amounts below, which read 0.
     */
    private Integer giftType;

    private int taquan;

    private int score;

    private int growth;

    private int giftIconState;

    public long getDateLong() {
        return dateLong;
    }

    public String getDayStr() {
        return dayStr;
    }

    /**
     * One of only two setters, so the display text can be filled or replaced after the object is
     * built.
     */
    public void setDayStr(String dayStr) {
        this.dayStr = dayStr;
    }

    public Integer getGiftType() {
        return giftType;
    }

    public int getTaquan() {
        return taquan;
    }

    public int getScore() {
        return score;
    }

    public int getGrowth() {
        return growth;
    }

    public int getGiftIconState() {
        return giftIconState;
    }

    /**
     * The icon state can be changed locally, for example after a check-in, without building a new
     * object.
     */
    public void setGiftIconState(int giftIconState) {
        this.giftIconState = giftIconState;
    }
}
