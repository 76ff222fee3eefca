/*
 * Groups two nested types: a list wrapper and the single ad it holds. Both are read-only through
 * getters.
 */
package com.tallatix.android.model.json.result;

import java.util.List;

/**
 * 服务器下发的广告
 */
public class AdvertResult {

    /**
     * 需要保存在本地的广告列表
     */
    public static class AdvertList {

        private List<AdvertInfo> adverts;

        public List<AdvertInfo> getAdverts() {
            return adverts;
        }
    }

    /**
     * 一条广告：图片、跳转地址与投放时段
     */
    public static class AdvertInfo {

        private String advertId;

        private int advertType;

        private String imageUrl;

        private String linkUrl;

        /**
         * startTime and endTime are longs that bound when an ad applies. Both read 0 when absent,
         * so any check against the current time must handle that case.
         */
        private long startTime;

        private long endTime;

        public String getAdvertId() {
            return advertId;
        }

        public int getAdvertType() {
            return advertType;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getLinkUrl() {
            return linkUrl;
        }

        public long getStartTime() {
            return startTime;
        }

        public long getEndTime() {
            return endTime;
        }
    }
}
