/*
 * Read-only response holder for splash logos: a status plus a list of entries whose fields can
 * only be read.
 */
package com.tallatix.android.model;

import java.util.List;

/**
 * 启动页 logo 列表
 */
public class LoadingLogoInfos {

    private ResponseInfo responseInfo;

    /**
     * Has no default and no setter here, so callers must handle null.
     */
    private List<LoadingLogoInfo> infos;

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public List<LoadingLogoInfo> getInfos() {
        return infos;
    }

    /**
     * Every field is a String, including the times; they must be parsed to numbers before any
     * comparison with the clock.
     */
    public static class LoadingLogoInfo {

        private String logoId;

        private String logoName;

        private String logoUrl;

        /** 开始、结束展示的时间（毫秒） */
        private String logoStartTime;

        /**
         * Same millisecond unit as logoStartTime, stored as text.
         */
        private String logoStopTime;

        /** 展示时长（毫秒） */
        private String logoDisplayTime;

        /** 点击跳转地址 */
        private String visitLink;

        public String getLogoId() {
            return logoId;
        }

        public String getLogoName() {
            return logoName;
        }

        public String getLogoUrl() {
            return logoUrl;
        }

        /**
         * Raw text; parsing it as a long gives the start time in milliseconds.
         */
        public String getLogoStartTime() {
            return logoStartTime;
        }

        public String getLogoStopTime() {
            return logoStopTime;
        }

        public String getLogoDisplayTime() {
            return logoDisplayTime;
        }

        public String getVisitLink() {
            return visitLink;
        }
    }
}
