/*
 * Compiles and inspects the optimized output (art, dex, odex, vdex) of hot-update APKs kept under
 * the hot-update directory, picking a strategy by Android API level. composeDexImages and
 * createDexClassLoader take a base.apk and do one of three things: build a DexClassLoader, build a
 * PathClassLoader through reflection over LoadedApk, or call DexCompiler with a class loader
 * context string from computeApplicationClassLoaderContext. deleteOptimizedFiles, getBaseApkSizes
 * and getLoadedDexFormats work on the same artifact layout: files beside base.apk below API 26,
 * and oat/<arch> subdirectories from API 26 on. A fixed fingerprint set gates compose and hot
 * method compile on API 29 and above. Most paths read ThanosGlobals.context, so it must be set
 * before they run.
 */
package com.bytedance.thanos.common.util.dexopt;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.common.profilesdk.dexopt.DexCompiler;
import com.bytedance.thanos.common.reporter.Reporter;
import com.bytedance.thanos.common.util.FileUtils;
import com.bytedance.thanos.common.util.HotUpdateUtils;
import com.bytedance.thanos.common.util.ObjectFieldAccessor;
import com.bytedance.thanos.common.util.ReflectUtils;
import com.bytedance.thanos.common.util.ReflectUtils.MethodUtils;
import com.bytedance.thanos.common.util.ThreadUtils;
import com.bytedance.thanos.common.ThanosGlobals;
import com.bytedance.thanos.hotupdate.runtime.ActivityThreadHelper;
import com.bytedance.thanos.hotupdate.util.PackageInfoHolder;
import com.bytedance.thanos.hotupdate.util.HotUpdateLogger;
import com.bytedance.thanos.hunter.crash.ApkInfoUtils;

import dalvik.system.BaseDexClassLoader;
import dalvik.system.DexClassLoader;
import dalvik.system.PathClassLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 提供了对于 Thanos 全局上下文中存在的热更 Dex 进行编译优化的一系列接口。
 */
public class DexOptUtils {

    /**
     * 禁用热方法编译与 compose 的设备 fingerprint 列表
     */
    private static final Set<String> knownFingerprints;

    static {
        // isDeviceSupported matches Build.FINGERPRINT against these entries exactly, so a device
        // whose build string differs in any character, such as a later firmware number, is not
        // matched.
        knownFingerprints = new HashSet<>();
        knownFingerprints.add("OPPO/A57/A57:6.0.1/MMB29M/1527754036:user/release-keys");
        knownFingerprints.add("OPPO/R9s/R9s:6.0.1/MMB29M/1390465867:user/release-keys");
        knownFingerprints.add("OPPO/R9s/R9s:6.0.1/MMB29M/1528528402:user/release-keys");
        knownFingerprints.add("HONOR/KOZ-AL00/HNKOZ-S:10/HONORKOZ-AL00/4.0.0.206C00:user/release-keys");
        knownFingerprints.add("Liantong/WNG-AN00/VP002-M:10/LiantongVP002/11.0.1.172C04:user/release-keys");
        knownFingerprints.add("OPPO/R9sk/R9sk:6.0.1/MMB29M/1528528402:user/release-keys");
        knownFingerprints.add("HONOR/KOZ-AL00/HNKOZ-S:10/HONORKOZ-AL00/4.0.0.198C00:user/release-keys");
        knownFingerprints.add("OPPO/A57t/A57:6.0.1/MMB29M/1527754036:user/release-keys");
        knownFingerprints.add("HONOR/HJC-AN90/HNHJC:10/HONORHJC-AN90/11.0.2.185C00:user/release-keys");
        knownFingerprints.add("OPPO/R9PlusmA/R9PlusA:5.1.1/LMY47V/1521209354:user/release-keys");
        knownFingerprints.add("HONOR/HJC-AN90/HNHJC:10/HONORHJC-AN90/11.0.2.191C00:user/release-keys");
        knownFingerprints.add("HONOR/KOZ-AL00/HNKOZ-S:10/HONORKOZ-AL00/4.0.0.210C00:user/release-keys");
        knownFingerprints.add("vivo/PD1818/PD1818:8.1.0/OPM1.171019.026/compil04141517:user/release-keys");
        knownFingerprints.add("HONOR/YOR-AN00/HNYOK:10/HONORYOR-AN00/11.0.2.201C00:user/release-keys");
        knownFingerprints.add("NZONE/COCO-AN00/SP200-M:10/CMDCSP200/11.0.1.170C07:user/release-keys");
        knownFingerprints.add("OPPO/R9sPlus/R9sPlus:6.0.1/MMB29M/1523881866:user/release-keys");
        knownFingerprints.add("OPPO/A37t/A37:6.0/MRA58K/1523173102:user/release-keys");
        knownFingerprints.add("Xiaomi/oxygen/oxygen:7.1.1/NMF26F/9.10.10:user/release-keys");
        knownFingerprints.add("xiaomi/vince/vince:7.1.2/N2G47H/8.7.3:user/release-keys");
        knownFingerprints.add("OPPO/PBBM30/PBBM30:8.1.0/OPM1.171019.026/1595231200:user/release-keys");
    }

