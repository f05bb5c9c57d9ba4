package com.bytedance.crashthanos;

import android.util.Log;

/**
 * Reports the SDK's own failures. They are logged only, never collected as crashes.
 */
public class ErrorLogger {
    private static final ErrorLogger INSTANCE = new ErrorLogger();

    public static ErrorLogger getInstance() {
        return INSTANCE;
    }

    public void report(String tag, Throwable e) {
        Log.e("npth", tag, e);
    }
}
