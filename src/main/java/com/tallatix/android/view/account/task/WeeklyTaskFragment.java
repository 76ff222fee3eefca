/*
 * Lists the user's weekly tasks and lets the user claim their rewards, moving each claimed task to
 * the bottom of the list with a collapse animation. loadTasks fills the shared taskList from the
 * server, and TaskAdapter renders it through one TaskViewHolder per inflated row, kept in the
 * row's tag. getView first promotes some in-progress tasks to claimable based on locally stored
 * reading time; bind and updateAction then set the reward views and the action button by task
 * status. A claim click sends the reward request. On success the task is marked received, its
 * visible row collapses and the task moves to the end of the list. Meanwhile the animating flag
 * and a 500 ms click throttle block further claims. The tab tip is refreshed from whether the
 * first task is claimable.
 */
package com.tallatix.android.view.account.task;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tallatix.android.common.util.AppDialogUtil;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.common.util.UserManager;
import com.tallatix.android.model.json.TaskGet;
import com.tallatix.android.model.json.result.TaskData;
import com.tallatix.android.network.ApiClient;
import com.tallatix.android.network.ApiSubscriber;
import com.tallatix.android.network.RxSchedulers;
import com.tallatix.android.network.api.TaskService;
import com.tallatix.android.view.account.LoginTipActivity;
import com.tallatix.android.view.account.TaskActivity;
import com.tallatix.android.view.customControls.ProgressButton;
import com.tallatix.xiangcunread.R;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

public class WeeklyTaskFragment extends BaseTaskFragment {

    private View loadingView;
    private View failView;
    /**
     * Shared model for the adapter and the claim callbacks. Callbacks hold tasks by object, so
     * positions are looked up again with indexOf after any change.
     */
    private ArrayList<TaskData.Task> taskList;
    private TaskAdapter adapter;
    /**
     * True from the start of a collapse animation until 500 ms after it ends. Reward clicks are
     * ignored while it is set. loadTasks resets it.
     */
    private boolean animating = false;


    /**
     * Holds one row's views. It is created when a row is inflated and stored as the row's tag, so
     * the claim callback and the collapse can reach it from the View.
     */
    public class TaskViewHolder {
        ImageView icon;
        TextView viceTitleText;
        TextView nameText;
        TextView goButton;
        ImageView tadouIcon;
        TextView tadouText;
        ImageView scoreIcon;
        TextView scoreText;
        ImageView growthIcon;
        TextView growthText;
        ProgressBar progressBar;
        private ProgressButton progressButton;

        View growthLine;
        View scoreLine;
        /**
         * Set on a row after it has been collapsed. getView then inflates a new row instead of
         * reusing this one, whose height was shrunk and whose visibility was set to GONE.
         */
        public boolean needsRebind = false;

        public TaskViewHolder(View convertView) {
            icon = (ImageView) convertView.findViewById(R.id.iv_task_get);
            viceTitleText = (TextView) convertView.findViewById(R.id.tv_task_vicetitle);
            nameText = (TextView) convertView.findViewById(R.id.tv_task_name);
            goButton = (TextView) convertView.findViewById(R.id.bt_task_go);
            tadouIcon = (ImageView) convertView.findViewById(R.id.task_imageview_tadou);
            tadouText = (TextView) convertView.findViewById(R.id.task_textview_tadou);
            growthIcon = (ImageView) convertView.findViewById(R.id.task_imageview_growth);
            growthText = (TextView) convertView.findViewById(R.id.task_textview_growth);
            scoreIcon = (ImageView) convertView.findViewById(R.id.task_imageview_score);
            scoreText = (TextView) convertView.findViewById(R.id.task_textview_score);
            progressBar = (ProgressBar) convertView.findViewById(R.id.task_progress);
            growthLine = convertView.findViewById(R.id.task_line_growth);
            scoreLine = convertView.findViewById(R.id.task_line_score);
            progressButton = (ProgressButton) convertView.findViewById(R.id.pbar_task);
        }

