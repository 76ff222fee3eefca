/*
 * Reply that carries growth level data inside a nested Data object. getData() and then getGrowth()
 * can each return null when the value is absent.
 */
package com.tallatix.android.model.json;

import com.tallatix.android.model.json.result.RankGrowthResult;

/**
 * 成长等级
 */
public class RankGrowth extends BaseBeen {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        private RankGrowthResult growth;

        public RankGrowthResult getGrowth() {
            return growth;
        }
    }
}
