package com.bytedance.crashthanos.util;

import android.content.Context;

/** Process helpers under the name the collectors and the task manager use; see ProcessUtil. */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    public static String getProcessName(Context context) {
        return ProcessUtil.getProcessName(context);
    }

    public static boolean isMainProcess(Context context) {
        return ProcessUtil.isMainProcess(context);
    }
}
