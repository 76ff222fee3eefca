/*
 * One growth level with its threshold and rewards, all Integer and so null when absent.
 */
package com.tallatix.android.model.json.result;

/**
 * 一个成长等级：所需成长值与升级奖励
 */
public class RankGrowthResultInfo {

    private Integer growthLevel;

    private Integer growthValue;

    private Integer tadou;

    private Integer point;

    public Integer getGrowthLevel() {
        return growthLevel;
    }

    public Integer getGrowthValue() {
        return growthValue;
    }

    public Integer getTadou() {
        return tadou;
    }

    public Integer getPoint() {
        return point;
    }
}
