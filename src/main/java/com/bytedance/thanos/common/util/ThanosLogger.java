/*
 * Sends Thanos log messages, tagged "thanos-" plus the caller's tag, to up to two sinks: a_2 when
 * enableAgileLog is set and Android logcat when enableLogcat is set. The volatile flags can be
 * switched at runtime from any thread, and each sink is checked on its own, so both, one or
 * neither may receive a message. logInternal is the error path: besides logging at error level, it
 * passes the unprefixed tag, message and throwable to Reporter for asynchronous reporting.
 */
package com.bytedance.thanos.common.util;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.thanos.common.reporter.Reporter;
import com.ss.android.agilelogger.a_2;

/**
 * Thanos 日志
 */
public class ThanosLogger {

    /**
     * Off by default, so only logcat receives messages until this is enabled.
     */
    public static volatile boolean enableAgileLog = false;
    public static volatile boolean enableLogcat = true;

    /**
     * 输出错误日志并上报
     */
    public static void logInternal(@NonNull String tag, @NonNull String msg, @Nullable Throwable tr, boolean severe) {
        LogDispatcher.error("thanos-" + tag, msg, tr);
        Reporter.reportThanosErrorAsync(0, tag, msg, tr, severe);
    }

    public static void logDebug(@NonNull String tag, @NonNull String msg) {
        LogDispatcher.debug("thanos-" + tag, msg);
    }

    public static void logVerbose(@NonNull String tag, @NonNull String msg) {
        LogDispatcher.verbose("thanos-" + tag, msg);
    }

    public static void logInfo(@NonNull String tag, @NonNull String msg) {
        LogDispatcher.info("thanos-" + tag, msg);
    }

    public static void logWarn(@NonNull String tag, @NonNull String msg) {
        LogDispatcher.warn("thanos-" + tag, msg);
    }

    /** Same as logInfo. */
    public static void log(@NonNull String tag, @NonNull String msg) {
        logInfo(tag, msg);
    }

    public static final class LogDispatcher {

        public static void error(String tag, String msg, Throwable tr) {
            // With a throwable, the three-argument calls pass it on to both sinks; without one,
            // only the message is logged at error level.
            if (null != tr) {
                if (enableAgileLog) {
                    a_2.a(tag, msg, tr);
                }
                if (enableLogcat) {
                    Log.e(tag, msg, tr);
                }
            } else {
                if (enableAgileLog) {
                    a_2.e(tag, msg);
                }
                if (enableLogcat) {
                    Log.e(tag, msg);
                }
            }
        }

        static void debug(String tag, String msg) {
            if (enableAgileLog) {
                a_2.b(tag, msg);
            }
            if (enableLogcat) {
                Log.d(tag, msg);
            }
        }

        static void verbose(String tag, String msg) {
            if (enableAgileLog) {
                a_2.a(tag, msg);
            }
            if (enableLogcat) {
                Log.v(tag, msg);
            }
        }

        static void info(String tag, String msg) {
            if (enableAgileLog) {
                a_2.c(tag, msg);
            }
            if (enableLogcat) {
                Log.i(tag, msg);
            }
        }

        static void warn(String tag, String msg) {
            if (enableAgileLog) {
                a_2.d(tag, msg);
            }
            if (enableLogcat) {
                Log.w(tag, msg);
            }
        }
    }
}
