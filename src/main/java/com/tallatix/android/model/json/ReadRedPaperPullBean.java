/*
 * Write-only request that carries a packet id, of the same long type as ReadRedPaperGet.packetid.
 */
package com.tallatix.android.model.json;

/**
 * 拆红包请求
 */
public class ReadRedPaperPullBean extends BaseBeen {

    private long packetid;

    public void setPacketid(long packetid) {
        this.packetid = packetid;
    }
}
