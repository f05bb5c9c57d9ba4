package com.bytedance.thanos.common.util.dexopt;

import android.content.pm.ApplicationInfo;

import java.io.File;

/**
 * Class loader contexts of the APK and its splits as the package manager of API 27-28 passes them
 * to dex2oat: "PCL[&lt;shared libraries&gt;]" for the base APK; each split also sees the base APK
 * and the splits before it. Isolated split loading is not modelled, so only the base entry is
 * exact for such apps (DexOptUtils reads only entry 0).
 */
final class ClassLoaderContextHelper {
    private ClassLoaderContextHelper() {
    }

    static String[] computeClassLoaderContexts(ApplicationInfo info, String[] sharedLibraries, boolean[] hasCode) {
        String sharedClasspath = sharedLibraries == null ? "" : join(sharedLibraries);
        String[] splits = info.getSplitCodePaths();
        String[] contexts = new String[1 + (splits == null ? 0 : splits.length)];
        contexts[0] = splits == null || hasCode[0] ? encode(sharedClasspath, info.classLoaderName) : null;
        String classpath = append(sharedClasspath, new File(info.getBaseCodePath()).getName());
        for (int i = 1; i < contexts.length; i++) {
            contexts[i] = hasCode[i] ? encode(classpath, info.classLoaderName) : null;
            classpath = append(classpath, new File(splits[i - 1]).getName());
        }
        return contexts;
    }

    /**
     * "PCL" for a path class loader (also when no name is set), "DLC" for a delegate-last one.
     */
    static String encode(String classpath, String classLoaderName) {
        String kind = "dalvik.system.DelegateLastClassLoader".equals(classLoaderName) ? "DLC" : "PCL";
        return kind + "[" + classpath + "]";
    }

    static String join(String[] paths) {
        String classpath = "";
        for (String path : paths) {
            classpath = append(classpath, path);
        }
        return classpath;
    }

    static String append(String classpath, String path) {
        return classpath.isEmpty() ? path : classpath + ":" + path;
    }
}
