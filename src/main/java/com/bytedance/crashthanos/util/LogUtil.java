/*
 * Thin wrappers over android.util.Log: error and the one-argument debug use tag npth, the
 * two-argument debug takes its own.
 */
package com.bytedance.crashthanos.util;

import android.util.Log;

public final class LogUtil {
    private static final String TAG = "npth";

    private LogUtil() {
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(Object msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void error(Throwable e) {
        Log.e(TAG, "error", e);
    }
}
