/*
 * Read-only reply to a red packet check.
 */
package com.tallatix.android.model.json;

/**
 * 阅读红包：packetid 为 0 表示没有红包，nextMayBeCanGet 为下次可领取的倒计时（分钟）
 */
public class ReadRedPaperGet {

    /**
     * This is a long. Test it against 0 before use, because 0 is also what an absent value reads
     * as.
     */
    private long packetid;

    private int nextMayBeCanGet;

    public long getPacketid() {
        return packetid;
    }

    public int getNextMayBeCanGet() {
        return nextMayBeCanGet;
    }
}
