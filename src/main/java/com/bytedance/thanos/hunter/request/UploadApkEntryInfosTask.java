/*
 * Computes per-entry information for the installed base APK and uploads it on a worker thread,
 * with a persisted preference flag that records whether an upload is still owed. markNeedUpload
 * sets the flag, and uploadEntryInfosIfNeed calls startUpload only while the flag is set.
 * startUpload queues at most one task at a time, guarded by the static uploading field. run()
 * locates the base APK through ApplicationInfo.sourceDir, has ZipFileByteAnalyzeUtils compute the
 * entry map and sends it through HunterClient. handleUploadResponse then routes to
 * onUploadSucceeded, which clears the flag, or to onUploadFailed, which keeps it; both report to
 * Reporter and reset uploading so a later call can queue a new task.
 */
package com.bytedance.thanos.hunter.request;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.remote.zipdiff.EntryInfo;
import com.bytedance.remote.zipdiff.ZipFileByteAnalyzeUtils;
import com.bytedance.thanos.common.ThanosGlobals;
import com.bytedance.thanos.common.reporter.Reporter;
import com.bytedance.thanos.common.util.ProcessUtils;
import com.bytedance.thanos.common.util.ThanosConfigPrefs;
import com.bytedance.thanos.common.util.ThreadUtils;
import com.bytedance.thanos.hunter.HunterManager;
import com.bytedance.thanos.hunter.bean.ApkInfo;
import com.bytedance.thanos.hunter.bean.UploadEntryInfosResponse;
import com.bytedance.thanos.hunter.crash.ApkInfoUtils;
import com.bytedance.thanos.hunter.support.HunterLog;

import java.io.File;
import java.util.Map;

public class UploadApkEntryInfosTask implements Runnable {

    /**
     * True from the moment startUpload queues a task until a response handler resets it, so
     * repeated calls in between queue nothing; volatile because the worker thread resets it while
     * other threads read it.
     */
    private static volatile boolean uploading;

    private final Context applicationContext;
    private final ApkInfo apkInfo;

    /**
     * Writes the flag only when the process name check passes or the caller vouches for the hunter
     * process through the argument; anywhere else it just logs.
     */
    public static synchronized void markNeedUpload(boolean inHunterProcess) {
        if (isInHunterProcess(ThanosGlobals.appContext) || inHunterProcess) {
            ThanosConfigPrefs.putBoolean(
                    "thanos_hunter_need_to_upload_entry_infos", true);
        } else {
            HunterLog.logInfo("setNeedUploadEntryInfosFlag method need to run in hunter process");
        }
    }

    /**
     * forceRetry skips the process check, but an upload still starts only if the persisted flag
     * was set earlier.
     */
    public static synchronized void uploadEntryInfosIfNeed(boolean forceRetry) {
        if (isInHunterProcess(ThanosGlobals.appContext) || forceRetry) {
            if (ThanosConfigPrefs.getBoolean(
                    "thanos_hunter_need_to_upload_entry_infos", false)) {
                startUpload();
            }
        } else {
            HunterLog.logInfo("uploadEntryInfosIfNeed method need to run in hunter process");
        }
    }

    /**
     * The check and the assignment run under the class lock, so two synchronized callers cannot
     * both see false and queue two tasks.
     */
    public static synchronized void startUpload() {
        if (!uploading) {
            ThreadUtils.getWorkerExecutor().execute(new UploadApkEntryInfosTask(ThanosGlobals.appContext));
            uploading = true;
        }
    }


    /**
     * A process counts as hunter only if its name ends with ":hunter", e.g. "com.example:hunter";
     * a null context or unknown name yields false.
     */
    private static boolean isInHunterProcess(@NonNull Context context) {
        if (context == null) {
            return false;
        }
        String currentProcessName = ProcessUtils.getProcessName(context);
        return currentProcessName != null && currentProcessName.endsWith(":hunter");
    }

    /**
     * Outside the hunter process the flag stays set, so a later uploadEntryInfosIfNeed call will
     * upload again.
     */
    private static synchronized void clearNeedUploadEntryInfosFlag(@NonNull Context context) {
        if (isInHunterProcess(context)) {
            ThanosConfigPrefs.remove("thanos_hunter_need_to_upload_entry_infos");
        } else {
            HunterLog.logInfo("clearNeedUploadEntryInfosFlag method need to run in hunter process");
        }
    }

    /**
     * Clearing the flag first means later uploadEntryInfosIfNeed calls do nothing; missing ApkInfo
     * is reported with the placeholders -1, "null" and "channel".
     */
    private static synchronized void onUploadSucceeded(@NonNull Context context, @NonNull ApkInfo apkInfo) {
        clearNeedUploadEntryInfosFlag(context);
        uploading = false;
        HunterLog.logInfo("upload entry infos success!");
        int versionCode = apkInfo != null ? apkInfo.versionCode : -1;
        String newApkIdentity = apkInfo != null ? apkInfo.apkIdentity : "null";
        String channelFromAppInfoProvider = "channel";
        if (apkInfo != null) {
            channelFromAppInfoProvider = HunterManager.getAppInfoProvider().getChannel();
        }
        Reporter.reportUploadEntryInfo(versionCode, newApkIdentity, channelFromAppInfoProvider, true, -1, "upload entry info success");
    }

