/*
 * Hot search words as Strings; null when absent.
 */
package com.tallatix.android.model.json.result;

import java.util.List;

/**
 * 鱼塘搜索热词
 */
public class YuTangSearchHotWordResult {

    private List<String> hotWords;

    public List<String> getHotWords() {
        return hotWords;
    }
}
