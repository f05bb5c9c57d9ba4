/*
 * Entry points called around each Application callback; each forwards by reflection to the static
 * method of the same name and parameter types on sInjectorClass and returns its result.
 * beforeSuperAttachBaseContext must run first: it picks the class loader and injector class,
 * decides whether a hot update applies, and hands that decision to the injector as an
 * SdkUpdateResult. Both branches of loadThanosSdkFromHotUpdateApkIfNeed select the default path
 * class loader, so the injector is ThanosApplicationInjector. Reflection failures surface as a
 * RuntimeException whose message collects HotUpdateException messages from the cause chain.
 */
package com.bytedance.thanos.hotupdate.sdkupdate;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.multidex.MultiDex;

import com.bytedance.common.jato.Jato;
import com.bytedance.common.jato.JatoCallback;
import com.bytedance.thanos.ThanosApplication;
import com.bytedance.thanos.common.ThanosGlobals;
import com.bytedance.thanos.common.util.HotUpdatePrefs;
import com.bytedance.thanos.common.util.ProcessUtils;
import com.bytedance.thanos.common.util.StopWatch;
import com.bytedance.thanos.common.util.ThreadUtils;
import com.bytedance.thanos.common.util.CommonLog;
import com.bytedance.thanos.common.util.FileUtils;
import com.bytedance.thanos.common.util.ThanosLogger;
import com.bytedance.thanos.common.util.dexopt.DexOptUtils;
import com.bytedance.thanos.hotupdate.HotUpdateException;
import com.bytedance.thanos.hotupdate.loader.ThanosLibraryLoader;
import com.bytedance.thanos.hotupdate.util.HotUpdateLogger;
import com.bytedance.thanos.hunter.HunterManager;
import com.bytedance.thanos.hunter.crash.ApkInfoUtils;
import com.bytedance.thanos.hunter.crash.HotUpdateUtils;
import com.bytedance.thanos.ui.activity.Dex2OatActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 通过反射把Application回调转发给sInjectorClass
 */
public class ThanosApplicationInjectorProxy {

    /**
     * Set by useDefaultPathClassLoader during beforeSuperAttachBaseContext; until then
     * sInjectorClass is null and every forwarded call fails with a RuntimeException.
     */
    private static ClassLoader sThanosClassLoader;
    private static ClassLoader sDefaultClassLoader;
    private static Class<?> sInjectorClass;

    private static final String CLASS_NAME_INJECTOR = ThanosApplicationInjector.class.getName();
    private static final String CLASS_NAME_MULTIDEX = "androidx.multidex.MultiDex";

    /**
     * Only the SDK-loading step is timed into mLoadThanosSDKTimeConsuming, which assumes app is a
     * ThanosApplication; its result is then passed to the injector's attach hook.
     */
    public static boolean beforeSuperAttachBaseContext(@NonNull Application app, @NonNull Context baseContext) {
        long startTime = System.currentTimeMillis();
        SdkUpdateResult loadThanosSdkResult = loadThanosSdkFromHotUpdateApkIfNeed(app, baseContext);
        ((ThanosApplication) app).mLoadThanosSDKTimeConsuming =
                System.currentTimeMillis() - startTime;
        // The boxed boolean from Method.invoke is unboxed here; true from the injector means the
        // original attachBaseContext should run.
        return (boolean) invokeInjectorStaticMethod(
                "beforeSuperAttachBaseContext",
                new Class[]{Application.class, Context.class, SdkUpdateResult.class},
                new Object[]{app, baseContext, loadThanosSdkResult});
    }

    /**
     * Void targets make Method.invoke return null, which is discarded.
     */
    public static void afterSuperAttachBaseContext(@NonNull Application app, @NonNull Context baseContext) {
        invokeInjectorStaticMethod("afterSuperAttachBaseContext",
                new Class[]{Application.class, Context.class},
                new Object[]{app, baseContext});
    }

    public static boolean beforeSuperOnCreate(@NonNull Application app) {
        return (boolean) invokeInjectorStaticMethod(
                "beforeSuperOnCreate",
                new Class[]{Application.class},
                new Object[]{app});
    }

    public static void afterSuperOnCreate(@NonNull Application app) {
        invokeInjectorStaticMethod(
                "afterSuperOnCreate",
                new Class[]{Application.class},
                new Object[]{app});
    }

