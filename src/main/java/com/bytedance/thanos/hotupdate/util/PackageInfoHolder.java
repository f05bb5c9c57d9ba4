/*
 * Lazily loads and keeps four PackageInfo views: the installed host package, the host package
 * loaded with receivers, the hot-update archive, and the host APK reparsed from its sourceDir.
 * Each view uses double-checked locking on a volatile field with its own lock object, so the views
 * load independently of each other. A null load result is not kept, so that load is tried again on
 * the next call. The name lookups search the hot-update archive's activities. The process helpers
 * map component process names through IncrementComponentManager, and a theme check tells whether
 * an activity's window is translucent.
 */
package com.bytedance.thanos.hotupdate.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.TypedValue;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.thanos.common.ThanosGlobals;
import com.bytedance.thanos.common.util.PackageInfoUtils;
import com.bytedance.thanos.common.util.StopWatch;
import com.bytedance.thanos.hotupdate.comp.compat.IncrementComponentManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class PackageInfoHolder {
    /**
     * Each field is written only while its matching lock is held and is read without it; volatile
     * makes an unlocked read see a fully built object.
     */
    private static volatile PackageInfo archivePackageInfo;
    private static volatile PackageInfo hostPackageInfo;
    private static volatile PackageInfo oldPackageInfo;
    private static volatile PackageInfo newPackageInfo;

    private static final Object archiveLock = new Object();
    private static final Object hostLock = new Object();
    private static final Object oldLock = new Object();
    private static final Object newLock = new Object();

    public static PackageInfo getHostPackageInfo() {
        // Fast path without locking; a null from PackageInfoUtils is not stored, so a failed load
        // repeats on every call.
        if (hostPackageInfo != null) return hostPackageInfo;
        synchronized (hostLock) {
            if (hostPackageInfo == null) {
                hostPackageInfo = PackageInfoUtils.getThanosPackageInfo(0);
            }
        }
        return hostPackageInfo;
    }
    public static PackageInfo getOldPackageInfo() {
        if (oldPackageInfo != null) return oldPackageInfo;
        synchronized (oldLock) {
            if (oldPackageInfo == null) {
                // Loaded with GET_RECEIVERS, whereas getHostPackageInfo passes flags 0.
                oldPackageInfo = PackageInfoUtils.getThanosPackageInfo(PackageManager.GET_RECEIVERS);
            }
        }
        return oldPackageInfo;
    }

    public static PackageInfo getNewPackageInfo() {
        if (newPackageInfo == null) {
            synchronized (newLock) {
                if (newPackageInfo == null) {
                    // Parses the hot-update archive of the current version; the cache behind this
                    // call can answer from an entry with wider flags, such as the preloader's.
                    newPackageInfo = ThanosHotUpdatePackageManagerUtils.getUsePackageArchiveInfo(PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS
                            | PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS);
                    // Logged each time this load runs, including when it returns null.
                    StopWatch.log("getNewPackageInfo");
                }
            }
        }
        return newPackageInfo;
    }

    public static PackageInfo getArchivePackageInfo() {
        if (archivePackageInfo == null) {
            synchronized (archiveLock) {
                if (archivePackageInfo == null) {
                    Context context = ThanosGlobals.context;
                    PackageInfo packageInfo = getHostPackageInfo();
                    // Needs a non-null host PackageInfo; the archive is the installed APK file at
                    // sourceDir.
                    String apkPath = packageInfo.applicationInfo.sourceDir;
                    PackageInfo archiveInfo = context.getPackageManager().getPackageArchiveInfo(apkPath,
                            PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES
                                    | PackageManager.GET_PROVIDERS);
                    // Components parsed from the archive get the installed application's info
                    ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                    // Component arrays are null when the manifest declares none of that kind, so
                    // each array is checked before it is patched.
                    if (archiveInfo.activities != null) {
                        for (ActivityInfo activityInfo : archiveInfo.activities) {
                            activityInfo.applicationInfo = applicationInfo;
                        }
                    }
                    if (archiveInfo.services != null) {
                        for (ServiceInfo serviceInfo : archiveInfo.services) {
                            serviceInfo.applicationInfo = applicationInfo;
                        }
                    }
                    if (archiveInfo.receivers != null) {
                        for (ActivityInfo activityInfo : archiveInfo.receivers) {
                            activityInfo.applicationInfo = applicationInfo;
                        }
                    }
                    if (archiveInfo.providers != null) {
                        for (ProviderInfo providerInfo : archiveInfo.providers) {
                            providerInfo.applicationInfo = applicationInfo;
                        }
                    }
                    // The archive's own ApplicationInfo is replaced as well, so its paths and uid
                    // are those of the installed app.
                    archiveInfo.applicationInfo = applicationInfo;
                    // Assigned only after every component is patched, so a reader on the fast path
                    // never sees a half-patched object.
                    archivePackageInfo = archiveInfo;
                }
            }
        }
        return archivePackageInfo;
    }

    /**
     * Searches the hot-update archive, not the host package, skipping null entries; returns null
     * when the archive is missing, declares no activities or has no exact name match.
     */
    @Nullable
    public static ActivityInfo getActivityInfoByName(@NonNull String name) {
        PackageInfo packageInfo = getNewPackageInfo();
        if (packageInfo == null) {
            return null;
        }
        ActivityInfo[] activityInfos = packageInfo.activities;
        if (activityInfos == null) {
            return null;
        }
        for (ActivityInfo activityInfo : activityInfos) {
            if (activityInfo == null) {
                continue;
            }
            if (TextUtils.equals(name, activityInfo.name)) {
                return activityInfo;
            }
        }
        return null;
    }

    /**
     * Same search as getActivityInfoByName, but null array elements are not skipped.
     */
    @Nullable
    public static ActivityInfo findActivityInfoByName(@NonNull String name) {
        PackageInfo packageInfo = getNewPackageInfo();
        if (packageInfo == null) {
            return null;
        }
        ActivityInfo[] activityInfos = packageInfo.activities;
        if (activityInfos == null) {
            return null;
        }
        for (ActivityInfo info : activityInfos) {
            if (TextUtils.equals(info.name, name)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Checks against a new, empty theme from these resources, so styles already applied elsewhere
     * do not affect the answer.
     */
    public static boolean isTranslucent(@NonNull ActivityInfo activityInfo, @NonNull Resources resources) {
        Resources.Theme theme = resources.newTheme();
        return isTranslucent(activityInfo, theme);
    }

    public static boolean isTranslucent(@NonNull ActivityInfo activityInfo, @NonNull Resources.Theme theme) {
        boolean isTranslucent = false;
        // The three platform translucent themes are recognised by id alone, without resolving any
        // attribute.
        if (activityInfo.getThemeResource() == android.R.style.Theme_Translucent
                || activityInfo.getThemeResource() == android.R.style.Theme_Translucent_NoTitleBar
                || activityInfo.getThemeResource() == android.R.style.Theme_Translucent_NoTitleBar_Fullscreen) {
            isTranslucent = true;
        }

        if (isTranslucent) {
            return true;
        }

        TypedValue typedValue = new TypedValue();
        // force=true lets the activity's style override values already present in the theme.
        theme.applyStyle(activityInfo.getThemeResource(), true);
        // Resolves windowIsTranslucent, then reads it as a boolean from the style at
        // typedValue.resourceId; the loop has one element and breaks after its first pass.
        theme.resolveAttribute(android.R.attr.windowIsTranslucent, typedValue, true);
        for (int attribute : new int[]{android.R.attr.windowIsTranslucent}) {
            TypedArray array = theme.obtainStyledAttributes(typedValue.resourceId, new int[]{attribute});
            // Defaults to false when the attribute is absent from that style.
            isTranslucent = array.getBoolean(0, false);
            array.recycle();
            break;
        }
        return isTranslucent;
    }

    /**
     * Runs the intercepted call, then replaces each returned process name with
     * IncrementComponentManager's real name when that name is non-empty, leaving unmapped names as
     * they are; the same list is changed in place and returned, and a null result is returned
     * unchanged.
     */
    public static Object mapRunningProcessNames(Object receiver, Method method, Object[] args) throws IllegalAccessException, InvocationTargetException {
        ArrayList<ActivityManager.RunningAppProcessInfo> runningAppProcesses = (ArrayList<ActivityManager.RunningAppProcessInfo>) method.invoke(receiver, args);
        if (runningAppProcesses == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
            String realProcessName = IncrementComponentManager.getRealProcessName(processInfo.processName);
            if (!TextUtils.isEmpty(realProcessName)) {
                processInfo.processName = realProcessName;
            }
        }
        return runningAppProcesses;
    }

    /**
     * A component with no processName runs in the default process, which takes the package name,
     * so the package name is returned instead.
     */
    @NonNull
    public static String getProcessName(@NonNull ComponentInfo componentInfo) {
        String processName = componentInfo.processName;
        if (TextUtils.isEmpty(processName)) {
            return ThanosGlobals.application.getPackageName();
        }
        return processName;
    }

    /**
     * A component in the current process keeps its own name; any other must map to a non-empty
     * stub process name, otherwise a RuntimeException naming the process is thrown.
     */
    public static String getTargetProcessName(ComponentInfo componentInfo) {
        String processName = getProcessName(componentInfo);
        if (TextUtils.equals(processName, ThanosGlobals.getCurrentProcessName())) {
            return processName;
        }
        String stubProcessName = IncrementComponentManager.getStubProcessName(processName);
        if (TextUtils.isEmpty(stubProcessName)) {
            throw new RuntimeException("No matching real process found. targetProcessName is "
                    + processName);
        }
        return stubProcessName;
    }
}
