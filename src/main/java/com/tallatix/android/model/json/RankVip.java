/*
 * Reply that holds a VIP description and the list of VIP levels, both inside the nested Data
 * object.
 */
package com.tallatix.android.model.json;

import com.tallatix.android.model.json.result.RankVipResultInfo;

import java.util.List;

/**
 * VIP 等级列表
 */
public class RankVip extends BaseBeen {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        /** VIP 说明 */
        private String vipdesc;

        /**
         * This nested list is also named data, so the path is getData().getData(), and either step
         * can return null.
         */
        private List<RankVipResultInfo> data;

        public String getVipdesc() {
            return vipdesc;
        }

        public List<RankVipResultInfo> getData() {
            return data;
        }
    }
}
