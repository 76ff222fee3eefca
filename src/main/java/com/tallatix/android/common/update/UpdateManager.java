/*
 * Drives the app-update flow: it shows an update prompt, downloads the new package, reports
 * progress and failures, and offers installation. A forced update starts the download from a
 * progress dialog, while an optional one queues a background task without any dialog. Both paths
 * send a DownloadTask to AppEventBus with the shared downloadCallback, which later drives the
 * progress bar, the retry dialog and the busy-flag reset. The static downloading flag is shared by
 * every UpdateManager and blocks a second download while one is running. In every forced-mode
 * dialog, closing or pressing back calls AppDialogUtil.resetApplicationData instead of dismissing.
 */
package com.tallatix.android.common.update;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;

import com.ta.utdid2.android.utils.StringUtils;
import com.tallatix.android.common.api.UserService;
import com.tallatix.android.common.download.DownloadTask;
import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.event.AppEventBus;
import com.tallatix.android.common.aidl.DownloadCallback;
import com.tallatix.android.common.util.AppDialogUtil;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.model.CallBackInterface;
import com.tallatix.android.model.UpdateInfo;
import com.tallatix.android.view.TDMainActivity;
import com.tallatix.android.view.dialog.UpdateDialog;
import com.tallatix.xiangcunread.R;

public class UpdateManager {

    /**
     * Action codes that downloadCallback.onAction compares against. Any other value is ignored
     * there.
     */
    public static final int ACTION_RESET = 4128;// 0x1020

    public static final int ACTION_EXIT = 4144;// 0x1030
    public static final int ACTION_RETRY = 4160;
    public static final int ACTION_UNREGISTER = 4176;

    private UpdateInfo updateInfo;
    private UpdateDialog progressDialog;
    private Activity activity;

    /**
     * Static, so it is shared by all instances. It is set when a download starts and cleared by
     * resetDownloading, by ACTION_RESET, or by the retry button.
     */
    private static boolean downloading = false;

    public static boolean isDownloading() {
        return downloading;
    }

    /**
     * Clears the busy flag from outside, so that a later startDownload or startForceUpdate call is
     * no longer ignored.
     */
    public static void resetDownloading() {
        downloading = false;
    }

