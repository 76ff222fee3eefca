/*
 * Application subclass that the platform creates before any activity, so its onCreate builds the
 * process-wide objects once and publishes itself in instance. These objects are reached through
 * instance, as RequestTask does for the executor, and shared data sits in the static maps and
 * fields. resetData clears that runtime data, and a lifecycle callback mirrors created and
 * destroyed activities into ActivityStackUtil.
 */
package com.tallatix.android.common.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.alibaba.android.arouter.launcher.ARouter;
import com.tallatix.android.common.callback.FailureCallback;
import com.tallatix.android.common.cdn.HttpDnsManager;
import com.tallatix.android.common.cdn.ServerIpManager;
import com.tallatix.android.common.scheme.SchemeDispatcher;
import com.tallatix.android.common.update.AdConfig;
import com.tallatix.android.common.util.ActivityStackUtil;
import com.tallatix.android.common.util.UserManager;
import com.tallatix.android.component.manager.AppComponentManager;
import com.tallatix.android.model.BookInfo;
import com.tallatix.android.model.CallBackInterface;
import com.tallatix.android.model.UpdateWarnInfo;
import com.tallatix.android.view.TDMainActivity;

import org.geometerplus.fbreader.book.BookCollection;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 应用的 Application，持有全局对象
 */
public class ApplicationData extends Application {

    /**
     * Null until onCreate runs, so anything that uses it, such as RequestTask.start, depends on
     * that order.
     */
    public static ApplicationData instance;

    /**
     * 当天日期，广告行为统计用来判断是否跨天
     */
    public static String currentDay = "";
    /**
     * 阅读器是否全屏
     */
    public static boolean fullScreen = false;
    /**
     * 启动页是否正在启动
     */
    public static boolean startFlag = true;
    /**
     * 服务器下发的待保存数据
     */
    public static byte[] cachedData;

    /**
     * Synchronized wrapper so that threads can share the map; iterating still needs a lock on the
     * map itself.
     */
    private static final Map<String, Object> tempCache = Collections.synchronizedMap(new HashMap<String, Object>());
    /**
     * One shared instance for the whole process, and getUpdateWarnInfo hands out this same object.
     */
    private static final UpdateWarnInfo updateWarnInfo = new UpdateWarnInfo();

    static {
        // The static block runs once when the class loads and replaces both maps of the shared
        // UpdateWarnInfo with synchronized ones.
        updateWarnInfo.isUpdateList = Collections.synchronizedMap(new HashMap<String, Boolean>());
        updateWarnInfo.updateBookInfo = Collections.synchronizedMap(new HashMap<String, BookInfo>());
    }

    /**
     * 打开界面时按回调 key 传递的回调
     */
    public final Map<Long, CallBackInterface> callbackMap = Collections.synchronizedMap(new HashMap<Long, CallBackInterface>());

    /**
     * Created in onCreate and null before it, like the other manager fields below.
     */
    private ExecutorService executor;
    private AdConfig adConfig;
    private BookCollection bookCollection;
    private WeChatPayManager weChatPayManager;
    private QQPayManager qqPayManager;
    private ThirdLoginHelper thirdLoginHelper;
    private WeakReference<FailureCallback> failureCallback;
    private boolean newUserDialogShown;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Four worker threads are shared by all background work, and tasks beyond four wait in the
        // pool's queue.
        executor = Executors.newFixedThreadPool(4);
        adConfig = new AdConfig();
        bookCollection = new BookCollection();
        weChatPayManager = new WeChatPayManager();
        qqPayManager = new QQPayManager();
        thirdLoginHelper = new ThirdLoginHelper();
        // 阅读引擎的全局对象，ReaderApplication.Instance() 由此可得
        new ReaderApplication();
        // A failing router setup is only printed, so the rest of onCreate still runs.
        try {
            ARouter.init(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after the pay, login and reader objects exist.
        UserManager.getInstance().initUser();
        // 记录打开的界面，退出应用时一并关闭
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Added on creation and removed on destruction, so the stack follows activities
                // from creation to destruction.
                ActivityStackUtil.addActivity(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                ActivityStackUtil.removeActivity(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    public static UpdateWarnInfo getUpdateWarnInfo() {
        return updateWarnInfo;
    }

    public static Map<String, Object> getTempCache() {
        return tempCache;
    }

    public UserManager getUserManager() {
        return UserManager.getInstance();
    }

    public AdConfig getAdConfig() {
        return adConfig;
    }

    /**
     * This getter and the next four return the same AdConfig as getAdConfig.
     */
    public AdConfig getAppConfig() {
        return adConfig;
    }

    public AdConfig getAppSettings() {
        return adConfig;
    }

    public AdConfig getSettings() {
        return adConfig;
    }

    public AdConfig getConfig() {
        return adConfig;
    }

    public AdConfig getUserProfile() {
        return adConfig;
    }

    /**
     * 主机对应的服务器IP，以及按IP改写的地址
     */
    public ServerIpManager getHostResolver() {
        // Returns the HttpDnsManager singleton, typed as ServerIpManager.
        return HttpDnsManager.getInstance();
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    /**
     * Same executor as getExecutor.
     */
    public ExecutorService getThreadPool() {
        return executor;
    }

    public BookCollection getBookCollection() {
        return bookCollection;
    }

    public WeChatPayManager getWeChatPayManager() {
        return weChatPayManager;
    }

    /**
     * 正在进行的微信支付
     */
    public WeChatPayManager getPayInfo() {
        // Same object as getWeChatPayManager.
        return weChatPayManager;
    }

    public QQPayManager getQQPayManager() {
        return qqPayManager;
    }

    public ThirdLoginHelper getThirdLoginHelper() {
        return thirdLoginHelper;
    }

    public TDMainActivity getMainActivity() {
        // Fetched from AppComponentManager on each call, not stored here.
        return AppComponentManager.getInstance().getMainActivity();
    }

    public void registerFailureCallback(FailureCallback callback) {
        // Held weakly, so the callback can be collected once nothing else references it.
        failureCallback = new WeakReference<>(callback);
    }

    public boolean isNewUserDialogShown() {
        return newUserDialogShown;
    }

    public boolean isNewUserPrivilegeShown() {
        // Reads the same flag as isNewUserDialogShown.
        return newUserDialogShown;
    }

    public void setNewUserDialogShown(boolean shown) {
        newUserDialogShown = shown;
    }

    /**
     * 交给外部应用打开的链接（如其他应用的 scheme），返回 true 表示已处理
     */
    public boolean handleSpecialUrl(String url) {
        // Returns whatever SchemeDispatcher.dispatch returns.
        return SchemeDispatcher.getInstance().dispatch(url);
    }

    /**
     * 后台初始化：预解析服务器地址
     */
    public void initInBackground() {
        // Goes through getHostResolver, so it refreshes the HttpDnsManager singleton.
        getHostResolver().refreshAllHosts();
    }

    /**
     * 退出或重新开始时清空运行期数据
     */
    public void resetData() {
        // Only the listed runtime data is cleared; currentDay, startFlag, the executor and the
        // other managers keep their state.
        callbackMap.clear();
        tempCache.clear();
        updateWarnInfo.isUpdateList.clear();
        updateWarnInfo.updateBookInfo.clear();
        cachedData = null;
        fullScreen = false;
        newUserDialogShown = false;
        // The same pay manager object is kept and cleared in place rather than replaced.
        weChatPayManager.clear();
    }
}
