/*
 * Order request holder filled through setters before it is sent.
 */
package com.tallatix.android.model.json;

/**
 * 批量购买的下单请求
 */
public class BookBulkBuyInfo extends BaseBeen {

    private String bookId;

    private String partId;

    private String type;

    /**
     * Price kept as text, unlike the int payment field in BatchDownloadCheckPay.
     */
    private String price;

    /**
     * Number of chapters ordered; 0 until set.
     */
    private int orderCount;

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getPartId() {
        return partId;
    }

    public void setPartId(String partId) {
        this.partId = partId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public int getOrderCount() {
        return orderCount;
    }

    public void setOrderCount(int orderCount) {
        this.orderCount = orderCount;
    }
}
