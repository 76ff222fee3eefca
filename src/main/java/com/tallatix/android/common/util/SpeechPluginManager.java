/*
 * Checks whether the listen-to-book plugin's seven .jet voice files exist under the voice resource
 * directory. If any is missing, it downloads the plugin archive with FileDownloader and unzips it
 * into the plugin directory. A download starts either silently through downloadOnWifi or through
 * checkAndDownload, which shows a first-use prompt and, on a connection type other than 1, a
 * data-usage prompt. The static showToast flag is set by whichever entry point starts the
 * download, and the download listener reads it later to decide whether progress and result toasts
 * appear. Download details come from the first SpeakerInfo in the database, or from a built-in
 * fallback entry.
 */
package com.tallatix.android.common.util;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.tallatix.android.common.database.SpeakerDao;
import com.tallatix.android.common.download.ApiCallback;
import com.tallatix.android.common.download.SessionDialogHelper;
import com.tallatix.android.common.network.download.api.ReportUsageApi;
import com.tallatix.android.font.AppPaths;
import com.tallatix.android.model.NetworkInfo;
import com.tallatix.android.model.RetrofitResult;
import com.tallatix.android.model.SpeakerInfo;
import com.tallatix.android.model.json.BaseBeen;
import com.tallatix.android.view.dialog.MessageDialog;

import java.util.List;

public class SpeechPluginManager {
    private static SpeechPluginManager instance;
    /**
     * Static, so every download listener reads the current value when its callback runs, not the
     * value at task creation. Silent Wi-Fi downloads clear it and user-started downloads set it.
     */
    private static boolean showToast = false;
    /**
     * Absolute paths of the seven voice files; isPluginReady treats the plugin as installed only
     * when every one of them exists.
     */
    private String commonVoicePath;
    private String xiaofengVoicePath;
    private String xiaoyanVoicePath;
    private String yipingVoicePath;
    private String xiaohouVoicePath;
    private String xiaorongVoicePath;
    private String xiaoqianVoicePath;

    /**
     * Kept once created, and checkAndDownload treats a non-null value as a sign that the first-use
     * prompt was already shown in this process, so it then skips straight to the network check.
     */
    private MessageDialog firstDownloadDialog;
    private MessageDialog dataNetworkDialog;
    private NetworkInfo networkInfo;

    /**
     * Lazily created single instance; all file paths are built once, in the constructor, at first
     * use.
     */
    public static SpeechPluginManager getInstance() {
        if (instance == null) {
            instance = new SpeechPluginManager();
        }
        return instance;
    }

    private SpeechPluginManager() {
        // Each path is the voice resource directory plus a fixed file name, e.g. the directory
        // followed by common.jet.
        commonVoicePath = AppPaths.getVoiceResourceDir() + "common.jet";
        xiaofengVoicePath = AppPaths.getVoiceResourceDir() + "xiaofeng.jet";
        xiaoyanVoicePath = AppPaths.getVoiceResourceDir() + "xiaoyan.jet";
        yipingVoicePath = AppPaths.getVoiceResourceDir() + "yiping.jet";
        xiaohouVoicePath = AppPaths.getVoiceResourceDir() + "xiaohou.jet";
        xiaorongVoicePath = AppPaths.getVoiceResourceDir() + "xiaorong.jet";
        xiaoqianVoicePath = AppPaths.getVoiceResourceDir() + "xiaoqian.jet";
        networkInfo = AppUtils.getNetworkInfo();
    }


    /**
     * Wi-Fi 网络下静默下载听书插件
     */
    public void downloadOnWifi() {
        // Only connection type 1, which this method's doc calls Wi-Fi, starts a download; toasts
        // are turned off and true is passed so the task is also set as Wi-Fi-required.
        if (AppUtils.getNetworkInfo().getType() == 1) {
            showToast = false;
            downloadPlugin(true);
        }
    }

    /**
     * 插件未就绪时提示下载听书插件
     */
    public void checkAndDownload(final Context context) {
        // Does nothing once all voice files exist. Otherwise, if the first-use dialog was created
        // earlier, it goes straight to the network check; if not, it shows the first-use prompt
        // when connected, or a failure toast when there is no connection.
        if (!isPluginReady()) {
            if (firstDownloadDialog != null) {
                showToast = true;
                showDataDownloadDialog(context);
            } else if (AppUtils.getNetworkInfo().isConnectToNetwork()) {
                showFirstDownloadDialog(context);
            } else {
                AppUtils.showToast("插件下载失败，请检查网络", true);
            }
        }
    }

