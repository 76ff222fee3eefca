/*
 * Holds one related-book entry shown at a book's end, with title, recommendation text, counts, and
 * image and detail links. The cover and detail getters convert the stored raw values through
 * AppUtils at read time, while the image list is returned as stored.
 */
package com.tallatix.android.model.json.result;

import android.text.TextUtils;

import com.tallatix.android.common.util.AppUtils;

import java.util.List;

/**
 * 书末相关书籍数据
 */
public class BookEndRelatedBooksInfo {
    private String id;
    private String title;
    private String coverImage;
    private String recommendation;
    private int favoritesCount;
    private int bookCount;
    private String detailUrl;
    private String bookTitle;
    private List<String> bookCoverImageList;// 图片列表

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCoverImage() {
        // Converted on each read by AppUtils.toFullMediaUrl; the field keeps what was set.
        return AppUtils.toFullMediaUrl(coverImage);
    }

    public void setCoverImage(String coverImage) {
        this.coverImage = coverImage;
    }

    public String getRecommendation() {
        // Null or empty text comes back as is; otherwise every whitespace run is removed rather
        // than collapsed, so " a b\n c " becomes "abc".
        return TextUtils.isEmpty(recommendation) ? recommendation : recommendation.trim().replaceAll("\\s+", "");
    }

    public void setRecommendation(String recommendation) {
        this.recommendation = recommendation;
    }

    public int getFavoritesCount() {
        return favoritesCount;
    }

    public void setFavoritesCount(int favoritesCount) {
        this.favoritesCount = favoritesCount;
    }

    public int getBookCount() {
        return bookCount;
    }

    public void setBookCount(int bookCount) {
        this.bookCount = bookCount;
    }

    public String getDetailUrl() {
        // Converted on each read by AppUtils.toAbsoluteBaseUrl; the field keeps what was set.
        return AppUtils.toAbsoluteBaseUrl(detailUrl);
    }

    public void setDetailUrl(String detailUrl) {
        this.detailUrl = detailUrl;
    }

    public String getBookTitle() {
        return bookTitle;
    }

    public void setBookTitle(String bookTitle) {
        this.bookTitle = bookTitle;
    }

    /**
     * Entries are returned as stored, without the URL conversion that getCoverImage applies.
     */
    public List<String> getBookCoverImageList() {
        return bookCoverImageList;
    }

    public void setBookCoverImageList(List<String> bookCoverImageList) {
        this.bookCoverImageList = bookCoverImageList;
    }
}
