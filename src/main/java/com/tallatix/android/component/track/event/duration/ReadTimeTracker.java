/*
 * Times reading in one shared, synchronized instance: start opens a span, pause and stop add the
 * open span to a running total, and record logs that total in whole seconds under the latest read
 * type, then clears it.
 */
package com.tallatix.android.component.track.event.duration;

import com.tallatix.android.component.log.behavior.BehaviorLogger;

/**
 * 阅读时长：阅读页在前台时计时，离开时把累计的秒数记入行为日志
 */
public enum ReadTimeTracker {
    INSTANCE;

    private long startTime;
    private long accumulated;
    private int readType;

    /**
     * @param readType 阅读方式，记录在事件名中
     */
    public synchronized void start(int readType) {
        this.readType = readType;
        // A repeated start keeps the first start time; only readType changes.
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }
    }

    /**
     * 暂停计时
     *
     * @param flush 是否立即记录已累计的时长
     */
    public synchronized void pause(boolean flush) {
        accumulate();
        if (flush) {
            record();
        }
    }

    public synchronized void stop() {
        accumulate();
        record();
    }

    private void accumulate() {
        if (startTime > 0) {
            accumulated += System.currentTimeMillis() - startTime;
            startTime = 0;
        }
    }

    private void record() {
        // Integer division drops the remainder: 2,500 ms logs 2 and resets to 0, losing 500 ms;
        // under 1,000 ms nothing is logged and the total carries over.
        long seconds = accumulated / 1000;
        if (seconds > 0) {
            BehaviorLogger.INSTANCE.appendLog("reader_duration_" + readType + "_" + seconds, true);
            accumulated = 0;
        }
    }
}
