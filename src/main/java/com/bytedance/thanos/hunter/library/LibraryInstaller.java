/*
 * Copies an APK's native libraries for one ABI into a per-slot library directory, then symlinks
 * each copied file into a second directory given by ThanosLibraryLoader. install checks the APK,
 * prepares the target directory, lists entries shaped like lib/<abi>/lib*.so, copies those whose
 * ABI folder matches the resolved ABI, and only then builds the links. The ABI comes from the name
 * of the host's native library folder when that can be mapped; otherwise it is the first device
 * ABI that the base APK also carries. collectAbis and isApkContainingBaseAbiSo use the same entry
 * listing to test whether an APK carries libraries for the host ABI.
 */
package com.bytedance.thanos.hunter.library;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.system.Os;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.thanos.common.util.CommonLog;
import com.bytedance.thanos.common.util.FileUtils;
import com.bytedance.thanos.hotupdate.loader.ThanosLibraryLoader;
import com.bytedance.thanos.hotupdate.util.HotUpdateLogger;
import com.bytedance.thanos.hotupdate.util.PackageInfoHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class LibraryInstaller {

    /**
     * Passes a null basePath, so extraction matches against the host APK's sourceDir.
     */
    public static void install(@NonNull Context context,
                               @NonNull String apkPath,
                               @NonNull int slot) throws IOException {
        install(context, apkPath, null, slot);
    }

    public static void install(@NonNull Context context,
                               @NonNull String apkPath,
                               @Nullable String basePath,
                               @Nullable int slot) throws IOException {
        install(context, new File(apkPath), basePath, slot);
    }

    /**
     * install libraries from newApkFile
     *
     * @param newApkFile newApkFile should not be null
     * @param basePath   maybe null, the host apk path is used then
     */
    public static void install(@NonNull Context context,
                               @NonNull File newApkFile,
                               @Nullable String basePath,
                               @Nullable int slot) throws IOException {

        // Fails with IOException before any directory is created when the APK file is absent.
        if (!newApkFile.exists()) {
            throw new IOException("apkFile == null");
        }

        // Throws IOException if the slot directory cannot be created or replaced, so nothing is
        // extracted.
        String finalLibraryPath = prepareLibraryDir(context, slot);

        // The zip is closed in finally even when extraction throws; files already written stay in
        // the directory.
        ZipFile patchZipFile = new ZipFile(newApkFile);
        try {
            List<ZipEntry> nativeLibEntries = listNativeLibEntries(patchZipFile);

            extractLibs(context, patchZipFile, nativeLibEntries, finalLibraryPath, basePath);
        } finally {
            patchZipFile.close();
        }

        // Reached only when extraction did not throw, so a failed size check never produces links.
        symlinkDirectory(finalLibraryPath, ThanosLibraryLoader.getLinkedLibraryPathFor(context, slot));
    }

    /**
     * Returns how many links were made; it returns 0 below Lollipop, on an empty path, or when the
     * source is not an existing directory. If the link path is already a directory, nothing is
     * linked and 0 is returned, so earlier links are kept; a plain file there is deleted first. On
     * any failure the whole link directory is removed, yet the count made so far is still
     * returned: with three files and a failure on the second, the directory is gone and 1 comes
     * back.
     */
    public static int symlinkDirectory(@NonNull String resLibDirectory, @NonNull String linkedLibDirectory) {
        int symlinkCount = 0;

        // android.system.Os, which provides symlink, exists only from API 21.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return symlinkCount;
        }

        if (TextUtils.isEmpty(resLibDirectory) || TextUtils.isEmpty(linkedLibDirectory)) {
            return symlinkCount;
        }

        File resLibDir = new File(resLibDirectory);
        File linkedLibDir = new File(linkedLibDirectory);
        if (!resLibDir.exists() || !resLibDir.isDirectory()) {
            return symlinkCount;
        }
        if (linkedLibDir.exists()) {
            if (linkedLibDir.isDirectory()) {
                return symlinkCount;
            } else {
                linkedLibDir.delete();
            }
        }
        linkedLibDir.mkdirs();

        File[] resLibFiles = resLibDir.listFiles();
        if (resLibFiles != null && resLibFiles.length>0) {
            try {
                // Each file name in the source directory becomes a link of the same name that
                // points at the file's absolute path.
                for (File libFile : resLibFiles) {
                    String libFileName = libFile.getName();
                    if (TextUtils.isEmpty(libFileName)) {
                        continue;
                    }
                    Os.symlink(libFile.getAbsolutePath(), new File(linkedLibDirectory, libFileName).getAbsolutePath());
                    symlinkCount++;
                }
            } catch (Throwable e) {
                // clear
                FileUtils.deleteRecursive(linkedLibDir);
            }
        }

        return symlinkCount;
    }

    /**
     * True only when the APK has at least one lib entry under the folder named by the host's
     * resolved ABI. A null file, an unresolved ABI, or any exception, including an unreadable zip
     * or missing host package info, gives false; exceptions are logged.
     */
    public static boolean isApkContainingBaseAbiSo(@Nullable File apkFile) {
        if (apkFile == null) {
            return false;
        }

        try {
            String hostABI = resolveAbi(PackageInfoHolder.getHostPackageInfo().applicationInfo.sourceDir);
            Set<String> patchAbis = collectAbis(apkFile);
            if (TextUtils.isEmpty(hostABI)) {
                return false;
            } else {
                return patchAbis.contains(hostABI);
            }
        } catch (Throwable e) {
            CommonLog.logError("ThanosLibraryInstaller", "catch exception when isApkContainsBaseABISo", e);
        }

        return false;
    }

    private static void extractLibs(@NonNull Context context, @NonNull ZipFile patchZipFile, @NonNull List<ZipEntry> patchLibZipEntries, @NonNull String finalLibraryPath, @Nullable String basePath) throws IOException {
        //获取abi类型
        if (TextUtils.isEmpty(basePath)) {
            // With no base path given, the host APK's sourceDir is used; if that is unavailable
            // too, the next check throws.
            PackageInfo hostPackageInfo = PackageInfoHolder.getHostPackageInfo();
            if (hostPackageInfo != null) {
                basePath = hostPackageInfo.applicationInfo.sourceDir;
            }
        }
        if (TextUtils.isEmpty(basePath)) {
            throw new RuntimeException("baseApkPath is empty!!!");
        }
        // The base APK is read only when the ABI cannot be read from the host's native library
        // folder name.
        String abi = resolveAbi(basePath);
        if (TextUtils.isEmpty(abi)) {
            // Returning here leaves the prepared directory as it was, and install still goes on to
            // link it.
            HotUpdateLogger.logInfo("ThanosLibraryInstaller", "Could not find the ABI type of the library");
            return;
        }
        HotUpdateLogger.logInfo("ThanosLibraryInstaller", "ABI: " + abi);

        File baseApk = new File(basePath);
        ZipFile baseZipFile = new ZipFile(baseApk);
        List<ZipEntry> baseLibZipEntries = listNativeLibEntries(baseZipFile);
        baseZipFile.close();

        //copy资源文件到 thanos_lib
        int libSoCount = 0;
        // Entries come from listNativeLibEntries, so each name splits into exactly "lib", the ABI
        // and the file name; "lib/arm64-v8a/libfoo.so" gives abi_zip "arm64-v8a" and soName
        // "libfoo.so".
        for (ZipEntry zipEntry : patchLibZipEntries) {
            String[] libPathInfo = zipEntry.getName().split("/");
            String abi_zip = libPathInfo[1];
            String soName = libPathInfo[2];
            long soSize = zipEntry.getSize();
            if (abi.equals(abi_zip)) {
                //如果zip中的abi和当前android运行环境所匹配, copy文件
                InputStream inputStream = patchZipFile.getInputStream(zipEntry);
                // Files are written flat into the slot directory by file name, replacing any file
                // of the same name there.
                OutputStream outputStream = new FileOutputStream(finalLibraryPath + "/" + soName);

                // copyStream closes both streams, so neither needs closing here.
                long copiedSize = copyStream(inputStream, outputStream);

                // The copy counts only when the byte count equals the entry's declared size; with
                // soSize 1000 and 998 bytes copied, the IOException aborts the rest of the loop.
                if (copiedSize == soSize) {
                    libSoCount++;
                    HotUpdateLogger.logWarning("so copy success, soName: " + soName + ", soSize: " + soSize + ", copiedSize: " + copiedSize);
                } else {
                    throw new IOException("error occur when copy so：" + "soSize: " + soSize + ", copiedSize: " + copiedSize);
                }
            }
        }
        HotUpdateLogger.logInfo("ThanosLibraryInstaller", "so extract complete ：" + libSoCount + " so copied to: " + finalLibraryPath);
    }

    @NonNull
    private static List<ZipEntry> listNativeLibEntries(@NonNull ZipFile zipFile) {
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        ArrayList<ZipEntry> libEntries = new ArrayList<>();

        // Matches only a file directly under a single ABI folder whose name starts with "lib":
        // "lib/x86/libc++_shared.so" passes, while "lib/x86/sub/libfoo.so" and "lib/x86/foo.so" do
        // not.
        String pattern = "^lib/[^/]+/lib[^/]+.so$";
        while (entries.hasMoreElements()) {
            ZipEntry zipEntry = entries.nextElement();
            if (Pattern.matches(pattern, zipEntry.getName())) {
                libEntries.add(zipEntry);
            }
        }
        return libEntries;
    }

    /**
     * Returns the slot path from ThanosLibraryLoader after making sure a directory exists there.
     * An existing directory is reused with its contents; a file at that path is deleted and
     * replaced by a directory; any failed step throws IOException.
     */
    private static String prepareLibraryDir(@NonNull Context context, int slot) throws IOException {
        String finalLibraryPath = ThanosLibraryLoader.resolveLibraryPath(context, slot);
        File libraryDir = new File(finalLibraryPath);
        if (!libraryDir.exists()) {
            if (!libraryDir.mkdirs()) {
                throw new IOException("create thanos library directory failed: " + finalLibraryPath);
            }
        } else if (!libraryDir.isDirectory()) {
            if (!libraryDir.delete()) {
                throw new IOException("thanos library is not a directory，and delete failed：" + finalLibraryPath);
            }
            if (!libraryDir.mkdirs()) {
                throw new IOException("create thanos library directory failed: " + finalLibraryPath);
            }
        }
        return finalLibraryPath;
    }

    /**
     * Tries the host native folder name first, then the base APK's ABIs in device preference
     * order. It returns null only when the APK has libraries but none for an ABI the device lists.
     */
    private static String resolveAbi(@NonNull String baseApkPath) throws IOException {
        String abiFromCurrentEnv = detectAbiFromNativeDir();
        if (!TextUtils.isEmpty(abiFromCurrentEnv)) {
            return abiFromCurrentEnv;
        }

        Set<String> abis = collectAbis(new File(baseApkPath));

        String[] envAbis;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            envAbis = Build.SUPPORTED_ABIS;
        } else {
            envAbis = new String[]{Build.CPU_ABI, Build.CPU_ABI2};
        }

        // 没有lib库, 则使用第一个abi兜底
        if (abis.isEmpty()) {
            // An APK with no native libraries falls back to the device's first ABI; with
            // SUPPORTED_ABIS {"arm64-v8a", "armeabi-v7a"} that is "arm64-v8a".
            return envAbis[0];
        }

        // Device order decides: an APK carrying armeabi-v7a and x86 on a device listing arm64-v8a
        // then armeabi-v7a gives "armeabi-v7a".
        for (String envAbi : envAbis) {
            if (abis.contains(envAbi)) {
                return envAbi;
            }
        }
        return null;
    }

    /**
     * Maps the last segment of the host's nativeLibraryDir to an ABI name: "arm64" gives
     * "arm64-v8a", "arm" gives "armeabi-v7a", "x86_64" gives "x86_64" and "x86" gives "x86". A
     * segment with neither "arm" nor "x", or any exception such as missing package info, gives
     * null.
     */
    private static String detectAbiFromNativeDir() {
        try {
            PackageInfo hostPackageInfo = PackageInfoHolder.getHostPackageInfo();
            String[] strings = hostPackageInfo.applicationInfo.nativeLibraryDir.split("/");
            // The last path segment of the native library directory names the ABI.
            String libFolderName = strings[strings.length - 1];

            if (libFolderName.contains("arm")) {
                return libFolderName.contains("64") || libFolderName.contains("v8a") ? "arm64-v8a" : "armeabi-v7a";
            } else if (libFolderName.contains("x")) {
                return libFolderName.contains("64") ? "x86_64" : "x86";
            }
        } catch (Throwable e) {
        }

        return null;
    }

    /**
     * The zip is closed before the entry names are read, and the result holds each distinct ABI
     * folder name, empty when the APK has no matching entries.
     */
    public static Set<String> collectAbis(@NonNull File apkFile) throws IOException {
        ZipFile zipFile = new ZipFile(apkFile);
        List<ZipEntry> nativeLibEntries;
        try {
            nativeLibEntries = listNativeLibEntries(zipFile);
        } finally {
            zipFile.close();
        }

        Set<String> abis = new HashSet<>();

        for (ZipEntry nativeLibEntry : nativeLibEntries) {
            String[] strings = nativeLibEntry.getName().split("/");
            abis.add(strings[1]);
        }
        return abis;
    }

    /**
     * Copies in 8 KB chunks and returns the total number of bytes written. Both streams are closed
     * in finally, even when a read or write throws.
     */
    private static long copyStream(@NonNull InputStream in, @NonNull OutputStream out) throws IOException {
        long copy = 0;
        try {
            byte[] buffer = new byte[8192];
            int readLen;

            while ((readLen = in.read(buffer)) != -1) {
                out.write(buffer, 0, readLen);
                copy += readLen;
            }
        } finally {
            in.close();
            out.close();
        }
        return copy;
    }
}
