/*
 * Loads the user's growth tasks from TaskService, lists them in a ListView and lets the user act
 * on each one according to its status. loadTasks refills the shared tasks list and switches
 * between the loading, failure and finished views. TaskAdapter builds rows that hold a
 * TaskViewHolder, which shows the reward amounts and wires the action button from the task's
 * status and id. A successful reward claim marks the task as status 2, then animates the row
 * closed and removes it from tasks; the animating flag and isClickTooFast keep claims from
 * overlapping. ChangeObserver runs on every adapter change to refresh the tab tip and the finished
 * view.
 */
package com.tallatix.android.view.account.task;

import android.content.Intent;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tallatix.android.font.AppPaths;
import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.database.BookShelfDao;
import com.tallatix.android.common.util.AppDialogUtil;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.FileUtil;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.common.util.UserManager;
import com.tallatix.android.model.BookInfo;
import com.tallatix.android.model.CallBackInterface;
import com.tallatix.android.model.json.TaskGet;
import com.tallatix.android.model.json.UserInfoModel;
import com.tallatix.android.model.json.result.TaskData;
import com.tallatix.android.network.ApiClient;
import com.tallatix.android.network.ApiSubscriber;
import com.tallatix.android.network.RxSchedulers;
import com.tallatix.android.network.api.TaskService;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.account.BoundPhoneActivity;
import com.tallatix.android.view.account.FeedBackTXActivity;
import com.tallatix.android.view.account.LoginActivity;
import com.tallatix.android.view.account.LoginTipActivity;
import com.tallatix.android.view.account.TaskActivity;
import com.tallatix.android.view.account.UserProfileActivity;
import com.tallatix.android.view.bookshelf.manager.BookShelfManager;
import com.tallatix.android.view.customControls.TDButton;
import com.tallatix.xiangcunread.R;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

/**
 * Page fragment for one tab of the task screen; the base class supplies rootView, activity, the
 * initialized and dataLoaded flags, lazyLoad and updateTabTip.
 */
public class GrowthTaskPage extends BaseTaskFragment {
    /**
     * State views from the page layout: the failure view retries on tap, and the finished view is
     * shown when the list is empty.
     */
    private View loadingView, loadFailView, finishedView;
    /**
     * Backing list for TaskAdapter; the adapter reads this field on every call, so replacing the
     * list changes what the ListView shows at its next refresh.
     */
    public ArrayList<TaskData.Task> tasks;
    private TaskAdapter adapter;
    private ListView listView;
    private ChangeObserver observer;

    /**
     * Time in milliseconds of the last claim click accepted by isClickTooFast; all rows share it.
     */
    private long lastClickTime;

    /**
     * 列表是否正在动画
     */
    private boolean animating = false;

