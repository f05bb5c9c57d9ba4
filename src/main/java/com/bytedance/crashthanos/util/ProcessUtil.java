/*
 * Finds the name of the current process and keeps it in a static field once a lookup returns
 * non-null; isMainProcess compares that name with the package name. The lookup tries
 * Application.getProcessName on API 28 and up, then the running process list matched by pid, then
 * /proc/self/cmdline, and returns null if all fail.
 */
package com.bytedance.crashthanos.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import java.io.FileInputStream;
import java.util.List;

/**
 * Process name and whether this is the app's main process (the one named after the package).
 */
public final class ProcessUtil {
    private static volatile String processName;

    private ProcessUtil() {
    }

    public static String getProcessName(Context context) {
        // A null result is not stored, so later calls retry the lookup; concurrent first calls may
        // each run it.
        if (processName == null) {
            processName = findProcessName(context);
        }
        return processName;
    }

    public static boolean isMainProcess(Context context) {
        // A null context gives false, and so does a null name, since TextUtils.equals of null and
        // a non-null package is false.
        return context != null && TextUtils.equals(getProcessName(context), context.getPackageName());
    }

    private static String findProcessName(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !TextUtils.isEmpty(Application.getProcessName())) {
            return Application.getProcessName();
        }
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> infos = am.getRunningAppProcesses();
            if (infos != null) {
                for (ActivityManager.RunningAppProcessInfo info : infos) {
                    if (info.pid == Process.myPid()) {
                        return info.processName;
                    }
                }
            }
        } catch (Throwable ignore) {
        }
        // cmdline holds the arguments separated by NUL bytes, so the name ends at the first 0,
        // e.g. "com.app:push\0" gives "com.app:push"; only the first 256 bytes are read.
        try (FileInputStream in = new FileInputStream("/proc/self/cmdline")) {
            byte[] buf = new byte[256];
            // On an empty file read returns -1, end stays 0 and the result is "", not null, so it
            // is stored and never looked up again.
            int n = in.read(buf);
            int end = 0;
            while (end < n && buf[end] != 0) {
                end++;
            }
            return new String(buf, 0, end, "UTF-8").trim();
        } catch (Throwable ignore) {
        }
        return null;
    }
}