    /**
     * 读取 /proc/self/maps，返回当前进程已映射的热更产物格式。
     */
    @NonNull
    public static String getLoadedDexFormats() {
        // /proc/self/maps lists one mapped region per line with the file path at the end, so
        // scanning it shows which artifacts the runtime actually mapped, not merely which exist on
        // disk.
        final File mapFile = new File("/proc/self/maps");
        // A distinct "no_maps" result lets callers tell an unreadable maps file apart from "none",
        // which means no artifacts were mapped.
        if (!mapFile.isFile()) {
            return "no_maps";
        }

        BufferedReader reader = null;

        boolean hasArt = false;
        boolean hasDex = false;
        boolean hasOdex = false;
        boolean hasVdex = false;

        try {
            reader = new BufferedReader(new FileReader(mapFile));

            String line;

            while ((line = reader.readLine()) != null) {
                // Only regions under a hot-update version directory count, so the host APK's own
                // mapped artifacts are ignored. Matching is by substring, and one line may set
                // more than one flag.
                if (line.contains("files/hotUpdate/version-")) {
                    // 查看是否包含 base.'format' 文件，如果是，代表当前 dex 的工作模式
                    if (line.contains("base.art")) {
                        hasArt = true;
                    }

                    if (line.contains("base.dex")) {
                        hasDex = true;
                    }

                    if (line.contains("base.odex")) {
                        hasOdex = true;
                    }

                    if (line.contains("base.vdex")) {
                        hasVdex = true;
                    }
                }
            }
        } catch (Throwable ignored) {
            // The finally block still closes the reader before this early result reaches the
            // caller, and the exception message becomes part of the returned string.
            return "read_exception_" + ignored.getMessage();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }

        // Flags are joined in the fixed order art, dex, odex, vdex, with an underscore only
        // between names; for example, odex plus vdex mapped gives "odex_vdex", and art plus vdex
        // gives "art_vdex".
        String format = "";

        if (hasArt) {
            format += "art";
        }

        if (hasDex) {
            if (!TextUtils.isEmpty(format)) {
                format += "_";
            }
            format += "dex";
        }

        if (hasOdex) {
            if (!TextUtils.isEmpty(format)) {
                format += "_";
            }
            format += "odex";
        }

        if (hasVdex) {
            if (!TextUtils.isEmpty(format)) {
                format += "_";
            }
            format += "vdex";
        }

        // Reached after a successful read that matched nothing, which is distinct from the
        // "no_maps" and "read_exception_" results.
        if (TextUtils.isEmpty(format)) {
            return "none";
        } else {
            return format;
        }
    }

    /**
     * 删除当前存储空间内的所有优化产物。
     */
    public static void deleteOptimizedFilesInAll() {
        // Each child directory of the hot-update root is treated as one version. Only directories
        // that hold a base.apk file are cleaned; plain files and directories without one are
        // skipped.
        final File file = new File(ApkInfoUtils.getHotUpdateDir(ThanosGlobals.context));
        if (!file.isDirectory()) {
            return;
        }

        final File[] files = file.listFiles();
        if (files == null) {
            return;
        }

        for (File dir : files) {
            if (!dir.isDirectory()) {
                continue;
            }

            final File baseApk = new File(dir, "base.apk");
            if (!baseApk.isFile()) {
                continue;
            }

            // clear optimization files of this version
            deleteOptimizedFiles(baseApk.getAbsolutePath());
        }
    }

