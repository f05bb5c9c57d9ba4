/*
 * Switches the running app over to a downloaded hot-update APK by reflecting into Android
 * framework internals. load branches on the SdkUpdateResult. A process already running from the
 * new APK gets canonical source paths, hooks and profile compilation. Otherwise, when an update is
 * pending, it builds an ApplicationInfo aimed at the update APK, gets a LoadedApk for it from the
 * ActivityThread, may put a custom class loader into it, and creates a new Application. The static
 * newApplication set by that load is then used by callOnCreate, installProviders,
 * setInitialApplication and registerLoadedApk, so those must run only after a successful load.
 */
package com.bytedance.thanos.hotupdate.classloader;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.bytedance.common.profilesdk.dexopt.DexCompiler;
import com.bytedance.common.profilesdk.dexopt.ProfileConfig;
import com.bytedance.thanos.ThanosApplication;
import com.bytedance.thanos.common.ThanosActivityManager;
import com.bytedance.thanos.common.ThanosGlobals;
import com.bytedance.thanos.common.reporter.Reporter;
import com.bytedance.thanos.common.util.HotUpdatePrefs;
import com.bytedance.thanos.common.util.HotUpdateUtils;
import com.bytedance.thanos.common.util.ObjectFieldAccessor;
import com.bytedance.thanos.common.util.ProcessUtils;
import com.bytedance.thanos.common.util.StopWatch;
import com.bytedance.thanos.common.util.ThreadUtils;
import com.bytedance.thanos.common.util.dexopt.DexOptUtils;
import com.bytedance.thanos.common.util.reflect.FieldUtils;
import com.bytedance.thanos.common.util.reflect.MethodUtils;
import com.bytedance.thanos.hotupdate.runtime.ActivityThreadHelper;
import com.bytedance.thanos.hotupdate.comp.compat.IncrementComponentManager;
import com.bytedance.thanos.hotupdate.comp.compat.IncrementReceiverCompat;
import com.bytedance.thanos.hotupdate.comp.receiver.IncrementReceiverManager;
import com.bytedance.thanos.hotupdate.hook.ActivityClientHook;
import com.bytedance.thanos.hotupdate.hook.ActivityManagerHook;
import com.bytedance.thanos.hotupdate.hook.ActivityTaskManagerHook;
import com.bytedance.thanos.hotupdate.hook.HandlerCallbackProxy;
import com.bytedance.thanos.hotupdate.hook.NotificationManagerHook;
import com.bytedance.thanos.hotupdate.hook.PackageManagerHook;
import com.bytedance.thanos.hotupdate.hook.ShortcutManagerHook;
import com.bytedance.thanos.hotupdate.loader.ThanosLibraryLoader;
import com.bytedance.thanos.hotupdate.sdkupdate.SdkUpdateResult;
import com.bytedance.thanos.hotupdate.sdkupdate.ThanosClassLoader;
import com.bytedance.thanos.hotupdate.util.HotUpdateLogger;
import com.bytedance.thanos.hotupdate.util.HotUpdatePreloader;
import com.bytedance.thanos.hotupdate.util.PackageInfoHolder;
import com.bytedance.thanos.hotupdate.util.ThanosHotUpdatePackageManagerUtils;
import com.bytedance.thanos.hunter.crash.ApkInfoUtils;

