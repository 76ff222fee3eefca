/*
 * Growth rank: current level as an int, current growth value as a nullable Integer, and the level
 * table.
 */
package com.tallatix.android.model.json.result;

import java.util.List;

/**
 * 成长等级：当前等级、成长值与各等级的奖励
 */
public class RankGrowthResult {

    private int currentLevel;

    /**
     * An Integer, so it is null when absent, while currentLevel reads 0.
     */
    private Integer currentGrowthValue;

    private List<RankGrowthResultInfo> levelList;

    public int getCurrentLevel() {
        return currentLevel;
    }

    public Integer getCurrentGrowthValue() {
        return currentGrowthValue;
    }

    public List<RankGrowthResultInfo> getLevelList() {
        return levelList;
    }
}
