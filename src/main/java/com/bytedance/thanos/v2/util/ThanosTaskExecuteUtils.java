/*
 * Drives an app upgrade from the server request through to install, resuming from the last saved
 * step. Three public entry points feed one path: a full request turns the server response into an
 * UpgradeHandleTask, whose list the caller narrows to one UpgradeInfo, and handleUpgradeInfo then
 * downloads it, patches it into a full apk when needed, moves it into the ready directory and
 * installs it as a hot update or hands it over for an overwrite install. Each finished step is
 * saved in the ThanosTaskModel singleton, so a later run with an equal UpgradeInfo skips that
 * work. User decisions come back through one shared InteractiveController, and progress numbering
 * lives in static counters, so tasks are meant to run one at a time.
 */
package com.bytedance.thanos.v2.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.thanos.common.ThanosGlobals;
import com.bytedance.thanos.common.util.FileUtils;
import com.bytedance.thanos.common.util.NetworkUtils;
import com.bytedance.thanos.hotupdate.util.PackageInfoHolder;
import com.bytedance.thanos.hunter.HunterException;
import com.bytedance.thanos.hunter.bean.ApkInfo;
import com.bytedance.thanos.hunter.bean.HunterResponse;
import com.bytedance.thanos.hunter.config.HunterConfig;
import com.bytedance.thanos.hunter.crash.ApkInfoUtils;
import com.bytedance.thanos.hunter.download.DownloadManager;
import com.bytedance.thanos.hunter.install.HotUpdateInstaller;
import com.bytedance.thanos.hunter.library.LibraryInstaller;
import com.bytedance.thanos.hunter.patch.PatchApplier;
import com.bytedance.thanos.hunter.request.HunterClient;
import com.bytedance.thanos.hunter.request.UploadApkEntryInfosTask;
import com.bytedance.thanos.v2.callback.ProgressListenerWrapper;
import com.bytedance.thanos.v2.callback.ThanosDownloadListener;
import com.bytedance.thanos.v2.callback.ThanosTaskLifecycleCallbacks;
import com.bytedance.thanos.v2.callback.ThanosTaskLifecycleCallbacksWrapper;
import com.bytedance.thanos.v2.controller.InteractiveController;
import com.bytedance.thanos.v2.controller.SelectPackageController;
import com.bytedance.thanos.v2.info.PatchInfo;
import com.bytedance.thanos.v2.info.UpgradeInfo;
import com.bytedance.thanos.v2.info.UpgradeInfoListCarrier;
import com.bytedance.thanos.v2.model.ThanosTaskModel;
import com.bytedance.thanos.v2.task.HandleSingleUpgradeInfoTask;
import com.bytedance.thanos.v2.task.UpgradeHandleTask;
import com.bytedance.thanos.v2.task.UpgradeRequestAndHandleTask;

import java.io.File;

/**
 * Static-only entry point. All its state is the static fields below plus whatever ThanosTaskModel
 * and HunterConfig hold, so each call sees the settings left by the last one.
 */
public class ThanosTaskExecuteUtils {
    private static final String TAG = "thanos-v2";

    /**
     * One controller serves every prompt: upload entry info, download, synthesize and hot update
     * install. Its result is read right after each callback returns, so a callback must record its
     * decision before it returns. Its progress listener wrapper is reused by the download, patch
     * and hot update stages.
     */
    private static final InteractiveController COMMON_INTERACTIVE_CONTROLLER = new InteractiveController();
    private static final ThanosTaskModel THANOS_TASK_MODEL = ThanosTaskModel.getInstance();
    /**
     * Read once when the class is initialized, so ThanosGlobals.context must be set before this
     * class is first used; a null there stays null for the rest of the process.
     */
    private static final Context APPLICATION_BASE_CONTEXT = ThanosGlobals.context;

    /**
     * A null count means no stage has been counted in this run yet. Both values are static and
     * shared by every task. They are cleared at the start of each handleUpgradeInfo run, so tasks
     * are expected to run one at a time.
     */
    private static Integer sAllHandleStepCount = null;
    /**
     * Starts at 0 and is increased once per counted stage before that stage's progress listener is
     * set up. In a patch plus hot update run from scratch it goes 1, 2, 3.
     */
    private static Integer sCurHandleStepIndex = 0;