        /**
         * Fills in the reward amounts; status 2 uses one set of icons and every other status uses
         * the alternate set. An amount of 0 or less hides its views. The growth divider shows only
         * when a tadou amount is also shown. Ends with updateAction, which sets the button and the
         * spinner.
         */
        public void bind(final TaskData.Task task, final int position, final View view) {
            nameText.setText(task.getTaskName());
            viceTitleText.setText(task.getViceTitle());
            if (task.getTadou() > 0) {
                tadouText.setVisibility(View.VISIBLE);
                tadouText.setText("x" + task.getTadou());
                tadouIcon.setVisibility(View.VISIBLE);
                if (task.getTaskStatus() == 2) {
                    tadouIcon.setImageResource(R.drawable.task_tadou);
                } else {
                    tadouIcon.setImageResource(R.drawable.task_tadou_get);
                }
            } else {
                tadouText.setVisibility(View.GONE);
                tadouIcon.setVisibility(View.GONE);
            }
            if (task.getScore() > 0) {
                scoreText.setVisibility(View.GONE);
                scoreText.setText("x" + task.getScore());
                scoreIcon.setVisibility(View.GONE);
                if (task.getTadou() > 0 || task.getGrowth() > 0) {
                    scoreLine.setVisibility(View.GONE);
                } else {
                    scoreLine.setVisibility(View.GONE);
                }
                if (task.getTaskStatus() == 2) {
                    scoreIcon.setImageResource(R.drawable.task_score);
                } else {
                    scoreIcon.setImageResource(R.drawable.task_score_get);
                }
            } else {
                scoreText.setVisibility(View.GONE);
                scoreIcon.setVisibility(View.GONE);
                scoreLine.setVisibility(View.GONE);
            }
            if (task.getGrowth() > 0) {
                growthText.setVisibility(View.VISIBLE);
                growthText.setText("x" + task.getGrowth());
                growthIcon.setVisibility(View.VISIBLE);
                if (task.getTadou() > 0) {
                    growthLine.setVisibility(View.VISIBLE);
                } else {
                    growthLine.setVisibility(View.GONE);
                }
                if (task.getTaskStatus() == 2) {
                    growthIcon.setImageResource(R.drawable.task_growth);
                } else {
                    growthIcon.setImageResource(R.drawable.task_growth_get);
                }
            } else {
                growthText.setVisibility(View.GONE);
                growthIcon.setVisibility(View.GONE);
                growthLine.setVisibility(View.GONE);
            }
            updateAction(task, position, view);
        }

        /**
         * Status 2 rows use grey text; the other statuses use the second colour.
         */
        private void setTextColors(boolean received) {
            int color = received ? 0xFF999999 : 0xFF976111;
            tadouText.setTextColor(color);
            scoreText.setTextColor(color);
            growthText.setTextColor(color);
        }

