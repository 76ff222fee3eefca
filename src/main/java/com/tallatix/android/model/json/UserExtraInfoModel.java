/*
 * Read-only sign-in and level data. The class is Serializable so it can be written to the local
 * cache.
 */
package com.tallatix.android.model.json;

import java.io.Serializable;

/**
 * 个人中心的签到与等级信息，缓存在本地
 */
public class UserExtraInfoModel implements Serializable {

    /**
     * This value stays at 1. Changing it makes previously cached copies fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private boolean login;

    private int userId;

    /** 今日签到次数，0 表示未签到 */
    private int attendanceNum;

    private int growUpLev;

    /** 为 1 时升级后弹窗 */
    private int showGrowDialog;

    public boolean isLogin() {
        return login;
    }

    public int getUserId() {
        return userId;
    }

    public int getAttendanceNum() {
        return attendanceNum;
    }

    public int getGrowUpLev() {
        return growUpLev;
    }

    public int getShowGrowDialog() {
        return showGrowDialog;
    }
}
