/*
 * Wraps android.util.Log under the fixed tag "Deximage". Debug messages print only after
 * setEnabled(true), because the static flag starts false. Warnings and errors are always logged.
 */
package com.bytedance.common.profilesdk.util;

import android.util.Log;

public class DeximageLog {

    static boolean enabled;

    public static void setEnabled(boolean enabled) {
        DeximageLog.enabled = enabled;
    }

    public static void debug(String content) {
        if (enabled) {
            Log.d("Deximage", content);
        }
    }

    public static void warn(String content) {
        Log.w("Deximage", content);
    }

    public static void error(String content) {
        Log.e("Deximage", content);
    }

    public static void errorWithCause(String content, Throwable cause) {
        Log.e("Deximage", content, cause);
    }
    
}
