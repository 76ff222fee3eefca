/*
 * Serializable account record with a fixed serialVersionUID, so saved instances stay readable
 * while the fields remain compatible.
 */
package com.tallatix.android.model;

import java.io.Serializable;

/**
 * 用户账号信息，登录后由 UserManager 保存
 */
public class UserInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String username;

    /**
     * Starts as "" rather than null, so callers can use it without a null check until setPassword
     * stores null.
     */
    private String password = "";

    private String nickname;

    /**
     * Replaced through setSessionId, for example after a new login.
     */
    private String sessionId;

    /** 设备序列号，游客账号才有 */
    private String serialNumber;

    /**
     * Flag kept as an int, not a boolean; this class does not check its values.
     */
    private int isAndroid40User;

    /** 免费期天数 */
    private int freePeriodDays;

    /**
     * Also an int flag, with no range check.
     */
    private int isShowFreePeriodDialog;

    /** 免费期结束时间 */
    private long expireTime;

    /**
     * username, nickname and serialNumber have no setters; they change only when the whole record
     * is replaced.
     */
    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getNickname() {
        return nickname;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public int getIsAndroid40User() {
        return isAndroid40User;
    }

    public void setIsAndroid40User(int isAndroid40User) {
        this.isAndroid40User = isAndroid40User;
    }

    public int getFreePeriodDays() {
        return freePeriodDays;
    }

    public void setFreePeriodDays(int freePeriodDays) {
        this.freePeriodDays = freePeriodDays;
    }

    public int getIsShowFreePeriodDialog() {
        return isShowFreePeriodDialog;
    }

    public void setIsShowFreePeriodDialog(int isShowFreePeriodDialog) {
        this.isShowFreePeriodDialog = isShowFreePeriodDialog;
    }

    /**
     * A long timestamp; 0 when not set.
     */
    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }
}
