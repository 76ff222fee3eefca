/*
 * Serves as both request and reply: set the level before sending, then read the result from data.
 */
package com.tallatix.android.model.json;

import com.tallatix.android.model.json.result.ExchangeGiftResult;

/**
 * 领取升级奖励
 */
public class RankGrowthTake extends BaseBeen {

    private int level;

    private ExchangeGiftResult data;

    public void setLevel(int level) {
        this.level = level;
    }

    public ExchangeGiftResult getData() {
        return data;
    }
}
