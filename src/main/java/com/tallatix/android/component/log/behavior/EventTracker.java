/*
 * Records user behavior events by name. Each name is built from a plain ID, a one-argument format,
 * or an ID plus book and chapter. It is then sent to Umeng analytics when the application object
 * exists, and appended to BehaviorLogger without forcing a save.
 */
package com.tallatix.android.component.log.behavior;

import com.tallatix.android.common.application.ApplicationData;
import com.umeng.analytics.MobclickAgent;

import java.util.Locale;

/**
 * 用户行为事件：上报统计，并写入行为日志（BehaviorLogger）。
 * 每个事件以名称区分；带参数的名称按 String.format 格式化。
 */
public class EventTracker {

    public static void track(String eventId) {
        record(eventId);
    }

    /**
     * 名称含一个 %s，如 "bookdetail_%s" 与书籍 id
     */
    public static void track(String format, String arg) {
        // For example, "bookdetail_%s" with "123" gives "bookdetail_123".
        record(String.format(Locale.US, format, arg));
    }

    /**
     * 带书籍与章节的事件
     */
    public static void track(String eventId, StatisticsParams params) {
        // For example, "read" with book 7 and chapter 12 gives "read_7_12"; null params leave the
        // ID unchanged.
        record(params == null ? eventId : eventId + "_" + params.getBookId() + "_" + params.getChapterId());
    }

    private static void record(String eventId) {
        // Null or empty names are dropped, so they reach neither analytics nor the log.
        if (eventId == null || eventId.length() == 0) {
            return;
        }
        if (ApplicationData.instance != null) {
            // Skipped when there is no application object, but the line is still written to the
            // behavior log below.
            MobclickAgent.onEvent(ApplicationData.instance, eventId);
        }
        BehaviorLogger.INSTANCE.appendLog(eventId, false);
    }
}
