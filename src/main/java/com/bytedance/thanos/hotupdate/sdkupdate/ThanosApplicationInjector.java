/*
 * Decides, from the result of HotUpdateLoader.load, whether each Application callback should also
 * run its original super implementation, and runs the hot-update start-up steps itself when it
 * should not. beforeSuperAttachBaseContext must be the first call: it stores the app and base
 * context in ThanosGlobals and fills the static thanosLoaderResult that needCallSuper reads for
 * every later before* hook. When super runs, beforeSuperOnCreate reports the load outcome instead,
 * timing it with the attach timestamps kept in static fields.
 */
package com.bytedance.thanos.hotupdate.sdkupdate;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.thanos.ThanosApplication;
import com.bytedance.thanos.common.ThanosGlobals;
import com.bytedance.thanos.common.reporter.Reporter;
import com.bytedance.thanos.common.util.HotUpdatePrefs;
import com.bytedance.thanos.common.util.ProcessUtils;
import com.bytedance.thanos.common.util.StopWatch;
import com.bytedance.thanos.common.util.ThanosReflectUtils;
import com.bytedance.thanos.common.util.reflect.FieldUtils;
import com.bytedance.thanos.hotupdate.HotUpdateException;
import com.bytedance.thanos.hotupdate.classloader.HotUpdateLoader;
import com.bytedance.thanos.hotupdate.classloader.LoadResult;
import com.bytedance.thanos.hotupdate.hook.ThanosInstrumentationHook;
import com.bytedance.thanos.hotupdate.loader.ThanosLibraryLoader;
import com.bytedance.thanos.hotupdate.runtime.ActivityThreadHelper;
import com.bytedance.thanos.hotupdate.util.HotUpdateLogger;
import com.bytedance.thanos.hotupdate.util.PackageInfoHolder;
import com.bytedance.thanos.hunter.crash.HotUpdateUtils;
import com.bytedance.thanos.hunter.library.LibraryInstaller;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class ThanosApplicationInjector {
    /**
     * Wall-clock milliseconds around the original attachBaseContext; the before value is set only
     * on the path that calls super, and reportHotUpdateLoad subtracts the span between the two
     * from the measured load cost.
     */
    private static long usedAppAttachBeforeTime;
    private static long usedAppAttachAfterTime;

    /**
     * Filled once by beforeSuperAttachBaseContext; needCallSuper dereferences it, so calling any
     * other hook first throws a NullPointerException.
     */
    private static LoadResult thanosLoaderResult;

    /**
     * @param loadThanosSdkResult 加载thanos sdk相关结果
     * @return 是否需要调用原Application的attachBaseContext
     */
    public static boolean beforeSuperAttachBaseContext(
            @NonNull Application app,
            @NonNull Context baseContext,
            SdkUpdateResult loadThanosSdkResult) {
        ThanosGlobals.application = app;
        ThanosGlobals.baseContext = baseContext;

        // Library linking is done only when the caller reports an update, and it completes before
        // HotUpdateLoader.load is called.
        if (loadThanosSdkResult.hasUpdate) {
            fixThanosClassLoaderLibrarySearchPath(baseContext);
        }

        thanosLoaderResult = HotUpdateLoader.load(baseContext, loadThanosSdkResult);

        if (!needCallSuper()) {
            return false;
        }
        usedAppAttachBeforeTime = System.currentTimeMillis();
        if ((thanosLoaderResult.resultCode == 2)
                || (thanosLoaderResult.resultCode == 1)) {
            HotUpdateUtils.getHotUpdateVersion(baseContext);
        }
        return true;
    }

    /**
     * Symlinks the Thanos library directory into the linked library directory; when the returned
     * count is positive, installs the linked path into the base context's class loader, and any
     * failure of that install is discarded so attach continues.
     */
    private static void fixThanosClassLoaderLibrarySearchPath(@NonNull Context baseContext) {
        String thanosLibDir = ThanosLibraryLoader.getThanosLibraryPath(baseContext);
        String linkedLibDir = ThanosLibraryLoader.getLinkedLibraryPath(baseContext);
        int soCount = LibraryInstaller.symlinkDirectory(thanosLibDir, linkedLibDir);
        if (soCount > 0) {
            try {
                ThanosLibraryLoader.installLibrary(baseContext, baseContext.getClassLoader(),
                        ThanosLibraryLoader.getLinkedLibraryPath(baseContext));
            } catch (Throwable ignore) {

            }
        }
    }

    // 这些结果码下仍然调用原Application的回调
    private static boolean needCallSuper() {
        // Any code other than 2, 3 or 4, for example 1, makes every before* hook return false, so
        // the original callbacks are skipped.
        return thanosLoaderResult.resultCode == 4
                || thanosLoaderResult.resultCode == 2
                || thanosLoaderResult.resultCode == 3;
    }

    public static void afterSuperAttachBaseContext( @NonNull Application app,
                                                    @NonNull Context baseContext){
        usedAppAttachAfterTime = System.currentTimeMillis();
    }

    /**
     * Returns true to let the original onCreate run; returns false after running the
     * HotUpdateLoader start-up sequence in its place.
     */
    public static boolean beforeSuperOnCreate(@NonNull Application app) {
        if (!needCallSuper()) {
            StopWatch.log("oldThanosApp onCreate start");
            HotUpdateLoader.setInitialApplication();
            clearOldApplication();

            HotUpdateLoader.registerLoadedApk();
            StopWatch.log("oldThanosApp onCreate replaceInitialApplication");

            // The provider-install duration is stored on the app, which the cast assumes is a
            // ThanosApplication.
            long startInstallProviderTime = System.currentTimeMillis();
            HotUpdateLoader.installProviders();
            ((ThanosApplication) app).mInstallProvidersTimeConsuming =
                    System.currentTimeMillis() - startInstallProviderTime;

            StopWatch.log("oldThanosApp onCreate installContentProviders");
            HotUpdateLoader.callOnCreate();
            StopWatch.log("oldThanosApp onCreate callNewApplicationOnCreate");
        } else {
            // For result code 4 reportHotUpdateLoad throws, so this branch never returns true for
            // that code.
            reportHotUpdateLoad(app);
            if (!app.getPackageResourcePath().contains("version-")) {
                HotUpdateLogger.logWarning("load from oldApk, process = " + ProcessUtils.getProcessName(app));
            }else{
                HotUpdateLogger.logWarning("load apk from:" + app.getPackageResourcePath().split("/files/")[1]
                        + " process = "+ ProcessUtils.getProcessName(app));
            }
            return true;
        }
        return false;
    }

    /**
     * Reads ActivityThread's private mAllApplications list by reflection and removes the
     * Application stored in ThanosGlobals; a failure is printed and logged, and onCreate
     * continues.
     */
    private static void clearOldApplication() {
        Object currentActivityThread = ActivityThreadHelper.getCurrentActivityThread();
        try {
            List<Application> mAllApplications = (List<Application>) FieldUtils.readField(currentActivityThread,
                    "mAllApplications", true);
            mAllApplications.remove(ThanosGlobals.application);
            HotUpdateLogger.logWarning("clearOldApplication: " + ThanosGlobals.application
                    + ", cur mAllApplications: " + mAllApplications);
        } catch (Throwable e) {
            e.printStackTrace();
            HotUpdateLogger.logError("clearOldApplication failed: catch exception.", e);
        }
    }

    private static void reportHotUpdateLoad(Application app) {
        String processName = ProcessUtils.getProcessName(app);
        // Code 4 reports a load timed from ThanosApplication.oldStartTime, with versionCode -1
        // when the host PackageInfo is missing, then throws with the loader's error; the proxy's
        // invokeStaticMethod turns that into a RuntimeException whose message clearCause builds.
        // Code 3 reports nothing.
        if(thanosLoaderResult.resultCode == 4) {
            long costTime = System.currentTimeMillis() - ThanosApplication.oldStartTime;
            int hotUpdateVersion = HotUpdateUtils.getHotUpdateVersion(app);
            PackageInfo hostPackageInfo = PackageInfoHolder.getHostPackageInfo();
            int versionCode =
                    hostPackageInfo != null ? hostPackageInfo.versionCode : -1;
            Reporter.reportHotUpdateLoadFinishAsync(hotUpdateVersion, versionCode, 0, costTime, processName,
                    0, "");
            throw new HotUpdateException("hotUpdate failed!", thanosLoaderResult.error);
        } else if (thanosLoaderResult.resultCode == 2) {
            //清理热更新次数
            if (ProcessUtils.isMainProcess(app)) {
                HotUpdatePrefs.getInstance()
                        .putIntAsync(app, "key_sp_hotupdate_start_count_", 0);
            }

            long newAppOnCreateTime = System.currentTimeMillis();
            // oldStartTime is read from that loader's copy of ThanosApplication, whose static
            // value can differ from this class's copy; a missing class or field is only logged and
            // nothing is reported.
            ClassLoader classLoader = ThanosApplication.oldClassLoader;
            if (classLoader != null) {
                try {
                    Class<?> aClass = classLoader.loadClass(ThanosApplication.class.getName());
                    Long val = (Long) FieldUtils.readStaticField(aClass, "oldStartTime");
                    if (val != null) {
                        // Example: oldStartTime 1000, now 1500, attach before 1100 and after 1300
                        // gives 1500 - 1000 - 200 = 300 ms, leaving out time spent in the original
                        // attachBaseContext.
                        long costTime = newAppOnCreateTime - val.longValue()
                                - (usedAppAttachAfterTime - usedAppAttachBeforeTime);
                        PackageInfo hostPackageInfo = PackageInfoHolder.getHostPackageInfo();
                        Reporter.reportHotUpdateLoadFinishAsync(HotUpdateUtils.getHotUpdateVersion(app),
                                hostPackageInfo != null ? hostPackageInfo.versionCode : -1, 1, costTime,
                                processName, -1, "");

                    }
                } catch (Exception e) {
                    HotUpdateLogger.logError("reportHotUpdateLoadFinishEvent failed", e);
                }
            }
        }
    }

    /**
     * Only for a hot-update APK: the launching activity records are patched first, then the
     * Instrumentation hook is installed.
     */
    public static void afterSuperOnCreate(@NonNull Application app) {
        if (com.bytedance.thanos.common.util.HotUpdateUtils.isHotUpdateApk()){
            fixAndroidSLaunchingActivities(app);
            ThanosInstrumentationHook.install();
        }
    }

    /**
     * The before* hooks for the remaining callbacks only return needCallSuper, and the matching
     * after* hooks do nothing.
     */
    public static boolean beforeSuperOnConfigurationChanged(@NonNull Application app, Configuration newConfig){
        return needCallSuper();
    }

    public static void afterSuperOnConfigurationChanged(@NonNull Application app, Configuration newConfig){
    }

    public static boolean beforeSuperOnLowMemory(@NonNull Application app){
        return needCallSuper();
    }

    public static void afterSuperOnLowMemory(@NonNull Application app){
    }

    public static boolean beforeSuperOnTerminate(@NonNull Application app){
        return needCallSuper();
    }

    public static void afterSuperOnTerminate(@NonNull Application app){
    }

    public static boolean beforeSuperOnTrimMemory(@NonNull Application app, int level){
        return needCallSuper();
    }

    public static void afterSuperOnTrimMemory(@NonNull Application app, int level){
    }

    /**
     * On API 31-32, points the launching activity records at the current LoadedApk and ApplicationInfo.
     */
    private static void fixAndroidSLaunchingActivities(@NonNull Context baseContext) {
        // Only API 31 and 32 pass this gate, since R is 30 and TIRAMISU is 33.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        if (!com.bytedance.thanos.common.util.HotUpdateUtils.isHotUpdateApk()) {
            return;
        }
        Object activityThread = ThanosReflectUtils.getActivityThread(baseContext);
        Map<?, ?> launchingActivities;
        try {
            launchingActivities = (Map<?, ?>)
                    FieldUtils.readField(activityThread, "mLaunchingActivities", true);
            if (launchingActivities == null || launchingActivities.isEmpty()) {
                return;
            }

            Object packageInfo = ThanosReflectUtils.getLoadedApk(baseContext);
            ApplicationInfo applicationInfo = baseContext.getApplicationInfo();

            // Copying the values into a HashSet patches each record once even if several keys map
            // to it, and the loop does not iterate the live map.
            HashSet<Object> activityRecords =  new HashSet<>(launchingActivities.values());
            for (Object activityRecord : activityRecords) {
                FieldUtils.writeField(activityRecord, "packageInfo", packageInfo);
                ActivityInfo activityInfo = (ActivityInfo) FieldUtils
                        .readField(activityRecord, "activityInfo");
                // The ActivityInfo is changed in place; a reflection failure is printed, and
                // records not yet reached stay unpatched.
                activityInfo.applicationInfo = applicationInfo;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes ContextWrapper.mBase directly rather than through attachBaseContext, which rejects a
     * second base; base may be null, and a failure is only logged.
     */
    public static void setContextWrapperBase(@NonNull Application app, @Nullable Context base){
        try {
            // 直接替换ContextWrapper的mBase
            Field mFiled = ContextWrapper.class.getDeclaredField("mBase");
            mFiled.setAccessible(true);
            mFiled.set(app, base);
        } catch (Exception e) {
            HotUpdateLogger.logError( "setContextWrapperBase failed", e);
        }

    }
}
