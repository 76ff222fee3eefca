/*
 * One book entry in category and similar-book lists. It holds display text, the cover, two
 * category levels, size and reading rate, a limited-free flag and the detail page address.
 */
package com.tallatix.android.model.json;

import android.text.TextUtils;

/**
 * 分类、相似推荐列表中的一本书
 */
public class CategoryBookBean {

    private String title;

    private String authors;

    private String intro;

    private String coverImage;

    private String secondCategory;

    private String thirdCategory;

    private String numOfChars;

    private String readingRate;

    /** 1 表示限免 */
    private int limitFree;

    /** 详情页地址 */
    private String url;

    public String getTitle() {
        return title;
    }

    public String getAuthors() {
        return authors;
    }

    /**
     * TextUtils.isEmpty returns true when authors is null or has length 0, so callers need no
     * separate null check. A string made only of spaces still counts as not empty.
     */
    public boolean isAuthorsEmpty() {
        return TextUtils.isEmpty(authors);
    }

    public String getIntro() {
        return intro;
    }

    public String getCoverImage() {
        return coverImage;
    }

    public String getSecondCategory() {
        return secondCategory;
    }

    public String getThirdCategory() {
        return thirdCategory;
    }

    public String getNumOfChars() {
        return numOfChars;
    }

    public String getReadingRate() {
        return readingRate;
    }

    public int getLimitFree() {
        return limitFree;
    }

    public String getUrl() {
        return url;
    }
}
