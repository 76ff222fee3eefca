/*
 * Thin static wrappers over android.util.Log at debug, info, warn and error levels. Each level
 * takes either the default tag or a caller-supplied one. Variants that take arguments build the
 * message through a shared format helper, which falls back to the raw format string instead of
 * throwing.
 */
package com.tallatix.android.component.debug.log;

import android.util.Log;

import java.util.Locale;

/**
 * 日志输出。带格式参数的方法按 String.format 格式化。
 */
public class Logger {
    /**
     * Default tag for every overload that takes no tag.
     */
    private static final String TAG = "tadu";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void debug(String tag, String format, Object[] args) {
        Log.d(tag, format(format, args));
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void info(String format, Object... args) {
        Log.i(TAG, format(format, args));
    }

    public static void info(String tag, String format, int arg) {
        Log.i(tag, format(format, arg));
    }

    public static void infoTag(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void infoMessage(String msg) {
        Log.i(TAG, msg);
    }

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void logFormatted(String msg) {
        Log.i(TAG, msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, Throwable throwable, Object[] args) {
        // Logs the throwable's message, or "" when it is null, together with its stack trace.
        Log.e(tag, throwable != null ? throwable.getMessage() : "", throwable);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    public static void error(String tag, String format, Object[] args) {
        Log.e(tag, format(format, args));
    }

    public static void errorTag(String tag, String msg) {
        Log.e(tag, msg);
    }

    private static String format(String format, Object... args) {
        // With no arguments the text is returned unchanged, so a message containing a literal %
        // never goes through String.format.
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            // Locale.US keeps digits and separators the same on every device: ("page %d", 3) gives
            // "page 3".
            return String.format(Locale.US, format, args);
        } catch (Exception e) {
            // A bad pattern or an argument mismatch falls back to the raw format rather than
            // failing the log call.
            return format;
        }
    }
}
