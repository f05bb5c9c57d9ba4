/*
 * Forwards Patcher calls to HDifferHelper, swapping the first two arguments so the old APK comes
 * before the patch.
 */
package com.bytedance.thanos.hunter.patch;

import com.bytedance.thanos.hdiff.HDifferHelper;

public class HDiffPatcher implements Patcher {
    @Override
    public int applyPatch(String sourceApkPath, String oldApkPath, String targetApkPath) {
        return HDifferHelper.applyPatch(oldApkPath, sourceApkPath, targetApkPath);
    }
}
