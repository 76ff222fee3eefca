/*
 * One book comment, with its text, author display data, reply and like counters, and display
 * flags. Only the like count and the like status have setters, so they are the only two values
 * that can change after loading.
 */
package com.tallatix.android.model.json;

/**
 * 一条书评
 */
public class CommentInfo {

    private String commentId;

    private String commentTitle;

    private String comment;

    private String nickname;

    private String userHeadImage;

    private String submitDate;

    private int replyCount;

    private int zanCount;

    /** 当前用户是否已点赞 */
    private boolean zanStatus;

    /**
     * author, top, highLight and tip are flags read through is-prefixed getters, and each reads
     * false when absent.
     */
    private boolean author;

    private boolean top;

    private boolean highLight;

    private boolean tip;

    private String detailUrl;

    public String getCommentId() {
        return commentId;
    }

    public String getCommentTitle() {
        return commentTitle;
    }

    public String getComment() {
        return comment;
    }

    public String getNickname() {
        return nickname;
    }

    public String getUserHeadImage() {
        return userHeadImage;
    }

    public String getSubmitDate() {
        return submitDate;
    }

    public int getReplyCount() {
        return replyCount;
    }

    public int getZanCount() {
        return zanCount;
    }

    /**
     * The count and zanStatus are stored separately, and this setter does no range check. A caller
     * that toggles a like must update both values and keep the count from dropping below 0.
     */
    public void setZanCount(int zanCount) {
        this.zanCount = zanCount;
    }

    public boolean isZanStatus() {
        return zanStatus;
    }

    public void setZanStatus(boolean zanStatus) {
        this.zanStatus = zanStatus;
    }

    public boolean isAuthor() {
        return author;
    }

    public boolean isTop() {
        return top;
    }

    public boolean isHighLight() {
        return highLight;
    }

    public boolean isTip() {
        return tip;
    }

    public String getDetailUrl() {
        return detailUrl;
    }
}
