/*
 * Builds PathClassLoader instances whose native library search path is the Thanos library path and
 * whose dex list holds the current APK, with one factory method per platform variant. The V17,
 * V19, V23 and V24 paths create a loader with an empty dex path, then reflectively call the
 * DexPathList factory method of that variant to build elements for the APK and splice them into
 * the loader's dexElements. The V31 path instead uses the constructor that takes shared library
 * loaders, adds the APK with addDexPath and reports the loader chain. The V24 fetch falls back to
 * the V23 method and the V23 fetch falls back to the V19 method. Each public factory logs any
 * failure it catches and returns null.
 */
package com.bytedance.thanos.hotupdate.classloader;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bytedance.thanos.common.ThanosGlobals;
import com.bytedance.thanos.common.util.dexopt.DexOptUtils;
import com.bytedance.thanos.common.util.reflect.ConstructorUtils;
import com.bytedance.thanos.common.util.reflect.FieldUtils;
import com.bytedance.thanos.common.util.reflect.MethodUtils;
import com.bytedance.thanos.hotupdate.loader.ThanosLibraryLoader;
import com.bytedance.thanos.hotupdate.util.HotUpdateLogger;
import com.bytedance.thanos.hunter.crash.ApkInfoUtils;

import dalvik.system.BaseDexClassLoader;
import dalvik.system.PathClassLoader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

class ClassLoaderFactory {
    /**
     * Only Exception is caught here, so an Error raised while building or expanding the loader
     * propagates to the caller instead of turning into a null result.
     */
    static PathClassLoader createV23ClassLoader(Context context, @NonNull ClassLoader parent) {
        try {
            PathClassLoader classLoader = createClassLoader(context, parent);
            V23Expander.expandDexElements(context, classLoader);

            return classLoader;
        } catch (Exception e) {
            HotUpdateLogger.logException("v23 createClassLoader failed", e);
        }

        return null;
    }

    /**
     * The shared library loaders are the first half of the pair that DexOptUtils derives from
     * systemLib. The new loader's parent is the system loader's parent rather than the app loader,
     * so app classes come from the APK added below.
     */
    static PathClassLoader createV31ClassLoader(@NonNull Object systemLib) {
        try {
            ClassLoader[] arr = DexOptUtils.getSharedLibraryLoaders(systemLib).first;

            Constructor<?> constructor = ConstructorUtils.getConstructor(PathClassLoader.class, String.class,
                    String.class, ClassLoader.class, ClassLoader[].class);
            Context context = ThanosGlobals.appContext;
            // The dex path starts empty, and the APK is added afterwards through the path list,
            // while the Thanos library path is set as the native search path.
            PathClassLoader classLoader = (PathClassLoader) constructor
                    .newInstance("", ThanosLibraryLoader.getThanosLibraryPath(context), ClassLoader.getSystemClassLoader().getParent(), arr);

            // The field is looked up on BaseDexClassLoader because pathList is declared there and
            // not on PathClassLoader.
            Field pathListField = FieldUtils.getField(BaseDexClassLoader.class, "pathList");
            Object pathList = pathListField.get(classLoader);

            Method addDexPath = MethodUtils.getMethod(pathList.getClass(), "addDexPath", String.class, File.class);
            File apk = ApkInfoUtils.getCurrentApkFile(context);
            // The null argument is the optimized directory, so the APK is added without a custom
            // dex output folder.
            addDexPath.invoke(pathList, apk.getAbsolutePath(), null);

            MethodUtils.invokeMethodWithFlag(classLoader, "reportClassLoaderChain", true);

            return classLoader;
        } catch (Throwable e) {
            HotUpdateLogger.logException("V31 createClassLoader failed", e);
        }

        return null;
    }

    /**
     * Unlike the other factories, this one takes the context from ThanosGlobals and builds on the
     * app context's own class loader, and it catches Throwable.
     */
    static PathClassLoader createV24ClassLoader() {
        try {
            Context context = ThanosGlobals.appContext;
            PathClassLoader classLoader = createClassLoader(context, context.getClassLoader());
            V24Expander.expandDexElements(context, classLoader);

            return classLoader;
        } catch (Throwable e) {
            HotUpdateLogger.logException("V24 createClassLoader failed", e);
        }

        return null;
    }

    static PathClassLoader createV19ClassLoader(Context context, @NonNull ClassLoader parent) {
        try {
            PathClassLoader classLoader = createClassLoader(context, parent);
            V19Expander.expandDexElements(context, classLoader);

            return classLoader;
        } catch (Exception e) {
            HotUpdateLogger.logException("v19 createClassLoader failed", e);
        }

        return null;
    }

