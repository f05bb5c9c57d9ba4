/*
 * Forwards UI-module info messages and exceptions to ThanosLogger under the "ui" tag.
 */
package com.bytedance.thanos.ui.common;

import com.bytedance.thanos.common.util.ThanosLogger;

public class UiLog {
    public static void logInfo(String msg) {
        ThanosLogger.logInfo("ui", msg);
    }

    public static void logException(String msg, Throwable e) {
        ThanosLogger.logInternal("ui", msg, e, false);
    }
}
