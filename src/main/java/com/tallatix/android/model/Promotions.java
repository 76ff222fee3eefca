/*
 * Read-only announcement: an id, the message text and a link.
 */
package com.tallatix.android.model;

/**
 * 公告
 */
public class Promotions {

    private String id;

    private String message;

    private String promotionsLink;

    public String getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public String getPromotionsLink() {
        return promotionsLink;
    }
}