        /**
         * Resets the row first, because recycled rows still carry views and a listener from a
         * previous task. Status 0 shows a claim button, 1 a progress button and 2 the received
         * icon. Any other status keeps the plain button with a null listener, which also clears
         * any older listener.
         */
        private void updateAction(final TaskData.Task task, final int position, final View view) {
            View.OnClickListener listener = null;
            goButton.setVisibility(View.VISIBLE);
            icon.setVisibility(View.GONE);
            progressButton.setVisibility(View.GONE);
            switch (task.getTaskStatus()) {
                case 0:
                    goButton.setText("领取奖励");
                    setTextColors(false);
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Two guards apply in order: animating blocks clicks during a collapse
                            // and just after it, and isFastClick drops a click that comes within
                            // 500 ms of the last accepted one.
                            if (animating) {//动画进行中不响应点击
                                return;
                            }
                            if (isFastClick()) {
                                return;
                            }
                            goButton.setVisibility(View.INVISIBLE);
                            progressBar.setVisibility(View.VISIBLE);
                            // The flag makes a rebind of this row during the request keep the
                            // spinner; see the check after the switch.
                            task.setProgress(true);
                            ApiClient.getInstance().create(TaskService.class)
                                    .receiveTaskReward(task.getId() + "", task.getResponseDataType() + "")
                                    .compose(RxSchedulers.applySchedulers()).subscribe(new ApiSubscriber<TaskGet>(activity) {
                                @Override
                                protected void onSuccess(TaskGet get) {
                                    task.setProgress(false);
                                    task.setTaskStatus(2); //普通任务完成
                                    // Looks up the task's current position and the row now showing
                                    // it. An off-screen task is moved without the collapse.
                                    int current = taskList.indexOf(task);
                                    ListView listView = (ListView) rootView.findViewById(R.id.growth_listview);
                                    // The child index is the task's position minus the first
                                    // visible position. Example: task 7 with row 5 at the top is
                                    // child 2. getChildAt returns null when the index is outside
                                    // the shown children.
                                    View row = current < 0 ? null : listView.getChildAt(current - listView.getFirstVisiblePosition());
                                    if (row != null) {
                                        ((TaskViewHolder) row.getTag()).updateAction(task, current, row);
                                        // The row is redrawn in its received state first; the task
                                        // moves only when collapseAndMoveTask's animation ends.
                                        collapseAndMoveTask(current, row);
                                    } else if (current >= 0) {
                                        // With no animation listener to do it, the move and the
                                        // tab tip refresh happen immediately.
                                        taskList.remove(current);
                                        taskList.add(task);
                                        adapter.notifyDataSetChanged();
                                        updateTabTip(2, isFirstTaskPending());
                                    }
                                    // Two string events tell other screens to refresh; they are
                                    // posted whether or not the task was still in the list.
                                    EventBus.getDefault().post("event_update_refresh_pensoncenter");
                                    EventBus.getDefault().post("event_refresh_book_info_data");
                                }

                                @Override
                                public void onFailure(Throwable t, String msg, int code, TaskGet get) {
                                    // Restores the button and clears the progress flag. Code 103
                                    // shows a retry toast, 203 opens the login tip screen and any
                                    // other code shows the generic reload message.
                                    super.onFailure(t, msg, code, get);
                                    progressBar.setVisibility(View.GONE);
                                    goButton.setVisibility(View.VISIBLE);
                                    task.setProgress(false);
                                    switch (code) {
                                        case 103:
                                            AppUtils.showCenterToast("领取失败，请稍后重试！", false);
                                            break;
                                        case 203:
                                            Intent intent = new Intent(activity, LoginTipActivity.class);
                                            activity.startActivity(intent);
                                            break;
                                        default:
                                            AppUtils.showToast(getString(R.string.error_reload), false);
                                            break;
                                    }
                                }

                                @Override
                                public void onComplete() {
                                    super.onComplete();
                                    // Clears the flag again when the stream completes, in case the
                                    // success path did not run.
                                    task.setProgress(false);
                                }
                            });
                        }
                    };
                    break;
                case 1:
                    progressButton.setVisibility(View.VISIBLE);
                    goButton.setVisibility(View.INVISIBLE);
                    setTextColors(false);
                    // Tasks 25 and 26 parse the number before the last "/" in finishProgress and
                    // scale it against 500 and 1000 respectively. Example: "250/500" for task 25
                    // gives 250, then 250*100/500 = 50; integer division truncates.
                    if (task.getId() == 25) {
                        progressButton.setProgressText("进度" + task.getFinishProgress());
                        String readTotal = task.getFinishProgress();
                        if (readTotal != null) {
                            int read = Integer.parseInt(readTotal.substring(0, readTotal.lastIndexOf("/")));
                            int progerss = read * 100 / 500;
                            progressButton.setProgress(progerss);
                        } else {
                            progressButton.setProgress(0);
                        }
                    } else if (task.getId() == 26) {
                        progressButton.setProgressText("进度" + task.getFinishProgress());
                        String readTotal = task.getFinishProgress();
                        if (readTotal != null) {
                            int read = Integer.parseInt(readTotal.substring(0, readTotal.lastIndexOf("/")));
                            int progerss = read * 100 / 1000;
                            progressButton.setProgress(progerss);

                        } else progressButton.setProgress(0);
                    } else if (task.getId() == 24) {
                        // Task 24 uses the stored weekly total only when the stored timestamp
                        // falls in the current week; otherwise progress is 0. The total is divided
                        // by 60, so a stored 12000 gives 200, shown as "200/500" with progress 40.
                        boolean isThisWeek = AppUtils.isInSameWeek(PrefUtil.getLong(PrefUtil.userKey("totalTimeWeekNew"), 0L));
                        int readTime = 0;
                        if (isThisWeek) {
                            readTime = (int) (PrefUtil.getLong(PrefUtil.userKey("totalForWeek"), 0L) / 60);
                        }
                        progressButton.setProgressText("进度" + readTime + "/" + 500);
                        progressButton.setProgress(readTime * 100 / 500);
                    }
                    break;
                case 2:
                    setTextColors(true);
                    goButton.setText("");
                    goButton.setVisibility(View.GONE);
                    icon.setVisibility(View.VISIBLE);
                    break;
            }
            // Checked after the switch, so a pending request shows the spinner over the button
            // whatever the status.
            if (task.getProgress()) {
                goButton.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
            goButton.setOnClickListener(listener);
        }
    }

    /**
     * Reads the taskList field directly, so a list replaced in initViews is picked up without
     * creating a new adapter.
     */
    public class TaskAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return taskList.size();
        }

        @Override
        public Object getItem(int position) {
            return taskList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), R.layout.item_weekly_task, null);
                convertView.setTag(new TaskViewHolder(convertView));
            } else if (((TaskViewHolder) convertView.getTag()).needsRebind) {
                convertView = View.inflate(parent.getContext(), R.layout.item_weekly_task, null);
                convertView.setTag(new TaskViewHolder(convertView));
            }
            TaskViewHolder holder = (TaskViewHolder) convertView.getTag();
            final TaskData.Task task = taskList.get(position);

            // A null entry gets no click listener and no bind, so the row keeps whatever the
            // recycled view showed.
            if (task == null)
            {
                convertView.setOnClickListener(null);
            } else {
                // Tapping the row body shows the task description dialog. The cast requires the
                // host to be a TaskActivity, and any exception is only printed.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            TaskActivity activity = (TaskActivity) WeeklyTaskFragment.this.activity;
                            AppDialogUtil.showTaskDesc(activity, task);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // 进度已满足条件的任务直接转为可领取
                if (task.getTaskStatus() == 1) {
                    // Changes the task model itself, so the task stays at status 0 on later binds.
                    // Task 7 is promoted with no condition. Task 24 is promoted once the weekly
                    // total divided by 60 reaches 500; for example, a stored 30000 gives 500.
                    int id = task.getId();
                    switch (id) {
                        case 7:
                            task.setTaskStatus(0);
                            break;
                        case 24:
                            int readTime = 0;
                            if (AppUtils.isInSameWeek(PrefUtil.getLong(PrefUtil.userKey("totalTimeWeekNew"), 0L))) {
                                readTime = (int) (PrefUtil.getLong(PrefUtil.userKey("totalForWeek"), 0L) / 60);
                            }
                            if (readTime >= 500) {
                                task.setTaskStatus(0);
                            }
                            break;
                    }
                }

                holder.bind(task, position, convertView);
            }
            return convertView;
        }
    }

    @Override
    public CharSequence getTitle() {
        return "每周任务";
    }

    public int getOrderType() {
        return 0;
    }

    public int getLayoutType() {
        return 2;
    }

    public int getNoneId() {
        return -1;
    }

    @Override
    public View createView() {
        rootView = View.inflate(activity, R.layout.task_growth_listview, null);
        failView = rootView.findViewById(R.id.td_loading_fail_ll);
        loadingView = rootView.findViewById(R.id.td_loading_ll);
        // The failure view acts as the retry button; without network it only shows a toast and the
        // failure view stays.
        failView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppUtils.getNetworkInfo().isConnectToNetwork()) {
                    loadTasks();
                } else {
                    AppUtils.showToast("网络异常，请检查网络！", false);
                }
            }
        });
        return rootView;
    }

    @Override
    public void initViews() {
        // Replaces taskList with a new empty list on every call and sets the adapter only the
        // first time; later calls notify the existing adapter instead.
        ListView listView = (ListView) rootView.findViewById(R.id.growth_listview);
        taskList = new ArrayList<TaskData.Task>();
        initialized = true;
        setEmptyVisible(false);
        if (adapter == null) {
            adapter = new TaskAdapter();
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void loadTasks() {
        // Cleared here so that a reload does not leave claim clicks blocked by a collapse that was
        // in progress.
        animating = false; //重置动画状态
        failView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);

        ApiClient.getInstance().create(TaskService.class).getTaskList(UserManager.getInstance().getUserId(), 2)
                .compose(RxSchedulers.applySchedulers()).subscribe(new ApiSubscriber<TaskData>(activity) {
            @Override
            protected void onSuccess(TaskData data) {
                // Refills the list in place so the adapter's view of taskList stays valid. The tab
                // tip then reflects the new first entry.
                taskList.clear();
                taskList.addAll(data.getWeekList());
                if (!data.getWeekList().isEmpty()) {
                    System.out.println("week:" + data.getWeekList().get(0).getFinishCondition());
                }
                adapter.notifyDataSetChanged();
                dataLoaded = true;
                updateTabTip(2, isFirstTaskPending());
            }

            @Override
            public void onError(Throwable t) {
                // On error the loading view gives way to the failure view; onComplete also hides
                // the loading view.
                super.onError(t);
                loadingView.setVisibility(View.GONE);
                failView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onComplete() {
                super.onComplete();
                loadingView.setVisibility(View.GONE);
            }
        });
    }

    private long lastClickTime;

    /**
     * Returns true for a click less than 500 ms after the last accepted click and leaves
     * lastClickTime unchanged. Example: with a click accepted at 1000, a tap at 1300 is rejected
     * and a tap at 1600 is accepted.
     */
    public synchronized boolean isFastClick() {
        long time = System.currentTimeMillis();
        if (time - lastClickTime < 500) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    /**
     * Captures the task before animating so that the end listener removes it by object rather than
     * by its old position, which may have shifted. At the end the listener flags the old row for
     * rebinding, appends the task and refreshes the list. animating is set when the animation
     * starts and cleared 500 ms after it ends, posted through loadingView's handler.
     */
    public void collapseAndMoveTask(final int position, final View view) {
        final TaskData.Task task = taskList.get(position);
        Animation.AnimationListener listener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                taskList.remove(task);
                ((TaskViewHolder) view.getTag()).needsRebind = true;
                taskList.add(task);
                adapter.notifyDataSetChanged();
                loadingView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animating = false;
                    }
                }, 500);
                updateTabTip(2, isFirstTaskPending());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
        collapseView(view, listener);
    }

    /**
     * True only when the list has at least one entry and the first one has status 0; an empty list
     * gives false.
     */
    private boolean isFirstTaskPending() {
        if (taskList.size() > 0 && taskList.get(0).getTaskStatus() == 0) //第一条任务可领取奖励
            return true;
        else return false;
    }


    /**
     * 收起视图
     */
    private void collapseView(final View view, Animation.AnimationListener listener) {
        // Height is measured once, before the animation starts. Each frame sets the row height to
        // that height minus the interpolated fraction of it, e.g. 200 at 0.25 gives 150. On the
        // final frame the row is set to GONE instead.
        int height = view.getMeasuredHeight();
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                } else {
                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    params.height = height - (int) (height * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return false;
            }
        };
        if (listener != null) {
            animation.setAnimationListener(listener);
        }
        // Matches the 500 ms delay after which collapseAndMoveTask clears animating.
        animation.setDuration(500);
        view.startAnimation(animation);
    }
}
