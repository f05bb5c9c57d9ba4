/*
 * Rebuilds a new APK from a downloaded patch and the running APK, reports progress through a
 * wrapper, and returns sizes and timings. It checks the patch file, the current ApkInfo and the
 * old APK in turn, reporting progress 5, 10 and 15. It then deletes any existing output and picks
 * the hdiff or zip-diff Patcher from PatchEngine by patch type. Finally it checks the result's
 * identity against PatchInfo.newApkIdentity. Every failure ends the TYPE_SYNTHESIZE event with its
 * own end code and returns a PatchResult whose outputPath is null; the size fields hold only what
 * had been measured by then.
 */
package com.bytedance.thanos.hunter.patch;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.bytedance.crc.CrcUtilCallBridge;
import com.bytedance.thanos.common.ThanosGlobals;
import com.bytedance.thanos.common.util.FileUtils;
import com.bytedance.thanos.hunter.bean.ApkInfo;
import com.bytedance.thanos.hunter.crash.ApkInfoUtils;
import com.bytedance.thanos.v2.callback.ProgressListener;
import com.bytedance.thanos.v2.callback.ProgressListenerWrapper;
import com.bytedance.thanos.v2.info.PatchInfo;

import java.io.File;

public class PatchApplier {

    @NonNull
    public static PatchResult applyPatch(@NonNull PatchInfo patchInfo, @NonNull String patchPath, @NonNull String newApkPath, @NonNull ProgressListenerWrapper progressListener) {
        long start = System.currentTimeMillis();
        progressListener.onBegin(ProgressListener.EventType.TYPE_SYNTHESIZE, 0);

        final File patchFile = new File(patchPath);
        if (!patchFile.isFile()) {
            progressListener.onEnd(ProgressListener.EventType.TYPE_SYNTHESIZE, ProgressListenerWrapper.EndCode.END_CODE_PATCH_FAILED_PATCH_NOT_EXIST, "patch file not exist.");
            return new PatchResult(null, 0, 0, 0, 0, 0);
        }
        long patchSize = FileUtils.getFileSize(patchFile);
        progressListener.onProgress(ProgressListener.EventType.TYPE_SYNTHESIZE, 5, null);

        ApkInfo oldApkInfo = ApkInfoUtils.getApkInfo(ThanosGlobals.appContext);
        if (oldApkInfo == null) {
            progressListener.onEnd(ProgressListener.EventType.TYPE_SYNTHESIZE, ProgressListenerWrapper.EndCode.END_CODE_PATCH_FAILED_GET_APK_INFO_FAILED, "old apk info not exist.");
            return new PatchResult(null, 0, 0, patchSize, 0, 0);
        }
        progressListener.onProgress(ProgressListener.EventType.TYPE_SYNTHESIZE, 10, null);

        // apkPath is the APK that is actually running, so when a hot update is active the patch is
        // applied on top of it rather than on the host install.
        File oldApkFile = new File(oldApkInfo.apkPath);
        if (!oldApkFile.isFile()) {
            progressListener.onEnd(ProgressListener.EventType.TYPE_SYNTHESIZE, ProgressListenerWrapper.EndCode.END_CODE_PATCH_FAILED_OLD_APK_NOT_EXIST, "old apk not exist.");
            return new PatchResult(null, 0, 0, patchSize, 0, 0);
        }
        long oldApkSize = FileUtils.getFileSize(oldApkFile);
        progressListener.onProgress(ProgressListener.EventType.TYPE_SYNTHESIZE, 15, null);

        File newApkFile = new File(newApkPath);
        // Any earlier output is removed first, so the patcher always writes to a fresh path.
        if (newApkFile.exists()) {
            FileUtils.deleteRecursive(newApkFile);
        }

        int patchResult;
        if (patchInfo.patchType == PatchInfo.PatchType.PATCH_TYPE_HDIFF) {
            patchResult = PatchEngine.getInstance().getHdiffPatcher().applyPatch(patchPath, oldApkFile.getAbsolutePath(), newApkPath);
        } else if (patchInfo.patchType == PatchInfo.PatchType.PATCH_TYPE_REMOTE_DIFF) {
            patchResult = PatchEngine.getInstance().getZipDiffPatcher().applyPatch(patchPath, oldApkFile.getAbsolutePath(), newApkPath);
        } else {
            progressListener.onEnd(ProgressListener.EventType.TYPE_SYNTHESIZE, ProgressListenerWrapper.EndCode.END_CODE_PATCH_FAILED_UNKNOWN_PATCH_TYPE, "unknown patch type.");
            return new PatchResult(null, 0, oldApkSize, patchSize, 0, 0);
        }

        // For example, a patcher return of 3 is reported as end code 103, and ZipDiffPatcher's -2
        // becomes 98.
        if (patchResult != 0) {
            // 100 以内是 hdiffpatch/zipDiff 本身的错误
            patchResult += 100;
            progressListener.onEnd(ProgressListener.EventType.TYPE_SYNTHESIZE, patchResult, "patch failed.");
            return new PatchResult(null, 0, oldApkSize, patchSize, 0, 0);
        }

        long startValidate = System.currentTimeMillis();
        String newApkIdentity = patchInfo.newApkIdentity;
        // A zero return from the patcher is not enough on its own: the rebuilt file's identity,
        // element [0] of the bridge's array, must equal the expected value exactly.
        String verify = CrcUtilCallBridge.getApkIdentitySpeed(newApkFile)[0];
        boolean sameIdentity = TextUtils.equals(verify, newApkIdentity);
        if (!sameIdentity) {
            // 更新失败
            progressListener.onEnd(ProgressListener.EventType.TYPE_SYNTHESIZE, ProgressListenerWrapper.EndCode.END_CODE_PATCH_FAILED_CHECK_FAILED, "patch failed, apkIdentity not matched.");
            return new PatchResult(null, 0, oldApkSize, patchSize, 0, 0);
        }
        long verifyTime = System.currentTimeMillis() - startValidate;

        // 更新完成
        progressListener.onProgress(ProgressListener.EventType.TYPE_SYNTHESIZE, 100, null);
        progressListener.onEnd(ProgressListener.EventType.TYPE_SYNTHESIZE, ProgressListenerWrapper.EndCode.END_CODE_PATCH_SUCCESS, "patch complete.");

        // Verification time is subtracted, so a 900 ms run with 200 ms of verification reports 700
        // ms for applying.
        long applyTime = System.currentTimeMillis() - start - verifyTime;
        long newApkSize = FileUtils.getFileSize(newApkFile);
        return new PatchResult(newApkPath, newApkSize, oldApkSize, patchSize, applyTime, verifyTime);
    }

    /**
     * Immutable result of applyPatch. A null outputPath marks failure, and the size and time
     * fields hold zero for anything not yet measured.
     */
    public final static class PatchResult {
        /**
         * 合成后新的 apk 所在的路径
         */
        public final String outputPath;

        /**
         * 差量包合成耗时，不包括校验时间
         */
        public final long applyTimeMillis;
        /**
         * 校验时间
         */
        public final long verifyTimeMillis;

        /**
         * 合成后的 apk 大小
         */
        public final long outputSize;
        /**
         * 基础包大小，也就是旧的 apk 大小
         */
        public final long oldApkSize;
        /**
         * 差量包大小
         */
        public final long patchSize;

        /**
         * The parameter order differs from the field order; note that outputSize comes second and
         * the two timings come last.
         */
        public PatchResult(String outputPath, long outputSize, long oldApkSize, long patchSize, long applyTimeMillis, long verifyTimeMillis) {
            this.outputPath = outputPath;

            this.applyTimeMillis = applyTimeMillis;
            this.verifyTimeMillis = verifyTimeMillis;

            this.outputSize = outputSize;
            this.oldApkSize = oldApkSize;
            this.patchSize = patchSize;
        }
    }

}
