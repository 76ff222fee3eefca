/*
 * Decides whether a book's offline directory needs reloading by comparing a stored save time with
 * a six-hour limit, and starts the reload through UserService when it does. refreshDirectory
 * writes the time stamp that fetchDirectory reads, and both run on the io scheduler. Their
 * subscriptions are kept so that dispose can cancel them.
 */
package com.tallatix.android.view.reader.cache;

import android.app.Activity;
import android.content.Context;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

import com.tallatix.android.common.api.UserService;
import com.tallatix.android.common.database.ormlite.dao.CacheTimeDao;
import com.tallatix.android.component.debug.log.Logger;

public class DirectoryCacheLoader {

    /**
     * Six hours in milliseconds: 6 × 60 × 60 × 1000 = 21,600,000.
     */
    private static final long EXPIRE_MILLIS = 6 * 60 * 60 * 1000L;
    private io.reactivex.disposables.Disposable loadDisposable;
    private io.reactivex.disposables.Disposable refreshDisposable;
    private CacheTimeDao cacheStore = new CacheTimeDao();

    public interface DirectoryCallback {
        void onCacheValid();

        void onCacheExpired();
    }

    /**
     * The emitter never emits or completes. The stream exists only to write the save time off the
     * calling thread, so a directory stamped here is reported valid by fetchDirectory for the next
     * six hours.
     */
    public void refreshDirectory(final String bookId) {
        refreshDisposable = Observable.create((ObservableOnSubscribe<Object>) emitter -> cacheStore.saveTime(bookId, "type_book_directory"))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe();
    }

    /**
     * Calls exactly one of the two callbacks, and it runs on an io thread rather than the main
     * thread. Example: a stamp written 2 hours ago gives 7,200,000 < 21,600,000, so onCacheValid
     * runs and the value is filtered out. A missing stamp read as 0 makes the gap exceed the
     * limit, so onCacheExpired runs.
     */
    public void fetchDirectory(final String bookId, final DirectoryCallback callback) {
        loadDisposable = Observable.just(System.currentTimeMillis())
                .filter((Predicate<Long>) currentTime -> {
                    long saveTime = cacheStore.getSaveTime(bookId, "type_book_directory");
                    boolean shouldRequest = currentTime - saveTime >= EXPIRE_MILLIS;
                    Logger.debug("是否请求离线目录？-->" + (currentTime - saveTime >= EXPIRE_MILLIS));
                    if (!shouldRequest) {
                        callback.onCacheValid();
                    }
                    return shouldRequest;
                })
                .doOnNext((Consumer<Long>) currentTime -> callback.onCacheExpired())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe();
    }

    /**
     * context must be an Activity, because it is cast before the load. This loader is passed along
     * to the directory load.
     */
    public void loadDirectoryAsync(final Context context, final String bookId) {
        fetchDirectory(bookId, new DirectoryCallback() {
            @Override
            public void onCacheValid() {

            }

            @Override
            public void onCacheExpired() {
                new UserService().loadBookDirectoryWithAd((Activity) context, false, bookId, true, null, DirectoryCacheLoader.this);
            }
        });
    }

    /**
     * Each subscription is disposed only if it exists and is still live, so calling this before
     * any load or twice is harmless.
     */
    public void dispose() {
        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            loadDisposable.dispose();
        }
        if (refreshDisposable != null && !refreshDisposable.isDisposed()) {
            refreshDisposable.dispose();
        }
    }
}