    static PathClassLoader createV17ClassLoader(Context context, @NonNull ClassLoader parent) {
        try {
            PathClassLoader classLoader = createClassLoader(context, parent);
            V17Expander.expandDexElements(context, classLoader);

            return classLoader;
        } catch (Exception e) {
            HotUpdateLogger.logException("v17 createClassLoader failed", e);
        }

        return null;
    }

    /**
     * The parent is the grandparent of the given loader, so the given loader itself is skipped
     * during parent delegation. Any Throwable, including one from resolving the library path, is
     * logged and yields null, which callers pass straight on to their expander.
     */
    private static PathClassLoader createClassLoader(Context context, @NonNull ClassLoader parent) {
        PathClassLoader classLoader = null;

        try {
            String thanosLibraryPath = ThanosLibraryLoader.getThanosLibraryPath(context);
            classLoader = new PathClassLoader("", thanosLibraryPath, parent.getParent());
        } catch (Throwable e) {
            HotUpdateLogger.logException("createClassLoader failed", e);
        }

        return classLoader;
    }

    // Places the given elements ahead of the existing ones in the named array field.
    private static void appendDexElements(Object pathList, String dexElementsFieldName, Object[] appendDexElements) throws IllegalAccessException {
        Object[] dexElements = (Object[]) FieldUtils.getFieldValue(pathList, dexElementsFieldName);
        // The component type comes from the existing array so the new array has the platform's
        // element type and can be stored back in the field. For example, one new element and two
        // existing ones give a length-3 array.
        Object[] newDexElements = (Object[]) Array.newInstance(dexElements.getClass().getComponentType(), dexElements.length + appendDexElements.length);
        // The new elements fill the front slots (index 0 in the example) and the old ones follow
        // at indexes 1 and 2, keeping their order.
        System.arraycopy(appendDexElements, 0, newDexElements, 0, appendDexElements.length);
        System.arraycopy(dexElements, 0, newDexElements, appendDexElements.length, dexElements.length);

        // Lookups scan dexElements in order, so storing the combined array makes the APK's
        // elements win over any already present.
        FieldUtils.setFieldValue(pathList, dexElementsFieldName, newDexElements);
    }

    /**
     * Targets the variant whose makeDexElements takes only the file list and the optimized
     * directory.
     */
    private final static class V17Expander {
        private static void expandDexElements(Context context, PathClassLoader parent) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Object pathList = FieldUtils.getFieldValue(parent, "pathList");

            // The file list always holds exactly one entry, the current APK, and its parent
            // directory is used as the optimized directory.
            ArrayList<File> files = new ArrayList<>();
            File apk = ApkInfoUtils.getCurrentApkFile(context);
            files.add(apk);
            assert apk != null;

            Object[] appendDexElements = fetchDexElements(pathList, files, apk.getParentFile());
            appendDexElements(pathList, "dexElements", appendDexElements);
        }

