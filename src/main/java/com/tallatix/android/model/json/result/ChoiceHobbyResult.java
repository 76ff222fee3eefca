/*
 * Label lists for the interest choice, split into three separate lists of buttons, plus a domain
 * string.
 */
package com.tallatix.android.model.json.result;

import com.tallatix.android.model.YuTangNativeButton;

import java.util.List;

/**
 * 鱼塘兴趣选择：可选标签与书吧地址
 */
public class ChoiceHobbyResult {

    /**
     * Each list is null, not empty, when absent, so check for null before iterating.
     */
    private List<YuTangNativeButton> boyLabels;

    private List<YuTangNativeButton> girlLabels;

    private List<YuTangNativeButton> hobbyLabels;

    /**
     * A bare domain string; nothing here joins it with a path.
     */
    private String bookbarDomain;

    public List<YuTangNativeButton> getBoyLabels() {
        return boyLabels;
    }

    public List<YuTangNativeButton> getGirlLabels() {
        return girlLabels;
    }

    public List<YuTangNativeButton> getHobbyLabels() {
        return hobbyLabels;
    }

    public String getBookbarDomain() {
        return bookbarDomain;
    }
}