    //=========================== Exported End-User Interface methods BEGIN ===========================
    /**
     * 启动升级请求和处理流程
     */
    public static void startUpgradeRequestAndHandleTask(
            @NonNull UpgradeRequestAndHandleTask upgradeRequestAndHandleTask,
            @NonNull ThanosTaskLifecycleCallbacksWrapper callbacksWrapper
    ) {
        //region Set Extra parameters to HunterClient.
        if (!TextUtils.isEmpty(upgradeRequestAndHandleTask.onlineDomain)) {
            // Each override is applied only when non-empty. An empty or null value leaves the
            // HunterConfig setting from any earlier task in place rather than clearing it.
            HunterConfig.setHost(upgradeRequestAndHandleTask.onlineDomain);
        }
        if (!TextUtils.isEmpty(upgradeRequestAndHandleTask.boeDomain)) {
            HunterConfig.setBoeHost(upgradeRequestAndHandleTask.boeDomain);
        }
        if (!TextUtils.isEmpty(upgradeRequestAndHandleTask.requestUpdatePath)) {
            HunterConfig.setValidPath(upgradeRequestAndHandleTask.requestUpdatePath);
        }
        if (!TextUtils.isEmpty(upgradeRequestAndHandleTask.uploadEntryInfoPath)) {
            HunterConfig.setUploadEntryInfosPath(upgradeRequestAndHandleTask.uploadEntryInfoPath);
        }

        // A null map keeps whatever extra params an earlier task set on the shared HunterClient.
        if (upgradeRequestAndHandleTask.customRequestParams != null) {
            HunterClient.getInstance().setExtraParams(upgradeRequestAndHandleTask.customRequestParams);
        }
        //endregion

        ApkInfo apkInfo = ApkInfoUtils.getApkInfo(APPLICATION_BASE_CONTEXT);
        // Without the current apk info there is nothing to compare versions against, so the
        // failure is reported to the server side with a null apk info and the task ends before any
        // request is sent.
        if (apkInfo == null) {
            HunterClient.getInstance().reportResult(
                    null,
                    null,
                    false,
                    new HunterException("apkinfo == null", 10001)
            );

            callbacksWrapper.onTaskStop(
                    ThanosTaskLifecycleCallbacks.EndCode.REQUEST_FAILED,
                    "request update info failed: getCurrentApkInfo failed.",
                    ThanosTaskLifecycleCallbacks.DetailCode.RequestFailed.APK_INFO_IS_NULL,
                    "request update info failed: getCurrentApkInfo failed."
            );
            return;
        }

        // Pairs with markPatchFailed in handleUpgradeInfo. Once a patch has failed for a base
        // version with no full apk offered, every later request made from that same installed
        // version asks for the full apk instead of another patch.
        if (THANOS_TASK_MODEL.getLastPatchFailedBaseVersionCode() == apkInfo.versionCode) {
            upgradeRequestAndHandleTask.forceRequestFullApk(true);
        }

        Log.d(TAG, "start execute UpgradeRequestTask: " + upgradeRequestAndHandleTask);

        // Must be set before fetchHunterResponse so the request picks the host chosen above.
        HunterConfig.useBoe = upgradeRequestAndHandleTask.useBoeService;
        HunterResponse hunterResponse;
        try {
            hunterResponse = HunterClient.getInstance()
                    .fetchHunterResponse(
                            APPLICATION_BASE_CONTEXT,
                            false,
                            upgradeRequestAndHandleTask.forceRequestFullApk,
                            apkInfo,
                            0
                    );
        } catch (Throwable throwable) {
            // Only a HunterException is passed on to reportResult. Any other throwable is reported
            // with a null exception, though its text still reaches onTaskStop.
            HunterException hunterException = null;
            if (throwable instanceof HunterException) {
                hunterException = (HunterException) throwable;
            }
            HunterClient.getInstance().reportResult(apkInfo, null, false, hunterException);
            callbacksWrapper.onTaskStop(ThanosTaskLifecycleCallbacks.EndCode.REQUEST_FAILED,
                    "request update info failed: " + throwable,
                    ThanosTaskLifecycleCallbacks.DetailCode.RequestFailed.CATCH_EXCEPTION_WHEN_REQUEST,
                    throwable.getMessage()
            );
            return;
        }

        // A missing response and a response without data end differently. No response counts as
        // REQUEST_FAILED, while empty data is treated as nothing to do: the cache directory is
        // reset and the task ends with NO_DATA and detail code -1.
        if (hunterResponse == null) {
            HunterClient.getInstance().reportResult(
                    apkInfo,
                    null,
                    false,
                    new HunterException("response == null", 10003)
            );

            callbacksWrapper.onTaskStop(ThanosTaskLifecycleCallbacks.EndCode.REQUEST_FAILED,
                    "request update info failed: response == null",
                    ThanosTaskLifecycleCallbacks.DetailCode.RequestFailed.RESPONSE_IS_NULL,
                    "response is null"
            );
            return;
        } else if (hunterResponse.data == null) {
            HunterClient.getInstance().reportResult(
                    apkInfo,
                    hunterResponse,
                    false,
                    new HunterException("response.data == null", 10004)
            );

            ThanosCommonApi.resetThanosCacheDir();
            callbacksWrapper.onTaskStop(ThanosTaskLifecycleCallbacks.EndCode.NO_DATA,
                    "hunterResponse.data == null, response: " + GsonUtils.toPrettyFormatJson(hunterResponse),
                    -1,
                    null
            );
            return;
        }

        // 验证 HunterResponse 是否合法
        UpgradeHandleTask upgradeHandleTask;
        try {
            // Parsing is also validation. Any throwable here reports the otherwise successful
            // request as a failure and ends with PARSE_UPGRADE_HANDLE_TASK_FAILED, so a malformed
            // response never reaches the handling stage.
            upgradeHandleTask = UpgradeHandleTask.parseFromHunterResponse(hunterResponse);
        } catch (Throwable e) {
            HunterClient.getInstance().reportResult(
                    apkInfo,
                    hunterResponse,
                    false,
                    new HunterException("转换HunterResponse 为 UpgradeHandlTask失败", 10007)
            );
            callbacksWrapper.onTaskStop(ThanosTaskLifecycleCallbacks.EndCode.REQUEST_FAILED,
                    "request update info failed: " +
                            "response: " + GsonUtils.toPrettyFormatJson(hunterResponse) + ", exception: " + e,
                    ThanosTaskLifecycleCallbacks.DetailCode.RequestFailed.PARSE_UPGRADE_HANDLE_TASK_FAILED,
                    e.getMessage()
            );
            return;
        }

        // 更新请求成功
        HunterClient.getInstance().reportResult(
                apkInfo,
                hunterResponse,
                false,
                null
        );

        // The request is reported as successful only after parsing, and control passes straight to
        // the same handling path that callers with a prebuilt UpgradeHandleTask use.
        startUpgradeHandleTask(upgradeHandleTask, callbacksWrapper);
    }

