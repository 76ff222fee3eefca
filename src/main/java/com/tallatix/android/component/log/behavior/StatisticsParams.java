/*
 * Holds extra values for behavior events. The shared instance acts as a factory whose build
 * methods return new objects, leaving the instance itself unchanged. Fields a build method does
 * not set keep their empty-string defaults.
 */
package com.tallatix.android.component.log.behavior;

/**
 * 行为事件的附加参数：书籍与章节，广告行为的动作类型与广告来源
 */
public class StatisticsParams {
    /**
     * 用于生成参数
     */
    public static final StatisticsParams instance = new StatisticsParams();

    private String bookId = "";
    private String chapterId = "";
    private String actionType = "";
    private String adSource = "";

    /**
     * Only the book and chapter are set; the ad fields stay "".
     */
    public StatisticsParams build(String bookId, String chapterId) {
        StatisticsParams params = new StatisticsParams();
        params.bookId = bookId;
        params.chapterId = chapterId;
        return params;
    }

    /**
     * Only the action type and ad source are set; the book and chapter stay "".
     */
    public StatisticsParams buildAdvert(String actionType, String adSource) {
        StatisticsParams params = new StatisticsParams();
        params.actionType = actionType;
        params.adSource = adSource;
        return params;
    }

    public String getBookId() {
        return bookId;
    }

    public String getChapterId() {
        return chapterId;
    }

    public String getActionType() {
        return actionType;
    }

    public String getAdSource() {
        return adSource;
    }
}
