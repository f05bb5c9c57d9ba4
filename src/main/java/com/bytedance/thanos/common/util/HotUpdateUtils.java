/*
 * Tells whether the app runs from an apk in a files/hotUpdate/version- directory rather than the
 * installed /data/app location.
 */
package com.bytedance.thanos.common.util;

import com.bytedance.thanos.common.ThanosGlobals;

public class HotUpdateUtils {

    public static boolean isHotUpdateApk() {
        String srcDir  = ThanosGlobals.appContext.getApplicationInfo().sourceDir;
        return srcDir != null && srcDir.contains("files/hotUpdate/version-") && !srcDir.startsWith("/data/app");
    }
}
