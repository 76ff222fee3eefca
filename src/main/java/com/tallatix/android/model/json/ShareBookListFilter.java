/*
 * Wraps a list of filter items. The list is read-only and null if absent.
 */
package com.tallatix.android.model.json;

import java.util.List;

/**
 * 某个分类下的书单标签
 */
public class ShareBookListFilter {

    private List<ShareBookListFilterBean> labels;

    public List<ShareBookListFilterBean> getLabels() {
        return labels;
    }
}
