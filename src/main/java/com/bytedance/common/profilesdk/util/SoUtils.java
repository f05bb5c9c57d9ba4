/*
 * Locates native libraries and unpacks them from the installed APK into files/jato_lib.
 * findLibrary checks a configured or default native directory, then the library directories of the
 * nearest BaseDexClassLoader. unpackLibrary loads the recorded versions from <lib>.ver files once
 * per process and skips work when the recorded version matches and the .so exists. Otherwise it
 * extracts lib/<abi>/lib<name>.so from the base APK or a split, then records the new version in
 * memory and on disk.
 */
package com.bytedance.common.profilesdk.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.bytedance.common.profilesdk.ProfileSdk;
import com.bytedance.common.profilesdk.ProfileSdkEntry;
import com.bytedance.common.profilesdk.dexopt.DexCompiler;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SoUtils {
    /**
     * Maps library name to version string. Null until loadVersions runs, and non-null afterwards
     * even when the unpack directory is missing.
     */
    private static HashMap<String, String> libVersions;

    public static File findLibrary(String lib) {
        // mapLibraryName turns "foo" into "libfoo.so" on Android.
        String fullName = System.mapLibraryName(lib);
        File libFile;
        String libraryPath = DexCompiler.nativeLibrarySearchPath;
        if (libraryPath == null) {
            libraryPath = ProfileSdk.getContext().getApplicationInfo().nativeLibraryDir;
        }
        String libPath = libraryPath + File.separator + fullName;
        libFile = new File(libPath);
        if (libFile.exists()) {
            return libFile;
        }
        DeximageLog.debug("SoUtils: " + libPath + " dont exist, search in classloader");
        try {
            ClassLoader loader = ProfileSdkEntry.class.getClassLoader();
            // Walks up the parents to the first BaseDexClassLoader, stopping at the top of the
            // chain if none is found.
            while (!(loader instanceof BaseDexClassLoader) && loader.getParent() != null) {
                loader = loader.getParent();
            }
            if (loader instanceof BaseDexClassLoader) {
                // Reads the private pathList and its nativeLibraryDirectories by reflection. Any
                // failure is logged and the search ends.
                Field pathListField = BaseDexClassLoader.class.getDeclaredField("pathList");
                pathListField.setAccessible(true);
                Object pathList = pathListField.get(loader);
                Field libDirsField = pathList.getClass().getDeclaredField("nativeLibraryDirectories");
                libDirsField.setAccessible(true);
                List<File> libDirs = (List<File>) libDirsField.get(pathList);
                for (File dir : libDirs) {
                    libFile = new File(dir, System.mapLibraryName(lib));
                    if (libFile.exists()) {
                        return libFile;
                    }
                }
            }
        } catch (Throwable e) {
            DeximageLog.errorWithCause("Failed to get library path, " + lib, e);
        }
        DeximageLog.debug("SoUtils: lib " + lib + " not found");
        // Never null. When nothing is found, this is the last candidate path, which does not
        // exist, so callers must check exists().
        return libFile;
    }

    public static String getJatoLibPath(String libName) {
        // Fixed location files/jato_lib/lib<name>.so. It is the same file that unpackLibrary
        // writes and isLibUpToDate checks.
        return ProfileSdk.getApplicationContext().getFilesDir() + "/jato_lib" + "/lib" + libName + ".so";
    }

    private static void loadVersions() {
        if (libVersions != null) {
            return;
        }
        libVersions = new HashMap<>();
        File unpackDir = new File(ProfileSdk.getApplicationContext().getFilesDir(), "/jato_lib/");
        String[] files = unpackDir.list();
        if (files == null) {
            return;
        }
        for (String file : files) {
            if (file.endsWith(".ver")) {
                // Strips ".ver", so foo.ver holds the version of foo. Files that fail to read are
                // skipped.
                String lib = file.substring(0, file.length() - 4);
                try {
                    libVersions.put(lib, FileUtils.readFile(unpackDir.getAbsolutePath() + "/" + file));
                } catch (Throwable ignore) {
                }
            } else if (!file.endsWith(".so")) {
                FileUtils.deleteFile(new File(unpackDir, file));
            }
        }
    }

    private static boolean isLibUpToDate(String libName, String version) {
        // version must be non-null. A missing map entry or a different string means the library is
        // stale.
        if (!version.equals(libVersions.get(libName))) {
            return false;
        }
        return new File(getJatoLibPath(libName)).exists();
    }

    public static void unpackLibrary(String libName, String version) {
        loadVersions();
        if (isLibUpToDate(libName, version)) {
            return;
        }
        File file = new File(getJatoLibPath(libName));
        // Creates jato_lib if needed and removes any stale copy before extracting.
        file.getParentFile().mkdirs();
        if (file.exists()) {
            file.delete();
        }
        DeximageLog.debug("doUnpackLibrary: " + file);
        String errorInfo = extractFromApk(ProfileSdk.getApplicationContext(), libName, file);
        // On failure no version is recorded, so the next call with the same version tries
        // extraction again.
        if (errorInfo == null) {
            libVersions.put(libName, version);
            try {
                FileUtils.writeFile(new File(getVersionFilePath(libName)), version, false);
            } catch (Throwable ignore) {
            }
        }
    }

    private static String getVersionFilePath(String libName) {
        return ProfileSdk.getApplicationContext().getFilesDir() + "/jato_lib/" + libName + ".ver";
    }

    private static String extractFromApk(Context context, String libName, File outputFile) {
        ApplicationInfo ai = context.getApplicationInfo();
        String errorInfo = extractFromZip(ai.sourceDir, libName, outputFile);
        if (errorInfo == null) {
            return null;
        }
        // splitSourceDirs exists only from API 21, so older devices stop after the base APK.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return errorInfo;
        }
        String[] splitPaths = ai.splitSourceDirs;
        if (splitPaths != null) {
            for (String path : splitPaths) {
                errorInfo = extractFromZip(path, libName, outputFile);
                if (errorInfo == null) {
                    return null;
                }
            }
        }
        // Null on the first successful extraction; otherwise the message from the last zip tried.
        return errorInfo;
    }

    private static String extractFromZip(String zipPath, String libName, File outputFile) {
        ZipFile zipFile = null;
        InputStream is = null;
        FileOutputStream os = null;
        try {
            // Mode 1 is ZipFile.OPEN_READ.
            zipFile = new ZipFile(new File(zipPath), 1);
            ZipEntry entry = zipFile.getEntry("lib/" + Build.CPU_ABI + '/' + System.mapLibraryName(libName));
            if (entry == null) {
                // Falls back to the ABI cut at its first '-'. For example, arm64-v8a becomes arm64
                // and armeabi-v7a becomes armeabi.
                int subIdx = Build.CPU_ABI.indexOf('-');
                String abi = Build.CPU_ABI.substring(0, subIdx > 0 ? subIdx : Build.CPU_ABI.length());
                String failedEntry = "lib/" + abi + '/' + System.mapLibraryName(libName);
                entry = zipFile.getEntry(failedEntry);
                if (entry == null) {
                    return "Library entry not found:" + failedEntry;
                }
            }
            outputFile.createNewFile();
            is = zipFile.getInputStream(entry);
            os = new FileOutputStream(outputFile);
            byte[] buffer = new byte[4096];
            int size;
            while ((size = is.read(buffer)) > 0) {
                os.write(buffer, 0, size);
            }
            return null;
        } catch (Throwable e) {
            // Errors are returned as text rather than thrown; null means the file was written.
            return String.valueOf(e);
        } finally {
            IoUtils.closeQuietly(os);
            IoUtils.closeQuietly(is);
            IoUtils.closeQuietly(zipFile);
        }
    }
}