    /**
     * Checks in a fixed order and returns false at the first missing file, so the result is true
     * only when all seven exist.
     */
    private boolean isPluginReady() {
        if (!FileUtil.exists(commonVoicePath)) {
            return false;
        }
        if (!FileUtil.exists(xiaofengVoicePath)) {
            return false;
        }
        if (!FileUtil.exists(xiaoyanVoicePath)) {
            return false;
        }
        if (!FileUtil.exists(yipingVoicePath)) {
            return false;
        }
        if (!FileUtil.exists(xiaohouVoicePath)) {
            return false;
        }
        if (!FileUtil.exists(xiaorongVoicePath)) {
            return false;
        }
        if (!FileUtil.exists(xiaoqianVoicePath)) {
            return false;
        }
        return true;
    }

    /**
     * Reuses the dialog object if it exists, but resets its buttons and message on every call.
     * Continue dismisses the prompt and moves on to the network check, while cancel only dismisses
     * it; the message embeds the size text of the plugin entry that would be downloaded.
     */
    private void showFirstDownloadDialog(final Context context) {
        if (firstDownloadDialog == null) {
            firstDownloadDialog = new MessageDialog(context);
        }
        firstDownloadDialog.setPositiveButton("继续", new OnClickListener() {
            @Override
            public void onClick(View v) {
                firstDownloadDialog.dismiss();
                showDataDownloadDialog(context);
            }
        });
        firstDownloadDialog.setNegativeButton("取消", new OnClickListener() {
            @Override
            public void onClick(View v) {
                firstDownloadDialog.dismiss();
            }
        });

        firstDownloadDialog.setTitle("提示");
        firstDownloadDialog.setMessage((CharSequence) ("首次使用听书功能需下载插件" + getPluginSizeText() + "，是否确定下载？"));
        firstDownloadDialog.show();
    }

