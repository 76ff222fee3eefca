/*
 * Three task lists (daily, weekly and growth), each an ArrayList of the nested Task type. Task is
 * read-only except for taskStatus and progress. Those two have setters, so an item on screen can
 * be marked while a claim runs and then given its new status without reloading the lists.
 */
package com.tallatix.android.model.json.result;

import java.util.ArrayList;

/**
 * 任务列表：每日、每周与成长任务
 */
public class TaskData {

    /**
     * Each list is null, not empty, when absent.
     */
    private ArrayList<Task> userDateTasksList;

    private ArrayList<Task> weekList;

    private ArrayList<Task> growthList;

    public ArrayList<Task> getUserDateTasksList() {
        return userDateTasksList;
    }

    public ArrayList<Task> getWeekList() {
        return weekList;
    }

    public ArrayList<Task> getGrowthList() {
        return growthList;
    }

    /**
     * 一个任务。taskStatus：0 未完成、1 可领取、2 已领取。
     */
    public static class Task {

        private int id;

        private String taskName;

        private String viceTitle;

        /** 完成条件说明 */
        private String finishCondition;

        /** 完成进度，如 20/60 */
        private String finishProgress;

        /**
         * Rewards are plain ints, so a reward the task does not give reads 0.
         */
        private int tadou;

        private int taquan;

        private int score;

        private int growth;

        /**
         * Nothing here checks the range; the setter accepts any int.
         */
        private int taskStatus;

        /** 领取奖励时回传的数据类型 */
        private int responseDataType;

        /**
         * A plain flag; nothing in this class acts on it.
         */
        private boolean monthCardTask;

        /**
         * May be null when the task has no link.
         */
        private String url;

        /** 正在领取奖励 */
        private boolean progress;

        public int getId() {
            return id;
        }

        public String getTaskName() {
            return taskName;
        }

        public String getViceTitle() {
            return viceTitle;
        }

        public String getFinishCondition() {
            return finishCondition;
        }

        public String getFinishProgress() {
            return finishProgress;
        }

        public int getTadou() {
            return tadou;
        }

        public int getTaquan() {
            return taquan;
        }

        public int getScore() {
            return score;
        }

        public int getGrowth() {
            return growth;
        }

        public int getTaskStatus() {
            return taskStatus;
        }

        /**
         * Changes only this object; nothing here sends the new status anywhere.
         */
        public void setTaskStatus(int taskStatus) {
            this.taskStatus = taskStatus;
        }

        public int getResponseDataType() {
            return responseDataType;
        }

        public boolean isMonthCardTask() {
            return monthCardTask;
        }

        public String getUrl() {
            return url;
        }

        public boolean getProgress() {
            return progress;
        }

        /**
         * Not part of the task's own data; a newly built Task starts false, and only callers
         * change it.
         */
        public void setProgress(boolean progress) {
            this.progress = progress;
        }
    }
}
