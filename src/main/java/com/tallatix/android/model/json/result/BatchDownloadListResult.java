/*
 * Read-only data for the batch download page. It holds the book, the chapter list, discount tiers,
 * the chapter domain, several prices, both balances and a first-recharge tip.
 */
package com.tallatix.android.model.json.result;

import com.tallatix.android.model.BookInfo;

import java.util.List;

/**
 * 批量下载页数据：章节列表、价格、折扣与账户余额
 */
public class BatchDownloadListResult {

    private BookInfo bookInfo;

    private List<BatchDownloadListResultInfo> chapters;

    private List<BatchDownloadListResultDiscounts> discounts;

    /** 章节地址的域名 */
    private String domain;

    /**
     * This is an Integer, unlike the other numbers, so getUserStatus can return null when absent.
     * Unboxing that null into an int throws a NullPointerException.
     */
    private Integer userStatus;

    /** 大于 0 表示只能整本购买 */
    private int isOnlyWhole;

    /**
     * wholePrice, onlyWholePrice and vipPrice are separate int prices, and no value here is
     * computed from another.
     */
    private int wholePrice;

    private int onlyWholePrice;

    private int vipPrice;

    /** 活动期间不计折扣 */
    private boolean activity;

    private int tadou;

    private int taquan;

    /** 首充提示 */
    private String firstRechargeMsg;

    public BookInfo getBookInfo() {
        return bookInfo;
    }

    public List<BatchDownloadListResultInfo> getChapters() {
        return chapters;
    }

    public List<BatchDownloadListResultDiscounts> getDiscounts() {
        return discounts;
    }

    public String getDomain() {
        return domain;
    }

    public Integer getUserStatus() {
        return userStatus;
    }

    /**
     * Whole-book-only applies to any value above 0, the same as in BookInfoData.
     */
    public int getIsOnlyWhole() {
        return isOnlyWhole;
    }

    public int getWholePrice() {
        return wholePrice;
    }

    public int getOnlyWholePrice() {
        return onlyWholePrice;
    }

    public int getVipPrice() {
        return vipPrice;
    }

    public boolean isActivity() {
        return activity;
    }

    public int getTadou() {
        return tadou;
    }

    public int getTaquan() {
        return taquan;
    }

    public String getFirstRechargeMsg() {
        return firstRechargeMsg;
    }
}