    /**
     * 启动升级处理流程
     */
    public static void startUpgradeHandleTask(
            @NonNull UpgradeHandleTask upgradeHandleTask,
            @NonNull ThanosTaskLifecycleCallbacksWrapper callbacksWrapper
    ) {
        // Applies the same config overrides as the request path, except the request update path,
        // which only matters when a request is sent.
        Log.d(TAG, "start execute UpgradeHandleTask: " + upgradeHandleTask);

        //region Set Extra parameters to HunterClient.
        if (!TextUtils.isEmpty(upgradeHandleTask.onlineDomain)) {
            HunterConfig.setHost(upgradeHandleTask.onlineDomain);
        }
        if (!TextUtils.isEmpty(upgradeHandleTask.boeDomain)) {
            HunterConfig.setBoeHost(upgradeHandleTask.boeDomain);
        }
        if (!TextUtils.isEmpty(upgradeHandleTask.uploadEntryInfoPath)) {
            HunterConfig.setUploadEntryInfosPath(upgradeHandleTask.uploadEntryInfoPath);
        }

        if (upgradeHandleTask.customRequestParams != null) {
            HunterClient.getInstance().setExtraParams(upgradeHandleTask.customRequestParams);
        }
        //endregion

        HunterConfig.useBoe = upgradeHandleTask.useBoeService;

        // 如果需要上传 entry info，则上传
        if (upgradeHandleTask.needUploadEntryInfo) {
            // The callback decides through the shared controller. Anything other than
            // RESULT_CONTINUE stops the task before the upload starts and before any upgrade info
            // is looked at.
            callbacksWrapper.onPrepareToUploadEntryInfo(COMMON_INTERACTIVE_CONTROLLER);
            if (COMMON_INTERACTIVE_CONTROLLER.getInteractiveResult() != InteractiveController.InteractiveResult.RESULT_CONTINUE) {
                callbacksWrapper.onTaskStop(ThanosTaskLifecycleCallbacks.EndCode.CANCEL_WHEN_PREPARE_TO_UPLOAD_ENTRY_INFO,
                        "task was canceled by user when onPrepareToUploadEntryInfo",
                        -1,
                        null
                );
                return;
            }
            // The upload is started before the upgrade info list is checked, so an empty list
            // still leads to an upload.
            UploadApkEntryInfosTask.startUpload();
        }

        // A null or empty list resets the cache directory so no half-finished work from an earlier
        // upgrade is kept, then ends the task with NO_UPGRADE_INFO.
        if (upgradeHandleTask.upgradeInfoList == null || upgradeHandleTask.upgradeInfoList.isEmpty()) {
            ThanosCommonApi.resetThanosCacheDir();
            callbacksWrapper.onTaskStop(ThanosTaskLifecycleCallbacks.EndCode.NO_UPGRADE_INFO,
                    "upgradeInfoList is empty, task finished",
                    -1,
                    null
            );
            return;
        }

        // A fresh controller per run, unlike the shared one, so a selection from an earlier task
        // can never carry over.
        SelectPackageController selectPackageController = new SelectPackageController();
        callbacksWrapper.onSelectUpgrade(
                upgradeHandleTask.useCustomRule,
                new UpgradeInfoListCarrier(upgradeHandleTask.upgradeInfoList),
                selectPackageController
        );

        // Cancelling and returning no selection both end with USER_NOT_SELECT_UPGRADE; only the
        // detail code tells them apart.
        if (selectPackageController.getInteractiveResult() != InteractiveController.InteractiveResult.RESULT_CONTINUE) {
            callbacksWrapper.onTaskStop(ThanosTaskLifecycleCallbacks.EndCode.USER_NOT_SELECT_UPGRADE,
                    "selected upgrade info is invalid",
                    ThanosTaskLifecycleCallbacks.DetailCode.UpgradeInfoInvalid.USER_CANCELED_WHEN_SELECT_UPGRADE_INFO,
                    "task was canceled by user when onSelectUpgrade"
            );
            return;
        }

        UpgradeInfo selectedUpgradeInfo = selectPackageController.getSelectedUpgradeInfo();
        if (selectedUpgradeInfo == null) {
            callbacksWrapper.onTaskStop(ThanosTaskLifecycleCallbacks.EndCode.USER_NOT_SELECT_UPGRADE,
                    "selected upgrade info is invalid",
                    ThanosTaskLifecycleCallbacks.DetailCode.UpgradeInfoInvalid.SELECTED_UPGRADE_INFO_IS_NULL,
                    "selectedUpgradeInfo is null"
            );
            return;
        }

        handleUpgradeInfo(selectedUpgradeInfo, callbacksWrapper);
    }


    /**
     * 处理单个升级信息
     */
    public static void startHandleSingleUpgradeInfo(
            @NonNull HandleSingleUpgradeInfoTask handleSingleUpgradeInfoTask,
            @NonNull ThanosTaskLifecycleCallbacksWrapper callbacksWrapper
    ) {
        // Same prelude as startUpgradeHandleTask, but the caller supplies the one UpgradeInfo
        // directly, so there is no list check and no selection callback.
        Log.d(TAG, "start execute HandleSingleUpgradeInfoTask: " + handleSingleUpgradeInfoTask);

        //region Set Extra parameters to HunterClient.
        if (!TextUtils.isEmpty(handleSingleUpgradeInfoTask.onlineDomain)) {
            HunterConfig.setHost(handleSingleUpgradeInfoTask.onlineDomain);
        }
        if (!TextUtils.isEmpty(handleSingleUpgradeInfoTask.boeDomain)) {
            HunterConfig.setBoeHost(handleSingleUpgradeInfoTask.boeDomain);
        }
        if (!TextUtils.isEmpty(handleSingleUpgradeInfoTask.uploadEntryInfoPath)) {
            HunterConfig.setUploadEntryInfosPath(handleSingleUpgradeInfoTask.uploadEntryInfoPath);
        }

        if (handleSingleUpgradeInfoTask.customRequestParams != null) {
            HunterClient.getInstance().setExtraParams(handleSingleUpgradeInfoTask.customRequestParams);
        }
        //endregion

        HunterConfig.useBoe = handleSingleUpgradeInfoTask.useBoeService;

        // 如果需要上传 entry info，则上传
        if (handleSingleUpgradeInfoTask.needUploadEntryInfo) {
            callbacksWrapper.onPrepareToUploadEntryInfo(COMMON_INTERACTIVE_CONTROLLER);
            if (COMMON_INTERACTIVE_CONTROLLER.getInteractiveResult() != InteractiveController.InteractiveResult.RESULT_CONTINUE) {
                callbacksWrapper.onTaskStop(ThanosTaskLifecycleCallbacks.EndCode.CANCEL_WHEN_PREPARE_TO_UPLOAD_ENTRY_INFO,
                        "task was canceled by user when onPrepareToUploadEntryInfo",
                        -1,
                        null
                );
                return;
            }
            UploadApkEntryInfosTask.startUpload();
        }

        UpgradeInfo selectedUpgradeInfo = handleSingleUpgradeInfoTask.singleUpgradeInfo;

        // A null info clears the cache directory and ends with NO_UPGRADE_INFO, matching the empty
        // list case in startUpgradeHandleTask.
        if (selectedUpgradeInfo == null) {
            ThanosCommonApi.resetThanosCacheDir();
            callbacksWrapper.onTaskStop(ThanosTaskLifecycleCallbacks.EndCode.NO_UPGRADE_INFO,
                    "upgrade info == null",
                    ThanosTaskLifecycleCallbacks.DetailCode.UpgradeInfoInvalid.SELECTED_UPGRADE_INFO_IS_NULL,
                    "selected upgrade info is null"
            );
            return;
        }

        handleUpgradeInfo(selectedUpgradeInfo, callbacksWrapper);
    }

