/*
 * One discount tier for batch purchase as two read-only ints; nothing here sets or applies them,
 * so a value missing from the source reads as 0.
 */
package com.tallatix.android.model.json.result;

/**
 * 批量下载折扣档：购买满 chapterCount 章按 discountValue（百分比）计价
 */
public class BatchDownloadListResultDiscounts {

    private int chapterCount;

    private int discountValue;

    public int getChapterCount() {
        return chapterCount;
    }

    public int getDiscountValue() {
        return discountValue;
    }
}
