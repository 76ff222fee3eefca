/*
 * Request that names the finished task by its int id; the class has only a setter.
 */
package com.tallatix.android.model.json;

/**
 * 完成成长任务（如分享、加入书架）
 */
public class RankGrowthReward extends BaseBeen {

    private int task_id;

    public void setTask_id(int task_id) {
        this.task_id = task_id;
    }
}
