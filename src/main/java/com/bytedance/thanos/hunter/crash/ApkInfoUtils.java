/*
 * Resolves the on-disk locations used by hot updates and reads version and identity data from
 * installed APKs. Per-version data lives under the "hotUpdate" files directory as "version-N". The
 * current hot-update APK is found by reading the stored version from HotUpdateUtils and checking
 * for version-N/base.apk; if that file is missing, the stored version is reset to 0. getApkInfo
 * pairs the running package's PackageInfo with the host's and fills version, build time (from
 * assets/thanos_config.txt) and CrcUtilCallBridge identity for both. Cleanup helpers delete
 * download, ready and stale version directories through the shared application context.
 */
package com.bytedance.thanos.hunter.crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.crc.CrcUtilCallBridge;
import com.bytedance.thanos.common.ThanosGlobals;
import com.bytedance.thanos.common.util.FileUtils;
import com.bytedance.thanos.hotupdate.util.PackageInfoHolder;
import com.bytedance.thanos.hunter.bean.ApkInfo;
import com.bytedance.thanos.hunter.support.HunterLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

public class ApkInfoUtils {
    /**
     * Names the two entries a version directory uses here: the "libs" folder from
     * getVersionLibsDir and the "base.apk" that getHotUpdateApkFile looks for. The static block
     * fills it once.
     */
    public static final List<String> hotUpdateFiles = new ArrayList<>();

    static {
        hotUpdateFiles.add("libs");
        hotUpdateFiles.add("base.apk");
    }

    /**
     * preferSdcard is passed straight to FileUtils.getFilesDirPath, so the same name can resolve
     * to two roots; the cleanup methods below therefore delete both the true and the false
     * variant.
     */
    public static String getReadyDir(Context context, boolean preferSdcard) {
        String readyDir = FileUtils.getFilesDirPath(context, ".ready", preferSdcard);
        return readyDir;
    }

    public static String getDownloadDir(Context context, boolean preferSdcard) {
        String downloadDir = FileUtils.getFilesDirPath(context, ".download", preferSdcard);
        return downloadDir;
    }

    public static String getHotUpdateDir(Context context) {
        return FileUtils.getFilesDirPath(context, "hotUpdate", false);
    }

    public static File getFailedApkFile(Context context) {
        // Unlike getHotUpdateDir, which passes false, the failed APK goes to the sdcard-preferred
        // location.
        String failedFileDir = FileUtils.getFilesDirPath(context, "hotUpdateFailed", true);
        File failedApkFile = new File(failedFileDir, "failed.apk");
        return failedApkFile;
    }

    public static String getVersionDir(Context context, int hotUpdateVersionCode) {
        // For example, version 12 gives <hotUpdate>/version-12, which ensureDirectory creates if
        // absent. The "version-" prefix must stay in step with getHotUpdateApkFile and
        // removeOtherVersions, which build the same name by hand.
        String dirPath = FileUtils.ensureDirectory(new File(getHotUpdateDir(context), "version-" + hotUpdateVersionCode));
        return dirPath;
    }

    /**
     * 获取某个热更版本的 so 库文件夹
     */
    public static String getVersionLibsDir(Context context, int hotUpdateVersionCode) {
        String versionDir = getVersionDir(context, hotUpdateVersionCode);
        return FileUtils.ensureDirectory(new File(versionDir, "libs"));
    }

    /**
     * 获取热更 apk 文件
     *
     * @return 热更 apk ，可能为 null
     */
    @Nullable
    public static File getCurrentApkFile(Context context) {
        int hotUpdateVersionCode = HotUpdateUtils.getHotUpdateVersion(context);
        return getHotUpdateApkFile(hotUpdateVersionCode);
    }

    @Nullable
    public static File getHotUpdateApkFile(int hotUpdateVersionCode) {
        // Zero or a negative code means no hot update is active, so null is returned without
        // touching storage.
        if (hotUpdateVersionCode <= 0) {
            return null;
        }
        Context context = ThanosGlobals.appContext;
        // Version 12 resolves to <hotUpdate>/version-12/base.apk. Unlike getVersionDir, nothing is
        // created here.
        File apkFile = new File(getHotUpdateDir(context), "version-" + hotUpdateVersionCode + "/base.apk");
        if (apkFile.exists()) {
            return apkFile;
        } else {
            // A stored version whose APK is gone is reset to 0. The write happens only in the main
            // process, and it does not touch HotUpdateUtils' in-memory cached value, so
            // getHotUpdateVersion in this process keeps returning the old positive number.
            HotUpdateUtils.saveHotUpdateVersion(context, 0);
        }
        return null;
    }

