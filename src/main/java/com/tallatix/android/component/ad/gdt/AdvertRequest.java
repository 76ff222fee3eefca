/*
 * Lets one listener follow several tasks. addTask registers this request directly with each task,
 * bypassing attach. release detaches both the attached provider and every task.
 */
package com.tallatix.android.component.ad.gdt;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告请求：登记若干任务，任务完成（notifyChanged）时回调 onChanged，参数为任务结果
 */
public abstract class AdvertRequest extends GdtAdListener {

    private final List<AdvertTask> tasks = new ArrayList<>();

    public void addTask(AdvertTask task) {
        // Skipping duplicates stops one change from being delivered twice.
        if (!tasks.contains(task)) {
            tasks.add(task);
            task.register(this);
        }
    }

    @Override
    public void release() {
        super.release();
        for (AdvertTask task : tasks) {
            task.unregister(this);
        }
        tasks.clear();
    }
}