    /**
     * Unlike success, the need-upload flag is left in place, so the next uploadEntryInfosIfNeed
     * call retries.
     */
    private static synchronized void onUploadFailed(int failedCode, @Nullable String info, @NonNull ApkInfo apkInfo) {
        uploading = false;
        HunterLog.logInfo("upload entry infos failed: " + info);
        int versionCode = -1;
        String newApkIdentity = "null";
        String channelFromAppInfoProvider = "channel";
        if (apkInfo != null) {
            versionCode = apkInfo.versionCode;
            newApkIdentity = apkInfo.apkIdentity;
            channelFromAppInfoProvider = HunterManager.getAppInfoProvider().getChannel();
        }
        Reporter.reportUploadEntryInfo(versionCode, newApkIdentity, channelFromAppInfoProvider, false, failedCode, info);
    }

    @Override
    public void run() {
        if (applicationContext == null) {
            HunterLog.logInfo("UploadApkEntryIfnosTask.run: mApplicationContext == null");
            return;
        }

        // Placeholders used in every report when ApkInfo could not be loaded.
        int versionCode = -1;
        String apkIdentity = "null";
        String channel = "channel";
        if (apkInfo != null) {
            versionCode = apkInfo.versionCode;
            apkIdentity = apkInfo.apkIdentity;
            channel = HunterManager.getAppInfoProvider().getChannel();
        }

        // Reported before any check, so each failure below follows a start event for the same
        // version and identity.
        Reporter.reportStartCalculateEntryInfos(versionCode, apkIdentity, channel);
        ApplicationInfo applicationInfo = applicationContext.getApplicationInfo();
        if (applicationInfo == null) {
            // Local failures use the fixed codes 4097 to 4100, one per step, to tell them apart in
            // reports.
            onUploadFailed(4097,
                    "uploadEntryInfosInner: applicationInfo == null", apkInfo);
            return;
        }
        String sourceDir = applicationInfo.sourceDir;
        if (sourceDir == null) {
            onUploadFailed(4098,
                    "uploadEntryInfosInner: sourceDir is null", apkInfo);
            return;
        }
        File baseApkFile = new File(sourceDir);
        if (!baseApkFile.exists() || !baseApkFile.isFile()) {
            onUploadFailed(4099,
                    "uploadEntryInfosInner: baseApkFile not exist or is not File", apkInfo);
            return;
        }

        // Collects diagnostics from getEntryInfos; its text is appended to the failure message
        // when the result is null.
        StringBuilder stringBuilder = new StringBuilder();
        //get entry infos
        Map<String, EntryInfo> entryInfos = ZipFileByteAnalyzeUtils.getEntryInfos(baseApkFile,
                stringBuilder);
        if (entryInfos == null) {
            onUploadFailed(4100,
                    "calculate entryInfos failed: " + stringBuilder, apkInfo);
            return;
        }
        Reporter.reportCalculateEntryInfosSuccess(versionCode, apkIdentity, channel);

        Reporter.reportStartUploadEntryInfos(versionCode, apkIdentity, channel, null);
        //upload entry infos
        UploadEntryInfosResponse uploadResp = HunterClient.getInstance()
                .uploadEntryInfos(entryInfos, applicationContext);
        handleUploadResponse(uploadResp);
    }

    /**
     * A null response is reported here directly with code -1 instead of going through
     * onUploadFailed, but it likewise resets uploading and keeps the flag.
     */
    private void handleUploadResponse(@NonNull UploadEntryInfosResponse response) {
        if (response == null) {
            int versionCode = -1;
            String apkIdentity = "null";
            String channelFromAppInfoProvider = "channel";
            if (apkInfo != null) {
                versionCode = apkInfo.versionCode;
                apkIdentity = apkInfo.apkIdentity;
                channelFromAppInfoProvider = HunterManager.getAppInfoProvider().getChannel();
            }
            Reporter.reportUploadEntryInfo(versionCode, apkIdentity, channelFromAppInfoProvider,
                    false, -1, "upload entry info failed, response == null");
            uploading = false;
            return;
        }
        int code = response.code;
        String errMsg = response.message;
        // Only codes 0 and 1 count as success; any other server code, e.g. 5, is reported as 4101.
        if (isSuccessCode(code)) {
            onUploadSucceeded(applicationContext, apkInfo);
        } else {
            // server error codes are reported offset by 4096
            code += 4096;
            onUploadFailed(code, errMsg, apkInfo);
        }
    }

    private boolean isSuccessCode(int code) {
        return code == 0 || code == 1;
    }

    /**
     * Prefers the application context so the task does not hold an activity; with a null context
     * both fields stay null and run() exits at its first check.
     */
    private UploadApkEntryInfosTask(@NonNull Context context) {
        if (context != null) {
            Context appContext = context.getApplicationContext();
            if (appContext != null) {
                this.applicationContext = appContext;
            } else {
                HunterLog.logInfo("UploadApkEntryInfosTask: context not null, "
                        + "but context.getApplicationContext is null, use context");
                this.applicationContext = context;
            }
        } else {
            this.applicationContext = null;
            HunterLog.logInfo("UploadApkEntryInfosTask: context cannot be null");
        }
        if (this.applicationContext != null) {
            apkInfo = ApkInfoUtils.getApkInfo(this.applicationContext);
        } else {
            apkInfo = null;
        }
    }

}