    /**
     * 删除指定热更 base.apk 文件对应的优化产物文件。
     *
     * @param baseApkPath 本地 base.apk 的路径
     */
    public static void deleteOptimizedFiles(@NonNull String baseApkPath) {
        // The artifact layout depends on API level: below 26, base.dex and base.art sit beside
        // base.apk; from 26 on, base.art, base.odex and base.vdex sit in oat/<arch>
        // subdirectories. The catch keeps any failure from reaching the caller.
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                final File parentDir = new File(baseApkPath).getParentFile();
                final File dexFile = new File(parentDir, "base.dex");
                final File artFile = new File(parentDir, "base.art");

                FileUtils.deleteRecursive(dexFile);
                FileUtils.deleteRecursive(artFile);
            } else {
                final String parentDir = new File(baseApkPath).getParent();
                final File oatDir = new File(parentDir, "oat");

                if (!oatDir.isDirectory()) {
                    return;
                }

                final File[] oatArchDirs = oatDir.listFiles();
                if (oatArchDirs == null) {
                    return;
                }

                // Every arch subdirectory is cleaned, because a device may hold output for more
                // than one instruction set.
                for (File dir : oatArchDirs) {
                    if (!dir.isDirectory()) {
                        continue;
                    }

                    File artFile = new File(dir, "base.art");
                    File odexFile = new File(dir, "base.odex");
                    File vdexFile = new File(dir, "base.vdex");

                    FileUtils.deleteRecursive(artFile);
                    FileUtils.deleteRecursive(odexFile);
                    FileUtils.deleteRecursive(vdexFile);

                    continue;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * 获取已编译的当前进程内宿主 dex 的大小，以字节为单位。
     *
     * @see DexFileSizes
     */
    @Nullable
    public static DexFileSizes getBaseApkSizes() {
        // Returns null when the process is not running a hot-update APK or when anything throws. A
        // missing or unlistable oat directory gives all-zero sizes instead of null.
        if (!HotUpdateUtils.isHotUpdateApk()) {
            return null;
        }
        try {
            // The running app's sourceDir is taken as the base.apk whose artifacts are measured,
            // so the sizes describe what this process loaded, not every stored version.
            String baseApkPath = ThanosGlobals.context.getApplicationInfo().sourceDir;
            long dexSize = 0L;
            long artSize = 0L;
            long odexSize = 0L;
            long vdexSize = 0L;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                final File parentDir = new File(baseApkPath).getParentFile();
                final File dexFile = new File(parentDir, "base.dex");
                final File artFile = new File(parentDir, "base.art");
                // A missing file counts as 0 bytes. odex and vdex are not produced in this pre-26
                // layout, so they stay 0.
                dexSize = dexFile.isFile() ? dexFile.length() : 0L;
                artSize = artFile.isFile() ? artFile.length() : 0L;
                odexSize = 0;
                vdexSize = 0;
            } else {
                final String parentDir = new File(baseApkPath).getParent();
                final File oatDir = new File(parentDir, "oat");

                if (!oatDir.isDirectory()) {
                    return new DexFileSizes(0L, 0L, 0L, 0L);
                }

                final File[] oatArchDirs = oatDir.listFiles();
                if (oatArchDirs == null) {
                    return new DexFileSizes(0L, 0L, 0L, 0L);
                }

                // Sizes come from the first subdirectory that listFiles returns, after which the
                // loop breaks. dexSize is set to 0 in this layout.
                for (File dir : oatArchDirs) {
                    if (!dir.isDirectory()) {
                        continue;
                    }

                    File artFile = new File(dir, "base.art");
                    File odexFile = new File(dir, "base.odex");
                    File vdexFile = new File(dir, "base.vdex");
                    artSize = artFile.isFile() ? artFile.length() : 0L;
                    odexSize = odexFile.isFile() ? odexFile.length() : 0L;
                    vdexSize = vdexFile.isFile() ? vdexFile.length() : 0L;
                    dexSize = 0;
                    break;
                }
            }
            // Argument order art, dex, odex, vdex must match the DexFileSizes constructor; all
            // four are longs, so a swap would not fail to compile.
            return new DexFileSizes(artSize, dexSize, odexSize, vdexSize);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }


    /**
     * Receives the result of getBaseApkSizes, so sizes is null whenever that method returns null.
     */
    public interface SizeCallback {
        void onResult(@Nullable DexFileSizes sizes);
    }

    /**
     * 异步在线程池执行 compose 和 getBaseApkSizes 两项操作。
     *
     * @param callback result callback
     */
    public static void computeSizesAsync(@Nullable final SizeCallback callback) {
        // Compose runs before measuring, so the sizes reflect the artifacts just produced. Both
        // steps run on the worker thread; only the callback is posted to the main thread with zero
        // delay. With a null callback the work still runs and the result is dropped.
        ThreadUtils.getWorkerExecutor().execute(new Runnable() {
            @Override
            public void run() {
                composeDexImages();
                final DexFileSizes sizes = getBaseApkSizes();
                if (callback != null) {
                    ThreadUtils.runOnMainThreadDelayed(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(sizes);
                        }
                    }, 0);
                }
            }
        });
    }