    //=========================== Exported End-User Interface methods END ===========================

    /**
     * 处理UpgradeInfo主流程（即核心部分的处理UpgradeInfo）。
     * 流程分为下载、合成、将新apk移入ready目录、安装；从上次保存的步骤继续执行
     */
    public static void handleUpgradeInfo(
            @NonNull UpgradeInfo selectedUpgradeInfo,
            @NonNull ThanosTaskLifecycleCallbacksWrapper callbacksWrapper
    ) {
        // These stay null when a stage is skipped on resume; each later stage then loads its file
        // from the model instead.
        File downloadFile = null;
        File fullApkFile = null;
        File newApkFile = null;
        // Clears the step counters so the first counted stage of this run recomputes the total. A
        // run resumed past the download counts only the stages still ahead.
        sAllHandleStepCount = null;
        sCurHandleStepIndex = 0;

        // Returns the saved step only when the saved UpgradeInfo matches this one, otherwise 0.
        // The switch falls through from that step, so every later step also runs in order.
        int preHandleStep = checkAndGetSavedUpgradeInfoHandleStep(selectedUpgradeInfo);
        // 各步骤依次向下执行（case 穿透）
        switch (preHandleStep) {
            // A fresh start wipes the cache directory before saving the new info, so files from an
            // abandoned upgrade cannot be mistaken for this one's.
            case ThanosTaskModel.UpgradeInfoHandleCommonStep.STEP_NOT_START:
                ThanosCommonApi.resetThanosCacheDir();
                THANOS_TASK_MODEL.saveSelectedUpgradeInfo(selectedUpgradeInfo);
                THANOS_TASK_MODEL.markPrepareToDownload();
            case ThanosTaskModel.UpgradeInfoHandleCommonStep.STEP_PREPARE_TO_DOWNLOAD:
                downloadFile = downloadFileIfNeed(selectedUpgradeInfo, callbacksWrapper);
                // A null download means downloadFileIfNeed already called onTaskStop, for either a
                // cancel or a failed download.
                if (downloadFile == null) {
                    // downloadFile为null时，callback#onTaskStop已被执行
                    return;
                }
                // Saving the file and advancing the step lets a later run skip the download and
                // enter at STEP_DOWNLOAD_FINISHED.
                THANOS_TASK_MODEL.markDownloadFileFinished(downloadFile);
            case ThanosTaskModel.UpgradeInfoHandleCommonStep.STEP_DOWNLOAD_FINISHED:
                // Only null when the run started at this step. If the model has lost the saved
                // file the whole upgrade is reset and restarted rather than failing.
                if (downloadFile == null) {
                    downloadFile = THANOS_TASK_MODEL.getSavedDownloadedFile();
                    if (downloadFile == null) {
                        resetCacheAndReHandleUpgradeInfo(selectedUpgradeInfo, callbacksWrapper);
                        return;
                    }
                }
                if (selectedUpgradeInfo.isDownloadFilePatch()) {
                    // patch returns a null fullApkFile both on cancel and on failure. The detail
                    // code tells the two apart, so a cancel stops the task without falling back to
                    // a full apk.
                    PatchResult patchResult = patch(selectedUpgradeInfo, downloadFile, callbacksWrapper);
                    fullApkFile = patchResult.fullApkFile;
                    if (fullApkFile == null) {
                        if (patchResult.detailCode == ThanosTaskLifecycleCallbacks.DetailCode.PatchFailed.USER_CANCELED) {
                            callbacksWrapper.onTaskStop(ThanosTaskLifecycleCallbacks.EndCode.PATCH_FAILED,
                                    "task was canceled by user when onPrepareToSynthesize",
                                    ThanosTaskLifecycleCallbacks.DetailCode.PatchFailed.USER_CANCELED,
                                    "user canceled when onPrepareToSynthesize"
                            );
                            return;
                        }
                        // With no full apk to fall back on, the base version is recorded as
                        // failed. startUpgradeRequestAndHandleTask then forces a full apk request
                        // the next time it runs on that same version.
                        if (selectedUpgradeInfo.apkInfo == null) {
                            THANOS_TASK_MODEL.markPatchFailed(selectedUpgradeInfo.patchInfo.baseApkVersionCode);
                            callbacksWrapper
                                    .onTaskStop(
                                            ThanosTaskLifecycleCallbacks.EndCode.PATCH_FAILED,
                                            "task failed: patch failed and no full apk download url exists.",
                                            patchResult.detailCode,
                                            patchResult.detailMessage
                                    );
                            return;
                        } else {
                            // A full apk exists, so the info is switched to the full package and
                            // the upgrade is restarted from a reset model instead of stopping.
                            selectedUpgradeInfo.forceFullApk(true);
                            resetCacheAndReHandleUpgradeInfo(selectedUpgradeInfo, callbacksWrapper);
                            return;
                        }
                    }
                } else {
                    // A download that is not a patch is already the full apk, so the same file
                    // moves on to the ready step.
                    fullApkFile = downloadFile;
                }
                THANOS_TASK_MODEL.markFullApkObtained(fullApkFile);
            case ThanosTaskModel.UpgradeInfoHandleCommonStep.STEP_FULL_APK_OBTAINED:
                if (downloadFile == null) {
                    downloadFile = THANOS_TASK_MODEL.getSavedDownloadedFile();
                }
                // The patch file is only deleted when it was a patch. Otherwise downloadFile is
                // the full apk itself and deleting it would lose the file about to be moved.
                if (downloadFile != null) {
                    if (selectedUpgradeInfo.isDownloadFilePatch()) {
                        FileUtils.deleteRecursive(downloadFile);
                    }
                }

                if (fullApkFile == null) {
                    fullApkFile = THANOS_TASK_MODEL.getSavedFullApkFile();
                    if (fullApkFile == null) {
                        resetCacheAndReHandleUpgradeInfo(selectedUpgradeInfo, callbacksWrapper);
                        return;
                    }
                }

                // The ready file name comes from the info, and whatever sits at that path is
                // removed first so the rename has a free target.
                newApkFile = new File(ApkInfoUtils.getReadyDir(APPLICATION_BASE_CONTEXT, false), selectedUpgradeInfo.generateNewApkName());
                FileUtils.deleteRecursive(newApkFile);
                // renameTo moves without copying and returns false rather than throwing, for
                // example across file systems. Failure ends with READY_FAILED, and the full apk
                // stays where it was and stays recorded in the model.
                if (!fullApkFile.renameTo(newApkFile)) {
                    callbacksWrapper.onTaskStop(ThanosTaskLifecycleCallbacks.EndCode.READY_FAILED,
                            "task failed: rename new apk to ready dir failed.",
                            -1,
                            null
                    );
                    return;
                }
                THANOS_TASK_MODEL.markReady(newApkFile);
            // Nothing left to prepare; the install below runs for this and every earlier step that
            // fell through.
            case ThanosTaskModel.UpgradeInfoHandleCommonStep.STEP_READY:
                break;
            default:
                // An unknown saved step is handled like a lost file: reset and start over.
                resetCacheAndReHandleUpgradeInfo(selectedUpgradeInfo, callbacksWrapper);
                return;
        }

        if (newApkFile == null) {
            // Only needed when the run started at STEP_READY. It may still be null, which the hot
            // update branch tolerates and the overwrite branch does not.
            newApkFile = THANOS_TASK_MODEL.getReadyApkFile();
        }

        // region installed apk in overwrite | hot update way.

        if (selectedUpgradeInfo.upgradeType == UpgradeInfo.UpgradeType.UPGRADE_TYPE_HOT_UPDATE) {
            // Hot update can go on without a ready file, because executeHotUpdateInstall also
            // looks in the version directory and asks HotUpdateInstaller for an already prepared
            // apk.
            executeHotUpdateInstall(newApkFile, selectedUpgradeInfo, callbacksWrapper);
        }

        else if (selectedUpgradeInfo.upgradeType == UpgradeInfo.UpgradeType.UPGRADE_TYPE_OVERWRITE_INSTALL) {
            // An overwrite install needs an actual apk path to hand to the caller, so a missing
            // ready file restarts the upgrade.
            if (newApkFile == null) {
                resetCacheAndReHandleUpgradeInfo(selectedUpgradeInfo, callbacksWrapper);
                return;
            }
            executeOverwriteInstall(
                    selectedUpgradeInfo.effectiveMode,
                    selectedUpgradeInfo.getNewApkVersionCode(),
                    newApkFile,
                    callbacksWrapper
            );
        }

        else {
            // Anything other than the two known types ends the task after all files have been
            // prepared.
            callbacksWrapper.onTaskStop(ThanosTaskLifecycleCallbacks.EndCode.UNKNOWN_UPGRADE_TYPE,
                    "task finished: unknown upgradeType: " + selectedUpgradeInfo.upgradeType,
                    -1,
                    null
            );
        }
        // endregion
    }