    /**
     * Builds the first prompt. The title fills menu_update_fmt with the update version, and the
     * body is the release notes. Forced mode is read once and captured by every listener below.
     */
    public void showUpdateDialog(final Activity activity, final UpdateInfo updateInfo) {
        final boolean forceUpdate = updateInfo.isForceUpdate();

        final UpdateDialog dialog = new UpdateDialog(activity, forceUpdate);
        dialog.setTitle(String.format(activity.getString(R.string.menu_update_fmt), updateInfo.getUpdateVersion()));

        String info = updateInfo.getUpdateInfo();

        dialog.setMessage(info);
        // Cancels the prompt first. A forced update then switches to the progress dialog; an
        // optional one is queued silently.
        dialog.setPositiveButton(R.string.menu_update_now, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();

                if (forceUpdate) {
                    startForceUpdate(activity, updateInfo);
                } else {
                    startDownload(activity, updateInfo);
                }
            }
        });

        dialog.setOnCloseClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (forceUpdate) {
                    AppDialogUtil.resetApplicationData(activity);
                } else {
                    dialog.cancel();
                }
            }
        });

        // Returns true for every key, so the dialog's default back handling never runs. Back is
        // handled here, the same way as the close button.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (forceUpdate) {
                        AppDialogUtil.resetApplicationData(activity);
                    } else {
                        dialogInterface.cancel();
                    }
                }
                return true;
            }
        });

        // Lets the main screen show other popups again once this prompt is gone, however it was
        // closed.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                TDMainActivity.mainPopupAllowed = true;
            }
        });
        dialog.show();
    }

    /**
     * Offers to install the downloaded package at the given file path. The message is the install
     * text, filled with the app name, then a newline, then the release notes.
     */
    public void showInstallDialog(final Activity activity, UpdateInfo info, final String file) {
        final boolean forceUpdate = info.isForceUpdate();
        final UpdateDialog dialog = new UpdateDialog(activity, forceUpdate);
        dialog.setTitle(activity.getString(R.string.menu_update_install));
        dialog.setMessage(AppUtils.getFormattedString(R.string.menu_update_install_msg,
                AppUtils.getStringRes(R.string.app_name)) + "\n" + info.getUpdateInfo());
        dialog.setPositiveButton("立即安装", new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                EventTracker.track("installupdate_installnow");

                // The dialog is not cancelled here, so it stays open while the installer is
                // launched.
                AppUtils.installApk(activity, file);
            }
        });
        dialog.setOnCloseClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.track("installupdate_noinstall");

                if (forceUpdate) {
                    AppDialogUtil.resetApplicationData(activity);
                } else {
                    dialog.cancel();
                }
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (forceUpdate) {
                        AppDialogUtil.resetApplicationData(activity);
                    } else {
                        dialogInterface.cancel();
                    }
                }
                return true;
            }
        });
        dialog.show();
        // This dismiss listener is attached after show(). It clears the main popup block just like
        // the update prompt does.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                TDMainActivity.mainPopupAllowed = true;
            }
        });
    }

    /**
     * Background download for an optional update. It returns at once if any download is already
     * flagged, so repeated taps queue only one task. The activity and updateInfo are kept for the
     * callback's later UI work.
     */
    private void startDownload(Activity activity, UpdateInfo updateInfo) {
        if (downloading) {
            return;
        }
        this.activity = activity;
        downloading = true;
        this.updateInfo = updateInfo;
        DownloadTask task = new DownloadTask();
        task.setUrl(UpdateInfo.getSrc());
        task.setTag(activity.getResources().getString(R.string.app_name));
        task.setMd5(UpdateInfo.getMD5());
        // Range support follows the forced flag. The shown code calls this method only for
        // optional updates, so the value is false here.
        task.setAcceptRanges(updateInfo.isForceUpdate());
        task.setPriority(1);
        AppEventBus.getInstance().addTask(task, downloadCallback);
    }

    /**
     * Forced path. It sets the busy flag, records the activity and info that downloadUpdate and
     * the callback read, and then shows the progress dialog. It is also reached again from the
     * retry button.
     */
    private void startForceUpdate(final Activity activity, final UpdateInfo updateInfo) {
        if (downloading) {
            return;
        }
        downloading = true;
        this.updateInfo = updateInfo;
        final String src = UpdateInfo.getSrc();
        this.activity = activity;
        // The progress dialog is built once per UpdateManager and reused on each retry. Its
        // listeners keep the activity from the first call.
        if (progressDialog == null) {
            progressDialog = new UpdateDialog(activity, true);
            progressDialog.setTitle(R.string.menu_update);
            progressDialog.setMessage("正在升级...");
            progressDialog.setProgressVisible(true);
            progressDialog.setButtonsVisible(false);
            progressDialog.setOnCloseClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppDialogUtil.resetApplicationData(activity);
                }
            });

            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        AppDialogUtil.resetApplicationData(activity);
                    }
                    return true;
                }
            });
        }

        if (src != null && src.length() > 0) {
            // With a usable source URL, the download is queued straight away.
            downloadUpdate();
        } else {
            // No download address yet: fetch the update info again before downloading
            downloading = false;
            // The flag stays cleared while the info request is in progress. It is set again only
            // when a fresh URL arrives. A null result or an empty URL leads to the retry dialog
            // instead.
            new UserService().requestUpdateInfo(activity, new CallBackInterface() {
                @Override
                public Object callBack(Object object) {
                    if (object != null) {
                        final UpdateInfo info = (UpdateInfo) object;
                        UpdateManager.this.updateInfo = info;
                        if (UpdateInfo.getSrc() != null && UpdateInfo.getSrc().length() > 0) {
                            downloading = true;
                            downloadUpdate();
                        }else {
                            showRetryDialog(activity, UpdateManager.this.updateInfo);
                        }
                    }else {
                        showRetryDialog(activity, UpdateManager.this.updateInfo);
                    }
                    return null;
                }
            });
        }

        // The progress dialog is shown on both branches, including while the info is being fetched
        // again.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

    }

    /**
     * Requires the activity and updateInfo fields to be set, which startForceUpdate does
     * beforehand. Unlike startDownload, it sets no priority.
     */
    private void downloadUpdate() {
        DownloadTask task = new DownloadTask();
        task.setUrl(UpdateInfo.getSrc());
        task.setTag(activity.getResources().getString(R.string.app_name));
        task.setMd5(UpdateInfo.getMD5());
        task.setAcceptRanges(updateInfo.isForceUpdate());
        AppEventBus.getInstance().addTask(task, downloadCallback);
    }

    /**
     * Replaces the progress dialog with a forced-style failure dialog. That dialog offers only a
     * retry, or a reset through close or back.
     */
    private void showRetryDialog(final Activity activity, final UpdateInfo info) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
        final UpdateDialog dialog = new UpdateDialog(activity, true);
        dialog.setTitle(R.string.menu_update);
        dialog.setMessage("升级失败,请重试！");
        // Starts the fresh dialog's bar at 0, so it shows no progress from an earlier attempt.
        dialog.getProgressBar().setProgress(0);
        dialog.setPositiveButton(R.string.retry, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                // The flag must be cleared before startForceUpdate runs, because it returns
                // immediately while the flag is set.
                downloading = false;
                startForceUpdate(activity, info);
            }
        });
        dialog.setOnCloseClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppDialogUtil.resetApplicationData(activity);
            }
        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    AppDialogUtil.resetApplicationData(activity);
                }
                return true;
            }
        });
        dialog.show();
    }

    /**
     * Time in milliseconds of the last applied progress update. Because it starts at 0, the first
     * update is always applied.
     */
    private long lastProgressTime = 0L;
    /**
     * Receives download events through an AIDL stub. Its methods can run off the UI thread, which
     * is why the UI work is posted with runOnUiThread.
     */
    private DownloadCallback downloadCallback = new DownloadCallback.Stub() {
        @Override
        public void onAction(int action) throws RemoteException {
            if (action == ACTION_EXIT) {
                AppDialogUtil.resetApplicationData(activity);
            } else if (action == ACTION_RETRY) {
                // Removes the notification whose id is the StringUtils hash of the source URL,
                // then shows the retry dialog on the UI thread.
                NotificationManager notiManager = (NotificationManager) ApplicationData.instance
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                notiManager.cancel(StringUtils.hashCode(UpdateInfo.getSrc()));
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showRetryDialog(activity, updateInfo);
                    }
                });
            } else if (action == ACTION_RESET) {
                // Only clears the busy flag. No dialog is changed here.
                downloading = false;
            } else if (action == ACTION_UNREGISTER) {
                // Detaches this callback from the event bus. After that it receives nothing more
                // until it is passed to addTask again.
                AppEventBus.getInstance().removeCallback(downloadCallback);
            }
        }

        // Applies progress only while the forced-update dialog is visible. Optional downloads have
        // no dialog, so their progress is ignored here.
        @Override
        public void onProgress(final int progress) throws RemoteException {
            if (progressDialog != null && progressDialog.isShowing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Update the progress bar at most once per second
                        if ((System.currentTimeMillis() - lastProgressTime) >= 1000L) {
                            // Example of the throttle: an update at 5000 ms is applied, and one at
                            // 5400 ms is dropped rather than deferred. The next update at 6000 ms
                            // or later is applied.
                            lastProgressTime = System.currentTimeMillis();
                            if (progressDialog != null) {
                                progressDialog.getProgressBar().setProgress(progress);
                            }
                        }
                    }
                });
            }
        }
    };

}
