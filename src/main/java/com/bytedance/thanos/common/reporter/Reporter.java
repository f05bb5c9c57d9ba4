/*
 * Builds JSON payloads for installer, dex image, hot-update, entry-info and error events and hands
 * each one to the shared MonitorTypes client from ReporterHolder under a fixed event name. Most
 * report methods fill up to three objects, passed to report as its third, fourth and fifth
 * arguments: a parameter object, a sizes-and-timings object and an error or output object. The int
 * second argument is 0 or the caller's scene value. The installer, dex image, protection, install,
 * load and error reports start their parameter object from buildBaseInfo, and several seed their
 * timing object from buildDexSizeInfo. Each Async method only posts its synchronous twin to the
 * worker executor, and JSON failures are caught so the report is still sent with whatever keys
 * were written.
 */
package com.bytedance.thanos.common.reporter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.monitor.sdk.client.MonitorTypes;
import com.bytedance.thanos.BuildConfig;
import com.bytedance.thanos.ThanosApplication;
import com.bytedance.thanos.common.ThanosGlobals;
import com.bytedance.thanos.common.util.CommonLog;
import com.bytedance.thanos.common.util.HotUpdateUtils;
import com.bytedance.thanos.common.util.ProcessUtils;
import com.bytedance.thanos.common.util.ThanosLogger;
import com.bytedance.thanos.common.util.ThreadUtils;
import com.bytedance.thanos.common.util.ThrowableUtils;
import com.bytedance.thanos.common.util.dexopt.DexOptUtils;
import com.bytedance.thanos.common.util.reflect.FieldUtils;
import com.bytedance.thanos.hunter.HunterManager;
import com.bytedance.thanos.hunter.bean.ApkInfo;
import com.bytedance.thanos.hunter.crash.ApkInfoUtils;
import com.bytedance.thanos.v2.ThanosV2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上报工具类
 */
public class Reporter {
    /**
     * Log tag for the CommonLog, ThanosLogger and Log.e calls in this class; the JSON failure
     * branch in reportThanosError logs under the caller's tag instead.
     */
    private static final String TAG = "reporter";

    /**
     * Stays null until initTimings runs, then holds the first snapshot for good; volatile so a
     * thread reading it sees the fully built object written under the class lock.
     */
    private static volatile Timings timings;

