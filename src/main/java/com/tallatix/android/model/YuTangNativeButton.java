/*
 * Mutable channel button or interest tag.
 */
package com.tallatix.android.model;

/**
 * 鱼塘的频道按钮或兴趣标签；作标签时 type 为 "0" 表示未选中
 */
public class YuTangNativeButton {

    private String id;

    private String name;

    private String url;

    private String type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Anything other than exactly "0" counts as checked, including a null or unset type.
     */
    public boolean isChecked() {
        return !"0".equals(type);
    }
}