    //=========================== Internal UtilityBEGIN ===========================

    /**
     * 重置缓存，并重新开始执行升级任务
     */
    private static void resetCacheAndReHandleUpgradeInfo(
            @NonNull UpgradeInfo selectedUpgradeInfo,
            @NonNull ThanosTaskLifecycleCallbacksWrapper callbacksWrapper
    ) {
        // Resets the model and the step counters, then reruns handleUpgradeInfo from its top, so
        // the rerun picks its start step from whatever the model holds after reset.
        THANOS_TASK_MODEL.reset();
        sAllHandleStepCount = null;
        sCurHandleStepIndex = 0;
        handleUpgradeInfo(selectedUpgradeInfo, callbacksWrapper);
    }

    /**
     * 执行热更安装
     */
    private static void executeHotUpdateInstall(
            @Nullable File newApkFile,
            @NonNull UpgradeInfo selectedUpgradeInfo,
            @NonNull ThanosTaskLifecycleCallbacksWrapper callbacksWrapper
    ) {
        // When a hot update is already marked installed, for example by an earlier run that ended
        // after the install, the install is skipped and only the effective mode handling below
        // runs again.
        if (!THANOS_TASK_MODEL.isHotUpdateAlreadyInstalled()) {
            boolean useOverwriteInstall = false;
            // With no ready file, falls back to base.apk in the directory for the new version
            // code, if one exists there.
            if (newApkFile == null) {
                String apkPath = ApkInfoUtils.getVersionDir(APPLICATION_BASE_CONTEXT, selectedUpgradeInfo.getNewApkVersionCode()) + "/base.apk";
                File baseFile = new File(apkPath);
                //  检查版本目录下的base.apk
                if (baseFile.isFile()) {
                    newApkFile = baseFile;
                }
            }

            // A hot update needs SDK support and so files for the base ABI inside the apk. Failing
            // either check turns this into an overwrite install, which only happens when a real
            // file exists, so executeOverwriteInstall always gets a non-null file.
            if (newApkFile != null && newApkFile.isFile()) {
                boolean sdkSupported = HunterConfig.isSdkSupported();

                //1. Apk包内不包含base合Abi的so,发起安装
                //2. SDK不支持
                if ((!sdkSupported || !LibraryInstaller.isApkContainingBaseAbiSo(newApkFile))){
                    useOverwriteInstall = true;
                }
            } else {
                // 检查full apk是否存在
                if (!HotUpdateInstaller.hasReadyApk(selectedUpgradeInfo.getNewApkVersionCode())) {
                    // 无安装包则重置并重新处理upgradeInfo
                    resetCacheAndReHandleUpgradeInfo(selectedUpgradeInfo, callbacksWrapper);
                    return;
                }
            }

            //region execute overwrite install instead.

            if (useOverwriteInstall) {
                executeOverwriteInstall(selectedUpgradeInfo.effectiveMode, selectedUpgradeInfo.getNewApkVersionCode(), newApkFile, callbacksWrapper);
                return;
            }
            //endregion

            //region execute hot update instead.

            // about to install hot update to APP.
            callbacksWrapper.onPrepareToHotUpdateInstall(
                    selectedUpgradeInfo.getNewApkVersionCode(),
                    COMMON_INTERACTIVE_CONTROLLER
            );

            // Cancelling here ends with HOT_UPDATE_FAILED and the USER_CANCELED detail code, and
            // the installed flag stays unset, so a later run asks again.
            if (COMMON_INTERACTIVE_CONTROLLER.getInteractiveResult() != InteractiveController.InteractiveResult.RESULT_CONTINUE) {
                callbacksWrapper.onTaskStop(
                        ThanosTaskLifecycleCallbacks.EndCode.HOT_UPDATE_FAILED,
                        "task canceled by user when prepare to hot update",
                        ThanosTaskLifecycleCallbacks.DetailCode.HotUpdateFailed.USER_CANCELED,
                        null
                );
                return;
            }
            int baseVersionCode = 0;
            try {
                // The installed version comes from PackageManager at call time, while the host
                // version code comes separately from PackageInfoHolder; both are passed to the
                // installer.
                PackageInfo packageInfo = ThanosGlobals.context.getPackageManager().getPackageInfo(ThanosGlobals.context.getPackageName(), 0);
                baseVersionCode = packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                callbacksWrapper.onTaskStop(
                        ThanosTaskLifecycleCallbacks.EndCode.HOT_UPDATE_FAILED,
                        "get current apk version failed when install hotupdate.",
                        ThanosTaskLifecycleCallbacks.DetailCode.HotUpdateFailed.GET_CURRENT_APK_VERSION_CODE_FAILED,
                        null
                );
                return;
            }

            int updateVersionCode = selectedUpgradeInfo.getNewApkVersionCode();
            int hostPackageInfoVersionCode = PackageInfoHolder.getHostPackageInfo().versionCode;
            // Stage 2 is the hot update install. When it is the first counted stage of a run, for
            // example resumed at STEP_READY, the total becomes 1.
            calculateAllHandleStepCountAndIncreaseCurStepIndex(selectedUpgradeInfo, 2);
            ProgressListenerWrapper progressListenerWrapper = COMMON_INTERACTIVE_CONTROLLER.getProgressListenerWrapper();
            setAllHandleStepCountAndCurHandleStepIndexToListener(progressListenerWrapper);
            // The install runs synchronously here: its result is read from the progress listener
            // wrapper as soon as the call returns, and a null path leaves the installer to use its
            // own ready apk.
            HotUpdateInstaller.install(
                    updateVersionCode,
                    baseVersionCode,
                    hostPackageInfoVersionCode,
                    1,
                    newApkFile == null ? null : newApkFile.getAbsolutePath(),
                    progressListenerWrapper
            );
            int endCode = progressListenerWrapper.getEndCode();
            // Detail codes are made by adding the hot update base code to the listener's end code,
            // so the installer's own end code can be recovered by subtracting it.
            if (endCode != ProgressListenerWrapper.EndCode.END_CODE_HOTUPDATE_SUCCESS) {
                callbacksWrapper.onTaskStop(ThanosTaskLifecycleCallbacks.EndCode.HOT_UPDATE_FAILED,
                        "task finished, hotupdate install failed",
                        endCode + ThanosTaskLifecycleCallbacks.DetailCode.HotUpdateFailed.HOT_UPDATE_BASE_CODE,
                        null
                );
                return;
            }
            //endregion
        }

        // Set before the effective mode branch, so even if a later step fails, rerunning skips the
        // install itself.
        THANOS_TASK_MODEL.markHotUpdateAlreadyInstalled();

        // 如果马上生效，则通知重启
        if (selectedUpgradeInfo.effectiveMode == UpgradeInfo.EffectiveMode.EFFECTIVE_IMMEDIATELY) {
            // Marks the new version to take effect, tells the caller the install is done, and ends
            // with a code saying a restart is needed.
            HotUpdateInstaller.markEffect(selectedUpgradeInfo.getNewApkVersionCode(), true, APPLICATION_BASE_CONTEXT);
            callbacksWrapper.onHotUpdateInstalled();
            callbacksWrapper.onTaskStop(ThanosTaskLifecycleCallbacks.EndCode.HOT_UPDATE_WILL_TAKE_EFFECT_AFTER_RESTART,
                    "hot update will take effect after restart",
                    -1,
                    null
            );
        } else {
            // The install is kept but not activated; the pre-download is marked finished and the
            // task ends with the effective-later code.
            THANOS_TASK_MODEL.markPreDownloadFinished();
            callbacksWrapper.onTaskStop(ThanosTaskLifecycleCallbacks.EndCode.HOT_UPDATE_INSTALLED_AND_EFFECTIVE_LATER,
                    "hot update has been installed, but will not take effect temporarily, versionCode: "
                            + selectedUpgradeInfo.getNewApkVersionCode(),
                    -1,
                    null
            );
        }
    }

