/*
 * Singleton that holds the font list and links FileDownloader tasks to the list rows that show
 * them. Tasks and row holders are each kept by id. Whichever of registerTask or putHolder runs
 * second sets the holder as the task's tag, so the order of the two calls does not matter.
 * setActivity binds the download service and refreshes the font activity on connect and
 * disconnect, and release removes that listener and drops all tasks and holders. Status and byte
 * counts are read from FileDownloader rather than stored here.
 */
package com.tallatix.android.common.font;

import android.app.Activity;
import android.util.SparseArray;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadConnectListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.tallatix.android.common.database.ormlite.table.SettingFontModel;
import com.tallatix.android.view.reader.BookSettingFontActivity;
import com.tallatix.android.view.reader.view.adapter.FontSettingAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 字体列表及其下载任务。下载任务以 id 对应列表中的行，行的视图记在任务的 tag 上。
 */
public class FontDataManager {
    private static final FontDataManager INSTANCE = new FontDataManager();

    private final List<SettingFontModel> fonts = new ArrayList<>();
    /**
     * Keyed by task id, the same id the row holders use.
     */
    private final SparseArray<BaseDownloadTask> tasks = new SparseArray<>();
    private final SparseArray<FontSettingAdapter.FontViewHolder> holders = new SparseArray<>();
    /**
     * A weak reference, so the singleton does not keep the activity alive.
     */
    private WeakReference<? extends Activity> activityRef;
    private FileDownloadConnectListener connectListener;

    private FontDataManager() {
    }

    public static FontDataManager getInstance() {
        return INSTANCE;
    }

    /**
     * 绑定下载服务，连接状态变化时刷新字体界面
     */
    public void setActivity(WeakReference<? extends Activity> activityRef) {
        this.activityRef = activityRef;
        // When already connected, no listener or bind is needed, but the reference above is still
        // updated.
        if (FileDownloader.getImpl().isServiceConnected()) {
            return;
        }
        // The listener is added only once; later calls made while disconnected only bind again.
        if (connectListener == null) {
            connectListener = new FileDownloadConnectListener() {
                @Override
                public void connected() {
                    refreshActivity();
                }

                @Override
                public void disconnected() {
                    refreshActivity();
                }
            };
            FileDownloader.getImpl().addServiceConnectListener(connectListener);
        }
        FileDownloader.getImpl().bindService();
    }

    private void refreshActivity() {
        Activity activity = activityRef != null ? activityRef.get() : null;
        // Only a BookSettingFontActivity that is still alive is refreshed; any other activity, or
        // a collected one, is skipped.
        if (activity instanceof BookSettingFontActivity && !activity.isFinishing()) {
            ((BookSettingFontActivity) activity).refreshAdapter();
        }
    }

    public void release() {
        if (connectListener != null) {
            FileDownloader.getImpl().removeServiceConnectListener(connectListener);
            connectListener = null;
        }
        activityRef = null;
        holders.clear();
        tasks.clear();
    }

    public void setFontList(List<SettingFontModel> fontList) {
        // The entries are copied, so later changes to the caller's list do not show here, and a
        // null list leaves this one empty.
        fonts.clear();
        if (fontList != null) {
            fonts.addAll(fontList);
        }
    }

    public int getCount() {
        return fonts.size();
    }

    public SettingFontModel getFont(int position) {
        // No range check is made, so the position must be below getCount.
        return fonts.get(position);
    }

    /**
     * 已下载字节数、状态等由下载服务按任务 id 与保存路径给出
     */
    public int getFontState(SettingFontModel model) {
        // The status is looked up with the task id and save path stored in the model.
        return FileDownloader.getImpl().getStatus(model.getTaskId(), model.getPath());
    }

    public boolean isDownloaded(int state) {
        return state == FileDownloadStatus.completed;
    }

    public boolean isReady() {
        return FileDownloader.getImpl().isServiceConnected();
    }

    public long getSoFarBytes(int taskId) {
        return FileDownloader.getImpl().getSoFar(taskId);
    }

    public long getTotalBytes(int taskId) {
        return FileDownloader.getImpl().getTotal(taskId);
    }

    public void registerTask(BaseDownloadTask task) {
        tasks.put(task.getId(), task);
        // Pairs with putHolder: whichever of the two runs second makes the link.
        FontSettingAdapter.FontViewHolder holder = holders.get(task.getId());
        if (holder != null) {
            task.setTag(holder);
        }
    }

    /**
     * 把行视图与下载任务关联，下载回调据此更新该行
     */
    public void putHolder(int id, FontSettingAdapter.FontViewHolder holder) {
        holders.put(id, holder);
        BaseDownloadTask task = tasks.get(id);
        if (task != null) {
            task.setTag(holder);
        }
    }

    public void removeHolder(int id) {
        // Forgets both the holder and the task kept for this id.
        holders.remove(id);
        tasks.remove(id);
    }
}
