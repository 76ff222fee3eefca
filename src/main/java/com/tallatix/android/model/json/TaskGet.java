/*
 * Sends the task id as a string. The reply is read from Data as tadou, score and growth amounts,
 * and each amount is 0 when absent.
 */
package com.tallatix.android.model.json;

/**
 * 领取任务奖励
 */
public class TaskGet extends BaseBeen {

    private String taskid;

    private Data data;

    public void setTaskid(String taskid) {
        this.taskid = taskid;
    }

    public Data getData() {
        return data;
    }

    public static class Data {

        private int tadou;

        private int score;

        private int growth;

        public int getTadou() {
            return tadou;
        }

        public int getScore() {
            return score;
        }

        public int getGrowth() {
            return growth;
        }
    }
}
