package com.bytedance.thanos.hunter.bean;

/**
 * Snapshot of the running APK (which may be a hot-update APK) and of the installed host ("base"),
 * filled by ApkInfoUtils.getApkInfo.
 */
public class ApkInfo {
    public String packageName;
    public String apkPath;
    public String versionName;
    public String baseVersionName;
    public String buildTime;
    public String baseBuildTime;
    public String apkIdentity;
    public String baseApkIdentity;
    public int versionCode;
    public int baseVersionCode;
}
