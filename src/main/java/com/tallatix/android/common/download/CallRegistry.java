/*
 * Keeps a process-wide list of Retrofit calls paired with string tags so they can be cancelled one
 * at a time, by tag, or all at once. Calls enter through addCall or addEntry and leave the list
 * only when cancelled. The list is copy-on-write, so the cancel loops walk a snapshot and may
 * remove entries while they iterate.
 */
package com.tallatix.android.common.download;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import retrofit2.Call;

public class CallRegistry {
    /**
     * Declared volatile so that the double-checked lazy initialization in getInstance hands other
     * threads a fully constructed registry.
     */
    private static volatile CallRegistry instance;
    private List<CallEntry> calls;

    private CallRegistry() {
        calls = new CopyOnWriteArrayList<CallEntry>();
    }

    public static CallRegistry getInstance() {
        if (instance == null) {
            synchronized (CallRegistry.class) {
                if (instance == null) {
                    instance = new CallRegistry();
                }
            }
        }
        return instance;
    }

    public void addCall(Call call, String tag) {
        if (call == null) {
            throw new NullPointerException("Can not add a null call.");
        }
        calls.add(new CallEntry(call, tag));
    }

    public void addEntry(CallEntry entry) {
        if (entry.getCall() == null) {
            throw new NullPointerException("Can not add a null value call.");
        }
        calls.add(entry);
    }

    public void cancelEntry(CallEntry entry) {
        if (entry.getCall() == null) {
            throw new NullPointerException("Can not cancel a null call.");
        }
        if (!entry.getCall().isCanceled()) {
            entry.getCall().cancel();
        }
        // Removal matches by reference, since CallEntry does not override equals.
        calls.remove(entry);
    }

    public void cancelByTag(String tag) {
        // Every stored tag must be non-null here, because equals is called on the entry's tag; the
        // argument itself may be null.
        for (CallEntry entry : calls) {
            if (entry.getTag().equals(tag)) {
                cancelEntry(entry);
            }
        }
    }

    public void cancelAll() {
        for (CallEntry entry : calls) {
            cancelEntry(entry);
        }
        // Also drops entries added after the loop took its snapshot, which the loop itself never
        // sees.
        calls.clear();
    }

    private static class CallEntry {
        private Call call;
        private String tag;

        public CallEntry(Call call, String tag) {
            this.call = call;
            this.tag = tag;
        }

        public Call getCall() {
            return call;
        }

        public void setCall(Call call) {
            this.call = call;
        }

        public String getTag() {
            return tag;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }
    }
}
