/*
 * One VIP level row: level and required value as ints, which read 0 when absent, and the privilege
 * text.
 */
package com.tallatix.android.model.json.result;

/**
 * 一个 VIP 等级：所需经验值与特权说明
 */
public class RankVipResultInfo {

    private int vipLevel;

    private int empiricValue;

    private String privilege;

    public int getVipLevel() {
        return vipLevel;
    }

    public int getEmpiricValue() {
        return empiricValue;
    }

    public String getPrivilege() {
        return privilege;
    }
}
