package com.bytedance.common.profilesdk;

import android.util.Log;

/**
 * Receives the SDK's reports: one event per compose, register or compile call.
 */
public class SdkCallback {
    public void onEvent(String event, long durationMs, int code) {
        Log.i("Deximage", "report " + event + " code=" + code + " duration=" + durationMs + "ms");
    }
}
