/*
 * One page of book comments, with a flag for whether more pages exist and the address of the full
 * comment page.
 */
package com.tallatix.android.model.json;

import java.util.List;

/**
 * 书评列表的一页
 */
public class BookInfoCommentData {

    private List<CommentInfo> commentList;

    private boolean hasNext;

    /** 全部书评页地址 */
    private String commentUrl;

    public List<CommentInfo> getCommentList() {
        return commentList;
    }

    public boolean isHasNext() {
        return hasNext;
    }

    public String getCommentUrl() {
        return commentUrl;
    }
}
