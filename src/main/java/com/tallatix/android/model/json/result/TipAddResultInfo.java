/*
 * Filter flag and filtered text; filterComment is null when absent.
 */
package com.tallatix.android.model.json.result;

/**
 * 打赏留言含敏感词时返回过滤后的留言
 */
public class TipAddResultInfo {

    private boolean haveBadWord;

    private String filterComment;

    public boolean isHaveBadWord() {
        return haveBadWord;
    }

    public String getFilterComment() {
        return filterComment;
    }
}
