/*
 * Read-only reply to opening a red packet.
 */
package com.tallatix.android.model.json;

/**
 * 拆红包结果：status -1 已失效、1 成功、3 已领取
 */
public class ReadRedPaperPull {

    /**
     * An absent status reads 0, which is not one of the listed codes.
     */
    private int status;

    /** 领取的数额 */
    private int receive_num;

    /** 奖励类型，如塔豆 */
    private String type;

    public int getStatus() {
        return status;
    }

    public int getReceive_num() {
        return receive_num;
    }

    public String getType() {
        return type;
    }
}
