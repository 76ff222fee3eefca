/*
 * Read-only option of a bulk purchase.
 */
package com.tallatix.android.model.json;

/**
 * 批量购买的一个选项（如后 10 章）
 */
public class BookBulkBuyButtonInfo {

    /** 计价请求用的购买数量 */
    private int buyType;

    /** 下单用的购买类型 */
    private String type;

    /**
     * Label shown on the option.
     */
    private String text;

    /** 角标文字，如折扣 */
    private String supText;

    public int getBuyType() {
        return buyType;
    }

    public String getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public String getSupText() {
        return supText;
    }
}
