/*
 * Puts a per-version native library directory in front of a BaseDexClassLoader's native library
 * search order by rewriting the loader's internal path-list fields through reflection.
 * installLibrary picks an installer by API level and falls back to an older one if the newer one
 * throws. resolveLibraryPath turns a hot-update version into a canonical, existing directory or
 * null; the getLinkedLibraryPath methods derive a sibling "linkedLib" directory from it. Each
 * installer moves the directory to the front without duplicating it; the list-based installers
 * then rebuild the element array from all directories.
 */
package com.bytedance.thanos.hotupdate.loader;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.thanos.common.util.ThanosReflectUtils;
import com.bytedance.thanos.hotupdate.util.HotUpdateLogger;
import com.bytedance.thanos.hunter.crash.ApkInfoUtils;
import com.bytedance.thanos.hunter.crash.HotUpdateUtils;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 把thanos的library目录放到ClassLoader的native库搜索路径最前面，按系统版本选择不同的注入方式
 */
public class ThanosLibraryLoader {

    private static final String TAG = "ThanosLibraryLoader";

    /**
     * 安装库
     *
     * @param context      {@link Context}
     * @param classLoader  要注入的classLoader
     * @param libraryPath  新的库路径
     */
    public static void installLibrary(@NonNull Context context, @NonNull ClassLoader classLoader,
                                               @NonNull String libraryPath) throws IllegalAccessException,
            NoSuchFieldException, InvocationTargetException {

        // An empty path only logs and returns, so the caller cannot tell this case apart from a
        // successful install.
        if (TextUtils.isEmpty(libraryPath)) {
            HotUpdateLogger.log(TAG, "cannot found thanos library path");
            return;
        }

        HotUpdateLogger.log(TAG, "thanosLibraryPath: " + libraryPath);

        File thanosLibDir = new File(libraryPath);

        // API 25+ tries V25, then V23; API 23–24 tries V23, then V14; API 14–22 uses only V14. An
        // exception thrown by the fallback installer propagates to the caller. Below API 14
        // nothing is installed and no success is logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            try {
                LibraryInstallerV25.install(classLoader, thanosLibDir);
            } catch (Exception e) {
                HotUpdateLogger.log(TAG, "V25 install failed，try V23.install...");
                LibraryInstallerV23.install(classLoader, thanosLibDir);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                LibraryInstallerV23.install(classLoader, thanosLibDir);
            } catch (Exception e) {
                HotUpdateLogger.log(TAG, "V23 install failed，try V14.install...");
                LibraryInstallerV14.install(classLoader, thanosLibDir);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            LibraryInstallerV14.install(classLoader, thanosLibDir);
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            HotUpdateLogger.log(TAG, "ThanosLibraryLoader install success");
        }
    }

    /**
     * 获取Thanos的library路径
     */
    @Nullable
    public static String getThanosLibraryPath(@NonNull Context context) {
        final int hotUpdateVersion = HotUpdateUtils.getHotUpdateVersion(context);
        return resolveLibraryPath(context, hotUpdateVersion);
    }

    /**
     * 根据指定版本号从本地获取library路径
     */
    @Nullable
    public static String resolveLibraryPath(@NonNull final Context context,
                                            final int hotUpdateVersion) {
        File result;
        // The directory comes from the version-specific location; if canonicalizing throws, the
        // unresolved path is used instead.
        String thanosLibraryPath = ApkInfoUtils.getVersionLibsDir(context, hotUpdateVersion);

        try {
            // 防止路径软链
            result = new File(thanosLibraryPath).getCanonicalFile();
        } catch (Throwable ex) {
            HotUpdateLogger.logError("getThanosLibraryPath: getCanonicalFile failed!", ex);
            result = new File(thanosLibraryPath);
        }

        // Returns null for a missing path or a regular file, so callers must handle null before
        // building a File.
        if (!result.exists() || !result.isDirectory()) {
            HotUpdateLogger.d("thanos library path is not a dir or not exist");
            return null;
        }

        return result.getAbsolutePath();
    }

    @Nullable
    public static String getLinkedLibraryPath(@NonNull Context context) {
        String thanosLibPath = getThanosLibraryPath(context);
        if (TextUtils.isEmpty(thanosLibPath)) {
            return null;
        }
        File thanosLibDir = new File(thanosLibPath);
        // The linked directory is a sibling of the resolved library directory: for example,
        // /data/x/v3/lib gives /data/x/v3/linkedLib. Its existence is not checked.
        File parentDir = thanosLibDir.getParentFile();
        File linkedLibDir = new File(parentDir, "linkedLib");
        return linkedLibDir.getAbsolutePath();
    }

    @Nullable
    public static String getLinkedLibraryPathFor(@NonNull Context context, final int hotUpdateVersion) {
        // Same derivation as getLinkedLibraryPath, but for an explicit version instead of the one
        // currently stored.
        String thanosLibPath = resolveLibraryPath(context, hotUpdateVersion);
        if (TextUtils.isEmpty(thanosLibPath)) {
            return null;
        }
        File thanosLibDir = new File(thanosLibPath);
        File parentDir = thanosLibDir.getParentFile();
        File linkedLibDir = new File(parentDir, "linkedLib");
        return linkedLibDir.getAbsolutePath();
    }

    /**
     * Installer for loaders whose nativeLibraryDirectories field is a File array. It replaces the
     * whole array with a new one.
     */
    private static final class LibraryInstallerV14 {
        /**
         * 安装库
         */
        private static void install(@NonNull ClassLoader classLoader, @NonNull File f)
                throws IllegalAccessException, NoSuchFieldException {
            if (!(classLoader instanceof BaseDexClassLoader)) {
                // should not reach here
                throw new IllegalArgumentException("classLoader needs to be an instance of BaseDexClassLoader");
            }
            // 1. 获取classloader的pathList
            Field pathListField = ThanosReflectUtils.findField(classLoader, "pathList");
            Object dexPathListObj = pathListField.get(classLoader);
            if (dexPathListObj == null) {
                throw new RuntimeException("dexPathListObj == null");
            }

            // 2. 获取到pathList的nativeLibraryDirectories属性
            Field nativeLibraryDirectoriesField = ThanosReflectUtils.findField(dexPathListObj, "nativeLibraryDirectories");
            File[] nativeLibraryDirectories = (File[]) nativeLibraryDirectoriesField.get(dexPathListObj);

            // 3. 处理成nativeLibraryDirectories数组
            int size = nativeLibraryDirectories != null ? nativeLibraryDirectories.length : 0;
            // The new array holds f first, then every old entry except those equal to f, so all
            // duplicates are dropped. For example, [a, f, b] becomes [f, a, b]; a null array
            // becomes [f].
            List<File> newNativeLibraryDirectories = new ArrayList<>(size + 1);
            newNativeLibraryDirectories.add(f);

            if (nativeLibraryDirectories != null) {
                for (File nativeLibraryDirectory : nativeLibraryDirectories) {
                    if (!f.equals(nativeLibraryDirectory)) {
                        newNativeLibraryDirectories.add(nativeLibraryDirectory);
                    }
                }
            }

            // 4. 赋值nativeLibraryDirectories属性
            nativeLibraryDirectoriesField.set(dexPathListObj, newNativeLibraryDirectories.toArray(new File[0]));
        }
    }

    /**
     * Installer for loaders that keep nativeLibraryDirectories as a List and look libraries up
     * through a separate nativeLibraryPathElements array. It edits the list in place and rebuilds
     * that array, because changing the list alone leaves the array unchanged.
     */
    private static final class LibraryInstallerV23 {
        /**
         * 安装库
         */
        private static void install(@NonNull ClassLoader classLoader, @NonNull File f)
                throws IllegalAccessException, NoSuchFieldException, InvocationTargetException {
            if (!(classLoader instanceof BaseDexClassLoader)) {
                // should not reach here
                throw new IllegalArgumentException("classLoader needs to be an instance of BaseDexClassLoader");
            }
            // 1. 获取classloader的pathList
            Field pathListField = ThanosReflectUtils.findField(classLoader, "pathList");
            Object dexPathListObj = pathListField.get(classLoader);
            if (dexPathListObj == null) {
                throw new RuntimeException("dexPathListObj == null");
            }

            // 2. 获取到pathList的nativeLibraryDirectories属性
            Field nativeLibraryDirectoriesField = ThanosReflectUtils.findField(dexPathListObj, "nativeLibraryDirectories");
            List<File> nativeLibraryDirectories = (List<File>) nativeLibraryDirectoriesField.get(dexPathListObj);

            // 3. 把新目录放到nativeLibraryDirectories最前面
            if (nativeLibraryDirectories == null) {
                nativeLibraryDirectories = new ArrayList<>(2);
            }
            // Only the first entry equal to f is removed before f is inserted at index 0. For
            // example, [a, f, b] becomes [f, a, b]. When the field was null, the fresh list is
            // used only to build the elements.
            Iterator<File> libDirIt = nativeLibraryDirectories.iterator();
            while (libDirIt.hasNext()) {
                File libDir = libDirIt.next();
                if (f.equals(libDir)) {
                    libDirIt.remove();
                    break;
                }
            }
            nativeLibraryDirectories.add(0, f);

            // 4. 用全部目录重建nativeLibraryPathElements属性
            Field systemNativeLibraryDirectoriesField = ThanosReflectUtils.findField(
                    dexPathListObj, "systemNativeLibraryDirectories");
            List<File> systemNativeLibraryDirectories =
                    (List<File>) systemNativeLibraryDirectoriesField.get(dexPathListObj);
            if (systemNativeLibraryDirectories == null) {
                systemNativeLibraryDirectories = new ArrayList<>(2);
            }

            // App directories come before system directories, so f is searched before every other
            // directory.
            List<File> allLibDirs = new ArrayList<>(
                    nativeLibraryDirectories.size() + systemNativeLibraryDirectories.size() + 1);
            allLibDirs.addAll(nativeLibraryDirectories);
            allLibDirs.addAll(systemNativeLibraryDirectories);

            Method makeElementsMethod = ThanosReflectUtils.findMethod(
                    dexPathListObj, "makePathElements", List.class, File.class, List.class);
            // This three-argument form passes a null optimized directory and a new list that
            // receives suppressed exceptions. The returned elements replace the old array as a
            // whole.
            Object[] elements = (Object[]) makeElementsMethod.invoke(dexPathListObj, allLibDirs, null,
                    new ArrayList<>());
            Field nativeLibraryPathElementsField = ThanosReflectUtils.findField(dexPathListObj, "nativeLibraryPathElements");
            nativeLibraryPathElementsField.set(dexPathListObj, elements);
        }
    }

    /**
     * Same steps as the V23 installer; only the makePathElements signature differs, taking just
     * the directory list.
     */
    private static final class LibraryInstallerV25 {
        /**
         * 安装库
         */
        private static void install(@NonNull ClassLoader classLoader, @NonNull File f)
                throws IllegalAccessException, NoSuchFieldException, InvocationTargetException {
            if (!(classLoader instanceof BaseDexClassLoader)) {
                // should not reach here
                throw new IllegalArgumentException("classLoader needs to be an instance of BaseDexClassLoader");
            }
            // 1. 获取classloader的pathList
            Field pathListField = ThanosReflectUtils.findField(classLoader, "pathList");
            Object dexPathListObj = pathListField.get(classLoader);
            if (dexPathListObj == null) {
                throw new RuntimeException("dexPathListObj == null");
            }

            // 2. 获取到pathList的nativeLibraryDirectories属性
            Field nativeLibraryDirectoriesField = ThanosReflectUtils.findField(dexPathListObj, "nativeLibraryDirectories");
            List<File> nativeDirectories = (List<File>) nativeLibraryDirectoriesField.get(dexPathListObj);

            // 3. 把新目录放到nativeLibraryDirectories最前面
            if (nativeDirectories == null) {
                nativeDirectories = new ArrayList<>(2);
            }

            Iterator<File> libDirIt = nativeDirectories.iterator();
            while (libDirIt.hasNext()) {
                File libDir = libDirIt.next();
                if (f.equals(libDir)) {
                    libDirIt.remove();
                    break;
                }
            }
            nativeDirectories.add(0, f);

            // 4. 用全部目录重建nativeLibraryPathElements属性
            Field systemNativeLibraryDirectoriesField = ThanosReflectUtils.findField(dexPathListObj, "systemNativeLibraryDirectories");
            List<File> systemNativeLibraryDirectories =
                    (List<File>) systemNativeLibraryDirectoriesField.get(dexPathListObj);
            if (systemNativeLibraryDirectories == null) {
                systemNativeLibraryDirectories = new ArrayList<>(2);
            }

            List<File> allLibDirs = new ArrayList<>(
                    nativeDirectories.size() + systemNativeLibraryDirectories.size() + 1);
            allLibDirs.addAll(nativeDirectories);
            allLibDirs.addAll(systemNativeLibraryDirectories);

            // If the one-argument method does not exist, the exception thrown here makes
            // installLibrary retry with the V23 installer.
            Method makeElementsMethod = ThanosReflectUtils.findMethod(dexPathListObj, "makePathElements", List.class);
            Object[] elements = (Object[]) makeElementsMethod.invoke(dexPathListObj, allLibDirs);
            Field nativeLibraryPathElementsField = ThanosReflectUtils.findField(dexPathListObj, "nativeLibraryPathElements");
            nativeLibraryPathElementsField.set(dexPathListObj, elements);
        }

    }

}
