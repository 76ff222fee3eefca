/*
 * Title and "more" link for one operation slot.
 */
package com.tallatix.android.model.json.result;

/**
 * 签到页运营位：标题与“更多”链接，haveMore 为 1 时有更多
 */
public class DailyOperationMore {

    private String moduleName;

    /**
     * An Integer, so it is null when absent; compare it with equals, or null-check it before
     * unboxing.
     */
    private Integer haveMore;

    private String moreLinkUrl;

    public String getModuleName() {
        return moduleName;
    }

    public Integer getHaveMore() {
        return haveMore;
    }

    public String getMoreLinkUrl() {
        return moreLinkUrl;
    }
}
