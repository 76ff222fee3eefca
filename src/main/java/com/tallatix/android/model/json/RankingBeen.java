/*
 * One book in a ranking list, with id, title, authors, cover and intro. All five are strings
 * exposed only through getters, and each is null when absent.
 */
package com.tallatix.android.model.json;

/**
 * 排行榜中的一本书
 */
public class RankingBeen {

    private String id;

    private String title;

    private String authors;

    private String coverImage;

    private String intro;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthors() {
        return authors;
    }

    public String getCoverImage() {
        return coverImage;
    }

    public String getIntro() {
        return intro;
    }
}