import dalvik.system.PathClassLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class HotUpdateLoader {
    /**
     * Created by makeNewApplication from the hot-update LoadedApk; stays null until a load
     * succeeds, and installProviders dereferences it directly.
     */
    private static Application newApplication;

    /**
     * The class loader must be injected before makeNewApplication, because that method asks the
     * LoadedApk for its class loader and builds the Application through it.
     */
    private static void loadHotUpdate(Context currentContext)
            throws ClassNotFoundException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        ActivityThreadHelper.clearProviders();

        Object loadedApk = createLoadedApk(currentContext);
        injectClassLoader(currentContext, loadedApk);
        makeNewApplication(currentContext, loadedApk);
    }

    private static void injectClassLoader(Context currentContext, Object loadedApk)
            throws IllegalAccessException {

        // On API 26 and above, except API 31, the LoadedApk is left to create its own class loader
        // when makeNewApplication calls getClassLoader. For example, API 30 returns here, while
        // API 31 and API 25 continue.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT != Build.VERSION_CODES.S) {
            return;
        }

        ClassLoader currentPathClassLoader = currentContext.getClassLoader();
        if (currentPathClassLoader == null) {
            throw new RuntimeException("currentPathClassLoader == null");
        }

        // Requires ThanosGlobals.application to be a ThanosApplication, otherwise the cast throws
        // ClassCastException; the elapsed time below is stored on it.
        ThanosApplication application = (ThanosApplication) ThanosGlobals.application;
        long startTime = System.currentTimeMillis();

        // API 31 builds from the LoadedApk, 24–25 needs no arguments, 23, 19–22 and 17–18 wrap the
        // current loader, and anything below 17 throws.
        PathClassLoader newClassLoader = null;
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.S) {
            newClassLoader = ClassLoaderFactory.createV31ClassLoader(loadedApk);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            newClassLoader = ClassLoaderFactory.createV24ClassLoader();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            newClassLoader = ClassLoaderFactory.createV23ClassLoader(currentContext, currentPathClassLoader);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            newClassLoader = ClassLoaderFactory.createV19ClassLoader(currentContext, currentPathClassLoader);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            newClassLoader = ClassLoaderFactory.createV17ClassLoader(currentContext, currentPathClassLoader);
        } else {
            throw new RuntimeException("不支持17以下");
        }

        application.mCreateOrUpdateClassLoaderTimeConsuming = System.currentTimeMillis() - startTime;

        // A null from any factory branch is turned into an exception so the LoadedApk is never
        // left without a loader from here.
        if (newClassLoader == null) {
            throw new RuntimeException("injectClassLoader failed, newClassLoader == null");
        }

        // Writing mClassLoader makes the later getClassLoader call return this loader instead of
        // creating one.
        FieldUtils.setField(loadedApk, "mClassLoader", newClassLoader);
    }

    private static Object createLoadedApk(Context currentContext)
            throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        // The ApplicationInfo is built before clearPackages. getPackageInfoNoCheck in the
        // framework can return a LoadedApk cached under the same package name, which would still
        // carry the host's paths.
        ApplicationInfo applicationInfo = buildApplicationInfo(currentContext);
        ActivityThreadHelper.clearPackages();
        return MethodUtils.invokeMethod(ActivityThreadHelper.getCurrentActivityThread(), "getPackageInfoNoCheck", new Object[]{
                applicationInfo,
                getDefaultCompatibilityInfo()
        });
    }

    @NonNull
    private static ApplicationInfo buildApplicationInfo(@NonNull Context currentContext)
            throws IllegalAccessException {
        // Starts from a copy of the host's ApplicationInfo, so fields not rewritten below keep the
        // host's values.
        ApplicationInfo applicationInfo = new ApplicationInfo(currentContext.getApplicationInfo());
        ObjectFieldAccessor applicationInfoAccessor = new ObjectFieldAccessor(applicationInfo);

        int hotUpdateVersion = com.bytedance.thanos.hunter.crash.HotUpdateUtils.getHotUpdateVersion(currentContext);
        File hotUpdateApk = ApkInfoUtils.getHotUpdateApkFile(hotUpdateVersion);

        // Paths are canonicalised only on API 29 and below, excluding API 27. On API 27 or 30+, or
        // when getCanonicalFile throws, the path from getHotUpdateApkFile is used as given.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q && Build.VERSION.SDK_INT != Build.VERSION_CODES.O_MR1) {
            try {
                hotUpdateApk = hotUpdateApk.getCanonicalFile();
            } catch (IOException e) {
                e.printStackTrace();
                HotUpdateLogger.logError("hotUpdateApk.getCanonicalFile failed: catch exception.", e);
            }
        }

        // The public and the hidden scan* path fields all get the same APK path; the scan* fields
        // are written through the reflective accessor.
        applicationInfo.sourceDir = hotUpdateApk.getAbsolutePath();
        applicationInfo.publicSourceDir = hotUpdateApk.getAbsolutePath();
        applicationInfo.nativeLibraryDir = ThanosLibraryLoader.resolveLibraryPath(currentContext, hotUpdateVersion);
        applicationInfoAccessor.setField("scanPublicSourceDir", hotUpdateApk.getAbsolutePath());
        applicationInfoAccessor.setField("scanSourceDir", hotUpdateApk.getAbsolutePath());

        try {
            // optInt returns 0 for a missing key, so a cached JSON lacking a key writes 0 instead
            // of using the fallback. Only a thrown Throwable, such as a null or malformed string,
            // reaches the catch.
            String jsonString = HotUpdatePrefs.getInstance().getHotUpdateApkInfo(hotUpdateVersion, currentContext);
            JSONObject jsonObject = new JSONObject(jsonString);
            applicationInfo.theme = jsonObject.optInt("theme");
            applicationInfo.labelRes = jsonObject.optInt("labelRes");
            applicationInfo.icon = jsonObject.optInt("icon");
            applicationInfoAccessor.setField("versionCode", jsonObject.optInt("versionCode"));
            // networkSecurityConfigRes exists only from API 24, so it is copied only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                applicationInfoAccessor.setFieldAccessible("networkSecurityConfigRes", jsonObject.optInt("networkSecurityConfigRes"));
            }
        } catch (Throwable throwable) {
            // 读取缓存信息失败时，直接解析热更 apk
            PackageInfo hotUpdatePackageInfo = ThanosHotUpdatePackageManagerUtils.getPackageArchiveInfo(
                    hotUpdateVersion, 0);
            // If hotUpdatePackageInfo is null this throws NullPointerException, which leaves
            // loadHotUpdate and is returned by tryLoad as the load error.
            ApplicationInfo hotUpdateApplicationInfo = hotUpdatePackageInfo.applicationInfo;
            ObjectFieldAccessor hotUpdateApplicationInfoAccessor = new ObjectFieldAccessor(hotUpdateApplicationInfo);

            applicationInfo.theme = hotUpdateApplicationInfo.theme;
            applicationInfo.labelRes = hotUpdateApplicationInfo.labelRes;
            applicationInfo.icon = hotUpdateApplicationInfo.icon;

            applicationInfoAccessor.setField("versionCode", hotUpdateApplicationInfoAccessor.getField("versionCode"));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                applicationInfoAccessor.setFieldAccessible("networkSecurityConfigRes",
                        hotUpdateApplicationInfoAccessor.getFieldAccessible("networkSecurityConfigRes"));
            }
        }

        return applicationInfo;
    }

    /**
     * Reads the framework's static CompatibilityInfo.DEFAULT_COMPATIBILITY_INFO by reflection; on
     * any failure it logs and returns null, and that null is passed on to getPackageInfoNoCheck.
     */
    private static Object getDefaultCompatibilityInfo() {
        try {
            Class<?> clz = Class.forName("android.content.res.CompatibilityInfo");
            return FieldUtils.getStaticField(clz, "DEFAULT_COMPATIBILITY_INFO");
        } catch (Exception e) {
            HotUpdateLogger.logError("getDefaultCompatibilityInfo failed", e);
        }
        return null;
    }

    private static void makeNewApplication(Context currentContext, Object loadedApk)
            throws ClassNotFoundException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        StopWatch.log("makeNewApplication start");

        long startTime = System.currentTimeMillis();
        // On API 26+ except 31 this call creates the loader lazily, so the class loader time is
        // measured here instead of in injectClassLoader.
        ClassLoader newClassLoader = (ClassLoader) MethodUtils.invokeMethod(loadedApk, "getClassLoader");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT != Build.VERSION_CODES.S) {
            ThanosApplication application = (ThanosApplication) ThanosGlobals.application;
            application.mCreateOrUpdateClassLoaderTimeConsuming = System.currentTimeMillis() - startTime;
        }

        Class<?> thanosApplicationClass = null;
        try {
            // Loads ThanosApplication through the new loader, giving a Class separate from the
            // host's; its statics are what code in the new APK sees. A failure is retried once,
            // and a second failure propagates.
            thanosApplicationClass = newClassLoader.loadClass(ThanosApplication.class.getName());
        } catch (Throwable e) {
            e.printStackTrace();
            thanosApplicationClass = newClassLoader.loadClass(ThanosApplication.class.getName());
        }

        // Hands the previous class loader, resources and Application to the new copy of
        // ThanosApplication before the Application is created.
        FieldUtils.setStaticField(thanosApplicationClass, "oldClassLoader",
                ThanosClassLoader.DEFAULT_PATH_CLASSLOADER);
        FieldUtils.setStaticField(thanosApplicationClass, "oldResources", currentContext.getResources());
        FieldUtils.setStaticField(thanosApplicationClass, "oldApplication", ThanosGlobals.application);

        // Passing false lets the LoadedApk use the app's declared Application class. With a null
        // Instrumentation, the framework's makeApplication does not call onCreate, which is left
        // to callOnCreate.
        newApplication = (Application) MethodUtils.invokeMethod(loadedApk, "makeApplication", new Object[]{
                false, null,
        }, new Class[]{
                boolean.class,
                Instrumentation.class,
        });

        StopWatch.log("makeNewApplication end");
    }

    /**
     * 1. 初始化 profile 组件
     * 2. 将热更 apk 注册到 JIT 编译模块
     * 3. 每 12 小时主动对热更 apk 中的热点方法进行优化
     */
    private static void initProfileCompile() {
        Context context = ThanosGlobals.context;

        // The native library search path comes from the host package info, not from the hot-update
        // ApplicationInfo.
        String nativeLibraryDir = PackageInfoHolder.getHostPackageInfo().applicationInfo.nativeLibraryDir;
        DexCompiler.initialize(context, new ProfileConfig() {
            @Override
            public boolean isDebugMode() {
                return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            }

            @Override
            public String getInstallNativeLibrarySearchPath() {
                return nativeLibraryDir;
            }
        });

        // Only a process running from a hot-update APK on API 27 to 33 continues; every other case
        // returns after DexCompiler is initialised.
        if (HotUpdateUtils.isHotUpdateApk()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                String hotUpdateSourceDir = context.getApplicationInfo().sourceDir;
                // JIT registration runs only on API 28 and 29. A FileNotFoundException reports
                // result -1 with duration 0, and either outcome is reported asynchronously.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P || Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                    int result;
                    String message = "";
                    long duration = 0;
                    try {
                        long start = System.currentTimeMillis();
                        result = DexCompiler.registerDexToJit(hotUpdateSourceDir);
                        duration = System.currentTimeMillis() - start;
                        Log.d("ThanosLoader", "Deximage.registerDexToJit result: " + result + ", duration: " + duration);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        Log.e("ThanosLoader", "Deximage.registerDexToJit failed: catch exception", e);
                        message = e.getMessage() != null ? e.getMessage() : "";
                        result = -1;
                    }
                    Reporter.reportDeximageOperationAsync(result, duration, false, "register_dex_to_jit", "", message);
                }

                // 只有主进程每12小时进行一次CompileHot
                if (!ProcessUtils.isMainProcess(context)) {
                    return;
                }

                // Each background transition schedules its own check; the checks are not merged,
                // so the interval test below is what limits repeated compiles.
                ThanosActivityManager.getInstance().addListener(new ThanosActivityManager.AppStateListener() {

                    // 应用到后台3秒后，再进行方法编译
                    private final long delayMillis = 3 * 1000;
                    // 最小间隔12小时
                    private final long minIntervalMillis = 12 * 60 * 60 * 1000;

                    @Override
                    public void onApplicationComeToForeground() {
                        Log.d("ThanosLoader", "onApplicationComeToForeground: ");
                    }

                    @Override
                    public void onApplicationComeToBackground() {
                        Log.d("ThanosLoader", "onApplicationComeToBackground: ");
                        // The 3-second wait runs on the main thread, then the compile work moves
                        // to a worker thread so the optimisation does not block the UI.
                        ThreadUtils.runOnMainThreadDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ThreadUtils.getWorkerExecutor().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Returns without compiling whenever isCompManagerReady is
                                        // true for this context.
                                        if (ProcessUtils.isCompManagerReady(context)) {
                                            return;
                                        }
                                        String obSourceDir = context.getApplicationInfo().sourceDir;
                                        long lastCompileOverTime =
                                                HotUpdatePrefs.getInstance().getLastCompileHotmethodTime(obSourceDir);
                                        long nowTime = System.currentTimeMillis();
                                        long compileInterval = nowTime - lastCompileOverTime;
                                        // With a last compile 10 hours ago the interval is
                                        // 36,000,000 ms, below 43,200,000, so it only logs. At 13
                                        // hours it compiles, and the timestamp is saved only on
                                        // success, so a failed run is retried at the next
                                        // background transition.
                                        if (compileInterval > minIntervalMillis) {
                                            boolean result = DexOptUtils.hotMethodOptimize(obSourceDir);
                                            if (result) {
                                                HotUpdatePrefs.getInstance().setLastCompileHotmethodTime(nowTime, obSourceDir);
                                            }
                                        } else {
                                            Log.i("ThanosLoader", "compile hot method: " + compileInterval + " < MIN_INTERVAL: " + minIntervalMillis);
                                        }
                                    }
                                });
                            }
                        }, delayMillis);
                    }
                });
            }
        }
    }

    /**
     * Returns code 2 after setting up a process already running the new APK, 3 when there is no
     * update, 1 when loading succeeded, and 4 with the caught exception when it failed. The
     * isNewApk path returns before recoverIncrementReceiver.
     */
    public static LoadResult load(final Context context, final SdkUpdateResult sdkUpdateResult) {
        StopWatch.log("loadThanos start");

        // 新的 Apk，执行 redirectSourceDir 和 initHotUpdate 两个操作
        if (sdkUpdateResult.isNewApk) {
            redirectSourceDir();
            initHotUpdate();
            return new LoadResult(2);
        }

        IncrementReceiverCompat.getInstance().recoverIncrementReceiver();

        // 版本是否有变化，没变化就结束、有变化则进行加载
        if (!sdkUpdateResult.hasUpdate) {
            return new LoadResult(3);
        }

        // Preloading runs before tryLoad, and only when an update is pending.
        HotUpdatePreloader.preload();
        Exception exception = tryLoad(context);
        if (exception == null) {
            return new LoadResult(1);
        }
        return new LoadResult(4, exception);
    }

    /**
     * Replaces the running package's paths with their canonical form in the ApplicationInfo, the
     * ActivityThread's bound-application data and the context's LoadedApk.
     */
    private static void redirectSourceDir() {
        Context context = ThanosGlobals.context;
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        ObjectFieldAccessor applicationInfoAccessor = new ObjectFieldAccessor(applicationInfo);
        String sourceDir;
        Log.d("ThanosLoader", "changeApplicationInfoSourceDir invoked, applicationInfo: " + applicationInfo
                + ", sourceDir: " + applicationInfo.sourceDir);
        try {
            // If canonicalisation fails, the method returns with nothing changed. Each later write
            // has its own try, so one failing field does not stop the rest.
            sourceDir = new File(applicationInfo.sourceDir).getCanonicalPath();
        } catch (Throwable t) {
            t.printStackTrace();
            HotUpdateLogger.logError("changeApplicationInfoSourceDir: getSourceDir CanonicalPath failed!", t);
            return;
        }
        applicationInfo.sourceDir = sourceDir;
        Log.d("ThanosLoader", "change applicationInfo.sourceDir: " + sourceDir);
        applicationInfo.publicSourceDir = sourceDir;
        Log.d("ThanosLoader", "change applicationInfo.publicSourceDir: " + sourceDir);
        try {
            applicationInfoAccessor.setFieldAccessible("scanPublicSourceDir", sourceDir);
            Log.d("ThanosLoader", "change applicationInfo.scanPublicSourceDir: " + sourceDir);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            HotUpdateLogger.logError("changeApplicationInfoSourceDir: writeField: scanPublicSourceDir failed!", throwable);
        }

        try {
            applicationInfoAccessor.setFieldAccessible("scanSourceDir", sourceDir);
            Log.d("ThanosLoader", "change applicationInfo.scanSourceDir: " + sourceDir);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            HotUpdateLogger.logError("changeApplicationInfoSourceDir: writeField: scanSourceDir failed!", throwable);
        }

        Object activityThread = ActivityThreadHelper.getCurrentActivityThread();
        ObjectFieldAccessor activityThreadAccessor = new ObjectFieldAccessor(activityThread);
        try {
            Object bindApplicationData = activityThreadAccessor.getFieldAccessible("mBoundApplication");
            ObjectFieldAccessor bindApplicationDataAccessor = new ObjectFieldAccessor(bindApplicationData);
            // Puts the same ApplicationInfo object into mBoundApplication.appInfo so the
            // ActivityThread's bind data agrees with the context.
            bindApplicationDataAccessor.setFieldAccessible("appInfo", applicationInfo);
            Log.d("ThanosLoader", "change mBoundApplication.appInfo: " + applicationInfo + ", sourceDir: " + sourceDir);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            Log.e("ThanosLoader", "change applicationInfo failed: " + throwable.getMessage(), throwable);
        }

        // Unwrapping reaches the base context, whose mPackageInfo field holds the LoadedApk whose
        // mAppDir and mResDir are rewritten.
        context = ProcessUtils.unwrapContext(context);
        try {
            Object loaded = FieldUtils.getField(context, "mPackageInfo", true);
            FieldUtils.setField(loaded, "mAppDir", sourceDir, true);
            FieldUtils.setField(loaded, "mResDir", sourceDir, true);
            Log.d("ThanosLoader", "change loaded.mAppDir&mResDir: " + sourceDir);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            Log.e("ThanosLoader", "change applicationInfo failed: " + e, e);
        }
    }

    /**
     * Converts any Exception from loadHotUpdate into a return value, null meaning success; Errors
     * are not caught and propagate.
     */
    private static Exception tryLoad(Context context) {
        try {
            loadHotUpdate(context);
        } catch (Exception e) {
            e.printStackTrace();
            return e;
        }
        return null;
    }

    /**
     * Thanos 进程中将进程名替换为真实进程名
     */
    private static void updateComponents() {
        // Does nothing unless this is a Thanos process whose mapped real process name is
        // non-empty.
        String processName = ProcessUtils.getProcessName(ThanosGlobals.context);
        if (!IncrementComponentManager.isThanosProcess(processName)) {
            return;
        }

        String realProcessName = IncrementComponentManager.getRealProcessName(processName);
        if (TextUtils.isEmpty(realProcessName)) {
            return;
        }

        ProcessUtils.setProcessName(ThanosGlobals.context, realProcessName);
    }

    private static void enableComponentHotUpdate() {
        StopWatch.log("supportComponentHotUpdate start");
        long loadFromLocalStart = System.currentTimeMillis();
        // Local component data is loaded first, because the receiver steps and hooks below come
        // after it.
        IncrementComponentManager.loadFromLocal();

        final ThanosApplication application = (ThanosApplication) ThanosGlobals.application;
        application.mLoadFromLocalTimeConsuming = System.currentTimeMillis() - loadFromLocalStart;

        StopWatch.log("supportComponentHotUpdate IncrementComponentManager");

        IncrementReceiverCompat.getInstance().disableSubProcessIncrementReceiver();

        StopWatch.log("supportComponentHotUpdate disableSubProcessIncrementReceiver");

        long installReceiversStart = System.currentTimeMillis();
        IncrementReceiverManager.getInstance().installIncrementReceivers();
        StopWatch.log("supportComponentHotUpdate installIncrementReceiverOnMainProcess");
        application.mInstallInrReceiversTimeConsuming = System.currentTimeMillis() - installReceiversStart;

        // The process name is replaced before ActivityManagerHook is installed, then reset after
        // it.
        updateComponents();

        ActivityManagerHook.getInstance().install();
        ProcessUtils.resetProcessName();

        ActivityTaskManagerHook.getInstance().install();

        // The notification, shortcut and ActivityClient hooks only log failures, while failures in
        // the ActivityManager, ActivityTaskManager and handler-callback hooks propagate out of
        // load.
        try {
            NotificationManagerHook.install();
        } catch (Throwable t) {
            t.printStackTrace();
            HotUpdateLogger.logError("hook NotificationManager failed: " + t.getMessage(), t);
        }

        try {
            ShortcutManagerHook.hookShortcutManager();
        } catch (Throwable t) {
            t.printStackTrace();
            HotUpdateLogger.logError("hook ShortcutManager failed: " + t.getMessage(), t);
        }

        try {
            ActivityClientHook.install();
        } catch (Throwable t) {
            t.printStackTrace();
            HotUpdateLogger.logError("hook ActivityClientController failed!", t);
        }

        HandlerCallbackProxy.getInstance().install();

        StopWatch.log("supportComponentHotUpdate end");
    }

    private static void initHotUpdate() {
        // The PackageManager hook is installed first, before profile compilation, preloading and
        // component support run.
        PackageManagerHook.getInstance().hookPackageManager();

        initProfileCompile();

        HotUpdatePreloader.preload();

        enableComponentHotUpdate();
    }

    public static void callOnCreate() {
        try {
            // Runs the new Application's onCreate through the framework Instrumentation, which
            // makeApplication skipped; any failure is rethrown unchecked.
            MethodUtils.invokeMethod(ActivityThreadHelper.getInstrumentation(), "callApplicationOnCreate", new Object[]{
                    newApplication,
            }, new Class[]{
                    Application.class
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void installProviders() {
        // collect providers
        ClassLoader newClassLoader = newApplication.getClassLoader();
        // Providers are collected through the new Application's class loader. A null list means
        // nothing is installed, and an install failure is only logged.
        ArrayList<ProviderInfo> providers = ActivityThreadHelper.getProviders(newClassLoader);
        StopWatch.log("getProviderInfosFromNewApk");

        if (providers == null) {
            return;
        }

        try {
            MethodUtils.invokeMethod(ActivityThreadHelper.getCurrentActivityThread(), "installContentProviders",
                    new Object[]{
                            newApplication,
                            providers,
                    });
            StopWatch.log("installContentProviders");
        } catch (Exception e) {
            HotUpdateLogger.logError("installContentProviders failed", e);
        }
    }

    public static void setInitialApplication() {
        Object activityThread = ActivityThreadHelper.getCurrentActivityThread();
        try {
            // In the framework, ActivityThread.currentApplication returns mInitialApplication, so
            // this makes the new Application the process-wide one. A failure is only printed.
            FieldUtils.setField(activityThread, "mInitialApplication", newApplication);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public static void registerLoadedApk() {
        // Only API 33 and above continue; on those, LoadedApk keeps a static sApplications map
        // keyed by package name.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        Context context = ThanosGlobals.context;
        try {
            Class<?> loadedApkClass = context.getClassLoader().loadClass("android.app.LoadedApk");
            Map sApplications = (Map) FieldUtils.getStaticField(loadedApkClass, "sApplications", true);
            if (sApplications == null) {
                return;
            }
            // Locks the map itself while mapping the package name to the new Application; any
            // failure along the way is printed and ignored.
            synchronized (sApplications) {
                sApplications.put(context.getPackageName(), newApplication);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }
}