    private void showDataDownloadDialog(final Context context) {
        // Reads the network state again instead of using the field cached in the constructor, so
        // the choice reflects the connection at the moment this runs.
        final NetworkInfo info = AppUtils.getNetworkInfo();
        if (info.isConnectToNetwork()) {
            // Type 1 downloads at once with toasts on. Any other connected type first asks for
            // confirmation, and confirming downloads with autoRetry false, so the task is not set
            // as Wi-Fi-required.
            if (info.getType() == 1) {
                // wifi网络直接下载
                showToast = true;
                downloadPlugin(true);
            } else {
                // A new dialog is built each time this branch runs; the field holds only the
                // latest one, for use by its click handlers.
                dataNetworkDialog = new MessageDialog(context);
                dataNetworkDialog.setPositiveButton("继续加载", new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 数据网络需要确认下载
                        dataNetworkDialog.dismiss();
                        showToast = true;
                        downloadPlugin(false);
                    }
                });
                dataNetworkDialog.setNegativeButton("取消", new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dataNetworkDialog.dismiss();
                    }
                });

                dataNetworkDialog.setTitle("提示");
                dataNetworkDialog.setMessage((CharSequence) ("您当前是数据网络，下载插件会消耗" + getPluginSizeText() + "流量，是否继续下载？"));
                dataNetworkDialog.show();
            }
        } else {
            AppUtils.showToast("插件下载失败，请检查网络", true);
        }
    }

    /**
     * autoRetry is passed to setWifiRequired, so true confines the task to Wi-Fi. The speaker list
     * is read before the readiness check, so the database is queried even when nothing is
     * downloaded. The archive is saved as readPlug.zip in the plugin directory under the storage
     * root.
     */
    public void downloadPlugin(final boolean autoRetry) {
        final SpeakerInfo speakerInfo = getSpeakerList().get(0);
        if (!isPluginReady()) {
            FileDownloader.getImpl()
                    .create(speakerInfo.getDownLoadUrl())
                    .setPath(AppUtils.getStorageRoot() + AppPaths.READ_PLUGIN_DIR + "readPlug.zip")
                    .setWifiRequired(autoRetry)
                    .setCallbackProgressTimes(100)
                    .setListener(new FileDownloadListener() {

                        @Override
                        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                            Log.v("FileDownloader", "pending-soFarBytes=" + soFarBytes + " totalBytes=" + totalBytes);
                        }

                        @Override
                        protected void connected(BaseDownloadTask task, String etag, boolean isContinue,
                                                 int soFarBytes, int totalBytes) {
                            Log.v("FileDownloader", "connected-isToast=" + showToast);
                            // showToast is static, so a later entry point that changes it also
                            // changes which toasts this task shows.
                            if (showToast) {
                                AppUtils.showToast("插件加载中...", false);
                            }
                        }

                        @Override
                        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                            Log.v("FileDownloader", "progress-soFarBytes=" + soFarBytes + " totalBytes=" + totalBytes);
                        }

                        @Override
                        protected void blockComplete(BaseDownloadTask task) {
                            Log.v("FileDownloader", "blockComplete");
                        }

                        @Override
                        protected void retry(BaseDownloadTask task, Throwable e, int
                                retryingTimes, int soFarBytes) {
                            Log.v("FileDownloader", "retry");
                        }

                        @Override
                        protected void completed(BaseDownloadTask task) {
                            Log.v("FileDownloader", "completed-isToast=" + showToast);
                            if (showToast) {
                                AppUtils.showToast("听书插件加载成功", false);
                            }
                            // Extracts into the same directory that holds the archive and then
                            // deletes the archive; isPluginReady passes later only if the
                            // extracted files land at the paths built in the constructor.
                            FileUtil.unzip(AppUtils.getStorageRoot() + AppPaths.READ_PLUGIN_DIR + "readPlug.zip", AppUtils.getStorageRoot() + AppPaths.READ_PLUGIN_DIR);
                            FileUtil.deleteFile(AppUtils.getStorageRoot() + AppPaths.READ_PLUGIN_DIR + "readPlug.zip");
                        }

                        @Override
                        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                            Log.v("FileDownloader", "paused");
                        }

                        @Override
                        protected void error(BaseDownloadTask task, Throwable e) {
                            // Only logs and optionally toasts; no new attempt is started here, so
                            // another download needs a new call to downloadPlugin or
                            // checkAndDownload.
                            Log.v("FileDownloader", "error-" + e.getMessage());
                            if (showToast) {
                                AppUtils.showToast("插件加载失败", false);

                            }
                        }

                        @Override
                        protected void warn(BaseDownloadTask task) {
                            Log.v("FileDownloader", "warn");
                            if (showToast) {
                                AppUtils.showToast("插件加载中...", false);

                            }
                        }
                    }).start();
        }

    }

    public void reportUsage() {
        // Sends the usage report only when the plugin is installed; both callbacks are empty, so
        // the outcome of the request is ignored.
        if (isPluginReady()) {
            new SessionDialogHelper().buildRequest((BaseBeen) null)
                    .create(ReportUsageApi.class)
                    .report()
                    .enqueue(new ApiCallback<Object>() {
                        @Override
                        public void onSuccess(RetrofitResult<Object> data) {

                        }

                        @Override
                        public void onError(Throwable cause, retrofit2.Response<RetrofitResult<Object>> response) {

                        }
                    });
        }
    }

    private List<SpeakerInfo> getSpeakerList() {
        List<SpeakerInfo> speakerList = new SpeakerDao().queryAll();
        // For an empty list it adds a single built-in entry with id 1, the size value 17530880 and
        // a URL under the media address. The entry is added only to the returned list, and nothing
        // here writes it back to the database.
        if (speakerList.size() == 0 || speakerList == null) {
            SpeakerInfo info = new SpeakerInfo();
            info.setID("1");
            info.setName("听书插件");
            info.setSize(17530880L);
            info.setDownLoadUrl(AppUtils.getMediaAddressOrDefault() + "read_plugin/readPlugXunfeiNew.zip");
            speakerList.add(info);
        }
        return speakerList;
    }

    private String getPluginSizeText() {
        // Uses the same first entry that downloadPlugin downloads, so the size shown in the
        // prompts matches the file that is fetched.
        SpeakerInfo speakerInfo = getSpeakerList().get(0);
        return FileUtil.formatFileSize(speakerInfo.getSize());
    }
}