    /**
     * Worker-thread wrapper: the caller returns at once while base info, dex sizes and the report
     * call run on the executor.
     */
    public static void reportEnterSystemInstallerAsync(final boolean preDownload,
                                                       @NonNull final String apkPath,
                                                       @NonNull final String installReason) {
        // Parameters are captured as final values when this is called, so later changes by the
        // caller do not reach the report.
        ThreadUtils.getWorkerExecutor().execute(new Runnable() {
            @Override
            public void run() {
                reportEnterSystemInstaller(preDownload, apkPath, installReason);
            }
        });
    }
    /**
     * Reports entering the system installer: base device and APK info plus pre_download, apkPath
     * and install_reason go third, dex file sizes go fourth and nothing goes fifth. The size
     * object is empty for a non-hot-update APK.
     */
    public static void reportEnterSystemInstaller(final boolean preDownload,
                                                  @NonNull final String apkPath,
                                                  @NonNull final String installReason) {
        JSONObject dexSizeInfo = buildDexSizeInfo();

        JSONObject params = buildBaseInfo();
        // A failing putOpt ends the chain, so later keys are missing, but the base info already in
        // params is still reported.
        try {
            params.putOpt("pre_download", preDownload)
                    .putOpt("apkPath", apkPath)
                    .putOpt("install_reason", installReason);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        CommonLog.logInfo(TAG, "enter_system_installer: " + params + dexSizeInfo);
        // Event name enter_system_installer with 0 as the int argument; the output slot is null
        // because this event carries no text.
        MonitorTypes client = ReporterHolder.getClient();
        client.report("enter_system_installer", 0, params,
                dexSizeInfo, null);
        // Registers a fresh listener on the shared client after every report; it only logs the
        // boolean outcome at debug level.
        ReporterHolder.getClient().addResultListener(new MonitorTypes.ResultListener() {
            @Override
            public void onResult(boolean success) {
                ThanosLogger.logDebug(TAG, "reportEnterSystemInstallerInner result : " + success);
            }
        });
    }

    /**
     * Worker-thread wrapper for reportDeximageOperation; the nullable output strings pass through
     * unchanged and are normalized there.
     */
    public static void reportDeximageOperationAsync(final int operationResult,
                                               final long duration,
                                               final boolean isForceCompile,
                                               @NonNull final String operation,
                                               @Nullable final String normalOutput,
                                               @Nullable final String errorOutput) {
        ThreadUtils.getWorkerExecutor().execute(new Runnable() {
            @Override
            public void run() {
                reportDeximageOperation(operationResult, duration, isForceCompile, operation, normalOutput, errorOutput);
            }
        });
    }

    /**
     * Reports one dex image operation: base info plus operation_result and operation go third, dex
     * sizes plus an optional operation_duration go fourth, and the process output texts go fifth.
     */
    public static void reportDeximageOperation(final int operationResult,
                                               final long duration,
                                               final boolean isForceCompile,
                                               @NonNull final String operation,
                                               @Nullable String normalOutput,
                                               @Nullable String errorOutput) {
        // Null outputs become empty strings because putOpt skips null values; this keeps both
        // output keys present in every report.
        normalOutput = normalOutput == null ? "" : normalOutput;
        errorOutput = errorOutput == null ? "" : errorOutput;

        JSONObject dexSizeInfo = buildDexSizeInfo();
        // Only positive durations are added, e.g. 0 adds nothing while 350 adds operation_duration
        // 350.
        if (duration > 0) {
            try {
                dexSizeInfo.putOpt("operation_duration", duration);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        JSONObject params = buildBaseInfo();
        try {
            params.putOpt("operation_result", operationResult)
                    .putOpt("operation", operation);
            // is_force_compile appears only when operation equals command_compile;
            // TextUtils.equals also tolerates a null operation without throwing.
            if (TextUtils.equals("command_compile", operation)) {
                params.putOpt("is_force_compile", isForceCompile);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // Kept as a separate object so long command output stays out of the parameter object.
        JSONObject outputInfo = new JSONObject();
        try {
            outputInfo.putOpt("normal_output", normalOutput)
                    .putOpt("error_output", errorOutput);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // The log line joins the three objects' text forms back to back with no separator.
        CommonLog.logInfo(TAG, "deximage_operation: " + params + dexSizeInfo + outputInfo);
        // 2. 上报
        ReporterHolder.getClient().report("deximage_operation", 0, params,
                dexSizeInfo, outputInfo);
        // Logs the outcome only; a failed report is not retried here.
        ReporterHolder.getClient().addResultListener(new MonitorTypes.ResultListener() {
            @Override
            public void onResult(boolean success) {
                ThanosLogger.logDebug(TAG, "reportDeximageOperationInner result : " + success);
            }
        });
    }

    /**
     * Keeps the first set of timings and ignores all later calls. The null check and the
     * assignment both run under the class lock, so two racing callers cannot both create a
     * snapshot.
     */
    public static synchronized void initTimings(long totalDuration, long patchDuration,
                                                long checkDuration, long copyApkDuration,
                                                long copySoDuration, long dex2OatDuration,
                                                long loadDuration,
                                                long tt,
                                                long downloadDuration, long installDuration,
                                                long extraDuration) {
        // Already initialized: later arguments are dropped, not merged.
        if (timings != null) {
            return;
        } else {
            timings = new Timings(totalDuration, patchDuration, checkDuration,
                    copyApkDuration, copySoDuration, dex2OatDuration, loadDuration,
                    tt, downloadDuration, installDuration, extraDuration);
        }
    }

    /**
     * Collects the device and APK fields shared by several reports into a fresh object per call,
     * so callers can add keys without affecting other reports. Requires
     * ThanosGlobals.hostApplication to be set, because getApplicationInfo is called on it
     * directly.
     */
    private static JSONObject buildBaseInfo() {
        final JSONObject params = new JSONObject();
        Context hostContext = ThanosGlobals.hostApplication;
        // Read once here and reused both for hot_update_state and for the product_load_state check
        // below.
        boolean isHotUpdate = HotUpdateUtils.isHotUpdateApk();
        // e.g. API level 30 gives OSAPI30.
        String os = "OSAPI" + Build.VERSION.SDK_INT;
        // Reported as hotUpdate or old rather than as a boolean.
        String strIsHotUpdate = isHotUpdate ? "hotUpdate" : "old";
        String processName = ProcessUtils.getProcessName(hostContext);
        ApkInfo apkInfo = ApkInfoUtils.getApkInfo(hostContext);
        // Bitmask test: true only when the FLAG_DEBUGGABLE bit is set in the host's application
        // flags.
        boolean isDebug = (hostContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;

        // Placeholders for when ApkInfoUtils returns no info: empty identities and -1 version
        // codes, so these keys still appear in the payload.
        String apkIdentity = "empty";
        int versionCode = -1;
        String baseApkIdentity = "empty";
        int baseVersionCode = -1;
        // All four fields come from the same ApkInfo object, so current and base values are read
        // together.
        if (apkInfo != null) {
            versionCode = apkInfo.versionCode;
            baseVersionCode = apkInfo.baseVersionCode;
            apkIdentity = apkInfo.apkIdentity;
            baseApkIdentity = apkInfo.baseApkIdentity;
        }

        // Without hot update this equals the compiled-in string used for thanos_sdk_version;
        // otherwise it comes from the class loader held in ThanosApplication.oldClassLoader.
        String baseSdkVersionName = getBaseSdkVersion();
        String romFingureprint = Build.FINGERPRINT;
        String model = Build.MODEL;
        String brand = Build.BRAND;
        String manufacturer = Build.MANUFACTURER;
        // A JSONException aborts the chain at the failing key, skipping the keys after it as well
        // as the aid/did and load-state blocks, and the exception is then stored under json_error.
        try {
            params
                    .putOpt("process_name", processName)
                    .putOpt("os_api", os)
                    .putOpt("hot_update_state", strIsHotUpdate)
                    .putOpt("apk_identity", apkIdentity)
                    .putOpt("base_apk_identity", baseApkIdentity)
                    .putOpt("version_code", versionCode)
                    .putOpt("base_version_code", baseVersionCode)
                    .putOpt("thanos_sdk_version", "1.0.0-rc12")
                    .putOpt("base_thanos_sdk_version", baseSdkVersionName)
                    .putOpt("rom_fingureprint", romFingureprint)
                    .putOpt("model", model)
                    .putOpt("brand", brand)
                    .putOpt("manufacturer", manufacturer)
                    .putOpt("debuggable", isDebug);
            //增加aid和did
            if (ThanosV2.getGlobalThanosConfig() != null) {
                // Added only when a global config exists; a null aid or did value is skipped by
                // putOpt.
                params
                        .putOpt("host_aid_str", ThanosV2.getGlobalThanosConfig().aid)
                        .putOpt("host_did_str", ThanosV2.getGlobalThanosConfig().did);
            }
            // The loaded dex formats are only reported for a hot-update APK.
            if(isHotUpdate) {
                params.putOpt("product_load_state", DexOptUtils.getLoadedDexFormats());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            try {
                // Stores the exception object itself; the nested try keeps a second failure from
                // escaping buildBaseInfo.
                params.putOpt("json_error", e);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        // Returned even after a failure, so callers always get a usable, possibly partial, object.
        return params;
    }

    /**
     * Returns the base APK's dex file sizes for a hot-update APK and an empty object otherwise.
     * Keys depend on the API level: art_size from N (24), odex_size and vdex_size from O (26),
     * dex_size below O. E.g. API 25 gives art_size and dex_size, API 23 only dex_size, API 29
     * art_size, odex_size and vdex_size. Callers add timing keys to the returned object.
     */
    private static JSONObject buildDexSizeInfo() {
        JSONObject params = new JSONObject();
        // Non-hot-update APKs get an empty, still mutable object, so callers can add durations
        // without a null check.
        if (!HotUpdateUtils.isHotUpdateApk()) {
            return params;
        }
        try {

            DexOptUtils.DexFileSizes baseApkSizes = DexOptUtils.getBaseApkSizes();
            // A null sizes result leaves the object empty rather than failing.
            if (baseApkSizes != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    params.putOpt("art_size", baseApkSizes.artSize);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    params.putOpt("odex_size", baseApkSizes.odexSize);
                    params.putOpt("vdex_size", baseApkSizes.vdexSize);
                } else {
                    params.putOpt("dex_size", baseApkSizes.dexSize);
                }
            }
        } catch (Throwable e) {
            // Any failure while reading sizes keeps whatever keys were already added.
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Finds the SDK version that the base APK was built with. BuildConfig is loaded by name
     * through ThanosApplication.oldClassLoader and its static VERSION_NAME is read by reflection;
     * any failure, including a missing class or field or a value that is not a String, yields
     * unknown.
     */
    @NonNull
    private static String getBaseSdkVersion() {
        // Without hot update the same compiled-in string as thanos_sdk_version is returned, so
        // both keys match.
        if (!HotUpdateUtils.isHotUpdateApk()) {
            return "1.0.0-rc12";
        }
        try {
            Class<?> cls = ThanosApplication.oldClassLoader
                    .loadClass(BuildConfig.class.getName());
            Object versionName = FieldUtils.getStaticField(cls, "VERSION_NAME");
            return (String) versionName;
        } catch (Throwable e) {
            return "unknown";
        }

    }

    /**
     * Worker-thread wrapper for reportHotUpdateProtected.
     */
    public static void reportHotUpdateProtectedAsync(final int currentVersion, final int offset) {
        ThreadUtils.getWorkerExecutor().execute(new Runnable() {
            @Override
            public void run() {
                reportHotUpdateProtected(currentVersion, offset);
            }
        });

    }

    /**
     * Reports hot_update_protected with base info plus one combined version string; no size or
     * error object is sent.
     */
    public static void reportHotUpdateProtected(int currentVersion, int offset) {
        JSONObject params = buildBaseInfo();
        try {
            // e.g. currentVersion 5 and offset 7 give the string 5 -> 7.
            params.putOpt("cur_ver_new_ver", (currentVersion + " -> " + offset));
        } catch (JSONException e) {
            CommonLog.logError(TAG, "reportHotUpdateProtected error", e);
        }
        CommonLog.logInfo(TAG, "hotupdate_protected: " + params.toString());

        // Only the parameter object is sent; both extra slots are null.
        ReporterHolder.getClient().report("hotupdate_protected", 0, params,
                null, null);
        ReporterHolder.getClient().addResultListener(new MonitorTypes.ResultListener() {
            @Override
            public void onResult(boolean success) {
                ThanosLogger.logDebug(TAG, "reportHotUpdateProtected result : " + success);
            }
        });
    }

    /**
     * Reports a restart state under a key built from the app channel, with the message as error
     * info. No base device info is added.
     */
    public static void reportRestartApp(String state, String msg) {
        String channel = "unknown";

        // The catch covers a throwing provider call and a null provider alike, leaving unknown as
        // the channel.
        try {
            channel = HunterManager.getAppInfoProvider().getChannel();
        } catch (Throwable t) {
            //ignore
        }

        JSONObject params = new JSONObject();
        try {
            // The key depends on the channel, e.g. channel beta gives beta_restart_state; a null
            // channel gives null_restart_state by string concatenation.
            params.putOpt(channel + "_restart_state", state);
        } catch (JSONException e) {
            CommonLog.logError(TAG, "reportRestartApp error", e);
        }

        // A null msg is skipped by putOpt, leaving the error object empty but still sent.
        JSONObject errorInfo = new JSONObject();
        try {
            errorInfo.putOpt("message", msg);
        } catch (JSONException e) {
            CommonLog.logError(TAG, "reportRestartApp error", e);
        }

        CommonLog.logInfo(TAG, "restart_app: " + params.toString() + errorInfo.toString());

        // The restart state goes third and the message fifth; the fourth slot is null.
        ReporterHolder.getClient().report("restart_app", 0, params,
                null, errorInfo);
        ReporterHolder.getClient().addResultListener(new MonitorTypes.ResultListener() {
            @Override
            public void onResult(boolean success) {
                ThanosLogger.logDebug(TAG, "reportRestartApp result : " + success);
            }
        });
    }

    /**
     * Reports mark_need_upload_entry_info with only the given fields and no base device info; a
     * null message leaves the error object empty.
     */
    public static void reportMarkNeedUploadEntryInfos(int markPackageVersion,
                                                      String currentApkIdentity, int targetPackageVersion,
                                                      String channel,
                                                      @Nullable String message) {
        JSONObject params = new JSONObject();
        try {
            params.putOpt("package_version", markPackageVersion)
                    .putOpt("current_apk_identity", currentApkIdentity)
                    .putOpt("target_package_version", targetPackageVersion)
                    .putOpt("channel", channel);
        } catch (JSONException e) {
            CommonLog.logError(TAG, "reportMarkNeedUploadEntryInfos error", e);
        }

        JSONObject errorInfo = new JSONObject();
        try {
            errorInfo.putOpt("message", message);
        } catch (JSONException e) {
            CommonLog.logError(TAG, "reportMarkNeedUploadEntryInfos error", e);
        }

        // The log line shows params and errorInfo back to back.
        CommonLog.logInfo(TAG, "mark_need_upload_entry_info: " + params.toString() + errorInfo.toString());

        ReporterHolder.getClient().report("mark_need_upload_entry_info",
                0, params,
                null, errorInfo);

        ReporterHolder.getClient().addResultListener(new MonitorTypes.ResultListener() {
            @Override
            public void onResult(boolean success) {
                ThanosLogger.logDebug(TAG, "reportMarkNeedUploadEntryInfos result : " + success);
            }
        });
    }

    /**
     * Reports upload_entry_info; is_success is sent as 1 or 0 rather than as a boolean, alongside
     * the raw result code.
     */
    public static void reportUploadEntryInfo(int markPackageVersion,
                                             String currentApkIdentity,
                                             String channel, boolean isSuccess,
                                             int code, @Nullable String message) {
        JSONObject params = new JSONObject();
        try {
            params.putOpt("package_version", markPackageVersion)
                    .putOpt("current_apk_identity", currentApkIdentity)
                    .putOpt("channel", channel)
                    .putOpt("is_success", isSuccess ? 1 : 0)
                    .putOpt("code", code);
        } catch (JSONException e) {
            CommonLog.logError(TAG, "reportUploadEntryInfo error", e);
        }

        // A null message leaves this object empty, so a success normally reports an empty error
        // object.
        JSONObject errorInfo = new JSONObject();
        try {
            errorInfo.putOpt("message", message);
        } catch (JSONException e) {
            CommonLog.logError(TAG, "reportUploadEntryInfo error", e);
        }

        CommonLog.logInfo(TAG, "upload_entry_info: " + params.toString() + errorInfo.toString());

        // Event name upload_entry_info with the fixed int argument 0 and no timing object.
        ReporterHolder.getClient().report("upload_entry_info",
                0, params,
                null, errorInfo);

        ReporterHolder.getClient().addResultListener(new MonitorTypes.ResultListener() {
            @Override
            public void onResult(boolean success) {
                ThanosLogger.logDebug(TAG, "reportUploadEntryInfo result : " + success);
            }
        });
    }

    /**
     * Reports start_calculate_entry_info with version, identity and channel only; both extra slots
     * are null.
     */
    public static void reportStartCalculateEntryInfos(int markPackageVersion,
                                                      String currentApkIdentity,
                                                      String channel) {
        JSONObject params = new JSONObject();
        try {
            params.putOpt("package_version", markPackageVersion)
                    .putOpt("current_apk_identity", currentApkIdentity)
                    .putOpt("channel", channel);
        } catch (JSONException e) {
            CommonLog.logError(TAG, "reportStartCalculateEntryInfos error", e);
        }
        CommonLog.logInfo(TAG, "start_calculate_entry_info: " + params.toString());

        // No error object: this event carries no message.
        ReporterHolder.getClient().report("start_calculate_entry_info",
                0, params, null, null);

        ReporterHolder.getClient().addResultListener(new MonitorTypes.ResultListener() {
            @Override
            public void onResult(boolean success) {
                ThanosLogger.logDebug(TAG, "reportStartCalculateEntryInfos result : " + success);
            }
        });
    }

    /**
     * Same payload shape as reportStartCalculateEntryInfos, sent as calculate_entry_info_success.
     */
    public static void reportCalculateEntryInfosSuccess(int markPackageVersion,
                                                        String currentApkIdentity,
                                                        String channel) {
        JSONObject params = new JSONObject();
        try {
            params.putOpt("package_version", markPackageVersion)
                    .putOpt("current_apk_identity", currentApkIdentity)
                    .putOpt("channel", channel);
        } catch (JSONException e) {
            CommonLog.logError(TAG, "reportCalculateEntryInfosSuccess error", e);
        }

        CommonLog.logInfo(TAG, "calculate_entry_info_success: " + params.toString());

        ReporterHolder.getClient().report("calculate_entry_info_success",
                0, params, null, null);

        ReporterHolder.getClient().addResultListener(new MonitorTypes.ResultListener() {
            @Override
            public void onResult(boolean success) {
                ThanosLogger.logDebug(TAG, "reportCalculateEntryInfosSuccess result : " + success);
            }
        });
    }

    /**
     * Reports start_upload_entry_info; same shape as reportMarkNeedUploadEntryInfos but without
     * target_package_version.
     */
    public static void reportStartUploadEntryInfos(int markPackageVersion,
                                                   String currentApkIdentity,
                                                   String channel,
                                                   @Nullable String message) {
        JSONObject params = new JSONObject();
        try {
            params.putOpt("package_version", markPackageVersion)
                    .putOpt("current_apk_identity", currentApkIdentity)
                    .putOpt("channel", channel);
        } catch (JSONException e) {
            CommonLog.logError(TAG, "reportStartUploadEntryInfos error", e);
        }

        // The optional message goes to the fifth slot under message, not error_msg.
        JSONObject errorInfo = new JSONObject();
        try {
            errorInfo.putOpt("message", message);
        } catch (JSONException e) {
            CommonLog.logError(TAG, "reportStartUploadEntryInfos error", e);
        }

        CommonLog.logInfo(TAG, "start_upload_entry_info: " + params.toString() + errorInfo.toString());

        ReporterHolder.getClient().report("start_upload_entry_info",
                0, params,
                null, errorInfo);

        ReporterHolder.getClient().addResultListener(new MonitorTypes.ResultListener() {
            @Override
            public void onResult(boolean success) {
                ThanosLogger.logDebug(TAG, "reportStartUploadEntryInfos result : " + success);
            }
        });
    }

    /**
     * Reports update_check_finish. The target version is a String here, unlike the int used by the
     * download and patch reports, and sence goes to report as its int argument instead of 0. No
     * base device info is added.
     */
    public static void reportUpdateCheckFinish(int Version, String targetVersion,
                                               int sence, int updateCheckResult,
                                               String downloadType, String packType, boolean fromGameServer,
                                               int errorCode, @Nullable String errorMessage) {
        // fromGameServer is stored as the text true or false, not as a JSON boolean.
        JSONObject params = new JSONObject();
        try {
            params.putOpt("package_version", Version)
                    .putOpt("target_package_version", targetVersion)
                    .putOpt("updateCheckResult", updateCheckResult)
                    .putOpt("downloadType", downloadType)
                    .putOpt("packType", packType)
                    .putOpt("fromGameServer", String.valueOf(fromGameServer))
                    .putOpt("error_code", errorCode);
        } catch (JSONException e) {
            CommonLog.logError(TAG, "reportUpdateCheckFinishEvent error", e);
        }

        JSONObject errorInfo = new JSONObject();
        try {
            // Note the key error_msg here, while the entry-info reports use message.
            errorInfo.putOpt("error_msg", errorMessage);
        } catch (JSONException e) {
            CommonLog.logError(TAG, "reportUpdateCheckFinishEvent error", e);
        }

        CommonLog.logInfo(TAG, "update_check_finish: " + params.toString() + errorInfo.toString());

        // sence is forwarded unchanged as the report's int argument.
        ReporterHolder.getClient().report("update_check_finish",
                sence, params, null, errorInfo);

        ReporterHolder.getClient().addResultListener(new MonitorTypes.ResultListener() {
            @Override
            public void onResult(boolean success) {
                ThanosLogger.logDebug(TAG, "reportUpdateCheckFinishEvent result : " + success);
            }
        });
    }

    /**
     * Reports update_download_finish with timings kept apart from params.
     */
    public static void reportUpdateDownloadFinish(int currentVersion, int targetVersion,
                                                  int sence, int packageType, long downloadDuration,
                                                  long size, int downloadType, boolean fromGameServer, int errorCode,
                                                  @Nullable String errorMessage) {
        // Timing keys are added only for non-negative values, e.g. duration -1 with size 2048
        // sends only download_size; zero is kept.
        JSONObject timeParams = new JSONObject();

        try {
            if (downloadDuration >= 0) {
                timeParams.putOpt("download_duration", downloadDuration);
            }
            if (size >= 0) {
                timeParams.putOpt("download_size", size);
            }
        } catch (JSONException e) {
            CommonLog.logError(TAG, "reportUpdateDownloadFinishEvent error", e);
        }

        // params carries no base device info, unlike the install and load reports.
        JSONObject params = new JSONObject();

        try {
            params.putOpt("package_version", currentVersion)
                    .putOpt("target_package_version", targetVersion)
                    .putOpt("package_type", packageType)
                    .putOpt("downloadType", downloadType)
                    .putOpt("fromGameServer", String.valueOf(fromGameServer))
                    .putOpt("error_code", errorCode);
        } catch (JSONException e) {
            CommonLog.logError(TAG, "reportUpdateDownloadFinishEvent error", e);
        }

        JSONObject errorInfo = new JSONObject();
        try {
            errorInfo.putOpt("error_msg", errorMessage);
        } catch (JSONException e) {
            CommonLog.logError(TAG, "reportUpdateDownloadFinishEvent error", e);
        }

        CommonLog.logInfo(TAG, "update_download_finish: " + params.toString() + timeParams.toString() + errorInfo.toString());

        // params, timings and error text go to the third, fourth and fifth slots.
        ReporterHolder.getClient().report("update_download_finish",
                sence, params, timeParams, errorInfo);

        ReporterHolder.getClient().addResultListener(new MonitorTypes.ResultListener() {
            @Override
            public void onResult(boolean success) {
                ThanosLogger.logDebug(TAG, "reportUpdateDownloadFinishEvent result : " + success);
            }
        });
    }

    /**
     * Reports update_patch_finish. Each timing and size value is added only when non-negative, and
     * sizes are floats while timings are longs, all in one timing object.
     */
    public static void reportUpdatePatchFinish(int currentVersion, int packageType,
                                               int targetVersion, int sence, int downloadType,
                                               long duration, long pathDuration, long checkDuration,
                                               float saveSize, float patchSize, float oldPackageSize,
                                               float targetPackageSize, boolean fromGameServer, int errorCode,
                                               @Nullable String errorMessage) {
        JSONObject timeParams = new JSONObject();

        try {
            if (duration >= 0) {
                timeParams.putOpt("patch_total_duration", duration);
            }
            if (pathDuration >= 0) {
                timeParams.putOpt("patch_patch_duration", pathDuration);
            }
            if (checkDuration >= 0) {
                timeParams.putOpt("patch_check_duration", checkDuration);
            }
            // A float NaN also fails the >= 0 test, so an unset NaN size is omitted instead of
            // reaching putOpt.
            if (saveSize >= 0) {
                timeParams.putOpt("save_size", saveSize);
            }
            if (patchSize >= 0) {
                timeParams.putOpt("patch_size", patchSize);
            }
            if (oldPackageSize >= 0) {
                timeParams.putOpt("old_package_size", oldPackageSize);
            }
            if (targetPackageSize >= 0) {
                timeParams.putOpt("target_package_size", targetPackageSize);
            }
        } catch (JSONException e) {
            CommonLog.logError(TAG, "reportUpdatePatchFinishEvent error", e);
        }

        // As in the download report, no base device info is merged into params.
        JSONObject params = new JSONObject();

        try {
            params.putOpt("package_version", currentVersion)
                    .putOpt("target_package_version", targetVersion)
                    .putOpt("downloadType", downloadType)
                    .putOpt("fromGameServer", String.valueOf(fromGameServer))
                    .putOpt("package_type", packageType)
                    .putOpt("error_code", errorCode);
        } catch (JSONException e) {
            CommonLog.logError(TAG, "reportUpdatePatchFinishEvent error", e);
        }

        JSONObject errorInfo = new JSONObject();
        try {
            errorInfo.putOpt("error_msg", errorMessage);
        } catch (JSONException e) {
            CommonLog.logError(TAG, "reportUpdatePatchFinishEvent error", e);
        }

        CommonLog.logInfo(TAG, "update_patch_finish: " + params.toString() + timeParams.toString() + errorInfo.toString());

        // sence forwarded as the int argument; all three objects are sent.
        ReporterHolder.getClient().report("update_patch_finish",
                sence, params, timeParams, errorInfo);

        ReporterHolder.getClient().addResultListener(new MonitorTypes.ResultListener() {
            @Override
            public void onResult(boolean success) {
                ThanosLogger.logDebug(TAG, "reportUpdatePatchFinishEvent result : " + success);
            }
        });
    }


    /**
     * Worker-thread wrapper for reportHotUpdateInstallFinish; every argument is captured as final
     * for the Runnable.
     */
    public static void reportHotUpdateInstallFinishAsync(final int markPackageVersion,
                                                         final int basePackageVersion,
                                                         final int targetPackageVersion,
                                                         final int sence, final int installType,
                                                         final long duration, final long checkDuration, final long
                                                                 copyApkDuration,
                                                         final long copySoDuration, final long dex2OatDuration,
                                                         final boolean fromGameServer, final int errorCode,
                                                         @Nullable final String errorMessage) {
        ThreadUtils.getWorkerExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Reporter.reportHotUpdateInstallFinish(markPackageVersion, basePackageVersion,
                        targetPackageVersion, sence, installType, duration, checkDuration,
                        copyApkDuration, copySoDuration, dex2OatDuration, fromGameServer,
                        errorCode, errorMessage);

            }
        });
    }

    /**
     * Reports hot_update_install_finish. params starts from buildBaseInfo and adds versions,
     * install type, source flag and error code.
     */
    public static void reportHotUpdateInstallFinish(final int markPackageVersion,
                                                    final int basePackageVersion,
                                                    final int targetPackageVersion,
                                                    int sence, int installType,
                                                    long duration, long checkDuration, long copyApkDuration,
                                                    long copySoDuration, long dex2OatDuration,
                                                    boolean fromGameServer, int errorCode,
                                                    @Nullable String errorMessage) {
        // Seeding from buildDexSizeInfo puts dex size keys and install durations in the same
        // fourth-slot object; for a non-hot-update APK only the durations appear.
        JSONObject timeParams = buildDexSizeInfo();

        try {
            // Each duration is added only when non-negative, e.g. checkDuration -1 is left out
            // while 0 is kept.
            if (duration >= 0) {
                timeParams.putOpt("install_total_duration", duration);
            }
            if (checkDuration >= 0) {
                timeParams.putOpt("install_check_duration", checkDuration);
            }
            if (copyApkDuration >= 0) {
                timeParams.putOpt("install_copyApk_duration", copyApkDuration);
            }
            if (copySoDuration >= 0) {
                timeParams.putOpt("install_copySo_duration", copySoDuration);
            }
            if (dex2OatDuration >= 0) {
                timeParams.putOpt("install_dex2Oat_duration", dex2OatDuration);
            }
        } catch (JSONException e) {
            CommonLog.logError(TAG, "reportHotUpdateInstallFinishEvent error", e);
        }

        JSONObject params = buildBaseInfo();

        try {
            params.putOpt("package_version", markPackageVersion)
                    .putOpt("base_package_version", basePackageVersion)
                    .putOpt("target_package_version", targetPackageVersion)
                    .putOpt("installType", installType)
                    .putOpt("fromGameServer", String.valueOf(fromGameServer))
                    .putOpt("error_code", errorCode);
        } catch (JSONException e) {
            CommonLog.logError(TAG, "reportHotUpdateInstallFinishEvent error", e);
        }

        // A null errorMessage leaves this object empty.
        JSONObject errorInfo = new JSONObject();
        try {
            errorInfo.putOpt("error_msg", errorMessage);
        } catch (JSONException e) {
            CommonLog.logError(TAG, "reportHotUpdateInstallFinishEvent error", e);
        }

        CommonLog.logInfo(TAG, "hot_update_install_finish: " + params.toString() + timeParams.toString() + errorInfo.toString());

        // The int argument is the caller's sence, not 0.
        ReporterHolder.getClient().report("hot_update_install_finish",
                sence, params, timeParams, errorInfo);

        ReporterHolder.getClient().addResultListener(new MonitorTypes.ResultListener() {
            @Override
            public void onResult(boolean success) {
                ThanosLogger.logDebug(TAG, "reportHotUpdateInstallFinishEvent result : " + success);
            }
        });
    }

    /**
     * Worker-thread wrapper for reportHotUpdateLoadFinish.
     */
    public static void reportHotUpdateLoadFinishAsync(final int markPackageVersion,
                                                      final int basePackageVersion,
                                                      final int sence, final long loadDuration,
                                                      final String processName, final int errorCode,
                                                      @Nullable final String errorMessage) {
        ThreadUtils.getWorkerExecutor().execute(new Runnable() {
            @Override
            public void run() {
                reportHotUpdateLoadFinish(markPackageVersion, basePackageVersion,
                        sence, loadDuration, processName, errorCode, errorMessage);
            }
        });
    }

    /**
     * Reports hot_update_load_finish with dex sizes plus load_duration as timings and base info
     * plus version, process and error code as params.
     */
    public static void reportHotUpdateLoadFinish(int markPackageVersion,
                                                 int basePackageVersion,
                                                 int sence, long loadDuration,
                                                 String processName, int errorCode,
                                                 @Nullable String errorMessage) {

        JSONObject timeParams = buildDexSizeInfo();

        try {
            // Non-negative durations only; a negative load time leaves just the dex size keys.
            if (loadDuration >= 0) {
                timeParams.putOpt("load_duration", loadDuration);
            }
        } catch (JSONException e) {
            CommonLog.logError(TAG, "reportHotUpdateLoadFinishEvent error", e);
        }

        JSONObject params = buildBaseInfo();
        try {
            // process_name here replaces the value buildBaseInfo wrote, since putting an existing
            // key overwrites it; a null processName is skipped, so the base value stays.
            params.putOpt("package_version", markPackageVersion)
                    .putOpt("base_package_version", basePackageVersion)
                    .putOpt("process_name", processName)
                    .putOpt("error_code", errorCode);
        } catch (JSONException e) {
            CommonLog.logError(TAG, "reportHotUpdateLoadFinishEvent error", e);
        }

        JSONObject errorInfo = new JSONObject();
        try {
            errorInfo.putOpt("error_msg", errorMessage);
        } catch (JSONException e) {
            CommonLog.logError(TAG, "reportHotUpdateLoadFinishEvent error", e);
        }

        // processName shows twice in the log line: inside params and appended at the end.
        CommonLog.logInfo(TAG, "hot_update_load_finish: " + params.toString() + timeParams.toString() + errorInfo.toString() + " processName:" + processName);

        ReporterHolder.getClient().report("hot_update_load_finish",
                sence, params, timeParams, errorInfo);

        ReporterHolder.getClient().addResultListener(new MonitorTypes.ResultListener() {
            @Override
            public void onResult(boolean success) {
                ThanosLogger.logDebug(TAG, "reportHotUpdateLoadFinishEvent result : " + success);
            }
        });
    }


    /**
     * Worker-thread wrapper for reportThanosError.
     */
    public static void reportThanosErrorAsync(final int scene, @NonNull final String tag,
                                              @Nullable final String message, @Nullable final Throwable tr,
                                              final boolean isOtherMsg) {
        ThreadUtils.getWorkerExecutor().execute(new Runnable() {
            @Override
            public void run() {
                reportThanosError(scene, tag, message, tr, isOtherMsg);
            }
        });
    }

    /**
     * Reports thanos_error with the object roles swapped compared with the other reports: base
     * info plus msg goes third, while tag, message, throwable text and process name go fifth. It
     * logs through Log.e and registers no result listener.
     */
    public static void reportThanosError(int scene, @NonNull String tag,
                                         @Nullable String message, @Nullable Throwable tr,
                                         boolean isOtherMsg) {
        JSONObject params = new JSONObject();
        String processName = null;
        // Looked up only when ThanosGlobals.appContext is set; otherwise process_name becomes
        // unknown.
        if(ThanosGlobals.appContext != null) {
            processName = ProcessUtils.getProcessName(ThanosGlobals.appContext);
        }
        try {
            // A null message is skipped by putOpt, so the key is then absent.
            params
                    .putOpt("tag", tag)
                    .putOpt("message", message)
                    .putOpt("throwable", ThrowableUtils.toText(tr))
                    .putOpt("process_name", processName == null ? "unknown" : processName);
        } catch (JSONException e) {
            ThanosLogger.LogDispatcher.error(tag, "ThanosLog.e", e);
        }

        // buildBaseInfo still needs ThanosGlobals.hostApplication, independent of the appContext
        // check above.
        JSONObject filterBean = buildBaseInfo();
        try {
            // msg is the message when isOtherMsg is true and the literal other when false, e.g.
            // isOtherMsg false with message timeout sends msg other.
            filterBean.putOpt("msg", isOtherMsg ? message : "other");
        } catch (JSONException e) {
            //ignore
        }

        // Logged at error level on every call, whatever scene or tag is given.
        Log.e(TAG, "thanos_error, " + message + ", " + filterBean + params);
        // scene is the int argument; the detail object goes to the fifth slot and the fourth is
        // null.
        ReporterHolder.getClient().report("thanos_error", scene, filterBean, null, params);
    }

    /**
     * Holds the values passed to initTimings; every field is final and set once in the
     * constructor, so a stored snapshot never changes.
     */
    private static final class Timings {
        final long totalDuration;
        final long patchDuration;
        final long checkDuration;
        final long copyApkDuration;
        final long copySoDuration;
        final long dex2OatDuration;
        final long loadDuration;
        final long tt;
        final long downloadDuration;
        final long installDuration;
        final long extraDuration;

        /**
         * Arguments are copied field by field in the same order as initTimings receives them.
         */
        private Timings(long totalDuration, long patchDuration, long checkDuration, long copyApkDuration, long copySoDuration, long dex2OatDuration, long loadDuration, long tt, long downloadDuration, long installDuration, long extraDuration) {
            this.totalDuration = totalDuration;
            this.patchDuration = patchDuration;
            this.checkDuration = checkDuration;
            this.copyApkDuration = copyApkDuration;
            this.copySoDuration = copySoDuration;
            this.dex2OatDuration = dex2OatDuration;
            this.loadDuration = loadDuration;
            this.tt = tt;
            this.downloadDuration = downloadDuration;
            this.installDuration = installDuration;
            this.extraDuration = extraDuration;
        }
    }
}
