/*
 * Groups running RxJava requests under a tag made from a context, so that one screen can dispose
 * of exactly the requests it started. addRequest files a disposable into its tag's set, first
 * dropping disposed ones, and cancelAll takes the whole set out and disposes what is still
 * running. The static map is shared by all callers, and both paths touch it only while holding the
 * class lock.
 */
package com.tallatix.android.network;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import io.reactivex.disposables.Disposable;

/**
 * Keeps the running requests per context, so that a screen can dispose of its own requests when
 * it is destroyed.
 */
public class NetworkRequestManager {
    /**
     * Maps each tag to its disposables. LinkedHashSet keeps insertion order and holds a disposable
     * that is added twice only once.
     */
    private static final Map<String, Set<Disposable>> requests = new HashMap<>();

    /**
     * A null context maps to one shared "global" tag.
     */
    public static String getRequestTag(Context context) {
        if (context == null) {
            return "global";
        }
        // Combines the class name and the identity hash, e.g. an instance with identity hash 255
        // gives "...MainActivity@ff", so two instances of the same screen class get separate
        // groups.
        return context.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(context));
    }

    /**
     * A null request, or one without a disposable, is ignored.
     */
    public static synchronized void addRequest(RequestDisposable request) {
        if (request == null || request.getDisposable() == null) {
            return;
        }
        Set<Disposable> group = requests.get(request.getTag());
        if (group == null) {
            group = new LinkedHashSet<>();
            requests.put(request.getTag(), group);
        }
        // finished requests are dropped on the way
        Iterator<Disposable> iterator = group.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().isDisposed()) {
                iterator.remove();
            }
        }
        group.add(request.getDisposable());
    }

    public static void add(Context context, Disposable disposable) {
        addRequest(new RequestDisposable(getRequestTag(context), disposable));
    }

    public static void cancelAll(Context context) {
        Set<Disposable> group;
        // The set is removed under the lock but disposed after it is released. A later addRequest
        // for the same tag starts a fresh set.
        synchronized (NetworkRequestManager.class) {
            group = requests.remove(getRequestTag(context));
        }
        if (group == null) {
            return;
        }
        for (Disposable disposable : group) {
            if (!disposable.isDisposed()) {
                disposable.dispose();
            }
        }
    }
}
