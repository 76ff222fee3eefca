/*
 * A claimed gift: three Integer amounts, a pack name, and the books in that pack.
 */
package com.tallatix.android.model.json.result;

import com.tallatix.android.model.BookInfo;

import java.util.List;

/**
 * 领取的礼包：塔豆、塔券、积分与书包中的书
 */
public class ExchangeGiftResult {

    /**
     * All three amounts are Integer, so an amount not in the gift is null rather than 0;
     * null-check before unboxing.
     */
    private Integer tadou;

    private Integer taquan;

    private Integer score;

    /** 书包名 */
    private String name;

    private List<BookInfo> books;

    public Integer getTadou() {
        return tadou;
    }

    public Integer getTaquan() {
        return taquan;
    }

    public Integer getScore() {
        return score;
    }

    public String getName() {
        return name;
    }

    public List<BookInfo> getBooks() {
        return books;
    }
}
