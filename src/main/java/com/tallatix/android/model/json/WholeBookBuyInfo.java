/*
 * Read-only data for the whole-book purchase page. It holds the title, size, both balances, the
 * price and original price, and a flag for whether the balance is enough.
 */
package com.tallatix.android.model.json;

/**
 * 整本购买页数据
 */
public class WholeBookBuyInfo {

    private String bookTitle;

    /** 字数（万） */
    private String numOfChars;

    private int accountTadou;

    private int accountTaquan;

    /**
     * price and oriPrice are strings while the balances are ints, so comparing them needs a
     * conversion.
     */
    private String price;

    /** 原价，无优惠时为空 */
    private String oriPrice;

    /** 大于 0 表示余额足够 */
    private int isEnoughTadou;

    public String getBookTitle() {
        return bookTitle;
    }

    public String getNumOfChars() {
        return numOfChars;
    }

    public int getAccountTadou() {
        return accountTadou;
    }

    public int getAccountTaquan() {
        return accountTaquan;
    }

    public String getPrice() {
        return price;
    }

    public String getOriPrice() {
        return oriPrice;
    }

    /**
     * Any value above 0 means the balance is enough, so test with > 0.
     */
    public int getIsEnoughTadou() {
        return isEnoughTadou;
    }
}
