/*
 * Holds the book list square's current sort, category and label choices. The constructor picks the
 * starting category from the stored readLike preference. update then applies one selection at a
 * time, with the same (type, id, title) arguments that OnFilterSelectedListener.onFilterSelected
 * takes.
 */
package com.tallatix.android.view.listPage.customControls;

import com.tallatix.android.common.util.PrefUtil;

/**
 * 书单广场的筛选条件：排序、分类与分类下的标签。默认按“推荐”排序、全部标签，分类按用户的阅读偏好
 * （readLike 3 女生网文，5 出版，其余男生网文）。
 */
public class BookListQuery {

    /** onFilterSelected 的类型：1 排序，2 分类，其余为标签 */
    private static final int TYPE_SORT = 1;
    private static final int TYPE_CATEGORY = 2;

    public int sortType = 3;
    public String sortName = "推荐";
    public int categoryId;
    public String categoryName;
    public int labelId = 0;
    public String labelName = "全部";

    public BookListQuery() {
        // A missing preference reads as 0 and falls through to the last branch.
        int readLike = PrefUtil.getInt(PrefUtil.userKey("readLike"), 0);
        if (readLike == 3) {
            categoryId = 122;
            categoryName = "女生网文";
        } else if (readLike == 5) {
            categoryId = 79;
            categoryName = "出版";
        } else {
            categoryId = 98;
            categoryName = "男生网文";
        }
    }

    public int getCategoryId() {
        return categoryId;
    }

    /**
     * 选中一个筛选项。换分类时标签回到“全部”。
     */
    public void update(int type, int id, String title) {
        if (type == TYPE_SORT) {
            sortType = id;
            sortName = title;
        } else if (type == TYPE_CATEGORY) {
            categoryId = id;
            categoryName = title;
            // Resetting to 0 matches the "全部" entry (id 0) that the filter view puts first in
            // every label row.
            labelId = 0;
            labelName = "全部";
        } else {
            labelId = id;
            labelName = title;
        }
    }
}
