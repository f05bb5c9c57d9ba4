/*
 * Sends hunter-module messages to ThanosLogger under the "hunter" tag and joins transitions as
 * "from->to". Info and transitions use logInfo, warnings use verbose level, and failures and
 * exceptions use logInternal with the same false flag.
 */
package com.bytedance.thanos.hunter.support;

import com.bytedance.thanos.common.util.ThanosLogger;

public class HunterLog {
    public static void logInfo(String msg) {
        ThanosLogger.logInfo("hunter", msg);
    }

    public static void logTransition(String from, String to) {
        ThanosLogger.logInfo("hunter", from + "->" + to);
    }

    public static void logWarning(String msg) {
        ThanosLogger.logVerbose("hunter", msg);
    }

    public static void logFailure(String logInfo) {
        ThanosLogger.logInternal("hunter", logInfo, null, false);
    }

    public static void logException(String logInfo, Throwable th) {
        ThanosLogger.logInternal("hunter", logInfo, th, false);
    }

    public static void logTransitionException(String from, String to, Throwable th) {
        ThanosLogger.logInternal("hunter", from + "->" + to, th, false);
    }
}
