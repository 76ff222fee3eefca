/*
 * Handles the reply to a task-reward claim started by TaskRewardListener, updating that listener's
 * views and its claiming flag. A TaskGet with code 100 and data closes the claim dialog, posts
 * refresh events and shows the amounts through AppDialogUtil.showTaskRewardDialog. Code 100
 * without data, code 105 and unknown codes replace the claim button area with a message. Code 203
 * resets the button and opens LoginTipActivity, and a null or non-TaskGet reply resets the button
 * and shows a network toast. claiming is reset only for 203 and the non-TaskGet case, so every
 * other outcome keeps later clicks from sending.
 */
package com.tallatix.android.common.util;

import android.content.Intent;
import android.view.View;

import com.tallatix.android.model.CallBackInterface;
import com.tallatix.android.model.json.TaskGet;
import com.tallatix.android.view.account.LoginTipActivity;

import org.greenrobot.eventbus.EventBus;

class TaskRewardCallback implements CallBackInterface {
    final TaskRewardListener listener;

    TaskRewardCallback(TaskRewardListener listener) {
        this.listener = listener;
    }

    @Override
    public Object callBack(Object obj) {
        if (obj != null && obj instanceof TaskGet) {
            TaskGet taskGet1 = (TaskGet) obj;
            int code = taskGet1.getCode();
            switch (code) {
            case 100://成功
                // A success code without data is treated like a claim that could not be granted
                // now, and the message points to the task page.
                if (taskGet1.getData() == null) {
                    listener.rl_get.setVisibility(View.GONE);
                    listener.getfaile.setVisibility(View.VISIBLE);
                    listener.tv_message.setText("别着急，您的奖励可在“我的任务”页面中随时领取");
                    return null;
                }

                EventBus.getDefault().post("event_book_order_reload");
                EventBus.getDefault().post("event_update_refresh_pensoncenter");
                // The claim dialog is closed before the reward dialog opens, so the two are not
                // stacked. The task title is wrapped in quotes after a congratulation prefix.
                listener.dialog.dismiss();
                TaskGet.Data taskdata = taskGet1.getData();
                int tadou = taskdata.getTadou();
                int score = taskdata.getScore();
                int growup = taskdata.getGrowth();
                AppDialogUtil.showTaskRewardDialog(listener.activity, tadou, score, growup,
                        "恭喜获得“" + listener.title + "”奖励");
                break;

            case 105://已经领取过
                listener.rl_get.setVisibility(View.GONE);
                listener.getfaile.setVisibility(View.VISIBLE);
                listener.tv_message.setText("您已经领取过了，不要贪心哦！");
                break;

            case 203://需要重新登录
                // Resetting claiming lets the user claim again after logging in.
                listener.claiming = false;
                listener.tv_content.setText("领取任务奖励");
                listener.progressBar.setVisibility(View.GONE);
                Intent loginTipIntent = new Intent(listener.activity, LoginTipActivity.class);
                listener.activity.startActivity(loginTipIntent);
                break;

            default:
                listener.rl_get.setVisibility(View.GONE);
                listener.getfaile.setVisibility(View.VISIBLE);
                listener.tv_message.setText("别着急，您的奖励可在“我的任务”页面中随时领取");
                break;
            }

        } else {
            listener.claiming = false;
            listener.tv_content.setText("领取任务奖励");
            listener.progressBar.setVisibility(View.GONE);
            AppUtils.showCenterToast("网络异常，请连接网络后重试", false);
        }
        return null;
    }
}
