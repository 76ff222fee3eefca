/*
 * Holds the reader's preferences, with defaults set in the field initializers. Every field has a
 * getter and all but the two custom colors have a setter; no setter checks its value, so the
 * ranges in the field comments are kept by callers.
 */
package com.tallatix.android.model;

/**
 * 阅读器设置
 */
public class BookSettingInfo {

    /** 主题序号，4 为牛皮纸 */
    private int theme;

    /**
     * Off by default, like every boolean here except checkFollowSystem.
     */
    private boolean nightMode;

    /** 是否显示状态栏 */
    private boolean statebar;

    /**
     * Colors are packed ARGB ints: the top byte ff makes them fully opaque, and the low three
     * bytes are red, green and blue.
     */
    private int fontColor = 0xff333333;

    private int bgColor = 0xfff5f1e8;

    /** 自定义主题的颜色 */
    private int customFontColor = 0xff333333;

    /**
     * The custom colors have no setters, so within this class they only ever hold these initial
     * values, the same as the default font and background colors.
     */
    private int customBgColor = 0xfff5f1e8;

    /** 字号（dp） */
    private int fontSize = 18;

    /** 行距档位，0-3 */
    private int lineSpace = 1;

    /** 字体 ID，default 为系统字体 */
    private String fontStyle = "default";

    /** 字体名称 */
    private String fontName;

    /** 翻页方式，2 为上下滚动 */
    private int flipPageModel;

    /** 音量键翻页 */
    private boolean filpVolume;

    /** 左手翻页 */
    private boolean leftFlipPageMode;

    /** 亮度跟随系统 */
    private boolean checkFollowSystem = true;

    /**
     * Defaults are 120 by day and 40 by night; no bounds are enforced on either.
     */
    private int brightness = 120;

    private int brightnessNight = 40;

    /** 预读章节数 */
    private int cachingChapterNum;

    /** 仅在 wifi 下预读章节 */
    private boolean wifiSaveChapters;

    /** 屏幕常亮时长（分钟） */
    private int keepScreenOnTime = 5;

    /** 自动滚动速度 */
    private int autoSpeed = 5;

    /**
     * Null until setSpearkerStyle is called, unlike fontStyle, which starts as "default".
     */
    private String spearkerStyle;

    /**
     * Default 5, the same as autoSpeed; neither is bounded here.
     */
    private int speakeSpeed = 5;

    /**
     * Starts at 0, so a new object uses theme 0, not the kraft-paper theme 4.
     */
    public int getTheme() {
        return theme;
    }

    public void setTheme(int theme) {
        this.theme = theme;
    }

    public boolean isNightMode() {
        return nightMode;
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
    }

    public boolean isStatebar() {
        return statebar;
    }

    public void setStatebar(boolean statebar) {
        this.statebar = statebar;
    }

    public int getFontColor() {
        return fontColor;
    }

    public void setFontColor(int fontColor) {
        this.fontColor = fontColor;
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public int getCustomFontColor() {
        return customFontColor;
    }

    public int getCustomBgColor() {
        return customBgColor;
    }

    public int getFontSize() {
        return fontSize;
    }

    /**
     * Stores any int, including 0 or a negative size.
     */
    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public int getLineSpace() {
        return lineSpace;
    }

    /**
     * No clamping: a value outside 0-3 is stored as it is.
     */
    public void setLineSpace(int lineSpace) {
        this.lineSpace = lineSpace;
    }

    public String getFontStyle() {
        return fontStyle;
    }

    /**
     * Accepts null; getFontStyle then returns null instead of "default".
     */
    public void setFontStyle(String fontStyle) {
        this.fontStyle = fontStyle;
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public int getFlipPageModel() {
        return flipPageModel;
    }

    public void setFlipPageModel(int flipPageModel) {
        this.flipPageModel = flipPageModel;
    }

    public boolean isFilpVolume() {
        return filpVolume;
    }

    public void setFilpVolume(boolean filpVolume) {
        this.filpVolume = filpVolume;
    }

    public boolean isLeftFlipPageMode() {
        return leftFlipPageMode;
    }

    public void setLeftFlipPageMode(boolean leftFlipPageMode) {
        this.leftFlipPageMode = leftFlipPageMode;
    }

    public boolean isCheckFollowSystem() {
        return checkFollowSystem;
    }

    public void setCheckFollowSystem(boolean checkFollowSystem) {
        this.checkFollowSystem = checkFollowSystem;
    }

    public int getBrightness() {
        return brightness;
    }

    /**
     * Writes only the day value; the night value set by setBrightnessNight stays as it was.
     */
    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public int getBrightnessNight() {
        return brightnessNight;
    }

    public void setBrightnessNight(int brightnessNight) {
        this.brightnessNight = brightnessNight;
    }

    public int getCachingChapterNum() {
        return cachingChapterNum;
    }

    public void setCachingChapterNum(int cachingChapterNum) {
        this.cachingChapterNum = cachingChapterNum;
    }

    public boolean isWifiSaveChapters() {
        return wifiSaveChapters;
    }

    public void setWifiSaveChapters(boolean wifiSaveChapters) {
        this.wifiSaveChapters = wifiSaveChapters;
    }

    public int getKeepScreenOnTime() {
        return keepScreenOnTime;
    }

    public void setKeepScreenOnTime(int keepScreenOnTime) {
        this.keepScreenOnTime = keepScreenOnTime;
    }

    public int getAutoSpeed() {
        return autoSpeed;
    }

    public void setAutoSpeed(int autoSpeed) {
        this.autoSpeed = autoSpeed;
    }

    public String getSpearkerStyle() {
        return spearkerStyle;
    }

    public void setSpearkerStyle(String spearkerStyle) {
        this.spearkerStyle = spearkerStyle;
    }

    public int getSpeakeSpeed() {
        return speakeSpeed;
    }

    public void setSpeakeSpeed(int speakeSpeed) {
        this.speakeSpeed = speakeSpeed;
    }
}
