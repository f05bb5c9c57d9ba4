/*
 * Logs String.valueOf of any object at info level, tag npth.
 */
package com.bytedance.crashthanos.util;

import android.util.Log;

public final class Logger {
    private Logger() {
    }

    public static void log(Object msg) {
        Log.i("npth", String.valueOf(msg));
    }
}