    /**
     * 执行覆盖式安装
     */
    private static void executeOverwriteInstall(
            int effectiveMode,
            int versionCode,
            @NonNull File newApkFile,
            @NonNull ThanosTaskLifecycleCallbacksWrapper callbacksWrapper
    ) {
        // Immediate mode hands the apk path to the caller and then ends the task. Later mode hands
        // nothing over, ends the task and then marks the pre-download finished, so the prepared
        // apk stays in the ready directory.
        if (effectiveMode == UpgradeInfo.EffectiveMode.EFFECTIVE_IMMEDIATELY) {
            callbacksWrapper.onReadyToOverwriteInstall(newApkFile.getAbsolutePath());
            callbacksWrapper.onTaskStop(ThanosTaskLifecycleCallbacks.EndCode.READY_TO_OVERWRITE_INSTALL_EFFECTIVE_IMMEDIATELY,
                    "task finished: after onPrepareToOverwriteInstall. effectiveMode: " + effectiveMode,
                    -1,
                    null
            );
        } else {
            callbacksWrapper.onTaskStop(ThanosTaskLifecycleCallbacks.EndCode.READY_TO_OVERWRITE_INSTALL_EFFECTIVE_LATER,
                    "task finished: after onPrepareToOverwriteInstall. effectiveMode: " + effectiveMode,
                    -1,
                    null
            );
            THANOS_TASK_MODEL.markPreDownloadFinished();
        }
    }

