/*
 * Access flag as an int that reads 0 when absent, which is the same value as "not qualified".
 */
package com.tallatix.android.model.json.result;

/**
 * 是否有资格使用鱼塘：1 有、0 需先完善资料
 */
public class YuTangOpenResult {

    private int qualified;

    public int getQualified() {
        return qualified;
    }
}
