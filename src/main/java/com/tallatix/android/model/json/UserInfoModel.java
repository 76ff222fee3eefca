/*
 * User data for the profile center, made Serializable for local caching. It holds names, image,
 * VIP and level text, a balance text and three page addresses. growUpLev is the only field with a
 * setter.
 */
package com.tallatix.android.model.json;

import java.io.Serializable;

/**
 * 个人中心的用户信息，缓存在本地
 */
public class UserInfoModel implements Serializable {

    /**
     * This value stays at 1. Changing it makes earlier cached copies fail to deserialize with an
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private boolean login;

    private int userId;

    private String nickName;

    /** 游客昵称 */
    private String visitorNickName;

    private String userImage;

    /**
     * vip is a true/false flag, while vipLevelString and growUpLevString hold ready-made display
     * text.
     */
    private boolean vip;

    private String vipLevelString;

    private int growUpLev;

    private String growUpLevString;

    /** 塔豆、塔券余额的文字 */
    private String taDouAndTaQuan;

    /** 首充提示 */
    private String firstRechargeMsg;

    /**
     * accountUrl, rechargeUrl and messageUrl are page addresses, and each is null when absent.
     */
    private String accountUrl;

    private String rechargeUrl;

    private String messageUrl;

    public boolean isLogin() {
        return login;
    }

    public int getUserId() {
        return userId;
    }

    public String getNickName() {
        return nickName;
    }

    public String getVisitorNickName() {
        return visitorNickName;
    }

    public String getUserImage() {
        return userImage;
    }

    public boolean isVip() {
        return vip;
    }

    public String getVipLevelString() {
        return vipLevelString;
    }

    public void setGrowUpLev(int growUpLev) {
        this.growUpLev = growUpLev;
    }

    public String getGrowUpLevString() {
        return growUpLevString;
    }

    public String getTaDouAndTaQuan() {
        return taDouAndTaQuan;
    }

    public String getFirstRechargeMsg() {
        return firstRechargeMsg;
    }

    public String getAccountUrl() {
        return accountUrl;
    }

    public String getRechargeUrl() {
        return rechargeUrl;
    }

    public String getMessageUrl() {
        return messageUrl;
    }
}
