/*
 * Installs a downloaded hot-update APK for one version as a resumable sequence of steps, and saves
 * its progress after each step. install adapts a ProgressListenerWrapper into a StageCallback and
 * calls doInstall. doInstall clears the static error fields and runs realInstall. On success it
 * parses the per-step timings; on failure it notifies the callbacks, resets the state and deletes
 * the version's files. Either way it reports the result. realInstall moves the APK to base.apk,
 * checks its signature, installs native libraries, builds a dex class loader, computes the
 * increment and marks how the update takes effect, saving state 1 to 6 under one preferences key.
 * The static fields hold the result of the latest run and are shared by all these methods.
 */
package com.bytedance.thanos.hunter.install;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.thanos.common.ThanosGlobals;
import com.bytedance.thanos.common.reporter.Reporter;
import com.bytedance.thanos.common.util.FileUtils;
import com.bytedance.thanos.common.util.HotUpdatePrefs;
import com.bytedance.thanos.common.util.ManifestDumper;
import com.bytedance.thanos.common.util.NumberUtils;
import com.bytedance.thanos.common.util.ObjectFieldAccessor;
import com.bytedance.thanos.common.util.dexopt.DexOptUtils;
import com.bytedance.thanos.common.util.reflect.FieldUtils;
import com.bytedance.thanos.hotupdate.comp.compat.IncrementComponentManager;
import com.bytedance.thanos.hotupdate.util.HotUpdateLogger;
import com.bytedance.thanos.hunter.HunterException;
import com.bytedance.thanos.hunter.crash.ApkInfoUtils;
import com.bytedance.thanos.hunter.crash.HotUpdateUtils;
import com.bytedance.thanos.hunter.library.LibraryInstaller;
import com.bytedance.thanos.hunter.signature.ApkSignatureChecker;
import com.bytedance.thanos.hunter.stage.StageCallback;
import com.bytedance.thanos.hunter.stage.StageCallback.Stage;
import com.bytedance.thanos.hunter.support.BundleUtils;
import com.bytedance.thanos.hunter.support.HunterLog;
import com.bytedance.thanos.v2.callback.ProgressListenerWrapper;
import com.google.gson.Gson;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HotUpdateInstaller {
    /**
     * Set by realInstall or markEffect at the first failing step. doInstall resets them to 0 and
     * null before each run and passes them to the callbacks and to the report.
     */
    private static int errorCode;
    private static String errorMessage;
    /**
     * In-memory copy of the persisted step timings: "STEP#millis" entries joined by "-", e.g.
     * "S_COPY_APK#120-S_CHECK#40".
     */
    private static String installTimeRecord;

    /**
     * effectMode 1 becomes srcMode 1 and any other value becomes srcMode 2. Only effectMode 2
     * requests the restart effect. Because bizHunterVersion is 0, realInstall receives
     * hunterVersion 2.
     */
    public static void install(int newVersion, int oldVersion, int bizVersion, int effectMode, @NonNull String hotUpdateApkPath, @NonNull final ProgressListenerWrapper listener) {
        doInstall(newVersion, oldVersion, bizVersion, 0, 0, effectMode == 1 ? 1 : 2, false, effectMode == 2, hotUpdateApkPath, Arrays.asList(new StageCallback() {
            @Override
            public void onStageStart(Stage stage) {
                // realInstall fires onStageStart only after every step has succeeded, so here it
                // means completion: progress 100, then onEnd with code 3.
                if (stage != Stage.HOTUPDATE) {
                    return;
                }
                listener.onProgress(2, 100.0f, null);
                listener.onEnd(2, 3, "hotupdate install success");
            }

            @Override
            public void onStageProgress(Stage stage, @NonNull Bundle bundle) {
                if (stage != Stage.HOTUPDATE) {
                    return;
                }
                // realInstall sends onStageProgress once at its start, carrying the resumed
                // progress, so it maps to onBegin. The value arrives as a string, and a missing
                // key parses as 0.
                float progress = Float.parseFloat(bundle.getString("param_progress", "0"));
                listener.onBegin(2, progress);
            }

            @Override
            public void onStageComplete(Stage stage, @NonNull Bundle bundle) {
                if (stage != Stage.HOTUPDATE) {
                    return;
                }
                // Each checkpoint a step passes is forwarded as a listener progress value.
                float progress = Float.parseFloat(bundle.getString("param_progress", "0"));
                listener.onProgress(2, progress, null);
            }

            @Override
            public void onStageError(Stage stage, HunterException e) {
                if (stage != Stage.HOTUPDATE) {
                    return;
                }
                // On failure doInstall passes the stored errorCode and errorMessage, wrapped in a
                // HunterException.
                listener.onEnd(2, e.getErrorCode(), e.getMessage());
            }
        }));
    }

    public static void doInstall(int newVersion, int oldVersion, int bizVersion, int sdkVersion, int bizHunterVersion, int srcMode, boolean isFromQuick, boolean isRestartEffect, @NonNull String hotUpdateApkPath, @NonNull List<StageCallback> callbacks) {
        long installReal;
        long checkSignature;
        long copyApkTime;
        long copySoTime;
        long dex2oat;
        Context context = ThanosGlobals.context;
        errorCode = 0;
        errorMessage = null;
        // bizHunterVersion 2 maps to 3 and any other value to 2. sdkVersion becomes realInstall's
        // bizVersion. Both only end up in the progress bundle as param_cur_step and
        // param_all_steps.
        boolean installed = realInstall(context, hotUpdateApkPath, newVersion, sdkVersion, bizHunterVersion == 2 ? 3 : 2, isRestartEffect, callbacks);
        if (installed) {
            // installReal starts at -1 and every recorded step time is added, so the total is one
            // less than the sum. After a resume, the record also includes steps timed by earlier
            // attempts. Example:
            // "S_COPY_APK#120-S_CHECK#40-S_COPY_SO#30-S_DEX2OAT#500-S_CALC_INCREMENT#10" gives
            // installReal 699. S_CALC_INCREMENT counts toward the total but has no field of its
            // own, and any step absent from the record stays at -1.
            installReal = -1;
            checkSignature = -1;
            copyApkTime = -1;
            copySoTime = -1;
            dex2oat = -1;
            // Record format: "STEP#millis-STEP#millis-..."
            String[] record = installTimeRecord.split("-");
            for (String item : record) {
                String[] split = item.split("#");
                String name = split[0];
                long installTime = Long.parseLong(split[1]);
                installReal += installTime;
                switch (name) {
                    case "S_CHECK":
                        checkSignature = installTime;
                        break;
                    case "S_COPY_SO":
                        copySoTime = installTime;
                        break;
                    case "S_DEX2OAT":
                        dex2oat = installTime;
                        break;
                    case "S_COPY_APK":
                        copyApkTime = installTime;
                        break;
                    default:
                        break;
                }
            }
        } else {
            // On failure the callbacks hear first. Then the state for newVersion is reset to 0 and
            // the source APK and the whole version directory are deleted, so the next attempt
            // starts again from the copy step.
            for (StageCallback callback : callbacks) {
                callback.onStageError(Stage.HOTUPDATE, new HunterException(errorMessage, errorCode));
            }
            saveInstallState(context, newVersion, 0);
            FileUtils.safeDeleteFile(hotUpdateApkPath);
            FileUtils.deleteDirectory(ApkInfoUtils.getVersionDir(context, newVersion));
            HotUpdatePrefs.getInstance().putString(context, "key_last_update_mode", "");
            installReal = -1;
            checkSignature = -1;
            copyApkTime = -1;
            copySoTime = -1;
            dex2oat = -1;
        }
        // The result is reported as 0 for success and 1 for failure. srcMode 2 is reported as 1,
        // and any other srcMode as 2.
        Reporter.reportHotUpdateInstallFinishAsync(oldVersion, bizVersion, newVersion, installed ? 0 : 1, srcMode != 2 ? 2 : 1, installReal, checkSignature, copyApkTime, copySoTime, dex2oat, isFromQuick, errorCode, errorMessage);
    }

    public static void clearInstallState() {
        // An empty value makes getInstallState return 0 for every version.
        HotUpdatePrefs.getInstance().putString(ThanosGlobals.context, "key_hot_update_install_state", "");
    }

    /**
     * Returns true only when the copy step has saved state 1 or higher for exactly this version
     * and base.apk exists as a regular file.
     */
    public static boolean hasReadyApk(int targetVersion) {
        Context context = ThanosGlobals.context;
        String baseApkPath = ApkInfoUtils.getVersionDir(context, targetVersion) + "/base.apk";
        if (TextUtils.isEmpty(baseApkPath)) {
            return false;
        }
        File baseApkFile = new File(baseApkPath);
        int installState = getInstallState(ThanosGlobals.context, targetVersion);
        return installState >= 1 && baseApkFile.isFile();
    }

    private static boolean realInstall(Context context, @NonNull String incrementApkPath, int currentVersion, int bizVersion, int hunterVersion, boolean isRestartEffect, List<StageCallback> callbacks) {
        HunterLog.logInfo("start realInstall...");
        // Below API 21 the install fails with 50006 before reading or writing any state.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            errorCode = 50006;
            errorMessage = "5.0以下系统不支持热更";
            return false;
        }
        // Steps already finished by an earlier attempt are skipped.
        int lastInstallState = getInstallState(context, currentVersion);
        // Each of the six steps is worth one sixth of the progress. Resuming from state 3 starts
        // at 3 * 16.666666 = 50.0, and the later onStageComplete calls fire only for checkpoints
        // above that value.
        float curProgress = lastInstallState * 16.666666f;
        for (StageCallback callback : callbacks) {
            callback.onStageProgress(Stage.HOTUPDATE, BundleUtils.createBundle("param_all_steps", "" + bizVersion, "param_cur_step", "" + hunterVersion, "param_progress", String.valueOf(curProgress)));
        }
        String baseApkPath = ApkInfoUtils.getVersionDir(context, currentVersion) + "/base.apk";
        // A fresh install (state 0) clears the timing record. A resumed one keeps the times of
        // earlier steps, so doInstall sees the whole run.
        loadInstallTimeRecord(context, lastInstallState);
        if (lastInstallState < 1) {
            HunterLog.logInfo("HotUpdateInstaller_COPY_APK");
            long startCopyApk = System.currentTimeMillis();
            File incrementApkFile = new File(incrementApkPath);
            if (!incrementApkFile.exists()) {
                errorCode = 50000;
                errorMessage = "copy apk failed. readyApk.exists = false";
                return false;
            }
            File baseApkFile = new File(baseApkPath);
            // A rename is tried first and a byte copy is the fallback. A copy error reports the
            // free space in MB, e.g. 52428800 bytes shows as "50M".
            if (!incrementApkFile.renameTo(baseApkFile)) {
                String errorMsg = FileUtils.copyFile(incrementApkPath, baseApkPath);
                if (errorMsg != null) {
                    long freeSpace = context.getFilesDir().getFreeSpace();
                    errorCode = 50000;
                    errorMessage = "copy apk failed! " + errorMsg + ", freeSpace:" + ((freeSpace / 1024) / 1024) + "M";
                    return false;
                }
            }
            try {
                // If reading the APK info fails, the method returns before state 1 is saved.
                saveApkInfo(currentVersion, context, baseApkPath);
            } catch (Throwable e) {
                errorCode = 50000;
                errorMessage = "copy apk failed: saveHotUpdateApkInfoToSharedPreferences failed!" + e;
                return false;
            }
            StringBuilder error = new StringBuilder();
            try {
                File incApk = new File(baseApkPath);
                // Dumping the manifest is best effort. On a false result or any error text, a
                // partial AndroidManifest.xml next to base.apk is removed and the install
                // continues.
                if (!ManifestDumper.dumpManifest(baseApkPath, incApk.getParentFile().getPath(), null, error) || error.length() > 0) {
                    HotUpdateLogger.logDebug("dump android manifest failed: " + error);
                    File dumpedManifest = new File(incApk.getParent(), "AndroidManifest.xml");
                    if (dumpedManifest.exists() && !dumpedManifest.delete()) {
                        HotUpdateLogger.logDebug("invalid dump manifest file cannot be deleted");
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                HotUpdateLogger.logDebug("dump android manifest file failed, throwable: " + e + ", message: " + error);
            }
            long finishCopyApk = System.currentTimeMillis();
            recordStepTime(context, "S_COPY_APK", finishCopyApk - startCopyApk);
            // State 1 is saved only after the copy, the APK info and the manifest dump, so an
            // interruption before this point repeats the whole step.
            saveInstallState(context, currentVersion, 1);
        }
        float curProgress2 = 16.666666f;
        // Checkpoints at or below the resumed progress are not reported again. Resuming at state 2
        // (33.333332) skips both 16.666666 and 33.333332.
        if (curProgress < curProgress2) {
            for (StageCallback callback : callbacks) {
                callback.onStageComplete(Stage.HOTUPDATE, BundleUtils.createBundle("param_progress", String.valueOf(curProgress2)));
            }
        }
        // The source file is deleted unless its path lies inside a versioned hot-update directory.
        // After a successful rename it no longer exists at this path.
        if (!incrementApkPath.contains("files/hotUpdate/version-")) {
            FileUtils.safeDeleteFile(incrementApkPath);
        }
        if (lastInstallState < 2) {
            HunterLog.logInfo("HotUpdateInstaller_CHECK");
            long startCheck = System.currentTimeMillis();
            try {
                // checkSignature always throws with code 50002, which is parsed back from the
                // exception's errorCode string.
                checkSignature(context, baseApkPath);
                long finishCheck = System.currentTimeMillis();
                recordStepTime(context, "S_CHECK", finishCheck - startCheck);
                saveInstallState(context, currentVersion, 2);
            } catch (HunterException e) {
                HunterLog.logException("check failed", e);
                errorCode = Integer.parseInt(e.errorCode);
                errorMessage = e.getMessage();
                return false;
            }
        }
        float curProgress3 = 33.333332f;
        if (curProgress < curProgress3) {
            for (StageCallback callback : callbacks) {
                callback.onStageComplete(Stage.HOTUPDATE, BundleUtils.createBundle("param_progress", String.valueOf(curProgress3)));
            }
        }
        if (lastInstallState < 3) {
            HunterLog.logInfo("HotUpdateInstaller_COPY_SO");
            long startCopySo = System.currentTimeMillis();
            try {
                // Any Exception while installing the native libraries becomes error 50001, with
                // the cause written only to the log.
                LibraryInstaller.install(context, baseApkPath, currentVersion);
                long finishCopySo = System.currentTimeMillis();
                recordStepTime(context, "S_COPY_SO", finishCopySo - startCopySo);
                saveInstallState(context, currentVersion, 3);
            } catch (Exception e) {
                HunterLog.logException("copySo failed", e);
                errorCode = 50001;
                errorMessage = "copy so failed";
                return false;
            }
        }
        float curProgress4 = 50.0f;
        if (curProgress < curProgress4) {
            for (StageCallback callback : callbacks) {
                callback.onStageComplete(Stage.HOTUPDATE, BundleUtils.createBundle("param_progress", String.valueOf(curProgress4)));
            }
        }
        if (lastInstallState < 4) {
            HunterLog.logInfo("HotUpdateInstaller_DEX2OAT");
            try {
                long startDex2oat = System.currentTimeMillis();
                // Creating the class loader runs the dex optimization that is timed as S_DEX2OAT.
                // The loader is then used to read the SDK version name. If the loader is null,
                // Class.forName searches only the bootstrap loader, fails, and the error ends as
                // 50005.
                ClassLoader hotUpdateClassLoader = loadDexClassLoader(new File(baseApkPath));
                long finishDex2oat = System.currentTimeMillis();
                recordStepTime(context, "S_DEX2OAT", finishDex2oat - startDex2oat);
                saveSdkVersion(currentVersion, context, hotUpdateClassLoader);
                saveInstallState(context, currentVersion, 4);
            } catch (Throwable e) {
                errorCode = 50005;
                errorMessage = "dex2oat failed! " + e;
                return false;
            }
        }
        float curProgress5 = 66.666664f;
        if (curProgress < curProgress5) {
            for (StageCallback callback : callbacks) {
                callback.onStageComplete(Stage.HOTUPDATE, BundleUtils.createBundle("param_progress", String.valueOf(curProgress5)));
            }
        }
        if (lastInstallState < 5) {
            HunterLog.logInfo("HotUpdateInstaller_CALC_INCREMENT");
            long startIncrement = System.currentTimeMillis();
            try {
                // The increment result is written to "increment" inside the version directory.
                calcIncrement(ApkInfoUtils.getVersionDir(context, currentVersion) + "/increment", baseApkPath);
                long finishIncrement = System.currentTimeMillis();
                recordStepTime(context, "S_CALC_INCREMENT", finishIncrement - startIncrement);
                saveInstallState(context, currentVersion, 5);
            } catch (HunterException e) {
                HunterLog.logException("calcIncrement failed", e);
                errorCode = Integer.parseInt(e.errorCode);
                errorMessage = e.getMessage();
                return false;
            }
        }
        float curProgress6 = 83.33333f;
        if (curProgress < curProgress6) {
            for (StageCallback callback : callbacks) {
                callback.onStageComplete(Stage.HOTUPDATE, BundleUtils.createBundle("param_progress", String.valueOf(curProgress6)));
            }
        }
        // Unlike the other steps this check uses <= 6, so markEffect runs again even when an
        // earlier run reached state 6. The effect mark is therefore re-applied on every install of
        // that version.
        if (lastInstallState <= 6) {
            if (!markEffect(currentVersion, isRestartEffect, context)) {
                return false;
            }
            saveInstallState(context, currentVersion, 6);
        }
        if (curProgress < 100.0f) {
            for (StageCallback callback : callbacks) {
                callback.onStageComplete(Stage.HOTUPDATE, BundleUtils.createBundle("param_progress", "100"));
            }
        }
        HunterLog.logInfo("end realInstall...");
        // onStageStart is sent last, and install's adapter treats it as the success signal.
        for (StageCallback callback : callbacks) {
            callback.onStageStart(Stage.HOTUPDATE);
        }
        // A successful install resets the stored start count to 0.
        HotUpdatePrefs.getInstance().putInt(context, "key_sp_hotupdate_start_count_", 0);
        return true;
    }

    /**
     * With the restart effect, updateVersion is stored as the restart-effect version. Otherwise
     * the stored version is cleared to -1, unless this version is already the restart-effect
     * version; that case fails with 50004. The method writes errorCode and errorMessage only on
     * that failure.
     */
    public static boolean markEffect(int updateVersion, boolean isRestartEffect, @NonNull Context context) {
        int restartEffectVersion = HotUpdateUtils.getRestartEffectVersion(context);
        if (isRestartEffect) {
            HunterLog.logInfo("HotUpdateInstaller_MARK_RESTART_EFFECT");
            if (updateVersion != restartEffectVersion) {
                HotUpdateUtils.saveRestartEffectVersion(context, updateVersion);
            }
        } else if (restartEffectVersion == updateVersion) {
            HunterLog.logFailure("modify not_effect failed. this version is restartEffect");
            errorCode = 50004;
            errorMessage = "modify not_effect failed. this version is restartEffect";
            return false;
        } else {
            HunterLog.logInfo("HotUpdateInstaller_MARK_NOT_EFFECT");
            HotUpdateUtils.saveRestartEffectVersion(context, -1);
        }
        return true;
    }

    /**
     * Reads VERSION_NAME from BuildConfig inside the new APK by reflection. An empty name or any
     * failure is rethrown as RuntimeException, which realInstall turns into 50005.
     */
    private static void saveSdkVersion(int updateVersion, @NonNull Context context, @NonNull ClassLoader hotUpdateClassLoader) {
        try {
            Class<?> buildClazz = Class.forName("com.bytedance.thanos.BuildConfig", true, hotUpdateClassLoader);
            String sdkVersionName = (String) FieldUtils.readStaticField(buildClazz, "VERSION_NAME");
            if (TextUtils.isEmpty(sdkVersionName)) {
                throw new RuntimeException("get thanos sdk verison name failed!");
            }
            HotUpdatePrefs.getInstance().setHotUpdateSdkVersionName(updateVersion, context, sdkVersionName);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    private static void saveApkInfo(int updateVersion, @NonNull Context context, @NonNull String apkFilePath) throws IllegalAccessException {
        // If the archive cannot be parsed, the resulting failure is caught by realInstall as a
        // Throwable and reported as 50000. theme, labelRes and icon are read directly, and
        // versionCode and networkSecurityConfigRes through the field accessor. All five are stored
        // as one JSON object per version.
        ApplicationInfo info = context.getPackageManager().getPackageArchiveInfo(apkFilePath, 0).applicationInfo;
        ObjectFieldAccessor infoAccessor = new ObjectFieldAccessor(info);
        Map<String, Integer> savedInfo = new HashMap<>();
        savedInfo.put("theme", Integer.valueOf(info.theme));
        savedInfo.put("labelRes", Integer.valueOf(info.labelRes));
        savedInfo.put("icon", Integer.valueOf(info.icon));
        savedInfo.put("versionCode", (Integer) infoAccessor.getField("versionCode"));
        savedInfo.put("networkSecurityConfigRes", (Integer) infoAccessor.getFieldAccessible("networkSecurityConfigRes"));
        String json = new Gson().toJson(savedInfo);
        HotUpdatePrefs.getInstance().setHotUpdateApkInfo(updateVersion, context, json);
    }

    private static void calcIncrement(String incrementFilePath, String baseApkPath) throws HunterException {
        // A false result from IncrementComponentManager becomes HunterException 50003.
        if (!IncrementComponentManager.calcIncrement(incrementFilePath, baseApkPath, true)) {
            throw new HunterException("calcIncrement failed", 50003);
        }
    }

    private static void loadInstallTimeRecord(Context context, int lastInstallState) {
        // Only a fresh start (state 0 or lower) wipes the persisted record. In every case the
        // static copy is then reloaded from preferences.
        if (lastInstallState <= 0) {
            HotUpdatePrefs.getInstance().putString(context, "key_install_time_record", "");
        }
        installTimeRecord = HotUpdatePrefs.getInstance().getString(context, "key_install_time_record", "");
    }

    /**
     * Appends one entry and persists the whole record, so a later resume keeps it. From an empty
     * record, S_COPY_APK 120 gives "S_COPY_APK#120", and then S_CHECK 40 gives
     * "S_COPY_APK#120-S_CHECK#40".
     */
    private static void recordStepTime(Context context, String key, long time) {
        HunterLog.logInfo("hotUpdate-recordTime " + key + " cost:" + time);
        if (TextUtils.isEmpty(installTimeRecord)) {
            installTimeRecord = key + "#" + time;
        } else {
            installTimeRecord += "-" + key + "#" + time;
        }
        HotUpdatePrefs.getInstance().putString(context, "key_install_time_record", installTimeRecord);
    }

    private static void checkSignature(@NonNull Context context, @NonNull String apkFilePath) throws HunterException {
        long startTime = System.currentTimeMillis();
        StringBuilder error = new StringBuilder();
        try {
            // The HunterException thrown here is caught by the catch below and wrapped again. The
            // final message then reads "throwable message: checkSignature failed: ..." and the
            // code stays 50002.
            if (!ApkSignatureChecker.checkApkSignature(context, apkFilePath, error)) {
                throw new HunterException("checkSignature failed: " + error, 50002);
            }
        } catch (Throwable t) {
            throw new HunterException("throwable message: " + t.getMessage() + ", error detail: " + error, 50002);
        }
        long endTime = System.currentTimeMillis();
        HunterLog.logInfo("hotUpdate apk check cost:" + (endTime - startTime));
    }

    /**
     * Returns null below API 21 or when the file is null or missing. The time spent building the
     * loader is logged.
     */
    @Nullable
    public static ClassLoader loadDexClassLoader(File hotUpdateApk) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }
        if (hotUpdateApk != null && hotUpdateApk.exists()) {
            long startTime = System.currentTimeMillis();
            ClassLoader hotUpdateClassLoader = DexOptUtils.createDexClassLoader(hotUpdateApk.getAbsolutePath());
            long endTime = System.currentTimeMillis();
            HunterLog.logInfo("dex2oat cost:" + (endTime - startTime));
            return hotUpdateClassLoader;
        }
        HunterLog.logFailure("hotUpdateApk not exists.");
        return null;
    }

    /**
     * Only one version is tracked at a time: version 12 at state 3 is stored as "12_3", and saving
     * for another version overwrites it.
     */
    public static void saveInstallState(Context context, int nextVersion, int nextState) {
        HotUpdatePrefs.getInstance().putString(context, "key_hot_update_install_state", nextVersion + "_" + nextState);
    }

    /**
     * "12_3" gives 3 for target 12 and 0 for target 13. A value without exactly one "_" gives 0,
     * and a part that does not parse counts as 0.
     */
    public static int getInstallState(Context context, int targetVersion) {
        String value = HotUpdatePrefs.getInstance().getString(context, "key_hot_update_install_state", "");
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        String[] data = value.split("_");
        if (data.length != 2) {
            return 0;
        }
        int savedVersion = NumberUtils.parseIntOrZero(data[0]);
        int savedState = NumberUtils.parseIntOrZero(data[1]);
        if (savedVersion == targetVersion) {
            return savedState;
        }
        return 0;
    }
}
