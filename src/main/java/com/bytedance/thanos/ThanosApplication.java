/*
 * Wraps the host Application's lifecycle callbacks with a hook layer and times cold start. Each
 * callback first checks a per-process switch, then asks ThanosApplicationInjectorProxy's
 * before-hook whether to run the superclass method, and calls the after-hook only when it does.
 * attachBaseContext stamps the start time, fills ThanosGlobals and may turn the switch off.
 * onCreate then turns the recorded timestamps and externally filled durations into figures for
 * Reporter. In a hot-update APK, the start time and some durations are instead read by reflection
 * from the static oldApplication instance.
 */
package com.bytedance.thanos;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.annotation.Nullable;

import com.bytedance.crashthanos.CrashReporter;
import com.bytedance.stark.StarkApplication;
import com.bytedance.thanos.common.ThanosGlobals;
import com.bytedance.thanos.common.reporter.Reporter;
import com.bytedance.thanos.common.util.HotUpdateUtils;
import com.bytedance.thanos.common.util.ProcessUtils;
import com.bytedance.thanos.common.util.reflect.FieldUtils;
import com.bytedance.thanos.common.util.StopWatch;
import com.bytedance.thanos.common.util.ThanosLogger;
import com.bytedance.thanos.hotupdate.sdkupdate.ThanosApplicationInjectorProxy;
import com.bytedance.thanos.hotupdate.util.HotUpdateLogger;
import com.bytedance.thanos.hunter.crash.CrashReportInit;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

public class ThanosApplication extends StarkApplication {
    /**
     * Wall-clock timestamps in milliseconds, each set at one point of attachBaseContext or
     * onCreate; any point that is never reached leaves its field at 0, which then flows into the
     * computed spans.
     */
    private long mAttachBaseContextStartTime, mHostAttachBaseContextStartTime, mHostAttachBaseContextEndTime;
    private long mHostOnCreateStartTime, mHostOnCreateEndTime, mOnCreateEndTime;
    public static volatile long oldStartTime;

    /**
     * Public durations that this file only reads; cacheColdLaunchData takes them from this
     * instance or, in a hot-update APK, reflectively by field name from oldApplication.
     */
    public long mCreateOrUpdateClassLoaderTimeConsuming;
    public long mInstallProvidersTimeConsuming;
    public long mInstallInrReceiversTimeConsuming;
    public long mLoadFromLocalTimeConsuming;
    public long mLoadThanosSDKTimeConsuming;

    /**
     * Read by field name through reflection, so the field names used on it must exist on whatever
     * class that instance has.
     */
    @Nullable
    public volatile static Application oldApplication;
    @Nullable
    public volatile static ClassLoader oldClassLoader;
    @Nullable
    public volatile static Resources oldResources;
    /**
     * Starts true and can only be cleared, so after attachBaseContext disables a process, every
     * later callback goes straight to the superclass.
     */
    private boolean mThanosSwitchOfCurProcess = true;

