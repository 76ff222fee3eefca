/*
 * Request holder with setters only; the price is an int the client computes.
 */
package com.tallatix.android.model.json;

/**
 * 批量下载购买的请求：书籍、章节 ID（逗号分隔）与客户端计算的价格
 */
public class BatchDownloadCheckPay extends BaseBeen {

    private String book_id;

    private String chapterIds;

    /**
     * Price in whole units as an int; no check here against the server's figure.
     */
    private int payment;

    public void setBook_id(String book_id) {
        this.book_id = book_id;
    }

    public void setChapterIds(String chapterIds) {
        this.chapterIds = chapterIds;
    }

    public void setPayment(int payment) {
        this.payment = payment;
    }
}