    /**
     * 基于具体的平台进行执行。
     * <p>
     * 在 Android 7.0 以下，执行原始的 DexClassLoader 进行一次优化。
     * 在 Android 8.1 上，创建 PathClassLoader 后进行编译。
     * 其余版本使用 Deximage compose。
     */
    public static void composeDexImages() {
        // Composing runs only for API 21 through 28; on newer releases this method does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Skip composing when the API is lower than Android 5.0.
            return;
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            return;
        }

        final Context context = ThanosGlobals.context;
        final String hotUpdateDir = ApkInfoUtils.getHotUpdateDir(context);
        final File hotUpdateRoot = new File(hotUpdateDir);
        if (!hotUpdateRoot.isDirectory()) {
            return;
        }

        final File[] files = hotUpdateRoot.listFiles();
        if (files == null) {
            return;
        }

        // The class loader context is computed on each pass; a null context from
        // getClassLoaderContext is passed on to DexCompiler unchanged.
        for (File dir : files) {
            if (!dir.isDirectory()) {
                continue;
            }

            final File baseApk = new File(dir, "base.apk");
            if (!baseApk.isFile()) {
                continue;
            }

            final String oatDir = baseApk.getParentFile().getAbsolutePath();
            final String classContext = getClassLoaderContext();

            // On API 21–23, building a DexClassLoader with an optimized directory makes the
            // runtime optimize base.apk into oatDir, and the loader object is then discarded. Its
            // parent is the system loader's parent, so host app classes are not visible through
            // it. The method returns after the first version directory handled here.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                new DexClassLoader(baseApk.getAbsolutePath(), oatDir, "", ClassLoader.getSystemClassLoader().getParent());
                return;
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
                try {
                    createPathClassLoaderFromApk(baseApk);
                    // Ignore result, do not fallback.
                    com.bytedance.thanos.hunter.crash.HotUpdateUtils.compileDex(ThanosGlobals.context, false);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                return;
            }
            // The remaining levels here are API 24–26 and 28. getCanonicalPath resolves symbolic
            // links and relative parts before the path is handed to the compiler; if it throws,
            // the whole method returns.
            String path;
            try {
                path = baseApk.getCanonicalPath();
            } catch (Throwable t) {
                t.printStackTrace();
                return;
            }
            try {
                final StringBuilder out = new StringBuilder();
                final StringBuilder err = new StringBuilder();
                final long startTime = System.currentTimeMillis();
                // Output and error text are collected into the two builders, logged, and reported
                // asynchronously with the duration in milliseconds. Only IOException is caught
                // here, so other exceptions leave the loop and the method.
                final int result = DexCompiler.composeDex(context, path, oatDir, classContext, true, true, true, out, err);
                final long duration = System.currentTimeMillis() - startTime;
                Log.d("ThanosDexoptUtils", "Deximage.compose result: " + result + "duration: " + duration + "\uff0c normal output: " + out + "error output: " + err);
                Reporter.reportDeximageOperationAsync(result, duration, false, "compose", out.toString(), err.toString());
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("ThanosDexoptUtils", "Deximage.compose failed: catch exception", e);
            }
        }
    }

    /**
     * Returns true when compilation is skipped (API 26 or lower, API 34 or higher, or a listed
     * fingerprint), so callers see a skip as success. API 27 and 30–33 delegate to compileDex; API
     * 28 and 29 call DexCompiler.compileHotMethod with baseApk, the only path that uses the
     * parameter.
     */
    public static boolean hotMethodOptimize(@NonNull String baseApk) {
        // 以下平台条件不满足时不进行编译，直接返回 true
        // 判断当前是否高于支持热方法编译的平台
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
            return true;
        }

        // 判断当前是否低于禁用热方法编译的平台
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return true;
        }

        // 判断当前设备是否在禁用列表中，如果在则不进行热方法编译
        if (!isDeviceSupported()) {
            return true;
        }

        // Since isDeviceSupported returns true below API 29, the fingerprint list only affects API
        // 29 and 30–33 by this point.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            int result = com.bytedance.thanos.hunter.crash.HotUpdateUtils.compileDex(ThanosGlobals.context, false);
            HotUpdateLogger.logWarning("performHotUpdateApkHotMethodOpt, result: " + result);
            // compileDex results 0 and 1 are taken as success; any other code returns false.
            return result == 0 || result == 1;
        } else {
            final Context context = ThanosGlobals.context;
            final String classContext = getClassLoaderContext();
            try {
                final StringBuilder out = new StringBuilder();
                final StringBuilder err = new StringBuilder();
                final long startTime = System.currentTimeMillis();
                final int result = DexCompiler.compileHotMethod(context, baseApk, classContext, true, out, err);
                final long duration = System.currentTimeMillis() - startTime;
                HotUpdateLogger.logWarning("performHotUpdateApkHotMethodOpt, result: " + result + ", duration: " + duration + ", normal output: " + out + ", error detail: " + err);
                Reporter.reportDeximageOperationAsync(result, duration, false, "compile_hot_method", out.toString(), err.toString());
                // For compileHotMethod the accepted codes are 1, 2 and 3; any other value returns
                // false. A FileNotFoundException is logged and falls through to the false result
                // below.
                return result == 2 || result == 1 || result == 3;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                HotUpdateLogger.logError("performHotUpdateApkHotMethodOpt failed: catch exception.", e);
            }
        }
        return false;
    }

    /**
     * Returns a loader for the given APK, chosen by API level: null below 21; a plain
     * DexClassLoader on 21–23; a DexClassLoader plus compose on 24–26, 28 and 29; a reflective
     * PathClassLoader followed by compileDex(true) on 27 and 30–33; null above 33. The optimized
     * directory is always the APK's parent directory.
     */
    @Nullable
    public static ClassLoader createDexClassLoader(@NonNull String baseApk) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }
        final File file = new File(baseApk);
        final String oatDir = file.getParentFile().getAbsolutePath();
        final Context context = ThanosGlobals.context;
        final String classContext = getClassLoaderContext();
        // The parent is the system loader's parent, so classes resolve only from the APK and the
        // boot classpath, not from the host app.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            return new DexClassLoader(baseApk, oatDir, "", ClassLoader.getSystemClassLoader().getParent());
        } else if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O_MR1
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            String path;
            ClassLoader classLoader;
            try {
                path = file.getCanonicalPath();
                // The loader is created before compose runs, so a failed or skipped compose does
                // not change what is returned. Any failure creating it returns null.
                classLoader = new DexClassLoader(path, oatDir, "", ClassLoader.getSystemClassLoader().getParent());
            } catch (Throwable t) {
                return null;
            }
            // On API 29 a listed fingerprint skips compose but still returns the working loader;
            // below 29 compose always runs.
            if (!isDeviceSupported()) {
                return classLoader;
            }
            try {
                final StringBuilder out = new StringBuilder();
                final StringBuilder err = new StringBuilder();
                final long startTime = System.currentTimeMillis();
                final int result = DexCompiler.composeDex(context, path, oatDir, classContext, true, true, true, out, err);
                final long duration = System.currentTimeMillis() - startTime;
                Log.d("ThanosDexoptUtils", "Deximage.compose result: " + result + ", duration: " + duration + ", normal output: " + out + ", error output: " + err);
                Reporter.reportDeximageOperationAsync(result, duration, false, "compose", out.toString(), err.toString());
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("ThanosDexoptUtils", "Deximage.compose failed: catch exception", e);
            }
            return classLoader;
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
            ClassLoader pathClassLoader;
            try {
                pathClassLoader = createPathClassLoaderFromApk(file);
            } catch (Throwable t) {
                t.printStackTrace();
                return null;
            }
            if (pathClassLoader == null) {
                return null;
            }
            // Unlike composeDexImages, this call passes true, and its result is ignored; the
            // loader is returned either way.
            com.bytedance.thanos.hunter.crash.HotUpdateUtils.compileDex(ThanosGlobals.context, true);
            return pathClassLoader;
        }
        return null;
    }

    /**
     * Copies the host ApplicationInfo and points every source path at the APK, including the
     * non-public scan fields, so the copy describes the hot-update APK while keeping the host
     * native library dir. API 27 returns a plain PathClassLoader. Later levels build a LoadedApk
     * for the copy through reflection to obtain shared library loaders, then call the non-public
     * PathClassLoader constructor that accepts them. Below 27 it returns null; reflection failures
     * propagate to the caller.
     */
    @Nullable
    public static ClassLoader createPathClassLoaderFromApk(@NonNull File apkFile) throws ClassNotFoundException, IllegalAccessException, InstantiationException, InvocationTargetException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            return null;
        }
        final Context context = ThanosGlobals.context;
        final ApplicationInfo info = context.getApplicationInfo();
        // The copy constructor keeps the process's own ApplicationInfo untouched by the path
        // changes below.
        final ApplicationInfo controller = new ApplicationInfo(info);
        final ObjectFieldAccessor infoAccess = new ObjectFieldAccessor(controller);
        controller.sourceDir = apkFile.getAbsolutePath();
        controller.publicSourceDir = apkFile.getAbsolutePath();
        infoAccess.setField("scanSourceDir", apkFile.getAbsolutePath());
        infoAccess.setField("scanPublicSourceDir", apkFile.getAbsolutePath());
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
            return new PathClassLoader(apkFile.getAbsolutePath(), controller.nativeLibraryDir, ClassLoader.getSystemClassLoader().getParent());
        }
        // The LoadedApk is built only to compute shared library loaders. Its booleans are passed
        // positionally to the seven-argument constructor looked up below, with a null base class
        // loader; a null default compatibility info is passed through as-is.
        final Object topActivityThread = ActivityThreadHelper.getCurrentActivityThread();
        final Object defaultCompatibilityInfo = getDefaultCompatibilityInfo();
        final Class<?> loadedApkClazz = context.getClassLoader().loadClass("android.app.LoadedApk");
        final Class<?> activityThreadClazz = topActivityThread.getClass();
        final Class<?> compatibilityInfoClazz = context.getClassLoader().loadClass("android.content.res.CompatibilityInfo");
        final Constructor<?> loadedApkConstructor = ReflectUtils.ReflectLookup.getConstructor(loadedApkClazz, activityThreadClazz, ApplicationInfo.class, compatibilityInfoClazz, ClassLoader.class, boolean.class, boolean.class, boolean.class);
        final Object loadedApk = loadedApkConstructor.newInstance(topActivityThread, controller, defaultCompatibilityInfo, null, false, true, false);
        final Pair<ClassLoader[], ClassLoader[]> sharedLoaders = getSharedLibraryLoaders(loadedApk);
        final Constructor<?> controlClassLoaderConstructor;
        // Above S, meaning API 32 and 33, the five-argument constructor also takes the second
        // loader array. API 28–31 use the four-argument form, which receives only the first array.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S) {
            controlClassLoaderConstructor = ReflectUtils.ReflectLookup.getConstructor(PathClassLoader.class, String.class, String.class, ClassLoader.class, ClassLoader[].class, ClassLoader[].class);
        } else {
            controlClassLoaderConstructor = null;
        }
        final PathClassLoader classLoader = (PathClassLoader) (controlClassLoaderConstructor != null ?
                controlClassLoaderConstructor.newInstance(apkFile.getAbsolutePath(), controller.nativeLibraryDir, ClassLoader.getSystemClassLoader().getParent(), sharedLoaders.first, sharedLoaders.second)
                : ReflectUtils.ReflectLookup.getConstructor(PathClassLoader.class, String.class, String.class, ClassLoader.class, ClassLoader[].class)
                .newInstance(apkFile.getAbsolutePath(), controller.nativeLibraryDir, ClassLoader.getSystemClassLoader().getParent(), sharedLoaders.first));

        return classLoader;
    }

    /**
     * Reads the LoadedApk's mApplicationInfo and its sharedLibraryInfos list, then invokes the
     * non-public createSharedLibrariesLoaders with native library and data directories. The return
     * shape differs between releases, so both a List and a Pair of lists are handled and turned
     * into arrays.
     */
    public static Pair<ClassLoader[], ClassLoader[]> getSharedLibraryLoaders(@NonNull Object loaderApk) throws IllegalAccessException, InvocationTargetException {
        final Class<?> loadedApkClass = loaderApk.getClass();
        final ObjectFieldAccessor loadedApkAccessor = new ObjectFieldAccessor(loaderApk);
        final ApplicationInfo applicationInfo = (ApplicationInfo) loadedApkAccessor.getFieldAccessible("mApplicationInfo");

        final ObjectFieldAccessor applicationInfoAccessor = new ObjectFieldAccessor(applicationInfo);
        final List<?> sharedLibraryInfos = (List<?>) applicationInfoAccessor.getFieldAccessible("sharedLibraryInfos");
        final Method getSharedLibraryLoadersMethod = ReflectUtils.ReflectLookup.getMethod(loadedApkClass, "createSharedLibrariesLoaders", List.class, boolean.class, String.class, String.class);
        final Object result = getSharedLibraryLoadersMethod.invoke(loaderApk, sharedLibraryInfos, false, applicationInfo.nativeLibraryDir, applicationInfo.dataDir);
        // A List result means there is only one group; for example, two loaders give a pair of a
        // two-element array and null. Null lists stay null rather than becoming empty arrays.
        if (result instanceof List) {
            final List<ClassLoader> loaders = (List<ClassLoader>) result;
            //noinspection ToArrayCallWithZeroLengthArrayArgument
            return new Pair<ClassLoader[], ClassLoader[]>(loaders == null ? null : loaders.toArray(new ClassLoader[loaders.size()]), null);
        } else {
            final Pair<List<ClassLoader>, List<ClassLoader>> loaders = (Pair<List<ClassLoader>, List<ClassLoader>>) result;
            return new Pair<>(loaders.first == null ? null : loaders.first.toArray(new ClassLoader[loaders.first.size()]),
                    loaders.second == null ? null : loaders.second.toArray(new ClassLoader[loaders.second.size()]));
        }
    }

    /**
     * Reads the static DEFAULT_COMPATIBILITY_INFO reflectively; on failure it logs and returns
     * null, which the caller passes to the LoadedApk constructor unchanged.
     */
    private static Object getDefaultCompatibilityInfo() {
        try {
            return ReflectUtils.FieldUtils.getStaticField(Class.forName("android.content.res.CompatibilityInfo"), "DEFAULT_COMPATIBILITY_INFO");
        } catch (Exception e) {
            HotUpdateLogger.logError("getDefaultCompatibilityInfo failed", e);
        }
        return null;
    }

    /**
     * 获得当前进程 BaseDexClassLoader 的 ClassLoaderContext，用于作为 Deximage 与 Composedex 的参数使用
     *
     * @return classloader context of base apk, null if failed
     */
    @Nullable
    public static String getClassLoaderContext() {
        // Any Throwable from the computation, including reflection errors and casts, is logged and
        // becomes null, so callers never see an exception from here.
        try {
            return computeApplicationClassLoaderContext();
        } catch (Throwable t) {
            Log.e("ThanosDexoptUtils", "getApplicationBaseApkClassLoaderContextNoException failed: catch exception", t);
        }
        return null;
    }

    /**
     * 判断当前设备是否不在禁用列表中
     *
     * @return true if supported, else false
     */
    public static boolean isDeviceSupported() {
        // Below API 29 every device counts as supported and the fingerprint list is not consulted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return true;
        }

        final String fingerprint = Build.FINGERPRINT;
        return !knownFingerprints.contains(fingerprint);
    }

    /**
     * On API 30 and above, asks the app's class loader for its contexts through a native method
     * and takes element 1; a non-BaseDexClassLoader or a null array throws and is handled by
     * getClassLoaderContext. Below 30, the context is rebuilt from parsed package data and
     * per-version builders. API 24–26 return null.
     */
    @Nullable
    private static String computeApplicationClassLoaderContext() throws ClassNotFoundException, IllegalAccessException, InstantiationException, InvocationTargetException {
        final Context context = ThanosGlobals.context;
        final ClassLoader classLoader = context.getClassLoader();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return getClassLoaderContexts((BaseDexClassLoader) classLoader)[1];
        } else {
            final ApplicationInfo hostApplicationInfo = context.getApplicationInfo();
            final ObjectFieldAccessor applicationInfoAccessor = new ObjectFieldAccessor(hostApplicationInfo);

            final PackageInfo packageInfo = PackageInfoHolder.getHostPackageInfo();
            final File sourceDir = new File(packageInfo.applicationInfo.sourceDir);

            final Class<?> packageParserClass = Class.forName("android.content.pm.PackageParser");
            final Object packageParserObj = MethodUtils.invokeConstructor(packageParserClass);

            // Parses the directory holding the host base APK, so split APKs in that directory
            // appear in the code path list after the base.
            final Object packageLiteObj = MethodUtils.invokeMethod(packageParserObj, "parsePackage", sourceDir.getParentFile(), 0);
            final List<String> codePaths = (List<String>) MethodUtils.invokeMethodAccessible(packageLiteObj, "getAllCodePaths", true);

            final ObjectFieldAccessor packageLiteAccessor = new ObjectFieldAccessor(packageLiteObj);
            final int[] splitFlags = (int[]) packageLiteAccessor.getFieldAccessible("splitFlags");

            // hasCode is indexed like codePaths: index 0 is the base APK, from host flags, and
            // index i reads splitFlags[i - 1]. For example, a base plus two splits gives size 3,
            // with hasCode[2] taken from splitFlags[1].
            boolean[] hasCode = new boolean[codePaths.size()];

            hasCode[0] = (hostApplicationInfo.flags & ApplicationInfo.FLAG_HAS_CODE) != 0;

            for (int i = 1; i < codePaths.size(); i++) {
                hasCode[i] = (splitFlags[i - 1] & ApplicationInfo.FLAG_HAS_CODE) != 0;
            }

            // API 29 passes the non-public sharedLibraryInfos list, while API 28 and 27 pass the
            // public sharedLibraryFiles array. Each builder returns an array, and element 0 is
            // used.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                final List<?> sharedLibraryInfos = (List<?>) applicationInfoAccessor.getFieldAccessible("sharedLibraryInfos");
                return SharedLibraryContextBuilder.computeClassLoaderContexts(hostApplicationInfo, sharedLibraryInfos, hasCode)[0];
            }

            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
                return ClassLoaderContextHelper.computeClassLoaderContexts(hostApplicationInfo, hostApplicationInfo.sharedLibraryFiles, hasCode)[0];
            }
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
                return LegacyContextBuilder.computeClassLoaderContexts(hostApplicationInfo, hostApplicationInfo.sharedLibraryFiles, hasCode)[0];
            }

            return null;
        }
    }

    /**
     * Logs the context between marker lines and logs nothing when it is null.
     */
    private static void printClassLoaderContext() {
        final String classLoaderContext = getClassLoaderContext();
        if (classLoaderContext == null) {
            return;
        }
        Log.d("ThanosDexoptUtils", "---------------BEGIN PRINT---------------");
        Log.d("ThanosDexoptUtils", classLoaderContext);
        Log.d("ThanosDexoptUtils", "-----------------END PRINT---------------");
    }

    /**
     * Message 0 prints the context once. Message 1 prints it and reschedules itself after 2000 ms,
     * so once started it repeats on the main thread every two seconds with no stop condition here.
     */
    private final static Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    printClassLoaderContext();
                    break;
                case 1:
                    printClassLoaderContext();
                    scheduleDebugPrint(2000);
                    break;
            }
        }
    };

    /**
     * Message.obtain takes a pooled message, and what = 1 selects the repeating branch of
     * mainHandler.
     */
    private static void scheduleDebugPrint(long delay) {
        final Message msg = Message.obtain();
        msg.what = 1;
        mainHandler.sendMessageDelayed(msg, delay);
    }

    /**
     * Calls the non-public computeClassLoaderContextsNative; returns null below API 30 or when the
     * call fails for any reason.
     */
    @Nullable
    private static String[] getClassLoaderContexts(@NonNull BaseDexClassLoader loader) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return null;
        }
        try {
            return (String[]) MethodUtils.invokeMethodAccessible(loader, "computeClassLoaderContextsNative", true);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Immutable byte counts for the four artifact kinds. A zero means the file was missing, or
     * that this kind is not measured in the layout used for the current API level.
     */
    public final static class DexFileSizes {
        /**
         * art 产物的体积，以字节为单位
         */
        public final long artSize;

        /**
         * dex 文件的体积，以字节为单位
         */
        public final long dexSize;

        /**
         * odex 文件的体积，以字节为单位
         */
        public final long odexSize;

        /**
         * vdex 文件的体积，以字节为单位
         */
        public final long vdexSize;

        /**
         * 创建一个新对象
         *
         * @param artSize  art 产物的体积，以字节为单位
         * @param dexSize  dex 文件的体积，以字节为单位
         * @param odexSize odex 文件的体积，以字节为单位
         * @param vdexSize vdex 文件的体积，以字节为单位
         */
        public DexFileSizes(long artSize, long dexSize, long odexSize, long vdexSize) {
            this.artSize = artSize;
            this.dexSize = dexSize;
            this.odexSize = odexSize;
            this.vdexSize = vdexSize;
        }
    }
}