    /**
     * Resume is allowed only when the model holds a saved UpgradeInfo that isSameUpgradeInfoTo the
     * new one and the saved step is a known step. The changed field names gathered by that
     * comparison are only logged.
     */
    private static int checkAndGetSavedUpgradeInfoHandleStep(@NonNull UpgradeInfo selectedUpgradeInfo) {
        boolean pass = true;
        UpgradeInfo savedSelectedUpgradeInfo = THANOS_TASK_MODEL.getSavedSelectedUpgradeInfo();
        StringBuilder changedFieldBuilder = new StringBuilder();
        if (savedSelectedUpgradeInfo == null) {
            pass = false;
        } else if (!savedSelectedUpgradeInfo.isSameUpgradeInfoTo(selectedUpgradeInfo, changedFieldBuilder)) {
            pass = false;
        }

        if (!pass) {
            if (changedFieldBuilder.length() > 0){
                Log.i(TAG, "UpgradeInfo changed, abandon cached UpgradeInfo: " + changedFieldBuilder);
            }
            // 0 is the start-over value: the caller then resets the cache directory and saves the
            // new info before downloading.
            return 0;
        }

        int savedCurStep = THANOS_TASK_MODEL.getSavedCurStep();
        if (ThanosTaskModel.UpgradeInfoHandleCommonStep.isCorrectThanosTaskStep(savedCurStep)) {
            return savedCurStep;
        } else {
            return 0;
        }
    }

    /**
     * Copies the static counters into the shared listener wrapper just before a stage starts, so
     * its progress callbacks can show which stage of how many is running.
     */
    private static void setAllHandleStepCountAndCurHandleStepIndexToListener(@NonNull ProgressListenerWrapper listenerWrapper) {
        listenerWrapper.setAllHandleStepCount(sAllHandleStepCount);
        listenerWrapper.setCurHandleStepIndex(sCurHandleStepIndex);
    }

    /**
     * The total is computed once per run, at the first counted stage, from that stage onward.
     * Stage 0 (download) counts 1 plus one for a patch plus one for a hot update, stage 1 (patch)
     * counts 1 plus one for a hot update, and stage 2 counts 1. For example, a patched hot update
     * run from scratch gets a total of 3, while one resumed at STEP_DOWNLOAD_FINISHED gets 2. The
     * index is increased on every call.
     */
    private static void calculateAllHandleStepCountAndIncreaseCurStepIndex(@NonNull UpgradeInfo selectedUpgradeInfo, int curUpgradeInfoStep) {
        if (sAllHandleStepCount == null) {
            if (curUpgradeInfoStep == 0) {
                sAllHandleStepCount = 1;
                if (selectedUpgradeInfo.isDownloadFilePatch()) {
                    sAllHandleStepCount ++;
                }
                if (selectedUpgradeInfo.upgradeType == UpgradeInfo.UpgradeType.UPGRADE_TYPE_HOT_UPDATE) {
                    sAllHandleStepCount ++;
                }
            } else if (curUpgradeInfoStep == 1) {
                sAllHandleStepCount = 1;
                if (selectedUpgradeInfo.upgradeType == UpgradeInfo.UpgradeType.UPGRADE_TYPE_HOT_UPDATE) {
                    sAllHandleStepCount ++;
                }
            } else {
                sAllHandleStepCount = 1;
            }
        }

        sCurHandleStepIndex ++;
    }

    //=========================== Internal UtilityEND ===========================

