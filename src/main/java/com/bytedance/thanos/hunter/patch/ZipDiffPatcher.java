/*
 * Applies a combined zip-level patch. It reads entry information from the old APK, then passes
 * that, the old APK and the patch file to ZipDiff.applyCombinedPatch. It returns -1 when no entry
 * info is found, -2 when applying yields no result, and otherwise 0.
 */
package com.bytedance.thanos.hunter.patch;

import com.bytedance.remote.zipdiff.ApplyResult;
import com.bytedance.remote.zipdiff.EntryInfo;
import com.bytedance.remote.zipdiff.ZipDiff;
import com.bytedance.remote.zipdiff.ZipFileByteAnalyzeUtils;
import com.bytedance.thanos.hunter.support.HunterLog;

import java.io.File;
import java.util.Map;

public class ZipDiffPatcher implements Patcher {
    @Override
    public int applyPatch(String sourceApkPath, String oldApkPath, String targetApkPath) {
        StringBuilder errorMsg = new StringBuilder();
        errorMsg.append("getEntryInfos: ");
        Map<String, EntryInfo> oldInfos = ZipFileByteAnalyzeUtils.getEntryInfos(new File(oldApkPath), errorMsg);
        if (oldInfos == null) {
            HunterLog.logFailure("remote patch failed, oldInfos == null, error msg: " + errorMsg);
            return -1;
        }
        errorMsg.append("applyCombinedPatch: ");
        ApplyResult patchResult = ZipDiff.applyCombinedPatch(new File(oldApkPath), oldInfos,
                new File(sourceApkPath), targetApkPath, errorMsg);
        if (patchResult == null) {
            HunterLog.logFailure("remote patch failed, applyCombinedPatch failed!, error msg: " + errorMsg);
            return -2;
        }
        // The two fixed prefixes, "getEntryInfos: " and "applyCombinedPatch: ", total exactly 35
        // characters. Anything longer means a step added an error message; it is logged, but 0 is
        // still returned.
        if (errorMsg.length() > 35) {
            HunterLog.logFailure("remote patch error: " + errorMsg + ", patchResult: " + patchResult);
        }
        return 0;
    }
}
