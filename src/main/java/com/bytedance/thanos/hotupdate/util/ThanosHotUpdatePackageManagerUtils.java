/*
 * Parses the hot-update APK for a given version into a PackageInfo and caches the result per
 * version and flag set. Both public entry points catch every Throwable and return null. When
 * running as the hot-update APK, the work is first handed by reflection to this same class as
 * loaded by ThanosApplication.oldClassLoader, so callers under both loaders share that copy's
 * cache. The boolean argument stops that copy from handing the work on again. A cached entry
 * answers any request whose flags are a subset of the entry's flags.
 */
package com.bytedance.thanos.hotupdate.util;

import android.content.pm.PackageInfo;

import com.bytedance.thanos.ThanosApplication;
import com.bytedance.thanos.common.ThanosGlobals;
import com.bytedance.thanos.common.util.HotUpdateUtils;
import com.bytedance.thanos.hunter.crash.ApkInfoUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ThanosHotUpdatePackageManagerUtils {
    public static PackageInfo getUsePackageArchiveInfo(int flags) {
        try {
            // Takes the version from the crash module's HotUpdateUtils for the global context.
            return getPackageArchiveInfo(com.bytedance.thanos.hunter.crash.HotUpdateUtils.getHotUpdateVersion(ThanosGlobals.context), flags);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    public static PackageInfo getPackageArchiveInfo(int version, int flags) {
        try {
            return getPackageArchiveInfo(version, flags, false);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    private static PackageInfo getPackageArchiveInfo(int version, int flags, boolean isCalledByOldClassLoader) {
        // isCalledByOldClassLoader is true only in the copy reached by reflection, which makes it
        // parse locally instead of recursing.
        if (!HotUpdateUtils.isHotUpdateApk() || isCalledByOldClassLoader) {
            return getPackageArchiveInfoInner(version, flags);
        } else {
            // Prefer the copy loaded by the old class loader so that its cache is shared
            PackageInfo packageInfo = getPackageArchiveInfoUseOldClassLoader(version, flags);
            if (packageInfo != null) {
                return packageInfo;
            }
            // Falls back to this loader's own cache when the old loader is absent or its call
            // fails or returns null.
            return getPackageArchiveInfoInner(version, flags);
        }
    }

    private static PackageInfo getPackageArchiveInfoUseOldClassLoader(int version, int flags) {
        ClassLoader oldClassLoader = ThanosApplication.oldClassLoader;
        if (oldClassLoader == null) {
            return null;
        }

        try {
            // Loading this class by name through the old loader gives a separate Class object with
            // its own static sCache.
            Class<?> clazz = Class.forName(ThanosHotUpdatePackageManagerUtils.class.getName(), true, oldClassLoader);

            // Found by name and exact parameter types, so changing this private overload's
            // signature makes every reflective call fail quietly and use the local fallback.
            Method method = clazz.getDeclaredMethod("getPackageArchiveInfo", new Class[]{int.class, int.class, boolean.class});
            method.setAccessible(true);

            return (PackageInfo) method.invoke(null, version, flags, true);

        } catch (Throwable ignored) {

        }

        return null;
    }

    private static PackageInfo getPackageArchiveInfoInner(int version, int flags) {
        // Locks are nested in layers: sCache's monitor guards only the map, each version's set
        // guards its entries, and each entry guards its own parse, so different flag sets can be
        // parsed at the same time.
        Set<CacheEntry> entrySet;
        synchronized (sCache) {
            entrySet = sCache.get(version);
            if (entrySet == null) {
                entrySet = new HashSet<>();
                sCache.put(version, entrySet);
            }
        }

        CacheEntry entry;
        synchronized (entrySet) {
            entry = null;
            // Reuse an entry whose flags already cover the requested ones
            for (CacheEntry temp: entrySet) {
                // Example: an entry with ACTIVITIES|SERVICES serves a request for ACTIVITIES
                // alone, but ACTIVITIES|PROVIDERS creates a new entry; the first match in set
                // order wins.
                if ((temp.flags & flags) == flags) {
                    entry = temp;
                    break;
                }
            }
            if (entry == null) {
                entry = new CacheEntry(null, flags);
                entrySet.add(entry);
            }
        }

        // Unlocked fast path, which works because packageInfo is volatile.
        if (entry.packageInfo != null) {
            return entry.packageInfo;
        }
        synchronized (entry) {
            if (entry.packageInfo != null) {
                return entry.packageInfo;
            }
            File hotUpdateApkFile = ApkInfoUtils.getHotUpdateApkFile(version);
            // A missing file returns null without storing anything, so the parse is tried again on
            // the next call; the empty entry stays in the set and is reused.
            if (hotUpdateApkFile == null) {
                return null;
            }
            // Parses with the entry's flags, which are the flags of the request that created the
            // entry.
            entry.packageInfo = ThanosGlobals.context.getPackageManager().getPackageArchiveInfo(hotUpdateApkFile.getAbsolutePath(), entry.flags);
            return entry.packageInfo;
        }
    }

    /**
     * Maps each version to the entries parsed for it; nothing is ever removed from the map.
     */
    private static final Map<Integer, Set<CacheEntry>> sCache = new HashMap<>();

    /**
     * CacheEntry does not override equals, so each new entry is a distinct member of its set.
     */
    private static final class CacheEntry {
        private final int flags;
        private volatile PackageInfo packageInfo;
        private CacheEntry(PackageInfo packageInfo, int flags) {
            this.packageInfo = packageInfo;
            this.flags = flags;
        }
    }

}
