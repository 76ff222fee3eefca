/*
 * Check-in gift amounts for one user name, held as two ints and a String with getters only; an
 * absent amount reads 0.
 */
package com.tallatix.android.model.json.result;

/**
 * 签到礼包：塔券与成长值，按用户名暂存
 */
public class CheckInGiftResult {

    private String username;

    private int taquan;

    private int growth;

    public String getUsername() {
        return username;
    }

    public int getTaquan() {
        return taquan;
    }

    public int getGrowth() {
        return growth;
    }
}
