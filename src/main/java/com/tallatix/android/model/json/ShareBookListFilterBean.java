/*
 * An id and name pair. Both values are set only by the constructor and have no setters, so they
 * cannot change afterwards.
 */
package com.tallatix.android.model.json;

/**
 * 书单筛选项：排序方式或分类/标签
 */
public class ShareBookListFilterBean {

    private int id;

    private String name;

    public ShareBookListFilterBean(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
