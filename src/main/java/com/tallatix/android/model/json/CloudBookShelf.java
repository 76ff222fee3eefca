/*
 * Request body for the cloud shelf backup. The reading-progress data is set as one JSON string
 * before sending, and the other fields are inherited from BaseBeen.
 */
package com.tallatix.android.model.json;

/**
 * 云书架备份请求：cloudBookShelfList 为书架书籍阅读进度的 JSON
 */
public class CloudBookShelf extends BaseBeen {

    private String cloudBookShelfList;

    public String getCloudBookShelfList() {
        return cloudBookShelfList;
    }

    public void setCloudBookShelfList(String cloudBookShelfList) {
        this.cloudBookShelfList = cloudBookShelfList;
    }
}
