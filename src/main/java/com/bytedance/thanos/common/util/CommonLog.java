/*
 * Routes general-purpose log calls into ThanosLogger under the fixed tag "common", prefixing an
 * optional caller tag to the message as "tag->msg". The logDebug, logInfo and logVerbose variants
 * only print, while logDebug2 and logError go through logInternal, which logs at error level and
 * also hands a non-severe error to the reporter.
 */
package com.bytedance.thanos.common.util;

public class CommonLog {

    public static void logDebug(String msg) {
        ThanosLogger.logDebug("common", msg);
    }

    public static void logDebug(String tag, String msg) {
        ThanosLogger.logDebug("common", tag+"->"+msg);
    }

    public static void logInfo(String msg) {
        ThanosLogger.logInfo("common", msg);
    }

    public static void logInfo(String tag, String msg) {
        ThanosLogger.logInfo("common", tag+"->"+msg);
    }

    public static void logVerbose(String tag, String msg) {
        ThanosLogger.logVerbose("common", tag+"->"+msg);
    }

    public static void logDebug2(String tag, String msg) {
        ThanosLogger.logInternal("common", tag+"->"+msg, null, false);
    }

    public static void logDebug2(String msg) {
        ThanosLogger.logInternal("common", msg, null, false);
    }

    public static void logError(String tag, Throwable e) {
        ThanosLogger.logInternal("common", tag, e, false);
    }

    public static void logError(String tag, String msg, Throwable e) {
        ThanosLogger.logInternal("common", tag+"->"+msg, e, false);
    }

}
