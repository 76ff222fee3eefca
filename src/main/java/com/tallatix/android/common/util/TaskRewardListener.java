/*
 * Click handler for the claim button in the recharge and reading reward dialog. It holds the
 * dialog's views and a claiming flag, and ignores clicks while a claim is pending. Otherwise it
 * shows the progress state and sends a request with the task id; TaskRewardCallback then applies
 * the reply to these same fields.
 */
package com.tallatix.android.common.util;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tallatix.android.common.api.UserService;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.model.json.TaskGet;
import com.tallatix.android.view.dialog.RewardDialog;

/**
 * 领取任务奖励按钮的监听器
 */
final class TaskRewardListener implements View.OnClickListener {
    final String taskId;
    final ProgressBar progressBar;
    final View rl_get;
    final View getfaile;
    final TextView tv_message;
    final Activity activity;
    final String title;
    final TextView tv_content;
    final RewardDialog dialog;
    /**
     * Set when a request is sent. TaskRewardCallback clears it only on a login-required reply or a
     * failed request.
     */
    boolean claiming;

    TaskRewardListener(String taskId, TextView tv_content, ProgressBar progressBar, View rl_get,
            View getfaile, TextView tv_message, RewardDialog dialog, Activity activity, String title) {
        this.taskId = taskId;
        this.tv_content = tv_content;
        this.progressBar = progressBar;
        this.rl_get = rl_get;
        this.getfaile = getfaile;
        this.tv_message = tv_message;
        this.dialog = dialog;
        this.activity = activity;
        this.title = title;
    }

    @Override
    public void onClick(View v) {
        if (!claiming) {
            // taskId must be numeric or Integer.valueOf throws. The callers pass 3 or 6, and only
            // 6 is tracked.
            switch (Integer.valueOf(taskId)) {
            case 3://任意充值
                break;
            case 6://阅读30分钟
                EventTracker.track("reader_Reading30M_GetRewards");
                break;
            }

            claiming = true;
            tv_content.setText("领取中...");
            progressBar.setVisibility(View.VISIBLE);
            TaskGet taskGet = new TaskGet();
            taskGet.setTaskid(taskId);
            UserService userService = new UserService();
            userService.requestBaseBeenWithRetry(new TaskRewardCallback(this)
                    , taskGet, activity, "正在领取", false, true, false, true, true);
        }
    }
}
