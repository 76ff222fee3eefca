/*
 * Describes one chapter as the reader sees it: identity, position, cache key, free-reading flags
 * and the price and balance fields a purchase page needs. Instances are mutable and are copied
 * field by field through the copy constructor. getKey combines chapter number and type, so a
 * chapter's body, cover and purchase pages get distinct cache keys, and isFree, isCanRead and
 * isLimitCanRead derive reading rights from isFree and bit 0 of flag.
 */
package com.tallatix.android.model;

/**
 * 章节信息：阅读位置、缓存记录与购买页所需的价格、账户信息。
 * chapterType：0 正文、1 封面、2 购买页、3 离线页。
 */
public class ChapterInfo {

    /**
     * bookID is not part of getKey, so keys are unique only within one book.
     */
    private String bookID;

    private String chapterId;

    private int chapterNum;

    private String chapterName;

    /** 章节在全书中的偏移量 */
    private int bookOffset;

    /** 章节内的阅读位置 */
    private int chapterOffset;

    /** 章节字数 */
    private int size;

    /**
     * Also the second half of getKey, so changing it after caching moves the chapter to a
     * different key.
     */
    private int chapterType;

    private String chapterUrl;

    /** 是否限时免费，1 为是 */
    private int isFree;

    /** 限时免费结束时间 */
    private long freeEndTime;

    private String resourceUrl;

    private int resourceType;

    private String md5;

    /** 第 0 位表示限免章节是否可读 */
    private int flag;

    private int chapterStatus;

    /** 限免章节已过期 */
    private boolean delete;

    private boolean flipAdvert;

    /**
     * Prices and account balances are strings, while vipPrice, wholePrice and onlyWholePrice are
     * ints, so the string values need parsing before any arithmetic.
     */
    private String price;

    private String costprice;

    private String accountTadou;

    private String accountTaquan;

    private int needRecharge;

    private int isShowFreePeriodDialog;

    private int showVipFlag;

    private int vipPrice;

    private int isLastChapter;

    private int userStatus;

    private int isOnlyWhole;

    private int wholePrice;

    private int onlyWholePrice;

    /**
     * Leaves every field at its Java default: null strings, zero numbers and false booleans;
     * getKey on it gives "0_0".
     */
    public ChapterInfo() {
    }

    /**
     * Copies all 31 fields one by one; each is a primitive or an immutable String, so the copy
     * shares no mutable state with the source. A field added to the class must also be copied
     * here, or clones keep its default value.
     */
    public ChapterInfo(ChapterInfo chapter) {
        bookID = chapter.bookID;
        chapterId = chapter.chapterId;
        chapterNum = chapter.chapterNum;
        chapterName = chapter.chapterName;
        bookOffset = chapter.bookOffset;
        chapterOffset = chapter.chapterOffset;
        size = chapter.size;
        chapterType = chapter.chapterType;
        chapterUrl = chapter.chapterUrl;
        isFree = chapter.isFree;
        freeEndTime = chapter.freeEndTime;
        resourceUrl = chapter.resourceUrl;
        resourceType = chapter.resourceType;
        md5 = chapter.md5;
        flag = chapter.flag;
        chapterStatus = chapter.chapterStatus;
        delete = chapter.delete;
        flipAdvert = chapter.flipAdvert;
        price = chapter.price;
        costprice = chapter.costprice;
        accountTadou = chapter.accountTadou;
        accountTaquan = chapter.accountTaquan;
        needRecharge = chapter.needRecharge;
        isShowFreePeriodDialog = chapter.isShowFreePeriodDialog;
        showVipFlag = chapter.showVipFlag;
        vipPrice = chapter.vipPrice;
        isLastChapter = chapter.isLastChapter;
        userStatus = chapter.userStatus;
        isOnlyWhole = chapter.isOnlyWhole;
        wholePrice = chapter.wholePrice;
        onlyWholePrice = chapter.onlyWholePrice;
    }

    /**
     * Sets only ID, name, offset and size; chapterNum and chapterType stay 0, so getKey returns
     * "0_0" until they are set.
     */
    public ChapterInfo(String chapterId, String chapterName, int chapterOffset, int size) {
        this.chapterId = chapterId;
        this.chapterName = chapterName;
        this.chapterOffset = chapterOffset;
        this.size = size;
    }

    /**
     * 书籍封面，作为第 0 章
     */
    public static ChapterInfo getBookCover() {
        // Number 0 and type 1 give the key "0_1", kept apart from a body chapter numbered 0, whose
        // key is "0_0".
        ChapterInfo cover = new ChapterInfo();
        cover.setChapterNum(0);
        cover.setChapterType(1);
        return cover;
    }

    /**
     * Same as the copy constructor, so it copies every field.
     */
    public ChapterInfo cloneChapterinfo() {
        return new ChapterInfo(this);
    }

    /**
     * 章节缓存的键：章节号与类型
     */
    public String getKey() {
        // Plain string concatenation: chapter 12 of type 2 gives "12_2".
        return chapterNum + "_" + chapterType;
    }

