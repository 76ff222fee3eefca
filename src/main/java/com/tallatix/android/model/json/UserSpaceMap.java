/*
 * Profile data for the user space page. It holds name, image, status, phone, VIP and level values,
 * and one string for each linked third-party account.
 */
package com.tallatix.android.model.json;

/**
 * 个人空间的用户资料与绑定的第三方账号
 */
public class UserSpaceMap {

    private String nickName;

    private String userImage;

    /** 用户状态，游客与注册用户不同 */
    private int userStatus;

    /** 资料是否完善 */
    private int isPerfect;

    private String cellPhone;

    private boolean vip;

    private String vipLevelString;

    private int growUpLev;

    /**
     * Each linked account is a string that is null when absent, and the getters keep these field
     * spellings.
     */
    private String tecent_wx;

    private String tecent_qq;

    private String sina_weibo;

    public String getNickName() {
        return nickName;
    }

    public String getUserImage() {
        return userImage;
    }

    public int getUserStatus() {
        return userStatus;
    }

    /**
     * This is an int, not a boolean, and an absent value reads 0.
     */
    public int getIsPerfect() {
        return isPerfect;
    }

    public String getCellPhone() {
        return cellPhone;
    }

    public boolean isVip() {
        return vip;
    }

    public String getVipLevelString() {
        return vipLevelString;
    }

    public int getGrowUpLev() {
        return growUpLev;
    }

    public String getTecent_wx() {
        return tecent_wx;
    }

    public String getTecent_qq() {
        return tecent_qq;
    }

    public String getSina_weibo() {
        return sina_weibo;
    }
}
