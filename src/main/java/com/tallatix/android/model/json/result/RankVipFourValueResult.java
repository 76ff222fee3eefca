/*
 * Four VIP values, each an Integer that is null when absent, so null-check before any arithmetic
 * such as a progress ratio.
 */
package com.tallatix.android.model.json.result;

/**
 * 当前 VIP 等级、下一等级与经验值
 */
public class RankVipFourValueResult {

    private Integer vipLevel;

    private Integer nextLevel;

    private Integer diffEmpiricValue;

    private Integer nextEmpiricValue;

    public Integer getVipLevel() {
        return vipLevel;
    }

    public Integer getNextLevel() {
        return nextLevel;
    }

    public Integer getDiffEmpiricValue() {
        return diffEmpiricValue;
    }

    public Integer getNextEmpiricValue() {
        return nextEmpiricValue;
    }
}
