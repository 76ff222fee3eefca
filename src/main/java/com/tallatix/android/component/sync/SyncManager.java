/*
 * Process-wide scheduler that refreshes the advert list from the server. Each sync type gets its
 * own RxJava timer: rescheduling a type disposes its pending timer, and a timer that fires cancels
 * any system sync on the sync account and fetches adverts directly. Fetches are skipped while no
 * user id is known. A preference listener, registered if that holds when the singleton is built,
 * fetches when the "isShowRegisterInfo" key changes.
 */
package com.tallatix.android.component.sync;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.SparseArray;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.api.download.service.SplashAdApi;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.component.debug.log.Logger;
import com.tallatix.android.model.json.result.AdvertResult;
import com.tallatix.android.network.ApiClient;
import com.tallatix.android.network.ApiSubscriber;
import com.tallatix.android.network.RxSchedulers;
import com.tallatix.android.provider.advert.Advert;

import java.util.concurrent.TimeUnit;

public class SyncManager {

    /**
     * Volatile so the double-checked lock in getInstance never hands out a partly built instance.
     */
    private static volatile SyncManager instance;

    /**
     * One pending timer per sync type. Entries are disposed but never removed, so cancelled types
     * stay in the array.
     */
    private SparseArray<Disposable> delayedTasks;

    /**
     * Kept in a field because SharedPreferences holds its listeners weakly; a listener referenced
     * nowhere else could be collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    private SyncManager() {
        delayedTasks = new SparseArray<>(8);

        registerPreferenceListener();
    }

    public static SyncManager getInstance() {
        if (instance == null) {
            synchronized (SyncManager.class) {
                if (instance == null) {
                    instance = new SyncManager();
                }
            }
        }
        return instance;
    }

    public void registerPreferenceListener() {
        if (isUserNotRegistered()) {
            preferenceListener = (sharedPreferences, key) -> onPreferenceChanged(sharedPreferences, key);
            PrefUtil.getPreferences().registerOnSharedPreferenceChangeListener(preferenceListener);
        }
    }

    private void onPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        if (TextUtils.isEmpty(key)) return;

        if (key.equals("isShowRegisterInfo")) {
            syncAdvert();
        }
    }

    private boolean isUserNotRegistered() {
        if (ApplicationData.instance.getUserManager() == null || TextUtils.isEmpty(ApplicationData.instance.getUserManager().getUserId()))
            return true;
        return false;
    }

    public void scheduleAdvertSync(int syncType) {
        cancelTask(delayedTasks.get(syncType));
        // Example: scheduleAdvertSync(1) at 0 ms and again at 3000 ms disposes the first timer, so
        // only one fetch runs, at about 8000 ms. A different type keeps its own timer.
        delayedTasks.put(syncType, Observable.timer(5000L, TimeUnit.MILLISECONDS)
                .doOnNext((Long t) -> syncAdvertDelayed(syncType, t))
                .subscribe());
    }

    private void syncAdvertDelayed(int syncType, Long timestamp) throws Exception {
        Logger.debug("SyncManager#syncAdvertDelay(%d)", syncType);

        // Any system sync still pending or running on the account is cancelled before the direct
        // fetch.
        SyncAccount.cancelSync();

        syncAdvert();
    }

    public void syncAdvert() {
        Logger.debug("SyncManager#syncAdvert");

        // A missing user manager and an empty user id both count as not registered.
        if (isUserNotRegistered()) {
            Logger.warn("SyncManager user is not register, so need get cdn after register success.");
            return;
        }

        ApiClient.getInstance().create(SplashAdApi.class)
                .toObservable()
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new ApiSubscriber<AdvertResult.AdvertList>(ApplicationData.instance) {
                    @Override
                    public void onError(Throwable e) {
                        Logger.debug("SyncManager#syncAdvert error");
                    }

                    @Override
                    protected void onSuccess(AdvertResult.AdvertList advertList) {
                        // A null list leaves the stored adverts untouched.
                        if (advertList != null) {
                            Logger.debug("SyncManager#syncAdvert success");
                            Advert.saveAdvertList(ApplicationData.instance, advertList);
                        }
                    }
                });
    }

    private void cancelTask(Disposable task) {
        if (task != null && !task.isDisposed()) {
            task.dispose();
        }
    }

    public void cancelBySyncType(int syncType) {
        Logger.debug("SyncManager#cancelBySyncType(%d)", syncType);

        Disposable task = delayedTasks.get(syncType);
        cancelTask(task);
    }

    public void cancelAll() {
        Logger.debug("SyncManager#cancelAll");

        int taskCount = delayedTasks.size();
        // Timers that are already disposed are skipped by cancelTask, so a second call disposes
        // nothing new.
        for (int i = 0; i < taskCount; i++) {
            cancelTask(delayedTasks.valueAt(i));
        }
    }
}
