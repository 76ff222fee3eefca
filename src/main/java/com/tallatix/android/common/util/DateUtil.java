/*
 * Compares times by calendar day and by Monday-based week, using Calendar in the default time
 * zone. Both comparisons reduce each time to midnight through startOfDay.
 */
package com.tallatix.android.common.util;

import java.util.Calendar;

/**
 * 日期比较
 */
public class DateUtil {
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * 两个时间相隔的自然日数，例如今天 23:59 与明天 00:01 相隔 1 天
     */
    public static long getDaysBetween(long start, long end) {
        // Rounding absorbs days that are not exactly 24 hours long, such as 23 or 25 hours. The
        // result is negative when end falls on an earlier day than start.
        return Math.round((startOfDay(end) - startOfDay(start)) / (double) DAY_MILLIS);
    }

    public static long getDaysFromNow(long time) {
        return getDaysBetween(time, System.currentTimeMillis());
    }

    public static boolean isSameDay(long time1, long time2) {
        return startOfDay(time1) == startOfDay(time2);
    }

    /**
     * 是否在同一周（周一为一周的第一天）
     */
    public static boolean isSameWeek(long time1, long time2) {
        return startOfWeek(time1) == startOfWeek(time2);
    }

    /**
     * 两个时间的间隔是否已超过一天
     */
    public static boolean isIntervalExceeded(long time, long now) {
        // This compares raw milliseconds, not calendar days, so 23:00 to 01:00 the next day does
        // not count as exceeded.
        return Math.abs(now - time) > DAY_MILLIS;
    }

    private static long startOfDay(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static long startOfWeek(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startOfDay(time));
        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so the offset back to Monday is Monday
        // 2→0, Sunday 1→6 and Saturday 7→5.
        int offset = (dayOfWeek + 5) % 7;
        c.add(Calendar.DAY_OF_MONTH, -offset);
        return c.getTimeInMillis();
    }
}
