/*
 * Offers static app-wide actions, most using the context in ThanosGlobals: restarting or killing
 * the app, reading the installed package's ApkInfo, installing an APK file over the app, wiping
 * cached hot update and task state, and starting handling of an upgrade. It also holds a download
 * speed threshold shared between threads.
 */
package com.bytedance.thanos.v2.util;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bytedance.thanos.common.ThanosGlobals;
import com.bytedance.thanos.common.util.ProcessUtils;
import com.bytedance.thanos.hunter.bean.ApkInfo;
import com.bytedance.thanos.hunter.crash.ApkInfoUtils;
import com.bytedance.thanos.hunter.crash.HotUpdateUtils;
import com.bytedance.thanos.hunter.install.HotUpdateInstaller;
import com.bytedance.thanos.ui.common.ApkInstaller;
import com.bytedance.thanos.v2.callback.ThanosTaskLifecycleCallbacks;
import com.bytedance.thanos.v2.callback.ThanosTaskLifecycleCallbacksWrapper;
import com.bytedance.thanos.v2.info.UpgradeInfo;
import com.bytedance.thanos.v2.model.ThanosTaskModel;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

public class ThanosCommonApi {
    
    /**
     * AtomicLong makes a value set on one thread visible to readers on others; it stays 0 until
     * setDownloadSpeedThreshold is called.
     */
    private final static AtomicLong DOWNLOAD_SPEED_THRESHOLD = new AtomicLong(0);
    
    public static void setDownloadSpeedThreshold(long bytePreMs) {
        DOWNLOAD_SPEED_THRESHOLD.set(bytePreMs);
    }
    
    public static long getDownloadSpeedThreshold() {
        return DOWNLOAD_SPEED_THRESHOLD.get();
    }
    
    public static void restartApp() {
        ProcessUtils.restartApp(ThanosGlobals.appContext, 0);
    }
    
    public static ApkInfo getCurrentApkInfo() {
        return ApkInfoUtils.getApkInfo(ThanosGlobals.appContext);
    }
    
    public static void killApp() {
        ProcessUtils.backToHomeAndKill(ThanosGlobals.appContext);
    }
    
    public static void overwriteInstall(@NonNull File apkFile) {
        // The first argument is read from ThanosTaskModel at call time, so it reflects the task
        // state when the install starts.
        ApkInstaller.installApkFile(
                ThanosTaskModel.getInstance().isPreDownload()
                , ThanosGlobals.appContext
                , apkFile
                , "common_api"
                , null);
    }
    
    public static void overwriteInstall(@NonNull String apkFile) {
        overwriteInstall(new File(apkFile));
    }
    
    /**
     * Clears on-disk hot update directories and the cache marker, removes other versions against
     * the current hot update version, sets the restart-effect version to -1, then clears install
     * state and the task model.
     */
    public static void resetThanosCacheDir() {
        Context context = ThanosGlobals.appContext;
        ApkInfoUtils.clearHotUpdateDirs();
        ApkInfoUtils.saveCacheMarker(null);
        ApkInfoUtils.removeOtherVersions(HotUpdateUtils.getHotUpdateVersion(context));
        HotUpdateUtils.saveRestartEffectVersion(context, -1);
        HotUpdateInstaller.clearInstallState();
        ThanosTaskModel.getInstance().reset();
    }
    
    public static void handleUpgradeInfo(
            @NonNull UpgradeInfo upgradeInfo
            , @NonNull ThanosTaskLifecycleCallbacks callbacks) {
        // The same wrapper reports onTaskStart and is then passed to the task, so the start event
        // fires before any upgrade work begins.
        ThanosTaskLifecycleCallbacksWrapper wrapper = new ThanosTaskLifecycleCallbacksWrapper(callbacks);
        wrapper.onTaskStart();
        ThanosTaskExecuteUtils.handleUpgradeInfo(upgradeInfo, wrapper);
    }
    
    /**
     * Private so the class is used only through its static members.
     */
    private ThanosCommonApi() {
    
    }
}
