/*
 * Data holder: the user fields are public and accessed directly, while gameID and isShareSuccess
 * are read only through getters.
 */
package com.tallatix.android.model;

/**
 * 游戏页与 H5 交换的用户、分享信息；分享结束后经 EventBus 传回分享结果
 */
public class GameShareInfo {

    public String userPlatID;

    public String userName;

    public String userHeadUrl;

    public String userCity;

    public String userImei;

    private Integer gameID;

    /** 1 成功、2 失败 */
    private Integer isShareSuccess;

    public GameShareInfo() {
    }

    /**
     * Builds a result that carries only the share outcome; every other field stays null.
     */
    public GameShareInfo(int isShareSuccess) {
        this.isShareSuccess = isShareSuccess;
    }

    public Integer getGameID() {
        return gameID;
    }

    public Integer getIsShareSuccess() {
        return isShareSuccess;
    }
}
