/*
 * Holds the advert strategy reply: a list of slots, each either a direct creative or a reference
 * to a third-party SDK slot. Small helpers in each nested class turn the int codes into booleans,
 * so callers branch on isSdkAd, isGdt, isPdAd and the like instead of raw numbers. TDAdvert also
 * carries a cache timestamp and an error flag with plain setters alongside the reply fields.
 */
package com.tallatix.android.component.ad.sdk.model;

import java.util.List;

/**
 * 广告信息响应
 */
public class TDAdvertStrategyResponse {


    /**
     * 广告信息列表
     */
    private List<TDAdvert> ads;

    /**
     * Returns null until a list is assigned; no empty default is supplied.
     */
    public List<TDAdvert> getAds() {
        return ads;
    }

    /**
     * Keeps the given list reference itself, so later changes to that list show through getAds.
     */
    public void setAds(List<TDAdvert> ads) {
        this.ads = ads;
    }

    /**
     * 广告返回信息
     */
    public static class TDAdvert {

        /**
         * 0: 直投，1：第三方SDK
         */
        private int ad_source;
        /**
         * 广告位ID
         */
        private String ad_position_id;
        /**
         * 第三方广告数据
         */
        private TDAdvertSdk ad_sdk;
        /**
         * 直投广告数据
         */
        private TDAdvertCreativity ad_creativity;
        
        /************本地缓存时间戳************************/
        private long latestCacheTimestamp;
        /**
         * Starts false, and only setErrorBuild changes it within this class.
         */
        private boolean errorBuild = false;
        
        /**
         * isSdkAd matches only source 1 and isDirectAd only 0, so a source of 2 makes both false;
         * an unset ad_source stays 0 and therefore reads as direct.
         */
        public boolean isSdkAd() {
            return ad_source == 1;
        }

        public boolean isDirectAd() {
            return ad_source == 0;
        }

        public int getAd_source() {
            return ad_source;
        }

        public void setAd_source(int ad_source) {
            this.ad_source = ad_source;
        }

        public String getAd_position_id() {
            return ad_position_id;
        }

        public void setAd_position_id(String ad_position_id) {
            this.ad_position_id = ad_position_id;
        }

        public TDAdvertSdk getAd_sdk() {
            return ad_sdk;
        }

        public void setAd_sdk(TDAdvertSdk ad_sdk) {
            this.ad_sdk = ad_sdk;
        }

        public TDAdvertCreativity getAd_creativity() {
            return ad_creativity;
        }

        public void setAd_creativity(TDAdvertCreativity ad_creativity) {
            this.ad_creativity = ad_creativity;
        }

        /**
         * Reads 0 until setLatestCacheTimestamp is called.
         */
        public long getLatestCacheTimestamp() {
            return latestCacheTimestamp;
        }

        public void setLatestCacheTimestamp(long latestCacheTimestamp) {
            this.latestCacheTimestamp = latestCacheTimestamp;
        }

        public boolean isErrorBuild() {
            return errorBuild;
        }

        public void setErrorBuild(boolean errorBuild) {
            this.errorBuild = errorBuild;
        }
    }

    /**
     * 广告SDK信息
     */
    public static class TDAdvertSdk {

        /**
         * 1：广点通，2：穿山甲
         */
        private int type;
        /**
         * 应用的AppID
         */
        private String media_id;
        /**
         * 广告位ID
         */
        private String position_id;

        /**
         * Type 1 and type 2 each select one SDK; any other value, including an unset 0, makes both
         * isGdt and isCsj false.
         */
        public boolean isGdt() {
            return type == 1;
        }

        public boolean isCsj() {
            return type == 2;
        }

        public String getPosition_id() {
            return position_id;
        }

        public void setPosition_id(String position_id) {
            this.position_id = position_id;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public String getMedia_id() {
            return media_id;
        }

        public void setMedia_id(String media_id) {
            this.media_id = media_id;
        }

    }

    /**
     * 广告地址信息
     */
    public static class TDAdvertCreativity {

        /**
         * 广告ID
         */
        private String id;
        /**
         * 订单ID
         */
        private String order_id;
        /**
         * 图片地址
         */
        private String picture_url;
        /**
         * 标题
         */
        private String title;
        /**
         * 副标题
         */
        private String subtitle;
        /**
         * 跳转地址
         */
        private String jump_url;
        /**
         * 广告样式
         */
        private int style;
        /**
         * 售卖类型：1 CPT ，2 PDB，3 PD
         */
        private int sale_type;
        /**
         * 点击类型
         */
        private int type;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getOrder_id() {
            return order_id;
        }

        public void setOrder_id(String order_id) {
            this.order_id = order_id;
        }

        public String getPicture_url() {
            return picture_url;
        }

        public void setPicture_url(String picture_url) {
            this.picture_url = picture_url;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
        }

        public String getJump_url() {
            return jump_url;
        }

        public void setJump_url(String jump_url) {
            this.jump_url = jump_url;
        }

        public int getStyle() {
            return style;
        }

        public void setStyle(int style) {
            this.style = style;
        }

        public int getSale_type() {
            return sale_type;
        }

        public void setSale_type(int sale_type) {
            this.sale_type = sale_type;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        /**
         * sale_type 1, 2 and 3 map to isCpt, isPdb and isPd; an unset 0 or any other code matches
         * none of them.
         */
        public boolean isCpt() {
            return sale_type == 1;
        }

        public boolean isPdb() {
            return sale_type == 2;
        }

        public boolean isPd() {
            return sale_type == 3;
        }

        /**
         * True for sale type 2 or 3, so a creative with sale type 1 returns false.
         */
        public boolean isPdAd() {
            return (isPd() || isPdb());
        }

        /**
         * Only style 5 counts as image-only, and an unset style of 0 does not;
         * TDReaderScreenWrapper.isOnlyImgStyle relies on this for own adverts.
         */
        public boolean styleImg() {
            return this.style == 5;
        }

    }

}