    public String getBookID() {
        return bookID;
    }

    public void setBookID(String bookID) {
        this.bookID = bookID;
    }

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public int getChapterNum() {
        return chapterNum;
    }

    public void setChapterNum(int chapterNum) {
        this.chapterNum = chapterNum;
    }

    public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public int getBookOffset() {
        return bookOffset;
    }

    public void setBookOffset(int bookOffset) {
        this.bookOffset = bookOffset;
    }

    public int getChapterOffset() {
        return chapterOffset;
    }

    public void setChapterOffset(int chapterOffset) {
        this.chapterOffset = chapterOffset;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getChapterType() {
        return chapterType;
    }

    /**
     * Any int is stored; values outside 0-3 are accepted and still form a key.
     */
    public void setChapterType(int chapterType) {
        this.chapterType = chapterType;
    }

    public String getChapterUrl() {
        return chapterUrl;
    }

    public void setChapterUrl(String chapterUrl) {
        this.chapterUrl = chapterUrl;
    }

    public int getIsFree() {
        return isFree;
    }

    public void setIsFree(int isFree) {
        this.isFree = isFree;
    }

    /**
     * Only exactly 1 counts as free; getIsFree returns the raw value.
     */
    public boolean isFree() {
        return isFree == 1;
    }

    public long getFreeEndTime() {
        return freeEndTime;
    }

    public void setFreeEndTime(long freeEndTime) {
        this.freeEndTime = freeEndTime;
    }

    public String getResourceUrl() {
        return resourceUrl;
    }

    public void setResourceUrl(String resourceUrl) {
        this.resourceUrl = resourceUrl;
    }

    public int getResourceType() {
        return resourceType;
    }

    public void setResourceType(int resourceType) {
        this.resourceType = resourceType;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public int getFlag() {
        return flag;
    }

    /**
     * Replaces all bits at once, so changing bit 0 alone means reading the old flag and masking it
     * first.
     */
    public void setFlag(int flag) {
        this.flag = flag;
    }

    /**
     * Tests bit 0 only: flag 3 (binary 11) is readable, flag 2 (binary 10) is not, and higher bits
     * are ignored.
     */
    public boolean isCanRead() {
        return (flag & 1) == 1;
    }

    /**
     * 限免章节当前不可读
     */
    public boolean isLimitCanRead() {
        // True only for a free chapter whose bit 0 is clear: isFree 1 with flag 2 gives true,
        // isFree 1 with flag 1 gives false, and isFree 0 gives false for any flag.
        return isFree() && !isCanRead();
    }

    public int getChapterStatus() {
        return chapterStatus;
    }

    public void setChapterStatus(int chapterStatus) {
        this.chapterStatus = chapterStatus;
    }

    public boolean isDelete() {
        return delete;
    }

    /**
     * Set independently of isFree and freeEndTime; nothing here ties them together.
     */
    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    public boolean isFlipAdvert() {
        return flipAdvert;
    }

    public void setFlipAdvert(boolean flipAdvert) {
        this.flipAdvert = flipAdvert;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getCostprice() {
        return costprice;
    }

    public void setCostprice(String costprice) {
        this.costprice = costprice;
    }

    public String getAccountTadou() {
        return accountTadou;
    }

    public void setAccountTadou(String accountTadou) {
        this.accountTadou = accountTadou;
    }

    public String getAccountTaquan() {
        return accountTaquan;
    }

    public void setAccountTaquan(String accountTaquan) {
        this.accountTaquan = accountTaquan;
    }

    public int getNeedRecharge() {
        return needRecharge;
    }

    public void setNeedRecharge(int needRecharge) {
        this.needRecharge = needRecharge;
    }

    public int getIsShowFreePeriodDialog() {
        return isShowFreePeriodDialog;
    }

    public void setIsShowFreePeriodDialog(int isShowFreePeriodDialog) {
        this.isShowFreePeriodDialog = isShowFreePeriodDialog;
    }

    public int getShowVipFlag() {
        return showVipFlag;
    }

    public void setShowVipFlag(int showVipFlag) {
        this.showVipFlag = showVipFlag;
    }

    public int getVipPrice() {
        return vipPrice;
    }

    public void setVipPrice(int vipPrice) {
        this.vipPrice = vipPrice;
    }

    public int getIsLastChapter() {
        return isLastChapter;
    }

    public void setIsLastChapter(int isLastChapter) {
        this.isLastChapter = isLastChapter;
    }

    public int getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(int userStatus) {
        this.userStatus = userStatus;
    }

    public int getIsOnlyWhole() {
        return isOnlyWhole;
    }

    public void setIsOnlyWhole(int isOnlyWhole) {
        this.isOnlyWhole = isOnlyWhole;
    }

    public int getWholePrice() {
        return wholePrice;
    }

    public void setWholePrice(int wholePrice) {
        this.wholePrice = wholePrice;
    }

    public int getOnlyWholePrice() {
        return onlyWholePrice;
    }

    public void setOnlyWholePrice(int onlyWholePrice) {
        this.onlyWholePrice = onlyWholePrice;
    }
}
