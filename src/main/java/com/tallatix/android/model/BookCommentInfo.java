/*
 * Read-only result of posting a book review: the server status and the review text, with getters
 * only.
 */
package com.tallatix.android.model;

/**
 * 发表书评的应答，content 为书评内容
 */
public class BookCommentInfo {

    private ResponseInfo responseInfo;

    private String content;

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public String getContent() {
        return content;
    }
}