    @Nullable
    public static ApkInfo getApkInfo(Context context) {
        String apkPath = context.getPackageResourcePath();
        ApkInfo apkInfo = new ApkInfo();
        PackageInfo packageInfo = null;
        PackageInfo hostPackageInfo;
        try {
            // Any Throwable from the package lookup ends the method with null before any field is
            // filled.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
        } catch (Throwable t) {
            HunterLog.logException("getPackageInfo failed. apkPath = " + apkPath, t);
            return null;
        }
        // When a hot-update APK is running, the base fields describe the installed host from
        // PackageInfoHolder; otherwise both field sets come from the same PackageInfo and are
        // equal.
        if (com.bytedance.thanos.common.util.HotUpdateUtils.isHotUpdateApk()) {
            hostPackageInfo = PackageInfoHolder.getHostPackageInfo();
        } else {
            hostPackageInfo = packageInfo;
        }
        if (packageInfo == null || hostPackageInfo == null) {
            HunterLog.logFailure("getApkInfo failed. packageInfo = " + packageInfo + ", oldPackageInfo = " + hostPackageInfo);
            return null;
        }
        apkInfo.packageName = packageInfo.packageName;
        // apkPath ：真正运行的 apk 路径
        apkInfo.apkPath = apkPath;

        // The host's sourceDir is the installed APK, used below for the base build time and base
        // identity.
        String baseApkPath = hostPackageInfo.applicationInfo.sourceDir;

        apkInfo.versionName = packageInfo.versionName;
        apkInfo.baseVersionName = hostPackageInfo.versionName;

        apkInfo.versionCode = packageInfo.versionCode;
        apkInfo.baseVersionCode = hostPackageInfo.versionCode;

        // getBuildTime returns "" when the config cannot be read or has no buildTime key, so an
        // empty value here is not an error.
        apkInfo.buildTime = getBuildTime(apkPath);
        apkInfo.baseBuildTime = getBuildTime(baseApkPath);

        // Only element [0] of the returned array is used. An empty identity is logged but the
        // ApkInfo is still returned.
        apkInfo.apkIdentity = CrcUtilCallBridge.getApkIdentitySpeed(new File(apkPath))[0];
        if (TextUtils.isEmpty(apkInfo.apkIdentity)) {
            HunterLog.logFailure("getApkIdentitySpeed failed!");
        }
        apkInfo.baseApkIdentity = CrcUtilCallBridge.getApkIdentitySpeed(new File(baseApkPath))[0];
        if (TextUtils.isEmpty(apkInfo.baseApkIdentity)) {
            HunterLog.logFailure("getBaseApkIdentitySpeed failed!");
        }
        return apkInfo;
    }

    @NonNull
    private static String getBuildTime(@NonNull String apkPath) {
        // readConfigJson yields null on any failure; optString gives "" when the key is absent.
        JSONObject configJson = readConfigJson(apkPath);
        if (configJson != null) {
            return configJson.optString("buildTime");
        }
        return "";
    }

    @Nullable
    public static JSONObject readConfigJson(@NonNull String apkPath) {
        // The asset's lines are joined without separators before parsing, so line breaks are
        // dropped.
        final String NAME_ASSET = "assets/thanos_config.txt";
        BufferedReader reader = null;
        ZipFile file = null;
        JSONObject jsonObject = null;
        try {
            file = new ZipFile(apkPath);
            ZipEntry entry = file.getEntry(NAME_ASSET);
            // A missing asset, an unreadable zip or invalid JSON all end in the catch below, and
            // null is returned.
            InputStream configInput = file.getInputStream(entry);
            reader = new BufferedReader(new InputStreamReader(configInput));
            StringBuilder builder = new StringBuilder();
            String tempStr = null;
            while ((tempStr = reader.readLine()) != null) {
                builder.append(tempStr);
            }
            jsonObject = new JSONObject(builder.toString());
        } catch (Exception e) {
            HunterLog.logException("getConfigValue failed.", e);
            e.printStackTrace();
        } finally {
            // Both are closed in finally on success and failure alike; closing the ZipFile also
            // releases the entry stream.
            FileUtils.closeQuietly(reader);
            FileUtils.closeQuietly(file);
        }
        return jsonObject;
    }

    /**
     * An empty name wipes both download directories. Otherwise, each directory keeps only the
     * entry named newVersionName and the rest are deleted.
     */
    public static void saveCacheMarker(@Nullable String newVersionName) {
        Context context = ThanosGlobals.appContext;
        if (TextUtils.isEmpty(newVersionName)) {
            // 如果为空，则直接删除所有下载文件
            FileUtils.deleteDirectory(getDownloadDir(context, true));
            FileUtils.deleteDirectory(getDownloadDir(context, false));
        } else {
            FileUtils.deleteFilesExcept(new File(getDownloadDir(context, true)), newVersionName);
            FileUtils.deleteFilesExcept(new File(getDownloadDir(context, false)), newVersionName);
        }
    }

    /**
     * Only the two ready directories are removed here; the per-version directories under hotUpdate
     * are left alone.
     */
    public static void clearHotUpdateDirs() {
        Context context = ThanosGlobals.appContext;
        FileUtils.deleteDirectory(getReadyDir(context, true));
        FileUtils.deleteDirectory(getReadyDir(context, false));
    }

    /**
     * With code 12, every entry in hotUpdate except "version-12" is deleted recursively, including
     * files that are not version directories. The method returns quietly if the directory is
     * missing or cannot be listed.
     */
    public static void removeOtherVersions(int hotUpdateVersionCode) {
        Context context = ThanosGlobals.appContext;
        String hotUpdateDir = getHotUpdateDir(context);
        if (TextUtils.isEmpty(hotUpdateDir)) {
            return;
        }
        File file = new File(hotUpdateDir);
        if (!file.isDirectory()) {
            return;
        }
        File[] fileArray = file.listFiles();
        if (fileArray == null) {
            return;
        }
        String excludeName = "version-" + hotUpdateVersionCode;
        for (File f : fileArray) {
            if (!TextUtils.equals(excludeName, f.getName())) {
                FileUtils.deleteRecursive(f);
            }
        }
    }

    /**
     * Only the value 1 counts as the pre-download flag; every other value is false.
     */
    public static boolean isPreDownloadFlag(int flag) {
        return flag == 1;
    }

}
