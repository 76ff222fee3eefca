/*
 * Shows and drives one status-bar notification per download URL: a custom progress layout with
 * pause and resume buttons, and a separate error layout that can be tapped to retry.
 * NotificationCache creates the instances, keyed by task URL, and hands out their ids. Each
 * instance registers its own broadcast receiver for an action suffixed with its id, so button taps
 * come back only to that instance. The download code calls updateProgress, pauseDownload and
 * showErrorNotification, while the receiver turns button broadcasts into pause, restart or
 * listener callbacks. release must be called to cancel the notification, unregister the receiver
 * and drop the cache entry.
 */
package com.tallatix.android.common.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.model.CallBackInterface;
import com.tallatix.android.service.DownloadFileServer;
import com.tallatix.android.view.customControls.TransparentActivity;
import com.tallatix.xiangcunread.R;

import java.text.DecimalFormat;
import java.util.HashMap;

/**
 * 通知栏下载管理
 */
public class DownloadNotification
{

	/**
	 * This default is always overwritten by the constructor, which assigns the title passed from
	 * getOrCreate.
	 */
	private String title = AppUtils.getStringRes(R.string.app_name);
	private String errorMessage = "下载失败,点击重新下载!";
	private NotificationManager notificationManager;
	private Notification notification;
	private BroadcastReceiver receiver;
	private CallBackInterface callBack;
	private DownloadFileServer.DownloadDecisionListener listener;
	/**
	 * Last sizes stored by updateProgress; showNotification reuses them so a rebuilt notification,
	 * for example after a pause, still shows the megabyte text reached so far.
	 */
	private long downloadedBytes;
	private long totalBytes;
	/**
	 * Time in ms of the last redraw in updateProgress; starting at 0 lets the first call through
	 * the one-second throttle.
	 */
	private long lastUpdateTime;
	private String url = "";
	private int notifyId;
	private boolean darkTheme;

	/**
	 * The real broadcast action is this prefix with notifyId appended, so the buttons of several
	 * downloads never reach each other's receivers.
	 */
	public static final String ACTION_CONTROL_NOTIFICATION = "action.contrlnotif";
	public static final String EXTRA_BUTTON_ID = "intent_button_id";
	/**
	 * The offsets keep the four button ids distinct: pause is resume+1, error is resume+2 and
	 * cancel is resume+3.
	 */
	public static final int BUTTON_RESUME_ID = 0x3e9;
	public static final int BUTTON_PAUSE_ID = BUTTON_RESUME_ID + 1;
	public static final int BUTTON_CANCEL_ID = BUTTON_PAUSE_ID + 2;
	private static final int BUTTON_ERROR_ID = BUTTON_CANCEL_ID - 1;

	/**
	 * Distinct request codes are needed because the pause and resume intents differ only in
	 * extras. PendingIntent treats such intents as the same, so with a single code
	 * FLAG_UPDATE_CURRENT would make both buttons send whichever extra was written last.
	 */
	private static final int REQUEST_CODE_PAUSE = 1;
	private static final int REQUEST_CODE_RESUME = 2;
	private static final int REQUEST_CODE_ERROR = 3;

	public static final String CHANNEL_ID = "notifi_channel_id_1001";
	private DownloadTask task;