    public static boolean beforeSuperOnConfigurationChanged(@NonNull Application app, Configuration newConfig) {
        return (boolean) invokeInjectorStaticMethod(
                "beforeSuperOnConfigurationChanged",
                new Class[]{Application.class, Configuration.class},
                new Object[]{app, newConfig});
    }

    public static void afterSuperOnConfigurationChanged(@NonNull Application app, Configuration newConfig) {
        invokeInjectorStaticMethod(
                "afterSuperOnConfigurationChanged",
                new Class[]{Application.class, Configuration.class},
                new Object[]{app, newConfig});
    }

    public static boolean beforeSuperOnLowMemory(@NonNull Application app) {
        return (boolean) invokeInjectorStaticMethod(
                "beforeSuperOnLowMemory",
                new Class[]{Application.class},
                new Object[]{app});
    }

    public static void afterSuperOnLowMemory(@NonNull Application app) {
        invokeInjectorStaticMethod(
                "afterSuperOnLowMemory",
                new Class[]{Application.class},
                new Object[]{app});
    }

    public static boolean beforeSuperOnTerminate(@NonNull Application app) {
        return (boolean) invokeInjectorStaticMethod(
                "beforeSuperOnTerminate",
                new Class[]{Application.class},
                new Object[]{app});
    }

    public static void afterSuperOnTerminate(@NonNull Application app) {
        invokeInjectorStaticMethod(
                "afterSuperOnTerminate",
                new Class[]{Application.class},
                new Object[]{app});
    }

    /**
     * int.class must match the injector's primitive parameter for getDeclaredMethod to find it;
     * level is boxed into the argument array and unboxed again by invoke.
     */
    public static boolean beforeSuperOnTrimMemory(@NonNull Application app, int level) {
        return (boolean) invokeInjectorStaticMethod(
                "beforeSuperOnTrimMemory",
                new Class[]{Application.class, int.class},
                new Object[]{app, level});
    }

    public static void afterSuperOnTrimMemory(@NonNull Application app, int level) {
        invokeInjectorStaticMethod(
                "afterSuperOnTrimMemory",
                new Class[]{Application.class, int.class},
                new Object[]{app, level});
    }

    /**
     * For a hot-update APK it only sets up the default loader and returns the first flag true;
     * otherwise it works out the current hot-update version, decides whether an update applies,
     * and returns that as the second flag.
     */
    private static SdkUpdateResult loadThanosSdkFromHotUpdateApkIfNeed(Application app, @NonNull Context baseContext) {
        if (!com.bytedance.thanos.common.util.HotUpdateUtils.isHotUpdateApk()) {
            // A positive value from handleRestartEffect is used as is; zero or less, for example
            // 0, falls back to getHotUpdateVersion.
            int currentVersion = HotUpdateUtils.handleRestartEffect(baseContext);
            currentVersion =
                    currentVersion > 0 ? currentVersion : HotUpdateUtils.getHotUpdateVersion(
                            baseContext);
            boolean needHotUpdate = isNeedHotUpdate(baseContext, currentVersion);
            // Jato is initialised only when an update applies; otherwise agile logging is switched
            // on instead.
            if (needHotUpdate) {
                initJato();
            } else {
                ThanosLogger.enableAgileLog = true;
            }
            // The loader and MultiDex setup happen in both branches, after the update decision.
            useDefaultPathClassLoader(baseContext);
            return new SdkUpdateResult(false, needHotUpdate, null);
        }else {
            useDefaultPathClassLoader(baseContext);
            return new SdkUpdateResult(true, false, null);
        }
    }

    private static boolean isOldNewApkThanosSdkVersionNameSame(@NonNull Context baseContext, int currentVersion) {
        String hotUpdateSdkVersionName =
                HotUpdatePrefs.getInstance().getHotUpdateSdkVersionName(currentVersion, baseContext);
        return TextUtils.equals("1.0.0-rc12", hotUpdateSdkVersionName);
    }

