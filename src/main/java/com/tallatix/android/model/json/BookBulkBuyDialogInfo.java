/*
 * Read-only data for the bulk purchase dialog.
 */
package com.tallatix.android.model.json;

import java.util.List;

/**
 * 批量购买弹窗的数据：余额、购买选项与一键购买剩余章节
 */
public class BookBulkBuyDialogInfo {

    private int accountTadou;

    private int accountTaquan;

    /** 大于 0 时可一键购买剩余章节 */
    private int canBuyMostPart;

    /**
     * Count of chapters the one-click purchase would cover.
     */
    private int canBuyNums;

    /** 一键购买的价格 */
    private String price;

    /**
     * Options from which a BookBulkBuyButtonInfo is picked; null when not set.
     */
    private List<BookBulkBuyButtonInfo> discountDataList;

    public int getAccountTadou() {
        return accountTadou;
    }

    public int getAccountTaquan() {
        return accountTaquan;
    }

    public int getCanBuyMostPart() {
        return canBuyMostPart;
    }

    public int getCanBuyNums() {
        return canBuyNums;
    }

    public String getPrice() {
        return price;
    }

    public List<BookBulkBuyButtonInfo> getDiscountDataList() {
        return discountDataList;
    }
}
