/*
 * Read-only detail of one book for the detail page: identity and authorship, two category levels,
 * counts, links, prices, the newest part and a set of flags. Nothing in the class assigns a field,
 * so every value stays as the object was built. Absent ints read 0, booleans false, and Strings
 * and the Integer null.
 */
package com.tallatix.android.model.json.result;

/**
 * 书籍详情
 */
public class BookInfoDetail {

    private String id;

    private String title;

    private String authors;

    private String authorUrl;

    private String coverImage;

    private String intro;

    private String copyrightOwner;

    /**
     * Two category levels, each an id and a name, kept as four flat fields rather than a nested
     * object.
     */
    private String categoryId;

    private String categoryName;

    private String categoryNextId;

    private String categoryNextName;

    /**
     * Character count, views, reading rate and comment count arrive as Strings, so callers must
     * parse them before any arithmetic and must handle null or non-numeric text.
     */
    private String numOfChars;

    private String totalView;

    private String readingRate;

    private String commentCount;

    /**
     * A separate flag; it is not derived from commentCount here.
     */
    private boolean commentMore;

    private String commentUrl;

    private String tipUrl;

    /** 分享用的详情页地址 */
    private String hbookDetailUrl;

    /** 千字价格 */
    private int price;

    /**
     * wholePrice and onlyWholePrice are plain ints, so a 0 cannot be told apart from a missing
     * value.
     */
    private int wholePrice;

    private int onlyWholePrice;

    /**
     * An Integer, unlike the other prices, so it is null when absent; unboxing getVipPrice() into
     * an int without a null check throws NullPointerException.
     */
    private Integer vipPrice;

    private int bookPartsCount;

    /**
     * Newest part: id, number, title, update date kept as text, and whether it is charged.
     */
    private String newPartId;

    private int newPartNum;

    private String newPartTitle;

    private String newPartUpdateDate;

    private boolean newPartIsCharge;

    /**
     * Four independent flags; nothing here keeps them consistent with each other or with the
     * prices.
     */
    private boolean serial;

    private boolean whole;

    private boolean free;

    private boolean special;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthors() {
        return authors;
    }

    public String getAuthorUrl() {
        return authorUrl;
    }

    public String getCoverImage() {
        return coverImage;
    }

    public String getIntro() {
        return intro;
    }

    public String getCopyrightOwner() {
        return copyrightOwner;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getCategoryNextId() {
        return categoryNextId;
    }

    public String getCategoryNextName() {
        return categoryNextName;
    }

    public String getNumOfChars() {
        return numOfChars;
    }

    public String getTotalView() {
        return totalView;
    }

    public String getReadingRate() {
        return readingRate;
    }

    public String getCommentCount() {
        return commentCount;
    }

    public boolean isCommentMore() {
        return commentMore;
    }

    public String getCommentUrl() {
        return commentUrl;
    }

    public String getTipUrl() {
        return tipUrl;
    }

    public String getHbookDetailUrl() {
        return hbookDetailUrl;
    }

    public int getPrice() {
        return price;
    }

    public int getWholePrice() {
        return wholePrice;
    }

    public int getOnlyWholePrice() {
        return onlyWholePrice;
    }

    public Integer getVipPrice() {
        return vipPrice;
    }

    public int getBookPartsCount() {
        return bookPartsCount;
    }

    public String getNewPartId() {
        return newPartId;
    }

    public int getNewPartNum() {
        return newPartNum;
    }

    public String getNewPartTitle() {
        return newPartTitle;
    }

    public String getNewPartUpdateDate() {
        return newPartUpdateDate;
    }

    public boolean isNewPartIsCharge() {
        return newPartIsCharge;
    }

    public boolean isSerial() {
        return serial;
    }

    public boolean isWhole() {
        return whole;
    }

    public boolean isFree() {
        return free;
    }

    public boolean isSpecial() {
        return special;
    }
}