    /**
     * Starts from whether an applicable hot-update APK exists, then lets a system OTA and the
     * protect check override that answer.
     */
    private static boolean isNeedHotUpdate(@NonNull Context baseContext, int currentVersion) {
        //这里的语义是是否host apk存在可用的hot update apk
        boolean isNeedHotUpdate = HotUpdateUtils
                .canHotUpdate(baseContext, currentVersion);

        if (HotUpdateUtils.isSystemOtaUpdated(baseContext)) {
            if (isNeedHotUpdate) {
                // After an OTA on API 28 or lower the update is dropped for this start, Hunter is
                // disabled and only the main process starts Dex2OatActivity; on newer APIs the
                // update stays on, but the APK's last compile time is reset to 0, optimized files
                // are deleted and the fingerprint is saved from any process.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    isNeedHotUpdate = false;
                    HunterManager.disable();
                    if (ProcessUtils.isMainProcess(baseContext)) {
                        Dex2OatActivity.start();
                    }
                } else {
                    File optimizingFile = ApkInfoUtils
                            .getHotUpdateApkFile(currentVersion);
                    if (optimizingFile != null && optimizingFile.isFile()) {
                        HotUpdatePrefs.getInstance()
                                .setLastCompileHotmethodTime(0L, optimizingFile.getAbsolutePath());
                    }
                    DexOptUtils.deleteOptimizedFilesInAll();

                    //保存指纹方便校验
                    HotUpdateUtils.saveFingerprint(baseContext);
                }
            } else {
                // With no applicable update after an OTA, the fingerprint is saved only from the
                // main process.
                if (ProcessUtils.isMainProcess(baseContext)) {
                    HotUpdateUtils.saveFingerprint(baseContext);
                }
            }
        }

