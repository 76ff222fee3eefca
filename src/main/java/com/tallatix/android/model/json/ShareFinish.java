/*
 * Write-only request with an activity type string and a task id, both set before sending.
 */
package com.tallatix.android.model.json;

/**
 * 分享完成（H5 活动），用于完成分享任务
 */
public class ShareFinish extends BaseBeen {

    private String activity_type;

    private int task_id;

    public void setActivity_type(String activity_type) {
        this.activity_type = activity_type;
    }

    public void setTask_id(int task_id) {
        this.task_id = task_id;
    }
}
