/*
 * The tab name as a String, null when absent.
 */
package com.tallatix.android.model.json.result;

/**
 * 任务页默认显示的标签页
 */
public class TaskTagResult {

    private String showTab;

    public String getShowTab() {
        return showTab;
    }
}
