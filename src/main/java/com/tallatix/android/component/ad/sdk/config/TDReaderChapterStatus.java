/*
 * Adds chapter data and a force flag to a base status.
 */
package com.tallatix.android.component.ad.sdk.config;

/**
 * 章间广告状态：广告状态、所在章节序号，以及是否强制展示
 */
public class TDReaderChapterStatus extends TDBaseStatus {

    private final int chapterNum;
    private final boolean forceShow;

    public TDReaderChapterStatus(int status, int chapterNum, boolean forceShow) {
        super(status);
        this.chapterNum = chapterNum;
        this.forceShow = forceShow;
    }

    /**
     * @return 章间广告仍在展示：强制展示或状态为展示成功
     */
    public boolean showing() {
        // Example: FAIL with forceShow true still counts as showing; FAIL with forceShow false
        // does not.
        return forceShow || success(status);
    }
}
