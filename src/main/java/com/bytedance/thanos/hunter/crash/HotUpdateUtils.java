/*
 * Decides whether a downloaded hot-update APK may be used, and keeps the related state in
 * HotUpdatePrefs. That state is the active hot-update version code, a system fingerprint for
 * spotting OS changes, a main-process start counter, and a version to activate on restart. The
 * active version is written only from the main process and cached in memory after its first
 * positive read. canHotUpdate accepts it only when its APK exists and its code is above the
 * installed host's. handleHotUpdateProtect disables the hot-update layer after too many starts or
 * on an unsupported SDK, and runDexopt runs "cmd package compile" for secondary dexes with one
 * retry.
 */
package com.bytedance.thanos.hunter.crash;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.thanos.common.ThanosActivityManager;
import com.bytedance.thanos.common.reporter.Reporter;
import com.bytedance.thanos.common.util.HotUpdatePrefs;
import com.bytedance.thanos.common.util.ProcessRunner;
import com.bytedance.thanos.common.util.ProcessUtils;
import com.bytedance.thanos.hotupdate.util.HotUpdateLogger;
import com.bytedance.thanos.hunter.HunterManager;
import com.bytedance.thanos.hunter.config.HunterConfig;
import com.bytedance.thanos.hunter.request.MockOtaReader;
import com.bytedance.thanos.hunter.support.HunterLog;
import com.bytedance.thanos.ui.activity.MultiProcessDialogActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HotUpdateUtils {

    /**
     * Null until the first comparison; after that it holds the result for the rest of the process,
     * so later calls skip the prefs even if saveFingerprint runs in between.
     */
    private static Boolean fingerprintChanged;

    /**
     * Example: version 120 with host 110 returns true. Version 110 with host 110 resets the stored
     * version to 0 and returns false. A NameNotFoundException returns false without resetting.
     */
    public static boolean canHotUpdate(Context context, int hotUpdateVersionCode) {
        HunterLog.logInfo("canHotUpdate");
        File otaHotUpdateApkFile = ApkInfoUtils.getHotUpdateApkFile(hotUpdateVersionCode);
        if (otaHotUpdateApkFile == null) {
            HunterLog.logInfo("canHotUpdate, hotUpdateApk = null");
            return false;
        } else {
            try {
                int hostVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                HunterLog.logInfo("useVersionCode vs versionCode = " + hotUpdateVersionCode + " vs " + hostVersionCode);
                if (hotUpdateVersionCode > hostVersionCode) {
                    return true;
                } else {
                    saveHotUpdateVersion(context, 0);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    public static boolean isSystemOtaUpdated(Context context) {
        String currentFingerprint = getFingerprint(context);
        // The empty check runs before the cache, so an empty fingerprint returns false without
        // setting fingerprintChanged.
        if (TextUtils.isEmpty(currentFingerprint)) {
            HunterLog.logInfo("fingerprint empty");
            return false;
        }
        if (fingerprintChanged != null) {
            return fingerprintChanged;
        }
        String oldFingerprint = HotUpdatePrefs.getInstance().getString(context, "key_system_finger_print", null);
        // On first run there is no saved fingerprint, so the current one is stored and no OS
        // update is reported.
        if (TextUtils.isEmpty(oldFingerprint)) {
            saveFingerprint(context);
            fingerprintChanged = false;
            return false;
        }
        // A detected change is not written back here; the stored fingerprint only changes when
        // saveFingerprint is called.
        fingerprintChanged = !TextUtils.equals(currentFingerprint, oldFingerprint);
        if (fingerprintChanged) {
            HunterLog.logInfo("system OTA,fingerprint not equal:" + oldFingerprint + "," + currentFingerprint);
            return true;
        }

        HunterLog.logInfo("same fingerprint:" + currentFingerprint);
        return false;
    }

    private static String getFingerprint(Context context) {
        // A non-empty value from MockOtaReader takes priority; Build.FINGERPRINT is the fallback.
        String fingerPrint = MockOtaReader.readMockOta(context);
        if (TextUtils.isEmpty(fingerPrint)) {
            fingerPrint = Build.FINGERPRINT;
        }
        return fingerPrint;
    }

    public static void saveFingerprint(Context context) {
        String fingerPrint = getFingerprint(context);
        HotUpdatePrefs.getInstance().putString(context, "key_system_finger_print", fingerPrint);
    }


    /**
     * Set only by getHotUpdateVersion; saveHotUpdateVersion never updates it. Zero means nothing
     * is cached, so prefs are read again on every call.
     */
    private static volatile int cachedVersionCode;

    public static void saveHotUpdateVersion(Context context, int hotUpdateVersionCode) {
        // Calls from other processes are ignored, so only the main process can change the stored
        // version.
        if (ProcessUtils.isMainProcess(context)) {
            HotUpdatePrefs.getInstance().putIntAsync(context, "key_hot_update_version_code", hotUpdateVersionCode);
        }
    }

    public static int getHotUpdateVersion(Context context) {
        // If the stored value is 12, prefs are read once and 12 is returned afterwards even if 0
        // is saved later. If the stored value is 0, every call reads prefs again.
        if (cachedVersionCode > 0) {
            return cachedVersionCode;
        }
        int hotUpdateVersionCode = HotUpdatePrefs.getInstance().getInt(context, "key_hot_update_version_code", 0);
        cachedVersionCode = hotUpdateVersionCode;
        return cachedVersionCode;
    }

    public static boolean handleHotUpdateProtect(Context context) {
        // 热更 apk 保护机制
        // 主进程启动次数超过上限或 SDK 不支持时，禁用热更层
        int hotUpdateStartCount = HotUpdatePrefs.getInstance().getInt(context, "key_sp_hotupdate_start_count_", 0);
        // Only the main process increments and saves the counter; other processes just read it,
        // and nothing here resets it. A stored 6 becomes 7 in the main process, which fails the
        // "<= 6" check below.
        boolean isMainProcess = ProcessUtils.isMainProcess(context);
        if (isMainProcess) {
            hotUpdateStartCount++;
            HotUpdatePrefs.getInstance().putIntAsync(context, "key_sp_hotupdate_start_count_", hotUpdateStartCount);
            HunterLog.logInfo("handleHotUpdateProtect, hotUpdateStartCount = " + hotUpdateStartCount);
        }
        // An unsupported SDK disables the hot-update layer regardless of the count.
        if (HunterConfig.isSdkSupported() && hotUpdateStartCount <= 6) {
            return true;
        } else {
            // Disabling happens in every process; reporting and the foreground prompt happen only
            // in the main process.
            HunterManager.disable();
            if (isMainProcess) {
                reportVersionCodes(context);
                // The listener fires on every foreground transition and shows the reinstall dialog
                // unless a replace-install is running. The file it passes comes from
                // getCurrentApkFile and may be null.
                ThanosActivityManager.getInstance().addListener(new ThanosActivityManager.AppStateListener() {
                    @Override
                    public void onApplicationComeToForeground() {
                        // 如果前台正在运行安装，则不显示这个提示框
                        if (MultiProcessDialogActivity.runningReplaceInstalls <= 0) {
                            MultiProcessDialogActivity.launch(false, context, "提示", "安装包已经准备好了，请点击安装升级新版本",
                                    MultiProcessDialogActivity.DialogUseType.TYPE_REPLACE_INSTALL, "hotupdate_protected", ApkInfoUtils.getCurrentApkFile(context));
                        }
                    }

                    @Override
                    public void onApplicationComeToBackground() {
                    }
                });
            }
            return false;
        }
    }

    private static void reportVersionCodes(@NonNull Context context) {
        // Each value stays -1 if its lookup fails. The hot-update lookup runs second, so a failed
        // host lookup leaves both at -1.
        int hostVersionCode = -1;
        int hotUpdateVersionCode = -1;
        try {
            hostVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            hotUpdateVersionCode = HotUpdateUtils.getHotUpdateVersion(context);
        } catch (Throwable t) {
            HotUpdateLogger.logError("getVersionCode failed!", t);
        }
        Reporter.reportHotUpdateProtectedAsync(hostVersionCode, hotUpdateVersionCode);
    }

    /**
     * Exceptions from runDexopt become text in err and leave exitCode at -1. The outcome and
     * elapsed time are reported whatever happens.
     */
    public static int compileDex(@NonNull Context context, boolean force) {
        long startTime = System.currentTimeMillis();

        StringBuilder out = new StringBuilder();
        StringBuilder err = new StringBuilder();
        int exitCode = -1;
        try {
            exitCode = runDexopt(context, force, out, err);
        } catch (Throwable e) {
            e.printStackTrace();
            err.append(e);
        }
        long costMillis = System.currentTimeMillis() - startTime;
        Reporter.reportDeximageOperationAsync(exitCode, costMillis, force, "command_compile", out.toString(), err.toString());
        return exitCode;
    }

    /**
     * Return codes are -1 below Android 8.1, -2 for an empty package name, -3 when both attempts
     * wrote to the error stream, and otherwise the process's own result.
     */
    public static int runDexopt(@NonNull Context context, boolean force,
                                @Nullable StringBuilder output, @Nullable StringBuilder error) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            return -1;
        }
        String packageName = context.getPackageName();
        if (TextUtils.isEmpty(packageName)) {
            HotUpdateLogger.logError("tryToDexopt but packageName is empty");
            return -2;
        }
        if (output == null) {
            output = new StringBuilder();
        }
        if (error == null) {
            error = new StringBuilder();
        }

        // With force set and package p, the command is: cmd package compile -r bg-dexopt -f
        // --secondary-dex p.
        List<String> command = new ArrayList<>();
        command.add("cmd");
        command.add("package");
        command.add("compile");
        command.add("-r");
        command.add("bg-dexopt");
        if (force) {
            command.add("-f");
        }
        command.add("--secondary-dex");
        command.add(packageName);

        int attemptTimes = 2;
        for (int i = 0; i < attemptTimes; i++) {
            StringBuilder attemptError = new StringBuilder();
            int result = ProcessRunner.runProcess(command, null, null, output, attemptError);
            // Success is judged by an empty error stream, not the exit code, and that attempt's
            // result is returned unchanged.
            if (attemptError.length() <= 0) {
                HotUpdateLogger.logWarning("tryToDexopt success, result: " + result + ", output: " + output);
                return result;
            }
            HotUpdateLogger.logDebug("" + (i + 1) + " times compile failed: " + attemptError);
            // output is shared across attempts, so a space separates each failed attempt's text
            // from the next; error collects every failed attempt's message.
            output.append(" ");
            error.append(attemptError).append(" ");
        }
        return -3;
    }

    public static void saveRestartEffectVersion(Context context, int versionCode) {
        HotUpdatePrefs.getInstance().putIntAsync(context, "key_restart_effect_version_code", versionCode);
    }

    /**
     * -1 is the default and means no pending restart version.
     */
    public static int getRestartEffectVersion(Context context) {
        return HotUpdatePrefs.getInstance().getInt(context, "key_restart_effect_version_code", -1);
    }

    /**
     * Works only in the main process when no other app process is alive. It promotes the stored
     * restart version to the active version and clears it to -1. A stored 15 is saved as active
     * and 15 is returned; otherwise -1 is returned. The in-memory cachedVersionCode is not
     * refreshed.
     */
    public static int handleRestartEffect(Context context) {
        boolean isMainProcess = ProcessUtils.isMainProcess(context);
        boolean isOnlyMainProcessAlive = ProcessUtils.isOnlyMainProcessAlive();
        HotUpdateLogger.logWarning("handleRestartEffect, isMainProcess: " + isMainProcess + ", isOnlyMainProcessAlive: " + isOnlyMainProcessAlive);
        if (isMainProcess && isOnlyMainProcessAlive) {
            int restartEffectVersion = getRestartEffectVersion(context);
            HunterLog.logInfo("handleRestartEffect, restartEffectVersion = " + restartEffectVersion);
            if (restartEffectVersion > 0) {
                saveHotUpdateVersion(context, restartEffectVersion);
                saveRestartEffectVersion(context, -1);
                return restartEffectVersion;
            }
        } else {
            HotUpdateLogger.logWarning("handleRestartEffect not allowed, isMainProcess: "
                    + isMainProcess + ", isOnlyMainProcessAlive: " + isOnlyMainProcessAlive);
        }
        return -1;
    }

}
