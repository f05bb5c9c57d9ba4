package com.bytedance.thanos.hotupdate.sdkupdate;

/**
 * What the proxy found before the injector runs: whether this code already is a hot-update APK,
 * whether an installed update should be loaded, and the error of that step, if any.
 */
public class SdkUpdateResult {
    public final boolean isNewApk;
    public final boolean hasUpdate;
    public final Throwable error;

    public SdkUpdateResult(boolean isNewApk, boolean hasUpdate, Throwable error) {
        this.isNewApk = isNewApk;
        this.hasUpdate = hasUpdate;
        this.error = error;
    }
}
