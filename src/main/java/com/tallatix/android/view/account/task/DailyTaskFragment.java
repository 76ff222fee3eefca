/*
 * Shows the user's daily tasks as a list, fetched from the task service, in which each row shows
 * its rewards and an action button chosen by the task's status. Rows with status 1 and certain ids
 * are switched to status 0 when a date saved in preferences equals today. Pressing the button on a
 * status 0 row requests the reward; on success the row is set to status 2, collapsed by animation
 * and then dropped from the list or moved to its end. The adapter, the holders and the reward
 * callbacks all read and change the one shared tasks list, and every change to it is followed by
 * notifyDataSetChanged and a refresh of the tab tip.
 */
package com.tallatix.android.view.account.task;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.tallatix.android.common.database.BookShelfDao;
import com.tallatix.android.common.util.AppDialogUtil;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.common.util.UserManager;
import com.tallatix.android.model.BookInfo;
import com.tallatix.android.model.CallBackInterface;
import com.tallatix.android.model.json.TaskGet;
import com.tallatix.android.model.json.result.TaskData;
import com.tallatix.android.network.ApiClient;
import com.tallatix.android.network.ApiSubscriber;
import com.tallatix.android.network.RxSchedulers;
import com.tallatix.android.network.api.TaskService;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.account.LoginTipActivity;
import com.tallatix.android.view.account.TaskActivity;
import com.tallatix.android.view.bookshelf.manager.BookShelfManager;
import com.tallatix.android.view.customControls.TDButton;
import com.tallatix.xiangcunread.R;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

public class DailyTaskFragment extends BaseTaskFragment {
	/**
	 * Created once in initViews and kept; a later initViews call only asks it to redraw.
	 */
	private TaskAdapter adapter;
	private ArrayList<TaskData.Task> tasks;
	/**
	 * Time of the last click accepted by isFastClick, in milliseconds.
	 */
	private long lastClickTime;
	private View loadingView;
	private View loadFailView;
	/**
	 * True from the start of a row collapse until 500 ms after it ends; while it is true, reward
	 * clicks are ignored.
	 */
	private boolean animating=false;

	public int getStateNone() {
		return -1;
	}

	public int getStateEmpty() {
		return 0;
	}

	public int getStateLoaded() {
		return 1;
	}

