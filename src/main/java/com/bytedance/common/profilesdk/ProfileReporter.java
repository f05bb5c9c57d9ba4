package com.bytedance.common.profilesdk;

import android.content.Context;

/**
 * Hands the result code and duration of each SDK call to the callback given at init. Nothing is
 * reported before init.
 */
public class ProfileReporter {
    private static volatile SdkCallback callback;

    public static void init(Context context, SdkCallback sdkCallback) {
        callback = sdkCallback;
    }

    public static void reportCompose(long durationMs, int code) {
        report("compose", durationMs, code);
    }

    public static void reportRegister(long durationMs, int code) {
        report("register_dex_to_jit", durationMs, code);
    }

    public static void reportCompile(long durationMs, int code) {
        report("compile_hot_method", durationMs, code);
    }

    private static void report(String event, long durationMs, int code) {
        SdkCallback cb = callback;
        if (cb != null) {
            cb.onEvent(event, durationMs, code);
        }
    }
}