        private static Object[] fetchDexElements(Object pathList, ArrayList<File> files, File optimizedDirectory) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            try {
                return (Object[]) MethodUtils.invokeMethod(
                        pathList,
                        "makeDexElements",
                        files, optimizedDirectory);
            } catch (NoSuchMethodException e) {
                HotUpdateLogger.logDebug("NoSuchMethodException: makeDexElements() failure");
                // The exception is rethrown after logging, so this variant has no fallback and the
                // caller's catch decides the result.
                throw e;
            }
        }
    }

    /**
     * Same as V17, but the platform method also collects IOExceptions into a list instead of
     * throwing them.
     */
    private final static class V19Expander {
        private static void expandDexElements(Context context, PathClassLoader parent) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Object pathList = FieldUtils.getFieldValue(parent, "pathList");

            ArrayList<IOException> exceptions = new ArrayList<>();
            ArrayList<File> files = new ArrayList<>();
            File apk = ApkInfoUtils.getCurrentApkFile(context);
            files.add(apk);
            assert apk != null;

            Object[] appendDexElements = fetchDexElements(pathList, files, apk.getParentFile(), exceptions);
            // Elements are spliced in before the exception list is checked, so the field is
            // already changed when the RuntimeException is thrown.
            appendDexElements(pathList, "dexElements", appendDexElements);
            if (exceptions.size() > 0) {
                throw new RuntimeException("expandDexElement failed");
            }
        }

        private static Object[] fetchDexElements(Object pathList, ArrayList<File> files, File optimizedDirectory, ArrayList<IOException> exceptions) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            try {
                return (Object[]) MethodUtils.invokeMethod(pathList,
                        "makeDexElements",
                        files, optimizedDirectory, exceptions);
            } catch (NoSuchMethodException e) {
                HotUpdateLogger.logDebug("NoSuchMethodException: makeDexElements() failure");
                throw e;
            }
        }
    }

    /**
     * Targets the variant that builds elements through makePathElements with the file list,
     * optimized directory and exception list.
     */
    private final static class V23Expander {
        private static void expandDexElements(Context context, PathClassLoader parent) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Object pathList = FieldUtils.getFieldValue(parent, "pathList");

            ArrayList<IOException> exceptions = new ArrayList<>();
            ArrayList<File> files = new ArrayList<>();
            File apk = ApkInfoUtils.getCurrentApkFile(context);
            files.add(apk);

            // This passes through the V23 fetch, which can fall back to the V19 method if
            // makePathElements is not found.
            Object[] appendPathElements = fetchPathElements(pathList, files, apk.getParentFile(), exceptions);
            appendDexElements(pathList, "dexElements", appendPathElements);
            // Any IOException collected for the APK fails the whole expansion, which makes the V23
            // factory return null after the splice has happened.
            if (exceptions.size() > 0) {
                throw new RuntimeException("dexV23 failed");
            }
        }

        private static Object[] fetchPathElements(Object pathList, ArrayList<File> files, File optimizedDirectory, ArrayList<IOException> exceptions) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            try {
                return (Object[]) MethodUtils.invokeMethod(pathList,
                        "makePathElements",
                        files, optimizedDirectory, exceptions);
            } catch (NoSuchMethodException e) {
                // On NoSuchMethodException the same three arguments are retried with the V19
                // makeDexElements signature.
                HotUpdateLogger.logDebug("NoSuchMethodException: makeDexElements(ArrayList,File,ArrayList) failure");
                try {
                    HotUpdateLogger.logDebug("NoSuchMethodException: try use v19 instead");
                    return V19Expander.fetchDexElements(pathList, files, optimizedDirectory, exceptions);
                } catch (NoSuchMethodException e1) {
                    HotUpdateLogger.logDebug("NoSuchMethodException: makeDexElements(List,File,List) failure");
                    // Only when both signatures are missing does the lookup error reach the
                    // caller.
                    throw e1;
                }
            }
        }
    }

    /**
     * Targets the variant whose makeDexElements also takes the class loader that will define the
     * classes.
     */
    private final static class V24Expander {
        private static void expandDexElements(Context context, PathClassLoader parent) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Object pathList = FieldUtils.getFieldValue(parent, "pathList");

            ArrayList<IOException> exceptions = new ArrayList<>();
            ArrayList<File> files = new ArrayList<>();
            File apk = ApkInfoUtils.getCurrentApkFile(context);
            files.add(apk);

            // The loader being expanded is passed as the defining loader, so classes found in the
            // APK elements are tied to it.
            Object[] appendDexElements = fetchDexElements(pathList, files, apk.getParentFile(), parent, exceptions);
            appendDexElements(pathList, "dexElements", appendDexElements);
            if (exceptions.size() > 0) {
                throw new RuntimeException("dexV24 failed");
            }
        }

        private static Object[] fetchDexElements(Object pathList, ArrayList<File> files, File optimizedDirectory, ClassLoader classLoader, ArrayList<IOException> exceptions) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            try {
                // Argument order is files, optimized directory, exception list, then loader, and
                // it must match the platform method's parameter order for the reflective lookup to
                // succeed.
                return (Object[]) MethodUtils.invokeMethod(pathList,
                        "makeDexElements",
                        files, optimizedDirectory, exceptions, classLoader);
            } catch (NoSuchMethodException e) {
                HotUpdateLogger.logException("NoSuchMethodException: makeDexElements failure", e);
                try {
                    // The fallback drops the loader argument and goes through the V23 chain, so up
                    // to three signatures are tried: the four-argument makeDexElements, then
                    // makePathElements, then the three-argument makeDexElements.
                    HotUpdateLogger.logWarning("NoSuchMethodException: try use v23 instead");
                    return V23Expander.fetchPathElements(pathList, files, optimizedDirectory, exceptions);
                } catch (NoSuchMethodException e1) {
                    HotUpdateLogger.logException("NoSuchMethodException: V23.makePathElements failure", e1);
                    // The rethrown exception comes from the V23 chain, which by then has also
                    // tried the V19 signature.
                    throw e1;
                }
            }
        }
    }
}
