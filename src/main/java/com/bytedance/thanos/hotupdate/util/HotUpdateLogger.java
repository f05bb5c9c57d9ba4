/*
 * Static helpers that send hot-update log messages to ThanosLogger, always under the fixed tag
 * "hotUpdate". Overloads that take an argument join it as method + "->" + arg0, so
 * logDebug2("load", "v3") logs "load->v3". The debug and error variants reach
 * ThanosLogger.logInternal, which takes an optional Throwable and a stack-trace flag. The warning
 * and info variants call ThanosLogger's logWarn, logDebug or logInfo instead. Many overloads only
 * forward to another overload here, so the ThanosLogger call that finally runs depends on the
 * overload reached, not on the name called.
 */
package com.bytedance.thanos.hotupdate.util;

import com.bytedance.thanos.common.util.ThanosLogger;

public class HotUpdateLogger {
    private static final String TAG = "hotUpdate";

    public static void logDebug(String method) {
        logDebug(method, false);
    }

    public static void logDebug(String method, boolean includeStackTrace) {
        // Passes null as the throwable, so this path differs from logError(String, Throwable,
        // boolean) only in that argument.
        ThanosLogger.logInternal(TAG, method, null, includeStackTrace);
    }

    public static void logDebug2(String method, String arg0) {
        ThanosLogger.logInternal(TAG, method + "->" + arg0, null, false);
    }

    public static void logError(String method, Throwable throwable) {
        logError(method, throwable, false);
    }

    public static void logError(String method, Throwable throwable, boolean includeStackTrace) {
        ThanosLogger.logInternal(TAG, method, throwable, includeStackTrace);
    }

    public static void logError(String method, String arg0, Throwable throwable) {
        ThanosLogger.logInternal(TAG, method + "->" + arg0, throwable, false);
    }

    public static void logWarning(String method) {
        ThanosLogger.logWarn(TAG, method);
    }

    public static void logWarning(String method, String arg0) {
        ThanosLogger.logWarn(TAG, method + "->" + arg0);
    }

    public static void logDebug(String method, String arg0) {
        ThanosLogger.logDebug(TAG, method + "->" + arg0);
    }

    public static void logInfo(String method) {
        ThanosLogger.logDebug(TAG, method);
    }

    public static void logInfo(String method, String arg0) {
        ThanosLogger.logInfo(TAG, method + "->" + arg0);
    }

    public static void logError(String method) {
        ThanosLogger.logInfo(TAG, method);
    }
    /**
     * logException, logFailure and logInfo(String, Throwable) add no behaviour of their own: each
     * forwards to a logError overload with the same arguments.
     */
    public static void logException(String method, Throwable throwable) {
        logError(method, throwable);
    }

    public static void logException(String method, String arg0, Throwable throwable) {
        logError(method, arg0, throwable);
    }

    public static void logFailure(String method, Throwable throwable) {
        logError(method, throwable);
    }

    public static void logInfo(String method, Throwable throwable) {
        logError(method, throwable);
    }

    /**
     * Ends in logInternal with no throwable and the caller's stack-trace flag, through
     * logDebug(String, boolean).
     */
    public static void logWarning(String method, boolean includeStackTrace) {
        logDebug(method, includeStackTrace);
    }

    public static void logError(String method, String arg0) {
        logWarning(method, arg0);
    }

    public static void log(String method, String arg0) {
        logDebug(method, arg0);
    }

    public static void d(String method) {
        logDebug(method);
    }
}