        // On API 23 or lower a negative answer also deletes the failed-APK file; a positive answer
        // holds only if handleHotUpdateProtect also returns true.
        if (!isNeedHotUpdate) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                FileUtils.safeDeleteFile(ApkInfoUtils.getFailedApkFile(baseContext));
            }
        } else {
            isNeedHotUpdate = HotUpdateUtils
                    .handleHotUpdateProtect(baseContext);
        }

        return isNeedHotUpdate;
    }

    private static void useNewClassLoader(@NonNull Context baseContext, @NonNull File apkFile)
            throws ClassNotFoundException {
        StopWatch.log("useNewClassLoader start");
        sThanosClassLoader = new ThanosClassLoader(
                apkFile.getPath(),
                apkFile.getParent(),
                ThanosLibraryLoader.getLinkedLibraryPath(baseContext));
        StopWatch.log("useNewClassLoader end");
        HotUpdateLogger.logWarning("initThanosClassLoader: hotUpdate apk detected, use ThanosClassLoader: " + sThanosClassLoader);
        installMultiDex(baseContext, apkFile);
        ClassLoader oldClassLoader = baseContext.getClassLoader();
        replaceLoadedApkClassLoader(sThanosClassLoader, baseContext);
        sDefaultClassLoader = oldClassLoader;
        sInjectorClass = Class.forName(CLASS_NAME_INJECTOR, true, sThanosClassLoader);
    }

    /**
     * Keeps the context's current class loader and the directly linked injector class; a MultiDex
     * failure is logged as a warning and start-up continues.
     */
    private static void useDefaultPathClassLoader(@NonNull Context baseContext) {
        sThanosClassLoader = baseContext.getClassLoader();
        sInjectorClass = ThanosApplicationInjector.class;
        try {
            MultiDex.install(baseContext);
        } catch (Throwable e) {
            HotUpdateLogger.logWarning("useDefaultPathClassLoader: install Multidex failed: " + e);
        }
    }

    private static void replaceLoadedApkClassLoader(@NonNull ClassLoader classLoader, @NonNull Context context) {
        Context baseContext = getContextImpl(context);
        if (baseContext == null) {
            HotUpdateLogger.logDebug("replaceLoadedApkClassLoader: get context impl failed: " + context);
            return;
        }
        final Class<?> contextImplClass = baseContext.getClass();
        try {
            Field mPackageInfo = contextImplClass.getDeclaredField("mPackageInfo");
            mPackageInfo.setAccessible(true);
            Object loadedApk = mPackageInfo.get(baseContext);
            if (loadedApk == null) {
                throw new RuntimeException("replaceLoadedApkClassLoader: loadedApk == null");
            }
            Field mClassLoader = loadedApk.getClass().getDeclaredField("mClassLoader");
            mClassLoader.setAccessible(true);
            mClassLoader.set(loadedApk, classLoader);
            HotUpdateLogger.logWarning("replaceLoadedApkClassLoader: success");
        } catch (NoSuchFieldException e) {
            throw new RuntimeException("replaceLoadedApkClassLoader: failed", e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("replaceLoadedApkClassLoader: failed", e);
        }
    }

    private static void installMultiDex(@NonNull Context baseContext, @NonNull File hotUpdateApkFile) {
        Context appContext = getContextImpl(baseContext);
        if (appContext == null) {
            HotUpdateLogger.logWarning("installMultiDex: baseContext == null");
            return;
        }

        Class<?> multiDex;
        // support no multidex mode
        try {
            multiDex = Class.forName(CLASS_NAME_MULTIDEX, true, sThanosClassLoader);
        } catch (ClassNotFoundException e) {
            HotUpdateLogger.logError("installMultiDex: multidex not enabled. skip install... ", e);
            return;
        }
        try {
            ContextWrapper wrapper = new ContextWrapper(appContext) {
                @Override
                public ApplicationInfo getApplicationInfo() {
                    ApplicationInfo appinfo = new ApplicationInfo(super.getApplicationInfo());
                    appinfo.sourceDir = hotUpdateApkFile.getPath();
                    return appinfo;
                }

                @Override
                public ClassLoader getClassLoader() {
                    return sThanosClassLoader;
                }
            };
            invokeStaticMethod(multiDex, "install", new Class[]{Context.class}, new Object[]{wrapper});
            HotUpdateLogger.logWarning("installMultiDex: success install multidex to classLoader: " + sThanosClassLoader);
        } catch (Throwable e) {
            HotUpdateLogger.logError("installMultiDex: skip install...", e);
        }
    }

    @Nullable
    private static Context getContextImpl(@NonNull Context context) {
        Context baseContext = context;
        while (baseContext instanceof ContextWrapper) {
            baseContext = ((ContextWrapper) baseContext).getBaseContext();
        }
        return baseContext;
    }

    private static Object invokeInjectorStaticMethod(@NonNull String methodName,
                                                     Class<?>[] paramsType, Object[] args) {
        return ThanosApplicationInjectorProxy.invokeStaticMethod(sInjectorClass, methodName, paramsType,
                args);
    }

    /**
     * Looks the method up among the class's declared methods by exact name and parameter types, so
     * a changed signature fails only at runtime; any exception, including
     * InvocationTargetException from the target itself, is logged and rethrown as a
     * RuntimeException.
     */
    private static Object invokeStaticMethod(@NonNull Class<?> injectorClazz,
                                             @NonNull String methodName, Class<?>[] paramsType, Object[] args) {
        try {
            Method method = injectorClazz.getDeclaredMethod(methodName, paramsType);
            method.setAccessible(true);
            // A null receiver works because every target is static.
            return method.invoke(null, args);
        } catch (Exception e) {
            HotUpdateLogger.logError( "invokeStaticMethod", e);
            StringBuilder clearCause = new StringBuilder();
            Throwable cause = clearCause(e, clearCause);
            // Example: InvocationTargetException wrapping HotUpdateException wrapping IOException
            // gives the HotUpdateException's message and the IOException as cause.
            throw new RuntimeException(clearCause.toString(), cause);
        }
    }

    /**
     * Reached only when isNeedHotUpdate returns true for a non-hot-update APK; class verification
     * is disabled after init.
     */
    private static void initJato() {
        Jato.init(
                ThanosGlobals.baseContext,
                ProcessUtils.isDebuggable(),
                new JatoCallback() {
                    @Override
                    public void onDebug(String message) {
                        CommonLog.logDebug(message);
                    }

                    @Override
                    public void onError(String message, @Nullable Throwable throwable) {
                        ThanosLogger.LogDispatcher.error("thanos-error", message, throwable);
                    }
                },
                ThreadUtils.getWorkerExecutor()
        );
        Jato.disableClassVerify();
    }

    /**
     * Walks the cause chain recursively, appending the message of each throwable whose class name
     * equals HotUpdateException's exactly, so subclasses are skipped, and returns the deepest
     * cause; with no match the builder stays empty.
     */
    private static Throwable clearCause(Throwable e, StringBuilder strBuilder) {
        if (TextUtils.equals(e.getClass().getName(), HotUpdateException.class.getName())) {
            strBuilder.append(e.getMessage());
        }
        if (e.getCause() == null) {
            return e;
        } else {
            return clearCause(e.getCause(), strBuilder);
        }
    }

}
