/*
 * Builds filesystem paths for dex files and their optimized outputs. getOptimizedPath joins two
 * parts: the directory from resolveOptimizedDir, which on API 26 and later is an oat/<instruction
 * set> folder beside the dex, and the name from getOdexFileName. Both directory helpers create the
 * folder when it is missing.
 */
package com.bytedance.common.profilesdk.util;

import android.os.Build;

import com.bytedance.common.profilesdk.ProfileSdk;

import java.io.File;

public class PathUtils {
    public static String resolveDataPath(String path) {
        String resultPath = path;
        if (resultPath.startsWith("/data/data/")) {
            // Replaces the 11-char "/data/data/" prefix with the part of the files dir before the
            // package name. For example, files dir /data/user/0/com.example/files and path
            // /data/data/com.example/x give /data/user/0/com.example/x.
            resultPath = ProfileSdk.getContext().getFilesDir().toString().split(ProfileSdk.getPackageName())[0] + resultPath.substring(11);
        }
        return resultPath;
    }

    public static String resolveOptimizedDir(String dexPath, String defaultOptimizedDir) {
        String optimizedPath;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            optimizedPath = getOatDir(dexPath);
        } else {
            optimizedPath = defaultOptimizedDir;
        }
        ensureDir(optimizedPath);
        return optimizedPath;
    }

    public static String getOatDir(String dexPath) {
        final String oatIsa;
        oatIsa = ProfileSdk.getInstructionSet();
        String oatDir = dexPath.substring(0, dexPath.lastIndexOf("/")) + File.separator + "oat" + File.separator + oatIsa;
        ensureDir(oatDir);
        return oatDir;
    }

    static void ensureDir(String path) {
        if (path != null && !new File(path).exists()) {
            new File(path).mkdirs();
        }
    }

    static String getOdexFileName(String dexPath) {
        String dexFileName = dexPath.substring(dexPath.lastIndexOf("/") + 1);
        // Requires a dot in the file name. On API 26+, base.apk becomes base.odex, while
        // classes.jar becomes classes.jar.odex.
        String suffix = dexFileName.substring(dexFileName.lastIndexOf("."));
        String oatSuffix;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            oatSuffix = ".odex";
        } else {
            oatSuffix = ".dex";
        }
        if (".dex".equals(suffix) || ".zip".equals(suffix) || ".apk".equals(suffix)) {
            return dexFileName.replace(suffix, oatSuffix);
        } else {
            return dexFileName + oatSuffix;
        }
    }

    public static String getOptimizedPath(String dexPath, String defaultOptimizedDir) {
        return resolveOptimizedDir(dexPath, defaultOptimizedDir) + File.separator + getOdexFileName(dexPath);
    }
}