	/**
	 * Posts a string event on the default EventBus whenever the fragment is created.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().post("event_hide_task_new_icon");
	}


	@Override public View createView() {
		rootView = View.inflate(activity, R.layout.task_growth_listview, null);
		loadFailView = rootView.findViewById(R.id.td_loading_fail_ll);
		loadingView = rootView.findViewById(R.id.td_loading_ll);
		// A tap on the failure view reloads only when the network reports a connection; otherwise
		// it shows a toast and the failure view stays.
		loadFailView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (AppUtils.getNetworkInfo().isConnectToNetwork()) {
					loadTasks();
				} else {
					AppUtils.showToast("网络异常，请检查网络！", false);
				}
			}
		});
		return rootView;
	}

	@Override public CharSequence getTitle() {
		return "每日任务";
	}

	/**
	 * Must run after createView, because it reads rootView. Each call replaces tasks with a new
	 * empty list, and the adapter reads that field on every call.
	 */
	@Override public void initViews() {
		ListView listView = (ListView) rootView.findViewById(R.id.growth_listview);
		tasks = new ArrayList<>();

		initialized = true;
		setEmptyVisible(false);
		if (adapter == null) {
			adapter = new TaskAdapter();
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Clears the animation guard, shows the loading view and requests the current user's tasks. On
	 * success the whole list is replaced. The loading view is hidden in onComplete on success and
	 * in onError on failure, where the failure view is also shown.
	 */
	@Override public void loadTasks() {
		animating = false;

		loadFailView.setVisibility(View.GONE);
		loadingView.setVisibility(View.VISIBLE);

		TaskService service = ApiClient.getInstance().create(TaskService.class);
		service.getUserTasks(UserManager.getInstance().getUserId(), 0)
				.compose(RxSchedulers.<TaskData>io()).subscribe(new ApiSubscriber<TaskData>(activity) {
			@Override protected void onSuccess(TaskData result) {
				tasks.clear();
				tasks.addAll(result.getUserDateTasksList());
				adapter.notifyDataSetChanged();

				dataLoaded = true;
				// 1 is this tab's index. The second argument says whether the first row can be
				// claimed.
				updateTabTip(1, isFirstTaskReady());
			}

			@Override public void onError(Throwable e) {
				super.onError(e);
				loadingView.setVisibility(View.GONE);
				loadFailView.setVisibility(View.VISIBLE);

			}

			@Override public void onComplete() {
				super.onComplete();
				loadingView.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Collapses the row at position and then changes the list. A month-card task is removed; any
	 * other task is moved to the end of the list, which is where claimed tasks collect. The task
	 * is captured before the animation starts, so removal goes by object and not by a position
	 * that may have changed.
	 */
	public void removeTaskWithAnimation(final int position, final View view, final boolean isTaskMonth) {
		final TaskData.Task task = tasks.get(position);
		collapseView(view, new Animation.AnimationListener(){

			@Override public void onAnimationStart(Animation animation) {
				animating = true;
			}

			@Override public void onAnimationEnd(Animation animation) {
				boolean removed = tasks.remove(task);

				// The collapsed view is left GONE and with a shrunken height, so its holder is
				// marked to make getView inflate a new row instead of reusing this one.
				TaskViewHolder holder = (TaskViewHolder) view.getTag();
				holder.needsRefresh = true;

				if(!isTaskMonth && removed){
					tasks.add(task);
				}

				adapter.notifyDataSetChanged();

				// The guard is cleared 500 ms after the collapse ends, so clicks on rows that are
				// still moving into place are ignored.
				loadingView.postDelayed(new Runnable(){
					@Override public void run() {
						animating = false;
					}
				}, 500);

				updateTabTip(1, isFirstTaskReady());
			}

			@Override public void onAnimationRepeat(Animation animation) {

			}

		});
	}

	/**
	 * True only when the list is not empty and its first task has status 0; an empty list gives
	 * false.
	 */
	private boolean isFirstTaskReady() {
		boolean firstTaskReady = false;
		if (tasks.size() > 0) {
			firstTaskReady = tasks.get(0).getTaskStatus() == 0;
		}

		return firstTaskReady;
	}

	/**
	 * Shrinks the view's layout height over 500 ms from its measured height to zero and sets it
	 * GONE on the last frame. For example, with height 120 and interpolatedTime 0.25 the height
	 * becomes 120 - 30 = 90. The optional listener receives the start and end callbacks.
	 */
	private void collapseView(final View view, Animation.AnimationListener listener) {
		final int height = view.getMeasuredHeight();
		Animation animation = new Animation() {
			@Override protected void applyTransformation(float interpolatedTime, Transformation t) {
				if (interpolatedTime == 1) {
					view.setVisibility(View.GONE);
				} else {
					view.getLayoutParams().height = height - (int) (height * interpolatedTime);
					view.requestLayout();
				}
			}

			@Override public boolean willChangeBounds() {
				return false;
			}
		};

		if(listener!=null){
			animation.setAnimationListener(listener);
		}

		animation.setDuration(500);
		view.startAnimation(animation);
	}

	/**
	 * Returns true when less than 500 ms have passed since the last accepted click, and in that
	 * case does not move the stored time. For example, with clicks at 1000, 1300 and 1600 ms, the
	 * one at 1300 is rejected and the one at 1600 (600 ms after 1000) is accepted.
	 */
	public synchronized boolean isFastClick() {
		long time = System.currentTimeMillis();
		if (time - lastClickTime < 500) {
			return true;
		}
		lastClickTime = time;
		return false;
	}

	public class TaskAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return tasks.size();
		}

		@Override
		public Object getItem(int position) {
			return tasks.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * A recycled view is reused unless its holder has needsRefresh set, in which case a new
		 * row is inflated. A null task gets no click listener and is not bound.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(parent.getContext(), R.layout.item_child_task, null);
				convertView.setTag(new TaskViewHolder(convertView));
			} else {
				TaskViewHolder holder = (TaskViewHolder) convertView.getTag();
				if(holder.needsRefresh){
					convertView = LayoutInflater.from(activity).inflate(R.layout.item_child_task, null);
					convertView.setTag(new TaskViewHolder(convertView));
				}
			}

			TaskViewHolder holder = (TaskViewHolder) convertView.getTag();
			final TaskData.Task task = tasks.get(position);
			final View root = convertView;
			
			if (task == null) {
				convertView.setOnClickListener(null);
			}else{
				convertView.setOnClickListener(new View.OnClickListener(){
					@Override public void onClick(View v) {
						try {
							AppDialogUtil.showTaskDesc((TaskActivity)activity,task);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

				// For a status 1 task, some ids are switched to status 0 on the task object
				// itself, so the change lasts until the next load. Id 7 is switched every time;
				// ids 8, 23, 27 and 28 are switched when the date saved under their preference key
				// equals today's compact date. If reading or comparing throws, the task keeps
				// status 1.
				if (task.getTaskStatus() == 1) {
					boolean isShareBookBar = false;
					switch (task.getId()) {
						case 7:
							task.setTaskStatus(0);
							break;
						case 8:
							boolean isShareTask = false;
							try {
								String checkinDate = PrefUtil.getString(PrefUtil.userKey("shareFinish"), "");
								String today = AppUtils.getTodayDateCompact();
								isShareTask = checkinDate.equals(today);
							} catch (Exception e) {
								isShareTask = false;
							}
							if (isShareTask) {
								task.setTaskStatus(0);
							}
							break;
						case 23://浏览书城
							boolean isBookstoreTask = false;
							try {
								String checkinDate = PrefUtil.getString(PrefUtil.userKey("task_open_bookstore "), "");
								String today = AppUtils.getTodayDateCompact();
								isBookstoreTask = checkinDate.equals(today);
							} catch (Exception e) {
								isBookstoreTask = false;
							}
							if (isBookstoreTask) {
								task.setTaskStatus(0);
							}
							break;
						case 27:
							boolean isCheckInTask = false;
							try {
								String checkinDate = PrefUtil.getString(PrefUtil.userKey(PrefUtil.KEY_TASK_CHECK_DATE), "");
								String today = AppUtils.getTodayDateCompact();
								isCheckInTask = checkinDate.equals(today);
							} catch (Exception e) {
								isCheckInTask = false;
							}
							if (isCheckInTask) {
								task.setTaskStatus(0);
							}
							break;
						case 28:
							try {
								String checkinDate = PrefUtil.getString(PrefUtil.userKey("shareFinishBookBar"), "");
								String today = AppUtils.getTodayDateCompact();
								isShareBookBar = checkinDate.equals(today);
							} catch (Exception e) {
								isShareBookBar = false;
							}
							if (isShareBookBar) {
								task.setTaskStatus(0);
							}
							break;
						case 1800://当天阅读满30分钟
							// Minutes are the value under totalForDate divided by 60, but only
							// when totalTimeDate equals today; otherwise they count as 0. For
							// example, 1860 becomes 31 minutes, which is at least 30, so the task
							// becomes status 0.
							int minute = AppUtils.getTodayDateCompact().equals(PrefUtil.getString(PrefUtil.userKey("totalTimeDate"), ""))
									? (int) (PrefUtil.getLong(PrefUtil.userKey("totalForDate"), 0L) / 60L) : 0;
							if (minute >= 30) {
								task.setTaskStatus(0);
							}
							break;

					}
				}

				holder.bind(task, position, root);
			}

			return convertView;
		}
	}

	/**
	 * Holds one row's views, found once per inflated row. The score icon, score text and score
	 * line are hidden as soon as they are found and are not changed again.
	 */
	public class TaskViewHolder {
		ImageView giftIcon;
		TextView viceTitleView;
		TextView nameView;
		TDButton actionButton;
		ImageView tadouIcon;
		TextView tadouText;
		ImageView taquanIcon;
		TextView taquanText;
		ImageView growthIcon;
		TextView growthText;
		ImageView scoreIcon;
		TextView scoreText;
		ProgressBar progressBar;
		View growthLine;
		View scoreLine;
		View taquanLine;


		/**
		 * Set after the row has been collapsed, so the adapter stops reusing this view.
		 */
		public boolean needsRefresh = false;

		public TaskViewHolder(View view) {
			giftIcon = (ImageView) view.findViewById(R.id.iv_task_get);
			viceTitleView = (TextView) view.findViewById(R.id.tv_task_vicetitle);
			nameView = (TextView) view.findViewById(R.id.tv_task_name);
			actionButton = (TDButton) view.findViewById(R.id.bt_task_go);
			tadouIcon = (ImageView) view.findViewById(R.id.task_imageview_tadou);
			tadouText = (TextView) view.findViewById(R.id.task_textview_tadou);
			taquanIcon = (ImageView) view.findViewById(R.id.task_imageview_taquan);
			taquanText = (TextView) view.findViewById(R.id.task_textview_taquan);
			growthIcon = (ImageView) view.findViewById(R.id.task_imageview_growth);
			growthText = (TextView) view.findViewById(R.id.task_textview_growth);
			scoreIcon = (ImageView) view.findViewById(R.id.task_imageview_score);
			scoreText = (TextView) view.findViewById(R.id.task_textview_score);
			scoreIcon.setVisibility(View.GONE);
			scoreText.setVisibility(View.GONE);
			progressBar = (ProgressBar) view.findViewById(R.id.task_progress);
			growthLine = view.findViewById(R.id.task_line_growth);
			scoreLine = view.findViewById(R.id.task_line_score);
			scoreLine.setVisibility(View.GONE);
			taquanLine = view.findViewById(R.id.task_line_taquan);
		}

		/**
		 * Each reward amount is shown as "x" plus the amount only when it is above 0. Status 2
		 * chooses one set of icons and every other status another. The taquan and growth separator
		 * lines are shown only when a tadou amount is shown before them, and the taquan part also
		 * needs a month-card task.
		 */
		public void bind(final TaskData.Task task, final int position, final View root) {
			nameView.setText(task.getTaskName());
			viceTitleView.setText(task.getViceTitle());
			// 塔豆
			if (task.getTadou() > 0) {
				tadouText.setVisibility(View.VISIBLE);
				tadouText.setText("x" + task.getTadou());
				tadouIcon.setVisibility(View.VISIBLE);
				if (task.getTaskStatus()==2) {
					tadouIcon.setImageResource(R.drawable.task_tadou);
				} else {
					tadouIcon.setImageResource(R.drawable.task_tadou_get);
				}
			} else {
				tadouText.setVisibility(View.GONE);
				tadouIcon.setVisibility(View.GONE);
			}

			// 塔券
			if (task.isMonthCardTask() && task.getTaquan() > 0) {
				taquanText.setVisibility(View.VISIBLE);
				taquanText.setText("x" + task.getTaquan());
				taquanIcon.setVisibility(View.VISIBLE);
				if (task.getTaskStatus()==2) {
					taquanIcon.setImageResource(R.drawable.task_taquan); 
				}else{
					taquanIcon.setImageResource(R.drawable.task_taquan_get);
				}
				if (task.getTadou() > 0 ) {
					taquanLine.setVisibility(View.VISIBLE);
				} else {
					taquanLine.setVisibility(View.GONE);
				}
			} else {
				taquanText.setVisibility(View.GONE);
				taquanIcon.setVisibility(View.GONE);
				taquanLine.setVisibility(View.GONE);
			}

			// 成长值
			if (task.getGrowth() > 0) {
				growthText.setVisibility(View.VISIBLE);
				growthText.setText("x" + task.getGrowth());

				growthIcon.setVisibility(View.VISIBLE);
				if (task.getTadou() > 0 ) {
					growthLine.setVisibility(View.VISIBLE);
				} else {
					growthLine.setVisibility(View.GONE);
				}
				if (task.getTaskStatus()==2) {
					growthIcon.setImageResource(R.drawable.task_growth);
				}else{
					growthIcon.setImageResource(R.drawable.task_growth_get);
				}
			} else {
				growthText.setVisibility(View.GONE);
				growthIcon.setVisibility(View.GONE);
				growthLine.setVisibility(View.GONE);
			}

			updateAction(task, position, root);
		}

		/**
		 * Colors the tadou and growth texts, using one color for finished tasks and another
		 * otherwise.
		 */
		private void applyTextColor(boolean taskFinished) {
			int color = taskFinished ? 0xff999999 : 0xff976111;
			tadouText.setTextColor(color);
			growthText.setTextColor(color);
		}

		/**
		 * Sets up the button for the task's status. The listener starts as null and is always set
		 * at the end, so a recycled row loses any listener left over from an earlier task when its
		 * new status gives no action.
		 */
		private void updateAction(final TaskData.Task task, final int position, final View root) {
			actionButton.setVisibility(View.VISIBLE);
			giftIcon.setVisibility(View.GONE);

			View.OnClickListener delegate = null;

			switch (task.getTaskStatus()) {
				case 0:
					actionButton.setText("领取奖励");
					applyTextColor(false);
					actionButton.changeStyleWithType(TDButton.STYLE_3);
					// The click is dropped while a collapse is running or when it comes within 500
					// ms of the last accepted click. The progress flag is stored on the task, so a
					// row that is redrawn while the request runs still shows the progress bar.
					delegate = new View.OnClickListener() {
						@Override public void onClick(View v) {
							if(animating) return;
							if (isFastClick()) {
								return;
							}
							actionButton.setVisibility(View.INVISIBLE);
							progressBar.setVisibility(View.VISIBLE);

							task.setProgress(true);

							TaskService taskService = ApiClient.getInstance().create(TaskService.class);
							taskService.getTaskReward("" + task.getId(), "" + task.getResponseDataType())
									.compose(RxSchedulers.<TaskGet>io())
									.subscribe(new ApiSubscriber<TaskGet>(activity) {
										@Override protected void onSuccess(TaskGet result) {
											task.setProgress(false);
											task.setTaskStatus(2);

											// Re-renders the row now showing the task as finished
											// before the collapse. An off-screen task is moved
											// without the collapse.
											int index = tasks.indexOf(task);
											ListView listView = (ListView) rootView.findViewById(R.id.growth_listview);
											View row = index < 0 ? null : listView.getChildAt(index - listView.getFirstVisiblePosition());
											if (row != null) {
												((TaskViewHolder) row.getTag()).updateAction(task, index, row);
												removeTaskWithAnimation(index, row, task.isMonthCardTask());
											} else if (index >= 0) {
												tasks.remove(index);
												if (!task.isMonthCardTask()) {
													tasks.add(task);
												}
												adapter.notifyDataSetChanged();
												updateTabTip(1, isFirstTaskReady());
											}
											EventBus.getDefault().post("event_update_refresh_pensoncenter");
											EventBus.getDefault().post("event_refresh_book_info_data");
										}

										@Override
										public void onFailure(Throwable throwable, String errorMsg, int code, TaskGet taskGet) {
											super.onFailure(throwable, errorMsg, code, taskGet);
											progressBar.setVisibility(View.GONE);
											actionButton.setVisibility(View.VISIBLE);

											task.setProgress(false);
											switch(code){
												case 103: {
													AppUtils.showCenterToast("领取失败，请稍后重试！", false);
													break;
												}
												case 203:{
													Intent intent = new Intent(activity, LoginTipActivity.class);
													activity.startActivity(intent);
													break;
												}
												default:{
													AppUtils.showToast(DailyTaskFragment.this.getString(R.string.error_reload), false);
												}
											}
										}

										@Override public void onComplete() {
											super.onComplete();
											task.setProgress(false);
										}
									});
						}
					};
					break;
				case 1:
					applyTextColor(false);
					// A status 1 task gets a "go" action only when it has a URL, which opens in
					// the pop-up browser; otherwise the button shows a pending label and has no
					// listener. Ids 6 and 15 then override this choice.
					if (!TextUtils.isEmpty(task.getUrl())) {
						actionButton.setText("去完成");
						actionButton.changeStyleWithType(TDButton.STYLE_1);
						delegate = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								((BaseActivity)activity).openPopBrowser(task.getUrl());
							}
						};
					} else {
						actionButton.setText("待完成");
						actionButton.changeStyleWithType(TDButton.STYLE_1, true);
					}
					if (task.getId() == 6) {
						// Id 6 gets an action only when the bookshelf has a first book. On click
						// the first book is read again, and the confirm dialog opens it only when
						// its callback gets true.
						BookInfo bookInfo = new BookShelfDao().getFirstBook();
						if (bookInfo != null) {
							actionButton.setText("去完成");
							actionButton.changeStyleWithType(TDButton.STYLE_1);
							delegate = new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									final BookInfo bookInfo = new BookShelfDao().getFirstBook();
									if (bookInfo == null) {
										return;
									}
									String content = "您上一本书看的是《" + bookInfo.getBookName() + "》";
									AppDialogUtil.showConfirmDialog(activity, content,"取消", "继续阅读",
											new CallBackInterface() {
												@Override
												public Object callBack(Object result) {
													if (result != null && (boolean) result) {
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
					}else if (task.getId() == 15){
						//签到打开签到页
						actionButton.setText("去完成");
						actionButton.changeStyleWithType(TDButton.STYLE_1);
						delegate = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								ARouter.getInstance().build("/activity/predilection_check_in").withInt("from",0).withTransition(R.anim.anim_popup_down_enter,R.anim.slide_out_left).navigation(activity);
							}
						};
					}
					break;
				// A claimed task hides the button and shows the gift icon, and its listener is
				// cleared.
				case 2:
					applyTextColor(true);
					actionButton.setText("");
					actionButton.setVisibility(View.GONE);
					giftIcon.setVisibility(View.VISIBLE);

					break;
			}

			// The progress flag overrides the status layout while a reward request is running.
			if (task.getProgress()) {
				actionButton.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.VISIBLE);
			} else {
				progressBar.setVisibility(View.GONE);
			}
			actionButton.setOnClickListener(delegate);
		}
	}

}
