/*
 * Read-only price quote; prices are text and counts are ints.
 */
package com.tallatix.android.model.json;

/**
 * 批量购买某个选项的价格
 */
public class BookBulkBuyCountPriceInfo {

    private String price;

    private String oriPrice;

    private int orderCount;

    /**
     * isSale, isVip and isEnoughTadou are int flags, kept as received.
     */
    private int isSale;

    private int isVip;

    private int isEnoughTadou;

    public String getPrice() {
        return price;
    }

    public String getOriPrice() {
        return oriPrice;
    }

    public int getOrderCount() {
        return orderCount;
    }

    public int getIsSale() {
        return isSale;
    }

    public int getIsVip() {
        return isVip;
    }

    public int getIsEnoughTadou() {
        return isEnoughTadou;
    }
}
