package com.bytedance.thanos.hunter.patch;

/**
 * Zero means success. PatchApplier shifts any other result by 100 before reporting it.
 */
public interface Patcher {
    /**
     * 差量包合成
     *
     * @param patchPath patch path 补丁包路径
     * @param oldApkPath old apk path
     * @param newApkPath new apk path 合成后新的 apk 存储路径
     * @return 正常返回 0 ，某些情况下可能会返回负数
     */
    int applyPatch(String patchPath, String oldApkPath, String newApkPath);
}