	private DownloadNotification(int notifyId, String title, DownloadTask task, boolean darkTheme)
	{
		this.notifyId = notifyId;
		this.title = title;
		url = task.getUrl();
		this.task = task;
		this.darkTheme = darkTheme;
		// Handles the button broadcasts for this notification. Because no handler is given at
		// registration, it is delivered on the main thread, and it stays registered until release.
		receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if ((ACTION_CONTROL_NOTIFICATION + notifyId).equals(intent.getAction()))
				{
					switch (intent.getIntExtra(EXTRA_BUTTON_ID, -1))
					{
						case BUTTON_PAUSE_ID:
						{
							pauseDownload();
							break;
						}
						case BUTTON_RESUME_ID:
						{
							// With a listener set, resume is handed off in a bundle that uses the
							// same keys as the content intent, and no download is restarted here.
							// Without one, the notification is rebuilt in the downloading state
							// and the task is submitted again.
							if (listener != null)
							{
								Bundle bundle = new Bundle();
								bundle.putString("file_url_extra", url);
								bundle.putInt("notify_id_extra", notifyId);
								bundle.putInt("dialog_type_extra", 104857603);
								listener.onResumeRequested(bundle);
							} else
							{
								notificationManager.cancel(notifyId);
								showNotification(true);
								RetrofitLoadHelper.getInstance().download(task);
							}
							break;
						}

						case BUTTON_CANCEL_ID:
						{
							notificationManager.cancel(notifyId);
							showNotification(true);
							RetrofitLoadHelper.getInstance().download(task);
							break;
						}
						// An error tap first removes the error notification, then tells the
						// optional callback (passing null) and the listener that a new start is
						// wanted.
						case BUTTON_ERROR_ID:
							notificationManager.cancel(notifyId);
							if (callBack != null)
							{
								callBack.callBack(null);
							}
							if (listener != null)
							{
								listener.onStartRequested();
							}
							break;
					}
				}
			}
		};
		// Registered on the application context so the receiver outlives any activity; only
		// release unregisters it.
		ApplicationData.instance.registerReceiver(receiver, new IntentFilter(ACTION_CONTROL_NOTIFICATION + notifyId));
		notificationManager = (NotificationManager) ApplicationData.instance
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public void setCallBack(CallBackInterface callBack)
	{
		this.callBack = callBack;
	}

	public void setListener(DownloadFileServer.DownloadDecisionListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Builds a fresh notification each time and posts it under notifyId, replacing the one shown.
	 * isDownloading chooses between showing the pause button with the progress bar, or the resume
	 * button alone.
	 */
	private void showNotification(boolean isDownloading)
	{
		DecimalFormat df = new DecimalFormat("######0.0");
		Notification.Builder builder = new Notification.Builder(ApplicationData.instance);
		// API 26 and up requires a channel. Creating one with an existing id again only updates
		// it, so doing this on every rebuild is harmless, and the null sound keeps frequent
		// reposts quiet.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{ // Android 8.0以上需要通道
			NotificationChannel channel =
					new NotificationChannel(CHANNEL_ID, ApplicationData.instance.getString(R.string.app_name),
							NotificationManager.IMPORTANCE_DEFAULT);
			channel.setDescription(ApplicationData.instance.getString(R.string.app_name));
			channel.setSound(null, null);
			notificationManager.createNotificationChannel(channel);
			builder.setChannelId(CHANNEL_ID);
		}
		notification =
				builder.setSmallIcon(R.drawable.bg_ic_small)
						.setContentTitle("下载" + title)
						.setWhen(System.currentTimeMillis())
						.build();
		// FLAG_NO_CLEAR keeps a running or paused download from being removed by clear-all.
		notification.flags = Notification.FLAG_NO_CLEAR;
		notification.contentView =
				new RemoteViews(ApplicationData.instance.getPackageName(),
						darkTheme ? R.layout.notification_download_dark_layout : R.layout.notification_download_layout);
		// The bar starts at 0 of 100 on every rebuild; updateProgress switches it to a scale of
		// 1000 at its next redraw.
		notification.contentView.setProgressBar(R.id.notification_download_layout_pb, 100, 0, false);
		// Sizes are shown in megabytes with one decimal: 5242880 of 10485760 bytes reads
		// 5.0M/10.0M.
		notification.contentView.setTextViewText(R.id.notification_download_layout_tv, df.format((float) downloadedBytes
				/ 1024 / 1024) + "M" + "/" + df.format((float) totalBytes / 1024 / 1024) + "M");
		notification.contentView.setTextViewText(R.id.tv_tilte, title);
		notification.contentView.setViewVisibility(R.id.btn_notification_download_pause,
				isDownloading ? View.VISIBLE : View.GONE);
		notification.contentView.setViewVisibility(R.id.btn_notification_download_resume,
				isDownloading ? View.GONE : View.VISIBLE);
		notification.contentView
				.setViewVisibility(R.id.notification_download_layout_pb,
						isDownloading ? View.VISIBLE : View.GONE);

		Intent intent = new Intent(ACTION_CONTROL_NOTIFICATION + notifyId);
		intent.putExtra(EXTRA_BUTTON_ID, BUTTON_RESUME_ID);
		notification.contentView.setOnClickPendingIntent(R.id.btn_notification_download_resume,
				PendingIntent.getBroadcast(ApplicationData.instance, REQUEST_CODE_RESUME, intent, PendingIntent.FLAG_UPDATE_CURRENT));

		intent = new Intent(ACTION_CONTROL_NOTIFICATION + notifyId);
		intent.putExtra(EXTRA_BUTTON_ID, BUTTON_PAUSE_ID);
		notification.contentView.setOnClickPendingIntent(R.id.btn_notification_download_pause,
				PendingIntent.getBroadcast(ApplicationData.instance, REQUEST_CODE_PAUSE, intent, PendingIntent.FLAG_UPDATE_CURRENT));

		// Tapping the body opens TransparentActivity with the URL, id, file name and a dialog
		// type. Using notifyId as the request code keeps the content intents of different
		// downloads from overwriting each other's extras.
		intent = new Intent(ApplicationData.instance, TransparentActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		Bundle bundle = new Bundle();
		bundle.putString("file_url_extra", url);
		bundle.putInt("notify_id_extra", notifyId);
		bundle.putString("file_name_extra", task.getFileName());
		bundle.putInt("dialog_type_extra", 104857601);
		intent.putExtras(bundle);
		notification.contentIntent =
				PendingIntent.getActivity(ApplicationData.instance, notifyId, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
		notificationManager.notify(notifyId, notification);
	}

	/**
	 * 更新下载进度
	 */
	void updateProgress(long downloadedBytes, long totalBytes)
	{
		// Creates the notification lazily, in the downloading state, on the first progress report.
		if (notification == null)
		{
			showNotification(true);
		}
		// Redraws at most once a second. Throttled calls return before the sizes are stored, so a
		// rebuild shows the last redrawn values.
		if (System.currentTimeMillis() - lastUpdateTime < 1000)
			return;
		DecimalFormat df = new DecimalFormat("######0.0");
		lastUpdateTime = System.currentTimeMillis();
		// Progress is in thousandths, and the multiplication happens before the division so long
		// arithmetic keeps precision: 2500000 of 10000000 bytes gives 250.
		notification.contentView.setProgressBar(R.id.notification_download_layout_pb, 1000,
				(int) (downloadedBytes * 1000 / totalBytes), false);
		notification.contentView.setTextViewText(R.id.notification_download_layout_tv, df
				.format((float) downloadedBytes / 1024 / 1024)
				+ "M" + "/" + df.format((float) totalBytes / 1024 / 1024) + "M");
		notificationManager.notify(notifyId, notification);
		this.downloadedBytes = downloadedBytes;
		this.totalBytes = totalBytes;
		notification.contentView.setViewVisibility(R.id.btn_notification_download_pause, View.VISIBLE);
		notification.contentView.setViewVisibility(R.id.btn_notification_download_resume, View.GONE);
		notification.contentView.setViewVisibility(R.id.notification_download_layout_pb, View.VISIBLE);
	}

	/**
	 * 暂停下载
	 */
	void pauseDownload()
	{
		// Reposts the notification with the resume button, then stops the task's request through
		// RetrofitLoadHelper. The same task object is kept so resume can submit it again.
		notificationManager.cancel(notifyId);
		showNotification(false);
		RetrofitLoadHelper.getInstance().cancelTask(task);
	}

	void showErrorNotification()
	{
		// Built as a local notification under the same id, so the error layout replaces the
		// progress one on screen while the notification field still holds the progress
		// notification. Auto-cancel lets a tap dismiss it, and the default sound is enabled.
		Notification notification = new Notification(R.drawable.bg_ic_small, errorMessage, System.currentTimeMillis());
		notification.contentView =
				new RemoteViews(ApplicationData.instance.getPackageName(), darkTheme ? R.layout.notification_download_dark_error
						: R.layout.notification_download_error);
		Intent intent = new Intent(ACTION_CONTROL_NOTIFICATION + notifyId);
		intent.putExtra(EXTRA_BUTTON_ID, BUTTON_ERROR_ID);
		notification.contentView.setOnClickPendingIntent(R.id.update_download_linearlayout,
				PendingIntent.getBroadcast(ApplicationData.instance, REQUEST_CODE_ERROR, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		notification.contentView.setTextViewText(R.id.tv_title, title);
		notification.contentView.setTextViewText(R.id.tv_msg, errorMessage);
		notification.defaults = Notification.DEFAULT_SOUND;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notificationManager.notify(notifyId, notification);
	}

	public void showDownloadingState()
	{
		// Only edits the stored RemoteViews and posts nothing, so the change appears on the next
		// notify from updateProgress or a rebuild.
		if (notification != null)
		{
			notification.contentView.setViewVisibility(R.id.btn_notification_download_pause, View.VISIBLE);
			notification.contentView.setViewVisibility(R.id.btn_notification_download_resume, View.GONE);
			notification.contentView.setViewVisibility(R.id.notification_download_layout_pb, View.VISIBLE);
		}
	}

	/**
	 * After this, the receiver no longer gets button taps, and the next getOrCreate for the URL
	 * builds a new notification.
	 */
	public void release()
	{
		notificationManager.cancel(notifyId);
		ApplicationData.instance.unregisterReceiver(receiver);
		NotificationCache.INSTANCE.notificationMap.remove(url);
	}

	/**
	 * Process-wide registry from task URL to notification, so repeated requests for one URL share
	 * a single notification and receiver.
	 */
	public static class NotificationCache
	{

		private static NotificationCache INSTANCE = new NotificationCache();

		private NotificationCache()
		{
		}

		private HashMap<String, DownloadNotification> notificationMap = new HashMap<>();

		/**
		 * Automatic ids start at 100 and only increase, so released ids are not reused.
		 */
		private int nextNotifyId = 100;

		public DownloadNotification getOrCreate(Context context, DownloadTask task)
		{
			return getOrCreate(context, task, null);
		}

		public DownloadNotification getOrCreate(Context context, DownloadTask task, String title)
		{
			return getOrCreate(context, task, title, -1);
		}

		/**
		 * A notifyId of -1 asks for the next automatic id, and an empty title falls back to the
		 * last URL path segment. An existing entry is returned as is, ignoring the title and id
		 * passed now.
		 */
		public DownloadNotification getOrCreate(Context context, DownloadTask task, String title, int notifyId)
		{
			if (notificationMap.containsKey(task.getUrl()))
			{
				if (notificationMap.get(task.getUrl()) != null)
					return notificationMap.get(task.getUrl());
				else
					notificationMap.remove(task.getUrl());
			}
			// The theme is decided once per notification, from the system title colour.
			boolean darkTheme = NotificationColorHelper.isDarkBackground(context);
			// create if not exist
			if (notifyId == -1)
			{
				notifyId = nextNotifyId++;
			}
			if (TextUtils.isEmpty(title))
			{
				// A URL whose path ends in /files/book.apk gives the title book.apk. With no
				// slash, lastIndexOf returns -1 and the whole URL is used.
				title = task.getUrl().substring(task.getUrl().lastIndexOf("/") + 1);
			}
			DownloadNotification notification =
					new DownloadNotification(notifyId, title, task, darkTheme);
			notificationMap.put(task.getUrl(), notification);
			return notification;
		}

		public static NotificationCache getInstance()
		{
			return INSTANCE;
		}
	}
}
