/*
 * Static logging helper that forwards messages to android.util.Log. Output is gated on the fixed
 * tag "hwid_opensdk" but printed under the tag the caller passes. Each public level method funnels
 * into one synchronized log method. That method prefixes the thread name and id and appends the
 * caller's source file and line, plus the app suffix set by init.
 */
package com.huawei.hwid.openapi.quicklogin.support;

import android.content.Context;
import android.util.Log;

public class Logger {
    private static String appSuffix = "";
    private static String tag = "hwid_opensdk";

    /**
     * Keeps the last dot-separated segment of the package name, e.g. "com.example.demo" gives
     * "demo"; until init runs the suffix stays empty.
     */
    public static void init(Context context) {
        String packageName = context.getPackageName();
        if (packageName != null) {
            String[] split = packageName.split("\\.");
            if (split.length > 0) {
                appSuffix = split[split.length - 1];
            }
        }
    }

    public static void debug(String tag2, String content) {
        log(3, tag2, content, null, 2);
    }

    public static void debug(String tag2, String content, Throwable tr) {
        log(3, tag2, content, tr, 2);
    }

    public static void info(String tag2, String content) {
        log(4, tag2, content, null, 2);
    }

    public static void warn(String tag2, String content) {
        log(5, tag2, content, null, 2);
    }

    public static void warn(String tag2, String content, Throwable tr) {
        log(5, tag2, content, tr, 2);
    }

    public static void error(String tag2, String content) {
        log(6, tag2, content, null, 2);
    }

    public static void error(String tag2, String content, Throwable tr) {
        log(6, tag2, content, tr, 2);
    }

    public static void verbose(String tag2, String content) {
        log(2, tag2, content, null, 2);
    }

    public static String stackTraceToString(Throwable throwable) {
        return Log.getStackTraceString(throwable);
    }

    // methodIndex picks the stack frame of the caller whose file and line are appended
    private static synchronized void log(int level, String tag2, String content, Throwable throwable, int methodIndex) {
        // The loggability check uses the shared tag field, not tag2, so enabling output only for
        // the tag passed by callers does not make these messages appear.
        if (Log.isLoggable(tag, level)) {
            String newContent = "[" + 300110 + "|" + Thread.currentThread().getName() + "-" + Thread.currentThread().getId() + "]:" + content;
            // Frame 0 is log, frame 1 is the public wrapper and frame 2 is the code that called
            // the wrapper, which is why every wrapper passes 2.
            StackTraceElement[] elements = new Throwable().getStackTrace();
            if (elements.length > methodIndex) {
                newContent = newContent + "(" + appSuffix + "/" + elements[methodIndex].getFileName() + ":" + elements[methodIndex].getLineNumber() + ")";
            } else {
                newContent = newContent + "(" + appSuffix + "/unknown source)";
            }
            if (throwable != null) {
                newContent = newContent + "\n" + stackTraceToString(throwable);
            }
            Log.println(level, tag2, newContent);
        }
    }
}