    @Override
    protected void attachBaseContext(Context base) {
        // Runs before the switch check, so ThanosGlobals is filled even in processes where the
        // hooks are off.
        ThanosGlobals.set(this, base);
        mAttachBaseContextStartTime = System.currentTimeMillis();
        oldStartTime = mAttachBaseContextStartTime;

        // When the switch is off, the host attach runs unchanged and nothing else here executes.
        if (!refreshThanosSwitchState(base)) {
            super.attachBaseContext(base);
            return;
        }

        if (HotUpdateUtils.isHotUpdateApk()) {
            ThanosLogger.enableAgileLog = true;
        }

        // Writes mBase directly, so this Application can already be used as a Context by crash
        // setup and the before-hook, before the superclass attach has run.
        setContextWrapperBase(base);

        compatWithHuaweiROM();

        // 非热更新包时初始化崩溃捕获
        if (!HotUpdateUtils.isHotUpdateApk()) {
            CrashReportInit.initCrashReport(base);
        }

        StopWatch.log("ThanosApplication.attachBaseContext: " + (HotUpdateUtils.isHotUpdateApk() ? "NewApk" : "OldApk"));

        // If the before-hook returns false, the superclass attach and the after-hook are both
        // skipped, and mBase keeps the value set above.
        boolean beforeRet = ThanosApplicationInjectorProxy.beforeSuperAttachBaseContext(this, base);


        if (beforeRet) {
            // ContextWrapper.attachBaseContext throws IllegalStateException when mBase is already
            // set, so it has to be cleared before calling super.
            setContextWrapperBase(null);

            mHostAttachBaseContextStartTime = System.currentTimeMillis();
            super.attachBaseContext(base);
            mHostAttachBaseContextEndTime = System.currentTimeMillis();

            StopWatch.log("host attachBaseContext 耗时：" + (mHostAttachBaseContextEndTime - mHostAttachBaseContextStartTime));

            ThanosApplicationInjectorProxy.afterSuperAttachBaseContext(this, base);
        }
    }

