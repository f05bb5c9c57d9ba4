/*
 * Builds one class loader context per APK, base first and then each split, by encoding the APKs
 * before it and appending one shared-library tree rendered by encodeLibraries. Entries whose
 * hasCode flag is false come out null, except the base entry of an APK without splits.
 */
package com.bytedance.thanos.common.util.dexopt;

import android.content.pm.ApplicationInfo;
import android.content.pm.SharedLibraryInfo;

import java.io.File;
import java.util.List;

/**
 * Class loader contexts on API 29, where shared libraries become class loaders of their own:
 * "PCL[]{PCL[lib.jar]#PCL[other.jar]{PCL[dep.jar]}}" for the base APK.
 */
final class SharedLibraryContextBuilder {
    private SharedLibraryContextBuilder() {
    }

    static String[] computeClassLoaderContexts(ApplicationInfo info, List<?> sharedLibraryInfos, boolean[] hasCode) {
        String shared = sharedLibraryInfos == null ? "" : encodeLibraries(sharedLibraryInfos);
        String[] splits = info.getSplitCodePaths();
        String[] contexts = new String[1 + (splits == null ? 0 : splits.length)];
        contexts[0] = splits == null || hasCode[0]
                ? ClassLoaderContextHelper.encode("", info.classLoaderName) + shared : null;
        // With base.apk as the base and splits a.apk then b.apk, the splits get "PCL[base.apk]"
        // and "PCL[base.apk:a.apk]".
        String classpath = new File(info.getBaseCodePath()).getName();
        for (int i = 1; i < contexts.length; i++) {
            contexts[i] = hasCode[i] ? ClassLoaderContextHelper.encode(classpath, info.classLoaderName) + shared : null;
            classpath = ClassLoaderContextHelper.append(classpath, new File(splits[i - 1]).getName());
        }
        return contexts;
    }

    private static String encodeLibraries(List<?> libraries) {
        StringBuilder sb = new StringBuilder("{");
        for (Object o : libraries) {
            SharedLibraryInfo library = (SharedLibraryInfo) o;
            // Anything past the opening brace is an earlier sibling, so '#' separates them.
            if (sb.length() > 1) {
                sb.append('#');
            }
            List<String> paths = library.getAllCodePaths();
            sb.append(ClassLoaderContextHelper.encode(
                    ClassLoaderContextHelper.join(paths.toArray(new String[0])), null));
            // Dependencies nest as their own braced group right after their library, by recursion.
            if (library.getDependencies() != null) {
                sb.append(encodeLibraries(library.getDependencies()));
            }
        }
        return sb.append('}').toString();
    }
}
