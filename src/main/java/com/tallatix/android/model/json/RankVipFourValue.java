/*
 * Reply whose data holds the current VIP level and experience. It is read-only and null if absent.
 */
package com.tallatix.android.model.json;

import com.tallatix.android.model.json.result.RankVipFourValueResult;

/**
 * 当前 VIP 等级与经验值
 */
public class RankVipFourValue extends BaseBeen {

    private RankVipFourValueResult data;

    public RankVipFourValueResult getData() {
        return data;
    }
}