    private static File downloadFileIfNeed(
            @NonNull UpgradeInfo selectedUpgradeInfo,
            @NonNull ThanosTaskLifecycleCallbacksWrapper callbacksWrapper
    ) {
        // Network state is only passed to the callback, which decides whether to go on; the
        // download is not blocked here.
        boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(APPLICATION_BASE_CONTEXT);
        DownloadManager manager = new DownloadManager();

        String downloadDir = ApkInfoUtils.getDownloadDir(APPLICATION_BASE_CONTEXT, false);
        // Bytes already on disk for this URL and directory are subtracted, so a resumed download
        // asks the user only about what is left.
        long downloadedBytes = manager.getDownloadedBytes(selectedUpgradeInfo.getDownloadUrl(), downloadDir);
        // fileLength is taken as megabytes, and the L suffix keeps the product in long arithmetic.
        // For example, 30 gives 31,457,280 bytes; with 10,485,760 already downloaded,
        // needDownloadBytes is 20,971,520.
        long needDownloadFileSize = selectedUpgradeInfo.getDownloadFileInfo().fileLength * 1024L * 1024L;
        long needDownloadBytes = needDownloadFileSize - downloadedBytes;

        callbacksWrapper
                .onPrepareToDownload(
                        isNetworkAvailable,
                        needDownloadBytes,
                        COMMON_INTERACTIVE_CONTROLLER
                );

        if (COMMON_INTERACTIVE_CONTROLLER.getInteractiveResult() != InteractiveController.InteractiveResult.RESULT_CONTINUE) {
            callbacksWrapper.onTaskStop(ThanosTaskLifecycleCallbacks.EndCode.DOWNLOAD_FAILED,
                    "task was canceled by user when onPrepareToDownload",
                    ThanosTaskLifecycleCallbacks.DetailCode.DownloadFailed.USER_CANCELED,
                    "user canceled when onPrepareToDownload"
            );
            return null;
        }

        // Stage 0 is counted only after the user agrees, so a cancelled download never moves the
        // index.
        calculateAllHandleStepCountAndIncreaseCurStepIndex(selectedUpgradeInfo, 0);

        ProgressListenerWrapper progressListenerWrapper = COMMON_INTERACTIVE_CONTROLLER.getProgressListenerWrapper();
        setAllHandleStepCountAndCurHandleStepIndexToListener(progressListenerWrapper);


        //execute download, block if downloading
        ThanosDownloadListener thanosDownloadListener = new ThanosDownloadListener(progressListenerWrapper);
        String downloadFileName = selectedUpgradeInfo.generateDownloadFileName();

        String[] downloadResultArray = thanosDownloadListener.getDownloadResultArray();

        // The listener's monitor is held while the download starts and while waiting, so a
        // completion signal sent on that monitor cannot slip in between the start and the first
        // wait. wait releases the monitor while blocked.
        synchronized (thanosDownloadListener) {
            try {
                manager.startDownload(
                        selectedUpgradeInfo.effectiveMode == UpgradeInfo.EffectiveMode.EFFECTIVE_LATER,
                        true,
                        /*downloadFileName=*/ downloadFileName,
                        /*downloadSavePath=*/ downloadDir,
                        thanosDownloadListener,
                        selectedUpgradeInfo.getDownloadUrl(),
                        /*backupDownloadUrlList=*/ selectedUpgradeInfo.getBackupDownloadUrls()
                );
            } catch (Throwable e) {
                // A failure to start is written into slots 1 and 2 of the listener's result array,
                // which reportDownload receives below.
                downloadResultArray[1] = String.valueOf(20001);
                downloadResultArray[2] = e.getMessage();
            }

            // 阻塞直到下载成功或者下载失败
            while (thanosDownloadListener.getDownloadResult() == ThanosDownloadListener.DownloadResult.DOWNLOAD_NOT_SET) {
                try {
                    thanosDownloadListener.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // 上报下载结果
        manager.reportDownload(
                ApkInfoUtils.getApkInfo(APPLICATION_BASE_CONTEXT),
                HunterResponse.Package.parseFromUpgradeInfo(selectedUpgradeInfo),
                downloadResultArray,
                false
        );

        File downloadedFile = new File(downloadDir, downloadFileName);

        if (thanosDownloadListener.getDownloadResult() == ThanosDownloadListener.DownloadResult.DOWNLOAD_SUCCESS) {
            callbacksWrapper.onDownloadFinished(
                    downloadedFile.getAbsolutePath()
            );
            return downloadedFile;
        }

        // The detail code is the download base code plus the wrapper's end code, and the wrapper's
        // end message is passed on as the detail message.
        callbacksWrapper.onTaskStop(ThanosTaskLifecycleCallbacks.EndCode.DOWNLOAD_FAILED,
                "task stopped: download failed.",
                progressListenerWrapper.getEndCode() + ThanosTaskLifecycleCallbacks.DetailCode.DownloadFailed.DOWNLOAD_BASE_CODE,
                progressListenerWrapper.getEndMessage()
        );

        return null;
    }

    /**
     * Never returns null. A null fullApkFile means cancel or failure, told apart by the detail
     * code, and a success carries the output file with detail code -1 and a null message.
     */
    @NonNull
    private static PatchResult patch(
            @NonNull UpgradeInfo selectedUpgradeInfo,
            @NonNull File downloadedFile,
            @NonNull ThanosTaskLifecycleCallbacksWrapper callbacksWrapper
    ) {
        // about to synthesize
        callbacksWrapper.onPrepareToSynthesize(COMMON_INTERACTIVE_CONTROLLER);
        // A cancel is returned rather than reported through onTaskStop, so handleUpgradeInfo can
        // stop without falling back to a full apk download.
        if (COMMON_INTERACTIVE_CONTROLLER.getInteractiveResult() != InteractiveController.InteractiveResult.RESULT_CONTINUE) {
            return new PatchResult(null, ThanosTaskLifecycleCallbacks.DetailCode.PatchFailed.USER_CANCELED, "user canceled when onPrepareToSynthesize");
        }

        // Stage 1 is counted after consent. When the run resumed past the download, this is the
        // first counted stage and sets the total.
        calculateAllHandleStepCountAndIncreaseCurStepIndex(selectedUpgradeInfo, 1);

        ProgressListenerWrapper progressListenerWrapper = COMMON_INTERACTIVE_CONTROLLER.getProgressListenerWrapper();
        setAllHandleStepCountAndCurHandleStepIndexToListener(progressListenerWrapper);

        PatchInfo patchInfo = selectedUpgradeInfo.patchInfo;
        // The patched apk is written into the download file's directory under the final apk name;
        // it is moved to the ready directory later.
        PatchApplier.PatchResult patchResult = PatchApplier.applyPatch(
                patchInfo,
                downloadedFile.getAbsolutePath(),
                new File(downloadedFile.getParent(), selectedUpgradeInfo.generateNewApkName()).getAbsolutePath(),
                progressListenerWrapper
        );

        // An empty output path means the patch failed. The wrapper's end code, offset by the patch
        // base code, becomes the detail code for both the failure report and the caller.
        if (TextUtils.isEmpty(patchResult.outputPath)) {
            int detailCode = progressListenerWrapper.getEndCode() + ThanosTaskLifecycleCallbacks.DetailCode.PatchFailed.PATCH_BASE_CODE;
            String detailMessage = progressListenerWrapper.getEndMessage();
            // report failed
            com.bytedance.thanos.common.reporter.Reporter.reportUpdatePatchFinish(
                    patchInfo.baseApkVersionCode,
                    patchInfo.patchType,
                    patchInfo.newApkVersionCode,
                    1,
                    selectedUpgradeInfo.effectiveMode,
                    -1L,
                    -1L,
                    -1L,
                    -1.0f,
                    patchResult.patchSize / 1024.0f / 1024.0f,
                    patchResult.oldApkSize / 1024.0f / 1024.0f,
                    -1.0f,
                    false,
                    detailCode,
                    detailMessage
            );

            return new PatchResult(null, detailCode, detailMessage);
        }

        File newApkFile = new File(patchResult.outputPath);

        callbacksWrapper.onSynthesizeFinished(
                newApkFile.getAbsolutePath()
        );
        // report success
        com.bytedance.thanos.common.reporter.Reporter.reportUpdatePatchFinish(
                patchInfo.baseApkVersionCode,
                patchInfo.patchType,
                patchInfo.newApkVersionCode,
                0,
                selectedUpgradeInfo.effectiveMode,
                patchResult.verifyTimeMillis + patchResult.applyTimeMillis,
                patchResult.applyTimeMillis,
                patchResult.verifyTimeMillis,
                (patchResult.outputSize - patchResult.patchSize) / 1024.0f / 1024.0f,
                patchResult.patchSize / 1024.0f / 1024.0f,
                patchResult.oldApkSize / 1024.0f / 1024.0f,
                patchResult.outputSize / 1024.0f / 1024.0f,
                false,
                -1,
                ""
        );

        return new PatchResult(newApkFile, -1, null);
    }

    /**
     * Carries patch's outcome to handleUpgradeInfo: a null file means no full apk, with detailCode
     * and detailMessage saying why.
     */
    private static final class PatchResult {
        public final File fullApkFile;
        public final int detailCode;
        public final String detailMessage;

        private PatchResult(File fullApkFile, int detailCode, String detailMessage) {
            this.fullApkFile = fullApkFile;
            this.detailCode = detailCode;
            this.detailMessage = detailMessage;
        }
    }
}