    @Override
    public void onCreate() {
        if (!mThanosSwitchOfCurProcess) {
            super.onCreate();
            return;
        }

        // Same contract as attachBaseContext: the superclass onCreate, the timings and the
        // after-hook run only when the before-hook returns true.
        boolean beforeRet = ThanosApplicationInjectorProxy.beforeSuperOnCreate(this);

        if (beforeRet) {

            mHostOnCreateStartTime = System.currentTimeMillis();

            super.onCreate();

            mHostOnCreateEndTime = System.currentTimeMillis();

            StopWatch.log("host onCreate 耗时：" + (mHostOnCreateEndTime - mHostOnCreateStartTime));

            ThanosApplicationInjectorProxy.afterSuperOnCreate(this);

            // 缓存冷启动数据
            mOnCreateEndTime = System.currentTimeMillis();
            // mOnCreateEndTime has to be stamped before this call, because it bounds the
            // after-onCreate span and the hot-update total.
            cacheColdLaunchData();

            StopWatch.log("ThanosApp onCreate end");
        }
        // Runs whether or not the before-hook allowed the superclass onCreate, but only when the
        // switch is on, since the early return above skips it.
        if (!HotUpdateUtils.isHotUpdateApk()) {
            CrashReporter.init();
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (!mThanosSwitchOfCurProcess) {
            super.onConfigurationChanged(newConfig);
            return;
        }

        // The configuration, low-memory, terminate and trim-memory callbacks all follow the same
        // switch check and before/after pattern without recording any timings.
        boolean beforeRet = ThanosApplicationInjectorProxy.beforeSuperOnConfigurationChanged(this, newConfig);
        if (beforeRet) {
            super.onConfigurationChanged(newConfig);

            ThanosApplicationInjectorProxy.afterSuperOnConfigurationChanged(this, newConfig);
        }
    }

    @Override
    public void onLowMemory() {
        if (!mThanosSwitchOfCurProcess) {
            super.onLowMemory();
            return;
        }

        boolean beforeRet = ThanosApplicationInjectorProxy.beforeSuperOnLowMemory(this);
        if (beforeRet) {
            super.onLowMemory();

            ThanosApplicationInjectorProxy.afterSuperOnLowMemory(this);
        }
    }

    @Override
    public void onTerminate() {
        if (!mThanosSwitchOfCurProcess) {
            super.onTerminate();
            return;
        }

        boolean beforeRet = ThanosApplicationInjectorProxy.beforeSuperOnTerminate(this);
        if (beforeRet) {
            super.onTerminate();
            ThanosApplicationInjectorProxy.afterSuperOnTerminate(this);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        if (!mThanosSwitchOfCurProcess) {
            super.onTrimMemory(level);
            return;
        }

        boolean beforeRet = ThanosApplicationInjectorProxy.beforeSuperOnTrimMemory(this, level);
        if (beforeRet) {
            super.onTrimMemory(level);
            ThanosApplicationInjectorProxy.afterSuperOnTrimMemory(this, level);
        }
    }

    /**
     * Returns this instance's start time in a normal APK; in a hot-update APK it returns
     * oldApplication's value, or -1 when there is no old instance or the reflective read throws.
     */
    public long getThanosApplicationAttachBaseContextStartTime() {
        if (!HotUpdateUtils.isHotUpdateApk()) {
            return mAttachBaseContextStartTime;
        }

        if (oldApplication == null) {
            return -1;
        }
        try {
            // The cast unboxes the reflected value, so a null or non-long result throws and is
            // caught, which makes the method return -1.
            long ret = (long) FieldUtils.getFieldValue(oldApplication, "mAttachBaseContextStartTime");
            return ret;
        } catch (Throwable e) {
            // ignored
        }
        return -1;

    }

    /**
     * Example for a normal APK: start 1000, host attach 1150 to 1400, host onCreate 1450 to 1700,
     * end 1750 gives 150 before the host attach, 250 in it, 50 between, 250 in onCreate, 50 after,
     * and a total of 1700 − 1000 = 700.
     */
    private void cacheColdLaunchData() {
        // 计算或获取冷启动各个节点的耗时，交给 Reporter
        boolean isHotUpdateApk = HotUpdateUtils.isHotUpdateApk();

        long attachBaseCtx2HostAttachBaseCtxTime = 0;
        long attachBaseCtx2OnCreateEndTime = 0;
        long createOrUpdateClassLoaderTimeConsuming = 0;
        long installProvidersTimeConsuming = 0;
        long loadThanosSDKTimeConsuming = 0;

        if (isHotUpdateApk) {
            // Without the old instance, nothing reaches Reporter at all rather than sending
            // partial numbers.
            if (oldApplication == null) {
                HotUpdateLogger.logDebug("oldClassLoader == null, cannot reportColdLaunchData");
                return;
            }

            try {
                long attachBaseContextStartTime = (long) FieldUtils.getFieldValue(oldApplication, "mAttachBaseContextStartTime");
                // In a hot-update APK the starting point is the old instance's attach stamp, so
                // both spans measure from where the old instance began; the total here ends at
                // mOnCreateEndTime.
                attachBaseCtx2HostAttachBaseCtxTime = mHostAttachBaseContextStartTime - attachBaseContextStartTime;
                attachBaseCtx2OnCreateEndTime = mOnCreateEndTime - attachBaseContextStartTime;
                createOrUpdateClassLoaderTimeConsuming = (long) FieldUtils.getFieldValue(oldApplication, "mCreateOrUpdateClassLoaderTimeConsuming");
                installProvidersTimeConsuming = (long) FieldUtils.getFieldValue(oldApplication, "mInstallProvidersTimeConsuming");
                loadThanosSDKTimeConsuming = (long) FieldUtils.getFieldValue(oldApplication, "mLoadThanosSDKTimeConsuming");
            } catch (Throwable e) {
                HotUpdateLogger.logDebug("cannot get old.mAttachBaseContextStartTime");
                // A failure in any of the reflective reads drops the whole report, not just one
                // figure.
                return;
            }
        } else {
            long attachBaseContextStartTime = mAttachBaseContextStartTime;
            attachBaseCtx2HostAttachBaseCtxTime = mHostAttachBaseContextStartTime - attachBaseContextStartTime;
            attachBaseCtx2OnCreateEndTime = mHostOnCreateEndTime - attachBaseContextStartTime;
            createOrUpdateClassLoaderTimeConsuming = mCreateOrUpdateClassLoaderTimeConsuming;
            installProvidersTimeConsuming = mInstallProvidersTimeConsuming;
            loadThanosSDKTimeConsuming = mLoadThanosSDKTimeConsuming;
        }

        // These four spans always come from this instance's own stamps, in both kinds of APK.
        long runHostAppAttachBaseContextTime = mHostAttachBaseContextEndTime - mHostAttachBaseContextStartTime;
        long beforeHostAppOnCreateTime = mHostOnCreateStartTime - mHostAttachBaseContextEndTime;
        long runHostAppOnCreateTime = mHostOnCreateEndTime - mHostOnCreateStartTime;
        long runHostAppAfterOnCreateTime = mOnCreateEndTime - mHostOnCreateEndTime;
        // 更新 Reporter 中的数据
        Reporter.initTimings(attachBaseCtx2HostAttachBaseCtxTime, runHostAppAttachBaseContextTime,
                beforeHostAppOnCreateTime, runHostAppOnCreateTime, runHostAppAfterOnCreateTime,
                attachBaseCtx2OnCreateEndTime, createOrUpdateClassLoaderTimeConsuming,
                installProvidersTimeConsuming, mInstallInrReceiversTimeConsuming,
                mLoadFromLocalTimeConsuming, loadThanosSDKTimeConsuming);
    }

    /**
     * Any Context or null may be stored; an IllegalAccessException is only printed and logged, so
     * the caller goes on with mBase possibly unchanged.
     */
    private void setContextWrapperBase(@Nullable Context base) {
        try {
            FieldUtils.setFieldValue(this, "mBase", base);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            HotUpdateLogger.logDebug("setContextWrapperBase failed(in application): " + e);
        }
    }


    /**
     * 华为 ROM 上通过反射关闭 HwApiCacheManagerEx 的缓存。
     */
    private void compatWithHuaweiROM() {
        // Any Throwable is caught and printed, so on devices without these vendor classes or
        // fields the method does nothing.
        try {
            Class classHwFrameworkFactory = Class.forName("android.common.HwFrameworkFactory");
            Method getHwApiCacheManagerEx = classHwFrameworkFactory.getDeclaredMethod("getHwApiCacheManagerEx");
            getHwApiCacheManagerEx.setAccessible(true);
            // invoke with a null receiver calls getHwApiCacheManagerEx as a static method.
            Object hwApiCacheManagerEx = getHwApiCacheManagerEx.invoke(null);
            Class classHwApiCacheManagerExImpl = hwApiCacheManagerEx.getClass();
            Field bCanCache = classHwApiCacheManagerExImpl.getDeclaredField("bCanCache");
            Field sPackageInfoCache = classHwApiCacheManagerExImpl.getDeclaredField("sPackageInfoCache");
            Field sPackageUidCache = classHwApiCacheManagerExImpl.getDeclaredField("sPackageUidCache");
            Field sVolumeCache = classHwApiCacheManagerExImpl.getDeclaredField("sVolumeCache");
            Field useCache = classHwApiCacheManagerExImpl.getDeclaredField("USE_CACHE");
            bCanCache.setAccessible(true);
            sPackageInfoCache.setAccessible(true);
            sPackageUidCache.setAccessible(true);
            sVolumeCache.setAccessible(true);
            useCache.setAccessible(true);
            // Both cache flags are set to false and the three cache fields are replaced with new,
            // empty HashMaps, so no entries cached earlier are kept.
            bCanCache.set(hwApiCacheManagerEx, false);
            sPackageInfoCache.set(hwApiCacheManagerEx, new HashMap<String, Object>());
            sPackageUidCache.set(hwApiCacheManagerEx, new HashMap<String, Object>());
            sVolumeCache.set(hwApiCacheManagerEx, new HashMap<String, Object>());
            useCache.set(hwApiCacheManagerEx, false);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private boolean refreshThanosSwitchState(Context ctx) {
        if (!mThanosSwitchOfCurProcess) {
            return false;
        }
        String processName = ProcessUtils.getProcessName(ctx);
        // A null process name leaves the switch on; only a name ending in "privacyservice" turns
        // it off.
        if (processName != null && processName.endsWith("privacyservice")) {
            mThanosSwitchOfCurProcess = false;
        }
        return mThanosSwitchOfCurProcess;
    }

}
