/*
 * Read-only result of replying to a book review: the server status and the reply text, with
 * getters only and no setters.
 */
package com.tallatix.android.model;

/**
 * 回复书评的应答，childCommentText 为回复内容
 */
public class BookCommentChildInfo {

    private ResponseInfo responseInfo;

    private String childCommentText;

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public String getChildCommentText() {
        return childCommentText;
    }
}
