/*
 * Holds a weak reference to the main activity so other flows can reach it while it is alive and
 * not finishing, and sets up the file-download library with the application context.
 */
package com.tallatix.android.component.manager;

import android.content.Context;

import com.liulishuo.filedownloader.FileDownloader;
import com.tallatix.android.view.TDMainActivity;

import java.lang.ref.WeakReference;

/**
 * 主界面与需要在启动后初始化的组件
 */
public class AppComponentManager {
    private static final AppComponentManager INSTANCE = new AppComponentManager();

    /**
     * A weak reference, so registering here does not keep the activity in memory after it is
     * destroyed.
     */
    private WeakReference<TDMainActivity> mainActivity;

    private AppComponentManager() {
    }

    public static AppComponentManager getInstance() {
        return INSTANCE;
    }

    /**
     * 主界面创建时登记，供支付等流程结束后刷新
     */
    public void register(TDMainActivity activity) {
        // Replaces any previously registered activity.
        mainActivity = new WeakReference<>(activity);
    }

    public TDMainActivity getMainActivity() {
        TDMainActivity activity = mainActivity != null ? mainActivity.get() : null;
        // Returns null when nothing was registered, the activity has been collected, or it is
        // finishing.
        return activity != null && !activity.isFinishing() ? activity : null;
    }

    /**
     * 在后台初始化文件下载组件（字体、听书插件下载用）
     */
    public void initialize(Context context) {
        // Uses the application context so the downloader does not hold on to any activity.
        FileDownloader.setup(context.getApplicationContext());
    }
}