    /**
     * Must run before loadTasks, because loadTasks and its callbacks use the three state views
     * found here.
     */
    @Override
    public View createView() {
        rootView = View.inflate(activity, R.layout.task_growth_listview, null);
        loadFailView = rootView.findViewById(R.id.td_loading_fail_ll);
        loadingView = rootView.findViewById(R.id.td_loading_ll);
        finishedView = rootView.findViewById(R.id.task_finished);
        loadFailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on the failure view reloads only when a network is connected; otherwise it
                // only shows a toast.
                if (AppUtils.getNetworkInfo().isConnectToNetwork()) {
                    loadTasks();
                } else {
                    AppUtils.showToast("网络异常，请检查网络！", false);
                }
            }
        });
        return rootView;
    }

    /**
     * Each call starts with a new empty tasks list, and the adapter is created and registered only
     * once; after that it is just told to refresh.
     */
    @Override
    public void initViews() {
        listView = (ListView) rootView.findViewById(R.id.growth_listview);
        tasks = new ArrayList<TaskData.Task>();
        observer = new ChangeObserver();
        // The initialized flag comes from the base fragment and is set before lazyLoad is called,
        // which then decides whether to load.
        initialized = true;
        if (adapter == null) {
            adapter = new TaskAdapter();
            listView.setAdapter(adapter);
            adapter.registerDataSetObserver(observer);
        } else {
            adapter.notifyDataSetChanged();
        }
        lazyLoad(false);
    }

    @Override
    public CharSequence getTitle() {
        return "成长任务";
    }

    /**
     * Index 0 is the same tab index that ChangeObserver passes to updateTabTip.
     */
    public int getTabIndex() {
        return 0;
    }

    public int getRightButtonResId() {
        return -1;
    }

    public boolean needsLogin() {
        return false;
    }

    /**
     * Replaces the whole list with the growth list from the server; the user id and a fixed
     * argument of 1 are sent with the request.
     */
    @Override
    public void loadTasks() {
        // A new load clears any animating flag left over from a collapse, so claims on the new
        // rows are not blocked.
        animating = false;
        loadFailView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        ApiClient.getInstance().create(TaskService.class).getTaskList(UserManager.getInstance().getUserId(), 1)
                .compose(RxSchedulers.applySchedulers()).subscribe(new ApiSubscriber<TaskData>(activity) {
            @Override
            protected void onSuccess(TaskData taskData) {
                ArrayList<TaskData.Task> growthList = taskData.getGrowthList();
                // The list is cleared and refilled in place, because the adapter keeps reading
                // this same instance.
                tasks.clear();
                tasks.addAll(growthList);
                // This triggers ChangeObserver, which sets the finished view from tasks; the lines
                // below then set it again from the server list.
                adapter.notifyDataSetChanged();
                // dataLoaded is set only on success, so a failed load leaves the page marked as
                // not yet loaded.
                dataLoaded = true;
                if (growthList != null && growthList.isEmpty()) {
                    finishedView.setVisibility(View.VISIBLE);
                } else {
                    finishedView.setVisibility(View.GONE);
                }
            }

            // On failure the retry view replaces the loading view and the finished view is hidden.
            @Override
            public void onError(Throwable e) {
                super.onError(e);
                loadingView.setVisibility(View.GONE);
                loadFailView.setVisibility(View.VISIBLE);
                finishedView.setVisibility(View.GONE);
            }

            // Under the RxJava contract onComplete does not follow onError, so each path hides the
            // loading view itself.
            @Override
            public void onComplete() {
                super.onComplete();
                loadingView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Caches one row's child views; an instance is stored as the row's tag and is reused while the
     * row is recycled.
     */
    public class TaskViewHolder {
        ImageView iconGet;
        TextView viceTitle;
        TextView nameText;
        TDButton goButton;

        ImageView tadouIcon;
        TextView tadouText;

        ImageView growthIcon;
        TextView growthText;

        ImageView scoreIcon;
        TextView scoreText;
        View growthLine;
        View scoreLine;
        ProgressBar progressBar;

        /**
         * Set once a row has been collapsed by removeTask; getView then inflates a new row instead
         * of reusing the shrunken one.
         */
        public boolean needsRebind = false;

        public TaskViewHolder(View convertView) {
            iconGet = (ImageView) convertView.findViewById(R.id.iv_task_get);
            viceTitle = (TextView) convertView.findViewById(R.id.tv_task_vicetitle);
            nameText = (TextView) convertView.findViewById(R.id.tv_task_name);
            goButton = (TDButton) convertView.findViewById(R.id.bt_task_go);

            tadouIcon = (ImageView) convertView.findViewById(R.id.task_imageview_tadou);
            tadouText = (TextView) convertView.findViewById(R.id.task_textview_tadou);
            growthIcon = (ImageView) convertView.findViewById(R.id.task_imageview_growth);
            growthText = (TextView) convertView.findViewById(R.id.task_textview_growth);
            scoreIcon = (ImageView) convertView.findViewById(R.id.task_imageview_score);
            scoreText = (TextView) convertView.findViewById(R.id.task_textview_score);
            progressBar = (ProgressBar) convertView.findViewById(R.id.task_progress);
            growthLine = convertView.findViewById(R.id.task_line_growth);
            scoreLine = convertView.findViewById(R.id.task_line_score);
        }

        /**
         * Each reward is shown only when its amount is above zero; status 2 picks the plain icon
         * and every other status picks the _get icon.
         */
        public void bind(final TaskData.Task task, final int position, final View convertView) {
            nameText.setText(task.getTaskName());
            viceTitle.setText(task.getViceTitle());
            if (task.getTadou() > 0) {
                tadouText.setVisibility(View.VISIBLE);
                // Amounts are written with an x prefix, for example a tadou value of 5 shows as
                // x5.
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

            // The growth line is visible only when the tadou reward is shown too, so it appears
            // only when both rewards are on screen.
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

            // The button is bound last, after the reward views for the same task.
            bindButton(task, position, convertView);
        }

        /**
         * The button is reset to visible and the done icon to hidden first, because a recycled row
         * may still show the state of a task with status 2.
         */
        private void bindButton(final TaskData.Task task, final int position, final View convertView) {
            // Starting from null means a task with no action gets no listener, which also drops
            // any listener left on a recycled row.
            View.OnClickListener listener = null;
            goButton.setVisibility(View.VISIBLE);
            iconGet.setVisibility(View.GONE);
            switch (task.getTaskStatus()) {
                case 1:
                    // Default for status 1: with a URL the button opens it in the pop browser;
                    // without one it gets a disabled-style label and no listener.
                    if (!TextUtils.isEmpty(task.getUrl())) {
                        goButton.setText("去完成");
                        goButton.changeStyleWithType(TDButton.STYLE_1);
                        listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ((BaseActivity) activity).openPopBrowser(task.getUrl());
                            }
                        };
                    } else {
                        goButton.setText("待完成");
                        goButton.changeStyleWithType(TDButton.STYLE_1, true);
                    }
                    // The id-specific branches below override that default label and listener; for
                    // ids 16 and 17 this happens only when the shelf has a book, otherwise the
                    // default stays.
                    if (task.getId() == 16 || task.getId() == 17) {
                        // At bind time the shelf is read only to choose the label; the click
                        // handler reads it again.
                        BookShelfDao dao = new BookShelfDao();
                        BookInfo bookInfo = dao.getFirstBook();
                        if (bookInfo != null) {
                            goButton.setText("去完成");
                            goButton.changeStyleWithType(TDButton.STYLE_1);
                            listener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The first book is read again on click, so the dialog names
                                    // whatever is first on the shelf at that moment. An empty
                                    // shelf does nothing.
                                    BookShelfDao dao = new BookShelfDao();
                                    final BookInfo bookInfo = dao.getFirstBook();
                                    if (bookInfo == null) {
                                        return;
                                    }
                                    String bookName = bookInfo.getBookName();
                                    // The dialog callback receives null or a Boolean; only true
                                    // opens the book, and any exception from openBook is printed
                                    // and dropped.
                                    AppDialogUtil.showConfirmDialog(activity, "您上一本书看的是《" + bookName + "》", "取消", "继续阅读", new CallBackInterface() {
                                        @Override
                                        public Object callBack(Object result) {
                                            if (result == null) {
                                                return null;
                                            }
                                            boolean isRead = (Boolean) result;
                                            if (isRead) {
                                                try {
                                                    BookShelfManager.getInstance().openBook(activity, bookInfo);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            return null;
                                        }
                                    });
                                }
                            };
                        }
                    } else if (task.getId() == 19) {
                        // Opens the third-party login dialog, which needs the page to be hosted in
                        // a TaskActivity, since the activity is cast to it.
                        goButton.setText("去完成");
                        goButton.changeStyleWithType(TDButton.STYLE_1);
                        listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AppDialogUtil.showThirdPartyLoginDialog((TaskActivity) activity);
                            }
                        };
                    } else if (task.getId() == 18) {
                        // Feedback opens only when the current user id is not empty after
                        // trimming; otherwise a login prompt is shown.
                        goButton.setText("去完成");
                        goButton.changeStyleWithType(TDButton.STYLE_1);
                        listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(activity, FeedBackTXActivity.class);
                                String name = ApplicationData.instance.getUserManager().getUserId().trim();
                                if (name != null && name.length() > 0) {
                                    activity.startActivity(intent);
                                } else {
                                    AppDialogUtil.showLoginPromptDialog(activity, "您还没有登录哦~", "取消", "去登录");
                                }
                            }
                        };
                    } else if (task.getId() == 21 || task.getId() == 5) {
                        // The cached user info is read from disk on each click, so a login made
                        // after the list was bound is seen: logged in goes to the profile,
                        // otherwise to login.
                        goButton.setText("去完成");
                        goButton.changeStyleWithType(TDButton.STYLE_1);
                        listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                UserInfoModel userInfoModel = (UserInfoModel) FileUtil.readObject(AppPaths.USER_DATA_PATH, "user_info_tag", UserInfoModel.class);
                                if (userInfoModel != null && userInfoModel.isLogin()) {
                                    Intent intent = new Intent(activity, UserProfileActivity.class);
                                    activity.startActivity(intent);
                                } else {
                                    activity.startActivity(new Intent(activity, LoginActivity.class));
                                }
                            }
                        };
                    } else if (task.getId() == 1) {
                        // Same login check as above, but a logged-in user goes to
                        // BoundPhoneActivity.
                        goButton.setText("去完成");
                        goButton.changeStyleWithType(TDButton.STYLE_1);
                        listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                UserInfoModel userInfoModel = (UserInfoModel) FileUtil.readObject(AppPaths.USER_DATA_PATH, "user_info_tag", UserInfoModel.class);
                                if (userInfoModel != null && userInfoModel.isLogin()) {
                                    activity.startActivity(new Intent(activity, BoundPhoneActivity.class));
                                } else {
                                    activity.startActivity(new Intent(activity, LoginActivity.class));
                                }
                            }
                        };
                    } else if (task.getId() == 50) {
                        // Opens the task URL and stores a per-user flag; on the next bind getView
                        // reads that flag and turns the task to status 0, so the row then offers a
                        // reward claim.
                        goButton.setText("去完成");
                        goButton.changeStyleWithType(TDButton.STYLE_1);
                        listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ((BaseActivity) activity).openPopBrowser(task.getUrl());
                                // The key must match the one read in TaskAdapter.getView character
                                // for character, including the trailing space.
                                String username = PrefUtil.userKey("task_new_read ");
                                PrefUtil.put(username, Boolean.valueOf(true));
                            }
                        };
                    }
                    break;
                // Status 0 means the reward can be claimed; the claim request runs from this
                // button.
                case 0:
                    goButton.setText("领取奖励");
                    goButton.changeStyleWithType(TDButton.STYLE_3);
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Claims are ignored while a row collapse runs or within 500 ms of the
                            // last accepted click.
                            if (animating) {
                                return;
                            }
                            if (isClickTooFast()) {
                                return;
                            }
                            // The progress flag is kept on the task as well as in the views, so
                            // the check after this switch shows progress again if the row is
                            // rebound while the request runs.
                            goButton.setVisibility(View.INVISIBLE);
                            progressBar.setVisibility(View.VISIBLE);
                            task.setProgress(true);
                            // The task id and response data type are sent as strings.
                            ApiClient.getInstance().create(TaskService.class).getReward("" + task.getId(), "" + task.getResponseDataType())
                                    .compose(RxSchedulers.applySchedulers()).subscribe(new ApiSubscriber<TaskGet>(activity) {
                                @Override
                                protected void onSuccess(TaskGet taskGet) {
                                    task.setProgress(false);
                                    // For task id 22 a success also clears a string preference
                                    // keyed by the current username.
                                    if (task.getId() == 22) {
                                        PrefUtil.putString("check_in_gift" + ApplicationData.instance.getUserManager().getUserInfo().getUsername(), "");
                                    }
                                    // Status 2 makes any later bind of this task show the done
                                    // icon instead of a button.
                                    task.setTaskStatus(2);
                                    // The row is found by the task's current index, since other
                                    // removals or scrolling may have moved or recycled it.
                                    int index = tasks.indexOf(task);
                                    // The row is looked up relative to the first visible position,
                                    // for example index 7 with position 5 first on screen gives
                                    // child 2; an off-screen task has no row.
                                    View row = index < 0 ? null : listView.getChildAt(index - listView.getFirstVisiblePosition());
                                    if (row != null) {
                                        ((TaskViewHolder) row.getTag()).bindButton(task, index, row);
                                        removeTask(index, row);
                                    } else if (index >= 0) {
                                        tasks.remove(index);
                                        adapter.notifyDataSetChanged();
                                    }
                                    // Other screens are told through EventBus string events to
                                    // refresh the personal center and book info.
                                    EventBus.getDefault().post("event_update_refresh_pensoncenter");
                                    EventBus.getDefault().post("event_refresh_book_info_data");
                                }

                                // On failure the button comes back; code 203 opens
                                // LoginTipActivity, code 103 shows a centered toast, and any other
                                // code shows the reload message.
                                @Override
                                public void onFailure(Throwable e, String errorMsg, int errorCode, TaskGet taskGet) {
                                    super.onFailure(e, errorMsg, errorCode, taskGet);
                                    progressBar.setVisibility(View.GONE);
                                    goButton.setVisibility(View.VISIBLE);
                                    task.setProgress(false);
                                    switch (errorCode) {
                                        case 203:
                                            Intent intent = new Intent(activity, LoginTipActivity.class);
                                            activity.startActivity(intent);
                                            break;
                                        case 103:
                                            AppUtils.showCenterToast("领取失败，请稍后重试！",false);
                                            break;
                                        default:
                                            AppUtils.showToast(getString(R.string.error_reload), false);
                                            break;
                                    }
                                }

                                // Only the task's progress flag is cleared here; the views were
                                // already updated by onSuccess or onFailure.
                                @Override
                                public void onComplete() {
                                    super.onComplete();
                                    task.setProgress(false);
                                }
                            });
                        }
                    };
                    break;
                case 2:
                    goButton.setText("");
                    goButton.setVisibility(View.GONE);
                    iconGet.setVisibility(View.VISIBLE);
                    break;
            }
            //领取中显示进度条
            if (task.getProgress()) {
                goButton.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
            // Always set, even to null, so a recycled row never keeps its previous task's click
            // action.
            goButton.setOnClickListener(listener);

        }
    }

    /**
     * Rejected clicks do not move the window: with lastClickTime 1000, a click at 1300 is too
     * fast, and one at 1600 is accepted and becomes the new lastClickTime.
     */
    public synchronized boolean isClickTooFast() {
        long currentTime = System.currentTimeMillis();
        if ((currentTime - lastClickTime) < 500) {
            return true;
        }
        lastClickTime = currentTime;
        return false;
    }

    /**
     * Runs after every notifyDataSetChanged on the adapter, including after loads and removals,
     * and keeps the tab tip and finished view in step with tasks.
     */
    private class ChangeObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            // The tab shows its tip only when the first task in the list is claimable.
            updateTabTip(0, isFirstTaskPending());
            if (tasks.isEmpty()) {
                finishedView.setVisibility(View.VISIBLE);
            } else {
                finishedView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Row ids are just positions, so they shift when a task is removed.
     */
    public class TaskAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return tasks.size();
        }

        @Override
        public Object getItem(int position) {
            return tasks.get
                    (position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // A row flagged needsRebind has a changed height and GONE visibility from
            // collapseView, so a new row is inflated instead of reusing it.
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), R.layout.item_child_task, null);
                convertView.setTag(new TaskViewHolder(convertView));
            } else if (((TaskViewHolder) convertView.getTag()).needsRebind) {
                convertView = View.inflate(parent.getContext(), R.layout.item_child_task, null);
                convertView.setTag(new TaskViewHolder(convertView));
            }
            TaskViewHolder holder = (TaskViewHolder) convertView.getTag();
            final TaskData.Task task = (TaskData.Task) getItem(position);
            // A null task gets no click listener and is not bound, so the recycled row keeps its
            // old content.
            if (task == null) {
                convertView.setOnClickListener(null);
            } else {
                // A tap on the row opens the task description; this needs a TaskActivity host, and
                // any exception is printed and dropped.
                convertView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            AppDialogUtil.showTaskDesc((TaskActivity) activity, task);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // The status change is made on the task object itself, so it lasts until the next
                // loadTasks replaces the list.
                if (task.getTaskStatus() == 1 && task.getId() == 50) {
                    //查看过小说，显示为完成的样式
                    try {
                        String username = PrefUtil.userKey("task_new_read ");
                        boolean isExists = PrefUtil.getBoolean(username, false);
                        if (isExists) {
                            task.setTaskStatus(0);
                        }
                    } catch (Exception e) {
                    }

                }

                // The position passed here goes to bindButton but is not used there; claims look
                // the task up again by identity.
                holder.bind(task, position, convertView);
            }
            return convertView;
        }
    }

    /**
     * The task is captured by position when the call is made; it leaves the list only when the
     * collapse ends.
     */
    public void removeTask(final int position, final View convertView) {
        final TaskData.Task removed = tasks.get(position);
        collapseView(convertView, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // While this is true, every claim button ignores clicks.
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The task is removed by identity, since other removals may have shifted its
                // index. It is removed only after the collapse ends, and the flag set next stops
                // this shrunken view from being recycled for another row.
                tasks.remove(removed);
                ((TaskViewHolder) convertView.getTag()).needsRebind = true;
                // The refresh runs ChangeObserver, which can show the finished view once the last
                // task is gone.
                adapter.notifyDataSetChanged();
                // Claims stay blocked for another 500 ms after the removal while the list settles.
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animating = false;
                    }
                }, 500);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Only the first task is checked, and an empty list gives false.
     */
    private boolean isFirstTaskPending() {
        return tasks.size() > 0 && tasks.get(0).getTaskStatus() == 0;
    }

    /**
     * Shrinks the view from its measured height to nothing over 500 ms, for example a 200 px row
     * is 150 px at a quarter of the time; at the end it is set GONE rather than given height 0.
     */
    private void collapseView(final View targetView, Animation.AnimationListener listener) {
        final int initHeight = targetView.getMeasuredHeight();
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    targetView.setVisibility(View.GONE);
                } else {
                    ViewGroup.LayoutParams layoutParams = targetView.getLayoutParams();
                    // The layout params are changed in place and never restored, which is why
                    // removeTask flags the row for a new inflate.
                    layoutParams.height = initHeight - (int) (initHeight * interpolatedTime);
                    targetView.requestLayout();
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
        animation.setDuration(500);
        targetView.startAnimation(animation);
    }
}
